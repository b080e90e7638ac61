// Stand-in for the ad network's per-screen configuration: every screen has the one configuration.
package com.mivorio.dev546104.app954432;

import android.app.Activity;

public final class AdConfig {

    private AdConfig() {
    }

    public static int getIndex(Activity activity) {
        return 0;
    }
}
