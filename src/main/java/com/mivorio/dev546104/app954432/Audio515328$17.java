package com.mivorio.dev546104.app954432;

final class Audio515328$17 implements TrackInfoListener
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio515328.access$5300(audio);
        audio.infoTitle = item.title;
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoYear = trackinfo.year;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        // The comment field is always cleared, even when track info was found.
        audio.infoComment = "";
        audio.infoDescription = item.description;
        Audio515328.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio515328.access$5500(audio);
        audio.showDialog(2);
    }

    Audio515328$17(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
