package com.mivorio.dev546104.app954432;

import android.content.Context;

/** The app's own name, as the screens show and share it. */
public final class AppHelper {

    private AppHelper() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
