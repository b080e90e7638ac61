package com.mivorio.dev546104.app954432;

import android.content.Intent;

/** Tells whether a screen's parent screen is declared in the app, so that Up can open it. */
public class ParentReachabilityChecker {

    /** The style names the look of the Up button; a parent is reachable whatever the style. */
    public boolean isReachable(MivorioActivity activity, String style) {
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return true;
            }
        }
        return false;
    }
}
