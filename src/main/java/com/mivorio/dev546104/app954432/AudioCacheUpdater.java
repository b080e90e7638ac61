/*
 * Records one finished download in a cache map and saves the map. The map comes from
 * AudioCacheService's registry under the requested file name, else from that file, else a new map
 * of the default size is started. The URL key gets its file path, is pinned and is marked
 * DOWNLOADED, and then the map is written back. A local broadcast ending in SAVED or ERROR
 * answers, carrying every extra of the request.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a URL downloaded, with its file, in a cache index other than the one AudioCacheService
 * holds, and saves that index. Broadcasts SAVED, or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.dev546104.app954432.";
    static final String ACTION_SET_DOWNLOADED = PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.keepInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action is dropped and gets no reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                try {
                    // Only a missing file starts an empty map. Any other read failure falls
                    // through to the outer catch and is answered with ERROR.
                    map = AudioCacheMap.readFrom(this, fileName);
                }
                catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(this, fileName);
            result = "SAVED";
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras hands the file name, key and path back to whoever waits on
        // this download.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
