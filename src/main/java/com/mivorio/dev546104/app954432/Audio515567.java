/*
 * Shows an audio playlist with a playback control bar and keeps both in step with a bound
 * AudioService. onCreate either builds the playlist straight from resource arrays or asks
 * Audio515567_PlaylistManager to load or expand it. The manager's answer arrives as a local
 * broadcast in PlaylistManagerReceiver, which replaces `playlist`, hands it to the service and
 * redraws the list. onStart binds the service and registers the three receivers, and onStop
 * unbinds and unregisters them, so service events only reach the UI between those two calls.
 * Context-menu groups lead to sound setting (through a two-step permission flow kept in
 * pendingType/pendingTrack), sharing, the track-info dialogs and cache operations.
 */
package com.mivorio.dev546104.app954432;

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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
 * The single instance serves as click listener for the control buttons and as both the item-click
 * and context-menu listener handed to PlaylistAdapter in refreshList, so row taps and long-presses
 * come back here.
 */
public class Audio515567 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    /**
     * Stays -1 until onCreate resolves it through AppHelper.getAppNameResId; it is used only to
     * build the fallback share text from the app name.
     */
    int appNameRes = -1;

    /**
     * Holds the menu group id (1 ringtone, 2 notification, 3 alarm) while a permission dialog or
     * the system settings screen is open. It is not the sound type, since group 3 maps to type 4.
     * -1 means nothing is pending, and every outcome resets it.
     */
    private int pendingType = -1;
    /**
     * Row index that goes with pendingType; it is only meaningful while pendingType is not -1.
     */
    private int pendingTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Overwritten in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * One Toast is reused by showToast, so a new mode message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;


    /**
     * True only between onServiceConnected and onStop or a disconnect; code that needs a live
     * service connection checks this flag.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind a second time before the
     * connection callback arrives; onStop unbinds when either flag is set.
     */
    private boolean serviceBinding = false;

    /**
     * Visibility the blinker runnable applies on its next tick; it flips every tick, so the
     * current-time label alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity (the main thread), so work posted to it
     * from background callbacks runs where dialogs may be shown.
     */
    private final Handler handler = new Handler();

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    /**
     * The list the screen shows. It can be null until the manager broadcasts a result, which is
     * why nearly every user of it checks for null first.
     */
    private Playlist playlist;
    /**
     * True when the track arrays need expanding by the playlist manager. It decides whether the
     * playlist is loaded at start, saved in onStop and reloaded in onRestart, and it survives
     * rotation through the saved state.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options-menu item whose action view is expanded to show progress while an expand runs. It
     * stays null when the menu has no refresh item or has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a startRefresh that arrived before the menu existed, so onCreateOptionsMenu can
     * show the progress once refreshItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it. It is set only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Control-bar views are looked up lazily. onStop nulls seekBar and trackTitleView so the next
     * use finds them again.
     */
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Last title passed to setTrackTitle, kept even when the view is missing so it can be saved
     * and restored with the instance state.
     */
    private String statusText;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Many methods treat null
     * as "no service yet" and do nothing.
     */
    private AudioService audioService;
    private boolean cacheServiceBound;
    /**
     * Filled only if cacheServiceConnection connects; otherwise the context-menu cache actions
     * fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService audioCacheService;

    /**
     * Compared against a track uri in isNewTrack and carried across recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * The running track-info lookup, if any. Cancelling the progress dialog or destroying the
     * activity cancels it, and completion paths null it.
     */
    MetadataTask metadataTask;
    /**
     * These strings are the content of the track-info dialog (id 2). They are filled by
     * showTrackInfo or the tag listener and saved across recreation so the dialog can be rebuilt.
     */
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog fills the views only when it is
     * set, and it selects whether the scroll offset is captured on save.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the description inside dialog 2. It is reset to 0 for each new lookup and
     * restored after rotation.
     */
    int trackInfoScrollY;

    /**
     * When true, the next refreshList or service connection starts track 0; onCreate clears it.
     */
    private boolean pendingAutoPlay;

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it.
     */
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();

    /**
     * Each receiver is null while unregistered. onStart creates and registers it only when null,
     * and onStop unregisters and nulls it, so registration never happens twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private Audio515567.CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Control tints until the toolbar colours are known
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators; applyToolbarColor replaces it with the toolbar
     * theme's accent color.
     */
    private int indicatorColor = -536870913;
    /**
     * Background of the control bar, taken from the toolbar swatch when one is delivered.
     */
    private int toolbarColor;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configurationRetained;
    /**
     * Item whose track info is being fetched for dialog 3. It survives recreation as a parcelable,
     * and a restored value makes onCreate load the playlist with a zero max age.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;

    /**
     * These flags gate both adding the context-menu entries and handling them, so an entry hidden
     * here is also ignored if selected.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, either in refreshList or when the service connects, whichever finds both the playlist
     * and the service first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder iservice) {
            // Casts to ServiceBinder, so this connection only works with services that return that
            // binder type.
            ServiceBinder serviceBinder = (ServiceBinder) iservice;
            audioService = ((AudioService) serviceBinder.serviceReference.get());
            serviceBound = true;

            // The seek bar can now read the service's position and duration, so it is refreshed
            // right away.
            updateSeekBar();

            // If the service was already paused on this playlist before the activity bound, the
            // time label starts blinking right away, as it does on a Paused state broadcast.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Reconciles the two playlists. A service with no playlist or an empty one takes this
            // one. If the service already holds the same playlist, the activity adopts the
            // service's instance so its current index and state match what is actually playing,
            // and the adapter is repointed. A different playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist localPlaylist = audioService.getPlaylist();
                if ((localPlaylist == null) || (localPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSamePlaylist(localPlaylist)) {
                        playlist = localPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                }

                // Plays the requested track only when the service is stopped, or paused on another
                // playlist, so a track already playing here is not restarted. For example,
                // AutoPlayTrack=3 with the service paused on some other list calls playTrack(3).
                // autoPlayTrack is cleared either way, so it fires at most once.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else {
                    // Unlike refreshList, this path starts track 0 without checking the service
                    // state.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }
            // Once audioService is set, resolveShuffleMode and resolveRepeatMode can also fall
            // back on the service's values, so the icons are redrawn now.
            updateShuffleIcon(resolveShuffleMode());
            updateRepeatIcon(resolveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, final IBinder iservice) {
            ServiceBinder serviceBinder = (ServiceBinder) iservice;
            audioCacheService = ((AudioCacheService) serviceBinder.serviceReference.get());
            cacheServiceBound = true;

            // Selects the cache data file on the newly bound cache service and queues this
            // screen's own cache file to be loaded.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio515567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    private CacheServiceBinding cacheBinding;

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Polls the service once a second while playing. It reschedules itself only while isPlaying is
     * true, so the loop ends on pause or stop, and updateSeekBar restarts it. A position of -1
     * means no position, and the label then shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Controls whether onCreateOptionsMenu keeps the share item and pins it to the toolbar.
     */
    private boolean showShareAction = true;


    /**
     * Lowercases the fixed word and appends the suffix: "Audio" becomes "audio", then
     * "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Maps sound types 1, 2 and 4 to their display labels and throws for any other value. Callers
     * that start from a menu group id must convert group 3 to type 4 before getting here.
     */
    private String getTypeName(int soundType) {
        int typeName;

        switch (soundType) {
            case 1:
                typeName = R.string.ringtone;
                break;
            case 2:
                typeName = R.string.notification_sound;
                break;
            case 4:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeName);
    }

    /**
     * Stores the request as pending first, so a later permission callback knows which track and
     * action to run. A result of 0 is PackageManager.PERMISSION_GRANTED; with storage access
     * already granted the sound is set at once, converting group id 3 to sound type 4.
     */
    private void setAsSound(int soundType, int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (soundType) {
                case 1:
                    setSound(trackIndex, 1);
                    break;
                case 2:
                    setSound(trackIndex, 2);
                    break;
                case 3:
                    setSound(trackIndex, 4);
                    break;
            }
            // The work finished synchronously, so the pending request is cleared at once.
            pendingType = -1;
            pendingTrack = -1;
            return;
        }
        // The system says an explanation should be shown first. The user's choice in the dialog
        // either requests the permission or drops the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE. The
                            // request code passed on is the group id (1 to 3), which
                            // onRequestPermissionsResult maps back to a sound type.
                            switch (which) {
                                case -1:
                                    ActivityCompat.requestPermissions(
                                            Audio515567.this,
                                            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                            pendingType);
                                    return;
                                case -2:
                                default:
                                    pendingType = -1;
                                    pendingTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingType = -1;
                            pendingTrack = -1;
                        }
                    });
            return;
        }
        // No explanation needed, so the permission is requested directly, with the group id again
        // as request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
    }

    // soundType: 1 ringtone, 2 notification sound, 4 alarm sound
    private void setSound(int trackIndex, int soundType) {

        // Checks in order whether storage is mounted, a playlist exists, the index holds an item,
        // the item is not a live stream and a phone exists for ringtones. The first check that
        // fails shows its own toast and returns without starting any service.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(soundType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Only ringtones (type 1) need telephony. For example, on a device whose phone
                // type is none, a ringtone request gets the "on wifi" toast while notification and
                // alarm sounds still go through.
                if ((isPhoneAvailable() || soundType != 1)) {
                    // The file work is done by SetRingtoneService, which gets the item, the
                    // playlist folder and the sound type; its outcome comes back as a local
                    // broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Both buttons share one click listener, which tells them apart by the `which` value;
     * dismissing with back or a touch outside reaches only the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the method reports
     * true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending request, then offers to open the system screen that grants this package
     * settings access. On return, onActivityResult re-runs setAsSound with the pending values,
     * which may then ask for storage access as well.
     */
    private void requestWriteSettings(int soundType, int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                                // The result arrives in onActivityResult with request code 50
                                startActivityForResult(intent, 50);
                                return;
                            case -2:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * True for any non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewTrack(String trackUrl) {
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    /**
     * Null or empty messages are ignored, so callers can pass an optional message straight
     * through.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the title is remembered even when the
        // control bar has not been inflated.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Asks the manager service to read "Audio515567_playlist.json" if it is no older than
     * maxAgeMillis. The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * makes the receiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.LOAD", null, this, Audio515567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515567_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from the resource arrays in the manager service, which saves it to the
     * same json file afterwards. The progress indicator runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast calls stopRefresh.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515567_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio515567/playlist_7";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.className = getClass().getName();
        // The manager reads its current playlist, so the skeleton carrying folder, modes and
        // owning class name must be stored before the EXPAND intent is sent.
        Audio515567_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515567_track_files);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515567_track_titles);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515567_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515567_track_types);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515567_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefresh();
    }

    /**
     * Creates the adapter on first use and otherwise only swaps its playlist, then restores the
     * saved scroll position. It then runs the pending autoplay with the same rule as the service
     * connection: play only when the service is stopped, or paused on another playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515567));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else {
                    if (audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            } else {
                if (pendingAutoPlay) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else {
                        if (audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                    }
                } else {
                    // Nothing was pending, so pendingAutoPlay is left as it is.
                    return;
                }
            }
            // Reached only after an autoplay request was considered, whether or not it actually
            // played.
            pendingAutoPlay = false;
        }
    }

    /**
     * True only when the service exists and its playlist counts as the same playlist as this
     * screen's. Service events and seek-bar updates apply only in that case.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as the -1 RecyclerView reports for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor first so the adapter highlights the row, then looks the item up
     * through the adapter. The play intent is sent only when both an item and the service exist,
     * so with no service the tap changes only the cursor.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio515567.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar fetch the service's now-playing
            // text again, because its title check treats a null view as stale.
            trackTitleView = null;

            // If the first bind has not completed, the same play intent is also used to bind; the
            // seek bar then refreshes from onServiceConnected rather than here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Stops the blinking and leaves the current-time label visible. It is called whenever playback
     * starts, stops or is being prepared.
     */
    private void startBlinkTimer() {
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Collapses the progress view and also drops any deferred start, so a later
     * onCreateOptionsMenu will not start the indicator again.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515567_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Scrolls to the "listIndex" stored by saveListIndex, defaulting to the top row, in this
     * activity's private preferences.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1 (no row fully visible) is saved as 0. It also records
     * the playlist's player state and current track. commit writes synchronously, so the values
     * are on disk before the activity pauses further.
     */
    private void saveListIndex() {

        if (layoutManager != null) {

            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            int listIndex = firstVisiblePosition == -1 ? 0 : firstVisiblePosition;
            SharedPreferences prefs = getPreferences(0);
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
     * Without the menu item yet, only a flag is set, and onCreateOptionsMenu calls back here once
     * refreshItem exists.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Fills the dialog-2 fields for a stream. With a lookup result, the song title goes two line
     * breaks below the item title, and a status of zero reads as offline. Artist, album and year
     * are cleared so values from an earlier track do not carry over.
     */
    private void showTrackInfo(AudioItem playItem, LookupResult showItem) {
        String shoutcast = "";
        // LookupResult.empty() is compared by identity, so only that exact shared instance counts
        // as "no data".
        if ((showItem != null) && (showItem != LookupResult.empty())) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = (showItem.getSongTitle().length() > 0 ? playItem.title + lineSep + lineSep + showItem.getSongTitle() : playItem.title);
            shoutcast = getString(showItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(showItem.currentListeners), Integer.valueOf(showItem.uniqueListeners)) + lineSep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(showItem.peakListeners)) + lineSep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(showItem.maxListeners)) + lineSep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(showItem.bitrate));
        } else {
            trackInfoTitle = playItem.title;
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = playItem.description;
    }

    /**
     * Clears the fetch state, then switches dialogs through the handler so the dialog calls run on
     * the main thread whatever thread the caller is on.
     */
    void showTrackInfoDialog(final AudioItem playItem, final LookupResult showItem) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown, so
                    // the two never appear together.
                    removeDialog(3);
                    showTrackInfo(playItem, showItem);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(playItem.uri);
                }
            });
        }
    }

    /**
     * Gives the service the freshly loaded playlist while keeping its place. If the service's list
     * differs from both the current and the new list, nothing changes. Otherwise the service's
     * index is kept when its item is the one playing; if not, the playing item is searched in the
     * new list by item and then by uri. For example, index -1 with the playing uri at row 2 of the
     * new list sets the current index to 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist localPlaylist = audioService.getPlaylist();
            if (localPlaylist != null) {
                localPlaylist.checkConsistency();
                if (!localPlaylist.isIdentical(playlist)) {
                    if (!localPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int position = localPlaylist.getCurrentIndex();
                    if (position == -1 || !localPlaylist.getItem(position).matches(audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            position = newPlaylist.indexOf(nowPlaying);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copies the service's playback state so the new list reports the same playing,
                // paused or stopped state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports for it.
     */
    private boolean isCacheFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track row and the group id selects the action; -1 means no row,
        // which goes to the superclass.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id selects the action, the item id carries the track index
        AudioItem mp3Item;
        Intent shareIntent;
        int trackIndex = itemId;
        switch (item.getGroupId()) {
            // Sound actions need two grants in sequence: settings access first, through the system
            // screen and onActivityResult, then storage access inside setAsSound.
            case 1:
                if (showRingtoneOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(1, trackIndex);
                        break;
                    } else {
                        setAsSound(1, trackIndex);
                        break;
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(2, trackIndex);
                        break;
                    } else {
                        setAsSound(2, trackIndex);
                        break;
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (!canWriteSettings()) {
                        requestWriteSettings(3, trackIndex);
                        break;
                    } else {
                        setAsSound(3, trackIndex);
                        break;
                    }
                }
                break;
            // Shares text built from the row's title, album, artist, year and remote uri; if that
            // comes back empty, it shares a message naming the app instead.
            case 4:
                if (showShareOption) {
                    shareIntent = null;
                    if (playlist != null) {
                        mp3Item = playlist.getItem(trackIndex);
                        if (mp3Item != null) {
                            String shareText = buildNowPlaying(mp3Item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appNameRes));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        break;
                    } else {
                        // No intent could be built and a toast has already explained why, so the
                        // selection counts as handled without starting anything.
                        return true;
                    }
                }
                break;
            // Only records the item and opens the progress dialog; the lookup itself starts in
            // onPrepareDialog for dialog 3.
            case 6:
                if (playlist != null) {
                    mp3Item = playlist.getItem(trackIndex);
                    if (mp3Item != null) {
                        trackInfoItem = mp3Item;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it once downloaded. A PendingIntent carries the play
            // request for this row and this playlist id, and nests a second PendingIntent that can
            // reload the playlist file. Each gets its own IdGenerator request code so the system
            // does not treat them as the same PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(trackIndex);
                    if (playItem != null && playItem.isCacheable() && !playItem.type.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515567_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio515567_PlaylistManager.createLoadIntent(this, "Audio515567_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent with the autoplay extras starts the
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", playItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download without autoplay. Items that are not cacheable, and live streams, are
            // accepted silently without starting anything.
            case 12:
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if (downloadItem != null) {
                        if (!downloadItem.isCacheable()) {
                            return true;
                        }
                        if (!downloadItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(downloadItem.uri);
                                break;
                            }
                            shareIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            shareIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", downloadItem.uri);
                            shareIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                            startService(shareIntent);
                            break;
                        }
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the selection is still reported
            // as handled.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(trackIndex);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        break;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, and stop below, only act when the row is the current track of the playlist
            // the service is playing, so a long-press on another row cannot pause the active
            // track.
            case 16:
                if (audioService != null) {
                    boolean playQueue = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playQueue) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, Audio515567.this, audioService.getClass()));
                        break;
                    }
                }
                break;
            case 17:
                if (audioService != null) {
                    boolean playQueue = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playQueue) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, Audio515567.this, audioService.getClass()));
                        break;
                    }
                }
                break;
            // Restarts the current track from 0 and resets the stored size of the row's uri to 0;
            // for any other row only the size is reset. The rows are redrawn only if something
            // changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean playQueue = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean audioChanged = false;
                    if (playQueue) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        audioChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            audioChanged = true;
                        }
                    }
                    if (audioChanged) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound cache service, or with a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(trackIndex);
                    if (deleteItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", deleteItem.uri);
                            startService(deleteIntent);
                            break;
                        } else {
                            audioCacheService.deleteItem(deleteItem.uri);
                            break;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * SEQUENTIAL uses the indicator tint and SHUFFLE the stronger icon tint, so "on" stands out.
     * The SHUFFLE case keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        android.widget.ImageButton imageButton = (android.widget.ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int colorResId;
            switch (shuffleMode) {

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorResId = indicatorColor;
                    break;
                case SHUFFLE:
                    colorResId = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorResId, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible: pause only while this playlist is the one playing,
     * play in every other case, including playback of a different playlist.
     */
    private void updatePlayControls(boolean isPlaying) {
        boolean hasPlayer = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hasPlayer) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hasPlayer) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated with retained state; onPause clears the flag
        // again.
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The manager saves its current playlist, so this activity's list is stored there before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.action.SAVE", null, this, Audio515567_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515567_playlist.json");
        Audio515567_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and saves it under
     * REPEAT_MODE, where resolveRepeatMode reads it first. Menu callers pass a null message for a
     * silent change; the repeat button passes text for a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * In shuffle mode this screen's list is reshuffled, and the service's list too unless it holds
     * the same items as this one, so a list the service shares with the screen is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist audioSvcPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioSvcPlaylist = audioService.getPlaylist();
        }
        if (audioSvcPlaylist != null) {
            audioSvcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioSvcPlaylist.hasSameItems(playlist)) {
                    audioSvcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One named preferences file holds the repeat and shuffle modes; it is separate from
     * getPreferences, which holds the list position and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored. Enum valueOf throws if the stored text is not a
     * constant name; null is returned only when no preferences object is available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Picks the drawable and tint for each mode. OFF uses the plain icon with the indicator tint,
     * while ONE_TRACK and ALL_TRACKS take the icon tint and differ by drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        android.widget.ImageView imageButton = (android.widget.ImageView) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            int colorResId;
            switch (repeatMode) {

                case OFF:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResId = indicatorColor;
                    break;
                case ONE_TRACK:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorResId = iconColor;
                    break;
                case ALL_TRACKS:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    colorResId = iconColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageButton.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(colorResId, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A default of -1 means "take the primary color of the toolbar theme". If that theme attribute
     * resolves to 0, iconColor keeps its previous value. The indicators use the theme's accent
     * color, falling back to iconColor, and every control is then tinted.
     */
    private void applyToolbarColor(int defaultColor) {
        int i;
        if (defaultColor == -1) {
            i = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (i != 0) {
                defaultColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, i));
                iconColor = defaultColor;
            }
        } else {
            iconColor = defaultColor;
        }
        indicatorColor = iconColor;
        i = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (i != 0) {
            indicatorColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, i), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are consulted only when
     * loadRepeatMode returns null.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Same order as for repeat: preference first, then playlist, service and SEQUENTIAL only when
     * no preference could be read.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, int menuIndex) {
        final int contextId = menuIndex;
        if (playlist != null && playlist.isValidIndex(contextId)) {
            final AudioItem item = playlist.getItem(contextId);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, contextId, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone, the same condition setSound checks before
            // starting the service.
            if (showRingtoneOption && isPhoneAvailable()) {
                contextMenu.add(1, contextId, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, contextId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, contextId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, contextId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE. When the telephony service cannot be
     * obtained, the method still reports a phone as available.
     */
    private boolean isPhoneAvailable() {
        boolean available = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == 0) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Joins the title with whatever album, artist and year exist, in that order. For example title
     * "Song", album "A" and year "1999" give "Song (A, 1999)". Remote items then get a space and
     * their uri. An item with no title falls back to its uri. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlaying(AudioItem mp3Item) {
        String nowPlaying = "";
        if (mp3Item != null) {
            String trackTitle = mp3Item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String album = mp3Item.album;
                String artist = mp3Item.artist;
                String year = mp3Item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle = trackTitle + " (";
                    if (hasAlbum) {
                        trackTitle = trackTitle + album;
                        if (hasArtist) {
                            trackTitle = trackTitle + ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle = trackTitle + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            trackTitle = trackTitle + artist;
                            if (hasYear) {
                                trackTitle = trackTitle + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                trackTitle = trackTitle + year;
                            }
                        }
                    }
                    trackTitle = trackTitle + ")";
                }
                if (mp3Item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle = trackTitle + " ";
                    }
                    trackTitle = trackTitle + mp3Item.uri;
                }
                nowPlaying = trackTitle;
            } else {
                if (mp3Item.uri != null && mp3Item.uri.length() > 0) {
                    nowPlaying = mp3Item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when the settings screen was opened. If access is now granted, the
        // pending request continues into the storage-permission step; if not, it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingType == -1 || pendingTrack == -1)) {
                    setAsSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            // Play hands the playlist to the service and starts the current row, or row 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio515567.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio515567.this, audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio515567.this, audioService.getClass()));
                    return;
                }
                return;
            } else if (viewId == R.id.prev) {
                // While this playlist is playing, previous and next are sent to the service;
                // otherwise they only move the playlist cursor and redraw the rows, without
                // starting playback.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio515567.this, audioService.getClass()));
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio515567.this, audioService.getClass()));
                    return;
                } else if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes; repeat below cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast for each step.
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            } else {
                return;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView because onPrepareDialog and
            // onSaveInstanceState read it. Closing the dialog either way clears showingTrackInfo.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown during a lookup. Cancelling it aborts the running task
            // and clears the fetch state, so no info dialog follows.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section (artist, album, year, stream details, description) is shown
        // with its heading and divider when its text is non-empty and hidden entirely when not.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // The field is copied to a final local so the listener and runnables below use this
            // item even after the field is cleared.
            final AudioItem infoItem = trackInfoItem;
            if (infoItem != null) {
                // A live stream is looked up only when isNewTrack accepts its uri; otherwise the
                // info dialog opens at once with an empty lookup result.
                if (infoItem.type.isLive()) {
                    if (isNewTrack(infoItem.uri)) {
                        trackInfoItem = infoItem;
                        ListLookup shoutcastTask = new ListLookup(new TrackInfoLookupCallback(this, infoItem));
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfoDialog(infoItem, LookupResult.empty());
                    return;
                }
                trackInfoItem = infoItem;
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null result is replaced by an empty TrackInfo, so the field reads
                        // below do not throw and the dialog shows the "no title" text.
                        if (info == null) {
                            info = new TrackInfo();
                        }
                        metadataTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = info.title;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = infoItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are read through a file descriptor; the path joins folder and uri, so
                // folder "Audio515567/playlist_7" and uri "a.mp3" give
                // "Audio515567/playlist_7/a.mp3", and an empty folder gives the uri alone.
                if (infoItem.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(tagListener);
                    metadataTask = assetTask;
                    try {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        metadataTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(infoItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // All other items are read by FileMetadataTask from their uri.
                FileMetadataTask urlTask = new FileMetadataTask(tagListener);
                metadataTask = urlTask;
                urlTask.execute(new String[]{infoItem.uri});
                return;
            }
            // No item to look up, so the progress dialog is closed through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters. The control bar is inflated before its buttons are wired, and the
        // recycler and layout manager exist before refreshList can run. Saved state is read before
        // the load decision, because a restored track-info fetch changes the max age.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515567_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated bar keeps the id from its own layout, the one the
            // later findViewById calls use.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppHelper.getAppNameResId(this);
        }
        // Set when a track-info fetch was running before recreation; it forces the load below to
        // pass a max age of 0.
        boolean wantPlaylist = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                wantPlaylist = true;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The autoplay request is read from the intent every time the activity is created,
            // including after rotation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // If the manager is already loading, no second request is sent. A fresh start only works
        // out whether the playlist is expandable, and the progress indicator is shown if an expand
        // is running.
        if (!Audio515567_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515567_track_types, R.array.Audio515567_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000), the usual max age of the saved
                // playlist file.
                long maxAgeMillis = 86400000;
                if (showingTrackInfo || wantPlaylist) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expanding is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio515567/playlist_7";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Audio515567_track_files, R.array.Audio515567_track_titles, R.array.Audio515567_track_descriptions, R.array.Audio515567_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.className = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515567_track_types, R.array.Audio515567_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515567_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // With -1, the tints come from the toolbar theme until onToolbarSwatchReady supplies real
        // colors.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Every key written here is read back in onCreate. The scroll offset is captured from the
        // live dialog only while the info dialog is showing; otherwise the previous value is kept.
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its own icon when sharing is enabled and
        // removed otherwise.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. Finding it here also carries out
        // a startRefresh that was deferred before the menu existed.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {
        // A background of -1 means no swatch color, so the control bar keeps its background while
        // the tints are still reapplied.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(primaryTextColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean optionHandled = true;
        switch (item.getItemId()) {
            // Every case sets optionHandled; false lets the superclass handle the item as well.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                optionHandled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets the list return to the same row after the
                // expanded playlist replaces it.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                optionHandled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                optionHandled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                optionHandled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    optionHandled = true;
                    break;
                }
                optionHandled = false;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service supplies the now-playing text, ignored when it equals the "no
                // track" text, plus the uri for remote items. Otherwise the playlist's current
                // item is used, and with neither the app name is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem mp3Item = audioService.getCurrentItem();
                    if ((mp3Item != null) && (mp3Item.isRemote())) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + mp3Item.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlaying(playlist.getCurrentItem());
                    }
                }
                String shareText = nowPlaying.length() == 0 ? getString(R.string.listening_to, AppHelper.getAppName(this, appNameRes)) : nowPlaying;
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                optionHandled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                // The mode is changed, but the item is reported unhandled so the superclass also
                // processes it.
                optionHandled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                optionHandled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio515567.this, audioService.getClass()));
                    break;
                }
                break;
            default:
                optionHandled = false;
                break;
        }
        return optionHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries matching the resolved modes, so the menu reflects the
        // preferences rather than the last tap. The shuffleMenu variable is reused for the repeat
        // submenu.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        android.view.SubMenu shuffleMenu;
        if (shuffleMode != null) {
            shuffleMenu = shuffleMode.getSubMenu();
            int shuffleId = -1;
            if (shuffleMenu != null) {
                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }
                shuffleMode = shuffleMenu.findItem(shuffleId);
                if (shuffleMode != null) {
                    shuffleMode.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            shuffleMenu = repeatMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.RepeatMode repeat = resolveRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (repeat) {

                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                repeatMode = shuffleMenu.findItem(repeatId);
                if (repeatMode != null) {
                    repeatMode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, so it is in place for restoreListIndex when
        // the list is rebuilt.
        saveListIndex();
        configurationRetained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed when the activity returns: an EXPANDED status
        // re-expands, a SAVED status reloads the file with a 24-hour max age, and other statuses
        // do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio515567_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (playlistStatus == PlaylistStatus.SAVED) {
                    loadPlaylist(86400000);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with a START action and player type 0; the connection callback then finishes the
        // setup.
        if ((!serviceBound) && (!serviceBinding)) {
            Intent intent;
            serviceBinding = true;
            intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // All service and manager events come through the local broadcast manager, so they reach
        // only receivers inside this app's process.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Runs before the connection completes, so it shows whatever audioService holds at this
        // point, or the idle state if there is none.
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved unless a save is already running, before the service connection is
        // dropped.
        if (playlistExpandable && !Audio515567_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds whether the bind finished or is still in progress, and clears both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next update finds them again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;
        stopRefresh();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled before super.onDestroy, so a late result finds
        // metadataTask already null.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the menu group id passed to requestPermissions; group 3 becomes
        // sound type 4 (alarm). For example, granting code 3 calls setSound(pendingTrack, 4).
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, so a stale request
        // cannot run later.
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the fixed key "material".
        return parentReachabilityChecker.isReachable(this, "material");
    }

    private void updateSeekBar() {
        // Looked up again on every call, since onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or playing another list, the bar shows the idle state:
            // disabled, zeroed, titled "no track", with the label not blinking and the rows
            // redrawn.
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayControls(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                startBlinkTimer();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            seekBar.setEnabled(true);
            // Before the player is prepared only the progress is reset; duration, times and
            // polling wait for a later call.
            if (audioService.isPrepared()) {
                int position;
                int max;
                String timeStr;
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed from the service when the cached view was cleared or the
                // current title is empty or "no track", so a title already on screen is not
                // overwritten on every call.
                if (trackTitleView == null || (statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTime(timeStr);
                max = audioService.getDuration();
                if (max != -1) {
                    timeStr = TimeFormatter.format(max);
                } else {
                    timeStr = "0:00";
                }
                setTotalTime(timeStr);
                // Starts the one-second polling loop. Each call posts another callback, so
                // repeated calls while playing can leave several loops running at once.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this playlist is playing; the time
                    // label follows the thumb in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayControls(audioService.isPlaying());
        }
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so events from
         * another list never change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                String state;
                String nowPlaying;
                if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
                    state = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);
                            startBlinkTimer();
                            break;
                        // On pause the time label starts blinking; Playing, Stopped and Preparing
                        // stop it through startBlinkTimer.
                        case Paused:
                            updatePlayControls(false);
                            if (blinker != null) {
                                blinker.start();
                                break;
                            }
                            break;
                        // Stop resets the bar to zero and blanks the title unless it already reads
                        // "no track".
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayControls(false);
                            startBlinkTimer();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayControls(true);
                            startBlinkTimer();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // After any state change the rows are redrawn so the list's play indicators
                    // match the new state.
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                        return;
                    }
                    return;
                } else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes "no track". A non-empty text is replaced by "" when
                    // the service is stopped and a real title is already shown, so a stopped
                    // player ends up with a blank title.
                    if (nowPlaying != null && nowPlaying.length() != 0) {
                        if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlaying);
                    return;
                } else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)) {
                    return;
                } else {
                    // Errors are shown in the title line instead of in a toast.
                    if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
                        nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
                        if (nowPlaying != null) {
                            setTrackTitle(nowPlaying);
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread and returns whether
     * anything changed, so onPostExecute can redraw the rows. The activity field must be set
     * before execute, since doInBackground reads the playlist and both services through it. With a
     * service bound, play states are also updated; without one, only pinning is checked.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515567 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean dirty = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    // The loop stops early if the task is cancelled, as onStop does.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isSameCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                // Pinned entries are unpinned when caching is off or their file is
                                // gone. Unpinned DOWNLOADED entries are pinned when the file is
                                // there, or reset to NONE when it is not.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(fromUri, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                boolean isQueued = cacheState == CacheItem.CacheState.QUEUED;
                                boolean isBusyPlaying = (cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING);
                                // With auto download on, queued cacheable non-live items start
                                // downloading; otherwise an entry marked playing or streaming that
                                // is not the current track is set to STOPPED.
                                if ((preloadEnabled) && (isQueued)) {
                                    if ((item.isCacheable()) && (!item.type.isLive())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((isBusyPlaying) && ((!isPlayingPlaylist) || (!isSameCurrentItem))) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The current track's cache state follows the player: STREAMING or
                            // PLAYING while playing, PAUSED when paused. In any other state it is
                            // left as it is.
                            if (isPlayingPlaylist && isSameCurrentItem) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setItemStatus(fromUri, newState);
                                dirty = true;
                            }
                        }
                    }
                } else {
                    int itemCount = activity.playlist.size();
                    dirty = false;
                    // Without a bound service only the pinning rules are applied; play states are
                    // not touched.
                    for (int index = 0; (index < itemCount) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.audioCacheService.isItemDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCacheFileOnDisk(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(fromUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            return dirty;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean dirty = ((Boolean) result).booleanValue();
            // Rows are redrawn only when the task finished uncancelled and changed something.
            if ((!isCancelled()) && (dirty) && (activity.recyclerView != null)) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED both adopt the manager's current playlist, reapply the stored modes,
         * hand it to the service and redraw. LOADED also saves it and refreshes the seek bar;
         * EXPANDED ends the progress indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist;
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it tells whether the service had no
                // playlist or was on the old one.
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio515567_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded playlist's own modes are overwritten by the resolved ones, so the
                    // stored preferences win over what was saved in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());
                    savePlaylist();

                    // The service then receives the new playlist even if syncServicePlaylist
                    // declined to change it, because it was already on this screen's list.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or outdated saved file leads to a full expand from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = resolveRepeatMode();
                shuffleMode = resolveShuffleMode();

                Playlist newPlaylist = Audio515567_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(resolveShuffleMode());
                    updateRepeatIcon(resolveRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The indicator stops even if the manager had no playlist to hand over.
                stopRefresh();
            } else if ("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev546104.app954432.Audio515567.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name; only an
                    // expand error changes the UI.
                    switch (PlaylistStatus.valueOf(statusName)) {

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
