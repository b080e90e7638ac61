/*
 * Shows track info built from the audio item alone: it clears the owner's pending task and item,
 * blanks artist, album, year and shoutcast, and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev546104.app954432;

final class Audio515541_BasicTrackInfoRunnable implements Runnable {
    final Audio515541 owner;
    final AudioItem item;

    Audio515541_BasicTrackInfoRunnable(Audio515541 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.pendingTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position restarts at 0 for each newly shown item.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
