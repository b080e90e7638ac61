/*
 * Carries one item along with its lookup so the activity's showTrackInfo gets the result paired
 * with that item.
 */
package com.mivorio.dev546104.app954432;

final class Audio515328_LookupCallback implements ListLookup.Callback
{

    final Audio515328 audio;
    final AudioItem item;

    @Override
    public final void onResult(LookupResult lookupresult)
    {
        audio.showTrackInfo(item, lookupresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 keep their message. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            // A later qualifying error overwrites the earlier message; only the last one is kept.
            audio.lastBadHtml = s;
        }
    }

    Audio515328_LookupCallback(Audio515328 audio515328, AudioItem audioitem)
    {
        super();
        audio = audio515328;
        item = audioitem;
    }
}
