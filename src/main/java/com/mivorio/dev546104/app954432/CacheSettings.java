package com.mivorio.dev546104.app954432;

import android.os.Environment;

/** When the audio cache can be used. */
public final class CacheSettings {

    private CacheSettings() {
    }

    /** The cache lives on external storage, so it is there while that is mounted. */
    public static boolean isCacheAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
