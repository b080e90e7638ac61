/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step's status is kept in a volatile field and in private shared
 * preferences, so other components can read it through the static getStatus helpers.
 * onHandleIntent dispatches on the action. Load reads a file through a PlaylistLoader and checks
 * its age. Expand builds a new playlist from four string-array resources on top of the current
 * one, and save writes the current playlist. The static currentPlaylist links these steps: load
 * and expand set it, and expand and save read it. A cancel request arrives on the main thread
 * through onStartCommand and flags whichever loader or expander is held in the fields.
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

public class Audio515567_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.SAVE";
    public static final String BROADCAST_ERROR = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and is shared between queued intents and the
     * static accessors below; expand and save fail with an error status while it is null.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing in this class clears it once it is set, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so that onStartCommand and onDestroy on the main thread can cancel the
     * expansion that is in progress.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Serves for both loading and saving: loadPlaylist and savePlaylist each replace it with a new
     * loader before doing their work.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 makes loadPlaylist accept the saved file however old it is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio515567_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return "com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are missing; a stored string that matches no
     * enum name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager", MODE_PRIVATE);
        return (sharedPreferences == null || !sharedPreferences.contains(PREF_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand request may
     * end by saving.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio515567_PlaylistManager() {
        super("Audio515567_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Equivalent to status != SAVING && loader != null && loader.isRunning(): a running load
        // is cancelled, but a save that is in progress is left to finish.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with earlier work; the cancel intent still reaches the
        // queue through super and is ignored there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so an empty name passes
                // briefly through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the max age defaults to 86400000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // A cancel, checked through the flag or the held workers, takes priority over any
                // result, including a playlist that loaded successfully.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                } else {
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // The status says why: STALE, NOT_FOUND or ERROR_LOADING, also when the loader
                    // failed.
                    intent2.putExtra(EXTRA_STATUS, this.status.name());
                    intent2.putExtra(EXTRA_FILENAME, fileName);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so a concurrent setCurrentPlaylist cannot swap the source partway
                // through the expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                String playlistId = sourcePlaylist.id;
                // Each missing id defaults to 0, which is not a valid resource id, so callers must
                // supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty name turns saving off, but a null name still passes this check, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checked before any resources are read, so a cancel that arrived earlier skips
                // the work.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander playlistExpander = this.expander;
                            playlistExpander.title = sourcePlaylist.title;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                            // The built playlist keeps the source's id and folder, which are
                            // passed to the expander, and its title, description, author and image
                            // URL.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during expansion wins over the result, and the source id is reported.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Gets the expanded playlist, not the source one.
                    AudioService.onPlaylistExpanded(playlist);
                    Intent intent2 = new Intent();
                    intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intent2.addCategory("android.intent.category.DEFAULT");
                    // Replacing the current playlist means a later save request writes the
                    // expanded version.
                    currentPlaylist = playlist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(intent2);
                    // The status then moves on from EXPANDED to SAVING, and then to SAVED or
                    // ERROR_SAVING, after the expanded broadcast has been sent.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Invalid input makes savePlaylist overwrite this SAVING status at once with
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
                ACTION_CANCEL.equals(action);
            }
        }
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stored in the field before load runs, so a cancel from the main thread can reach it
        // during the read.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so the age is measured from the start of the
            // request. For example, with a max age of 86400000 and a timestamp 90000000 ms before
            // this point, the age exceeds the limit and the result is STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.load(this, fileName);
            // A cancelled load returns null and leaves the status at LOADING; onHandleIntent then
            // sees the cancel and records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.isFailed()) {
                if (this.loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long lastModified = this.loader.timestamp;
            long age = currentTimeMillis - lastModified;
            // A non-positive max age accepts the saved playlist regardless of its age
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                playlist = this.loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            setStatus(PlaylistStatus.STALE);
            return null;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * The new loader replaces the loading one in the field, and with the status at SAVING,
     * onDestroy leaves it running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // The status is committed first, so a receiver that calls getStatus sees SAVED.
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name tells receivers which operation failed and how; the file name and playlist
     * id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The field serves this instance, and the preferences serve the static getters, which have no
     * instance to ask.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(PREF_STATUS, playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                // commit writes synchronously, which is acceptable on the worker thread and makes
                // the new status visible to getStatus as soon as this returns.
                edit.commit();
            }
        }
    }
}
