/*
 * Tests the background lookups behind the track info dialog, without a screen. ListLookup runs
 * against local HTTP servers. FileMetadataTask and AssetMetadataTask run against metadata
 * registered on Robolectric's MediaMetadataRetriever shadow. Every task reports into the shared
 * reports list, and tests assert on its entries in arrival order. Each test waits on get() for the
 * background work, then idles the main looper so any report posted to the main thread is
 * delivered.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Holds results, nulls and error strings of the form "code url".
     */
    private final List<Object> reports = new ArrayList<>();

    private ListLookup lookup(String streamUrl) throws Exception {
        ListLookup task = new ListLookup(new ListLookup.Callback() {
            @Override
            public void onResult(LookupResult result) {
                reports.add(result);
            }

            @Override
            public void onError(String url, int error) {
                reports.add(error + " " + url);
            }
        });
        // get returns once the background work ends; a callback still queued on the main looper
        // arrives only with the idle below.
        task.execute(streamUrl).get();
        shadowOf(Looper.getMainLooper()).idle();
        return task;
    }

    @Test
    public void aStreamsFiguresComeBackFromItsServer() throws Exception {
        // Port 0 makes the server take a free port, read back through getPort.
        ShoutcastServer server = new ShoutcastServer(0, "Live Radio");
        try {
            String stream = "http://localhost:" + server.getPort() + "/";
            // A listener is connected and has read 44 bytes before the lookup, so the server
            // counts one listener while it is asked; hence current, peak and unique are each 1.
            try (InputStream listener = new URL(stream).openStream()) {
                listener.read(new byte[44]);
                lookup(stream);
            }
        }
        finally {
            server.stop();
        }
        LookupResult result = (LookupResult) reports.get(0);
        assertEquals(1, result.status);
        assertEquals(1, result.currentListeners);
        assertEquals(1, result.peakListeners);
        assertEquals(1, result.uniqueListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(64, result.bitrate);
        assertEquals("Live Radio", result.getSongTitle());
    }

    /** Looks a stream up on a server whose every page is the given one; gives the stream's address. */
    private String lookupOnAServerAnswering(int code, String page) throws Exception {
        // Loopback only, on a free port; the stream address uses "localhost" with that port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path gets the same code and body, so the lookup sees that answer whatever it
        // requests.
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://localhost:" + server.getAddress().getPort() + "/";
        try {
            lookup(stream);
        }
        finally {
            // A zero delay stops the server as soon as the lookup has returned.
            server.stop(0);
        }
        return stream;
    }

    @Test
    public void aPageThatIsNotAStatusPageOrAnHttpErrorGivesTheStreamsAddress() throws Exception {
        String notAStatusPage = lookupOnAServerAnswering(200, "<html>No stream here</html>");
        String notFound = lookupOnAServerAnswering(404, "<html>Not found</html>");
        // Each lookup adds two entries, the onError string and then a null result: a 200 page that
        // is not a status page gives -1, a 404 gives -3.
        assertEquals("-1 " + notAStatusPage, reports.get(0));
        assertNull(reports.get(1));
        assertEquals("-3 " + notFound, reports.get(2));
        assertNull(reports.get(3));
    }

    @Test
    public void aFilesAndAnAssetsTagsComeBack() throws Exception {
        // No file is needed here; the shadow answers with whatever is registered under this path.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        new FileMetadataTask(reports::add).execute(path).get();

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio515554/playlist_3/tone.wav");
        // Keyed by the asset's descriptor, start offset and length, so the task must open the
        // asset with these same three for the album to be found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        new AssetMetadataTask(reports::add).execute(asset).get();

        String missing = RuntimeEnvironment.getApplication().getFilesDir() + "/missing.mp3";
        // The shadow throws when this path is set as the data source; the task must then report
        // null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing), new IllegalArgumentException("no file"));
        new FileMetadataTask(reports::add).execute(missing).get();
        // One idle after all three tasks delivers their reports in order: file, asset, missing.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("The Band", ((TrackInfo) reports.get(0)).artist);
        assertEquals("1999", ((TrackInfo) reports.get(0)).year);
        assertEquals("Tones", ((TrackInfo) reports.get(1)).album);
        assertNull(reports.get(2));
    }

    @Test
    public void aCancelledTaskReportsNothing() throws Exception {
        FileMetadataTask task = new FileMetadataTask(reports::add);
        task.execute(RuntimeEnvironment.getApplication().getFilesDir() + "/song.mp3");
        // Cancelled right after execute; get then throws CancellationException, which is expected
        // and ignored.
        task.cancel(true);
        try {
            task.get();
        }
        catch (CancellationException expected) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A cancelled task must not call its consumer at all.
        assertTrue(reports.isEmpty());
    }
}
