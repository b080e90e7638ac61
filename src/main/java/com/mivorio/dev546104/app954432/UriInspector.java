package com.mivorio.dev546104.app954432;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Sorts the links a web page follows and gives the forms they are dialled or shown in. */
public final class UriInspector {
    static final String APP_SCHEME = "mivorio";
    private static final int MAX_DISPLAY_LENGTH = 40;

    private UriInspector() {
    }

    /** A link to this app's own scheme, handed to whichever screen or app takes it. */
    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isWebLink(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /** A tel: link with the number's separators dropped, as the dialer takes it. */
    public static Uri dialUri(Uri uri) {
        return Uri.parse("tel:" + PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()));
    }

    public static String displayText(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String shortenForDisplay(String text) {
        return text.length() <= MAX_DISPLAY_LENGTH ? text : text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
    }
}
