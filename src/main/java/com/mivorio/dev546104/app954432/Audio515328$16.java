package com.mivorio.dev546104.app954432;

final class Audio515328$16 implements ListLookup.Callback
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void onLookupResult(LookupResult lookupresult)
    {
        Audio515328.access$3300(audio, item, lookupresult);
    }

    @Override
    public final void onLookupStatus(String s, int i)
    {
        // Only status codes -3 and -1 keep their message. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            audio.lookupMessage = s;
        }
    }

    Audio515328$16(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
