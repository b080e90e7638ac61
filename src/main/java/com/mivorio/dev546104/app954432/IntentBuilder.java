package com.mivorio.dev546104.app954432;

import android.content.Intent;
import android.net.Uri;

/** Builds the URIs that the web screen hands to other apps. */
public final class IntentBuilder {

    private IntentBuilder() {
    }

    /**
     * The URI an intent is built with. The code tells the kind of link the web screen hands on
     * (dial, mail or map, store); the URI goes on as the page gave it.
     */
    public static Uri prepare(Uri uri, int code) {
        return uri;
    }

    /** The intent: URI that views the given one in whichever app takes it. */
    public static Uri toIntentUri(Uri uri) {
        return Uri.parse(new Intent(Intent.ACTION_VIEW, uri).toUri(Intent.URI_INTENT_SCHEME));
    }
}
