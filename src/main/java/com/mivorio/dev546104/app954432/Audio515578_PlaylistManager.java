/*
 * Runs playlist work on the IntentService worker thread. It loads a playlist from a file, expands
 * the current playlist from four string-array resources, and saves it back to a file. Each request
 * moves a PlaylistStatus that is kept both in a volatile field and in private shared preferences,
 * so other components can query it through readStatus and the is... helpers. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. Expand and save read the
 * static currentPlaylist, so a load must succeed first. Cancel intents are caught in
 * onStartCommand on the main thread and set flags that the worker checks.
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

public class Audio515578_PlaylistManager extends IntentService {
	/**
	 * The prefix ends with a dot so that action and broadcast names are formed by appending, as in
	 * "action.LOAD"; the EXTRA keys are spelled out separately and do not use it.
	 */
	public static String getPackagePrefix() {
		return "com.mivorio.dev546104.app954432.Audio515578.PlaylistManager.";
	}
	/**
	 * Name of the preferences file whose PREF_STATUS key holds the last status as an enum constant
	 * name.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev546104.app954432.Audio515578.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	// actions for calls to this IntentService
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";

	// parameters for calls to this IntentService
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// parameters for the various broadcasts of status from this IntentService
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID";

	// broadcast messages from this IntentService
	public static final String BCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
	public static final String BCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * These four fields are volatile because the worker thread writes them while onStartCommand
	 * and onDestroy read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once set by a cancel intent it stays true for this service instance, so any load or expand
	 * it still handles is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;

	/**
	 * Static, so the playlist survives this service stopping between requests for as long as the
	 * process lives.
	 */
	private static Playlist currentPlaylist = null;

	public Audio515578_PlaylistManager() {
		super("Audio515578_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audio515578_PlaylistManager.class);
		result.putExtra(
			EXTRA_FILENAME, filename
		);
		// no age limit for the loaded playlist
		result.putExtra(
			EXTRA_MAX_AGE_MILLISECS, 0L
		);
		return result;
	}

	static void setCurrentPlaylist(final Playlist loadedPlaylist) {
		currentPlaylist = loadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, as does an IOException from save; only success returns early after SAVED and the
	 * saved broadcast.
	 */
	private void savePlaylist(final Playlist expandedPlaylist, final String filename) {
		if (expandedPlaylist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(expandedPlaylist);

			if (playlistLoader == null) return;
			try {
				playlistLoader.save(this, filename);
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

	/**
	 * Returns null on cancel, failure, stale file, missing file or IO error; the status it leaves
	 * tells the caller which case occurred.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				final long startTime = System.currentTimeMillis();

				// On cancel this returns null without changing the status; on failure the status
				// becomes ERROR_LOADING.
				playlistLoader.load(this, filename);
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (!playlistLoader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}

				Playlist playList = null;
				// Age of the stored playlist at the start of loading: with timestamp 1,000 and
				// startTime 5,000 it is 4,000 ms, accepted under the one-day default of
				// 86,400,000. A negative age is rejected unless maxAgeMilliseconds is 0 or less.
				long elapsedTime = startTime - playlistLoader.timestamp;
				if (maxAgeMilliseconds <= 0 || (elapsedTime >= 0 && elapsedTime <= maxAgeMilliseconds)) {
					playList = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// The static currentPlaylist is only set later in onHandleIntent, so during
					// this call it still holds the previous playlist.
					AudioService.onPlaylistLoaded(playList);

					return playList;
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 * The stored value outlives the service instance, so it reports whatever the last setStatus
	 * wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrap) {
		final PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
		final android.content.SharedPreferences preferences = contextWrap.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS))
			return PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, defaultValue.name()));
		else
			return defaultValue;
	}

	/**
	 * commit writes synchronously, so once setStatus returns, readStatus on any thread sees the
	 * new value.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final android.content.SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			final android.content.SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrap) {
		final PlaylistStatus status = readStatus(contextWrap);
		return
				status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrap) {
		return readStatus(contextWrap) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrap) {
		final PlaylistStatus status = readStatus(contextWrap);
		return
				status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Keeps the field, which the broadcasts read, in step with the preference, which the static
	 * query methods read.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// playlistLoader is reused for saving, so it is left alone during SAVING to let a save
		// finish; the expander is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The status extra comes from the field, so every caller sets the error status before calling;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent other = new Intent();
		other.setAction(BCAST_ERROR);
		other.addCategory(Intent.CATEGORY_DEFAULT);
		other.putExtra(
			EXTRA_STATUS, status.name()
		);
		if (filename != null) {
			other.putExtra(
				EXTRA_FILENAME, filename
			);
		}
		if (playlistId != null) {
			other.putExtra(
				EXTRA_PLAYLIST_ID, playlistId
			);
		}
		broadcaster.sendBroadcast(other);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent other = new Intent();
		other.setAction(BCAST_PLAYLIST_SAVED);
		other.addCategory(Intent.CATEGORY_DEFAULT);
		other.putExtra(
				EXTRA_FILENAME, filename
		);
		broadcaster.sendBroadcast(other);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1*24*60*60*1000 = 86,400,000 ms, one day; createLoadIntent always
				// passes 0 instead.
				long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked after loading, so even a playlist loadPlaylist
					// returned (and already passed to AudioService) is then not stored, and
					// CANCELLED_LOADING is broadcast.
					if (cancelled ||
							(this.playlistLoader != null && this.playlistLoader.isCancelled()) ||
							(this.playlistExpander != null && this.playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (loadedPlaylist != null) {
							if (loadedPlaylist != null) {
								Intent other = new Intent();
								other.setAction(BCAST_PLAYLIST_LOADED);
								other.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = loadedPlaylist;
								other.putExtra(
									EXTRA_FILENAME, filename
								);
								other.putExtra(
									EXTRA_PLAYLIST_ID, loadedPlaylist.id
								);
								broadcaster.sendBroadcast(other);
							}
						} else {
							// The status extra lets receivers tell STALE, NOT_FOUND and
							// ERROR_LOADING apart.
							Intent other = new Intent();
							other.setAction(BCAST_PLAYLIST_NOT_LOADED);
							other.addCategory(Intent.CATEGORY_DEFAULT);
							other.putExtra(
								EXTRA_STATUS, status.name()
							);
							other.putExtra(
								EXTRA_FILENAME, filename
							);
							broadcaster.sendBroadcast(other);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Without a prior successful load there is nothing to expand and the request ends
				// with ERROR_EXPANDING.
				final Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = originalPlaylist.id;

				// All four ids are read with getStringArray below, so each must name a
				// string-array resource.
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				//noinspection PointlessBooleanExpression,ConstantConditions
				boolean saveAfterExpanding = !"".equals(filename) & intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylist.id);
					return;
				} else {
					final Resources resources = getResources();
					if (resources != null) {
						// The expander takes the id and folder in its constructor; description,
						// image URL, author and category are copied field by field before the
						// tracks are built from the four arrays.
						this.playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.folder);
						if (this.playlistExpander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistExpander.description = originalPlaylist.description;
							playlistExpander.imageUrl = originalPlaylist.imageUrl;
							playlistExpander.author = originalPlaylist.author;
							playlistExpander.category = originalPlaylist.category;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// playlistExpander is null only when resources was null, in which case
				// expandedPlaylist is also null and the result is ERROR_EXPANDING.
				if (playlistExpander == null || !playlistExpander.isCancelled()) {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// This receives the expanded playlist, and it runs before currentPlaylist
						// is replaced by it.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent other = new Intent();
							other.setAction(BCAST_PLAYLIST_EXPANDED);
							other.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers calling
							// getCurrentPlaylist see the expanded playlist.
							currentPlaylist = expandedPlaylist;
							other.putExtra(
								EXTRA_PLAYLIST_ID, expandedPlaylist.id
							);
							broadcaster.sendBroadcast(other);
						}
						// Saving runs within this same request, after the expanded broadcast,
						// moving the status from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds, loaded or expanded; a null playlist yields
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final Playlist expandedPlaylist = currentPlaylist;
				savePlaylist(expandedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(android.content.Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel reaches work already running instead of waiting behind it. The cancel intent is
		// still passed to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
