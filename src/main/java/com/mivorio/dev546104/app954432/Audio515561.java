/*
 * Shows one playlist of audio tracks in a RecyclerView and plays them through a bound
 * AudioService, with transport, seek, shuffle and repeat controls. Audio515561_PlaylistManager
 * loads, expands and saves the playlist in the background and answers through local broadcasts
 * caught by PlaylistManagerReceiver, while AudioServiceReceiver relays playback state. The
 * playlist field and the service's playlist are kept in step by syncServicePlaylist and the
 * service connection callback. Long-press menus open track info dialogs, cache downloads and
 * sharing, and set ringtones once the write-settings and storage permissions are granted.
 * Receivers and the service binding exist only between onStart and onStop.
 */
package com.mivorio.dev546104.app954432;

import android.Manifest;
import android.app.AlarmManager;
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

public class Audio515561 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group IDs for per-track actions. onContextItemSelected switches on
     * item.getGroupId() and reads the track index from the item ID. The values 11 to 19 keep them
     * apart from the MENU_ groups 1 to 6, which share that switch, since duplicate case labels
     * would not compile.
     */
    private static final int ACTION_PLAY            = 11;
    private static final int ACTION_DOWNLOAD        = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY_WAIT       = 14;
    private static final int ACTION_PLAY_WAIT_INT   = 15;
    private static final int ACTION_AUDIO_PAUSE     = 16;
    private static final int ACTION_AUDIO_STOP      = 17;
    private static final int ACTION_AUDIO_RESTART   = 18;
    private static final int ACTION_DELETE          = 19;

    /**
     * Context menu group IDs added in onCreateContextMenu. MENU_RINGTONE, MENU_NOTIFICATION and
     * MENU_ALARM also serve as runtime permission request codes, so onRequestPermissionsResult can
     * tell which sound type a grant was for.
     */
    private static final int MENU_RINGTONE      = 1;
    private static final int MENU_NOTIFICATION  = 2;
    private static final int MENU_ALARM         = 3;
    private static final int MENU_SHARE         = 4;
    private static final int MENU_INFO          = 6;

    /**
     * IDs for the managed dialogs built in onCreateDialog and filled in onPrepareDialog: the track
     * info sheet, and the progress spinner shown while its data is fetched.
     */
    public static final int DIALOG_TRACK_INFO   = 2;
    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Content of the track info dialog. It is kept in fields and in the saved instance state so
     * the dialog can be refilled after the activity is recreated.
     */
    String trackInfoTitle ;
    String trackInfoAlbum ;
    String trackInfoArtist ;
    String trackInfoYear ;
    String trackInfoShoutcast ;
    String trackInfoDescription ;
    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY ;
    private View trackInfoView ;
    /**
     * -1 means not yet resolved; onCreate fills it, and the share paths pass it to
     * AppHelper.getAppName.
     */
    int accentColor = -1 ;
    /**
     * A URL for which isNewUrl returns false; volatile so a write from another thread is seen
     * here. A live item whose URI equals it skips the stream lookup and opens the dialog with an
     * empty result.
     */
    volatile String lastBadUrl ;
    /**
     * The single Toast reused by showToast.
     */
    private Toast toast = null ;
    private int inactiveColor = -536870913 ;

    /**
     * The metadata lookup currently running for the track info dialog; cancelled when the progress
     * dialog is cancelled or the activity is destroyed.
     */
    MetadataTask trackInfoTask ;
    /**
     * Track whose info was asked for. It is set before DIALOG_GETTING_TRACK_INFO is shown, because
     * onPrepareDialog reads it to start the lookup, and it is cleared when the lookup ends or
     * fails.
     */
    AudioItem pendingItem ;

    /**
     * True while the track info dialog is open; its OK button and cancel clear it.
     */
    boolean showingTrackInfo ;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once by refreshPlaylistView or by the service connection callback, whichever runs first with
     * both a playlist and the service present.
     */
    private int autoPlayTrack = -1 ;
    /**
     * Last text put into the track title. Other code compares it with the no_track string to
     * decide whether a new title may overwrite it.
     */
    private String statusText ;

    /**
     * True when the track type and file resources call for background expansion through the
     * playlist manager instead of building the list directly.
     */
    private boolean playlistExpandable ;
    private boolean autoPlayPending ;
    private int lastRotation = -1 ;
    private boolean retainingInstance ;
    private int swatchColor;
    private int activeColor = -536870913 ;

    private CacheServiceBinding cacheBinding;
    /**
     * Sound type (a MENU_ group) and track index waiting on a permission, -1 when none. They carry
     * the request across the settings screen and the runtime permission dialog.
     */
    private int pendingPermissionGroup = -1;
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Write-settings access is a runtime grant only from Android 6.0 (API 23, VERSION_CODES.M)
     * onward; earlier versions always report true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A device counts as lacking phone service only when a TelephonyManager exists and reports
        // PHONE_TYPE_NONE. A null manager is treated as having a phone.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }

        return false;
    }

    /**
     * True only in the fully mounted state; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Second step of the ringtone flow, run once write-settings access is present. It stores the
     * request, then either asks for WRITE_EXTERNAL_STORAGE, with the sound type as request code so
     * onRequestPermissionsResult can resume it, or, when already granted, sets the sound at once
     * and clears the pending pair. Example: type MENU_ALARM, track 2, permission held: calls
     * setRingtoneForType(2, TYPE_ALARM).
     */
    private void ensureStoragePermission(int type, int trackIndex) {
        pendingPermissionGroup = type;
        pendingPermissionTrack = trackIndex;
        boolean havePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == android.content.pm.PackageManager.PERMISSION_GRANTED;
        if (!havePermission) {
            // When the user has declined before, a confirm dialog explains the need first. OK
            // sends the request; Cancel or back clears the pending pair.
            boolean shouldShowRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequestRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group rather than the type argument;
                                        // both hold the same value, set at the top of the method.
                                        ActivityCompat.requestPermissions(Audio515561.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionGroup);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionGroup = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // A type outside the three sound groups matches no case and only clears the pending
            // pair.
            switch (type) {
                case MENU_RINGTONE:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setRingtoneForType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionGroup = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * First step of the ringtone flow when the app cannot yet write system settings. After
     * confirmation it opens the system screen for this package, and onActivityResult picks up the
     * stored group and track on return. Declining or cancelling the dialog clears them.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionGroup = type;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI scopes the system screen to this app's own
                                // toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Back or an outside touch goes to the cancel listener
     * instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener,
                       DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show() ;
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, item not a live stream, and
     * for the ringtone type a phone present. Each failure shows its own toast. Only when all pass
     * does it start SetRingtoneService with the item, the playlist folder and the RingtoneManager
     * type as extras.
     */
    private void setRingtoneForType(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null ;
            // An invalid index leaves item null and reaches the could-not-get-item toast rather
            // than the no-playlist one.
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex) ;
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show() ;
                return ;
            }

            if (item != null) {
                if (!item.type.isLive()) {
                    // Notification and alarm sounds are allowed without phone service; only the
                    // ringtone type needs it.
                    if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These flags gate which entries onCreateContextMenu adds and whether onContextItemSelected
     * acts on them. shareActionVisible controls the toolbar share action.
     */
    private boolean ringtoneAllowed = true ;
    private boolean notificationAllowed = true ;
    private boolean alarmAllowed = true ;
    private boolean shareAllowed = true ;
    private boolean shareActionVisible = true ;

    /**
     * Tints the shuffle button with activeColor while shuffling. Sequential mode also resets the
     * icon and uses inactiveColor. A missing button is skipped.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Picks icon and tint by repeat mode. ALL_TRACKS and ONE_TRACK get the active tint with the
     * repeat or repeat-one icon; OFF gets the repeat icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist. It then updates
     * the button, saves the mode under SHUFFLE_MODE_KEY and shows msg if it is non-empty. Turning
     * shuffle on reorders the lists; turning it off only changes the flag.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle() ;
            }
        }

        Playlist list = null ;
        if (audioService != null) {
            list = audioService.getPlaylist() ;
        }

        if (list != null) {
            list.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when the activity has no playlist or the two
                // lists differ in items. A service list holding the same items as the one just
                // shuffled keeps its order.
                if (playlist != null) {
                    if (!list.hasSameItems(playlist)) {
                        list.shuffle();
                    }
                }
                else {
                    list.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_KEY, mode.name());
                // commit writes to disk before returning, so the saved mode is in place before the
                // toast appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg) ;
        }
    }

    /**
     * Same pattern as setShuffleMode, for repeat. The service gets the mode through setRepeatMode
     * and the activity's playlist through its field. The choice is saved under REPEAT_MODE_KEY, so
     * getRepeatMode returns it on the next call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Builds the analytics event name from the lowercased activity type: "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reuses one Toast instance, so a new message replaces the text of the current one. Null or
     * empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int msgId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    /**
     * Starts the toolbar refresh spinner by expanding the refresh action view. Before the options
     * menu exists the item is null, so the request is recorded in startProgressWhenReady and
     * onCreateOptionsMenu replays it.
     */
    private void showRefreshAction() {
        boolean startLater ;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem) ;
            startLater = false ;
        }
        else {
            startLater = true ;
        }
        startProgressWhenReady = startLater ;
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem) ;
        }

        startProgressWhenReady = false ;
    }

    /**
     * Preference keys in getAppPreferences for the saved modes; the stored value is the enum
     * constant's name().
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE" ;
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Prefers the saved mode. loadSavedRepeatMode yields OFF when nothing was saved, so the
     * playlist, service and OFF fallbacks below apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode() ;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode() ;
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode ;
    }

    /**
     * Same order as getRepeatMode. Because loadSavedShuffleMode defaults to SEQUENTIAL, the
     * fallbacks only run without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode() ;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode() ;
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode ;
    }

    /**
     * Reads the mode by name, defaulting to OFF. A stored name matching no constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null ;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode ;
    }

    /**
     * Reads the mode by name, defaulting to SEQUENTIAL. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null ;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode ;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    /**
     * Mirrors local broadcasts from the audio service in the controls. Every broadcast is ignored
     * unless the service is playing this activity's playlist, so playback of another list leaves
     * these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            String stateStr = null;
            int position = 0;
            String statusMsg = null;

            if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(intentAction)) {
                // The state extra must name a PlaybackState constant; valueOf throws on an unknown
                // name and on null.
                stateStr = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the service's now-playing text, the pause button, and a
                    // zeroed seek bar and time before the duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears progress and blinking, and blanks the title unless it already
                    // reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        resetBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing lets refreshPlaybackUi set the duration, position and title and
                    // schedule progressUpdater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();

                        break;
                    // Paused flashes the current time through the blinker to mark the pause.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();

                        break;
                    default:
                        break;
                }

                // Redraws every row so the adapter can show the new state of the playing track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The position extra uses the same units as the seek bar's max, which
                // refreshPlaybackUi sets from getDuration; TimeFormatter turns it into the label
                // text.
                if (seekBar != null) {
                    position = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                statusMsg = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the service
                // is stopped blanks the title unless it already reads no_track, matching the
                // Stopped case above.
                if (statusMsg == null || statusMsg.length() == 0) {
                    statusMsg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    statusMsg = "";
                }

                setTrackTitle(statusMsg);
            }
            else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // nothing to do
            } else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(intentAction)) {
                statusMsg = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");

                if (statusMsg != null) {
                    setTrackTitle(statusMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if (!"com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles results from Audio515561_PlaylistManager. Loaded and expanded playlists are taken
     * from the manager's static current playlist, given the saved shuffle and repeat modes, pushed
     * to the service and shown. A failed load starts an expansion from resources, and expansion
     * errors stop the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            boolean updateService;

            if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Computed before playlist is replaced. It asks whether the service has no list or
                // holds the list this screen showed until now; only then does the service get the
                // new list below.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Also read before the swap; with preferences present these are the saved values
                // anyway.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio515561_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist carries the service's current track position and player
                    // state over before handing the list to the service.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode()) ;
                    updateRepeatIndicator(getRepeatMode()) ;
                    // Writes the loaded list back through the manager's SAVE action.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 each time the service receives a playlist from
                        // this screen.
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    // blink the time display for a paused track
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved list was usable, so the list is rebuilt from resources;
                // PLAYLIST_EXPANDED or ERROR follows in this receiver.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same steps as PLAYLIST_LOADED except saving, which the expand request already
                // asked for with SAVE_AFTER_EXPANDING. The spinner stops whether or not a playlist
                // came back.
                updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio515561_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode()) ;
                    updateRepeatIndicator(getRepeatMode()) ;

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // nothing to do
            } else if ("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String error = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    /**
     * serviceBinding is set when bindService is called and serviceBound once connected. onStart
     * binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBinding ;
    private boolean serviceBound ;
    private AudioService audioService ;
    private boolean audioCacheBound ;
    private AudioCacheService audioCacheService ;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service object, so the activity calls
            // AudioService methods directly instead of sending intents.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes first so the controls reflect what the service is already doing, for
            // instance a track left playing from an earlier visit.
            refreshPlaybackUi();

            // blink the time display for a paused track
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Reconciles playlists. If the service holds a non-empty list that is the same
            // playlist, the activity adopts the service's instance and feeds it to the adapter, so
            // both share one current index. If the service holds nothing or an empty list, it
            // receives the activity's list. A non-empty different list in the service is left as
            // it is.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    if (p != null && p.size() != 0) {
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Update adapter list to reflect playlist loaded by service
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter() ;
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    else {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }

                    // Handles an auto-play request that waited for the connection. A specific
                    // track plays only if the service is stopped, or paused on another playlist,
                    // so a paused track from this playlist is not restarted. A pending auto-play
                    // starts track 0 here. Either request is consumed once.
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
            }

            // Indicators are refreshed after the service is known because the mode fallbacks
            // consult it.
            updateShuffleIndicator(getShuffleMode()) ;
            updateRepeatIndicator(getRepeatMode()) ;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is told to select audio_cache.dat and to queue a load of
     * this screen's cache file; the binding state is dropped on disconnect.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            audioCacheBound = true;

            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio515561_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * The shared guard for UI updates: true only when the service exists, this screen has a
     * playlist, and isSamePlaylist says the service's list is that playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) ;
    }

    // Hands the activity's playlist to the service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing when the service or newPlaylist is missing. When the service holds no list,
        // newPlaylist is handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // If the service's list is identical to the activity's playlist field, index
                // carrying is skipped. Otherwise a different playlist makes the method return
                // early, leaving the service's list in place.
                servicePlaylist.checkConsistency();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The index comes from the service's list when it points at the item the
                    // service is playing; otherwise the playing item is looked up in newPlaylist
                    // by item, then by URI. Example: service index -1, playing item X, X at
                    // position 7 of newPlaylist: newPlaylist's current index becomes 7. An index
                    // of -1 leaves it unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !servicePlaylist.getItem(index).matches(audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new list; saveListState later
                // stores it by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Rebuilds the transport area from the service. seekBar is looked up again each time because
     * onStop clears it.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                // Before preparation the duration and position are not read, so the bar stays at
                // 0.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when the title view has not been
                    // looked up, no title was set, or it reads no_track, so an error message or a
                    // fresher broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String strPosition = "0:00";
                    // -1 from getPosition or getDuration means no value, and the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        strPosition = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(strPosition);

                    position = audioService.getDuration();
                    strPosition = "0:00";
                    if (position != -1) {
                        strPosition = TimeFormatter.format(position);
                    }

                    setTotalTimeText(strPosition);
                    // Starts the once-a-second progress loop; progressUpdater keeps reposting
                    // itself while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false) ;
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Fills the track info fields from the lookup result and shows the track info dialog
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        // Clearing these first means a later cancel of the progress dialog finds no task, and
        // onSaveInstanceState stops saving the item.
        trackInfoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With a real result, the title gains the stream's song title after a blank
                    // line, and a block of stream statistics is built: online or offline by
                    // status, current and unique listeners, peak, maximum and bitrate, one per
                    // line. Example: item title "Radio", song "Tune" gives "Radio", an empty line,
                    // then "Tune".
                    if (result != null && result != LookupResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator") ;
                        trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                        trackInfoShoutcast = "" +
                                getString(
                                    (result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline
                                ) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path does not fill artist, album or year, so their sections are hidden
                    // in the dialog.
                    trackInfoArtist = "" ;
                    trackInfoAlbum = "" ;
                    trackInfoYear = "" ;
                    trackInfoDescription = item.description ;

                    // A freshly filled dialog always starts scrolled to the top.
                    trackInfoScrollY = 0 ;
                    showingTrackInfo = true ;
                    showDialog(DIALOG_TRACK_INFO) ;

                    isNewUrl(item.uri);
                }
            });
        }
    }

    // ================================================
    // Audio playback buttons & Seekbar
    private ImageButton playButton ;
    private ImageButton pauseButton ;
    private TextView currentTimeView ;
    private TextView totalTimeView ;
    private TextView trackTitleView ;
    private SeekBar seekBar ;

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is passed and the
     * service is playing this playlist, play otherwise. The buttons are looked up lazily when
     * onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            int currentState = isPlaying ? View.GONE : View.VISIBLE;
            playButton.setVisibility(currentState);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            int currentState = isPlaying ? View.VISIBLE : View.GONE;
            pauseButton.setVisibility(currentState);
        }
    }

    /**
     * Cached view lookups. trackTitleView is cleared in onStop and playTrack, which forces a fresh
     * findViewById on the next use.
     */
    private TextView getCurrentTimeView() {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        return currentTimeView;
    }

    private void setCurrentTimeText(String time) {
        TextView view = getCurrentTimeView();
        if (view != null) {
            view.setText(time);
        }
    }

    private TextView getTotalTimeView() {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        return totalTimeView;
    }

    private void setTotalTimeText(String time) {
        TextView view = getTotalTimeView();
        if (view != null) {
            view.setText(time);
        }
    }

    private TextView getTrackTitleView() {
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        return trackTitleView;
    }

    /**
     * statusText is stored even when the view is missing, because the no_track comparisons and
     * onSaveInstanceState use it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        TextView view = getTrackTitleView();
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Zeroes the bar and the current time, leaving the total time as it is.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Visibility that the next blinkRunnable run applies; flipped after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Polls the service position once a second while it plays. It stops rescheduling when playback
     * stops, when seekBar is null, or when the service is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current time label between visible and invisible. Blinker is built around
     * this runnable; startBlink starts it and resetBlink stops it.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    };

    private Blinker blinkHandler = new Blinker(blinkRunnable);

    private void startBlink() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Acts only once currentTimeView has been looked up, and leaves the label visible so a stop
     * never strands it hidden.
     */
    private void resetBlink() {
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // ================================================

    // ================================================
    // Playlist
    protected RecyclerView recyclerView ;
    protected LinearLayoutManager layoutManager ;

    /**
     * The list this screen shows. It is replaced wholesale when the manager reports a load or
     * expansion, and may be swapped for the service's instance on connection.
     */
    private Playlist playlist ;

    /**
     * Creates the adapter on first use, with this activity as click and context menu listener, and
     * otherwise swaps in the current playlist; then restores the saved scroll position. With the
     * service connected it also consumes a pending auto-play; here both a specific track and track
     * 0 start only when the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return ;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515561));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist playlistService = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(playlistService);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist playlistService = audioService.getPlaylist();

                boolean samePlaylist = playlist.isSamePlaylist(playlistService);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Marks position as current, then asks the service to play it. The item must be present in the
     * adapter and the service connected, otherwise nothing is sent. The playlist is handed to the
     * service before the play intent, so the intent's index refers to it.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null ;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
            this.startService(service);

            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;

            // A play started before the connection exists also binds, so the connection callback
            // later refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist from the resource arrays. An empty expander
     * playlist carrying the folder, modes and class name is placed in the manager first, and the
     * intent asks for saving after expansion. The spinner started here stops on PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent listIntent = new Intent("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515561_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515561/playlist_5";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio515561_PlaylistManager.setCurrentPlaylist(expander.build());

        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515561_track_files);
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515561_track_titles);
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515561_track_descriptions);
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515561_track_types);
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515561_playlist.json");
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(listIntent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing maxAgeMillis as MAX_AGE_MILLISECS.
     * The receiver shows the list on PLAYLIST_LOADED and calls expandPlaylist on
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent listIntent = new Intent("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.LOAD", null,
                this, Audio515561_PlaylistManager.class);
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515561_playlist.json");
        listIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(listIntent);
    }

    /**
     * The list goes to the manager through setCurrentPlaylist rather than as an intent extra, so
     * it is set just before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.action.SAVE", null,
            this, Audio515561_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515561_playlist.json");
        Audio515561_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 if unset, and scrolls there.
     */
    private void restoreListScroll() {
        SharedPreferences savedValues = getPreferences(Context.MODE_PRIVATE);
        if (savedValues != null) {
            int listIndex = savedValues.getInt("listIndex", 0) ;

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible
     * (RecyclerView.NO_POSITION), plus the playlist's player state name and current index.
     * playlist.playerState must be non-null, since name() is called on it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition() ;
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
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
     * True only with the cache service bound and a non-empty file name whose cache path exists on
     * disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(getActivityTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private int getActivityTitleResId() {
        return R.string.Audio515561_activity_title;
    }

    // ================================================

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return permissionHelper.isReachable(this, "material");
    }

    private static boolean featureEnabled = true ;
    private static ParentReachabilityChecker permissionHelper = new ParentReachabilityChecker() ;

    /**
     * One preference file holds the saved shuffle and repeat modes; list scroll state goes to
     * getPreferences instead.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", Context.MODE_PRIVATE);
    }

    // ================================================
    // Activity

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters. The controls stub is inflated before the buttons are looked up. Saved state
     * is restored before the playlist decision, because a showing or pending track info dialog
     * changes the load age. The playlist is then either requested from the manager or built at
     * once, and theme colors are applied last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this) ;

        setToolbarTitle(R.string.Audio515561_activity_title);

        // Set up music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is inflated with music_controls; NO_ID lets the inflated view keep its own ID
        // instead of taking the stub's.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Audio playback buttons
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // Get a handle to the RecyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize tells RecyclerView that adapter changes never change its own size.
        recyclerView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false ;
        // gettingTrackInfo is true if the info dialog was showing or a lookup item was saved.
        // Either makes the playlist load below pass 0 instead of one day as the max age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo") ;
            gettingTrackInfo = showingTrackInfo ;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            gettingTrackInfo = (pendingItem != null) ? true : gettingTrackInfo ;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle") ;
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum") ;
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist") ;
            trackInfoYear = savedInstanceState.getString("TrackInfoYear") ;
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast") ;
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription") ;
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0) ;
            statusText = savedInstanceState.getString("StatusText") ;
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restores the refresh spinner state so onCreateOptionsMenu can keep the refresh item
            // and restart the spinner.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady") ;
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction") ;
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable") ;
        }

        // Auto-play request from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already working on this playlist, no new request is sent;
        // PlaylistManagerReceiver handles the manager's broadcast once onStart registers it. On a
        // fresh start the expandable flag is computed so the refresh item is shown, and the
        // spinner resumes if an expansion is running.
        if (Audio515561_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515561_track_types,
                    R.array.Audio515561_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio515561_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio515561_track_types,
                R.array.Audio515561_track_files);
            // Expandable lists come from the manager, with a max age of one day
            // (AlarmManager.INTERVAL_DAY, 86,400,000 ms) normally, or 0 while track info is
            // involved.
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo)
                        ? AlarmManager.INTERVAL_DAY : 0 ;
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Otherwise the playlist is built synchronously from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio515561/playlist_5";
                Playlist.PlaylistExpander builder = expander.withResources(this,
                    R.array.Audio515561_track_files,
                    R.array.Audio515561_track_titles,
                    R.array.Audio515561_track_descriptions,
                    R.array.Audio515561_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to derive the accent from the toolbar theme.
        applyToolbarTheme(-1) ;
    }

    /**
     * Builds the two managed dialogs once; showDialog reuses them and calls onPrepareDialog before
     * each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null ;

        switch(id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null) ;
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false ;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false ;
                            }
                        })
                        .create();
                break ;
            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the spinner aborts the lookup and removes the dialog, so it is
                // rebuilt fresh on the next request.
                ProgressDialog pd = new ProgressDialog(this) ;
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break ;
            default:
                dialog = super.onCreateDialog(id) ;
                break ;
        }

        return dialog ;
    }

    /**
     * For the info dialog, sets the title (or a no-title text), then shows artist, album, year,
     * stream statistics and description each with its heading and divider only when it has text,
     * hiding all three otherwise. For the spinner dialog, starts the lookup for pendingItem, so
     * each showDialog(DIALOG_GETTING_TRACK_INFO) starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title) ;
                    view.setText(title);
                }

                // Artist
                View hv = trackInfoView.findViewById(R.id.artist_heading);
                View lv = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album
                hv = trackInfoView.findViewById(R.id.album_heading);
                lv = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year
                hv = trackInfoView.findViewById(R.id.year_heading);
                lv = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                lv = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description
                hv = trackInfoView.findViewById(R.id.description_heading);
                lv = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (hv != null) {
                        hv.setVisibility(View.VISIBLE);
                    }
                    if (lv != null) {
                        lv.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);

                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the new text has
                            // been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (hv != null) {
                        hv.setVisibility(View.GONE);
                    }

                    if (lv != null) {
                        lv.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item to look up, as after a recreation where none was saved, the spinner is
            // removed on a later pass of the message loop.
            if (pendingItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                return;
            }

            final AudioItem item = pendingItem;

            // Live streams query stream metadata through ListLookup unless the URL equals
            // lastBadUrl; in that case the dialog opens at once with an empty result.
            if (item.type.isLive()) {
                if (isNewUrl(item.uri)) {
                    pendingItem = item;
                    ListLookup metadataTask = new ListLookup(new ShoutcastCallback(this, item));
                    trackInfoTask = metadataTask;
                    metadataTask.execute(item.uri);
                }
                else {
                    showTrackInfo(item, LookupResult.empty());
                }
            }
            else {
                String itemUrl = item.uri;
                pendingItem = item;
                TrackInfoListener metadataCallback = new TrackInfoReceiver(this, item);
                // Bundled items are read from assets under the playlist folder. Example: folder
                // "Audio515561/playlist_5" and uri "a.mp3" open "Audio515561/playlist_5/a.mp3";
                // with no folder the uri is used alone.
                if (item.isAsset()) {
                    AssetMetadataTask metadataTask = new AssetMetadataTask(metadataCallback);
                    trackInfoTask = metadataTask;
                    try {
                        String assetPath = itemUrl;
                        String subdir = (playlist != null) ? playlist.folder : null;
                        if (subdir != null && !"".equals(subdir)) {
                            assetPath = subdir + "/" + itemUrl;
                        }

                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        metadataTask.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    Toast.makeText(Audio515561.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                } else {
                    // Other items pass their URI string to FileMetadataTask.
                    FileMetadataTask metadataTask = new FileMetadataTask(metadataCallback);
                    trackInfoTask = metadataTask;
                    metadataTask.execute(itemUrl);
                }
            }
        }
    }

    /**
     * False for null and for the URL stored in lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Builds the long-press menu for track id. Each entry's group is the action and its item ID is
     * the track index, which onContextItemSelected decodes. The info entry needs a real item; the
     * ringtone entry also needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int id) {
        if (playlist != null) {
            if (playlist.isValidIndex(id)) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_INFO, id, 0, R.string.audio_context_menu_track_info) ;
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasPhoneService()) {
                    menu.add(MENU_RINGTONE, id, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed) {
                    menu.add(MENU_NOTIFICATION, id, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(MENU_ALARM, id, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(MENU_SHARE, id, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * startProgressWhenReady defers a spinner start until the menu exists, needRefreshAction
     * decides whether the refresh item is kept, and refreshMenuItem is the item whose action view
     * shows the spinner.
     */
    private boolean startProgressWhenReady ;
    private boolean needRefreshAction ;
    private MenuItem refreshMenuItem ;

    /**
     * Inflates the toolbar menu and pins the share action when enabled. The refresh item is kept
     * only for expandable playlists, and a spinner start requested before the menu existed is
     * replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null ;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode) ;
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu() ;
            if (subMenu != null) {
                MenuItem item = null ;

                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on ;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode) ;
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu() ;
            if (subMenu != null) {
                MenuItem item = null ;

                int id = R.id.repeat_mode_off ;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all ;
                        break ;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single ;
                        break ;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off ;
                        break ;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Share text: with a prepared service, "listening to" the now-playing text plus the
            // URI for remote items; otherwise the playlist's current item through
            // describeNowPlaying. If that leaves nothing, "listening to" the app name.
            case R.id.share: {
                handled = true;

                String body = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText() ;
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (body.length() > 0) {
                                body += " ";
                            }
                            body += item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    body = describeNowPlaying(playlist.getCurrentItem());
                }

                if (body.length() == 0) {
                    String line2 = AppHelper.getAppName(Audio515561.this, accentColor) ;
                    body = getString(R.string.listening_to, line2);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);
                startActivity(shareIntent);
            }
            break;

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;

            // Saves the scroll position first, then rebuilds the playlist from resources; the
            // spinner runs until PLAYLIST_EXPANDED or ERROR.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Stop goes through a service intent rather than a direct call.
            case R.id.stop:
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true ;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On return from the write-settings screen, a granted access moves the stored request on to
     * the storage permission step; otherwise the request is dropped. Both stored values must be
     * set to continue.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionTrack != -1) {
                    ensureStoragePermission(pendingPermissionGroup, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionGroup = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound group passed by ensureStoragePermission, and a grant sets that
     * sound for the stored track. The pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_ALARM:
                if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Saves the track info dialog content, the lookup item, the refresh spinner state and the
     * title text so onCreate can restore them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo) ;
        // The scroll offset is read only while the dialog is showing; otherwise the key is absent
        // and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY() ;
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY) ;
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady) ;
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction) ;
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable) ;

        savedInstanceState.putString("StatusText", statusText) ;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * A swatch of -1 means none; any other value colors the controls bar background. The accent is
     * then applied to all controls.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout bottomBar = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomBar != null) {
                bottomBar.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(accent);
    }

    /**
     * activeColor comes from the accent, or from the toolbar theme's primary color when accent is
     * -1; with no toolbar theme it keeps its previous value. inactiveColor starts equal to it and
     * is replaced by ThemeAttributes.getAccentColor of the toolbar theme when that theme resolves.
     * Shuffle and repeat get inactiveColor until their indicators are updated.
     */
    private void applyToolbarTheme(int accent) {
        if (accent == -1) {
            int attrId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                android.content.res.Resources.Theme toolbarTheme = ThemeAttributes.getTheme(this, attrId);
                accent = ThemeAttributes.getPrimaryColor(toolbarTheme);
                activeColor = accent;
            }
        }
        else {
            activeColor = accent;
        }
        inactiveColor = activeColor;

        int attrId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(
                    ThemeAttributes.getTheme(this, attrId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * Binds to AudioService unless a binding exists or is in progress, registers the three local
     * receivers if they are not registered, then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this) ;

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service for the binding if it is not already running.
            Intent service = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
            bindService(service, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter ;

        // Each receiver field is null after onStop, so registration happens once per visible
        // period.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver() ;
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver() ;
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515561.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver() ;
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    private LocalBroadcastManager broadcastManager ;
    private AudioServiceReceiver audioServiceReceiver ;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * When the screen comes back from the background, an expandable playlist is refreshed by the
     * manager's last status. EXPANDED leads to a new expansion, and SAVED to a load that accepts a
     * copy up to a day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio515561_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the cache sync, unbinds, unregisters the receivers, and drops cached views so they
     * are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio515561_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding while a binding is still in progress also cancels a connection that has not
        // arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null ;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null ;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null ;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels any running lookup and stops the blinker before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinkHandler != null) {
            blinkHandler.stop();
        }
        super.onDestroy() ;
    }

    /**
     * Transport button clicks. Play hands the playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service while it plays this playlist;
     * otherwise they move the playlist's own current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if ( v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    service.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                    this.startService(service);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(service);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode currentMode = getRepeatMode() ;
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break ;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break ;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break ;
                    default:
                        break ;
                }
            }
        }
    }

    /**
     * Dispatches on the group ID set in onCreateContextMenu; the item ID is the track index. An ID
     * of -1 means no track and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId() ;
        boolean handled = false ;
        if (id != -1) {
            switch (item.getGroupId()) {
                // pendingItem must be set before showDialog, because onPrepareDialog starts the
                // lookup for it.
                case MENU_INFO: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break ;

                // For cacheable, non-live items the play request is wrapped in a PendingIntent and
                // handed to the cache service along with the download request. When the cache
                // service is not bound, a DOWNLOAD intent with AUTOPLAY true carries the same
                // PendingIntent.
                case ACTION_PLAY: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, getService returns an existing matching PendingIntent with
                            // its old extras, and extras are not part of that match, so distinct
                            // codes keep each request's track index and playlist.
                            int requestCode = IdGenerator.next();
                            Playlist list = playlist;
                            String title = audioItem.title;
                            Intent service = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY", null, this, AudioService.class);
                            service.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", id);
                            service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", list.id);
                            }

                            service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515561_PlaylistManager.getKeyPrefix());

                            if (title != null && !title.isEmpty()) {
                                service.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
                            }

                            Intent listIntent = Audio515561_PlaylistManager.loadIntent(this, "Audio515561_playlist.json");
                            service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), listIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, service, 0);
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", pendingIntent);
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
                }
                break ;

                // Both wait variants simply play the track through playTrack.
                case ACTION_PLAY_WAIT:
                case ACTION_PLAY_WAIT_INT:
                    handled = true;
                    playTrack(id) ;

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break ;

                // Queues a download of a cacheable, non-live item, directly when the cache service
                // is bound or through a DOWNLOAD intent with AUTOPLAY false.
                case ACTION_DOWNLOAD: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break ;

                // Needs the bound cache service; without it nothing is cancelled.
                case ACTION_CANCEL_DOWNLOAD: {
                    handled = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break ;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case ACTION_AUDIO_PAUSE: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(service);
                        }
                    }
                }
                break ;

                case ACTION_AUDIO_STOP: {
                    handled = true;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(service);
                        }
                    }
                }
                break ;

                // Restarting the current track seeks to 0 and resets its saved cache position. For
                // any other row only the cache position is reset, which needs the bound cache
                // service. Rows are redrawn when something changed.
                case ACTION_AUDIO_RESTART: {
                    handled = true;
                    boolean advance = false ;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            advance = true ;
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(id), 0);
                            }
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemPosition(playlist.getUri(id), 0);
                                advance = true ;
                            }
                        }
                        if (advance) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break ;

                // Deletes the cached copy through the bound cache service or a DELETE intent.
                case ACTION_DELETE: {
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break ;

                // Each sound type needs write-settings access first, then the storage permission;
                // see requestWriteSettingsPermission and ensureStoragePermission.
                case MENU_RINGTONE: {
                    handled = true;
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_RINGTONE, id);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_RINGTONE, id);
                        }
                    }
                }
                break ;

                case MENU_NOTIFICATION: {
                    handled = true;
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_NOTIFICATION, id);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_NOTIFICATION, id);
                        }
                    }
                }
                break;

                case MENU_ALARM: {
                    handled = true;
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(MENU_ALARM, id);
                        }
                        else {
                            requestWriteSettingsPermission(MENU_ALARM, id);
                        }
                    }
                }
                break;

                // Shares describeNowPlaying of the chosen row, falling back to the app name.
                case MENU_SHARE: {
                    handled = true;
                    if (shareAllowed) {
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null) {
                                String body = describeNowPlaying(selectedItem);

                                if (body.length() == 0) {
                                    String line2 = AppHelper.getAppName(Audio515561.this, accentColor) ;
                                    body = getString(R.string.listening_to, line2);
                                }

                                i = new Intent(Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(Intent.EXTRA_TEXT, body);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (i != null) {
                            startActivity(i);
                        }
                    }
                }
                break;

            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Builds "listening to" text: the title with any of album, artist and year in parentheses in
     * that order, comma-separated, then the URI for remote items. Example: title "Song", album
     * "A", year "1999", no artist, local item: "Song (A, 1999)". Without a title the URI is used;
     * with neither, an empty string goes into the listening_to format.
     */
    private String describeNowPlaying(AudioItem item) {
        String body = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                body = title;
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    body = item.uri;
                }
            }
        }

        body = getString(R.string.listening_to, body) ;
        return body;
    }

    /**
     * Saves the list scroll, player state and current track each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so posted runnables run
     * where views may be changed.
     */
    private final Handler uiHandler = new Handler() ;

    /**
     * Reconciles cache entries with the playlist off the main thread. For each downloaded row, a
     * pinned entry is unpinned when caching is off or its file is gone. An unpinned DOWNLOADED
     * entry is pinned when caching is on and the file exists, and reset to NONE otherwise. With
     * the service present it also updates queued downloads and play states.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515561 activity ;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false ;
            int count ;

            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return updated ;
            }

            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            boolean downloadAll = CacheSettings.isAutoDownloadEnabled();
            AudioItem audioItem ;

            if (activity.audioService != null) {
                boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // Rows are compared with the service's current item only when it plays this
                // playlist; otherwise with AudioItem.empty().
                audioItem = (playingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                count = activity.playlist.size();
                // The loop checks isCancelled on each pass, so the cancel in onStop ends it early.
                for (int i = 0 ; i < count && !isCancelled(); i++) {
                    AudioItem row = activity.playlist.getItem(i);
                    if (row == null) {
                        continue;
                    }

                    String url = row.uri ;
                    boolean matches = row.matches(audioItem);

                    if (activity.audioCacheService.isItemDownloaded(url)) {
                        CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                        if (cacheEntry.pinned) {
                            if (!(cacheEnabled && activity.cachedFileExists(cacheEntry.fileName))) {
                                activity.audioCacheService.setItemPinned(url, false);
                                updated = true;
                            }
                        }
                        else {
                            if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheEntry.fileName)) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }

                        CacheItem.CacheState cacheState = cacheEntry.state;
                        // Auto-download starts only queued rows that are cacheable and not live. A
                        // row still marked PLAYING or STREAMING that is not the current track of
                        // this playlist is set to STOPPED.
                        if (downloadAll && cacheState == CacheItem.CacheState.QUEUED) {
                            if (row.isCacheable() && !row.type.isLive()) {
                                activity.audioCacheService.download(row.uri);
                            }
                        }
                        else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                (!playingCurrentPlaylist || !matches)) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                            updated = true;
                        }
                    }

                    // The current row gets its state: STREAMING or PLAYING while playing, PAUSED
                    // when paused. A stopped service leaves it as it is.
                    if (playingCurrentPlaylist && matches) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                updated = true;
                            }
                            else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                updated = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            updated = true;
                        }
                    }
                }
            }
            else {
                // Without the service only the pin and DOWNLOADED checks run.
                count = activity.playlist.size();

                for (int i = 0 ; i < count && !isCancelled(); i++) {
                    AudioItem row = activity.playlist.getItem(i);
                    if (row == null) {
                        continue;
                    }

                    String url = row.uri ;
                    if (activity.audioCacheService.isItemDownloaded(url)) {
                        CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                        if (cacheEntry.pinned) {
                            if (!(cacheEnabled && activity.cachedFileExists(cacheEntry.fileName))) {
                                activity.audioCacheService.setItemPinned(url, false);
                                updated = true;
                            }
                        }
                        else {
                            if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheEntry.fileName)) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed to Boolean for onPostExecute.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when some entry changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;

            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private Audio515561.CacheSyncTask cacheSyncTask ;

    /**
     * Row taps play the tapped track; negative IDs are ignored.
     */
    @Override
    public void onItemClick(int id) {
        if (id < 0) return ;

        playTrack(id);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
