/*
 * Fills the activity's track-info fields for one item once track info arrives, closing dialog 3,
 * clearing the running task and then showing dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515559_TrackInfoListener implements TrackInfoListener {
	final Audio515559 activity;

	final AudioItem item;

	Audio515559_TrackInfoListener(Audio515559 audio515559, AudioItem audioitem) {
		activity = audio515559;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// Without info, artist, album and year are blanked so no earlier item's values remain;
		// title and description always come from the item.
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
		activity.trackInfoScrollY = 0;
		// The flag is set and the pending item cleared before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.pendingItem = null;
		activity.showDialog(2);
	}
}
