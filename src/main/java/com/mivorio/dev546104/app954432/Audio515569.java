/*
 * Runs a screen that lists a fixed set of audio tracks and drives a bound AudioService through
 * intents, reflecting playback in a seek bar, time labels, a title line and play/pause, shuffle
 * and repeat buttons. The playlist is either built at once from resource arrays or loaded and
 * expanded asynchronously by Audio515569_PlaylistManager, whose results come back as local
 * broadcasts and are handed over through that manager's static current playlist. onStart binds the
 * service and registers the receivers, and onStop unbinds, unregisters and saves, so every UI
 * update from the service happens between those two calls. Shuffle and repeat modes live in shared
 * preferences, which take priority over the playlist's own fields. A per-row context menu offers
 * track info, share, and setting a track as a ringtone, notification or alarm sound after a chain
 * of permission requests.
 */
package com.mivorio.dev546104.app954432;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity listens to clicks on its own control buttons and to row clicks and row context
 * menus from PlaylistAdapter. It keeps its own playlist object and hands it to the service
 * whenever playback starts, so the service and the screen may hold the same or different Playlist
 * instances; isPlayingCurrentPlaylist is the test used throughout to decide whether service state
 * belongs on this screen.
 */
public class Audio515569 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives the playback broadcasts registered in onStart through LocalBroadcastManager, so it
	 * runs on the main thread and may touch views directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is ignored unless the service is playing a playlist that
			// isSamePlaylist says matches this screen's, so playback started from another list
			// leaves this screen's controls and title unchanged.
			if (!isPlayingCurrentPlaylist()) return;

			if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for a name that matches no constant
				// and NullPointerException for a missing extra, so the sender must always put a
				// valid state name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// A new track is being prepared: the title comes from the service, the pause
					// button is shown early, any blinking of the current time stops, and progress
					// is reset to zero before the first position update arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					case Playing:
						updateSeekBarAndControls();
						updatePlayPauseButtons(true);
						resetTitleBlink();
						break;

					// Entering Paused starts the blinker on the current time; the once-a-second
					// progressUpdater stops rescheduling itself because the service no longer
					// reports isPlaying.
					case Paused:
						updatePlayPauseButtons(false);
						if (progressTicker != null) {
							progressTicker.start();
						}
						break;

					// On stop the title is cleared unless it already shows the no-track text, so
					// the placeholder set by updateSeekBarAndControls survives a later stop.
					case Stopped:
						resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						resetTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}
				// Every handled state change redraws all rows, since the adapter shows per-row
				// playing state that depends on the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is null between onStop and the next lookup, so position updates are
				// dropped then rather than written to a stale view.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no-track string; a non-empty text that
				// arrives while the service is Stopped and the title is not the placeholder is
				// blanked, so a stopped player shows an empty title line instead of the last
				// track's name.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)) {

			}
			else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a broadcast without a message leaves the current
				// title as it is.
				String errmsg = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
				if (errmsg != null) {
					setTrackTitle(errmsg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Receives the results of the LOAD and EXPAND requests sent to Audio515569_PlaylistManager.
	 * The playlist itself is not in the intent; it is read from the manager's static
	 * getCurrentPlaylist, so that value must be set before each broadcast is sent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needsPlay is worked out before playlist is replaced, because it compares the
				// service's playlist with the one currently shown: it is true when the service has
				// no playlist or is playing this screen's list.
				boolean needsPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the swap so the freshly loaded playlist takes the
				// user's current settings rather than whatever was stored with it; with prefs
				// present they come from preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio515569_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist runs before the list is redrawn so the loaded playlist
					// already carries the service's current index and player state when the
					// adapter binds rows.
					syncServicePlaylist(playlist);

					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// A successful load is saved straight back, which writes the copied shuffle
					// and repeat modes into the stored file.
					savePlaylist();

					// The service gets the new object only when it was idle or on this list, so
					// playback of an unrelated playlist is not replaced.
					if (needsPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBarAndControls();

					// Re-applying the paused blink is needed because the list swap may have left
					// the time visible while the service stayed paused.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused && progressTicker != null) {
							progressTicker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading did not produce a playlist, so the playlist is rebuilt from the resource
				// arrays; the result comes back later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED, with two differences: no save is requested here,
				// since expandPlaylist asks the manager to save after expanding, and the refresh
				// spinner is hidden even when no playlist was produced.
				boolean needsPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio515569_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (needsPlay) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR_EXPANDING status has a visible effect, stopping the refresh
				// spinner; a null status is ignored, and a status name that matches no
				// PlaylistStatus constant makes valueOf throw.
				String status = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for every playlist item with the files on disk and
	 * with the service's playback state, on a background thread. It reads everything through its
	 * activity field, which must point at a live activity before execute is called, and it reports
	 * through its Boolean result whether any record changed.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio515569 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// changed decides whether onPostExecute redraws the list, so every branch that writes
			// to the cache service sets it.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With caching disabled, cacheExists is false in every branch below, so each
				// pinned record is unpinned and each downloaded record is reset to NONE.
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				// When this setting is on, records found in the QUEUED state have their download
				// started by this pass.
				boolean downloadOnWiFiOnly = CacheSettings.isAutoDownloadEnabled();
				boolean samePlaylist = false;
				int x, s;
				// Two passes exist: with the player bound, records are also matched against the
				// current track; without it, only the file checks run.
				if (activity.audioService != null) {
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item is used only when it is playing this same list;
					// otherwise a placeholder from AudioItem.empty() is compared, so itemIsCurrent
					// is worked out against that placeholder instead.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					s = activity.playlist.size();
					// isCancelled is checked on every iteration so the cancel(true) issued in
					// onStop ends a long playlist scan early.
					for (x = 0; x < s && !isCancelled(); x++) {
						AudioItem item = activity.playlist.getItem(x);
						if (item == null) continue;
						String itemUrl = item.uri;
						boolean itemIsCurrent = item.matches(currentItem);
						if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
							CacheItem downloadItem = activity.audioCacheService.getItem(itemUrl);
							boolean cacheExists = false;
							// A pinned record whose file is missing, or whose caching is disabled,
							// loses its pin; a pinned record with a present file is left alone.
							if (downloadItem.pinned) {
								/* Is caching enabled and does the cached file exist */
								cacheExists = cacheEnabled && (activity.audioCacheService != null && downloadItem.fileName != null &&
										downloadItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(downloadItem.fileName)).exists());
								if (!cacheExists) {
									activity.audioCacheService.setItemPinned(itemUrl, false);
									changed = true;
								}
							}
							else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
								cacheExists = cacheEnabled && (activity.audioCacheService != null && downloadItem.fileName != null &&
										downloadItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(downloadItem.fileName)).exists());
								if (cacheExists) {
									activity.audioCacheService.setItemPinned(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState status = downloadItem.state;
							// Queued items are only started when they are cacheable and not live
							// streams, the same test the context-menu download actions use.
							if (downloadOnWiFiOnly && status == CacheItem.CacheState.QUEUED) {
								// Start the download if it is possible now
								if (item.isCacheable() && !item.type.isLive()) {
									activity.audioCacheService.download(item.uri);
								}
							}
							else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !itemIsCurrent) {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// For the track the service is on, the record mirrors playback: STREAMING
						// or PLAYING while playing, PAUSED while paused, and no write at all when
						// the service is stopped.
						if (samePlaylist && itemIsCurrent) {
							// Update the now playing state of the current item
							CacheItem.CacheState downloadState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									downloadState = CacheItem.CacheState.STREAMING;
								}
								else {
									downloadState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								downloadState = CacheItem.CacheState.PAUSED;
							}
							if (downloadState != null && activity.audioCacheService != null) {
								activity.audioCacheService.setItemStatus(itemUrl, downloadState);
								changed = true;
							}
						}
					}
				}
				else {
					s = activity.playlist.size();
					for (x = 0; x < s && !isCancelled(); x++) {
						AudioItem item = activity.playlist.getItem(x);
						if (item == null) continue;
						String itemUrl = item.uri;
						if (activity.audioCacheService.isItemDownloaded(itemUrl)) {
							CacheItem downloadItem = activity.audioCacheService.getItem(itemUrl);
							boolean cacheExists;
							if (downloadItem.pinned) {
								/* Is caching enabled and does the cached file exist */
								cacheExists = cacheEnabled && (activity.audioCacheService != null && downloadItem.fileName != null &&
										downloadItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(downloadItem.fileName)).exists());
								if (!cacheExists) {
									activity.audioCacheService.setItemPinned(itemUrl, false);
									changed = true;
								}
							}
							else if (downloadItem.state == CacheItem.CacheState.DOWNLOADED) {
								cacheExists = cacheEnabled && (activity.audioCacheService != null && downloadItem.fileName != null &&
										downloadItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(downloadItem.fileName)).exists());
								if (cacheExists) {
									activity.audioCacheService.setItemPinned(itemUrl, true);
								}
								else {
									activity.audioCacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		/**
		 * Runs on the main thread after the scan; nothing is redrawn if the task was cancelled or
		 * no record changed.
		 */
		@Override
		protected final void onPostExecute(Object p1) {
			Boolean result = (Boolean)p1;
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it, onStop unregisters it and clears the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The playlist this screen shows; on service connection it may be replaced by the service's
	 * own instance so both share one current index.
	 */
	private Playlist playlist;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use checks for
	 * null because broadcasts and clicks can arrive before the connection.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, and onStart binds only when both are clear.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu and toolbar entries exist; onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean showRingtoneOption = true;
	private boolean showNotificationOption = true;
	private boolean showAlarmOption = true;
	private boolean showShareOption = true;
	private boolean showShareAction = true;
	/**
	 * Created with the activity, so posted runnables run on the main thread; used to show and
	 * remove dialogs from metadata callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Flipped on each blinker tick; the tick shows the current-time view when it is true and hides
	 * it when false, so consecutive ticks alternate.
	 */
	private boolean titleBlinkOn = false;
	// Blinks the current time while playback is paused
	private Blinker progressTicker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (titleBlinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	/**
	 * Mirrors the title line's text; it is saved with the instance state and compared against the
	 * no-track string to decide when the title may be replaced.
	 */
	private String statusText;
	private Audio515569.PlaylistCacheSyncTask cacheTask;
	/**
	 * True when the resource arrays call for expansion; it selects the asynchronous load path in
	 * onCreate and makes onStop and onRestart save or reload through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshItem;
	/**
	 * Records that the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can show it once the item is found.
	 */
	private boolean refreshPending;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheServiceBinding cacheServiceClient;
	/**
	 * When true, the first track is played once both the playlist and the service are available;
	 * onCreate resets it to false.
	 */
	private boolean pendingPlayFirst;
	/**
	 * The item whose info is being fetched; it is saved as a Parcelable so a recreated activity
	 * can restart the lookup.
	 */
	AudioItem pendingInfoItem;
	MetadataTask metadataTask;
	/**
	 * Compared with a live item's URI by isNewBadHtml to decide whether a network lookup is
	 * started; volatile so a write made on another thread is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Track index requested through the AutoPlayTrack extra; -1 means none, and it is reset to -1
	 * once used.
	 */
	private int autoPlayTrack = -1;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	// Fields for the track info dialog
	private View trackInfoView;
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the info dialog's description, captured in onSaveInstanceState and
	 * reapplied in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	private static ParentReachabilityChecker sharedHelper = new ParentReachabilityChecker();
	/**
	 * -1 means not yet set; onCreate fills it only then.
	 */
	int accentColor = -1;
	private boolean retainingInstance;
	/**
	 * Placeholder colors until applyToolbarColors runs at the end of onCreate and again when the
	 * toolbar swatch is ready.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;
	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; pendingPermissionType
	 * holds the playlist index of the chosen track. Both are -1 when no request is in flight, and
	 * every cancel, denial or completion path puts them back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionType = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private int displayRotation = -1;

	/**
	 * Builds the share text for one item. With a title, the artist, album and year that are
	 * present are joined in parentheses: title Song, artist A, no album, year 1999 gives Song (A,
	 * 1999). A remote item has its URI appended after a space, and an item with no title uses its
	 * URI alone. The result is always passed through the listening_to format string, even when it
	 * is empty.
	 */
	private String formatNowPlaying(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					nowPlaying = title + " (";
					if (hasArtist) {
						nowPlaying += artist;
						if (hasAlbum) {
							nowPlaying += ", " + album;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum) {
						nowPlaying += album;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear) {
						nowPlaying += year;
					}
					nowPlaying += ")";
				}
				else {
					nowPlaying = title;
				}

				if (item.isRemote()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
			else {
				String itemUrl = item.uri;
				if (itemUrl != null && itemUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Second step of setting a sound, after write-settings access. If storage permission is
	 * missing, it either asks for it directly or first shows a rationale dialog; the answer
	 * arrives in onRequestPermissionsResult under the same request code. If the permission is
	 * already held, the sound is set at once.
	 */
	private void requestStoragePermission(int requestCode, int param) {
		pendingRequestCode = requestCode;
		pendingPermissionType = param;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// The positive button reads the code from the field rather than
								// the argument, so it relies on the assignment at the top of this
								// method not being overwritten before the user answers.
								ActivityCompat.requestPermissions(Audio515569.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;

							default:
								pendingRequestCode = -1;
								pendingPermissionType = -1;
								break;
						}
					}
					},
					new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingPermissionType = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// A request code other than 1, 2 or 3 does nothing here, but the pending values are
			// still cleared.
			switch (requestCode) {
				case 1:
					setMediaAsSound(param, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setMediaAsSound(param, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setMediaAsSound(param, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionType = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved playlist file; the outcome arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. maxAgeMS is the greatest age of saved data the
	 * request will accept, such as one day, 86,400,000 ms, from onRestart.
	 */
	private void loadPlaylist(long maxAgeMS) {
		Intent intent = new Intent(this, Audio515569_PlaylistManager.class);
		intent.setAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515569_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(intent);
	}

	/**
	 * Fills in the track info from the lookup result and shows the track info
	 * dialog on the main thread.
	 * @param item
	 * @param info
	 */
	void showTrackInfo(final AudioItem item, final LookupResult info) {
		// Clearing the task and item first means the progress dialog's cancel listener finds no
		// task to cancel once results are in.
		metadataTask = null;
		pendingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String newline = System.getProperty("line.separator");

					// Without lookup data only the item title is shown; otherwise the song title
					// from the lookup is appended after a blank line, so title T and song S give
					// T, two line separators, then S, followed by a block of online status,
					// listener counts and bitrate.
					if (info == null || info == LookupResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						int descLength = info.getSongTitle().length();
						trackInfoTitle = (descLength > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
						String statusStr = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentStr = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakStr = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxStr = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitrateStr = getString(R.string.metadata_bitrate, info.bitrate);
						trackInfoShoutcast = statusStr + newline + currentStr + newline + peakStr + newline + maxStr + newline + bitrateStr;
					}
					// Artist, album and year are always blanked here, so onPrepareDialog hides
					// those three sections for this dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored rather than passed on
		// to playTrack.
		if (position < 0) return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Sets the shuffle mode on both the activity's and the service's playlists and stores it under
	 * PLAYLIST_MODE, where loadSavedShuffleMode reads it back. Turning shuffle on reshuffles the
	 * activity's list, and the service's list is shuffled too unless hasSameItems says it holds
	 * the activity's items, which were just shuffled. commit writes synchronously, so the
	 * preference is in place before the toast appears.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameItems(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the system write-settings screen opened by
	 * requestWriteSettingsPermission. If access is now granted and a request is pending, the flow
	 * continues with the storage-permission step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingPermissionType != -1) {
						requestStoragePermission(pendingRequestCode, pendingPermissionType);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingPermissionType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) return;
		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

			case R.id.pause:
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;

			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.indicator_shuffle:
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		boolean handled = true;
		if (index != -1) {
			int itemGroupId = item.getGroupId();
			if (itemGroupId == 6) {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Show the track info dialog
						pendingInfoItem = trackItem;
						showDialog(3);
					}
				}
			}
			else {
				switch (itemGroupId) {
					// Setting a sound needs write-settings access first and storage permission
					// second; each step records the pending request so the flow can resume after
					// the system screen or permission dialog returns.
					case 1:
						if (showRingtoneOption) {
							if (canWriteSettings()) {
								requestStoragePermission(1, index);
							}
							else {
								requestWriteSettingsPermission(1, index);
							}
						}
						break;

					case 2:
						if (showNotificationOption) {
							if (canWriteSettings()) {
								requestStoragePermission(2, index);
							}
							else {
								requestWriteSettingsPermission(2, index);
							}
						}
						break;

					case 3:
						if (showAlarmOption) {
							if (canWriteSettings()) {
								requestStoragePermission(3, index);
							}
							else {
								requestWriteSettingsPermission(3, index);
							}
						}
						break;

					case 4:
						if (showShareOption) {
							// Shares the chosen row's text, falling back to the app name when the
							// formatted text is empty; a missing item or playlist shows an error
							// toast and no share sheet.
							Intent shareIntent = null;
							if (playlist != null) {
								AudioItem currentItem = playlist.getItem(index);
								if (currentItem != null) {
									String nowPlaying = formatNowPlaying(currentItem);
									if (nowPlaying.length() == 0) {
										nowPlaying = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
									}
									shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
								}
								else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (shareIntent != null) {
								startActivity(shareIntent);
							}
						}
						break;

					case 11:
						// Downloads the track and plays it when the download is done. The play
						// intent carries the index, playlist id, manager prefix, optional title
						// and a PendingIntent that reloads the saved playlist; it is wrapped in
						// its own PendingIntent. Each PendingIntent gets a fresh request code from
						// IdGenerator, so the platform keeps them distinct instead of matching an
						// earlier one.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
								int reqCode = IdGenerator.next();
								Playlist savePlaylist = playlist;
								String title = currentItem.title;
								Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
								playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
								if (savePlaylist != null) {
									playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", savePlaylist.id);
								}
								playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515569_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
								}
								Intent loadIntent = Audio515569_PlaylistManager.createLoadIntent(this, "Audio515569_playlist.json");
								playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
								PendingIntent playerIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
								if (playerIntent != null) {
									if (audioCacheService != null) {
										audioCacheService.requestDownload(currentItem.uri, false, true, playerIntent);
									}
									else {
										Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", currentItem.uri);
										downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
										downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", playerIntent);
										startService(downloadIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					case 12:
						// Download only, without autoplay; live or non-cacheable items are
						// skipped, as in group 11.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isLive()) {
								if (audioCacheService == null) {
									Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", currentItem.uri);
									downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
								else {
									audioCacheService.download(currentItem.uri);
								}
							}
						}
						break;

					case 13:
						// Cancelling needs the bound cache service; there is no intent fallback
						// for this action.
						if (playlist != null && audioCacheService != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								audioCacheService.cancelDownload(currentItem.uri);
							}
						}
						break;

					case 14:
					case 15:
						playTrack(index);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;

					case 16:
						// Pause and stop apply only when the service is playing this list and the
						// index is valid; setAutoPlay(false) is called before the intent is sent.
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
						break;

					case 17:
						if (audioService != null && playlist != null) {
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
						break;

					case 18:
						// Restarting rewinds playback only when the service is on this list; the
						// cached size for the item is reset to 0 in both cases, and the rows are
						// redrawn when anything changed.
						if (audioService != null && playlist != null) {
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
								audioService.startIndex = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemSize(playlist.getUri(index), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(index), 0);
								changed = true;
							}
							// Update the adapter
							if (changed) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
						break;

					case 19:
						// Deleting goes through the bound cache service when present and otherwise
						// through a DELETE intent that starts it.
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								if (audioCacheService == null) {
									Intent deleteIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", currentItem.uri);
									startService(deleteIntent);
								}
								else {
									audioCacheService.deleteItem(currentItem.uri);
								}
							}
						}
						break;

					default:
						handled = super.onContextItemSelected(item);
						break;
				}
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio515569_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID (-1) makes the inflated controls keep the id defined in their own layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppHelper.getAppNameResId(this);
		}

		boolean retrievingItemInfo = false;
		if (savedInstanceState != null) {
			// These keys must match the ones written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null) {
				retrievingItemInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingPlayFirst = false;

		// While the manager is already loading or expanding, no new request is sent; the pending
		// result will still arrive through the receiver registered in onStart.
		if (Audio515569_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515569_track_types, R.array.Audio515569_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio515569_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515569_track_types, R.array.Audio515569_track_files);
			if (playlistExpandable) {
				// Try loading the playlist but if it fails we'll need to expand it
				refreshNeeded = true;
				// When the info dialog was open or being fetched, the load is sent a maximum age
				// of 0 instead of one day, 86,400,000 ms.
				long cacheWindow = showingTrackInfo || retrievingItemInfo ? 0 : 86400000;
				loadPlaylist(cacheWindow);
			}
			else {
				// Create playlist synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio515569/playlist_8";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio515569_track_files,
					R.array.Audio515569_track_titles,
					R.array.Audio515569_track_descriptions,
					R.array.Audio515569_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				playlist = resourceExpander.build();
				refreshList();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdSettings.Position.CONTENT);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				dialog = pdialog;
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			case 2:
				LayoutInflater i = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = i.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				AlertDialog alert = builder
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
					.create();
				dialog = alert;
				break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout, AdSettings.Position.CONTENT);
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingInfoItem = null;
		audioService = null;
		if (progressTicker != null) {
			progressTicker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();
		String msg;

		switch (itemId) {
			case R.id.share:
				msg = "";
				String shareText;
				if (audioService != null && audioService.hasTrack()) {
					String albumTitle = audioService.getNowPlayingText();
					if (albumTitle != null && albumTitle.length() > 0 && !albumTitle.equals(getString(R.string.no_track))) {
						msg = getString(R.string.listening_to, albumTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (msg.length() > 0) {
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					msg = formatNowPlaying(currentItem);
				}
				if (msg.length() == 0) {
					msg = getString(R.string.listening_to, AppHelper.getAppName(this, accentColor));
				}
				shareText = msg;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					handled = true;
				}
				break;

		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					// Show the track info
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted because the new text has not been laid out
								// yet, so an immediate scrollTo would be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				final AudioItem item = pendingInfoItem;
				if (item != null) {
					// Live items get a network lookup unless their URI equals lastBadHtml, in
					// which case the dialog goes straight to basic info through showTrackInfo with
					// an empty result.
					if (item.type.isLive()) {
						if (isNewBadHtml(item.uri)) {
							pendingInfoItem = item;
							String[] url = new String[]{item.uri};
							ListLookup.Callback listener = new Audio515569_LookupCallback(this, item);
							ListLookup task = new ListLookup(listener);
							metadataTask = task;
							task.execute(url);
						}
						else {
							showTrackInfo(item, LookupResult.empty());
						}
					}
					else {
						pendingInfoItem = item;
						TrackInfoListener listener = new Audio515569_TrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetMetadataTask tmdTask = new AssetMetadataTask(listener);
							metadataTask = tmdTask;
							try {
								String fileName = item.uri;
								// Asset items are stored under the playlist folder, so with folder
								// F and uri U the asset opened is F/U; a missing asset raises
								// IOException, and the basic-info runnable is posted in place of
								// the lookup.
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
									fileName = playlist.folder + "/" + fileName;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(fileName);
								tmdTask.execute(new AssetFileDescriptor[]{assetFd});
							}
							catch (IOException ex) {
								ex.printStackTrace();
								metadataTask = null;
								pendingInfoItem = null;
								if (handler != null) {
									handler.post(new Audio515569_BasicTrackInfoRunnable(this, item));
								}
							}
						}
						else {
							FileMetadataTask fmdTask = new FileMetadataTask(listener);
							metadataTask = fmdTask;
							String[] files = new String[]{item.uri};
							fmdTask.execute(files);
						}
					}
				}
				else {
					// With no pending item the progress dialog is removed on a later pass of the
					// main thread rather than while it is being prepared.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode currentMode = getShuffleMode();
				int subId = (currentMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem subItem = shuffleMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode currentMode = getRepeatMode();
				int subId = R.id.repeat_mode_off;
				switch (currentMode) {
					case ONE_TRACK:
						subId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						subId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}

				MenuItem subItem = repeatMenu.findItem(subId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMediaAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515569_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		updateSeekBarAndControls();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio515569_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these makes setTrackTitle and updateSeekBarAndControls look the views up again
		// instead of writing to ones held from before.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int controlColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * SHUFFLE keeps the current drawable in the primary color; SEQUENTIAL and any other value use
	 * the plain shuffle drawable in the secondary color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;

				case SHUFFLE:
					color = primaryColor;
					break;

				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the icon, stores it
	 * under REPEAT_MODE and optionally shows a toast; the preference is what getRepeatMode reads
	 * first.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Maps a RingtoneManager sound type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				stringId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * OFF shows the repeat drawable in the secondary color, ONE_TRACK the repeat-one drawable in
	 * the primary color and ALL_TRACKS the repeat drawable in the primary color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;

				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;

				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;

				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Asks the user to allow system settings changes; on OK it opens the system write-settings
	 * screen for this package, and the return is handled under request code 50 in
	 * onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int param) {
		pendingRequestCode = requestCode;
		pendingPermissionType = param;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;

					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
						startActivityForResult(intent, 50);
						break;

					default:
						pendingRequestCode = -1;
						pendingPermissionType = -1;
						break;
				}
			}
			},
			new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingPermissionType = -1;
			}
		});
	}

	/**
	 * Write-settings access is a runtime grant only from Android M on, so earlier versions always
	 * report true.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument;
	 * dismissing by back or outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String confirmMessage, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		dialogBuilder.setMessage(confirmMessage);
		dialogBuilder.setPositiveButton(android.R.string.ok, listener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, listener);
		dialogBuilder.setOnCancelListener(cancelListener);
		dialog = dialogBuilder.create();
		dialog.show();
	}

	/**
	 * Sends the chosen track to SetRingtoneService only after checking that external storage is
	 * mounted, a playlist exists, the index is valid, the item is not a live stream and, for
	 * ringtones, the device has a phone; each failed check shows a toast and stops.
	 */
	private void setMediaAsSound(int source, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(source) ? playlist.getItem(source) : null;
				if (selectedItem == null) {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					return;
				}
				else if (selectedItem.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", selectedItem);
					intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	/**
	 * Also stores the text in statusText, which the receivers and updateSeekBarAndControls compare
	 * against the no-track string.
	 */
	private void setTrackTitle(String msg) {
		statusText = msg;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(msg);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while playing this screen's playlist; in every other case exactly
		// the play button is visible.
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void resetSeekBarAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * scroll position. With a bound service it may start playback: the AutoPlayTrack index when
	 * set, otherwise track 0 only if pendingPlayFirst. The condition reads as stopped, or paused
	 * on a different list, because && binds tighter than ||, so a paused service on this same list
	 * is not restarted.
	 */
	private void refreshList() {
		if (recyclerView == null) return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515569));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!pendingPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			pendingPlayFirst = false;
		}
	}

	/**
	 * Shared preferences that hold the shuffle and repeat modes, separate from the per-activity
	 * preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * loadSavedRepeatMode supplies OFF as its default, so the playlist and service fallbacks are
	 * reached only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			mode = (playlist != null) ? playlist.repeatMode : ((audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			mode = (playlist != null) ? playlist.shuffleMode : ((audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
		}
		return mode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		final String REPEAT_MODE = "REPEAT_MODE";
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			// valueOf throws if the stored name no longer matches a RepeatMode constant.
			String modeStr = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		final String PLAYLIST_MODE = "PLAYLIST_MODE";
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			String modeStr = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return mode;
	}

	/**
	 * Reads the row saved by saveListPosition; 0, the first row, when nothing is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		int listIndex;
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example an empty list, and is stored as row 0.
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Starts a rebuild of the playlist from the resource arrays by the manager service. A playlist
	 * carrying the folder and the current modes is placed in the manager's static slot before the
	 * service starts, the manager is asked to save after expanding, and the spinner is shown until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515569_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio515569/playlist_8";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Playlist wizardList = expander.build();
		Audio515569_PlaylistManager.setCurrentPlaylist(wizardList);

		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515569_track_files);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515569_track_titles);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515569_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515569_track_types);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515569_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * True only when both the service and a playlist exist and isSamePlaylist says the service is
	 * playing this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * If the menu item does not exist yet, only the request is remembered, and onCreateOptionsMenu
	 * shows the spinner later.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshPending = false;
		}
		else {
			refreshPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshPending = false;
	}

	/**
	 * Looks the seek bar up again on every call, since onStop clears it. When the service is on
	 * this list, the bar's maximum becomes the track duration, the position and total time are
	 * shown, the title is taken from the service if none is set, and a one-second progress update
	 * is scheduled while playing. Otherwise the controls are disabled and reset to 0:00 and the
	 * no-track title.
	 */
	private void updateSeekBarAndControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int trackDuration = audioService.getDuration();
					seekBar.setMax(trackDuration);

					if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
						String newTitle = audioService.getNowPlayingText();
						setTrackTitle(newTitle);
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						String currentTime = "0:00";
						seekBar.setProgress(0);
						setCurrentTimeText(currentTime);
					}
					// A duration of -1 from the service is shown as 0:00 instead of being
					// formatted.
					position = audioService.getDuration();
					String durationText = "0:00";
					if (position != -1) {
						durationText = TimeFormatter.format(position);
					}
					setTotalTimeText(durationText);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only changes made by the user's finger seek the service, so setProgress calls
				// from broadcasts and the updater do not loop back into seeks.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							// Update the time text
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist goes to the manager through its static slot, which must be set before the SAVE
	 * intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(this, Audio515569_PlaylistManager.class);
		intent.setAction("com.mivorio.dev546104.app954432.Audio515569.PlaylistManager.action.SAVE");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515569_playlist.json");
		Audio515569_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops the blinking of the current time and shows it again.
	 */
	private void resetTitleBlink() {
		// Does nothing until the current-time view has been looked up, since only then can it have
		// been hidden.
		if (progressTicker != null && currentTimeView != null) {
			progressTicker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A null URL counts as not new, so no lookup starts for items without a URI.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	// Hands the freshly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service playlist is the same object as this screen's current one, or the service
		// has none, the new playlist is handed over unchanged. If it is a different list, nothing
		// is handed over. Otherwise the current index is found by item, then by URI: with the
		// service on X at index 4 and X at index 6 in the new list, the new list is set to index
		// 6. The service's player state is copied in either handover case.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !servicePlaylist.getItem(currentIndex).matches(audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * A primary color of -1 is taken from the toolbar theme; the secondary color is the theme's
	 * accent derived from the primary, or the primary itself when no theme resolves. The playback
	 * buttons and time labels get the primary color and the shuffle and repeat indicators the
	 * secondary one.
	 */
	private void applyToolbarColors(int primary) {
		if (primary == -1) {
			int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primary = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeId));
				primaryColor = primary;
			}
		}
		else {
			primaryColor = primary;
		}

		secondaryColor = primaryColor;
		int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, themeId), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * On connection the controls are refreshed and the service's playlist is reconciled: an empty
	 * service gets this screen's playlist, and a service already on this list makes the screen
	 * adopt the service's instance so both share one current index. A pending auto-play track or
	 * play-first request is then carried out once.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBarAndControls();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressTicker != null) {
						progressTicker.start();
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Start the playlist
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (playlistAdapter != null) {
						playlistAdapter.setPlaylist(servicePlaylist);
					}
				}

				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					// Same rule as refreshList: play when stopped, or when paused on a different
					// list.
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					pendingPlayFirst = false;
				}
				else if (pendingPlayFirst) {
					playTrack(0);
					pendingPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only serviceBound is cleared; audioService stays set until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Points the cache service at its data file and queues a load of this screen's cache
			// file as soon as it connects.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.queueLoad("Audio515569_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheServiceClient = null;
		}
	};

	/**
	 * Moves the playlist to the index, then plays only if the adapter has an item there and the
	 * service is bound. The play intent is also used to bind when no binding exists; otherwise the
	 * controls are refreshed at once. The cached title view is dropped so the next title update
	 * looks it up again.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
				startService(playIntent);
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBarAndControls();
				}
			}
		}
	}

	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service, so only a reported
		// PHONE_TYPE_NONE hides the ringtone entry and blocks setting a ringtone.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Posts itself again one second later while the service reports playing, so updates stop by
	 * themselves on pause or stop; a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			String currentTime;
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						currentTime = TimeFormatter.format(position);
						setCurrentTimeText(currentTime);
					}
					else {
						currentTime = "0:00";
						seekBar.setProgress(position);
						setCurrentTimeText(currentTime);
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
}
