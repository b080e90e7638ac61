/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515530_BasicTrackInfoRunnable implements Runnable {
    final Audio515530 owner;
    final AudioItem item;

    Audio515530_BasicTrackInfoRunnable(Audio515530 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.startRefreshProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views refresh only after every field is set, so they show this item's values.
        owner.updateTrackInfoViews();
        owner.trackInfoAvailable = true;
        owner.showDialog(2);
    }
}
