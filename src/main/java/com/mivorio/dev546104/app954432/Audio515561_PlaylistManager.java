/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the action string of each intent. Each job records its progress in the
 * status field and in a private SharedPreferences file through setStatus, so other components can
 * poll it with readStatus and the isLoading, isExpanding and isSaving helpers, and each job
 * reports its outcome through LocalBroadcastManager. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which later EXPAND and SAVE intents work on, so a LOAD must succeed
 * before they have anything to use. CANCEL is caught on the main thread in onStartCommand and
 * reaches the worker through volatile fields.
 */
package com.mivorio.dev546104.app954432;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio515561_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last status passed to setStatus; volatile because the worker thread writes it
	 * while main-thread code such as onDestroy reads it.
	 */
	private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked by the worker after each load or
	 * expand; nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
    private static Playlist currentPlaylist;
    /**
     * Loader of the latest load or save, replaced by each one, so a cancel reaches whichever
     * loader ran last.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
	
	public Audio515561_PlaylistManager() {
		super("Audio515561_PlaylistManager");
	}	
	
	/**
	 * Returns UNKNOWN when the preferences file or its STATUS key is absent, otherwise the status
	 * last written by saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = cw.getSharedPreferences("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager", MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows a setStatus call reaches any receiver.
				editor.commit();
			} 			
		}
	}
	
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.LOAD", null, context, Audio515561_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist accept the stored playlist however old it is; without
		// this extra, onHandleIntent would apply a one-day limit.
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	public static String getKeyPrefix() { return "com.mivorio.dev546104.app954432.Audio515561.PlaylistManager."; }
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand job may
	 * end by saving its result.
	 */
	static boolean isLoading(ContextWrapper cw) { 
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper cw) { 
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper cw) { 
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
    private void sendError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    private void sendPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);    	
    }
    
    private void setStatus(PlaylistStatus s) {
		status = s;
		saveStatus("STATUS", s);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs queued intents one by one, so a CANCEL handled only in onHandleIntent
		// would wait behind the very job it targets; handling it here on the main thread flags the
		// running loader and expander at once.
		if (intent != null && "com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the loader is left alone, so destroying the service does not cut
		// off a save; loads and expansions still in progress are cancelled.
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
				// Intents without this extra treat a playlist older than one day as stale.
				long maxAge = intent.getLongExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked first, so a playlist loaded just before a CANCEL is
					// still reported as CANCELLED_LOADING and never published.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist == null) {
							// A null result covers stale, missing and failed loads; the status
							// extra tells receivers which one loadPlaylist recorded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast goes out, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					}
				}
			} else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
		    	// Expansion works on whatever LOAD or setCurrentPlaylist left in currentPlaylist;
		    	// if there is none, the job ends as ERROR_EXPANDING with no playlist id.
		    	Playlist p = currentPlaylist;
		    	if (p != null) {
		    		String playlistId = p.id;
		    		int filesResId = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", 0);
		    		int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", 0);
		    		int descsResId = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		    		int typesResId = intent.getIntExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		    		String filename = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
		    		// A null filename passes the empty-string check, but savePlaylist then rejects
		    		// it with ERROR_SAVING.
		    		boolean save = (!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		    		if (cancelled) {
		    			// reported below as CANCELLED_EXPANDING
		    		} else {
			    		if (p != null) {
							Resources res = getResources();
			    			if (res != null) {
		    					// Kept in the field before expanding so that a CANCEL arriving
		    					// mid-expansion can call cancel on it.
		    					expander = new Playlist.PlaylistExpander(p.id, p.folder);
			        			if (expander != null) {
			        				String[] files = res.getStringArray(filesResId);
				    				String[] titles = res.getStringArray(titlesResId);
				    				String[] descriptions = res.getStringArray(descsResId);
				    				String[] typeNames = res.getStringArray(typesResId);
			        				Playlist.PlaylistExpander playlistExpander = expander;
			        				// Author, image, description and link come from the current
			        				// playlist; the tracks come from the four resource string
			        				// arrays named in the intent extras.
			        				playlistExpander.author = p.author;
			        				playlistExpander.imageUrl = p.imageUrl;
			        				playlistExpander.description = p.description;
			        				playlistExpander.link = p.link;
					    			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, typeNames).build();
			        			}
			    			}
			    		} 		    			
		    		}
		    	
			    	if (cancelled || (expander != null && expander.isCancelled())) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			sendError(null, playlistId);
			    	} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		// AudioService is told about the expanded playlist before the broadcast
			    		// goes out and before any save starts.
			    		AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
			    			Intent broadcastIntent = new Intent();
			    			broadcastIntent.setAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			currentPlaylist = expandedPlaylist;
			    			broadcastIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    			broadcastManager.sendBroadcast(broadcastIntent);
			    		}
			    		
			    		// Saving runs after the EXPANDED broadcast, so status moves on to SAVING
			    		// and then SAVED or ERROR_SAVING, each with its own broadcast.
			    		if (save) {
				    		savePlaylist(expandedPlaylist, filename);
				    	}		    		
			    	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);					
			    	}
		    	} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
		    	}
	    	} else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.SAVE".equals(action)) {
	    		setStatus(PlaylistStatus.SAVING);
	    		String filename = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
	    		// SAVE writes whatever playlist is current; when there is none, savePlaylist
	    		// reports ERROR_SAVING.
	    		Playlist p = currentPlaylist;
	    		savePlaylist(p, filename);
	    	} else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.CANCEL".equals(action)) {
	    		// cancelling is handled in onStartCommand
			}
		}
	}
	
	
	/**
	 * Returns the stored playlist only when it loads and is young enough; every other outcome
	 * returns null, with the reason left in status. Example: with the one-day limit, a playlist
	 * stamped two hours before now has an age of 7,200,000 ms and is FRESH, while one stamped 25
	 * hours before is STALE.
	 */
	private Playlist loadPlaylist(String playlistFile, long maxAgeMillisec) {
		Playlist loadedPlaylist = null;
		
		store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Taken before loading, so the time spent reading the file is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();
	         	store.load(this, playlistFile);
	         	if (!store.isCancelled() && !store.isFailed()) {
	         		// A negative age, from a timestamp later than now, counts as stale unless the
	         		// limit is switched off.
	         		long menuAge = now - store.timestamp;
	         		// a non-positive max age means the stored playlist never goes stale
	         		if (maxAgeMillisec <= 0 || (menuAge >= 0 && menuAge <= maxAgeMillisec)) {
	         			loadedPlaylist = store.getPlaylist(this);
	         			setStatus(PlaylistStatus.FRESH);
	         			AudioService.onPlaylistLoaded(loadedPlaylist);
	         		} else {
	         			setStatus(PlaylistStatus.STALE);
	         		}
	         	} else if (!store.isCancelled()) {
	         		setStatus(PlaylistStatus.ERROR_LOADING);
	         	}
	  		} catch (FileNotFoundException fnfe) {
	  			// Caught ahead of its parent IOException so that a missing file gets its own
	  			// status.
	  			setStatus(PlaylistStatus.NOT_FOUND);
	  		} catch (IOException e) {
	  			e.printStackTrace();
	  			setStatus(PlaylistStatus.ERROR_LOADING);
	  		}
		}
		
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		} else {
	        setStatus(PlaylistStatus.SAVING);
			// The save runs through a new loader kept in store; onDestroy sees the SAVING status
			// and leaves that loader running.
			store = new Playlist.PlaylistLoader(p);
			if (store != null) {
				try {
		    		store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
		    	}
			} 
		}
	}
} // class Audio515561_PlaylistManager
