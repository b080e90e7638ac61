/*
 * Forwards the outcome of a ListLookup for one AudioItem to the Audio515569 activity: a result
 * goes to showTrackInfo together with the item.
 */
package com.mivorio.dev546104.app954432;

final class Audio515569_LookupCallback implements ListLookup.Callback {
    final Audio515569 activity;
    final AudioItem item;

    Audio515569_LookupCallback(Audio515569 audio515569, AudioItem audioItem) {
        this.activity = audio515569;
        this.item = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult) {
        this.activity.showTrackInfo(this.item, lookupResult);
    }

    @Override
    public final void onError(String content, int errorCode) {
        // Only error codes -3 and -1 keep their content in lastBadHtml; any other error is dropped
        // without touching the activity.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = content;
        }
    }
}
