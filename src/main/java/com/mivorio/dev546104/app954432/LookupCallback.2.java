package com.mivorio.dev546104.app954432;

final class LookupCallback implements ListLookup.Callback
{
    final Audio515556 outer;
    final AudioItem item;
    
    LookupCallback(Audio515556 a, AudioItem i) {
        super();
        outer = a;
        item = i;
    }
    
    @Override
    public final void onLookupResult(LookupResult result) {
        outer.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String body, int code) {
        // Only codes -3 and -1 keep the body. Other errors are ignored.
        if (code == -3 || code == -1) {
            outer.lastBadHtml = body;
        }
    }
}
