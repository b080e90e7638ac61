/*
 * Runs playlist load, expand and save jobs as a background service, one queued intent at a time on
 * the IntentService worker thread. Each job records its progress through setStatus. setStatus
 * writes both the volatile status field and a shared preferences entry, which the static
 * readStatus and is* helpers read from other components. Results travel two ways: the static
 * loadedPlaylist, which LOAD and EXPAND set and SAVE writes out, and local broadcasts carrying the
 * filename, playlist id or status name. CANCEL is handled in onStartCommand on the main thread
 * before it is queued, so it can reach a loader or expander that is busy with another job.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515549_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, and every broadcast below goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by a CANCEL and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so onStartCommand and onDestroy can cancel the expander the worker is using.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * The loader of the current load or save, kept so a CANCEL or onDestroy can mark it cancelled
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Shared by every service instance and by callers through getLoadedPlaylist and
     * setLoadedPlaylist; LOAD and EXPAND replace it, and SAVE writes whatever it holds.
     */
    private static Playlist loadedPlaylist;
    /**
     * In-memory copy of the latest status; onDestroy and notifyError read this field rather than
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager";
    public static final String PLAYLISTSTATUS_KEY = "STATUS";

    private static final String LOAD_ACTION = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.LOAD"
            ;
    private static final String CANCEL_ACTION = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.CANCEL"
            ;
    private static final String EXPAND_ACTION = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.EXPAND"
            ;
    private static final String SAVE_ACTION = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.SAVE"
            ;

    private static final String BROADCAST_PREFIX = "com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_LOADED"
            ;
    private static final String PLAYLIST_NOT_LOADED_ACTION = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"
            ;
    private static final String PLAYLIST_EXPANDED_ACTION = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"
            ;
    private static final String PLAYLIST_SAVED_ACTION = BROADCAST_PREFIX + "PLAYLIST_SAVED"
            ;
    private static final String ERROR_ACTION = BROADCAST_PREFIX + "ERROR"
            ;

    private static final String FILENAME_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME"
            ;
    private static final String MAX_AGE_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS"
            ;
    private static final String FILES_RES_ID_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID"
            ;
    private static final String TITLES_RES_ID_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID"
            ;
    private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
            ;
    private static final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID"
            ;
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID"
            ;
    private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
            ;
    private static final String STATUS_EXTRA = "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS"
            ;

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, the maximum age a LOAD uses only when its intent
     * carries no MAX_AGE extra.
     */
    private static final long MILLISECONDS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * Creates an intent for this service to perform action LOAD with the given
     * parameters. If the service is already performing a task this action will
     * be queued.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(LOAD_ACTION, null, context, Audio515549_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, playlistFilename);

        // Set max age to zero always
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Reads the saved playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Opens the same preferences file saveStatus writes, so this sees the status most recently
        // committed by any job.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return status;

        // With no entry yet, UNKNOWN is returned; a stored name matching no PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        if (prefs.contains(PLAYLISTSTATUS_KEY)) {
            String statusString = prefs.getString(PLAYLISTSTATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * Returns the prefix all service action strings must start with
     */
    public static String getActionPrefix() {
        // PLAYLIST_MANAGER_PREFS plus a dot, which is exactly how every *_ACTION constant above
        // begins.
        return PLAYLIST_MANAGER_PREFS + '.';
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as loading here, so a caller sees an expansion as part of the load.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    public Audio515549_PlaylistManager() {
        super("Audio515549_PlaylistManager");
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param fileName            The playlist filename to load
     * @param maxAgeMilliseconds  The maximum age of the playlist, or zero for any age
     *
     * @return A playlist or null if not found, stale or not loaded
     */
    private Playlist loadPlaylist(String fileName,
                                  long maxAgeMilliseconds) {
        Playlist playlist = null;

        // A fresh loader per call, stored in the field so a CANCEL arriving mid-load can mark it
        // cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null)
            return playlist;

        try {
            // Taken before loading, so the age is measured from when the load began.
            long timeNow = System.currentTimeMillis();

            playlistFile.load(this, fileName);

            // On cancel, status keeps the caller's LOADING; on failure without an exception it is
            // ERROR_LOADING. Both return null.
            if (!playlistFile.isCancelled()
                    && !playlistFile.isFailed()) {

                long age = timeNow - playlistFile.timestamp;

                // Example: maxAge 86,400,000 with a timestamp 90,000,000 ms before now gives age
                // 90,000,000 > maxAge, so STALE and null; a timestamp in the future gives a
                // negative age and is also stale; maxAge 0 skips the check.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = playlistFile.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is told before onHandleIntent publishes the playlist and sends the
                // loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never marked cancelled here; a load is only cancelled while
        // running or pending, and the same holds for the expander.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null
                    && (playlistFile.isRunning() || playlistFile.isPending())) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {
            // Stored before validating the filename, so observers see the job as started even when
            // it is rejected at once.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // The day-long default applies only when the extra is missing; createLoadIntent always
            // puts 0.
            final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, MILLISECONDS_IN_A_DAY);

            // A null filename yields an error broadcast without a FILENAME extra, since
            // notifyError skips null values.
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                notifyError(fileName, null);
                return;
            }

            // This local shadows the static field; the static playlist is only set by the
            // class-qualified assignment below.
            Playlist loadedPlaylist = loadPlaylist(fileName, maxAge);

            // Playlist file loading was cancelled.
            if (cancelled || playlistFile != null && playlistFile.isCancelled()
                || expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                notifyError(fileName, null);
                return;
            }

            if (loadedPlaylist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, also when the
                // loader failed without throwing.
                broadcast.putExtra(STATUS_EXTRA, status.name());
                broadcast.putExtra(FILENAME_EXTRA, fileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }

            // Broadcast playlist loaded
            if (loadedPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_LOADED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Published before the broadcast, so a receiver calling getLoadedPlaylist gets
                // this playlist.
                Audio515549_PlaylistManager.loadedPlaylist = loadedPlaylist;
                broadcast.putExtra(FILENAME_EXTRA, fileName);
                broadcast.putExtra(PLAYLIST_ID_EXTRA, loadedPlaylist.id);
                broadcastManager.sendBroadcast(broadcast);
            }
            return;
        }
        if (EXPAND_ACTION.equals(action)) {
            // Works on the static playlist left by an earlier LOAD or EXPAND; with none it fails
            // at once with ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                notifyError(null, null);
                return;
            }

            String playlistId = loadedPlaylist.id;

            // Each id defaults to 0, which names no resource, so getStringArray throws
            // Resources.NotFoundException for any id the intent omits; all four must be supplied.
            int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            String fileName = intent.getStringExtra(FILENAME_EXTRA);
            // Saving needs the flag and a non-empty filename; a null filename passes this test,
            // and savePlaylist then reports ERROR_SAVING.
            boolean doSave = !"".equals(fileName)
                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

            Playlist expandedPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                notifyError(null, playlistId);
                return;
            } else if ((loadedPlaylist != null)) {
                Resources resources = getResources();
                if (resources != null) {
                    // Built from the loaded playlist's id and folder; the four arrays go to expand
                    // in the order files, titles, descriptions, track types.
                    expander = new Playlist.PlaylistExpander(
                            loadedPlaylist.id, loadedPlaylist.folder);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expander takes over the loaded playlist's properties
                        expander.author = loadedPlaylist.author;
                        expander.imageUrl = loadedPlaylist.imageUrl;
                        expander.description = loadedPlaylist.description;
                        expander.copyright = loadedPlaylist.copyright;
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Playlist expansion was cancelled
            if (expander != null
                && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                notifyError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                // Broadcast playlist expanded
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replacing the static playlist means a later SAVE writes the expanded
                    // version.
                    Audio515549_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    broadcast.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Runs after the expanded broadcast, so status moves EXPANDED, then SAVING, then
                // SAVED or ERROR_SAVING.
                if (doSave) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                notifyError(null, playlistId);
            }
            return;
        } else if (SAVE_ACTION.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes the static playlist from the latest LOAD or EXPAND; if there is none,
            // savePlaylist reports ERROR_SAVING.
            savePlaylist(loadedPlaylist,
                    intent.getStringExtra(FILENAME_EXTRA));
        } else if (CANCEL_ACTION.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it reaches a loader or expander
        // the worker is busy with; the intent is still passed on and later reaches onHandleIntent,
        // which does nothing for it.
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist,
            String fileName) {
        boolean error = false;

        // A missing playlist or a null or empty filename skips the write and ends in ERROR_SAVING,
        // plus an error broadcast carrying the filename when it is non-null.
        if (playlist == null
                || fileName == null
                || "".equals(fileName)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; because status is SAVING,
            // onDestroy leaves this loader alone.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            else {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast playlist saved
                    broadcastSaved(fileName);
                    // Returning here skips the error branch, which only an IOException from save
                    // or invalid input reaches.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            notifyError(fileName, null);
        }
    }

    /**
     * Updates the field first, then the preferences; commit writes synchronously, so a readStatus
     * right after returns this value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLISTSTATUS_KEY, status);
    }

    /**
     * Broadcasts a saved playlist notification
     */
    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(FILENAME_EXTRA, fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (prefs == null)
            return;

        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null)
            return;

        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    /**
     * STATUS_EXTRA carries the current status field, so setStatus must run before this; the
     * filename and id extras are added only when non-null.
     */
    private void notifyError(String fileName, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(STATUS_EXTRA, status.name());
        if (fileName != null) {
            broadcast.putExtra(FILENAME_EXTRA, fileName);
        }
        if (playlistId != null) {
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }
}
