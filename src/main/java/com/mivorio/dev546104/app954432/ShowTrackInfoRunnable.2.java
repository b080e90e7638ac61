/*
 * Shows dialog 2 for an item using only its own title and description, after removing dialog 3 and
 * resetting the owner's load timer; the artist, album, year and Shoutcast fields are cleared.
 */
package com.mivorio.dev546104.app954432;

final class ShowTrackInfoRunnable implements Runnable {
    private final Audio515564 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio515564 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.injectUserTrackInfo();

        owner.resetTrackInfoLoadStartTime();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.initShowTrackInfoMenuItems();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
