/*
 * Listener that fills the outer object's track-info fields from the item and a TrackInfo result,
 * then shows dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoDialogCallback implements TrackInfoListener {

	final Audio515549 outer;
	
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio515549 outerClass, AudioItem audioItem) {
		outer = outerClass;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.setPrimaryToolbarMode();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		// Cleared here after the fields are set, whereas ShowTrackInfoTask clears them first.
		outer.clearMediaControls();
		outer.showDialog(2);
	}
}
