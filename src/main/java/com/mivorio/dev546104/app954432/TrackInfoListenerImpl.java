/*
 * Takes fetched track info, closes dialog 3, fills Audio515556's track info fields from the result
 * and the item, clears the metadata task and shows dialog 2 scrolled to the top.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoListenerImpl implements TrackInfoListener
{
    final Audio515556 outer;
    final AudioItem item;
    
    TrackInfoListenerImpl(Audio515556 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.metadataTask = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, giving the same fields
        // ResetTrackInfoRunnable sets.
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
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
