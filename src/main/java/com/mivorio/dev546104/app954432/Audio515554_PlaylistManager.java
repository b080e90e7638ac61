/*
 * Runs playlist work on the IntentService's single worker thread: a load intent reads a playlist
 * file and checks its age, an expand intent rebuilds the current playlist from four string-array
 * resources and may then save it, and a save intent writes the current playlist to a file. Every
 * step records a PlaylistStatus both in a volatile field and in SharedPreferences, so the static
 * read methods can answer from any context. The playlist in use sits in a static field shared with
 * other classes, and outcomes go out as local broadcasts. Cancel intents act in onStartCommand, on
 * the main thread, so they reach work that is already running.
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

public class Audio515554_PlaylistManager extends IntentService {
    
    /* ACTIONS */
    private static final String PREFIX                = "com.mivorio.dev546104.app954432.Audio515554.PlaylistManager.";
    private static final String ACTION_LOAD 		  = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = PREFIX + "action.CANCEL";
    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * sendErrorBroadcast and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /* MY INTENT EXTRAS (KEYS) */
    private static final String EXTRA_PREFIX                  = "com.mivorio.dev546104.app954432.PlaylistManager.";
    private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /* MY BROADCASTS */
    private static final String BROADCAST_PLAYLIST_LOADED                   = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED               = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED                 = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED                    = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR                    = PREFIX + "broadcast.ERROR";
    
    private static final String PREFS = "com.mivorio.dev546104.app954432.Audio515554.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";
    
    /**
     * Set on the worker thread by loadPlaylist and savePlaylist, and reached from onStartCommand
     * and onDestroy on the main thread to stop a running load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Created for each expansion and kept after it ends; onStartCommand and onDestroy cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it before expanding and after loading.
     */
    private volatile boolean cancelled;
    
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist
     * share it with other classes, and a successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    
    public Audio515554_PlaylistManager() {
        super("Audio515554_PlaylistManager");
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any intent is handled, since every result and error is sent through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * Returns the prefix shared by this service's actions and broadcasts.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent iLoad = new Intent(ACTION_LOAD, null, context, Audio515554_PlaylistManager.class);
        iLoad.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a load started here accepts a
        // file of any age.
        iLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return iLoad;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Try to load a playlist from a file.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 86400000 ms, 24 hours: a file 25 hours old then
                // loads as STALE and no playlist is returned.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a cancelled read
                    // ends in CANCELLED_LOADING here, replacing the ERROR_LOADING that
                    // loadPlaylist set.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (newPlaylist != null) {
                        if (newPlaylist!= null) {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = newPlaylist;
                            iBroadcast.putExtra(EXTRA_FILENAME, filename);
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                newPlaylist.id);
                            broadcastManager.sendBroadcast(iBroadcast);
                        }
                    } else {
                        Intent iBroadcast = new Intent();
                        iBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING. A failed read gives ERROR_LOADING.
                        iBroadcast.putExtra(EXTRA_STATUS,
                                            status.name());
                        iBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(iBroadcast);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist; when it is null the
                    // error broadcast carries no filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand the current playlist with the tracks from the given resource arrays.
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist changes the field meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String id = playlist.id;
                    Playlist newPlaylist = null;
                    // Each id defaults to 0, which names no resource, and getStringArray throws
                    // Resources.NotFoundException for it, so the intent must carry all four ids.
                    int filenamesId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                                                        0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                                        0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                                        0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                                        0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a filename; a missing filename passes the
                    // empty-string test, and savePlaylist then reports ERROR_SAVING for it.
                    boolean save = !"".equals(filename)
                        && intent.getBooleanExtra(
                                                              EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the expansion before any
                    // resource is read.
                    if (cancelled) {
                        // expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the old playlist's id and folder here and its
                            // author, imageUrl, description and link below; expand then adds the
                            // four arrays.
                            expander = new Playlist.PlaylistExpander(playlist.id,
                                                                     playlist.folder);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filenamesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                newPlaylist = expander.expand(filenames, titles,
                                                                 descriptions, trackTypes).build();
                            }
                        }
                    }
                    // expand may return after onStartCommand or onDestroy cancelled the expander,
                    // so its state is checked before the result is used.
                    if (expander!= null && expander.isCancelled()) {
                        // expansion cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (newPlaylist != null) {
                        // EXPANDED is recorded before the broadcast; a following save overwrites
                        // it with SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // Receives the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist!= null) {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            iBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                newPlaylist.id);
                            broadcastManager.sendBroadcast(iBroadcast);
                        }
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The old playlist's id, read before expansion, goes with the error so
                        // receivers know which playlist failed.
                        sendErrorBroadcast(null, id);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the playlist to a file
                setStatus(PlaylistStatus.SAVING);
                // A null currentPlaylist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel any loading/expanding in progress
                // Handled in onStartCommand()
            }
        }
    }
    
    /**
     * IntentService queues each intent for onHandleIntent from here, on the main thread, so a
     * cancel acts at once instead of waiting behind the running job; the cancel intent itself
     * needs no work in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // interrupt loading if it is happening
                if (loader != null) {
                	// loadPlaylist checks isCancelled once load returns and then gives back no
                	// playlist.
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // interrupt expansion if it is happening
                if (expander != null) {
                    expander.cancel();
                }
                // prevent further onHandleIntent calls
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * IntentService also stops itself once its queue is empty, so this runs after normal
     * completion as well as after a cancel.
     */
    @Override
    public void onDestroy()
    {
        // if loading, handle exit appropriately
        // (unless due to normal completion after saving)
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if expanding, interrupt the expansion
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Reads the persisted status rather than the field, so callers need no service instance and
     * see the last status any run wrote.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Returns a playlist only when the read succeeds and its age fits: age is the start time minus
     * the loader's timestamp, and a limit of 0 or less accepts any age. With a 3600000 ms limit, a
     * file stamped 30 minutes earlier gives age 1800000 and is FRESH; a timestamp later than the
     * start gives a negative age and is STALE. Every other outcome sets a status and returns null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            try {
                long timePerformAttempted = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null and sets the status to ERROR_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = timePerformAttempted - loader.timestamp;
                    if (maxAgeMillisecs <= 0
                        || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // for a cancel and before currentPlaylist is set.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file becomes NOT_FOUND, which the not-loaded broadcast passes on; this
                // catch must come before the one for its parent IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Writes through a loader wrapping the playlist and ends in SAVED with a saved broadcast; a
     * null playlist, a null or empty filename or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
    
    private void sendSavedBroadcast(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_FILENAME,
                            filename);
        broadcastManager.sendBroadcast(iBroadcast);
    }
    
    /**
     * Sends the current status name, so callers set the status first; filename and id are added
     * only when non-null, and receivers tell the cases apart by the status.
     */
    private void sendErrorBroadcast(String filename, String id) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra(EXTRA_STATUS,
                            status.name());
        if (filename != null) {
            iBroadcast.putExtra(EXTRA_FILENAME,
                            filename);
        }
        if (id != null) {
            iBroadcast.putExtra(EXTRA_PLAYLIST_ID,
                                id);
        }
        broadcastManager.sendBroadcast(iBroadcast);
    }
    
    /**
     * Keeps the field and the stored copy in step; every status change passes through here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }
    
    /**
     * Returns UNKNOWN while nothing has been stored. valueOf throws IllegalArgumentException for a
     * stored string that is no PlaylistStatus name; saveStatus stores only names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                                                            PlaylistStatus.UNKNOWN.name()));
        }
        
        return status;
    }
    
    /**
     * commit writes synchronously and blocks, and its callers run on the worker thread.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Returns null until a load or expansion succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * SAVING also covers the save that follows an expansion with the save flag set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        
        return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
    }
}
