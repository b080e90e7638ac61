/*
 * Saves one audio cache map in the background. Each request names a file; the map that
 * AudioCacheService has registered under that name is written to that file. A local broadcast
 * ending in SAVED or ERROR answers with the same file name. The foreground helper here is also
 * used by AudioCacheUpdater.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under a file name to that file, and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev546104.app954432.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Services started in the foreground show that they are working on the cache. */
    static void keepInForeground(Service service) {
        // Only from Android O up does the service move to the foreground; on older versions it
        // runs as a plain background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                    .build());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        keepInForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // The result stays ERROR when no map is registered under the name or when writing throws.
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The action is BROADCAST plus the result, for example the prefix followed by SAVED. The
        // file name goes back as an extra so a receiver can tell which save finished.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, fileName));
    }
}
