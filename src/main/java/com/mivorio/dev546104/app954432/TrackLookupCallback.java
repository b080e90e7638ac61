/*
 * Passes a lookup result for an item on to the owner's showTrackInfo.
 */
package com.mivorio.dev546104.app954432;

final class TrackLookupCallback implements ListLookup.Callback {
    private final Audio515564 owner;
    private final AudioItem item;

    TrackLookupCallback(Audio515564 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onResult(LookupResult r) {
        owner.showTrackInfo(item, r);
    }

    @Override
    public final void onError(String msg, int code) {
        // Only error codes -3 and -1 keep their message in lastBadHtml; other errors are dropped.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
