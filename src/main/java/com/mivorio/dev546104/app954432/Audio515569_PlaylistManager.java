/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with string arrays from resources, and saving it, chosen by
 * the intent action. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences through setStatus, so the static readStatus helpers can report progress to
 * other components. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. A loaded or expanded playlist is kept in static currentPlaylist and passed to
 * AudioService, and the expand and save actions work on that playlist, so they depend on an
 * earlier successful load or a setCurrentPlaylist call. A cancel intent is caught in
 * onStartCommand on the main thread, which flags the service and cancels the active loader or
 * expander.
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

/**
 * This class is an IntentService.<br/>
 * It loads, expands and saves playlists in the background and
 * reports the results through local broadcasts.
 */
public class Audio515569_PlaylistManager extends IntentService {
	
	/**
	 * Shared prefix for all action and broadcast names, so receivers can build matching intent
	 * filters from it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.";
	}
	
    /**
     * Preferences file holding the persisted status under PREF_KEY_STATUS; both readStatus and
     * persistStatus open this file.
     */
    private final static String PREFS_NAME = "com.mivorio.dev546104.app954432.Audio515569.PlaylistManager";
    private final static String PREF_KEY_STATUS = "STATUS";
    private final static String ACTION_PREFIX = getActionPrefix();
    // Extras use a prefix without the "Audio515569." part.
    private final static String EXTRA_PREFIX = "com.mivorio.dev546104.app954432.PlaylistManager.";
    
    /**
     * Broadcast intent sent when a playlist has been loaded.<br/>
     * It carries the filename and the id of the loaded playlist.
     */
    private final static String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Sent after a successful expansion, carrying EXTRA_PLAYLIST_ID of the expanded playlist.
     */
    private final static String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Sent when loadPlaylist returns null without a cancel, carrying EXTRA_STATUS (for example
     * NOT_FOUND, STALE or ERROR_LOADING) and the filename.
     */
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
    		ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Carries EXTRA_STATUS and whichever of filename and playlist id the failing step knew.
     */
    private final static String BROADCAST_ERROR =
    		ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Matched against the intent action in onHandleIntent; ACTION_CANCEL is acted on in
     * onStartCommand instead.
     */
    private final static String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";
    /**
     * Resource ids of the string arrays read by the expand action; each defaults to 0 when the
     * extra is absent.
     */
    private final static String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum playlist age for a load; 0 or less turns the age check off.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private final static String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Static, so it is shared by every instance of the service in the process; it is written after
     * a successful load or expansion and read by the expand and save actions.
     */
    private static Playlist currentPlaylist = null; // don't rely on this to persist
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it to false.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // don't rely on this to persist
    /**
     * Kept so that onStartCommand and onDestroy can cancel the running expansion or load from
     * another thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile Playlist.PlaylistLoader playlistFile = null;

    /**
     * Creates an IntentService.
     */
    public Audio515569_PlaylistManager() {
        // The name is used for the service's worker thread.
        super("Audio515569_PlaylistManager");
    }
    
