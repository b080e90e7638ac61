package com.mivorio.dev546104.app954432;

final class Audio515559$17 implements TrackInfoListener {
	final Audio515559 activity;

	final AudioItem item;

	Audio515559$17(Audio515559 audio515559, AudioItem audioitem) {
		activity = audio515559;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.trackInfoInProgress();
		activity.trackInfoTitle = item.title;
		// A null info leaves artist, album and year empty rather than null.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.extractTrackInfo();
		// The flag is set and audio stopped before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.stopAudioState();
		activity.showDialog(2);
	}
}
