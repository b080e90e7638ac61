/*
 * Makes the same end state as a null tag result in Audio515328_TrackInfoListener. The difference
 * is order: here the scroll is reset before the fields are set, there it comes after the flag.
 */
package com.mivorio.dev546104.app954432;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and comment are
 * blank.
 */
final class Audio515328_BasicTrackInfoRunnable
    implements Runnable
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Dialog 3 goes first, so only dialog 2 is open at the end.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.resetTrackInfoScroll();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Views are refreshed once, after every field is set, so dialog 2 never opens with a mix
        // of old and new values.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio515328_BasicTrackInfoRunnable(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
