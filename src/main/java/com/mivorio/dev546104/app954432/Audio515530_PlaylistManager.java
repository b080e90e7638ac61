/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static readStatus helpers can report
 * progress without a service instance. The loaded or expanded playlist is kept in a static field
 * that callers read through getCurrentPlaylist, and a successful EXPAND replaces it. CANCEL is
 * acted on in onStartCommand on the main thread, so it can stop a load or expansion the worker is
 * still running; onDestroy cancels them too.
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

public class Audio515530_PlaylistManager extends IntentService {

	// action to load a playlist - then broadcast will return PlaylistLoaded, PlaylistNotLoaded or an Error
	private static final String ACTION_LOAD = "com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.LOAD";
	// action to expand a playlist - then broadcast will either return PlaylistExpanded or an Error
	private static final String ACTION_EXPAND = "com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.EXPAND";
	//action to save a playlist
	private static final String ACTION_SAVE = "com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.SAVE";
	//action to cancel loading or expanding
	private static final String ACTION_CANCEL = "com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFERENCES_KEY_STATUS = "STATUS";

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	// local broadcast manager instance
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio515530_PlaylistManager() {
		super("Audio515530_PlaylistManager");
	}

	/**
	 * Builds a LOAD intent whose max age of 0 turns off the staleness check in loadPlaylist, so a
	 * copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(
				"com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.LOAD",
				null, context, Audio515530_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra(
				"com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	/**
	 * Returns null on cancel, a failed load, stale data, a missing file or an IO error.
	 * Cancel leaves the status at LOADING; a failed load gives ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// load or reload a playlist
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		try {
			// Age is measured from the moment loading began, not from when it finished.
			long loadStartTime = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				result = null;
				if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} else {
				long ageMillis = loadStartTime - loader.timestamp;
				// The result is stale when the timestamp is in the future or older than the limit.
				// For example, a start of 10000 and a timestamp of 4000 give an age of 6000, which
				// with a limit of 5000 yields STALE and null. A limit of 0 or less accepts any
				// age.
				if (maxAgeMillis > 0 && ((ageMillis < 0)
						|| (ageMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					result = null;
				} else {
					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException e) {
			// A missing file is reported as NOT_FOUND, apart from other IO errors, which give
			// ERROR_LOADING.
			result = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			result = null;
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return result;
	}

	/**
	 * Reads the persisted status, so it works from any component without a service instance; with
	 * no stored value it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev546104.app954432.Audio515530.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPreferencesName() {
		return "com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
		// broadcast, returning before any save is attempted.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a loader to reuse its save routine; storing it in the field
		// also exposes it to onDestroy, which skips cancelling while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Every status change goes through here so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(PREFERENCES_KEY_STATUS, newStatus);
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev546104.app954432.Audio515530.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts carry the current status name, so receivers can tell which failure
	 * occurred, such as ERROR_LOADING or CANCELLED_EXPANDING; the filename and playlist id are
	 * added only when non-null. This needs onCreate to have run, since broadcastManager is set
	 * there.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.ERROR");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra(
					"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
					filename);
		if (playlistId != null)
			intent.putExtra(
					"com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(
				"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like readStatus, these checks use the stored status, not a running instance's field.
	 */
	static boolean readStatusExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// acquire a reference to the Local Broadcast Manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An active load is marked cancelled when the service is destroyed, but not while the
		// status is SAVING, when the loader is the one doing the save.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles one queued intent on the worker thread; IntentService delivers intents in order, so
	 * a LOAD, EXPAND and SAVE never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Resources resources;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist=null;
				// LOADING is stored before validation, so status readers see that the request
				// started even if it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The limit defaults to 86400000 ms only when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a CANCEL that arrives during
					// loading yields CANCELLED_LOADING even if a playlist came back.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent localIntent;
						localIntent = new Intent();
						localIntent
								.setAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						// The static playlist is replaced before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						Audio515530_PlaylistManager.setCurrentPlaylist(playlist);
						localIntent
								.putExtra(
										"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
										filename);
						localIntent
								.putExtra(
										"com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
						broadcastManager.sendBroadcast(localIntent);
					} else {
						// A null result without cancellation sends NOT_LOADED with the status
						// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
						final Intent localIntent;
						localIntent = new Intent();
						localIntent
								.setAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						localIntent.addCategory("android.intent.category.DEFAULT");
						localIntent
								.putExtra(
										"com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS",
										status.name());
						localIntent
								.putExtra(
										"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
										filename);
						broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlist = null;
				Playlist currentPlaylist = Audio515530_PlaylistManager.getCurrentPlaylist();
				// Expansion works on the current playlist's id and folder; with no current
				// playlist it ends in ERROR_EXPANDING with a null playlist id.
				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					final int filesResId = intent.getIntExtra(
							"com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
									0);
					final int descriptionsResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									"com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					final String filename = intent
							.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
					// Saving after expansion is skipped for an empty filename; a null filename
					// still reads the flag and then fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfter = ("".equals(filename)) ? false
							: intent.getBooleanExtra(
									"com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					// A CANCEL that came in before expansion began stops the request here with
					// CANCELLED_EXPANDING.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// The expander is kept in the field so CANCEL and onDestroy can stop
							// it while expand runs.
							expander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.folder);
							if (expander != null) {
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled expander takes precedence over any built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// On success AudioService is told first, then the static playlist is
						// replaced and PLAYLIST_EXPANDED is broadcast before any save.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent localIntent;
							localIntent = new Intent();
							localIntent
									.setAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							setCurrentPlaylist(currentPlaylist);
							localIntent
									.putExtra(
											"com.mivorio.dev546104.app954432.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						// The save runs after the expanded broadcast and sends its own SAVED or
						// error broadcast.
						if (saveAfter) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVE writes whatever playlist is current; with none, or with no filename, the
				// result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio515530_PlaylistManager.getCurrentPlaylist();
				final String filename = intent
						.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so CANCEL takes effect while
		// the worker is still busy with an earlier LOAD or EXPAND.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still passed to super and queued; onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
