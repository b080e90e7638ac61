/*
 * Handles fetched track info by filling the owner's track-info fields from it and from the item,
 * then shows dialog 2 with scrolling reset and the pending item and metadata task cleared.
 */
package com.mivorio.dev546104.app954432;

final class TrackInfoLoadedListener implements TrackInfoListener {
    private final Audio515564 owner;
    private final AudioItem item;

    TrackInfoLoadedListener(Audio515564 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.metadataTask = null;

        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;

        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
