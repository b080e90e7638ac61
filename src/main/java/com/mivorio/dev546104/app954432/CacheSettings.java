package com.mivorio.dev546104.app954432;

import android.os.Environment;

/** When the audio cache can be used. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** Tracks are kept in the cache while it is there. */
    public static boolean isCacheEnabled() {
        return isCacheAvailable();
    }

    /** Queued tracks wait to be asked for: nothing sets them to download by themselves. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** The cache lives on external storage, so it is there while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
