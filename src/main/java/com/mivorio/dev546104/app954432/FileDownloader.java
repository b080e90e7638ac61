/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, and
 * reports each stage through local broadcasts that carry the caller's extras. onHandleIntent reads
 * the request extras, calls downloadFile, then broadcasts DOWNLOADED or CANCELLED. downloadFile
 * broadcasts DOWNLOADING, holds a wifi lock and hands a DownloadProgressListener to UrlDownloader,
 * and the listener sends PROGRESS broadcasts. Cancel intents are handled in onStartCommand on the
 * main thread, which sets the volatile cancelled flags shared with the worker thread and the
 * listener, then stops the service.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate, and every broadcast goes through it, so no broadcast may happen before
     * onCreate.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy set its cancelled flag from the
     * main thread.
     */
    volatile DownloadProgressListener progressListener;
    /**
     * These hold the cancel state and the identity of the running download; the worker thread
     * writes them and onStartCommand reads them.
     */
    private volatile boolean cancelled;
    private volatile String downloadUrl;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurs. Throws
     * IllegalArgumentException when toFile is a directory and no filename can be guessed.
     */
    private File downloadFile(String fromUri, String toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent callbackIntent) {

        if (fromUri == null || toFile == null) {
            return null;
        }

        File file = new File(toFile);

        // if toFile is a path, determine filename from URL
        if (file.isDirectory()) {
            // With null content-disposition and MIME type, the name comes from the URL alone.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename != null) {
                file = new File(file, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // check if we want to overwrite an existing file
        if (!overwrite && file.exists()) {
            // The existing file counts as the result, so onHandleIntent still broadcasts
            // DOWNLOADED without any DOWNLOADING broadcast or network access.
            return file;
        }

        // get a wifi lock for the duration of the download
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    e.printStackTrace();
                }
            }
            // notify receivers of the start of the download
            String toPath = file.getAbsolutePath();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (callbackIntent != null) {
                // The caller's extras go in first so the FROM_URI and TO_PATH extras put after
                // them override any keys of the same name.
                intent.putExtras(callbackIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", toPath);
            localBroadcastManager.sendBroadcast(intent);
            // The listener gets a copy of the request intent for its PROGRESS extras, and storing
            // it in the field lets a cancel reach it.
            progressListener = new DownloadProgressListener(fromUri, new Intent(callbackIntent));
            // onProgress returns the cancelled flag to UrlDownloader at each progress step.
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The null result that follows means onHandleIntent sends no DOWNLOADED for this
            // request.
            sendErrorBroadcast(fromUri, e.getMessage(), callbackIntent);
        } finally {
            // isHeld covers the case where acquire threw before taking the lock.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void sendCancelledBroadcast(String url, Intent callbackIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackIntent != null) {
            intent.putExtras(callbackIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", url);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The URL may be null here when the parameter check in onHandleIntent failed.
     */
    private void sendErrorBroadcast(String url, String errorMessage, Intent callbackIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (callbackIntent != null) {
            intent.putExtras(callbackIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags makes onProgress return true on its next call and makes
        // onHandleIntent report CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are acted on in onStartCommand and need no work here.
        if ("com.mivorio.dev546104.app954432.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The current URL and timestamp are kept so that onStartCommand can match cancel requests
        // against them. A timestamp of 0 means none was given. A cancel of an earlier download
        // does not carry over to this one.
        cancelled = false;
        downloadUrl = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev546104.app954432.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev546104.app954432.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app954432.extra.OVERWRITE", true);
        // making sure everything is in order
        if ((downloadUrl == null) || (toPath == null)) {
            sendErrorBroadcast(downloadUrl, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(downloadUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel takes precedence over the result: CANCELLED is sent whether or not a file came
        // back, and after an IOException it follows the ERROR broadcast.
        if (cancelled) {
            sendCancelledBroadcast(downloadUrl, intent);
        } else {
            // A null file without a cancel means an ERROR broadcast was already sent.
            if (file != null) {
                String url = downloadUrl;
                String path = file.getAbsolutePath();
                Intent i = new Intent();
                i.setAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.DOWNLOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    i.putExtras(intent.getExtras());
                }
                i.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", url);
                i.putExtra("com.mivorio.dev546104.app954432.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(i);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // support cancelling
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev546104.app954432.FileDownloader.action.CANCEL")) {
                String url = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev546104.app954432.extra.TIMESTAMP", 0);
                // A cancel is refused only when both timestamps are set and the cancel's is older.
                // For example, against a timestamp of 200, a ts of 100 is ignored while 0, 200 or
                // 300 pass.
                boolean validTimestamp = !(ts != 0 && timestamp != 0 && ts < timestamp);
                // A cancel without FROM_URI stops whatever is running, an empty URL matches
                // nothing, and otherwise the URL must equal the current download's.
                if (url == null || (url.length() > 0 && url.equals(downloadUrl) && validTimestamp)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // stopSelf ends the service, so onDestroy runs and IntentService stops its
                    // worker, leaving queued requests unstarted.
                    stopSelf();
                }
            }
        }

        // Cancels are also queued through the superclass, which is why onHandleIntent returns
        // early for them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Gets the size and progress from UrlDownloader and turns each progress call into a PROGRESS
     * broadcast. Its cancelled flag is set from outside and returned to the downloader.
     */
    final class DownloadProgressListener implements UrlDownloader.ProgressCallback {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getProgressStep() {
            // 5% of the total size, but at least 2 MB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel nothing more is broadcast, and the return value tells the downloader
            // to stop.
            if (!cancelled) {
                String url = fromUri;
                long total = totalBytes;
                Intent callbackIntent = originalIntent;
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev546104.app954432.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (callbackIntent != null) {
                    intent.putExtras(callbackIntent.getExtras());
                }
                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.TOTAL_BYTES", total);
                localBroadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
