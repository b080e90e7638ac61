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

@SuppressWarnings("deprecation")
public class Audio515559_PlaylistManager extends IntentService {

	/**
	 * actionPrefix must stay declared above every constant built from it, because static fields
	 * initialise in textual order.
	 */
	private static final String actionPrefix = getActionPrefix();
	private static final String ACTION_CANCEL = actionPrefix + "action.CANCEL";
	private static final String ACTION_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_LOAD = actionPrefix + "action.LOAD";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Used only as the fallback when a load intent has no max-age extra; 24 h × 3,600,000 ms =
	 * 86,400,000.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 86400000L;

	/** Action to save the current playlist. */
	private static final String ACTION_SAVE = actionPrefix + "action.SAVE";

	/** Broadcast sent when an error has occurred. */
	private static final String BROADCAST_ERROR = actionPrefix + "broadcast.ERROR";

	/** Broadcast sent after playlist has been expanded. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = actionPrefix + "broadcast.PLAYLIST_EXPANDED";

	/** Broadcast sent when playlist has been saved. */
	private static final String BROADCAST_PLAYLIST_SAVED = actionPrefix + "broadcast.PLAYLIST_SAVED";

	/** Broadcast sent after a valid playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_LOADED = actionPrefix + "broadcast.PLAYLIST_LOADED";

	/** Broadcast after an invalid playlist has been loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = actionPrefix + "broadcast.PLAYLIST_NOT_LOADED";

	/** Key for preference storing status. */
	private static final String PREF_STATUS = "STATUS";

	/** Name of the shared preferences file: the action prefix without its trailing dot. */
	private static final String PREFS_NAME = actionPrefix.substring(0, actionPrefix.length() - 1);

	/**
	 * Carries status.name() in error and not-loaded broadcasts so receivers can tell why the
	 * request ended.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS";

	/** Reference to the currently loaded/saved playlist. */
	private static Playlist currentPlaylist;

	/** Whether service has been cancelled. */
	private volatile boolean cancelled;

	/** File task used to load or save the playlist. */
	private volatile Playlist.PlaylistLoader fileTask;

	/** Broadcast manager used for sending registered broadcasts. */
	private LocalBroadcastManager broadcastManager;

