/*
 * Shows track info for an item from its own title and description, with artist, album, year and
 * shoutcast blanked; dialog 3 is removed first and dialog 2 is shown last.
 */
package com.mivorio.dev546104.app954432;

final class ShowTrackInfoRunnable implements Runnable
{
	final Audio515554 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(final Audio515554 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);

		audio.cancelShowTrackInfo();
		// Prepared before the fields are filled here, whereas TrackInfoHandler prepares after
		// filling them.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveName();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
