package com.mivorio.dev546104.app954432;

final class Audio515559$18 implements Runnable {
	final Audio515559 activity;

	final AudioItem item;

	Audio515559$18(Audio515559 audio515559, AudioItem audioitem) {
		activity = audio515559;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoInProgress();
		activity.stopAudioState();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.extractTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