    /**
     * Returns the saved playlist status. 
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	// Falls back to UNKNOWN when the preferences or the key are missing; a stored value is an
    	// enum name written by persistStatus.
    	PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
    	SharedPreferences statusPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (statusPreferences != null && statusPreferences.contains(PREF_KEY_STATUS))
			statusValue = PlaylistStatus.valueOf(
					statusPreferences.getString(
							PREF_KEY_STATUS,
							PlaylistStatus.UNKNOWN.name()));
    	return statusValue;
    }

    static Intent createLoadIntent(
            Context context, String filename) {
        // Explicit intent aimed at this service; max age 0 disables the staleness check for loads
        // started this way.
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio515569_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio515569_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work without
	 * a reference to the running service and keep returning the last written value after it stops.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio515569_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				Audio515569_PlaylistManager.EXTRA_STATUS,
				status.name());
		if (filename != null)
			errorIntent.putExtra(
					Audio515569_PlaylistManager.EXTRA_FILENAME,
					filename);
		if (playlistId != null)
			errorIntent.putExtra(
					Audio515569_PlaylistManager.EXTRA_PLAYLIST_ID,
					playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(Audio515569_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(
				Audio515569_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Returns null on a cancel, a failure, a stale file, a missing file or an I/O error, with the
	 * status telling which. Example: maxAge 86400000 and a file timestamp 90000000 ms before now
	 * gives an age of 90000000 > maxAge, so the status becomes STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
	        try {
	        	// The time is taken before the load, so the age is measured from when loading
	        	// started.
	        	long now = System.currentTimeMillis();
	        	playlistFile.load(this, filename);
	        	// On a cancelled return the status stays as the caller set it (LOADING); a failed
	        	// load is marked ERROR_LOADING.
	        	if (playlistFile.isCancelled() ||
	        			playlistFile.isFailed()) {
	        		if (playlistFile.isFailed())
	        			setStatus(PlaylistStatus.ERROR_LOADING);
	        		return null;
	        	}
	        	if (maxAge > 0) {
	        		long age = now - playlistFile.timestamp;
	        		// A negative age means the file timestamp lies after the start time; that case
	        		// is treated as stale too.
	        		if (age < 0 || age > maxAge) {
	        			setStatus(PlaylistStatus.STALE);
	        			return null;
	        		}
	        	}
	        	// The status is FRESH and AudioService has been told before onHandleIntent sends
	        	// the loaded broadcast.
	        	playlist = playlistFile.getPlaylist(this);
	        	setStatus(PlaylistStatus.FRESH);
                // Tell the audio service that there is a new playlist ready.
	        	AudioService.onPlaylistLoaded(playlist);
	        } catch (FileNotFoundException e) {
	        	// FileNotFoundException is a subclass of IOException, so this catch must stay
	        	// before the IOException one to yield NOT_FOUND.
	        	status = PlaylistStatus.NOT_FOUND;
	        	setStatus(status);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	status = PlaylistStatus.ERROR_LOADING;
	        	setStatus(status);
	        }
        }
        return playlist;
    }

    /**
     * Saves the given playlist to the specified filename.
     * status = ERROR_SAVING on error 
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    	// broadcast; success ends with SAVED and BROADCAST_PLAYLIST_SAVED.
    	if (playlist == null ||
    			filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	// While the status is SAVING, onDestroy leaves the loader uncancelled so the write can
    	// finish.
    	setStatus(PlaylistStatus.SAVING);
    	playlistFile = new Playlist.PlaylistLoader(playlist);
    	if (playlistFile != null) {
    		try {
    			playlistFile.save(this, filename);
    			setStatus(PlaylistStatus.SAVED);
    			broadcastPlaylistSaved(filename);
    			return;
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast helpers use this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// A load in progress is cancelled unless a save is running; a pending or running expansion
    	// is cancelled in every case.
    	if (status != PlaylistStatus.SAVING &&
    			playlistFile != null &&
    			(playlistFile.isPending() ||
    					playlistFile.isRunning()))
    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	if (playlistExpander != null &&
    			(playlistExpander.isPending() ||
    					playlistExpander.isRunning()))
    		playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// A null intent does nothing.
    	if (intent == null) return;
        final String action = intent.getAction();
        String filename = null;
        long maxAge = 0;

        if (ACTION_LOAD.equals(action)) {
        	// LOADING is persisted before the extras are read, so readStatus reports it at once.
        	setStatus(PlaylistStatus.LOADING);
            filename =
                    intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default (86400000 ms) applies only when the extra is missing.
            maxAge = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (filename != null && !"".equals(filename)) {
            	Playlist p = loadPlaylist(filename, maxAge);
            	// A cancel from any of the three sources overrides the status that loadPlaylist
            	// set: it becomes CANCELLED_LOADING and an error broadcast goes out instead of a
            	// loaded or not-loaded one.
            	if (!cancelled &&
            			(playlistFile == null ||
            					!playlistFile.isCancelled()) &&
            			(playlistExpander == null ||
            					!playlistExpander.isCancelled())) {
	            	if (p != null) {
	            		// Tell listeners that there is a new playlist ready.
	                    if (p != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(Audio515569_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before sending, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            setCurrentPlaylist(p);
                            loadedIntent.putExtra(
                                    EXTRA_FILENAME,
                                    filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
	            	} else {
		            	Intent failedIntent = new Intent();
		            	failedIntent.setAction(Audio515569_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		            	failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            	failedIntent.putExtra(
		            			Audio515569_PlaylistManager.EXTRA_STATUS,
		            			status.name());
		            	failedIntent.putExtra(
		            			Audio515569_PlaylistManager.EXTRA_FILENAME,
		            			filename);
		            	broadcastManager.sendBroadcast(failedIntent);
	            	}
            	} else {
            		status = PlaylistStatus.CANCELLED_LOADING;
            		setStatus(status);
            		broadcastError(filename, null);
            	}
            } else {
        		// A missing or empty filename gives ERROR_LOADING; the error broadcast then omits
        		// the filename if it was null.
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	Playlist p = null;
        	Playlist expanded = null;
        	setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a current playlist; without one the status becomes ERROR_EXPANDING
            // and the error broadcast has no filename or id.
            p = getCurrentPlaylist();
        	if (p != null) {
        		String playlistId = p.id;
        		int filesResId = intent.getIntExtra(
			EXTRA_FILES_RES_ID, 0);
        		int titlesResId = intent.getIntExtra(
			EXTRA_TITLES_RES_ID, 0);
        		int descriptionsResId = intent.getIntExtra(
			EXTRA_DESCRIPTIONS_RES_ID, 0);
        		int trackTypesResId = intent.getIntExtra(
			EXTRA_TRACK_TYPES_RES_ID, 0);
        		String file;
        		// Saving after expansion needs the flag and a filename that is not empty; a null
        		// filename passes the empty check, and savePlaylist then records ERROR_SAVING.
        		boolean saveAfterExpanding =
        				!"".equals(file = intent.getStringExtra(
        						Audio515569_PlaylistManager.EXTRA_FILENAME)) &&
        				intent.getBooleanExtra(
        						Audio515569_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
        						false);
        		// A cancel that came in before expansion started ends the job here without reading
        		// resources.
        		if (cancelled) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, p.id);
        			return;
        		} else if (p != null) {
		        	Resources res;
		        	if ((res = getResources()) != null) {
			            playlistExpander =
		        				new Playlist.PlaylistExpander(p.id, p.folder);
		            	if (playlistExpander != null) {
		    		        String[] files = res.getStringArray(
				filesResId);
		    		        String[] titles = res.getStringArray(
				titlesResId);
		    		        String[] descriptions = res.getStringArray(
				descriptionsResId);
		    		        String[] trackTypes = res.getStringArray(
				trackTypesResId);
		    		        // Artist, album, genre and image URL are copied from the current
		    		        // playlist so the expanded one keeps them.
		    		        playlistExpander.artist = p.artist;
		    		        playlistExpander.album = p.album;
		    		        playlistExpander.genre = p.genre;
		    		        playlistExpander.imageUrl = p.imageUrl;
		    		        expanded = playlistExpander.expand(
		        					files,
		        					titles,
		        					descriptions,
		        					trackTypes).build();
		            	}
		        	}
        		}
            	// A cancelled expander wins over any result it returned: the status becomes
            	// CANCELLED_EXPANDING and the expanded playlist is dropped.
            	if (playlistExpander != null &&
            			playlistExpander.isCancelled()) {
                	status = PlaylistStatus.CANCELLED_EXPANDING;
            		setStatus(status);
            		broadcastError(null, playlistId);
            		return;
            	}
            	// The order is status EXPANDED, AudioService notified, currentPlaylist replaced,
            	// broadcast sent, then the optional save, which moves the status on to SAVING and
            	// then SAVED or ERROR_SAVING.
            	if (expanded != null) {
            		status = PlaylistStatus.EXPANDED;
            		setStatus(status);
                    // Tell the audio service that there is a new
            		// playlist ready.
                    AudioService.onPlaylistExpanded(expanded);

		            // Tell listeners that the playlist has been expanded.
	            	if (expanded != null) {
			            Intent expandedIntent = new Intent();
			            expandedIntent.setAction(Audio515569_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            setCurrentPlaylist(expanded);
			            expandedIntent.putExtra(Audio515569_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
			            broadcastManager.sendBroadcast(expandedIntent);
	            	}
                    if (saveAfterExpanding) {
                    	savePlaylist(expanded, file);
                    }
            	} else {
            		status = PlaylistStatus.ERROR_EXPANDING;
            		setStatus(status);
            		broadcastError(null, playlistId);
            	}
        	} else {
        		status = PlaylistStatus.ERROR_EXPANDING;
        		setStatus(status);
        		broadcastError(null, null);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// Saves the current playlist; a null playlist or a null or empty filename ends in
        	// ERROR_SAVING.
        	setStatus(PlaylistStatus.SAVING);
        	savePlaylist(
        			getCurrentPlaylist(),
        			intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread, so a cancel takes effect while the worker thread
    	// is still busy; the cancel intent is then queued as usual and onHandleIntent ignores it.
    	if (intent != null &&
    			ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (playlistFile != null) {
    			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private void persistStatus(
    		String key, PlaylistStatus status) {
    	// commit writes synchronously, so readStatus calls made after setStatus returns see the
    	// new value.
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
	    	SharedPreferences.Editor prefsEditor = prefs.edit();
	        if (prefsEditor != null) {
	            prefsEditor.putString(key, status.name());
	            prefsEditor.commit();
	        }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The literal "STATUS" equals PREF_KEY_STATUS, which is the key readStatus looks up.
		persistStatus("STATUS", this.status);
    }
}