	/** Current status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Builds an expanded playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Get the prefix of the actions and broadcasts handled by this service.
	 * 
	 * @return Action prefix.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.";
	}

	/**
	 * Get the current playlist.
	 * 
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Whether a playlist is being loaded or expanded.
	 * 
	 * @param context Context that is loading the playlist.
	 * @return True if loading; false otherwise.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		// The status lives in shared preferences, so it outlives the service; if the process dies
		// mid-load it stays LOADING until the next update.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether a playlist is being expanded.
	 * 
	 * @param context Context that is expanding the playlist.
	 * @return True if expanding; false otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Whether a playlist is being saved or expanded prior to saving.
	 * 
	 * @param context Context that is saving or expanding the playlist.
	 * @return True if saving/expanding; false otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Create an intent to load a playlist on a background service.
	 * 
	 * @param context Activity or service context.
	 * @param path Playlist path.
	 * @return Intent to load playlist.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
			Audio515559_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		// Zero disables the age check in loadPlaylist, so this intent never yields STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Get the current status of the playlist.
	 * 
	 * @param context Activity or service context.
	 * @return The current playlist status, or UNKNOWN if the status cannot be
	 *         determined.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				String statusString = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				// Only storeStatus writes this key, always with an enum name; valueOf throws
				// IllegalArgumentException for any other string, such as a renamed constant.
				status = PlaylistStatus.valueOf(statusString);
			}

		}
		return status;
	}

	/**
	 * Set the current playlist.
	 * 
	 * @param playlist Playlist to set as current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the supplied playlist to a file.
	 * 
	 * @param playlist Playlist to save.
	 * @param filename Name of file to save playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename is rejected before any file work, and the error broadcast then
		// omits the filename when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING must be stored before writing, because onDestroy checks it to avoid cancelling a
		// save in progress.
		updateStatus(PlaylistStatus.SAVING);
		fileTask = new Playlist.PlaylistLoader(playlist);
		if (fileTask == null) {
			return;
		}

		try {
			// Only IOException is caught and falls through to ERROR_SAVING; any other exception
			// propagates.
			fileTask.save(this, filename);
			updateStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	public Audio515559_PlaylistManager() {
		super("Audio515559_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is left to finish, while an active or cancelable load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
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
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so isLoading reports true as soon as the request
			// is picked up.
			updateStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// passes 0.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);
			if (filename == null || "".equals(filename)) {
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// cancelled is never reset, so after a cancel every later load in this instance ends
			// here. expander keeps its value from an earlier expand, so a cancelled expansion also
			// ends this load as cancelled.
			if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
				updateStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					// Set before broadcasting so receivers calling getCurrentPlaylist see the new
					// playlist; the field is static and shared by all instances.
					Audio515559_PlaylistManager.currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever status loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);

			// Expand the current playlist.
			final Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String expandedPlaylistId = playlist.id;
			// All four IDs default to 0, and getStringArray throws Resources.NotFoundException for
			// 0, so callers must supply every ID.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still allows save here; savePlaylist then reports ERROR_SAVING.
			final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			// Create an expanded playlist.
			Playlist expandedPlaylist = null;
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					// Stored in the field so onStartCommand and onDestroy can cancel it while
					// addEntries runs.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.title = playlist.title;
						expander.author = playlist.author;
						expander.link = playlist.link;
						expander.description = playlist.description;

						expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// If the expansion request has been cancelled or failed, notify
			// the receivers.
			if (expander != null && expander.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				return;
			} else if (expandedPlaylist != null) {
				// Notify receivers that the playlist has been expanded.
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist; currentPlaylist switches to it just
				// below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);

					Audio515559_PlaylistManager.currentPlaylist = expandedPlaylist;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				return;
			}

			// Save if requested.
			if (save) {
				// Reached only after a successful expansion, so SAVED or ERROR_SAVING follows
				// EXPANDED.
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			// currentPlaylist may be null here, which makes savePlaylist report ERROR_SAVING.
			savePlaylist(Audio515559_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a
			// cancel takes effect at once instead of waiting in the queue; this is why the shared
			// fields are volatile.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (fileTask != null) {
					fileTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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
	 * Loads the local playlist into memory. If a maxAge is specified and the
	 * playlist is older, it is not loaded and null is returned.
	 * 
	 * @param filename Name of local playlist file.
	 * @param maxAgeMillis Maximum age in milliseconds. 0 means don't check age.
	 * @return Playlist loaded from file, or null if playlist could not be
	 *         loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistLoader();
		if (fileTask != null) {
			try {
				// Taken before loading so the age is measured against the time of the request.
				long currentTimestamp = System.currentTimeMillis();
				fileTask.load(this, filename);

				// Returns null; a failed load that was not cancelled is marked ERROR_LOADING.
				if (fileTask.isCancelled() || fileTask.isFailed()) {
					if (!fileTask.isCancelled()) {
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				if (maxAgeMillis > 0) {
					long ageMillis = currentTimestamp - fileTask.timestamp;
					// A negative age means a modification time in the future and is treated as
					// stale. With a one-day limit, a file modified 25 h ago has age 90,000,000 >
					// 86,400,000.
					if (ageMillis < 0 || ageMillis > maxAgeMillis) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = fileTask.getPlaylist(this);

				updateStatus(PlaylistStatus.FRESH);
				// Notify the player that a playlist has been loaded.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
				return playlist;
			} catch (IOException e) {
				e.printStackTrace();
			}
			updateStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Update and store the status of the playlist.
	 * 
	 * @param status New status.
	 */
	private void updateStatus(PlaylistStatus status) {
		// The field feeds this instance's broadcasts, and the preference serves readStatus in
		// other components.
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcast a success action to registered receiver.
	 * 
	 * @param filename Name of the saved file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Store the current status.
	 * 
	 * @param key Preference key.
	 * @param status New status.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread; if the write fails, readStatus
				// keeps returning the previous status.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error to all registered receivers.
	 * 
	 * @param filename Playlist filename.
	 * @param playlistId Playlist identifier.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
}
