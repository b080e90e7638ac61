package com.mivorio.dev546104.app954432;

import android.app.PendingIntent;

/** What a bound client asks of the audio cache. */
public interface CacheServiceBinding {

    /** Hears each change of a cached URL's state. */
    interface CacheStatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    boolean requestDownload(String url, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String url);

    CacheItem getItem(String url);

    String getFilePath(String url);

    String getTempPath(String url);

    boolean hasCachedFile(String url);

    boolean isItemDownloaded(String url);

    void setItemPinned(String url, boolean pin);

    void setItemSize(String url, int size);

    void setItemStatus(String url, CacheItem.CacheState state);

    void setItemSizeAndStatus(String url, int size, CacheItem.CacheState state);
}
