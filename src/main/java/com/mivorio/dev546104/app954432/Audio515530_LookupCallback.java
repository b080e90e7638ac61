/*
 * Relays a lookup for one audio item back to its owner: results go to showTrackInfo, and errors
 * may record the failing URL.
 */
package com.mivorio.dev546104.app954432;

final class Audio515530_LookupCallback implements ListLookup.Callback {
    final Audio515530 owner;
    final AudioItem item;

    Audio515530_LookupCallback(Audio515530 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(LookupResult si) {
        owner.showTrackInfo(item, si);
    }

    @Override
    public final void onError(String url, int msg) {
        // Other error codes are ignored.
        if (msg == -3 || msg == -1)
            owner.lastBadUrl = url;
    }
}
