/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. Cancel requests are caught in onStartCommand on the main thread, where they set volatile
 * flags and cancel the live loader or expander. A load reads a file through a PlaylistLoader and
 * checks its age. An expand builds a new playlist from four string-array resources plus the shared
 * static current playlist, and a save writes a playlist back through a loader. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static helpers can read
 * progress without an instance. Results go out as local broadcasts carrying filename, playlist id
 * or status extras.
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
 * A {@link android.app.IntentService} subclass for loading/expanding playlists in a background thread and
 * saving playlists also.
 */
public class Audio515557_PlaylistManager extends IntentService {
	/**
	 * Shared by all instances and by callers through the static accessors; LOAD and EXPAND replace
	 * it on success, while EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Intent actions, extras and broadcast actions are all built from these prefixes, so receivers
	 * must match the full concatenated strings.
	 */
	private static final String actionPrefix = "com.mivorio.dev546104.app954432.Audio515557.PlaylistManager.";
	private static final String extraPrefix = "com.mivorio.dev546104.app954432.PlaylistManager.extra.";
	private static final String broadcastActionPrefix = actionPrefix + "broadcast.";
	private static final String PREFERENCE_STORE_NAME = "com.mivorio.dev546104.app954432.Audio515557.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	private static final String ACTION_PLAYLIST_LOAD = actionPrefix + "action.LOAD";
	private static final String ACTION_PLAYLIST_SAVE = actionPrefix + "action.SAVE";
	private static final String ACTION_PLAYLIST_EXPAND = actionPrefix + "action.EXPAND";
	private static final String ACTION_PLAYLIST_CANCEL = actionPrefix + "action.CANCEL";

	private static final String EXTRA_FILENAME = extraPrefix + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = extraPrefix + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = extraPrefix + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = extraPrefix + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = extraPrefix + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = extraPrefix + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = extraPrefix + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + "SAVE_AFTER_EXPANDING";

	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process see them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = broadcastActionPrefix + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = broadcastActionPrefix + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = broadcastActionPrefix + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = broadcastActionPrefix + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = broadcastActionPrefix + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the persisted status rather than the instance field, so it works with no service
	 * running; a missing key gives UNKNOWN, and a stored value that is not a PlaylistStatus name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCE_STORE_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCE_STATUS)) {
				String status = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(status);
			}
		}
		return result;
	}

	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted; a load intent without this extra would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Audio515557_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio515557_PlaylistManager() {
		super("Audio515557_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is stopped unless it is saving.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning() == true)) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, including during a save that follows an
		// expand.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist newPlaylist;
			String playlistId;

			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default of 86,400,000 ms, a file stamped two days earlier has
				// an age of 172,800,000 ms and is reported STALE.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L); // Default is a day.
				// An absent or empty filename is rejected before any loader is made, giving
				// ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

					// Any of three signs counts as cancelled: the flag from onStartCommand, a
					// cancelled loader, or a cancelled expander in the field. This check wins even
					// when a playlist came back, and that playlist is then dropped.
					if (cancelled || (!((loader == null) || (loader.isCancelled() == false)))
							|| (!((expander == null) || (expander.isCancelled() == false)))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast goes out, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// including when the loader reported an error without throwing.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				return;
			} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the rest of the expansion works on one playlist even
				// if setCurrentPlaylist runs meanwhile.
				final Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlistId = current.id;
				// A missing id defaults to 0, and getStringArray(0) throws
				// Resources.NotFoundException, so all four ids must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final boolean saveAfterExpansion = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;

				if (cancelled) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				} else if (current != null) {
					final Resources resources = this.getResources();
					newPlaylist = null;
					if (resources != null) {
						// Stored in the field before expand runs, so onStartCommand and onDestroy
						// can reach it and cancel it.
						this.expander = new Playlist.PlaylistExpander(current.id, current.folder);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							final Playlist.PlaylistExpander currentExpander = expander;
							// These properties of the current playlist are copied onto the
							// expander so the built playlist can carry them.
							currentExpander.bandwidth = current.bandwidth;
							currentExpander.title = current.title;
							currentExpander.playlistFormat = current.playlistFormat;
							currentExpander.playlistType = current.playlistType;
							// The expander may be cancelled while this runs.
							newPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				} else {
					newPlaylist = null;
				}

				// Checked after expand returns, because a cancel can arrive on the main thread
				// during expansion.
				if ((expander != null) && (expander.isCancelled() == true)) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save runs only after the expanded playlist has become current and been
					// broadcast; it then sends its own SAVED or ERROR broadcast.
					if (saveAfterExpansion) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no usable filename, savePlaylist reports
				// ERROR_SAVING instead of writing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a load or expand already running on the worker. The intent still passes to super and
		// later reaches onHandleIntent, where it does nothing.
		if (intent != null && ACTION_PLAYLIST_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels whatever loader or expander is still
			// running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status2 = getStatus(context);
		return (status2 == PlaylistStatus.LOADING) || (status2 == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status2 = getStatus(context);
		return (status2 == PlaylistStatus.SAVING) || (status2 == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns a playlist only when the load succeeds and the file is fresh. Any other outcome
	 * returns null and leaves the reason in status as STALE, NOT_FOUND or ERROR_LOADING, which
	 * onHandleIntent forwards. A cancelled load returns null without changing status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist newPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the age is measured from when loading began.
				final long systemTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long playlistAge = systemTime - loader.timestamp;
					// A negative age means the timestamp lies in the future, and it is treated as
					// stale too.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told of the playlist before onHandleIntent makes it
						// current and broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// This loader wraps the playlist and does the writing; it replaces the loader field,
			// so onDestroy sees it and skips cancelling it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				success = true;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// Reached when the preconditions fail or save throws; a null filename is simply left out
		// of the error broadcast.
		if (success == false) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences store = getSharedPreferences(PREFERENCE_STORE_NAME, MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Field and preferences are updated together; broadcastError and the NOT_LOADED broadcast read
	 * the field, so status must be set before they are sent.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(PREFERENCE_STATUS, value);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Receivers get the current status name, and filename and playlist id extras are added only
	 * when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
