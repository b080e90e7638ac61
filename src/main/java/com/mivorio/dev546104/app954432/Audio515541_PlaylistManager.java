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
 * IntentService runs onHandleIntent for one intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread. That is why the fields they share are
 * volatile. Status is also written to shared preferences so other components can read it through
 * readStatus.
 */
public class Audio515541_PlaylistManager extends IntentService {
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * This is shared by all instances. LOAD and EXPAND replace it only on success, and SAVE always
	 * writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public static final String PREFIX = "com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than rebuild the strings.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app954432.PlaylistManager.";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String PREFS_NAME = "com.mivorio.dev546104.app954432.Audio515541.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";	
	
	public Audio515541_PlaylistManager() {
		super("Audio515541_PlaylistManager");
	}
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio515541_PlaylistManager.currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio515541_PlaylistManager.currentPlaylist;
	}
	
	/**
	 * Saves a playlist to the specified file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The error broadcast only carries the filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Load a playlist from the specified file
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		this.loader =  new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return playlist;
		}
		// FileNotFoundException is caught before IOException because it is a subclass. A missing
		// file gives NOT_FOUND rather than ERROR_LOADING.
		try {
			// The time is taken before opening, so the age is measured from before the file is
			// read.
			final long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			// A cancelled open leaves the status unchanged and a failed one gives ERROR_LOADING;
			// both return null.
			if (this.loader.isCancelled() || this.loader.isFailed()) {
				if (this.loader.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} else {
				final long age = (now - this.loader.timestamp);
				// A maxAge of zero or less accepts any age. Otherwise a timestamp in the future
				// (negative age) counts as stale. For example, with maxAge 86400000, a file
				// written two hours ago has age 7200000 and is FRESH.
				if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
					//file is not too old - open it
					playlist = this.loader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// file is over a certain age - get updated one
					this.setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// Expected behaviour - no file.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Reads the preferences and returns the status of the last background task operation
	 * @param context this will typically be an activity, or an intent service
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains(STATUS_KEY)) {
			return status;
		}
		// The stored string is an enum name written by saveStatus. Renaming a PlaylistStatus
		// constant makes valueOf throw for values already stored.
		status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Reads the preferences and return true if a playlist is expanding
	 * @param context this will typically be an activity, or an intent service
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Audio515541_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the preferences and return true if a playlist is loading or expanding
	 * @param context this will typically be an activity, or an intent service
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio515541_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the preferences and return true if a playlist is saving or expanding
	 * @param context this will typically be an activity, or an intent service
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio515541_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Sets the status of the current operation and saves it to preferences
	 */
	private void setStatus(PlaylistStatus s) {
		// The in-memory copy supplies EXTRA_STATUS in broadcasts and is checked in onDestroy.
		this.status = s;
		this.saveStatus(STATUS_KEY, s);
	}
	
	/**
	 * Saves the playlist status to preferences
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor ed = prefs.edit();
		if (ed == null) return;
		ed.putString(key, status.name());
		// commit writes synchronously, so readStatus in another component sees the new status once
		// setStatus returns.
		ed.commit();
	}
	
	/**
	 * Creates an intent to load a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio515541_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check. The one-day default in onHandleIntent applies
		// only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return i;
	}
	
	/**
	 * Sends an ERROR broadcast
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the last status set, so callers set an error status before calling here.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Sends the BROADCAST_PLAYLIST_SAVED broadcast
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Called when service is created
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when service is being destroyed
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; only a read or write during other states is.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Handles the incoming Intents
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// Load... task begin
        	this.setStatus(PlaylistStatus.LOADING);
        	Playlist playlist = null;
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// defaults to one day
        	long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        	if (filename != null && !"".equals(filename)) {
	    		// Load a file...
	    		playlist = this.loadPlaylist(filename, maxAgeMs);
	    	} else {
	    		// no filename so it's an error
	    		this.setStatus(PlaylistStatus.ERROR_LOADING);
	    		this.broadcastError(filename, null);
	    		return;
	    	}
	    	// The cancel check comes after loading, so a playlist loaded after cancellation is
	    	// dropped and currentPlaylist stays unchanged.
	    	if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    		this.broadcastError(filename, null);
	    		return;
	    	}
	    	if (playlist != null) {
	    		// broadcast the loaded playlist
	    		if (playlist != null) {
		    		Intent i = new Intent();
		    		i.setAction(BROADCAST_PLAYLIST_LOADED);
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		// currentPlaylist is set before the intent goes out, so getCurrentPlaylist
		    		// already returns the new playlist.
		    		Audio515541_PlaylistManager.currentPlaylist = playlist;
		    		i.putExtra(EXTRA_FILENAME, filename);
		    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    		broadcastManager.sendBroadcast(i);
	    		}
	    	} else {
	    		Intent i = new Intent();
	    		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    		i.addCategory(Intent.CATEGORY_DEFAULT);
	    		// The status tells receivers why nothing was loaded: NOT_FOUND, STALE or
	    		// ERROR_LOADING.
	    		i.putExtra(EXTRA_STATUS, status.name());
	    		i.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(i);
	    	}
        } else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	final Playlist currentPlaylist = Audio515541_PlaylistManager.currentPlaylist;
        	if (currentPlaylist == null) {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, null);
	    		return;
        	}
        	Playlist expandedPlaylist = null;
        	final String playlistId = currentPlaylist.id;
        	// All four array resource ids are expected. 0 is not a valid resource id, and
        	// Resources.getStringArray throws NotFoundException for it.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// An empty filename turns off saving. A null filename passes this check, and
        	// savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	    	if (this.cancelled) {
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, currentPlaylist.id);
	    		return;
	    	} else if (currentPlaylist != null) {
        		final Resources res = this.getResources();
        		if (res != null) {
        			// Create an expander from the current playlist and run it.
			        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.folder);
	                if (this.expander != null) {
		        		String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] descriptions = res.getStringArray(descriptionsResId);
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
	                    expander.description = currentPlaylist.description;
	                    expander.link = currentPlaylist.link;
	                    expander.author = currentPlaylist.author;
	                    expander.imageUrl = currentPlaylist.imageUrl;
	                    expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
	                }
        		}
        	}
	    	// Cancellation is checked before the result, so output from a cancelled expansion is
	    	// never published or saved.
	    	if (this.expander != null && this.expander.isCancelled()) {
	    		// Check for the cancelled case before looking at the result.
	    		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    		this.broadcastError(null, playlistId);
	    		return;
	    	}
	    	if (expandedPlaylist != null) {
	    		// expansion completed - broadcast the expanded playlist
	    		this.setStatus(PlaylistStatus.EXPANDED);
	    		AudioService.onPlaylistExpanded(expandedPlaylist);
	    		if (expandedPlaylist != null) {
		    		Intent i = new Intent();
		    		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    		i.addCategory(Intent.CATEGORY_DEFAULT);
		    		// As with loading, the expanded playlist becomes current before the intent
		    		// goes out.
		    		Audio515541_PlaylistManager.currentPlaylist = expandedPlaylist;
		    		i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    		broadcastManager.sendBroadcast(i);
	    		}
	    		if (saveAfterExpanding) {
	    			this.savePlaylist(expandedPlaylist, filename);
	    		}
	    	} else {
	    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		this.broadcastError(null, playlistId);
	    	}
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist overwrites this with SAVED or ERROR_SAVING.
        	this.setStatus(PlaylistStatus.SAVING);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	final Playlist playlist = Audio515541_PlaylistManager.currentPlaylist;
        	this.savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is actually handled by onStartCommand, by setting the "cancelled" flag.
        	// Then when tasks finish they check to see if they have been cancelled.
        }
    }
	
	/**
	 * Called when a new command is sent to the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// earlier work is still running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// The cancelled flag is our main notification that we're being cancelled.
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
