package com.mivorio.dev546104.app954432;

/**
 * Task to clear any existing track information, show any description
 * assigned to the track and show the dialog.
 */
final class ClearTrackInfoTask implements Runnable {
	final Audio515561 activity;
	final AudioItem item;

	ClearTrackInfoTask(Audio515561 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, so it never stays up beneath dialog 2.
		activity.removeDialog(3);
		Audio515561.resetTrackInfoState(activity);
		Audio515561.prepareTrackInfoDialog(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		// Binding must follow the field assignments above or the views keep stale values.
		Audio515561.bindTrackInfoViews(activity);		
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
