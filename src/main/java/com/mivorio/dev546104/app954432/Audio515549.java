/*
 * An activity that plays a playlist of tracks defined by resource arrays through a bound
 * AudioService, and mirrors the service's state in a control bar with play/pause, previous/next, a
 * seek bar, time labels, a track title and shuffle/repeat indicators. The playlist is built
 * directly from the resource arrays, or, when Playlist.isExpandable says so, requested from
 * Audio515549_PlaylistManager through LOAD/EXPAND/SAVE intents whose results come back as local
 * broadcasts; each result is reconciled with the playlist the service already holds. Shuffle and
 * repeat modes persist in a private preferences file, and the list scroll position persists in the
 * activity's own preferences. Per-track context menu actions open track-info lookups (managed
 * dialogs 2 and 3), ringtone assignment after a chain of permission steps, sharing, and cache
 * downloads. Service binding and receiver registration happen in onStart and are undone in onStop.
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
import java.lang.ref.WeakReference;

/**
 * Acts as its own click listener for the control bar and as the item-click and context-menu
 * listener handed to PlaylistAdapter in refreshPlaylistView.
 */
public class Audio515549 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private int toolbarColor;
  /**
   * Initial tint values; applyToolbarColors, called at the end of onCreate and again from
   * onToolbarSwatchReady, replaces both, and updateShuffleIcon and updateRepeatIcon read them on
   * every mode change.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * These flags gate both adding entries in onCreateContextMenu and acting on them in
   * onContextItemSelected, so an entry hidden here is also ignored if its group id arrives some
   * other way.
   */
  private boolean showRingtoneItem = true;
  private boolean showNotificationItem = true;
  private boolean showAlarmItem = true;
  private boolean showShareItem = true;
  private boolean showShareAction = true;
  private Toast toast = null;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private boolean autoPlayPending;
  /**
   * Track index taken from the launch intent's "AutoPlayTrack" extra; -1 means no request. It is
   * consumed at most once, by whichever of onServiceConnected or refreshPlaylistView first sees
   * both a playlist and a service.
   */
  private int autoPlayTrack = -1;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  /**
   * The last text passed to setTrackTitle, kept even when the title view is missing so it survives
   * into the saved state and can be compared against the no_track string.
   */
  private String statusText;

  private Playlist playlist;
  private boolean playlistExpandable;

  private AudioService audioService;
  /**
   * serviceBinding is set before bindService so that onStart does not bind a second time while a
   * connection is pending; onStop unbinds when either flag is set and clears both.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      // The binder's serviceReference may yield null, which is why every later step in this
      // callback checks audioService before use.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();

      // If the service is already paused on this activity's playlist when the connection arrives,
      // the time label starts blinking just as a Paused broadcast would make it.
      if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      // Playlist reconciliation: a non-empty service playlist with the same identity replaces the
      // local one, so both share one instance and its current index; an empty or missing service
      // playlist receives the local one; a different non-empty playlist is left alone on both
      // sides.
      if (playlist != null && audioService != null) {
        Playlist temp = audioService.getPlaylist();
        if (temp != null && temp.size() != 0) {
          // Update the playlist from the service
          if (playlist.isSamePlaylist(temp)) {
            playlist = temp;
            // Every hand-over to the service in this class resets startIndex to 0 and turns auto
            // play off, leaving the start of playback to an explicit play intent.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The adapter must be pointed at the adopted instance, otherwise the rows would keep
            // showing the discarded local list.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(temp);
            }
          }
        } else {
          // Set the service playlist
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }

        // Mirrors the auto-play check in refreshPlaylistView. Example: launched with AutoPlayTrack
        // 2 while the service is paused on another playlist, track 2 starts; if it is paused on
        // this same playlist, nothing plays, and the request is dropped either way.
        if (autoPlayTrack >= 0) {
          boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }

      // Indicators are refreshed last because getShuffleMode and getRepeatMode can fall back to
      // the playlist or the service just settled above.
      setShuffleModeIndicatorFrom();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      // Only the bound flag is cleared; audioService keeps its last reference, and clearing
      // serviceBound lets the next onStart bind again.
      serviceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCacheLoader cacheLoader;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.queueLoad("Audio515549_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      // cacheLoader is dropped with the connection so nothing keeps using it after the service
      // goes away.
      cacheLoader = null;
    }
  };

  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager broadcastManager;

  /**
   * Carry a pending ringtone request across the write-settings screen, the permission dialogs and
   * the permission callback: the type is the context-menu group (1 ringtone, 2 notification, 3
   * alarm) and the index is the track position; -1 in either means nothing pending.
   */
  private int pendingRingtoneType = -1;
  private int pendingItemIndex = -1;

  private PlayerType playerType = PlayerType.STREAM;

  /**
   * Each tick flips the current-time label between visible and invisible; it is started when
   * playback is paused, and startBlink stops it and forces the label visible again.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  private boolean blinkVisible = false;

  private final Handler handler = new Handler();
  /**
   * Polls the service once a second and reposts itself only while the service reports playing, so
   * the loop ends by itself after a pause or stop and also ends when onStop nulls seekBar.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 from the service means none is known; the label then shows "0:00"
          // instead of a formatted time.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Resolved once in onCreate through AppHelper.getAppNameResId and passed to AppHelper.getAppName
   * for the fallback share text.
   */
  int brandIndex = -1;

  /**
   * pendingItem is the track whose info dialog 3 is fetching, saved under "GettingTrackInfo" so a
   * recreated activity can resume it; lastBadHtml is compared against live stream URIs in
   * isNewTrackInfo; pendingTask is the running lookup, cancelled by the progress dialog's cancel
   * listener and in onDestroy.
   */
  AudioItem pendingItem;
  volatile String lastBadHtml;
  MetadataTask pendingTask;

  private boolean resumed;

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio515549_activity_title);
  }

  /**
   * Always yields "audio_event", since "Audio".toLowerCase() is "audio".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Delegates to the static ParentReachabilityChecker shared by all instances, passing the fixed
   * key "material".
   */
  @Override protected boolean isParentReachable() {
      return activityHelper.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Candidate parent activity class names come from the R.array.activity_000_classes resource.
   */
  @Override public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  private static boolean defaultEnabled = true;
  private static ParentReachabilityChecker activityHelper = new ParentReachabilityChecker();

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
      setContentView(R.layout.audio_main);
  }

  /**
   * Order matters here: the control bar must be inflated before its buttons are looked up, the
   * RecyclerView and its layout manager must exist before any playlist is shown, and saved state
   * is restored before the playlist source is chosen because that choice depends on whether a
   * track-info dialog was open.
   */
  @Override
  public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio515549_activity_title);

    // The control bar lives in a ViewStub; -1 is View.NO_ID, so the inflated root keeps the id
    // from its own layout instead of taking one from the stub.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    // Button fields are null on a fresh instance; the same lazy lookup is repeated in
    // updatePlayPauseButtons, so either path may fill them first.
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

    ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // recyclerView is dereferenced without a null check here and in playTrack and the broadcast
    // receivers, so the layout must contain R.id.recycler.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (brandIndex == -1) {
      brandIndex = AppHelper.getAppNameResId(this);
    }

    // These record whether a track-info dialog was open or a lookup was running before recreation;
    // either one makes the cache load below accept only a max age of 0 instead of one day.
    boolean wasShowingTrackInfo = false;
    boolean wasGettingTrackInfo = false;
    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
      wasShowingTrackInfo = showingTrackInfo;

      // Bundle keys here must match those written in onSaveInstanceState exactly, including
      // "LastBad7Html".
      lastBadHtml = savedState.getString("LastBad7Html");

      pendingItem = savedState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        wasGettingTrackInfo = true;
      }

      trackInfoTitle = savedState.getString("TrackInfoTitle");
      trackInfoAlbum = savedState.getString("TrackInfoAlbum");
      trackInfoArtist = savedState.getString("TrackInfoArtist");
      trackInfoYear = savedState.getString("TrackInfoYear");
      trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedState.getString("TrackInfoDescription");
      trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

      statusText = savedState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // refreshPending is restored so that onCreateOptionsMenu can expand the refresh action once
      // the menu exists, since the menu is built after onCreate.
      refreshPending = savedState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if (intent != null) {
      // getIntExtra returns -1 when the extra is absent, which is the "no request" value used by
      // every consumer of autoPlayTrack.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayPending = false;

    // When the manager is not already loading, the source is chosen now: an expandable playlist is
    // requested from the manager's JSON cache and arrives later by broadcast, otherwise it is
    // built synchronously from four resource arrays and shown at once. When a load is in progress,
    // for example after a recreation during loading, the activity waits for the broadcast.
    if (!Audio515549_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio515549_track_types, R.array.Audio515549_track_files);

      if (playlistExpandable) {
        needRefresh = true;
        // The value goes out as MAX_AGE_MILLISECS; 86400000 ms is 24 hours, and 0 is chosen when
        // dialog state was being restored.
        loadPlaylistFromCache(wasShowingTrackInfo || wasGettingTrackInfo ? 0L : 86400000L);
      } else {
        // Same folder and metadata as in expandPlaylist, so playlists built on either path carry
        // the same folder, source, modes and class name; shuffle and repeat come from the saved
        // preferences.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio515549.this);
        expander.folder = "Audio515549/playlist_10";
        expander = expander.withResources(Audio515549.this, R.array.Audio515549_track_files, R.array.Audio515549_track_titles, R.array.Audio515549_track_descriptions, R.array.Audio515549_track_types);
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshPlaylistView();
      }
    } else {
      // On recreation the restored playlistExpandable and needRefresh are kept; they are
      // recomputed only on a first creation.
      if (savedState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio515549_track_types, R.array.Audio515549_track_files);
        needRefresh = playlistExpandable;
      }
      // If the manager is still expanding, the refresh spinner is requested now and applied when
      // the menu is created.
      if (Audio515549_PlaylistManager.isExpanding(this)) {
        showRefreshItem();
      }
    }

    setVolumeControlStream(3);
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      // The display rotation at creation time is stored in lastRotation.
      lastRotation = display.getRotation();
    }

    // -1 means no accent color is known yet, so applyToolbarColors derives both tints from the
    // toolbar theme.
    applyToolbarColors(-1);
  }

  /**
   * A fixed, private preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate
   * from the activity preferences used for the list index.
   */
  private SharedPreferences getActivityPreferences() {
    return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getActivityPreferences();
    // valueOf throws IllegalArgumentException if the stored string is not one of the enum names;
    // when the key is missing the default yields OFF.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getActivityPreferences();
    return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Precedence: saved preference, then the local playlist, then the service, then OFF. Because the
   * saved lookup defaults to OFF, the later fallbacks apply only when the preferences object is
   * null; for example, with no stored key the result is OFF even if the playlist holds ALL_TRACKS.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default and the final
   * fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Creates the adapter on first use with this activity as item-click and context-menu listener,
   * or swaps the playlist into the existing adapter; it then restores the scroll position and, if
   * the service is present, consumes any pending auto-play request.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515549));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Scroll restore runs after the adapter has the new list so the saved position indexes into
    // the rows that are now shown.
    restoreListIndex();

    if (playlist != null) {
      if (audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // A requested track plays only if the service is stopped, or paused on a different list.
          // The request is cleared either way so it fires at most once.
          if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          // autoPlayPending plays from track 0 under the same stopped-or-paused-elsewhere rule as
          // the explicit track request.
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Reads from getPreferences, a file tied to this activity, not from getActivityPreferences; a
   * missing key scrolls to the top.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row; findFirstCompletelyVisibleItemPosition returns -1 when no
   * row is fully visible, which is stored as 0. It also records the playlist's player state and
   * current index, and commit writes synchronously before returning.
   */
  private void saveListIndex() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Text for the track-info dialog, filled by showTrackInfo or TrackInfoDialogCallback and carried
   * through the saved state; null or empty values hide the matching row in onPrepareDialog.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;

  /**
   * Managed dialogs: 2 is the track-info view and 3 an indeterminate progress dialog shown while a
   * lookup runs. The framework creates each once and calls onPrepareDialog on every showDialog;
   * removeDialog(3) discards the instance so the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView because onPrepareDialog fills its fields and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(Audio515549.this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                                int whichButton) {
              // Clearing showingTrackInfo on OK or cancel keeps the dialog from being treated as
              // open by onSaveInstanceState and onPrepareDialog.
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
        break;
      case 3:
        ProgressDialog progress = new ProgressDialog(Audio515549.this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);

        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling stops the running lookup and clears the pending state so a late result
            // cannot reopen anything, then discards the progress dialog.
            if (pendingTask != null) {
              pendingTask.cancel(true);

              pendingTask = null;
              pendingItem = null;

              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  /**
   * For dialog 2, copies the stored texts into the view; for dialog 3, starts the lookup for
   * pendingItem, so showDialog(3) must always follow setting pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Fields are filled only while showingTrackInfo is true, which every path that opens
        // dialog 2 sets right before showDialog(2).
        if (showingTrackInfo && trackInfoView != null) {
          TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (t != null) {
            // A null or empty title falls back to the track_has_no_title string instead of hiding
            // the row.
            t.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
          }
          View v = trackInfoView.findViewById(R.id.artist_heading);
          View line = trackInfoView.findViewById(R.id.artist_line);
          t = (TextView) trackInfoView.findViewById(R.id.artist_text);
          // Each optional section (artist, album, year, stream data, description) shows its
          // heading, divider line and text together when its value is non-empty, and hides all
          // three with GONE otherwise, so no empty heading is left behind.
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoArtist);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.album_heading);
          line = trackInfoView.findViewById(R.id.album_line);
          t = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoAlbum);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.year_heading);
          line = trackInfoView.findViewById(R.id.year_line);
          t = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoYear);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.shoutcast_heading);
          line = trackInfoView.findViewById(R.id.shoutcast_line);
          t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoShoutcast);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
          v = trackInfoView.findViewById(R.id.description_heading);
          line = trackInfoView.findViewById(R.id.description_line);
          t = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoDescription);
              t.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog has laid out its text;
              // trackInfoScrollY is 0 for fresh info and the saved offset after a recreation.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3:
        // Live streams go to ListLookup with the item URI unless isNewTrackInfo rejects it, in
        // which case basic info is shown at once; non-live assets are read from the APK assets;
        // other items are read from the file path in their URI.
        if (pendingItem != null) {
          final AudioItem item = pendingItem;
          // The local item copy and reassignment of pendingItem keep the item available to the
          // callbacks created below.
          if (item.type.isLive()) {
            if (isNewTrackInfo(item.uri)) {
              pendingItem = item;
              TrackLookupListener listener = new TrackLookupListener(this, item);
              ListLookup task = new ListLookup(listener);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            } else {
              showTrackInfo(item, LookupResult.empty());
            }
          } else {
            pendingItem = item;
            TrackInfoDialogCallback callback = new TrackInfoDialogCallback(this, item);
            if (item.isAsset()) {
              AssetMetadataTask task = new AssetMetadataTask(callback);
              pendingTask = task;
              try {
                String url = item.uri;
                String folder = playlist != null ? playlist.folder : null;
                // The playlist folder prefixes the asset path: folder "Audio515549/playlist_10"
                // and URI "a.mp3" open "Audio515549/playlist_10/a.mp3"; a null or empty folder
                // leaves the URI unchanged.
                if (folder != null && !"".equals(folder)) {
                  url =  folder + "/" + url;
                }
                AssetFileDescriptor description = getAssets().openFd(url);
                AssetFileDescriptor[] descriptions = { description };
                task.execute(descriptions);
              } catch (IOException e) {
                e.printStackTrace();
                pendingTask = null;
                pendingItem = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoTask(this, item));
                }
              }
            } else {
              FileMetadataTask task = new FileMetadataTask(callback);
              pendingTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no pending item, for example when dialog 3 is shown again after the item was
          // cleared, an error task closes the progress dialog and shows a toast.
          if (handler != null) {
            handler.post(new TrackInfoErrorTask(this));
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Returns true only for a non-null value that differs from lastBadHtml; a null value counts as
   * not new.
   */
  private boolean isNewTrackInfo(String html) {
    boolean isNew = false;
    if (html != null) {
      isNew = !html.equals(lastBadHtml);
    }
    return isNew;
  }

  /**
   * Callable from a background callback: it clears the pending lookup at once, and the view work
   * is posted to the handler, which was created on the thread that built the activity, where it
   * closes the progress dialog, fills the fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final LookupResult info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String shoutcastText = "";
          // LookupResult.empty() is compared by identity, so only that exact instance counts as
          // having no stream data.
          if (info != null && info != LookupResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, two line separators and
            // the song title, for example "Station", blank line, "Song"; otherwise the item title
            // alone.
            if (info.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status shows the online string, zero the offline one; the listener counts
            // and bitrate are formatted into their string resources and joined with line
            // separators.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcastText;
          // Artist, album and year are emptied so their rows are hidden, since stream lookups do
          // not provide them.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * True while dialog 2 is meant to be on screen; saved in the bundle so the dialog contents can
   * be rebuilt after recreation.
   */
  boolean showingTrackInfo;

  /**
   * needRefresh decides whether the menu keeps the refresh item; refreshPending records a spinner
   * request made before that item existed; refreshItem stays null until the menu is created or
   * when the item was removed.
   */
  private boolean needRefresh;
  private boolean refreshPending;
  private MenuItem refreshItem;

  /**
   * SHUFFLE only retints the current drawable with the active color; the other cases reset the
   * shuffle drawable and use the inactive tint. The default case's return has the same effect as a
   * break.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (shuffleMode) {
        case SHUFFLE:
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * Applies the mode to the local playlist and to the service's playlist, updates the icon,
   * persists the mode, then shows the toast if one was given.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist temp = audioService != null ? audioService.getPlaylist() : null;
    if (temp != null) {
      temp.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled here only when there is no local playlist or hasSameItems
        // reports a difference, so a list matching the local one is not shuffled a second time.
        if (playlist == null || !temp.hasSameItems(playlist)) {
          temp.shuffle();
        }
      }
    }
    updateShuffleIcon(shuffleMode);

    // Persisting makes getShuffleMode return this mode from now on, because the saved preference
    // takes precedence over playlist and service.
    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", shuffleMode.name());
        edit.commit();
      }
    }

    // Menu callers pass null, so only the indicator button produces a toast.
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * OFF and ALL_TRACKS share the plain repeat drawable and differ only in tint; ONE_TRACK switches
   * to the repeat-one drawable.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button != null) {
      switch (repeatMode) {
        case OFF:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
          button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
    }
  }

  /**
   * The service is updated before the local playlist and the preference; like shuffle, the
   * preference then overrides both in getRepeatMode.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatIcon(repeatMode);

    SharedPreferences prefs = getActivityPreferences();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }

    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  /**
   * The share item is pinned to the action bar with its icon, or removed when showShareAction is
   * false; the refresh item is kept only when needRefresh is true.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // A spinner requested before the menu existed is applied now that refreshItem can be found.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (refreshPending) {
        showRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * A false handled value passes the item on to super.onOptionsItemSelected; the shuffle entries
   * set the mode and still return false, so the superclass also sees them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Saving the scroll position first lets restoreListIndex return to it when the expanded
        // playlist is shown.
        saveListIndex();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      // Repeat entries act only when a playlist exists; otherwise they fall through to the
      // superclass.
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share: {
        String message = "";
        // With a track in the service, the message is the listening_to string around the
        // now-playing text (skipped when it equals no_track), followed by the URI when the item is
        // remote; otherwise it comes from the playlist's current item. If nothing was built, the
        // app name is used instead.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppHelper.getAppName(this, brandIndex));
        }
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(sendIntent);
        handled = true;
        break;
      }
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          // Stopping is requested through an intent carrying the service's own stop action, sent
          // to the service's class.
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Seeds the manager with a playlist skeleton holding folder, source, modes and class name, then
   * sends EXPAND with the ids of the four resource arrays, the JSON file name and
   * SAVE_AFTER_EXPANDING true. PlaylistManagerReceiver picks up PLAYLIST_EXPANDED or ERROR, and
   * the spinner shown here is hidden there.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515549_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio515549.this);
    expander.folder = "Audio515549/playlist_10";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    // The skeleton is stored through the manager's static setter before the intent is sent.
    Audio515549_PlaylistManager.setLoadedPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515549_track_files);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515549_track_titles);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515549_track_descriptions);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515549_track_types);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515549_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshItem();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the local playlist to the service and sends the play action with the
          // playlist's current index, or 0 when there is no playlist, and player type 0.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        // When the service is playing this playlist the request goes to the service; otherwise
        // only the local cursor moves and the rows are redrawn. isPlayingPlaylist being true
        // guarantees audioService is not null.
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles from the effective mode, so a SEQUENTIAL value that came from the default still
        // switches to SHUFFLE.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
        switch (getRepeatMode()) {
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
      }
    }
  }

  /**
   * The group id selects the action and the item id is the track position, as onCreateContextMenu
   * adds them; a position of -1 goes to the superclass. trackEvent marks the actions that start
   * playback.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    boolean trackEvent = false;
    int position = item.getItemId();
    if (position != -1) {
      int id = item.getGroupId();
      switch (id) {
        case 1:
          // Groups 1 to 3 follow the same path: with write-settings access the storage-permission
          // step runs directly, otherwise the write-settings screen is requested first. The group
          // number becomes pendingRingtoneType and later the permission request code.
          if (showRingtoneItem) {
            if (canWriteSettings()) {
              requestStorageForRingtone(1, position);
            } else {
              requestWriteSettingsForRingtone(1, position);
            }
          }
          break;
        case 2:
          if (showNotificationItem) {
            if (canWriteSettings()) {
              requestStorageForRingtone(2, position);
            } else {
              requestWriteSettingsForRingtone(2, position);
            }
          }
          break;
        case 3:
          if (showAlarmItem) {
            if (canWriteSettings()) {
              requestStorageForRingtone(3, position);
            } else {
              requestWriteSettingsForRingtone(3, position);
            }
          }
          break;
        case 4:
          if (showShareItem) {
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String message = buildNowPlayingText(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppHelper.getAppName(this, brandIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
          }
          break;
        case 6:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // pendingItem must be set before showDialog(3), because onPrepareDialog starts the
              // lookup from it.
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;
        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Downloads the track and plays it afterwards: a play intent for this position and
            // playlist is wrapped in a PendingIntent with a fresh IdGenerator request code.
            // Without distinct request codes, PendingIntent.getService would return the existing
            // one for an intent that differs only in extras.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
              int requestCode = IdGenerator.next();
              Playlist temp = playlist;
              String title = audioItem.title;
              Intent playServiceIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY", null, this, AudioService.class);
              playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
              playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
              if (temp != null) {
                playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", temp.id);
              }
              playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515549_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
              }
              Intent loadPlaylistIntent = Audio515549_PlaylistManager.createLoadIntent(this, "Audio515549_playlist.json");
              // A second PendingIntent, built from createLoadIntent for the same JSON file,
              // travels as an extra of the play intent.
              playServiceIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);

              if (autoplayIntent != null) {
                // A bound cache service is called directly; otherwise the same request is sent as
                // a DOWNLOAD intent with AUTOPLAY true.
                if (audioCacheService != null) {
                  audioCacheService.requestDownload(audioItem.uri, false, true, autoplayIntent);
                } else {
                  Intent intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(intent);
                }
                trackEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        case 12:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Same eligibility as group 11 (cacheable and not live), but the download is sent
            // without auto play.
            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
              Intent intent;
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                startService(intent);
              } else {
                audioCacheService.download(audioItem.uri);
              }
            }
          }
          break;
        case 13:
          // Cancelling a download needs the bound cache service; without it the selection does
          // nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        case 14:
        // Both groups start the track at this position through playTrack.
        case 15:
          playTrack(position);
          trackEvent = true;
          break;
        case 16:
          if (audioService != null && playlist != null) {
            // Pause, stop and restart act only when the service is playing this playlist and the
            // position is valid in it.
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
            if (isActive) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(pauseIntent);
            }
          }
          break;
        case 17:
          if (audioService != null && playlist != null) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
            if (isActive) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(stopIntent);
            }
          }
          break;
        case 18:
          if (audioService != null && playlist != null) {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isValidIndex(position);
            if (isActive) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
            }
            if (audioCacheService != null) {
              // Restart also resets the cached size of the item to 0 when the cache service is
              // bound, and the rows are redrawn if either change happened.
              audioCacheService.setItemSize(playlist.getUri(position), 0);
            }
            if (isActive || audioCacheService != null) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              Intent intent;
              // Deletion goes straight to a bound cache service, or else through a DELETE intent
              // carrying the URI.
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                startService(intent);
              } else {
                audioCacheService.deleteItem(audioItem.uri);
              }
            }
          }
          break;
        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    } else {
      handled = super.onContextItemSelected(item);
    }
    if (trackEvent) {
      getEventName();
      getActivityTitleForAnalytics();
    }
    return handled;
  }

  /**
   * Binds with the START action and BIND_AUTO_CREATE unless a binding exists or is pending, and
   * registers each local receiver only if it is not already registered; onStop unregisters them
   * and nulls the fields so the next onStart registers them again.
   */
  @Override
  public void onStart() {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // If the service has not connected yet and audioService is null, this shows the idle state,
    // and onServiceConnected refreshes the bar again.
    updatePlaybackUi();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only an expandable playlist is refreshed on return: an EXPANDED status starts a new
    // expansion, and a SAVED status reloads the JSON cache with a 24-hour max age.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio515549_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylistFromCache(86400000L);
      }
    }
  }

  /**
   * Ignores every broadcast unless the service is playing this activity's playlist, so events for
   * another playlist never touch the bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      String text;
      if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
        text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
        intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(text)) {
          // Stopped resets position and time, shows the play button, stops blinking, and blanks
          // the title unless it already shows no_track.
          case Stopped:
            if (seekBar == null) {
              seekBar = ((SeekBar) findViewById(R.id.seekbar));
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);

            startBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Preparing already shows the pause button and the new now-playing text, with time reset
          // to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            startBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");

            break;
          // updatePlaybackUi reloads duration and position and restarts the progress loop for the
          // new playback.
          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);

            startBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }

        // Every state change redraws the rows so they can reflect the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      } else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // An empty text becomes no_track. While stopped, real text is replaced by an empty title
        // unless no_track is already shown; for example, stopped with statusText "Song" gives "".
        text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
        text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR actions sent after SetRingtoneService
   * runs.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Refreshes both indicators from the effective modes, which the saved preferences decide first.
   */
  private void setShuffleModeIndicatorFrom() {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }

  // Carries the service's current track position over to a newly loaded playlist and hands it to the service.
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        serviceList.checkConsistency();
        // If the service's list is identical to the current local one, its index is kept and no
        // search happens. A list with a different identity from the new one ends the sync without
        // a hand-over. Otherwise the service's index is trusted only when its item matches the
        // service's current item.
        if (!serviceList.isIdentical(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !serviceList.getItem(index).matches(audioService.getCurrentItem())) {
            // Try to find the current track in the playlist
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              // Search by item first, then by URI. Example: the service has no index (-1) but is
              // on "b.mp3", which sits at position 5 of the new list, so the new list's index
              // becomes 5; an index still -1 is left unset.
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's playback state is copied whenever it has a playlist, even when no index
        // was carried over.
        newPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * LOADED and EXPANDED both adopt the manager's playlist, reapply the saved modes, sync with the
   * service and redraw; LOADED also writes the result back to JSON, while EXPANDED hides the
   * spinner. NOT_LOADED starts an expansion instead, and ERROR hides the spinner only for
   * ERROR_EXPANDING.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean needRestart = true;
        // needRestart is computed before the local playlist is replaced: it is true when the
        // service exists and holds either no playlist or one of the same identity as the old local
        // list.
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          needRestart = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist temp = Audio515549_PlaylistManager.getLoadedPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          setShuffleModeIndicatorFrom();
          // Saving right after loading stores the reapplied modes and the synced index.
          savePlaylist();

          if (needRestart) {
            // needRestart can be true only when audioService was non-null, so this call needs no
            // further check.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlaybackUi();
          if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      } else if ("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean needRestart = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          needRestart = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist temp = Audio515549_PlaylistManager.getLoadedPlaylist();
        if (temp != null) {
          playlist = temp;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);

          refreshPlaylistView();
          setShuffleModeIndicatorFrom();

          if (needRestart) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        hideRefreshItem();
      } else if ("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.broadcast.ERROR".equals(action)) {
        String data = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
        if (data != null) {
          // valueOf throws if the STATUS extra is not a PlaylistStatus name.
          PlaylistStatus status = PlaylistStatus.valueOf(data);
          switch (status) {
            case ERROR_EXPANDING:
              hideRefreshItem();
              break;
            default:
              break;
          }

        }
      }
    }
  }

  /**
   * The playlist goes to the manager through its static setter, and only the file name travels in
   * the intent.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.SAVE", null, this, Audio515549_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515549_playlist.json");
    Audio515549_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
   * receiver fall back to expandPlaylist.
   */
  private void loadPlaylistFromCache(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515549.PlaylistManager.action.LOAD", null, this, Audio515549_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515549_playlist.json");
    intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels cache
   * syncing, unbinds, unregisters receivers and releases cached views, so that onStart can set
   * everything up again.
   */
  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable) {
      if (!Audio515549_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBinding) {
      unbindService(audioConnection);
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
    // Nulling seekBar also ends the progress loop, because progressUpdater skips its repost when
    // seekBar is null; both views are looked up again on next use.
    trackTitleView = null;
    seekBar = null;
    hideRefreshItem();
    if (blinkTimer != null) {
      blinkTimer.stop();
    }
  }

  /**
   * One Toast is reused, so rapid indicator taps replace the text of the visible toast instead of
   * queueing new ones.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Stores the pending request, then asks for confirmation; OK opens the system write-settings
   * screen for this package with request code 50, which onActivityResult handles, while cancel or
   * back clears the pending request.
   */
  private void requestWriteSettingsForRingtone(final int type, final int item) {
    pendingRingtoneType = type;
    pendingItemIndex = item;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            Uri uri = Uri.parse("package:com.mivorio.dev546104.app954432");
            intent.setData(uri);
            startActivityForResult(intent, 50);
            break;
          case Dialog.BUTTON_NEGATIVE:
          default:
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      public void onCancel(DialogInterface dialog) {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    });
  }

  /**
   * Stores the pending request. Without the storage permission it shows a rationale dialog or asks
   * directly, using the type (1, 2 or 3) as the request code that onRequestPermissionsResult
   * switches on. With the permission, the type is mapped to a RingtoneManager type and the request
   * is completed and cleared at once.
   */
  private void requestStorageForRingtone(final int type, final int item) {
    pendingRingtoneType = type;
    pendingItemIndex = item;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(
                  Audio515549.this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  pendingRingtoneType);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(
          Audio515549.this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      }
    } else {
      switch (type) {
        case 1:
          setRingtoneFor(item, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtoneFor(item, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtoneFor(item, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRingtoneType = -1;
      pendingItemIndex = -1;
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid index, not a live
   * stream, and telephony for a ringtone; only then are the item, folder and type sent to
   * SetRingtoneService.
   */
  private void setRingtoneFor(int index, int type) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem audioItem = null;
        // An index of -1, left behind after a pending request was cleared, fails this check and
        // ends in the could-not-get-item toast.
        if (playlist.isValidIndex(index)) {
          audioItem = playlist.getItem(index);
        }
        if (audioItem != null) {
          if (audioItem.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", audioItem);
          intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", type);
          startService(intent);
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Only the three RingtoneManager types are mapped; any other value throws
   * IllegalArgumentException.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
  }

  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as a
   * device without phone service.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23 on; earlier versions grant the access
    // implicitly, so true is returned.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  private boolean isPlayingPlaylist() {
    // The gate used throughout: the service exists, a local playlist exists, and the service's
    // playlist has the same identity.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean cachedFileExists(String filePath) {
    // The cached file name is resolved to a path by the cache service; false when the service is
    // unbound or the name is null or empty.
    return audioCacheService != null && filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
  }

  /**
   * Despite its name, this ends blinking: it stops the timer and forces the time label visible,
   * and does so only once the label has been looked up.
   */
  private void startBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * statusText is updated even when the view cannot be found, so the text is still saved and can
   * be reapplied later.
   */
  private void setTrackTitle(String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Before the menu exists refreshItem is null, so the request stays in refreshPending for
   * onCreateOptionsMenu to apply.
   */
  private void showRefreshItem() {
    refreshPending = true;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      refreshPending = false;
    }
  }

  private void hideRefreshItem() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    refreshPending = false;
  }

  /**
   * Looks the seek bar up again on every call. When the service plays this playlist, the bar is
   * enabled, takes its max from the duration, shows position and duration (-1 becomes "0:00") and
   * starts the progress loop if playing; otherwise the bar shows the idle no_track state.
   */
  private void updatePlaybackUi() {
    seekBar = ((SeekBar) findViewById(R.id.seekbar));
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when none is shown yet or it reads no_track,
          // so a text set by a broadcast is not overwritten.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          String text;
          if (position != -1) {
            seekBar.setProgress(position);
            text = TimeFormatter.format(position);
          } else {
            seekBar.setProgress(0);
            text = "0:00";
          }
          setCurrentTimeText(text);
          int duration = audioService.getDuration();
          if (duration != -1) {
            text = TimeFormatter.format(duration);
          } else {
            text = "0:00";
          }
          setTotalTimeText(text);

          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek, and only while the service still plays this playlist; the time
            // label follows the drag in either case.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }
        });
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        startBlink();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The flag is ANDed with isPlayingPlaylist, so the pause button appears only for this
    // activity's own playlist; exactly one of the two buttons is visible.
    isPlaying &= isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Keys must match those read in onCreate; the dialog's scroll offset is read from the live view
   * here because trackInfoScrollY is otherwise only reset, never updated while scrolling.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Holds the activity weakly so a slow lookup does not keep a finished activity alive; the result
   * is applied on the activity's handler. A null result falls back to showTrackInfo with an empty
   * lookup, and a result without a title uses the item's title.
   */
  static private class TrackInfoDialogCallback implements TrackInfoListener {
    private WeakReference<Audio515549> activity;
    private AudioItem item;

    public TrackInfoDialogCallback(Audio515549 activity, AudioItem item) {
      this.activity = new WeakReference<Audio515549>(activity);
      this.item = item;
    }

    @Override
    public void onTrackInfo(final TrackInfo info) {
      final Audio515549 a = activity.get();
      if (a != null) {
        a.pendingTask = null;
        a.pendingItem = null;
        Handler h = a.handler;
        if (h != null) {
          h.post(new Runnable() {
            @Override
            public void run() {
              if (info == null) {
                a.showTrackInfo(item, LookupResult.empty());
                return;
              }
              a.removeDialog(3);
              a.trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
              a.trackInfoArtist = info.artist;
              a.trackInfoAlbum = info.album;
              a.trackInfoYear = info.year;
              a.trackInfoShoutcast = "";
              a.trackInfoDescription = item.description;
              a.trackInfoScrollY = 0;
              a.showingTrackInfo = true;
              a.showDialog(2);
            }
          });
        }
      }
    }
  }

  /**
   * Posted when dialog 3 is shown with no pending item: it closes the progress dialog and shows a
   * short error toast, if the activity still exists.
   */
  private static class TrackInfoErrorTask implements Runnable {
    private WeakReference<Audio515549> activity;

    public TrackInfoErrorTask(Audio515549 activity) {
      this.activity = new WeakReference<Audio515549>(activity);
    }

    @Override
    public void run() {
      Audio515549 a = activity.get();
      if (a != null && a.handler != null) {
        a.removeDialog(3);
        Toast.makeText(a, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Posted after an asset could not be opened: it closes the progress dialog and shows the item's
   * basic info.
   */
  private static class ShowTrackInfoTask implements Runnable {
    private WeakReference<Audio515549> activity;
    private AudioItem item;

    public ShowTrackInfoTask(Audio515549 activity, AudioItem item) {
      this.activity = new WeakReference<Audio515549>(activity);
      this.item = item;
    }

    @Override
    public void run() {
      Audio515549 a = activity.get();
      if (a != null && a.handler != null) {
        a.removeDialog(3);
        a.showTrackInfo(item, LookupResult.empty());
      }
    }
  }

  /**
   * Cancels any running lookup so its callback finds nothing pending, and drops the service
   * reference before the superclass tears down.
   */
  @Override
  public void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration-change instance is being retained; onPause resets the flag.
    resumed = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving in onPause records the scroll position and current track before the activity can be
    // stopped or killed.
    saveListIndex();
    resumed = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
  }

  /**
   * Request code 50 is the write-settings screen. The result code is ignored: canWrite is queried
   * again, and if allowed the stored request moves on to the storage step, otherwise it is
   * cleared.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent info) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
          requestStorageForRingtone(pendingRingtoneType, pendingItemIndex);
        }
      } else {
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, info);
  }

  /**
   * Request codes 1 to 3 are the ringtone types used in requestStorageForRingtone. An empty
   * grantResults, as on a cancelled request, does nothing, and the pending request is cleared in
   * every case, including unrelated codes passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingItemIndex = -1;
  }

  private int lastRotation = -1;

  /**
   * Reconciles cache entries with the playlist off the main thread: pinned entries lose the pin
   * when caching is off or the file is gone, downloaded unpinned entries are pinned or reset to
   * NONE, queued entries are downloaded when allowed, stale PLAYING or STREAMING marks become
   * STOPPED, and the current track is marked STREAMING, PLAYING or PAUSED. The activity field must
   * be set before execution, since doInBackground uses it without a check.
   */
  final class CacheSyncTask extends AsyncTask {
    Audio515549 activity;

    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;

      if (activity.playlist != null && activity.audioCacheService != null) {
        boolean canUseCache = CacheSettings.isCacheEnabled();
        boolean canDownload = CacheSettings.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service is on another playlist, AudioItem.empty() stands in for the current
          // item so no track is treated as current.
          AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.matches(currentItem);
              if (activity.audioCacheService.isItemDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                // A pinned file that cannot be used is unpinned; a fresh download with an existing
                // file becomes pinned, otherwise it is reset to NONE.
                if (cacheItem.pinned) {
                  if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued items start downloading only when CacheSettings.isAutoDownloadEnabled() allows it.
                // Live streams and non-downloadable items are never sent.
                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                  if (item.isCacheable() && !item.type.isLive()) {
                    activity.audioCacheService.download(item.uri);
                  }
                } else {
                  // A PLAYING or STREAMING mark left on anything but the current track of this
                  // playlist is reset to STOPPED.
                  if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                    if (!isPlaying || !isCurrentItem) {
                      activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                      changed = true;
                    }
                  }
                }
              }
              // The current track's status follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused, and unchanged when stopped.
              if (isPlaying && isCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a service only the pin and downloaded-state reconciliation runs; no playback
          // marks are touched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isItemDownloaded(url)) {
                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                if (cacheItem.pinned) {
                  if (!(canUseCache && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (canUseCache && activity.cachedFileExists(cacheItem.fileName)) {
                    activity.audioCacheService.setItemPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return changed;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object o) {
      // doInBackground returns a Boolean on every path, so this cast holds; rows are redrawn only
      // when something changed and the task was not cancelled.
      boolean changed = (Boolean)o;
      if (!isCancelled()) {
        if (changed) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  @Override
  public void onItemClick(final int index) {
    // Negative indices such as RecyclerView's -1 for no position are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Sets the local cursor, then takes the item from the adapter; without an adapter item or a
   * service, nothing is sent. Otherwise the playlist is handed over, the play action goes out with
   * the index, and the title view is looked up again later.
   */
  private void playTrack(final int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);

      Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent2.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
      startService(intent2);
      trackTitleView = null;
      // If the service is not bound, it is bound with the same play intent and onServiceConnected
      // refreshes the bar; otherwise the bar is refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent2, audioConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Each entry uses its action as group id and the track position as item id, which
   * onContextItemSelected decodes. Track info is offered only when the item exists, and the
   * ringtone entry only on devices with telephony.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, final int menuItemIndex) {
    if (playlist != null && playlist.isValidIndex(menuItemIndex)) {
      AudioItem item = playlist.getItem(menuItemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (showRingtoneItem && hasTelephony()) {
        menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (showNotificationItem) {
        menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (showAlarmItem) {
        menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (showShareItem) {
        menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Checks the submenu entry that matches the effective mode, so the menu agrees with the saved
   * preference even without a playlist.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleOptionsItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleOptionsItem != null) {
      SubMenu shuffleOptionsMenu = shuffleOptionsItem.getSubMenu();
      if (shuffleOptionsMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int id = R.id.shuffle_mode_on;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          id = R.id.shuffle_mode_off;
        }
        MenuItem item = shuffleOptionsMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatOptionsItem = menu.findItem(R.id.repeat_mode);
    if (repeatOptionsItem != null) {
      SubMenu repeatOptionsMenu = repeatOptionsItem.getSubMenu();
      if (repeatOptionsMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatOptionsMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
    int newColor = primaryColor;
    // -1 means the swatch has no primary color; the control bar keeps its background in that case.
    if (newColor != -1) {
      toolbarColor = newColor;

      LinearLayout llm = (LinearLayout)findViewById(R.id.music_controls);
      if (llm != null) {
        llm.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(accentColor);
  }

  /**
   * With -1 the active tint comes from the toolbar theme's primary color, otherwise from the
   * accent. The inactive tint starts equal to it and is then taken from the theme's accent, with
   * activeColor passed as the second argument. Playback controls and labels get the active tint,
   * the indicators the inactive one, and later mode changes retint the indicators.
   */
  private void applyToolbarColors(int accentColor) {
    int theme;
    if (accentColor == -1) {
      theme = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
      if (theme != 0) {
        activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, theme));
      }
    } else {
      activeColor = accentColor;
    }
    inactiveColor = activeColor;
    theme = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
    if (theme != 0) {
      inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, theme), activeColor);
    }

    ImageView img;
    img = (ImageView) findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView txt;
    txt = (TextView) findViewById(R.id.track_title);
    if (txt != null) {
      txt.setTextColor(activeColor);
    }
    txt = (TextView) findViewById(R.id.time_current);
    if (txt != null) {
      txt.setTextColor(activeColor);
    }
    img = (ImageView) findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView) findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    txt = (TextView) findViewById(R.id.time_total);
    if (txt != null) {
      txt.setTextColor(activeColor);
    }
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts, appends the URI for remote
   * items, falls back to the URI when there is no title, and wraps the result in the listening_to
   * string. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
   * null item formats an empty message.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        if (hasArtist || hasAlbum || hasYear) {
          message = title + " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", " + album;
            }
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message += ", " + year;
            }
          } else if (hasYear) {
            message += year;
          }
          message += ")";
        } else {
          message = title;
        }
        if (audioItem.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += audioItem.uri;
        }
      } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
        message = audioItem.uri;
      }
    }

    String listeningTo = getString(R.string.listening_to, message);
    return listeningTo;
  }

}
