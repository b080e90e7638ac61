/*
 * Fallback display for one item without tag data: drops the request references, copies only title
 * and description, blanks the rest, zeroes the scroll and opens dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515559_BasicTrackInfoRunnable implements Runnable {
	final Audio515559 activity;

	final AudioItem item;

	Audio515559_BasicTrackInfoRunnable(Audio515559 audio515559, AudioItem audioitem) {
		activity = audio515559;
		item = audioitem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Both references are cleared first, whereas Audio515559_TrackInfoListener clears
		// pendingItem last.
		activity.currentTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
