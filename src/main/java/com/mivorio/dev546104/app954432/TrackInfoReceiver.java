/*
 * Copies the item's title and description and the lookup's artist, album and year into the
 * activity's track-info fields, then clears the pending item and task references and shows dialog
 * 2.
 */
package com.mivorio.dev546104.app954432;

/**
 * Receives track info for an audio item.
 */
final class TrackInfoReceiver implements TrackInfoListener {
	final AudioItem item;
	final Audio515561 activity;

	TrackInfoReceiver(Audio515561 audioActivity, AudioItem audioItem) {
		activity = audioActivity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		// Dialog 3 is removed before any field changes.
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with empty artist, album and year.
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

		// A new result opens at the top of the dialog.
		activity.trackInfoScrollY = 0;		
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
