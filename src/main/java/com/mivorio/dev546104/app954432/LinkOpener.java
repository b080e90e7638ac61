package com.mivorio.dev546104.app954432;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/** Opens links in the apps that take them. */
public final class LinkOpener {

    private LinkOpener() {
    }

    /** Views the URI in another app; false when no app takes it. */
    public static boolean openUri(Context context, Uri uri) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Views a URL, or starts an intent: URL as the intent it describes. */
    public static void openUrl(Context context, String url) {
        Intent intent;
        try {
            intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException(url, e);
        }
        if (url.startsWith("intent:")) {
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** An sms: link is viewed; an smsto: link is sent to. */
    public static Intent buildIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
