/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. onHandleIntent dispatches on the intent action: load calls
 * loadPlaylist with an age limit, expand builds a new playlist from four string-array resources
 * through a PlaylistExpander and may then save it, and save writes the static current playlist.
 * Every step goes through setStatus, which keeps the status both in a volatile field and in
 * private SharedPreferences, so the static helpers can read it from any context. Cancel intents
 * are caught in onStartCommand on the main thread, which sets flags that the worker checks after
 * loading or expanding returns.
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

public class Audio515564_PlaylistManager extends IntentService {

    /**
     * Prefix used for the SharedPreferences name and for the actions and broadcasts
     * of this class.
     */
    public static String getPrefix() {
        // The trailing dot lets action and broadcast names be appended directly;
        // PLAYLIST_MANAGER_PREFS_NAME strips it off again.
        return "com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.";
    }

    public static final String PLAYLIST_LOADED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION =
        getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR_BROADCAST_ACTION =
        getPrefix() + "broadcast.ERROR";

    private static final String LOAD_PLAYLIST_ACTION =
        getPrefix() + "action.LOAD";
    private static final String EXPAND_PLAYLIST_ACTION =
        getPrefix() + "action.EXPAND";
    private static final String SAVE_PLAYLIST_ACTION =
        getPrefix() + "action.SAVE";
    private static final String CANCEL_PLAYLIST_ACTION =
        getPrefix() + "action.CANCEL";
    /**
     * The extras use a shorter prefix than getPrefix(), so senders and receivers must use these
     * constants rather than building the keys from the prefix.
     */
    public static final String PLAYLIST_FILENAME_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
    public static final String PLAYLIST_STATUS_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RES_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_MILLIS_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // number of milliseconds in one day: 1000 ms in a sec * 60 sec in a minute * 60
    // minutes in an hour * 24 hours in a day
    public static final int MILLIS_PER_DAY = 1000 * 60 * 60 * 24;

    private static final String SAVE_AFTER_EXPANDING_EXTRA =
        "com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Drops the last character of the prefix (the trailing dot); setStatus writes and getStatus
     * reads must both use this same name.
     */
    static final String PLAYLIST_MANAGER_PREFS_NAME = getPrefix().substring(0, getPrefix().length() - 1);
    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static so the playlist outlives this service instance, since an IntentService stops itself
     * once its queue is empty; the load and expand handlers replace it on success, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
     * onHandleIntent runs on the worker thread; loader is reused by both loading and saving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a cancel intent it stays true for this service instance, so later load and
     * expand requests handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio515564_PlaylistManager() {
        super("Audio515564_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper
     * without a running service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio515564_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio515564_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Audio515564_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; the stored string always comes from
     * putStatus via name(), so valueOf gets a real constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                String statusString = prefs
                    .getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file at any age; without this extra,
     * onHandleIntent falls back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_PLAYLIST_ACTION, null, context, Audio515564_PlaylistManager.class);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLIS_EXTRA, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so the write can finish, while a running or pending
     * load is cancelled by setting its state directly.
     */
    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null &&
            (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the current status field, so callers set the error status first; the filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio515564_PlaylistManager.PLAYLIST_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);

                // Only intents that lack the extra get the one-day default; createLoadIntent
                // always sends 0.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLIS_EXTRA, MILLIS_PER_DAY); //1 day default

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins even when a playlist was returned, and the expander is
                    // checked as well because a cancel intent cancels both.
                    if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast, so receivers
                            // calling getCurrentPlaylist see the new playlist; the status stays
                            // FRESH as set by loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist() left. That is STALE,
                        // NOT_FOUND or ERROR_LOADING, also when the loader failed without
                        // throwing.
                        broadcastIntent.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (EXPAND_PLAYLIST_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always starts from the static current playlist; if there is none, the
                // outcome is ERROR_EXPANDING with a null playlist id.
                final Playlist playlist = Audio515564_PlaylistManager.getCurrentPlaylist();
                Playlist newPlaylist = null;
                String playlistId = null;

                if (playlist != null) {
                    playlistId = playlist.id;

                    // The resource ids default to 0, which names no resource, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four
                    // arrays.
                    int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_EXTRA, 0);
                    String savePlaylistFilename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // Saving after expanding needs the flag extra set to true and a filename that
                    // is not empty; savePlaylist also rejects a null or empty filename.
                    boolean savePlaylist = (!"".equals(savePlaylistFilename)) ? intent
                        .getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false)
                        : false;

                    // A cancel that arrived before expansion starts ends the request here, before
                    // anything is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand or onDestroy can cancel it mid-way; the metadata is
                            // then copied over from the source playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                            		playlist.folder);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res
                                    .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                    .getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.author = playlist.author;
                                expander.modified = playlist.modified;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any result that was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        // Order: status EXPANDED, AudioService is told, currentPlaylist is
                        // replaced and broadcast, then the optional save moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (savePlaylist) {
                            savePlaylist(newPlaylist, savePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (SAVE_PLAYLIST_ACTION.equals(action)) {
                // Saves whatever playlist is current; a null playlist or empty filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = Audio515564_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(playlist, filename);
            } else if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                //handled in onStartCommand()
            }
        }
    }

    /**
     * Replaces the loader field, so a cancel reaches this load. On a cancelled load it returns
     * null with the status still LOADING, and onHandleIntent then reports CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load runs, so the time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two days
                    // back, age is 172,800,000, which is greater, so the result is STALE and null;
                    // a timestamp in the future gives a negative age, which is also stale.
                    long age = now - loader.timestamp;

                    /* use playlist regardless of age if maxAge is 0 or less, otherwise
                     * don't use it if its too old
                     */
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    Playlist playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * error starts true, so every path that does not reach broadcastSaved ends in ERROR_SAVING.
     * The new loader replaces the field, and onDestroy's SAVING check keeps it running.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    error = false;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread when the intent arrives, so a cancel can reach work already in
     * progress instead of waiting in the queue behind it; the cancel intent is still queued by
     * super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_PLAYLIST_ACTION.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field feeds the broadcasts sent from this instance; the preference lets getStatus read
     * it from anywhere.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // persisted so that getStatus() can read it from any context
        putStatus(STATUS_PREF_KEY, status);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the broadcast that follows is sent.
                editor.commit();
            }
        }
    }

}
