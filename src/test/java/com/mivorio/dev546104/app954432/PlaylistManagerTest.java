/*
 * Tests each screen's PlaylistManager, an IntentService, by loading its class by name, creating
 * it, and calling onHandleIntent directly as its worker thread would, then reading the local
 * broadcasts it sent. The manager's current playlist is reached through a static setter and getter
 * that current() finds by signature, so each job seeds that playlist first and checks it
 * afterwards. Actions, extras and broadcast names are strings built from the package and the
 * screen name, which lets one loop over SCREENS run each job through every manager.
 */
package com.mivorio.dev546104.app954432;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The thirteen PlaylistManagers differ only in names, so one loop runs each job through each. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Each name prefixes a name_PlaylistManager class and its name_track_* array resources.
     */
    static final String[] SCREENS = {"Audio515328", "Audio515530", "Audio515541", "Audio515549", "Audio515554",
            "Audio515556", "Audio515557", "Audio515559", "Audio515561", "Audio515564", "Audio515567", "Audio515569",
            "Audio515578"};
    private static final String PACKAGE = "com.mivorio.dev546104.app954432.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the max age; the stale test writes a file two days old.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every receiver registered by open() appends here, and handle() clears the list before each
     * intent.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private String screen;
    private Class<?> manager;
    private IntentService service;

    private void open(String screen) throws Exception {
        this.screen = screen;
        // Loading the class by name lets one test cover all managers without naming their classes.
        manager = Class.forName(PACKAGE + screen + "_PlaylistManager");
        service = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class)).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only this screen's broadcast actions go into the filter, so receivers left registered
        // for earlier screens match nothing here.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PACKAGE + screen + ".PlaylistManager.broadcast." + name);
        }
        broadcasts.clear();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // Every request carries the file name extra; CANCEL passes null.
        return new Intent(PACKAGE + screen + ".PlaylistManager.action." + action, null, context, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** Runs an intent as the manager's worker thread does, and returns what it broadcast. */
    private List<String> handle(Intent intent) throws Exception {
        broadcasts.clear();
        // onHandleIntent runs on the test thread here, and the idle that follows delivers the
        // local broadcasts.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String action = broadcast.getAction();
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // Each broadcast becomes the last segment of its action, plus ":" and its STATUS extra
            // when present, for example PLAYLIST_NOT_LOADED:STALE.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : ":" + status));
        }
        return names;
    }

    private Object current(Object playlist, boolean set) throws Exception {
        // The setter is a static method taking one Playlist, and the getter a static method taking
        // none and returning Playlist; the first match in getDeclaredMethods order is invoked.
        for (Method method : manager.getDeclaredMethods()) {
            boolean setter = method.getParameterCount() == 1 && method.getParameterTypes()[0] == Playlist.class;
            boolean getter = method.getParameterCount() == 0 && method.getReturnType() == Playlist.class;
            if (Modifier.isStatic(method.getModifiers()) && (set ? setter : getter)) {
                method.setAccessible(true);
                return set ? method.invoke(null, playlist) : method.invoke(null);
            }
        }
        throw new AssertionError("no current playlist in " + manager);
    }

    private Intent expandIntent(String filename, boolean save) {
        String arrays = PACKAGE + "R$array";
        Intent intent = intent("EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        for (String[] extra : new String[][] {{"FILES_RES_ID", "files"}, {"TITLES_RES_ID", "titles"},
                {"DESCRIPTIONS_RES_ID", "descriptions"}, {"TRACK_TYPES_RES_ID", "types"}}) {
            // Resource ids are looked up by name, such as screen_track_files, so each manager
            // expands its own arrays.
            intent.putExtra(EXTRA + extra[0], context.getResources().getIdentifier(screen + "_track_" + extra[1], "array", context.getPackageName()));
        }
        return intent;
    }

    private static String json(Object playlist) throws Exception {
        // Playlists are compared through their JSON, so the check covers whatever toJson writes.
        return ((Playlist) playlist).toJson().toString();
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() throws Exception {
        // One AudioService with autoplay on serves every screen, so its playlist size shows that
        // each expanded playlist was handed to it.
        AudioService audio = Host.startAudioService();
        audio.setAutoPlay(true);
        for (String name : SCREENS) {
            open(name);
            current(new Playlist.PlaylistExpander(name, name + "/playlist").build(), true);
            // SAVE_AFTER_EXPANDING true adds a save after the expand, hence two broadcasts; with
            // false, only PLAYLIST_EXPANDED arrives and no file is written.
            assertEquals(name, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(expandIntent(name + ".json", true)));
            Playlist expanded = (Playlist) current(null, false);
            // Each screen's arrays hold two tracks: the asset "tone.wav" titled "A Tone", and a
            // live track.
            assertEquals(2, expanded.size());
            // An auto-playing AudioService is handed the expanded playlist.
            assertEquals(name, 2, audio.getPlaylist().size());
            assertEquals("A Tone", expanded.getItem(0).title);
            assertEquals("tone.wav", expanded.getItem(0).uri);
            assertTrue(expanded.getItem(1).type.isLive());
            assertTrue(context.getFileStreamPath(name + ".json").exists());

            context.deleteFile(name + ".json");
            assertEquals(name, List.of("PLAYLIST_EXPANDED"), handle(expandIntent(name + ".json", false)));
            assertTrue(!context.getFileStreamPath(name + ".json").exists());
        }
        audio.onDestroy();
    }

    @Test
    public void saveWritesTheFileThatLoadReadsBackAsTheCurrentPlaylist() throws Exception {
        for (String name : SCREENS) {
            open(name);
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(name, name + "/playlist");
            // A title, a repeat mode and one track that differ from the defaults let a
            // save-and-load round trip show up in the JSON.
            expander.title = "Saved " + name;
            expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            expander.expand(new String[] {"a.wav"}, new String[] {"A"}, new String[] {"first"}, new String[] {"asset"});
            Playlist saved = expander.build();
            current(saved, true);
            assertEquals(name, List.of("PLAYLIST_SAVED"), handle(intent("SAVE", name + ".json")));

            // Clearing the current playlist first means that a match can only come from the load.
            current(null, true);
            assertEquals(name, List.of("PLAYLIST_LOADED"), handle(intent("LOAD", name + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
            assertEquals(name, json(saved), json(current(null, false)));
        }
    }

    @Test
    public void aStaleMissingOrCorruptFileIsNotLoaded() throws Exception {
        for (String name : SCREENS) {
            open(name);
            Playlist kept = new Playlist.PlaylistExpander(name, name + "/playlist").build();
            // The file holds a JSON object with a timestamp and the playlist; two days back is
            // past the one-day max age.
            JSONObject old = new JSONObject().put("timestamp", System.currentTimeMillis() - 2 * DAY).put("playlist", kept.toJson());
            try (FileOutputStream out = context.openFileOutput(name + ".json", Context.MODE_PRIVATE)) {
                out.write(old.toString().getBytes("UTF-8"));
            }
            current(kept, true);
            assertEquals(name, List.of("PLAYLIST_NOT_LOADED:STALE"), handle(intent("LOAD", name + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
            // Each failure is reported in the STATUS extra, and a missing file gives NOT_FOUND.
            assertEquals(name, List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(intent("LOAD", "missing.json")));
            try (FileOutputStream out = context.openFileOutput("corrupt.json", Context.MODE_PRIVATE)) {
                // Truncated JSON cannot be parsed, so the load gives ERROR_LOADING.
                out.write("{\"timestamp\": 1, \"playlist\": [".getBytes("UTF-8"));
            }
            assertEquals(name, List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(intent("LOAD", "corrupt.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            // None of the failed loads replaced the current playlist.
            assertEquals(name, json(kept), json(current(null, false)));
            // A max age of 0 takes a file of any age.
            assertEquals(name, List.of("PLAYLIST_LOADED"), handle(intent("LOAD", name + ".json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
        }
    }

    @Test
    public void cancelGivesCancelledLoadingAndCancelledExpanding() throws Exception {
        for (String name : SCREENS) {
            open(name);
            current(new Playlist.PlaylistExpander(name, name + "/playlist").build(), true);
            handle(intent("SAVE", name + ".json"));
            current(null, true);
            // CANCEL goes through onStartCommand rather than handle(); after it, both the next
            // LOAD and the next EXPAND report a cancelled error, and the load leaves the current
            // playlist null.
            service.onStartCommand(intent("CANCEL", null), 0, 2);
            assertEquals(name, List.of("ERROR:CANCELLED_LOADING"), handle(intent("LOAD", name + ".json")));
            assertNull(name, current(null, false));
            current(new Playlist.PlaylistExpander(name, name + "/playlist").build(), true);
            assertEquals(name, List.of("ERROR:CANCELLED_EXPANDING"), handle(expandIntent(name + ".json", false)));
        }
    }

    @Test
    public void isExpandableReadsTheTrackTypes() {
        // isExpandable reads a types array and a files array, and it is false when another array
        // is passed as the files.
        assertTrue(Playlist.isExpandable(context, R.array.Audio515554_track_types, R.array.Audio515554_track_files));
        assertTrue(!Playlist.isExpandable(context, R.array.Audio515554_track_types, R.array.activity_000_classes));
        assertNotNull(context.getResources().getStringArray(R.array.Audio515554_track_titles));
    }
}
