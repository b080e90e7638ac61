/*
 * Runs against Audio515556 to close dialog 3 and show dialog 2 with track info built from the
 * item's title and description alone, blanking artist, album, year and shoutcast, dropping the
 * pending metadata task and scrolling to the top.
 */
package com.mivorio.dev546104.app954432;

final class ResetTrackInfoRunnable implements Runnable
{
    final Audio515556 outer;
    final AudioItem item;
    
    ResetTrackInfoRunnable(Audio515556 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
