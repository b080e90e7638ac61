/*
 * Runs every test here, and the stream test it inherits, once for each of three screens named by
 * resource prefix. Each screen's default playlist must list "A Tone" then "Live Radio", so index 0
 * is an asset and index 1 the live stream.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import shoutcast.ShoutcastServer;

/** The jobs of the audio screens that show their playlist and the info of its tracks. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreenTest extends ScreenTestBase {

    public TrackInfoScreenTest(String screen) {
        super(screen);
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array holds the one constructor argument; the name "{0}" labels each run with its
        // screen.
        return Arrays.asList(new Object[] {"Audio515328"}, new Object[] {"Audio515557"}, new Object[] {"Audio515578"});
    }

    @Test
    public void thePlaylistShows() throws Exception {
        open();
        assertEquals(Arrays.asList("A Tone", "Live Radio"), rows());
    }

    @Test
    public void theTrackInfoDialogShowsAnAssetAndALiveStream() throws Exception {
        open();
        contextMenu(0, R.string.audio_context_menu_track_info);
        String asset = trackInfo();
        assertTrue(asset, asset.startsWith("A Tone|"));

        // Port 8000 with the title "Live Radio" serves track 1's lookup; stopping it in finally
        // frees the port for the next screen's run.
        ShoutcastServer server = new ShoutcastServer(8000, "Live Radio");
        try {
            contextMenu(1, R.string.audio_context_menu_track_info);
            String info = trackInfo();
            assertTrue(info, info.contains(context.getString(R.string.metadata_status_online)));
            // Both listener figures are 0 because nothing else is connected to this server.
            assertTrue(info, info.contains(context.getString(R.string.metadata_current_listeners, 0, 0)));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void aTrackThatCannotBeOpenedIsToldOfByAToast() throws Exception {
        // Saved before open, so the screen starts with a third track, index 2, an asset that does
        // not exist; no dialog shows, only the unable_to_get_track_info toast.
        savePlaylistWith("missing.wav", "Missing", "asset");
        open();
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("no dialog; toast: " + context.getString(R.string.unable_to_get_track_info), trackInfo());
    }
}
