/*
 * Takes the tag result for one item, possibly null, and copies it into the activity's track-info
 * fields. Title and description always come from the item, and dialog 2 opens at the end.
 */
package com.mivorio.dev546104.app954432;

final class Audio515328_TrackInfoListener implements TrackInfoListener
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        // The pending request is cleared as soon as a result arrives, before any field changes.
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The comment field is always cleared, even when track info was found.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // The scroll is reset after the views and flag are set, just before the dialog shows; the
        // basic runnable does this earlier.
        audio.resetTrackInfoScroll();
        audio.showDialog(2);
    }

    Audio515328_TrackInfoListener(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
