package com.mivorio.dev546104.app954432;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album, year and comment are
 * blank.
 */
final class Audio515328$18
    implements Runnable
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio515328.access$5300(audio);
        Audio515328.access$5500(audio);
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio515328.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    Audio515328$18(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
