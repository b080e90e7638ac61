/*
 * Fills audio's track info fields from a TrackInfo result plus the item's title and description,
 * then prepares and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoHandler implements TrackInfoListener
{
	final Audio515554 audio;
	final AudioItem item;
	TrackInfoHandler(final Audio515554 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		audio.removeDialog(3);

		audio.cancelShowTrackInfo();
		audio.trackInfoTitle = item.title;
		// A null info blanks artist, album and year rather than leaving values from an earlier
		// track.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.saveName();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
