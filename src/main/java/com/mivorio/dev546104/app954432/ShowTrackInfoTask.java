/*
 * Runnable that fills the outer object's track-info fields from one AudioItem alone, with no
 * looked-up details, then shows dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class ShowTrackInfoTask implements Runnable {

	final Audio515549 outer;
	
	final AudioItem item;
	
	ShowTrackInfoTask(Audio515549 outerClass, AudioItem audioItem) {
		outer = outerClass;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.setPrimaryToolbarMode();
		outer.clearMediaControls();
		outer.trackInfoTitle = item.title;
		// Blanked so values left from an earlier track are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfo();
		outer.showingTrackInfo = true;
		outer.showDialog(2);		
	}
}
