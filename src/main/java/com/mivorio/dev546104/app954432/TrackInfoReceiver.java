package com.mivorio.dev546104.app954432;

/**
 * Receives track info for an audio item.
 */
final class TrackInfoReceiver implements TrackInfoCallback {
	final AudioItem item;
	final Audio515561 activity;

	TrackInfoReceiver(Audio515561 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		Audio515561.resetTrackInfoState(activity);
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Fields must be assigned before binding so the views show this item instead of the
		// previous one.
		Audio515561.bindTrackInfoViews(activity);		
		activity.showingTrackInfo = true;
		Audio515561.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}
}
