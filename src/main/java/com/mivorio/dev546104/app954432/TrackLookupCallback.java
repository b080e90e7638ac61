package com.mivorio.dev546104.app954432;

final class TrackLookupCallback implements TrackLookup.Callback {
    private final Audio515564 owner;
    private final AudioItem item;

    TrackLookupCallback(Audio515564 o, AudioItem i) {
        owner = o;
        item = i;
    }

    @Override
    public final void onLookupResult(LookupResult r) {
        owner.handleLookupResult(item, r);
    }

    @Override
    public final void onLookupError(String msg, int code) {
        // Only codes -3 and -1 keep the message. Other error codes are dropped without effect.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
