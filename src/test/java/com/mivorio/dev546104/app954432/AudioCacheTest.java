/*
 * Runs AudioCacheService and FileDownloader under Robolectric against a loopback HTTP server. It
 * checks the order of their local broadcasts, the cache item's state and the files left on disk. A
 * receiver records each broadcast's action with the package prefix stripped. Robolectric only
 * records startService calls, so runStartedServices builds each recorded service, calls
 * onHandleIntent on the test thread and idles the main looper to deliver the broadcasts. The
 * cancel test runs a download on its own thread instead, so a CANCEL can arrive while bytes are
 * still being copied.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String PREFIX = "com.mivorio.dev546104.app954432.";
    /**
     * 3000 zero bytes, against which the downloaded file's length is compared.
     */
    private static final byte[] TRACK = new byte[3000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> cache;

    @Before
    public void serveAndStart() throws Exception {
        // The device's external storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The content length is sent up front, so the download knows its total size.
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 80 chunks of 64 KiB with 20 ms after each, so the body takes at least 1.6 s and a
            // cancel can land midway.
            exchange.sendResponseHeaders(200, 80 * 65536);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 80; i++) {
                    out.write(new byte[65536]);
                    Thread.sleep(20);
                }
            }
            catch (Exception listenerLeft) {
                // The download was stopped.
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // An intent's categories must all be listed in a filter, so this lets through broadcasts
        // sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR"}) {
            filter.addAction(PREFIX + action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores, for example, "AudioCache.broadcast.DOWNLOADED", the form the assertions
                // compare against.
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Only created here; each test delivers its commands through send.
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void stopServing() {
        cache.destroy();
        server.stop(0);
    }

    private void send(String action, String extra, String value) throws Exception {
        // Extras are named PREFIX + "extra." + name, such as extra.FROM_URI. The intent goes in as
        // startId 1, and then whatever the cache started is run.
        cache.withIntent(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value)).startCommand(0, 1);
        runStartedServices();
    }

    /** Runs the services that were started, each on this thread as its worker would, and delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        // Pops started services until none is left, so a service started by one being run is run
        // too.
        for (Intent started; (started = shadowOf(context).getNextStartedService()) != null; ) {
            Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
            IntentService service = Robolectric.buildService(type, started).create().get();
            // getDeclaredMethod needs the subclass to declare onHandleIntent, and setAccessible
            // lets the protected method be called from here.
            Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, started);
            // LocalBroadcastManager delivers through the main looper, so idling it hands the
            // queued broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadStoresTheFileAndMarksItDownloaded() throws Exception {
        String url = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        // For the 3000-byte body the expected order has one PROGRESS between DOWNLOADING and
        // DOWNLOADED, then the cache's own DOWNLOADED.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), broadcasts);
        CacheItem item = cache.get().getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(TRACK.length, new File(item.fileName).length());
    }

    @Test
    public void aFailingUrlReportsAnError() throws Exception {
        // No context serves this path, so the server answers with a non-200 status.
        String url = base + "/missing.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.ERROR",
                "AudioCache.broadcast.ERROR"), broadcasts);
        assertEquals(CacheItem.CacheState.ERROR, cache.get().getItem(url).state);
        // The failed download must leave no file at the path the cache would use.
        assertFalse(new File(cache.get().getFilePath(url)).exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/long.mp3";
        File file = new File(context.getCacheDir(), "long.mp3");
        Intent download = new Intent(context, FileDownloader.class).putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.TO_PATH", file.getPath());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(download));
        worker.start();
        // Waits for the first bytes to reach the file, so the cancel arrives mid-download.
        while (file.length() == 0) {
            Thread.sleep(5);
        }
        // Delivered straight to onStartCommand on the test thread, as startId 2, while the worker
        // thread is still inside onHandleIntent.
        downloader.get().onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL").putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
        // Gives the worker up to 10 s to finish.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.contains("FileDownloader.broadcast.CANCELLED"));
        assertFalse(broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
        assertFalse(file.exists());

        // The next download that the same service runs is not taken for cancelled.
        broadcasts.clear();
        // Uses the same service instance and intent, with only the URL changed.
        downloader.get().onHandleIntent(new Intent(download).putExtra(PREFIX + "extra.FROM_URI", base + "/track.mp3"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.toString(), broadcasts.contains("FileDownloader.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        File file = new File(cache.get().getFilePath(url));
        send("DELETE", "FROM_URI", url);
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper each time, because DELETED can
        // arrive after send returns.
        for (int wait = 0; !broadcasts.contains("AudioCache.broadcast.DELETED") && wait < 500; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());
        assertFalse(cache.get().hasCachedFile(url));
        // After the delete the cache still knows the URL, with its item back in READY.
        assertEquals(CacheItem.CacheState.READY, cache.get().getItem(url).state);
    }

    @Test
    public void saveThenLoadGivesTheSameItemsBack() throws Exception {
        String url = base + "/track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        send("SAVE_CACHE", "FILENAME", "saved_cache.dat");
        assertTrue(context.getFileStreamPath("saved_cache.dat").exists());

        // Puts null under that name before LOAD_CACHE, so the item read back below comes from the
        // load, not from the save.
        AudioCacheService.putCache("saved_cache.dat", null);
        send("LOAD_CACHE", "FILENAME", "saved_cache.dat");
        CacheItem saved = cache.get().getItem(url);
        CacheItem loaded = AudioCacheService.getCache("saved_cache.dat").getItem(url);
        assertEquals(saved.fileName, loaded.fileName);
        assertEquals(saved.state, loaded.state);
        // The downloaded item is expected to come back pinned.
        assertTrue(loaded.pinned);
        assertTrue(Files.exists(new File(loaded.fileName).toPath()));
    }
}
