// Stand-in for the ad network behind the screens' ad banners: the network is not rebuilt here,
// so no ad is ever shown and the ad layout stays empty.
package com.mivorio.dev546104.app954432;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout adLayout, AdSettings.Position position) {
    }

    /** Asks the network for fresh ads on the screen coming back. */
    public static void refresh() {
    }
}
