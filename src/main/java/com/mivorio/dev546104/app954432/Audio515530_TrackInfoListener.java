/*
 * Builds the owner's track info from an item plus an optional TrackInfo result, replacing dialog 3
 * with dialog 2 once every field and view is updated.
 */
package com.mivorio.dev546104.app954432;

final class Audio515530_TrackInfoListener implements TrackInfoCallback {
    final Audio515530 owner;
    final AudioItem item;

    Audio515530_TrackInfoListener(Audio515530 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank instead of null.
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
        owner.updateTrackInfoViews();
        owner.trackInfoAvailable = true;
        owner.startRefreshProgress();
        owner.showDialog(2);
    }
}
