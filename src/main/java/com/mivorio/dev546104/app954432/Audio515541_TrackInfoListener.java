/*
 * Fills the owner's track-info fields from the item and an optional TrackInfo result, clears the
 * pending task and item, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515541_TrackInfoListener implements TrackInfoListener {
    final Audio515541 owner;
    final AudioItem item;

    Audio515541_TrackInfoListener(Audio515541 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving earlier values.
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
        // The scroll position restarts at 0 for each new item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared before dialog 2 appears.
        owner.pendingItem = null;
        owner.showDialog(2);
    }
}
