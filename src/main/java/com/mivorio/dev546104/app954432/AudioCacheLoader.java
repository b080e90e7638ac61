/*
 * Runs each load request on the IntentService worker thread, one at a time. The outcome goes out
 * only as a local broadcast whose action is the fixed prefix plus a result word, so receivers tell
 * outcomes apart by action.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file into a map that it registers with AudioCacheService under the file's
 * name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * For example, a successful load broadcasts this prefix followed by LOADED.
     */
    private static final String BROADCAST = "com.mivorio.dev546104.app954432.AudioCacheLoader.broadcast.";
    /**
     * Copied from the request into the broadcast unchanged, false when the request lacks it.
     */
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev546104.app954432.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // putCache runs only if readFrom returns, so a failed read registers nothing under
            // that name.
            AudioCacheService.putCache(fileName, AudioCacheMap.readFrom(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            // Malformed JSON also ends here, since readFrom wraps it in an IOException.
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent on every path, failure included, so a waiting receiver always hears back for this
        // file name.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
