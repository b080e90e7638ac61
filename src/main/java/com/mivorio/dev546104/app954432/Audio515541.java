/*
 * Android activity that lists one audio playlist in a RecyclerView and drives a bound AudioService
 * through start-service intents for play, pause, stop, previous, next and seek. It keeps its
 * controls in step by listening for the service's local broadcasts. The playlist is built straight
 * from resource arrays and an asset folder, or, when it is expandable, loaded or expanded by a
 * playlist manager service that reports back by broadcast; the activity then swaps in the new list
 * and hands it to the audio service. Shuffle and repeat modes are stored in shared preferences and
 * applied to both the local and the service playlists. onStart binds the service and registers the
 * receivers, and onStop undoes both, so code that touches audioService checks it first.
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
 * Implements the control-button click listener and the adapter's row-click and context-menu
 * callbacks. refreshList passes the activity three times to the PlaylistAdapter constructor, so
 * row taps arrive in onItemClick and long presses in onCreateContextMenu(menu, position).
 */
public class Audio515541 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	/**
	 * Asset folder used as Playlist.folder whenever a playlist is built here. onPrepareDialog puts
	 * this folder in front of an asset item's URI before opening it.
	 */
	private static final String PLAYLIST_ASSET_FOLDER = "Audio515541/playlist_2";

	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static ParentReachabilityChecker parentChecker =
			new ParentReachabilityChecker();

	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled again in onPrepareDialog each time
	 * that dialog is shown. onSaveInstanceState reads its scroll view's offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the track info text; it is saved in the bundle and applied in a posted
	 * scrollTo, so the dialog reopens at the same place after rotation.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the five optional track info sections. showTrackInfo sets it, the bundle keeps it
	 * across recreation, and an empty or null value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means not yet resolved; onCreate fills it with the app name resource, which the share
	 * fallbacks use.
	 */
	int defaultTitleRes = -1;		// resource id for the default title

	/**
	 * Ringtone request code (1, 2 or 3) and track row kept across permission prompts and the
	 * settings screen. -1 in either field means nothing is pending, and onActivityResult resumes
	 * only when both are set.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the playlist comes from the playlist manager (load or expand). It is restored from
	 * the bundle and gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private int displayRotation = -1;
	/**
	 * Toolbar swatch colour, which is also applied to the music controls bar background.
	 */
	private int toolbarColor;

	private AudioService audioService;
	/**
	 * When true, the first of onServiceConnected or refreshList that finds both a playlist and a
	 * service starts track 0 and clears the flag.
	 */
	private boolean startPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
	 * reset to -1 after one attempt so it fires only once.
	 */
	private int autoPlayTrack = -1;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tints for the controls; applyThemeColors replaces these defaults with theme colours, and the
	 * indicators switch between them by mode.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound is true between onServiceConnected and unbinding. serviceBinding marks a bind
	 * request whose connection has not arrived yet, so onStart does not bind twice and onStop
	 * still unbinds it.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
	 * cleared again in onPause.
	 */
	private boolean configChanging;		// True on screen rotate
	private MenuItem refreshItem;
	/**
	 * refreshSpinning remembers a refresh-spinner request made before the menu item existed.
	 * refreshNeeded decides whether onCreateOptionsMenu keeps the refresh item at all. Both are
	 * saved in the bundle.
	 */
	private boolean refreshSpinning;
	private boolean refreshNeeded;
	/**
	 * Feature switches for the context menu entries and for showing the share item on the action
	 * bar.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareOnActionBar = true;
	/**
	 * Next visibility for the blinking current-time label; the blinker flips it on each tick.
	 */
	private boolean timeVisible = false;

	/**
	 * Created during activity construction on the main thread, so the runnables posted to it
	 * (dialogs, toasts, track info) run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * URL last recorded as failing a live-stream lookup; isNewBadUrl compares against it so known
	 * bad streams skip the network lookup. It is saved under the bundle key used in
	 * onSaveInstanceState.
	 */
	volatile String lastBadUrl;

	/**
	 * True while the track info dialog is meant to be visible. The dialog's OK and cancel
	 * listeners clear it, and onCreate uses it to pick a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose track info is being fetched. Context menu group 6 sets it before showing dialog
	 * 3; it is parcelled into the bundle so a rotation mid-lookup reopens the info flow.
	 */
	AudioItem pendingItem;

	/**
	 * Running metadata task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it with interruption.
	 */
	MetadataTask pendingTask;

	/**
	 * Set by cacheConnection when the cache service connects. Cache actions use it directly when
	 * present and fall back to sending intents to AudioCacheService when it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheServiceBinding cachedItem;

	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;

	private boolean cacheBound;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
	 * across recreation and compared with the no_track string to decide whether to overwrite or
	 * clear the title.
	 */
	private String statusText;

	//----------------------------------------------------------------------------------------------
	//  Current time blinking
	//----------------------------------------------------------------------------------------------

	private Blinker progressTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			// The blinker runs this repeatedly. Each run applies the stored visibility and then
			// inverts it, so the label alternates between visible and invisible while paused;
			// stopTimeBlink stops the ticks and forces it visible again.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	//----------------------------------------------------------------------------------------------
	//  Service management
	//----------------------------------------------------------------------------------------------

	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder is a ServiceBinder whose serviceReference yields the AudioService. The
		// controls are refreshed first, then the playlists are reconciled, then any pending
		// auto-play is started, and finally the shuffle and repeat indicators are redrawn.
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder) rawBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			updatePlayerUi();

			// Paused on this playlist: start blinking the current time, the same as on a Paused
			// state broadcast.
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (progressTimer != null) {
					progressTimer.start();
				}
			}

			// A service with no playlist or an empty one gets ours, so the first play request has
			// something to index into.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service is not initialized, so set it
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(/*preparingOnly*/false);
				} else {
					// Service playlist is available
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(/*preparingOnly*/false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// Plays the requested track only when the service is stopped, or paused on a
				// different list, so launching the activity does not restart a track already
				// playing. Example: autoPlayTrack 2 with the service paused on this same list
				// leaves it paused, and autoPlayTrack still becomes -1.
				if (autoPlayTrack >= 0) {
					boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPending = false;
				} else if (startPending) {
					playTrack(0);
					startPending = false;
				}
			}

			// Redrawn after the service is known, because the mode lookups fall back on the
			// service's modes when no stored mode is available.
			updateShuffleIndicator(currentShuffleMode());
			updateRepeatIndicator(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			ServiceBinder binder = (ServiceBinder)rawBinder;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.queueLoad("Audio515541_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cachedItem = null;
		}
	};

	//----------------------------------------------------------------------------------------------
	//  Lifecycle
	//----------------------------------------------------------------------------------------------

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio515541_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared static checker, so each instance answers the same way for the
		// same context.
		return parentChecker.isReachable(this, "material");
	}

	private static String getEventName() {
		// Lower-cases "Audio" and appends "_event", giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls and list, restores saved state, then chooses how the playlist is
		// obtained, before applying volume, ads and theme colours.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio515541_activity_title);

		// Inflates the music controls into the stub. NO_ID keeps the inflated root's own layout id
		// instead of replacing it, and if inflation returns nothing the stub is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
		// on every state change.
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

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.next);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (b != null) {
			b.setOnClickListener(this);
		}

		// Used without a null check here and in several later methods, so audio_main must provide
		// R.id.recycler. Fixed size lets RecyclerView skip relayout of itself when only the rows
		// change.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleRes == -1) {
			defaultTitleRes = AppHelper.getAppNameResId(this);
		}

		// A pendingItem in the bundle means a track info lookup was under way, which counts as
		// showing info; that forces the expandable playlist load below to use a max age of 0.
		boolean showingInfo = false;
		if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restored status text is shown right away so the title survives rotation before the
			// service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPending = false;
		// If the manager is idle, the source is decided now: an expandable playlist is requested
		// from the manager, which answers by broadcast, and a fixed one is built from the four
		// resource arrays and shown at once. If the manager is busy, its pending broadcast will
		// supply the list.
		if (!Audio515541_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio515541_track_types, R.array.Audio515541_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Max age passed to the manager: 86400000 ms, i.e. 24 hours, normally, and 0 while
				// track info is showing.
				long expirationMillis = 86400000L;
				if (showingTrackInfo || showingInfo) {
					expirationMillis = 0;
				}
				loadPlaylist(expirationMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = PLAYLIST_ASSET_FOLDER;
				// Built from files, titles, descriptions and types arrays under the asset folder,
				// with the stored shuffle and repeat modes and this class name, so the service can
				// tell lists apart.
				Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio515541_track_files,
						R.array.Audio515541_track_titles,
						R.array.Audio515541_track_descriptions,
						R.array.Audio515541_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = currentShuffleMode();
				loaded.repeatMode = currentRepeatMode();
				loaded.className = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// Only a fresh start recomputes expandability; after recreation the value restored
			// from the bundle is kept. The spinner is shown only when the busy manager is
			// expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio515541_track_types, R.array.Audio515541_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio515541_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int toolbarTextColor) {
		// -1 means no swatch was found, so the controls bar keeps its background and only the
		// tints are recomputed.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(toolbarTextColor);
	}

	private void applyThemeColors(int toolbarTextColor) {
		// With -1 the active colour becomes the toolbar theme's primary colour, or stays unchanged
		// if no theme resolves. The inactive colour is the theme accent, with the active colour as
		// fallback. Play, pause, prev, next and the time texts use the active colour; shuffle and
		// repeat start inactive until their indicators are updated.
		if (toolbarTextColor == -1) {
			int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				toolbarTextColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeRes));
				activeColor = toolbarTextColor;
			}
		} else {
			activeColor = toolbarTextColor;
		}

		inactiveColor = activeColor;
		int themeRes = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, themeRes), activeColor);
		}

		ImageView iv = (ImageView)findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}

		iv = (ImageView)findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(activeColor);
		}
	}

	private void loadPlaylist(long expirationMillis) {
		// Asks the manager to load the saved JSON playlist if it is younger than expirationMillis.
		// The answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
		// triggers expandPlaylist.
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.action.LOAD", null,
				this, Audio515541_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515541_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);

		startService(intent);
	}

	private void expandPlaylist() {
		// The expander handed to the manager carries only the folder, source, modes and class
		// name; the resource array ids travel in the intent extras. SAVE_AFTER_EXPANDING asks for
		// the result to be written to the same JSON file. The spinner shown here is hidden on
		// PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio515541_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = PLAYLIST_ASSET_FOLDER;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = currentRepeatMode();
		expander.className = getClass().getName();
		Audio515541_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio515541_track_files);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio515541_track_titles);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio515541_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio515541_track_types);

		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515541_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshAction();
	}

	private void refreshList() {
		// Creates the adapter on first use and afterwards only swaps its playlist. It then
		// restores the saved scroll position and starts any pending playback.
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this,
					this, this, playlist, R.layout.audio_list_row_audio515541));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Start any pending playback once both the playlist and the service are available.
		if (playlist != null && audioService != null) {
			// Same rule as in onServiceConnected: the requested track plays only if the service is
			// stopped or paused on another list. The request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPending) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// Nothing is pending, so the method returns without touching startPending.
				return;
			}

			startPending = false;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or missing title shows a placeholder instead of a blank
						// heading.
						if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
							titleText.setText(getString(R.string.track_has_no_title));
						} else {
							titleText.setText(trackInfoTitle);
						}
					}

					// Heading, divider and text of each section are shown or hidden together, so
					// an empty artist leaves no stray heading. Album, year, stream and description
					// below follow the same pattern.
					View v1 = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					v1 = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (v1 != null) {
							v1.setVisibility(View.VISIBLE);
						}
						if (v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// The scroll is posted so it runs after the new description text is
							// laid out; scrolling before layout may not reach the saved offset.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (v1 != null) {
							v1.setVisibility(View.GONE);
						}
						if (v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Live streams get a network lookup on their URI unless it equals lastBadUrl. Asset
			// items are read through an asset file descriptor, and every other item through its
			// URI. The chosen task is stored in pendingTask so the progress dialog can cancel it.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
					if (isNewBadUrl(item.uri)) {
						pendingItem = item;
						ListLookup.Callback callback = new Audio515541_LookupCallback(this, item);

						ListLookup task = new ListLookup(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// Known bad URL, show only the basic information
						showTrackInfo(item, LookupResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback = new Audio515541_TrackInfoListener(this, item);

					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(callback);
						pendingTask = task;
						try {
							String filePath = item.uri;
							String fileFolder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder plus the URI. Example: folder
							// "Audio515541/playlist_2" and URI "a.mp3" open
							// "Audio515541/playlist_2/a.mp3"; a null or empty folder uses the URI
							// alone.
							if (fileFolder != null && !"".equals(fileFolder)) {
								filePath = fileFolder + "/" + filePath;
							}
							AssetFileDescriptor afd = getAssets().openFd(filePath);
							task.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							// The asset could not be opened, so the pending state is cleared and
							// basic info is posted instead of leaving the spinner up.
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Audio515541_BasicTrackInfoRunnable(this, item));
							}
						}
					} else {
						FileMetadataTask task = new FileMetadataTask(callback);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// No item was recorded, so the user gets an error toast instead of an endless
				// spinner.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(Audio515541.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final LookupResult result) {
		// Pending state is cleared before posting, so a later cancel of the progress dialog has no
		// finished task to cancel. The UI work is posted to the handler because the lookup
		// callbacks may not arrive on the main thread. It closes dialog 3, fills the trackInfo
		// fields and shows dialog 2.
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Without lookup data only the item title is shown. Otherwise the title is
					// followed by two line breaks and the stream's song title, and the stream
					// section lists status, current and unique listeners, peak, max and bitrate,
					// one per line.
					if (result == null || result == LookupResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						String nl = System.getProperty("line.separator");
						trackInfoTitle = "";
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle += item.title + nl + nl + result.getSongTitle();
						} else {
							trackInfoTitle += item.title;
						}

						trackInfoShoutcast = "";
						// Status 0 is reported as offline and any other value as online.
						int status = (result.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online);
						trackInfoShoutcast += getString(status) + nl;
						trackInfoShoutcast += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + nl;
						trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					}

					// Artist, album and year are blanked because this path has no tag data. The
					// description comes from the playlist item, and the scroll restarts at the
					// top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewBadUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can refill it. The
			// dialog is cached by id, and both OK and cancel clear showingTrackInfo so it is not
			// restored after rotation.
			case 2: {
				View v = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				trackInfoView = v;
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setView(v)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				// Indeterminate spinner shown during a lookup. Cancelling it interrupts the
				// pending task and removes the dialog so the next showDialog(3) builds a fresh
				// one.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	private boolean isNewBadUrl(String url) {
		// True only for a non-null URL that differs from lastBadUrl. Example: with lastBadUrl
		// null, any non-null URL counts as new, and a null URL is never new.
		return (url != null && !url.equals(lastBadUrl));
	}

	//----------------------------------------------------------------------------------------------
	//  Ringtone management
	//----------------------------------------------------------------------------------------------

	private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
		// The request is stored first so the permission callbacks can finish it later. Without
		// storage permission it either explains first (OK requests, cancel or back clears the
		// request) or requests directly with the same code, and the result arrives in
		// onRequestPermissionsResult. With permission it sets the sound immediately and clears the
		// pending state.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = ContextCompat.checkSelfPermission(this, permission);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is used when the system reports the user has already declined
			// once.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				int messageRes = R.string.file_save_permission_request;
				String message = getString(messageRes);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (i) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio515541.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}

		// Request codes map 1 to ringtone, 2 to notification and 3 to alarm; the same mapping is
		// used in onRequestPermissionsResult.
		switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private static boolean isExternalStorageMounted() {
		// Only a fully mounted, writable state counts; a read-only mount has a different state
		// string and returns false.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isPhoneCapable() {
		// Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE rules it
		// out.
		boolean result = true;
		TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (phoneManager != null) {
			if (phoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}

		return result;
	}

	private boolean canWriteSettings() {
		// Before API 23 no runtime write-settings grant exists, so it returns true; from API 23 it
		// asks Settings.System.canWrite.
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}

	private void requestWriteSettings(final int requestCode, final int trackIndex) {
		// OK opens the system write-settings screen for this package with request code 50, and
		// onActivityResult resumes the stored request when the user returns. Negative, other
		// buttons and cancel all clear it.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int messageRes = R.string.write_settings_permission_request;
		String message = getString(messageRes);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				switch (i) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri uri = Uri.parse("package:com.mivorio.dev546104.app954432");
						intent.setData(uri);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the return from the write-settings screen. If the grant is now present and a
		// request is stored, the storage permission step continues; otherwise the request is
		// dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStorageAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons; it tells them apart by the button constant it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Checks run in order: mounted storage, a playlist, a valid index, not a live stream, and for
	 * ringtones a phone-capable device. Each failure shows a toast and stops. The item, folder and
	 * sound type then go to SetRingtoneService, which does the work outside the activity.
	 */
	private void setAsSound(int trackIndex, int type) {
		// Check for external storage
		if (!isExternalStorageMounted()) {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem = null;

			if (playlist.isValidIndex(trackIndex)) {
				selectedItem = playlist.getItem(trackIndex);
			}

			if (selectedItem != null) {
				// Check for live stream
				if (selectedItem.type.isLive()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}

				// Devices without phone capability can not set a ringtone
				if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", selectedItem);
				intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundTypeName(int type) {
		// Accepts only the three RingtoneManager types used by setAsSound's callers; any other
		// value throws IllegalArgumentException.
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(id);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		// Codes 1 to 3 set the matching sound for the stored track when the first result is
		// granted. An empty result array, as with an interrupted request, counts as denied. Other
		// codes go to the superclass, and the pending request is cleared in every case.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			} case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			} default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	//----------------------------------------------------------------------------------------------
	//  UI support
	//----------------------------------------------------------------------------------------------

	private void restoreScrollPosition() {
		// Reads the row index saved by saveScrollPosition from this activity's private
		// preferences, defaulting to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible (for example an empty list), so 0 is stored. The
			// playlist's player state and current index are saved with it, and commit writes
			// synchronously before the activity leaves the foreground.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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

	private void showRefreshAction() {
		// Without a menu item yet, the request is remembered in refreshSpinning and applied by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even if the view is missing, so the text still reaches the bundle.
		// The view is looked up lazily because onStop and playTrack null it.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	private void updatePlayerUi() {
		// The seek bar is looked up again on each call because onStop nulls the field. If the
		// service is absent or on another list, the controls reset to 0:00, "no track" and
		// stopped. Otherwise they mirror the service's track, position and duration.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				// No service is bound or the service is not playing this playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none is shown or
					// it still reads "no track", so a title set by a broadcast is not overwritten.
					if (titleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from the service means no position yet, so the bar and label show zero; a
					// duration of -1 likewise shows "0:00".
					final int posn = audioService.getPosition();
					if (posn != -1) {
						seekBar.setProgress(posn);
						String timeStr = TimeFormatter.format(posn);
						setCurrentTime(timeStr);
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					final int duration = audioService.getDuration();
					String durationTime = "0:00";
					if (duration != -1) {
						durationTime = TimeFormatter.format(duration);
					}
					setTotalTime(durationTime);

					// While playing, progressRunnable is scheduled one second out and keeps
					// rescheduling itself.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// No action
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// No action
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
												  boolean fromUser) {
						// Only user drags seek, so setProgress calls from the one-second updater
						// do not feed back into seekTo. The label follows the drag even when the
						// service plays another list, but the seek is sent only for this playlist.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}

							String tt = TimeFormatter.format(progress);
							setCurrentTime(tt);
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playing and the service holds this playlist; otherwise
		// play shows. One of the two is visible at a time.
		boolean wasPlaying = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (wasPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (wasPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Copies the service position into the bar and label, showing 0:00 when it is -1. It
			// reposts itself every 1000 ms only while the service reports playing, so the updates
			// stop once playback stops or pauses.
			if (audioService != null) {
				if (seekBar != null) {
					int posn = audioService.getPosition();
					if (posn != -1) {
						seekBar.setProgress(posn);
						String timeStr = TimeFormatter.format(posn);
						setCurrentTime(timeStr);
					} else {
						seekBar.setProgress(posn);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	private void stopTimeBlink() {
		// Forces the label visible after stopping, so a blink does not leave it hidden.
		if (progressTimer != null && currentTimeView != null) {
			progressTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void playTrack(int position) {
		// The adapter row at the position supplies the item. Nothing is sent unless both the item
		// and the service exist. The service gets our playlist and a play intent with TRACK_INDEX;
		// the title view is dropped so the next title lookup finds it fresh. An unbound activity
		// binds with the same intent, and the connection callback refreshes the UI.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(position) : null);

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(/*preparingOnly*/false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
			startService(intent);

			titleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//  Life-cycle implementation
	//----------------------------------------------------------------------------------------------

	@Override
	public void onStart() {
		// Rereads the player type, binds to AudioService with the START action unless a bind is
		// done or under way, registers the three local receivers, and refreshes the controls. The
		// receivers are nulled in onStop, so each start registers them once.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			// Attempt to bind to service
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The null check keeps a receiver from being registered twice. LocalBroadcastManager
		// delivers only broadcasts sent within this app's process.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and player state are saved on every pause, so a restart or
		// recreation returns to the same rows.
		saveScrollPosition();
		configChanging = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving or expanding, so a
		// save request does not overlap with one of those.
		if (playlistExpandable && !Audio515541_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding also when only a bind was requested withdraws the pending connection. Both
		// flags are cleared so onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped here and looked up again by updatePlayerUi and
		// setTrackTitle after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys match the ones onCreate reads. The info dialog's scroll offset is captured only
		// while that dialog is showing; otherwise the last stored offset is written.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Called by the framework during a configuration change, which marks the rotation until
		// the next onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// An unfinished metadata task is cancelled so its callback cannot post into a destroyed
		// activity. The service reference is dropped and the blinker stopped.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;

		audioService = null;
		if (progressTimer != null) {
			progressTimer.stop();
		}

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the action bar with its icon when enabled, and removed
		// from the menu otherwise.
		if (shareOnActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A spin requested before the menu
		// existed is applied now that the item can be expanded.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Repeat items count as handled only with a playlist. The shuffle items apply the mode but
		// are not marked handled, so they also reach the superclass. Refresh saves the scroll
		// position before expanding, since the rebuilt list restores it.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			} case R.id.share: {
				// Share text prefers the service's now-playing text, followed by a space and the
				// item URI for remote items. Without a service track it describes the playlist's
				// current item. If the text is still empty, the listening_to string is formatted
				// with the app name.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					// The track is available so we can add metadata
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						text += getString(R.string.listening_to, title);
					}

					AudioItem playingItem = audioService.getCurrentItem();
					if (playingItem != null && playingItem.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += playingItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem selectedItem = playlist.getCurrentItem();
						text += describeItem(selectedItem);
					}
				}

				String title = "";
				if (text.length() == 0) {
					title = AppHelper.getAppName(this, defaultTitleRes);
					text += getString(R.string.listening_to, title);
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
				handled = true;
				break;
			} default: {
				// Nothing handled so allow the parent to handle it
			}
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored modes. Any shuffle mode other than
		// SEQUENTIAL checks "on", and repeat starts from "off" before the switch picks the
		// matching entry.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode mode = currentShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				MenuItem subitem = sub.findItem(itemId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode repeatMode = currentRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						repeatId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatId = R.id.repeat_mode_all;
						break;
				}

				MenuItem subitem = sub.findItem(repeatId);
				if (subitem != null) {
					subitem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, int position) {
		// The group id encodes the action and the item id encodes the row position;
		// onContextItemSelected decodes them. The info entry needs a non-null item, and the
		// ringtone entry also needs a phone-capable device.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneCapable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Item id -1 carries no row, so it goes to the superclass. Every group handled below
		// returns true.
		int position = item.getItemId();

		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		switch (groupId) {
			// Download, then play: a PendingIntent to AudioService PLAY carries the track index,
			// playlist id, manager prefix and title, plus a nested PendingIntent that reloads the
			// playlist JSON. Each gets a fresh IdGenerator request code so it is not matched to an
			// existing PendingIntent with old extras. The bound cache service receives it
			// directly; otherwise it goes in a DOWNLOAD intent with AUTOPLAY true.
			case 11:
				// Download and play when ready
				if (playlist != null) {
					// Only cacheable, non-live items are downloaded; others are ignored silently.
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() &&
							!audioItem.type.isLive()) {
						int itemNumber = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent serviceIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
						serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX",
								Audio515541_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
						}
						Intent loadIntent = Audio515541_PlaylistManager.createLoadIntent(this, "Audio515541_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(),
										loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, itemNumber,
								serviceIntent, 0);
						if (intent != null) {
							if (audioCacheService != null) {
								audioCacheService.requestDownload(audioItem.uri, false, true, intent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", intent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: {
				// Download without playing
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null &&
							audioItem.isCacheable() &&
							!audioItem.type.isLive()) {
						Intent cacheIntent = null;
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
						} else {
							cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}
				break;
			} case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Ringtone, notification and alarm share one flow: ask for write-settings first if
			// missing, then go to the storage permission step with the matching request code 1, 2
			// or 3.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(1, position);
					} else {
						requestWriteSettings(1, position);
					}
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(2, position);
					} else {
						requestWriteSettings(2, position);
					}
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(3, position);
					} else {
						requestWriteSettings(3, position);
					}
				}
				break;
			case 4:
				// Shares the tapped row's description, with toasts for a missing item or playlist.
				if (shareEnabled) {
					Intent sendIntent = null;

					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(position);
						if (shareItem != null) {
							String text = describeItem(shareItem);

							// Provide a default message if there is no selection data
							if (text.length() == 0) {
								String appName = AppHelper.getAppName(this, defaultTitleRes);
								text += getString(R.string.listening_to, appName);
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					// The local variable shadows the field, hence this.pendingItem. showDialog(3)
					// then runs onPrepareDialog, which starts the lookup for it.
					AudioItem pendingItem = playlist.getItem(position);
					if (pendingItem != null) {
						this.pendingItem = pendingItem;
						showDialog(3);
					}
				}
				break;
			case 14:
			case 15: {
				// User has requested to view this item so start
				// playing.
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			} case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 16: {
				// Pause and stop act only when the row is the service's current item in the same
				// playlist; other rows leave playback untouched.
				if (audioService != null && playlist != null) {
					boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (sameItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(/*preparingOnly*/false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			} case 17: {
				if (audioService != null && playlist != null) {
					boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					if (sameItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(/*preparingOnly*/false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			}
			case 18: {
				// Rewind the item to the beginning
				if (audioService != null && playlist != null) {
					// Rewind: for the playing row it seeks to 0 and resets its cached position.
					// For other rows it only resets the cached position, which requires the cache
					// service. Rows are redrawn only if something changed.
					boolean sameItem = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(position);
					boolean changed = false;
					if (sameItem) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(/*preparingOnly*/false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemPosition(playlist.getUri(position), 0);
						}

						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemPosition(playlist.getUri(position), 0);
						changed = true;
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			default: {
				// Groups not handled by other cases
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react. An EXPANDED status expands again from resources and a
		// SAVED one reloads the JSON with the 24-hour max age; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio515541_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Intentionally does nothing
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Repeats the content ad load from onCreate once the base class signals a delayed load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
	}

	//----------------------------------------------------------------------------------------------
	//  Utilities
	//----------------------------------------------------------------------------------------------

	private String describeItem(AudioItem item) {
		// Appends the non-empty album, artist and year in parentheses after the title, then the
		// URI for remote items, and formats the result into listening_to. Example: title "Song",
		// artist "Band", no album or year gives "Song (Band)". With an empty title only the URI is
		// used, and with neither the format gets an empty string.
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean showAlbum = (album != null && album.length() > 0);
				boolean showArtist  = (artist != null && artist.length() > 0);
				boolean showYear = (year != null && year.length() > 0);
				if (showAlbum || showArtist || showYear) {
					String albumInfo = " (";		// Separates title from metadata
					String separator = "";
					if (showAlbum) {
						albumInfo += album;
						separator = ", ";
					}
					if (showArtist) {
						albumInfo += separator + artist;
						separator = ", ";
					}
					if (showYear) {
						albumInfo += separator + year;
					}
					albumInfo += ")";

					title += albumInfo;
				}

				if (item.isRemote()) {
					// The link is included in the text
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				description = title;
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		String msg = getString(R.string.listening_to, description);
		return msg;
	}

	private void showToast(String message) {
		// One Toast is reused and its text replaced, so quick repeated toggles update the visible
		// message instead of queueing new ones.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Apply the change ourselves and to the player
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !audioPlaylist.hasSameItems(playlist) : true)) {
				// Re-shuffle the player's list when it differs from ours
				audioPlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Remember the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat mode goes to the service and our playlist, then to the indicator and the
		// preferences, so menu state and the next launch agree.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		// Remember the setting
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		// SEQUENTIAL uses the plain shuffle icon in the inactive colour and SHUFFLE the active
		// colour.
		ImageButton b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (b != null) {
			int color;
			int imageId = R.drawable.ic_shuffle_black_24dp;
			switch (mode) {
				case SEQUENTIAL:
					b.setImageDrawable(getResources().getDrawable(imageId));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					b.setImageDrawable(getResources().getDrawable(imageId));
					b.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			b.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS
		// the repeat icon with the active tint that the final setColorFilter applies.
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (iv != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					int primaryColor = ThemeAttributes.getColor(this, R.attr.colorPrimary);
					iv.setColorFilter(primaryColor);
					color = activeColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	//----------------------------------------------------------------------------------------------
	//	Playlist management
	//----------------------------------------------------------------------------------------------

	private SharedPreferences getPrefs() {
		// Named preference file holding the shuffle and repeat modes under PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key yields SEQUENTIAL, so null is returned only without preferences. A
			// stored name that is not an enum constant makes valueOf throw
			// IllegalArgumentException.
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return mode;
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		// The stored mode wins; the playlist's mode, then the service's, then SEQUENTIAL are used
		// only when nothing could be read.
		Playlist.ShuffleMode mode = readShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Same pattern as the shuffle reader, defaulting to OFF.
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return mode;
	}

	private Playlist.RepeatMode currentRepeatMode() {
		Playlist.RepeatMode mode = readRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private boolean isPlayingThisPlaylist() {
		// True only with a bound service whose playlist isSamePlaylist matches ours; many UI paths
		// use this to ignore state from other lists.
		return (audioService != null &&
				playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void savePlaylist() {
		// The playlist is handed to the manager's static holder before the SAVE intent is sent, so
		// it is in place when the save request is handled.
		Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.action.SAVE", null,
				this, Audio515541_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515541_playlist.json");

		Audio515541_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	// Hands the new playlist to the service, keeping the current position when the service
	// is already playing the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Returns without handing over the list when the service plays a different list. When its
		// list is not identical to ours, the current position is carried into the new list. Either
		// way the new list inherits the service's player state and is given to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.checkConsistency();
				if (!servicePlaylist.isIdentical(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Same list but data may be different
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if the item there still matches what is
					// playing. Otherwise the current item is searched in the new list, first by
					// item and then by URI. Example: index 3 no longer matching leads to a search;
					// if both searches give -1, the new list's index stays as it was.
					if (position == -1 || !servicePlaylist.getItem(position).matches(
							audioService.getCurrentItem())) {
						// Position is invalid; find the current item
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								// Try by URL instead
								position = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							position = -1;
						}
					}

					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}

				// Keep the last known player state
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	//----------------------------------------------------------------------------------------------
	//  View click listener
	//----------------------------------------------------------------------------------------------

	@Override
	public void onClick(View view) {
		// Play gives the service our playlist and starts at its current index (0 with no
		// playlist). Prev and next go through the service when it plays this list; otherwise they
		// only move our cursor and redraw the rows. Shuffle toggles and repeat cycles OFF,
		// ONE_TRACK, ALL_TRACKS, OFF, each with a toast.
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode mode = currentShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = currentRepeatMode();
			switch (mode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//  List item click listener
	//----------------------------------------------------------------------------------------------

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored so playTrack
		// never gets one.
		if (position < 0) {
			return;
		}

		// User has requested to view this item so start
		// playing.
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Reconciles the cache service's records with the files on disk and with the player's state,
	 * off the UI thread. It reads the activity through the activity field, which must be set
	 * before execute, and returns true when any record changed so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		// The activity this task works for
		Audio515541 activity;

		@Override
		protected Boolean doInBackground(Void...params) {
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, so false
			// is returned.
			if (activity.playlist == null) {
				// Nothing to do here
				return changed;
			}

			if (activity.audioCacheService == null) {
				return changed;
			}

			boolean cacheEnabled = CacheSettings.isCacheEnabled();
			boolean autocacheEnabled = CacheSettings.isAutoDownloadEnabled();

			if (activity.audioService != null) {
				// The current item counts only when the service plays this playlist; otherwise
				// rows are compared against AudioItem.empty().
				boolean hasCurrentItem = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
				AudioItem currentItem = (hasCurrentItem
						? activity.audioService.getCurrentItem()
						: AudioItem.empty());
				int playlistSize = activity.playlist.size();
				for (int index = 0; index < playlistSize; ++index) {
					// Bail if we should quit
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String itemUri = item.uri;
						boolean isCurrentItem = item.matches(currentItem);

						if (activity.audioCacheService.isItemDownloaded(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							// A pinned record stays pinned only if caching is enabled and its
							// named file exists; otherwise it is unpinned.
							if (cacheItem.pinned) {
								// It is pinned; make sure it is still
								// a valid file.
								boolean ok = (cacheEnabled &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists());

								if (!ok) {
									// Caching is disabled or the cached file is missing,
									// so unpin the item.
									activity.audioCacheService.setItemPinned(itemUri, /*pin*/false);
									changed = true;
								}
							} else {
								// Not pinned; check a downloaded item's file
								CacheItem.CacheState status = cacheItem.state;
								// A downloaded but unpinned record is pinned when its file exists,
								// or reset to NONE when it does not. Both outcomes count as a
								// change.
								if (status == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists());

									if (ok) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										// No cached file but claims to have been downloaded;
										// reset the status since the file is not available.
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}

							// Start queued downloads when auto-caching is enabled
							CacheItem.CacheState status = cacheItem.state;
							// With auto-download on, queued records for cacheable non-live items
							// start downloading. A PLAYING or STREAMING record that is not the
							// player's current item is set to STOPPED.
							if (autocacheEnabled &&
									status == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable()) {
									if (!item.type.isLive()) {
										// Not a live stream so we will queue
										// up the download.
										activity.audioCacheService.download(item.uri);
									}
								}
							} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
								// See if it is supposed to be playing
								if (!hasCurrentItem || !isCurrentItem) {
									activity.audioCacheService.setItemStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Sync the current item's status with the player

						if (hasCurrentItem && isCurrentItem) {
							CacheItem.CacheState status = null;
							boolean set = false;
							if (activity.audioService.isPlaying()) {
								status = (activity.audioService.isStreaming() ?
										CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
								set = true;
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
								set = true;
							}

							if (set) {
								activity.audioCacheService.setItemStatus(itemUri, status);
								changed = true;
							}
						}
					}
				}
			} else {
				// The service is not active but we still may
				// want to check download status.

				int playlistSize = activity.playlist.size();
				for (int index = 0; index < playlistSize; ++index) {
					if (isCancelled()) {
						break;
					}

					AudioItem item = activity.playlist.getItem(index);
					if (item != null) {
						String itemUri = item.uri;

						if (activity.audioCacheService.isItemDownloaded(itemUri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
							if (cacheItem.pinned) {
								// It is pinned; make sure it is still
								// a valid file.
								boolean ok = (cacheEnabled &&
										activity.audioCacheService != null &&
										cacheItem.fileName != null &&
										cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getFilePath(
												cacheItem.fileName)).exists());

								if (!ok) {
									// Caching is disabled or the cached file is missing,
									// so unpin the item.
									activity.audioCacheService.setItemPinned(itemUri, /*pin*/false);
									changed = true;
								}
							} else {
								// Not pinned; check a downloaded item's file
								CacheItem.CacheState status = cacheItem.state;
								if (status == CacheItem.CacheState.DOWNLOADED) {
									boolean ok = (cacheEnabled &&
											activity.audioCacheService != null &&
											cacheItem.fileName != null &&
											cacheItem.fileName.length() > 0 &&
											new File(activity.audioCacheService.getFilePath(
													cacheItem.fileName)).exists());

									if (ok) {
										activity.audioCacheService.setItemPinned(itemUri, true);
									} else {
										// No cached file but claims to have been downloaded;
										// reset the status since the file is not available.
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}

									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Runs on the UI thread and redraws the rows only for a completed scan that changed
			// something.
			if (!isCancelled() && changed) {
				// Only update the list if something changed and the task
				// hasn't been cancelled.
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	//  Broadcast receivers
	//----------------------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Broadcasts are ignored unless the service plays this playlist. State changes drive the
		 * buttons, seek bar, blink and title, and then redraw the rows. Position changes move the
		 * bar, now-playing text sets the title, and errors replace the title with their message.
		 * TRACK_CHANGED is received but takes no branch.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Determine if we are monitoring the new player
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or not an enum name. Preparing
				// shows the title and pause button and resets the position, Playing refreshes all
				// controls, Paused starts blinking, and Stopped resets the controls.
				switch (AudioService.PlaybackState.valueOf(playerState)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (progressTimer != null) {
							progressTimer.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						// Clear the title
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosn = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosn);
					setCurrentTime(TimeFormatter.format(seekPosn));
				}
			} else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". Non-empty text is blanked when the player is
				// stopped and the title is not "no track", so a stopped track's name does not
				// reappear.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTrackTitle(text);
			} else if (!"com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * LOADED and EXPANDED replace our playlist with the manager's, reapply the stored modes,
		 * sync the service and rebuild the list. NOT_LOADED falls back to expanding from
		 * resources, and an ERROR_EXPANDING status only stops the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean updateService = true;
				// && binds tighter than ||, so the service is left alone when it is absent, or
				// when it holds a playlist that is not ours. It is updated when it has none or the
				// same one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio515541_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing comes before the list rebuild so the carried-over current index is
					// in place when the rows and any pending auto-play use it.
					syncServicePlaylist(playlist);

					// Rebuild the list UI with the new list
					refreshList();

					// Update the controls to reflect any new setting
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					// A loaded list is saved back at once, so the reapplied modes and index are
					// persisted.
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerUi();

					// After a load onto a paused service for this list, blinking resumes as in
					// onServiceConnected.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (progressTimer != null) {
							progressTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = currentRepeatMode();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio515541_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Rebuild the list UI with the new list
					refreshList();

					// Update the controls to reflect any new setting
					updateShuffleIndicator(currentShuffleMode());
					updateRepeatIndicator(currentRepeatMode());

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist was obtained.
				hideRefreshAction();
			} else if (!"com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev546104.app954432.Audio515541.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusVal = intent.getStringExtra(
						"com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
				if (statusVal != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING acts, by hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusVal);
					switch (status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
