/*
 * Runs playlist work on IntentService's single worker thread, one queued intent at a time: loading
 * a playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it. Each step records a PlaylistStatus in a field and in a private SharedPreferences
 * file, so the static helpers can report progress to callers that hold no service instance.
 * Results go out as local broadcasts, and a loaded or expanded playlist is also stored in the
 * static currentPlaylist and handed to AudioService. A CANCEL intent is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander; onDestroy
 * cancels them the same way unless a save is under way.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515328_PlaylistManager extends IntentService {

    /* Action-based (LOAD/SAVE) constants */
    // IntentService can perform, e.g. ACTION_LOAD or ACTION_SAVE
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions go through LocalBroadcastManager, so only receivers in this process hear
     * them; every one carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.broadcast.ERROR";

    /* Extras */
    // Filename - where to load from or save to
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
    // Status
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns the staleness check off; createLoadIntent sends 0, while an
     * intent lacking this extra gets the one-day default.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID";

    /** Private fields */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;

    /**
     * Set only by a CANCEL intent and never cleared here, so for the rest of this service instance
     * each LOAD ends as CANCELLED_LOADING and each EXPAND with a current playlist as
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so it outlives any single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Holds only the latest status under the STATUS key, so it reflects the last step of the last
     * intent handled.
     */
    private static final String PLAYLISTMANAGER_PREFERENCES_FILE = "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager";
    private static final String PL_MANAGER_PREFS_STATUS = "STATUS";

    // Default maximum age of a playlist file before it is considered stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; //1 day of millisecs

    public Audio515328_PlaylistManager() {
        super("Audio515328_PlaylistManager");
    }

    /**
     * Builds a LOAD intent for this service with staleness checking off; pass it to startService.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio515328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Loads a playlist from the given file. If maxAgeMillisecs is positive and the file is older than that
    // (or its time lies in the future), the playlist is treated as stale and null is returned.
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Stays null on every path except a fresh, uncancelled, successful load.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The clock is read before loading, so age counts from the start of the load, not
                // its end.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                //If the load was cancelled or failed we won't have a playlist and we want to leave quickly
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // Returns null. A failed load sets ERROR_LOADING here, and onHandleIntent
                    // reports the outcome.
                    if (playlistLoader.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: a timestamp 25 hours old with the one-day limit gives an age of
                // 90000000, more than 86400000, so the status becomes STALE and null is returned.
                long age = now - playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // FRESH is recorded before AudioService is told, so a status read from there
                    // already shows the load finished.
                    playlist = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, not the field, so any component with a context can call it; a
     * missing key gives UNKNOWN, and a stored string that is no enum name makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferencesFile = context.getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_FILE, MODE_PRIVATE);
        if (preferencesFile != null && preferencesFile.contains(PL_MANAGER_PREFS_STATUS)) {
            currentStatus = PlaylistStatus.valueOf(preferencesFile.getString(PL_MANAGER_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * This prefix covers the action and broadcast names; the extra keys use a shorter prefix
     * without Audio515328.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app954432.Audio515328.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist cwp) {
        currentPlaylist = cwp;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; success returns early to skip that tail.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save file
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {

                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the preferences file in step; commit writes synchronously, so readStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(PL_MANAGER_PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String prefsString, PlaylistStatus newStatus) {
        SharedPreferences preferencesFile = getSharedPreferences(PLAYLISTMANAGER_PREFERENCES_FILE, MODE_PRIVATE);
        if (preferencesFile != null) {
            SharedPreferences.Editor editor = preferencesFile.edit();
            if (editor != null) {
                editor.putString(prefsString, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; filename and playlist ID are added only when given.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the preferences file, so they reflect the last status written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses this manager, and the framework calls onCreate before any
        // onHandleIntent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //If the loader is doing anything other than SAVING the playlist, cancel it. SAVING should be
        //relatively fast and finishing it should ensure that changes to the playlist are saved
        if (status != PlaylistStatus.SAVING && playlistLoader != null
                && (playlistLoader.isRunning() || playlistLoader.isPending())) {
            // Sets the state directly; the load path then sees isCancelled and leaves.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent == null) return;

        String action = workIntent.getAction();
        // This default holds only when the LOAD intent lacks the max-age extra.
        long maxAgeMillisecs = DEFAULT_MAX_AGE_MILLISECS;

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);

            String filename = workIntent.getStringExtra(EXTRA_FILENAME);
            maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);

            Playlist playlist = null;
            if (filename != null && !"".equals(filename) ) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Checked after loadPlaylist returns, so a cancel that arrived during the load is
            // reported as CANCELLED_LOADING and not as a plain not-loaded broadcast.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                //Broadcast playlist
                if (playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    localBroadcastManager.sendBroadcast(intent);
                }

            } else {
                // The status here is whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILENAME, filename);

                localBroadcastManager.sendBroadcast(intent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion starts from the playlist left by an earlier load or expand, or set through
            // setCurrentPlaylist; without one it ends as ERROR_EXPANDING.
            Playlist sourcePlaylist = currentPlaylist;

            Playlist newPlaylist = null;
            String id = "";
            String filename = "";
            boolean saveAfter = false;

            if (sourcePlaylist != null) {
                // All four array resource IDs default to 0 and each is passed straight to
                // getStringArray, so callers must supply every one.
                int filesResID = workIntent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = workIntent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descsResID = workIntent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typesResID = workIntent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = workIntent.getStringExtra(EXTRA_FILENAME);
                id = sourcePlaylist.id;
                // Saving needs both the flag and a filename that is not empty; a null filename
                // still passes this test and then ends in ERROR_SAVING inside savePlaylist.
                saveAfter = !"".equals(filename) && workIntent.getBooleanExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);


                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {

                    Resources res = this.getResources();
                    if (res != null) {
                        // The expander gets the source ID and folder, and the metadata fields are
                        // copied next, so the expanded playlist keeps them.
                        playlistBuilder = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                        if (playlistBuilder != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descs = res.getStringArray(descsResID);
                            String[] types = res.getStringArray(typesResID);

                            playlistBuilder.description = sourcePlaylist.description;
                            playlistBuilder.author = sourcePlaylist.author;
                            playlistBuilder.imageUrl = sourcePlaylist.imageUrl;
                            playlistBuilder.category = sourcePlaylist.category;

                            newPlaylist = playlistBuilder.expand(files, titles, descs, types).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // A cancel from onStartCommand during expand is caught here, after the expander
            // returns.
            if ((playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, id);
                return;
            }

            if (newPlaylist != null) {
                // EXPANDED is recorded and AudioService is given the playlist before the broadcast
                // goes out.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the expanded playlist, before receivers hear about it.
                AudioService.onPlaylistExpanded(newPlaylist);
                //Broadcast playlist
                if (newPlaylist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;
                    intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                    localBroadcastManager.sendBroadcast(intent);
                }

                // Saving runs on the same worker thread right after expanding, so the final
                // persisted status becomes SAVED or ERROR_SAVING instead of EXPANDED.
                if (saveAfter) {
                    savePlaylist(newPlaylist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds when this intent is handled; if it is null,
            // savePlaylist reports ERROR_SAVING.
            Playlist playlist = currentPlaylist;
            String filename = workIntent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Allows cancellation of this Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so cancellation reaches the loader
        // or expander while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander again; the CANCEL
            // intent is still passed to super, and onHandleIntent does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
