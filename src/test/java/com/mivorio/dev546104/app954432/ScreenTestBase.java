/*
 * Drives one launcher entry as a Robolectric activity for the tests that extend it. A subclass
 * passes the screen's resource prefix. Before each test, startTheHost mounts external storage and
 * starts the audio service. open clicks the launcher row whose title string matches the prefix,
 * then builds and sets up the activity the launcher started, with launchExtras added. Each action
 * is followed by run, so rows, text and trackInfo read settled results. closeTheScreen tears down
 * whatever open built.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Opens an audio screen from the launcher, as a listener would, and reads what it shows. */
abstract class ScreenTestBase {
    /**
     * Resource prefix that names everything screen-specific: the title string screen +
     * "_activity_title", the asset folder, the track arrays and the saved playlist file screen +
     * "_playlist.json".
     */
    final String screen;
    final Context context = RuntimeEnvironment.getApplication();
    AudioService audioService;
    /**
     * Stays null until open runs, which is why closeTheScreen checks it before tearing down.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    /** Extras that the launcher's intent carries too, as another caller's would. */
    final Bundle launchExtras = new Bundle();

    ScreenTestBase(String screen) {
        this.screen = screen;
    }

    @Before
    public void startTheHost() {
        // Done before the service starts, so storage already reads as mounted while the service is
        // starting.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audioService = Host.startAudioService();
    }

    @After
    public void closeTheScreen() {
        // Tests that never call open have no activity to pause, stop and destroy.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    void open() throws Exception {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // Walks the launcher's rows from 0 until one's text equals the screen's title string; the
        // loop has no upper bound, so the title must be one of the rows.
        int position = 0;
        while (!launcher.getListAdapter().getItem(position).toString().equals(context.getString(
                context.getResources().getIdentifier(screen + "_activity_title", "string", context.getPackageName())))) {
            position++;
        }
        launcher.getListView().performItemClick(null, position, position);
        // Adds launchExtras to the very intent the launcher built, so a test that fills
        // launchExtras before open sees how the screen treats extra data from another caller.
        Intent intent = shadowOf(launcher).getNextStartedActivity().putExtras(launchExtras);
        // Builds whatever class the intent names, so one open serves every screen; setup takes the
        // activity through its start-up lifecycle.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Lets work started during start-up finish before the test reads the screen.
        run();
    }

    /** Lets the started services and the main thread catch up. */
    void run() throws Exception {
        // Services first, then the looper, so anything the services post to the main thread is
        // delivered in the same call.
        Host.runStartedServices(audioService);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> rows() {
        // Only the recycler's attached children are read, so rows not laid out are missing; each
        // child must be a TextView.
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    /** Opens a track's context menu and picks the entry of that title. */
    void contextMenu(int index, int titleId) throws Exception {
        // Sends the item straight to onContextItemSelected, with no long press.
        activity.onContextItemSelected(menuItem(index, titleId));
        run();
    }

    MenuItem menuItem(int index, int titleId) throws Exception {
        // ContextMenuBuilder is internal to Android, so it is made by reflection; the activity
        // must implement PlaylistAdapter.ContextMenuListener to fill it for the track at index.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(activity);
        ((PlaylistAdapter.ContextMenuListener) activity).onCreateContextMenu(menu, index);
        // Items are matched by their visible title against the string resource, and the first
        // match wins; if none matches, the AssertionError names the title and the screen.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(context.getString(titleId))) {
                return item;
            }
        }
        throw new AssertionError("no " + context.getString(titleId) + " in " + screen + "'s context menu");
    }

    /** Waits for the track info task of the background and for its dialog. */
    String trackInfo() throws Exception {
        // Polls up to 500 times with a 10 ms sleep, about 5 seconds, because the info comes from a
        // background task that idling the looper alone does not finish.
        for (int wait = 0; wait < 500; wait++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog that holds title_text counts, so an earlier or unrelated
            // dialog is passed over.
            if ((dialog instanceof AlertDialog) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null)) {
                StringBuilder info = new StringBuilder();
                // Puts a '|' after each of the five fields, so a result starts with the title and
                // a '|', e.g. "Live Radio|", which is what the tests check.
                for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text}) {
                    info.append(((TextView) dialog.findViewById(id)).getText()).append('|');
                }
                dialog.dismiss();
                // A device prepares a managed dialog each time it shows; Robolectric only when it
                // creates one, so the dialog is removed to be created afresh next time.
                activity.removeDialog(shadowOf(activity).getLastShownDialogId());
                return info.toString();
            }
            Thread.sleep(10);
        }
        // If no dialog shows in time, the latest toast's text is returned, so tests can assert on
        // error toasts.
        return "no dialog; toast: " + ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsNotAskedAgainButAnUnreachableOneIs() throws Exception {
        // First ask is made with nothing listening; the dialog still shows the stream's title.
        open();
        contextMenu(1, R.string.audio_context_menu_track_info);
        String unreachable = trackInfo();
        assertTrue(unreachable, unreachable.startsWith("Live Radio|"));

        AtomicInteger requests = new AtomicInteger();
        // Listens on port 8000 on loopback, the same port TrackInfoScreenTest's Shoutcast server
        // uses for the Live Radio track, and answers every path with a page that is not a status
        // page.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] page = "<html>No stream here</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // After each of two more asks the count must be exactly 1: the unreachable attempt did
            // not stop the first request, and the page that failed is not fetched again.
            for (int ask = 0; ask < 2; ask++) {
                contextMenu(1, R.string.audio_context_menu_track_info);
                String info = trackInfo();
                assertTrue(info, info.startsWith("Live Radio|"));
                assertEquals("requests to the server", 1, requests.get());
            }
        }
        finally {
            // A zero delay closes the port at once for the next test.
            server.stop(0);
        }
    }

    /** Saves the screen's playlist file as its PlaylistManager would, with one more track. */
    void savePlaylistWith(String uri, String title, String type) throws Exception {
        // Keeps the part of the asset folder's first entry before any '/', so a first entry
        // "playlist_3" under "Audio515554" gives "Audio515554/playlist_3".
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(null, screen + "/" + context.getAssets().list(screen)[0].split("/")[0]);
        // Starts from the screen's own track arrays, so the saved list keeps its tracks and the
        // new one follows them.
        expander.withResources(context, id("files"), id("titles"), id("descriptions"), id("types"));
        expander.expand(new String[] {uri}, new String[] {title}, new String[] {"One more."}, new String[] {type});
        JSONObject file = new JSONObject().put("timestamp", System.currentTimeMillis()).put("playlist", expander.build().toJson());
        // MODE_PRIVATE replaces any earlier file of that name.
        try (FileOutputStream out = context.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            out.write(file.toString().getBytes("UTF-8"));
        }
    }

    int id(String array) {
        // Resolves e.g. "Audio515554_track_files"; getIdentifier gives 0 when there is no such
        // array.
        return context.getResources().getIdentifier(screen + "_track_" + array, "array", context.getPackageName());
    }
}
