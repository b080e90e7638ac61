/*
 * Runs a playlist screen for a fixed set of audio tracks. A separate audio service does the
 * playing, a cache service handles downloads, and a playlist manager service loads, expands and
 * saves the list as JSON. onStart binds the audio service and registers local broadcast receivers,
 * and onStop unbinds and unregisters them, so broadcast-driven UI updates only arrive between
 * those two calls. The list lives in the playlist field and usually also inside the service;
 * methods keep the two in step and use isSamePlaylist to ignore playback that belongs to another
 * list. Lists from the manager come back through its static current-playlist slot after a
 * broadcast. Context-menu actions cover ringtone assignment behind permission round trips,
 * sharing, cache control and a track info dialog filled by background metadata tasks.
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
 * Passes itself as click, item-click and context-menu listener: onCreate wires the player buttons
 * to onClick, and updatePlaylistView hands this same object to the PlaylistAdapter three times
 * when it first creates the adapter.
 */
public class Audio515556 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /** request code for write settings intent */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for the managed-dialog calls. The context menu shows DIALOG_METADATA_REQUEST as a
     * progress dialog, and showTrackInfo later removes it and shows DIALOG_TRACK_INFO with the
     * lookup result.
     */
    private static final int DIALOG_METADATA_REQUEST = 3;

    private static boolean sEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the current instance.
     */
    private static ParentReachabilityChecker parentReachabilityChecker =
        new ParentReachabilityChecker();

    /**
     * String resource id of the app name, resolved in onCreate only while still -1, and used for
     * share text when no track text can be built.
     */
    int appId = -1;
    /**
     * Pending sound request: 1 ringtone, 2 notification, 3 alarm, -1 none. It is kept in a field
     * because the permission dialog and the write-settings screen answer later through callbacks
     * that need the type back; it is reset to -1 once the request is applied or refused.
     */
    private int ringtoneType = -1;
    /**
     * Playlist position for the pending sound request, -1 when none; onActivityResult resumes only
     * when both this and ringtoneType are set. playTrack and syncServicePlaylist declare their own
     * local trackIndex and do not touch this field.
     */
    private int trackIndex = -1;
    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * on screen instead of queueing another one.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is compared
     * with the no-track string to decide whether a title may be refreshed or blanked, and it is
     * saved across recreation.
     */
    private String statusText;

    // context menu group ids
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    /**
     * Only the track info, ringtone, notification, alarm and share groups are added by
     * onCreateContextMenu; these cache and playback groups are still dispatched in
     * onContextItemSelected, where each item id carries the playlist position.
     */
    private static final int GROUP_ID_CACHE_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_DOWNLOAD = 12;
    private static final int GROUP_ID_CACHE_CANCEL = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_CACHED = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_POSITION = 18;
    private static final int GROUP_ID_CACHE_DELETE = 19;

    /**
     * Title color from onToolbarSwatchReady, painted as the music controls background.
     */
    private int toolbarColor;
    // theme colors
    private int activeColor = -536870913;
    /**
     * Both colors are recomputed by applyColors in onCreate and again when the toolbar swatch is
     * ready; the active one tints the transport buttons and texts, the inactive one the shuffle
     * and repeat indicators when their mode is off.
     */
    private int inactiveColor = -536870913;

    /**
     * Service object taken from the binder in serviceConnection and cleared in onDestroy; nearly
     * every method checks it for null because clicks and broadcasts can arrive before the
     * connection completes.
     */
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect. Together with bindRequested it
     * stops onStart and playTrack from binding twice, and it tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set as soon as bindService is called, before the connection callback; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * Filled by cacheServiceConnection. While it is null, the cache actions in
     * onContextItemSelected send intents to AudioCacheService instead of calling it, and the
     * cancel and reset actions skip the cache work.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheServiceBinding cacheServiceBinding;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives the playlist manager's broadcasts; created and registered in onStart, unregistered
     * and nulled in onStop, and the null check in onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * List shown in the recycler view. After binding it may be replaced by the service's own
     * instance when both describe the same playlist, so later changes made through this field also
     * reach the service's copy.
     */
    private Playlist playlist;
    /**
     * True while the track info dialog is open. It is saved across recreation and, when set, makes
     * onCreate load the playlist with a maximum age of zero.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog, filled by fillTrackInfo and saved in the instance state so
     * onPrepareDialog can rebuild the dialog after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched; it is non-null while a lookup runs and is saved so
     * that onCreate treats the dialog as showing after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, kept so the progress dialog's cancel handler and onDestroy can cancel
     * it.
     */
    MetadataTask metadataTask;
    /**
     * Text recorded by LookupCallback when a lookup fails with code -1 or -3; isNewHtml compares
     * the next live stream uri with it to skip a repeated lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe tracks that the playlist manager has to expand. Then
     * the list is loaded from and saved to the JSON file, the refresh action is offered, and
     * onRestart and onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready; onCreate sets it
     * false, and updatePlaylistView or onServiceConnected clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true when a configuration change retains an instance, and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Display rotation recorded once in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is played once the
     * playlist and the service are both ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action item, null until the options menu is built, and kept null when the playlist
     * is not expandable.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was asked for before the menu existed;
     * onCreateOptionsMenu starts the spinner when it finds the item. It is saved across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    // context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * Switches for the context-menu entries; the ringtone, notification, alarm and share flags are
     * checked again when an entry is chosen, while shareMenuEnabled only decides whether the
     * toolbar share action stays.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    // widgets from R.layout.music_controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setters and cached. onStop drops seekBar and
     * trackTitleView, and updatePlaybackUi looks the seek bar up again each time it runs.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility the blinker applies on its next run; false means the first run hides the time.
     */
    private boolean blinkVisible = false;

    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to
     * reach the dialog's views.
     */
    private View trackInfoView;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted through it
     * may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Local broadcasts only reach receivers inside this process; all three receivers are
     * registered through this manager.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Flashes the current-time display while playback of this list is paused; started on the
     * Paused state and stopped through stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // blink the time display
            if (currentTimeView != null) {
                // Each run applies the stored visibility and then flips it, so successive runs
                // alternate hidden and shown; stopBlinking forces VISIBLE afterwards.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * command the audio service to play the given track
     */
    private void playTrack(int trackIndex) {
        // Marks the chosen track as current in the activity's list before the service is told
        // about it.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;

        // The item is taken from the adapter; without an adapter, an item at that position or a
        // bound service nothing is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }

        if (item != null) {
            if (audioService != null) {
                final Context ctx = this;
                // The whole playlist goes to the service, so the track index in the intent refers
                // to this list, and autoplay is switched off before the explicit play request.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(),
                        null,
                        ctx,
                        audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", trackIndex);
                // Starting the service, not only binding it, keeps playback alive after onStop
                // unbinds.
                ctx.startService(audioIntent);
                // Dropping the cached title view makes updatePlaybackUi treat the title as stale
                // and replace it with the service's now-playing text.
                trackTitleView = null;
                // Without a live binding the same intent is bound so onServiceConnected refreshes
                // the controls; with one, the controls are refreshed at once.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * request set ringtone
     */
    private void requestRingtoneSet(int type, int trackIndex) {
        // Stored in fields because the rationale dialog and the system permission callback arrive
        // later and need the type and track back.
        this.ringtoneType = type;
        this.trackIndex = trackIndex;

        // Writing the sound needs external storage access. The type doubles as the permission
        // request code, so onRequestPermissionsResult knows which sound to apply; for example type
        // 2 comes back as request code 2 and applies TYPE_NOTIFICATION.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // One listener serves both buttons; any choice other than OK drops
                                // the pending request.
                                switch (arg1) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored ringtoneType is used as request code,
                                        // matching the type passed to this method.
                                        ActivityCompat.requestPermissions(Audio515556.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                ringtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        ringtoneType = -1;
                                        Audio515556.this.trackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                // Dismissing the dialog without a button drops the request the
                                // same way as Cancel.
                                ringtoneType = -1;
                                Audio515556.this.trackIndex = -1;
                            }
                        });
            } else {
                // no explanation needed, request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission already held: types 1, 2 and 3 map to the ringtone manager constants and
            // are applied at once; any other type applies nothing, and the request is cleared
            // afterwards either way.
            switch (type) {
                case 1:
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            ringtoneType = -1;
            this.trackIndex = -1;
        }
    }

    /**
     * set the ringtone
     */
    private void applySound(int trackIndex, int player) {
        // Checks run in order: mounted storage, a playlist, a valid index, then the item itself;
        // each failure shows its own toast, and the storage toast names the sound kind through
        // getSoundName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and ends in the could-not-get-item toast
                // rather than an exception.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {
                    // Live stream items are refused for every sound kind.
                    if (item.type.isLive()) {
                        // can't set live stream as ringtone
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundName(player)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && player == RingtoneManager.TYPE_RINGTONE) {
                        // ringtone cannot be applied on wifi-only device
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The assignment itself is done by SetRingtoneService, which receives the
                        // item, the playlist folder and the ringtone manager type;
                        // setRingtoneReceiver is registered in onStart for that service's
                        // RINGTONE_SET and ERROR actions.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", player);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // can't write to external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundName(player)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used when canWriteSettings is false. It stores the request, and on OK opens the system
     * screen where the user grants this package the write-settings right; the return lands in
     * onActivityResult, which resumes the request.
     */
    private void requestWriteSettings(final int type, final int track) {
        ringtoneType = type;
        trackIndex = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                switch (arg1) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent =
                                new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                        startActivityForResult(settingsIntent,
                                REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        ringtoneType = -1;
                        trackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                ringtoneType = -1;
                trackIndex = -1;
            }
        });
    }

    /**
     * Ignores null or empty text. Reusing one toast means rapid shuffle or repeat toggles update
     * the visible message instead of stacking toasts.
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
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; dismissing the dialog by back or outside touch goes to onCancelHandler instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener onCancelHandler) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancelHandler);
        builder.create().show();
    }

    /**
     * Before Android 6.0 there is no runtime check for this right, so true is returned; from 6.0
     * on the system is asked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Starts from true, so a missing telephony service counts as having a phone radio; only
     * PHONE_TYPE_NONE yields false. It gates both the ringtone menu entry and applySound.
     */
    private boolean hasCellular() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }

        return result;
    }

    /**
     * Only the mounted read-write state passes; read-only media reports a different state string
     * and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Accepts only the three ringtone manager types used in this class and throws for anything
     * else, so callers must pass those constants.
     */
    private String getSoundName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * returns the analytics event name
     */
    private static String getEventName() {
        // Lower-cases the literal, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * returns true if the cached file exists
     */
    private boolean isCacheFileOk(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise the
        // service supplies the full path and the file's presence on disk decides. CacheSyncTask
        // calls this from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * expands the configured tracks into a playlist of audio items
     */
    private void expandPlaylist() {
        // Seeds the manager's static slot with a playlist built from the folder, source, current
        // modes and class name, then asks the manager service to fill it from the four resource
        // arrays and save it to the JSON file; the outcome arrives as PLAYLIST_EXPANDED or ERROR
        // in PlaylistManagerReceiver.
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio515556_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.folder = "Audio515556/playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // PlaylistManagerReceiver reads this same static slot back through getCurrentPlaylist when
        // the expanded broadcast arrives.
        Audio515556_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515556_track_files);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515556_track_titles);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515556_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515556_track_types);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515556_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED branch of the receiver does not
        // call savePlaylistFile itself.
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner now, or defers it until the menu exists; the receiver stops it
        // on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        startRefreshIndicator();
    }

    /**
     * loads the saved playlist json
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read the saved JSON, passing maxAgeMillis as the maximum age
        // extra; onCreate sends 86400000, one day, or 0 while track info is showing. The answer
        // comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall
        // back to expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.LOAD",
                null,
                this,
                Audio515556_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515556_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * saves the playlist to a json file
     */
    private void savePlaylistFile() {
        // Puts the activity's playlist into the manager's static slot, then asks the service to
        // write it to the JSON file; called after a load and from onStop.
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.action.SAVE",
                null,
                this,
                Audio515556_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME",
                "Audio515556_playlist.json");
        Audio515556_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * restore scroll position
     */
    private void restoreListPosition() {
        // Reads the row index stored by saveListPosition in this activity's private preferences, 0
        // when none, and scrolls there; updatePlaylistView calls it each time it attaches a
        // playlist.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }
    }

    /**
     * save scroll position and player state
     */
    private void saveListPosition() {
        // Stores the first fully visible row together with the player state and current track;
        // commit writes synchronously, so the values are on disk before onPause returns.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list; it is stored as 0 so
            // restoreListPosition scrolls to the top.
            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * returns the player preferences
     */
    private SharedPreferences getPlayerPreferences() {
        // A named preferences file, shared by any code that opens the same name, unlike
        // getPreferences which is private to this activity; it holds the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity",
                        Context.MODE_PRIVATE);
    }

    /**
     * returns the saved repeat mode or null
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        // Because a default name is supplied, this yields OFF when nothing is saved, and null only
        // when the preferences object itself is null; valueOf throws if the stored text is not a
        // RepeatMode name.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        } else {
            return null;
        }
    }

    /**
     * returns the saved shuffle mode or null
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        // Same pattern as the repeat mode: SEQUENTIAL when nothing is saved, null only without a
        // preferences object, and an exception for a stored name that is not a ShuffleMode
        // constant.
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            return null;
        }
    }

    /**
     * returns the repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins; the playlist's mode, then the service's, then OFF are
        // consulted only when the saved lookup returned null.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * returns the shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Mirrors getRepeatMode: saved preference first, then the playlist, the service and
        // finally SEQUENTIAL when the saved lookup returned null.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity. Player
     * controls and AudioServiceReceiver are gated on it, so playback started from another list
     * does not drive these controls.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * update play/pause button state
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // show pause button if currently playing
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * update the list when the playlist changes and start a pending track
     */
    private void updatePlaylistView() {
        // Attaches the playlist to the list, creating the adapter on first use and swapping its
        // list afterwards, then restores scroll and consumes any pending auto-play request.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio515556));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // when it is paused on a different list; a paused track of this same list is left
                // paused.
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when nothing was played, so the launch track is tried only once.
                autoPlayTrack = -1;
            } else {
                // Returning here skips the reset below, which is harmless because pendingAutoPlay
                // is already false.
                if (!pendingAutoPlay) {
                    return;
                }
                boolean isMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isMatch) {
                    playTrack(0);
                }
            }
            // Reached only with both a playlist and a service, so without a service the request
            // waits for onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    /**
     * update shuffle indicator
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // Sequential and any other mode reset the shuffle icon with the inactive tint; shuffle
        // keeps the current icon and only switches to the active tint.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * apply shuffle mode to playlist and service and display toast
     */
    private void applyShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // Sets the mode on the activity's list and on the service's list, shuffling each when the
        // new mode is SHUFFLE, then updates the indicator, saves the mode and shows the toast when
        // a message is given.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            // The service's list is shuffled only when it is not the same playlist as the
            // activity's, so a shared playlist is not reordered a second time.
            if (newMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.isSamePlaylist(playlist))) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", newMode.name());
                // Stored as the constant name, which getSavedShuffleMode turns back with valueOf.
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * update repeat indicator
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and any other mode use the
        // plain repeat icon and differ only by the final tint.
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeAttributes.getColor(this,
                            R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * apply repeat mode to playlist and service and display toast
     */
    private void applyRepeatMode(Playlist.RepeatMode newMode, String message) {
        // Unlike shuffle, the service receives the mode through its setter even when it holds a
        // different playlist; the activity's list, the indicator and the saved preference follow.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", newMode.name());
                e.commit();
            }
        }

        if (message != null && message.length() > 0) {

            showToast(message);
        }
    }

    /**
     * set color themes
     */
    private void applyColors(int activeColor) {
        // -1 means use the primary color of the toolbar theme; if that theme attribute resolves to
        // 0 the field keeps its previous value. Any other argument is used as the active color
        // directly.
        if (activeColor == -1) {
            // get theme active color
            int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int color = ThemeAttributes.getPrimaryColor(
                        ThemeAttributes.getTheme(this, themeId));
                activeColor = color;
                this.activeColor = color;
            }
        } else {
            this.activeColor = activeColor;
        }

        // The inactive color starts as the active one and is replaced by a value from the theme's
        // accent color when the toolbar theme resolves.
        inactiveColor = this.activeColor;
        int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(
                    ThemeAttributes.getTheme(this, themeId), this.activeColor);
        }

        // The active tint goes on play, pause, prev and next and on the title and time texts; the
        // shuffle and repeat indicators receive the inactive tint here whatever their mode, and
        // updateShuffleIndicator and updateRepeatIndicator apply the mode-specific tint.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.activeColor);
        }
    }

    private void startRefreshIndicator() {
        // Before the options menu exists refreshItem is null, so the request is only recorded for
        // onCreateOptionsMenu; otherwise the action view is expanded now and the flag cleared.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    private void stopRefreshIndicator() {
        // Collapsing the action view ends the spinner, and clearing the flag stops a later menu
        // build from restarting it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * hand the given playlist to the audio service, keeping the service's current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a freshly loaded or expanded list to the service while keeping the service's
        // current track and state. When the service holds a list that is neither identical to the
        // activity's field nor the same playlist as newPlaylist, it returns early and leaves the
        // service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.checkConsistency();
                // The receiver assigns the field before calling this, so an identical service list
                // already has the right index and only its state is copied below.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept unless it is -1 or points at an item other than
                    // the one playing. For example, if index 4 now names another track, the
                    // playing item is searched in the new list, first as an item and then by uri,
                    // and its position there becomes current.
                    if (trackIndex == -1 || !servicePlaylist.getItem(trackIndex).matches(
                            audioService.getCurrentItem())) {
                        // restore the current track from the service
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // A track that could not be found stays -1, and the new list keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // restore the playback state
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no playlist at all, so the new list is installed
            // there too and starts from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs when bindService from onStart or playTrack completes; it copies the service's playlist
     * state into the UI and performs any deferred auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        /**
         * Service connected to this activity
         */
        @Override
        public void onServiceConnected(
                ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which is then called directly;
            // the reference may return null, so later code checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // update the player UI
            updatePlaybackUi();

            // resume blinking when the current playlist is paused
            if (audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no or an empty list receives this activity's list without
                    // starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When both describe the same playlist the activity adopts the service's
                        // instance, so track position and state changed by the service show in the
                        // list, and the adapter is switched to it as well.
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // use the service's playlist
                            playlist = servicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // The launch track plays when the service is stopped or paused on another
                    // list, as in updatePlaylistView; pendingAutoPlay here starts track 0 without
                    // checking the service state first.
                    if (autoPlayTrack >= 0) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        // start the first track
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
            }

            // sync the playlist modes to indicator buttons
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        /**
         * Service disconnected from this activity
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        /**
         * Service connected to this activity
         */
        @Override
        public void onServiceConnected(
                ComponentName className, IBinder service) {
            // On connection the cache service is pointed at its data file and queued to load this
            // activity's own cache file.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // select and load cache files
            cacheService.selectFile("audio_cache.dat");
            cacheService.queueLoad("Audio515556_cache.dat");
        }

        /**
         * Service disconnected from this activity
         */
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing cacheServiceBinding lets a new binding be created later.
            cacheServiceBound = false;
            cacheServiceBinding = null;
        }
    };

    /**
     * Reposts itself every second through the seek bar while the service plays, so the ticking
     * ends on its own after pause or stop; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service playing this activity's list the else branch resets everything to
            // the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {

                // update seekbar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced by the service text only when the cached view was
                    // dropped, no title was set yet, or the no-track text is showing, so a title
                    // set by the receiver survives a refresh.
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String curText = "0:00";
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        curText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(curText);
                    String totalText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalText = TimeFormatter.format(duration);
                    }

                    setTotalTime(totalText);

                    // Starts the once-a-second updater only while playing; Paused and Stopped rely
                    // on broadcasts instead.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags act: they seek only
                // while the service still plays this list, but the time label follows the drag
                // either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // update play/pause visibility
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // clear playback ui
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // Resetting the title also stops any blinking, since a paused track of another
                // list must not flash here.
                setTrackTitle(getString(R.string.no_track));
                // make sure to stop blinking if playlist changed
                stopBlinking();

                // update notifier
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been found; otherwise stops the blinker and leaves the
     * time visible, so stopping mid-cycle never leaves it hidden.
     */
    private void stopBlinking() {
        // make sure to stop blinking
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        // Recorded before the view lookup so statusText stays correct for comparisons and instance
        // state even when the view is missing.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {

                // check the current shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = sub.findItem(R.id.shuffle_mode_off);
                } else {
                    item = sub.findItem(R.id.shuffle_mode_on);
                }

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {

                // check the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * activity finished, all intents returned
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only the write-settings round trip is handled here. When the right was granted and a
        // request is pending, requestRingtoneSet resumes it and may still ask for the storage
        // permission; when it was refused, the request is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (ringtoneType != -1 && trackIndex != -1) {
                    requestRingtoneSet(ringtoneType, trackIndex);
                }
            } else {
                ringtoneType = -1;
                trackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the outcome, including for codes handed to the
        // superclass.
        ringtoneType = -1;
        trackIndex = -1;
    }

    /**
     * Receives the playlist manager's local broadcasts and installs the resulting playlist, taken
     * from the manager's static slot, in the activity, the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean audioMatches = true;
            Playlist.RepeatMode audioRepeatMode;
            Playlist.ShuffleMode audioShuffleMode;

            String action = intent.getAction();
            if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // playlist was loaded successfully
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioMatches = false;
                }

                // The modes are read before the playlist field is replaced, so the saved or
                // current modes carry over to the loaded list.
                audioRepeatMode = getRepeatMode();
                audioShuffleMode = getShuffleMode();
                Playlist loadedList = Audio515556_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    // restore play state
                    playlist.repeatMode = audioRepeatMode;
                    playlist.shuffleMode = audioShuffleMode;

                    // Run before the field-based updates below so the service keeps its current
                    // track and state in the new list.
                    syncServicePlaylist(playlist);

                    // update controls
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the JSON file together with the modes just
                    // applied.
                    savePlaylistFile();

                    // audioMatches can only stay true with a bound service, so the service call
                    // here needs no null check.
                    if (audioMatches) {
                        // update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // resume blinking when the current playlist is paused
                    if (audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // playlist load failed
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // playlist was expanded successfully
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioMatches = false;
                }

                audioRepeatMode = getRepeatMode();
                audioShuffleMode = getShuffleMode();
                Playlist loadedList = Audio515556_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;

                    // restore play state
                    playlist.repeatMode = audioRepeatMode;
                    playlist.shuffleMode = audioShuffleMode;

                    syncServicePlaylist(playlist);

                    // update controls
                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (audioMatches) {
                        // update the service's playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // stop expanding indicator
                stopRefreshIndicator();
            } else if (!"com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR broadcast reaches this branch. A status of ERROR_EXPANDING stops
                // the spinner, other statuses are ignored, and valueOf throws if the status text
                // is not a PlaylistStatus name.
                String statusString =
                    intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus playlistStatus =
                        PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // stop expanding indicator
                            stopRefreshIndicator();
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
            if (!"com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts into the player controls; every event is dropped
     * unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // ignore messages from other playlists
                return;
            }

            if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(newState)) {
                    // Playing refreshes the whole player, which also starts the once-a-second
                    // position updater, and ends any blinking.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused only swaps the buttons and starts the time display flashing; the
                    // position updater stops by itself.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped rewinds the display to 0:00, and a real track title is blanked while
                    // the no-track text stays in place.
                    case Stopped:
                        // reset seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // clear track title
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button is shown, the title becomes the service's
                    // now-playing text and the position is reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        // reset seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // update notifier
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves only a seek bar that has already been found; a missing position extra
                // counts as 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and a real title is
                // showing; an empty or missing text shows the no-track message instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // blank the title when playback is stopped
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // show no track message instead
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other tap plays that row at once, without going
        // through the context menu.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int pos) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(pos)) {
                item = playlist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_ID_TRACK_INFO,
                            pos,
                            0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled && hasCellular()) {
                    menu.add(GROUP_ID_RINGTONE,
                            pos,
                            0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(GROUP_ID_NOTIFICATION_SOUND,
                            pos,
                            0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(GROUP_ID_ALARM_SOUND,
                            pos,
                            0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(GROUP_ID_SHARE,
                            pos,
                            0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean updatePlaylist = false;
        int index = menuItem.getItemId();
        AudioItem item;
        if (index != -1) {
            switch (menuItem.getGroupId()) {
                // Showing the progress dialog is what starts the lookup: onPrepareDialog reads
                // trackInfoItem and launches the matching metadata task.
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            trackInfoItem = item;
                            showDialog(DIALOG_METADATA_REQUEST);
                        }
                    }

                    break;

                case GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        // The write-settings right is checked first; without it the user is sent
                        // to the system screen and the request resumes in onActivityResult. Types
                        // 1, 2 and 3 here stand for ringtone, notification and alarm.
                        if (canWriteSettings()) {
                            requestRingtoneSet(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case GROUP_ID_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case GROUP_ID_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneSet(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case GROUP_ID_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                String msg = buildListeningText(item);
                                // Falls back to the app-name message when the built text is empty.
                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, appId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Pause and stop act only on the service's current track of this same playlist;
                // for any other row the entry does nothing.
                case GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                // Builds a PendingIntent that plays this track of this playlist, carrying a second
                // PendingIntent that reloads the saved JSON, and passes it to the cache service
                // with the download request; with the cache service unbound the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY set.
                case GROUP_ID_CACHE_AND_PLAY:
                    // download audio and play it when done
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            // PendingIntents are matched by request code and intent, not by
                            // extras, so IdGenerator supplies distinct codes to keep the play and
                            // load intents from replacing earlier ones.
                            int intentId = IdGenerator.next();
                            Playlist serviceList = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                            if (serviceList != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID",
                                        serviceList.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio515556_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);
                            }
                            Intent loadIntent =
                                Audio515556_PlaylistManager.createLoadIntent(this,
                                    "Audio515556_playlist.json");
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    intentId,
                                    playIntent,
                                    0);
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(item.uri,
                                            false, true, pendingIntent);
                                } else {
                                    // queue the download in the service intent queue
                                    Intent intent = new Intent(
                                            "com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case GROUP_ID_CACHE_DOWNLOAD: {
                    // download the track
                    if (playlist != null) {
                        // Plain download without autoplay; live or non-cacheable items are
                        // skipped, as in the cache-and-play case.
                        item = playlist.getItem(index);
                        if (item != null && item.isCacheable() && !item.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(item.uri);
                            } else {
                                // queue the download in the service intent queue
                                Intent intent = new Intent(
                                        "com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                case GROUP_ID_CACHE_CANCEL:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case GROUP_ID_PLAY:
                case GROUP_ID_PLAY_CACHED:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Deletes the cached copy directly through the service, or queues a DELETE intent
                // when the service is unbound.
                case GROUP_ID_CACHE_DELETE:
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                // queue the delete in the service intent queue
                                Intent intent = new Intent(
                                        "com.mivorio.dev546104.app954432.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case GROUP_ID_RESET_POSITION:
                    // Rewinds the service when this row is its current track, and zeroes the
                    // cached item size whenever the cache service is bound; in either case the
                    // list is redrawn afterwards.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            // rewind the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(index), 0);
                            }
                            updatePlaylist = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            updatePlaylist = true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            if (updatePlaylist) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play re-sends the whole list and starts at its current index, or 0 without a
                    // playlist, and plays through the service even if another list was playing.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service playing this list, prev and next go to the service; otherwise
                // they only move the list's own cursor and redraw, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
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
                Playlist.ShuffleMode currentShuffle = getShuffleMode();

                // toggle shuffle mode
                if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Each tap moves one step around the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                switch(currentRepeat) {
                    case OFF:
                        // toggle repeat mode
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // toggle repeat mode
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        // toggle repeat mode
                        applyRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * returns the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515556_activity_title);
    }

    /**
     * returns the activity type for analytics
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // share action
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(2); // MenuItem.SHOW_AS_ACTION_ALWAYS
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeping the item lets startRefreshIndicator and stopRefreshIndicator expand and
            // collapse its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private String buildListeningText(AudioItem item) {
        // Builds title plus the present parts in parentheses, appends the uri for remote items, or
        // uses the bare uri when there is no title, then wraps the result in the listening-to
        // string. Example: title Song, no artist, album A and year 1999 give Song (A, 1999).
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }
                result = title;

                if (item.isRemote()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    String url = item.uri;
                    result += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so updatePlaylistView
                // can restore it afterwards.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.share:
                String msg = "";
                // Prefers the service's now-playing text, plus the uri for remote items; without a
                // service track it describes the list's current item, and failing both it names
                // the app.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildListeningText(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    String appName = AppHelper.getAppName(this, appId);
                    msg = getString(R.string.listening_to, appName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * called when the activity is created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local copy that also becomes true when a lookup was in progress, which forces a fresh
        // load below.
        boolean showingTrackInfo = false;

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515556_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With -1 as inflated id the stub does not reassign an id, so the inflated layout
            // keeps the id from its own XML, which onToolbarSwatchReady later looks up.
            controls.setInflatedId(-1);
            View layout = controls.inflate();
            if (layout == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // locate the player buttons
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

        // playlist mode
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so item updates
        // need not relayout the view itself.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppHelper.getAppNameResId(this);
        }

        if (savedInstanceState != null) {
            // Keys must match those written in onSaveInstanceState.
            boolean boolVal = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = boolVal;
            this.showingTrackInfo = boolVal;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity was destroyed counts as showing track
            // info.
            if (trackInfoItem != null) {
                showingTrackInfo = true;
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
            // AutoPlayTrack, when present, is consumed by updatePlaylistView or onServiceConnected
            // once both the list and the service exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // Starting a second load is skipped while the manager is already loading; the list then
        // arrives through PlaylistManagerReceiver.
        if (!Audio515556_PlaylistManager.isLoading(this)) {
            // get the configuration playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515556_track_types,
                    R.array.Audio515556_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 86400000L; // 24 hours in milliseconds
                // Zero is sent while track info is showing, in place of the one-day age.
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expanding is built directly from the resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Audio515556/playlist_11";
                builder = builder.withResources(this,
                        R.array.Audio515556_track_files,
                        R.array.Audio515556_track_titles,
                        R.array.Audio515556_track_descriptions,
                        R.array.Audio515556_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // display
                updatePlaylistView();
            }
        } else {
            // After recreation the expandable and refresh flags were already restored from the
            // saved state, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515556_track_types,
                        R.array.Audio515556_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still running.
            if (Audio515556_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Makes the volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad if available
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        // get screen rotation
        WindowManager wManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies its
        // own.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // show ad if available
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    /**
     * fill in the track info dialog, or start loading the track info
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Skipped unless the dialog is meant to show and its view has been inflated.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackInfoTitle;
                        // A missing or empty title shows the no-title text rather than an empty
                        // heading.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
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

                            // restore scroll
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting defers the scroll until the new text has been laid out,
                                // so the saved offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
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
                }
            }
            break;

            case DIALOG_METADATA_REQUEST: {
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are looked up with ListLookup on the stream uri, unless that
                    // uri matches the last failed lookup, in which case the info dialog opens at
                    // once with an empty result.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            ListLookup.Callback callback = new LookupCallback(this, item);
                            ListLookup lookup = new ListLookup(callback);
                            metadataTask = lookup;
                            lookup.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener callback =
                                new TrackInfoListenerImpl(this, item);
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when set; for example folder F and uri a.mp3 give
                        // F/a.mp3. Other tracks go to FileMetadataTask by uri.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String asset = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    asset = folder + "/" + asset;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ResetTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed by a posted
                    // runnable, after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_METADATA_REQUEST);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * called when a dialog is created
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so a closed dialog is not
                            // restored after recreation.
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
            }

            case DIALOG_METADATA_REQUEST: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancelling the progress dialog stops the running task and removes the
                        // dialog, so a later request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_METADATA_REQUEST);
                        }
                    }
                });
                result = dialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    private boolean isNewHtml(String html) {
        // True for any non-null uri other than the one recorded by the last failed lookup.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * store the track info for the dialog
     */
    private void fillTrackInfo(AudioItem item, LookupResult result) {
        // Only a stream lookup result fills the shoutcast block and extends the title; artist,
        // album and year are cleared in every case, and the description comes from the item.
        String shoutcastInfo;
        if (result != null && result != LookupResult.empty()) {
            // show shoutcast info
            String nl = System.getProperty("line.separator");
            // Example: with song title X the title becomes the item title, a blank line, then X,
            // using the platform line separator.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + nl + nl + result.getSongTitle()
                    : item.title;
            // A status other than 0 counts as online, and the listener, peak, maximum and bitrate
            // figures follow on separate lines.
            shoutcastInfo = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners),
                            Integer.valueOf(result.uniqueListeners)) + nl
                    + getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)) + nl
                    + getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)) + nl
                    + getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate));
        } else {
            // nothing set, use title from playlist
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final LookupResult result) {
        // Clears the lookup state at once, then on the main thread removes the progress dialog,
        // fills the fields, resets the scroll position and shows the info dialog.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_METADATA_REQUEST);

                    // show results
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * returns true if parent activity is reachable
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining an instance; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int titleColor, int sublineColor) {
        // A title color of -1 leaves the control bar background alone; the subline color always
        // goes through applyColors, where -1 again means use the theme color.
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(sublineColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react: an EXPANDED status re-expands, SAVED reloads the file with
        // a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio515556_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L); // 24 hours in milliseconds
            }
        }
    }

    /**
     * called when activity starts
     */
    @Override
    public void onStart() {
        // Binds the audio service once, registers the three local receivers that onStop
        // unregisters, then refreshes the controls from the current state.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind audio service
        if (!serviceBound && !bindRequested) {
            // Set before bindService so playTrack does not bind again while this connection is
            // still pending.
            bindRequested = true;

            final Context ctx = Audio515556.this;
            final Intent audioIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.START",
                    null,
                    ctx,
                    AudioService.class);
            // The receivers are registered only while the activity is visible, so broadcasts sent
            // while it is stopped are not seen.
            audioIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntent = new IntentFilter(
                    "com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            audioServiceIntent.addAction(
                    "com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntent.addAction(
                    "com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            audioServiceIntent.addAction(
                    "com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            audioServiceIntent.addAction(
                    "com.mivorio.dev546104.app954432.broadcast.ERROR");
            audioServiceIntent.addCategory(
                    Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, audioServiceIntent);
            }
        }

        // set ringtone service
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntent = new IntentFilter(
                    "com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntent.addAction(
                    "com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
            setRingtoneIntent.addCategory(
                    Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, setRingtoneIntent);
            }
        }

        // playlist manager service
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntent = new IntentFilter(
                "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntent.addAction(
                "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntent.addAction(
                "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntent.addAction(
                "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntent.addAction(
                "com.mivorio.dev546104.app954432.Audio515556.PlaylistManager.broadcast.ERROR");
            playlistManagerIntent.addCategory(
                Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerIntent);
            }
        }

        // Runs before the binding completes, so on a fresh start it shows the no-track state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * called when activity stops
     */
    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is already saving, cancels the cache pass,
        // unbinds, unregisters the receivers and drops cached views.
        super.onStop();

        // persist the playlist
        if (playlistExpandable &&
                !Audio515556_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when the binding was only requested releases a connection whose callback
        // has not run yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are looked up again after a restart; stopRefreshIndicator also clears any
        // deferred spinner start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its callback does not show dialogs on a finished activity, and
        // drops the service reference.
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

    /**
     * saves the instance state to be restored later if needed.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate. The scroll position is taken from the live
        // dialog view only while it shows; otherwise no position is stored and onCreate reads 0.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * saves the list position when the activity pauses
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and player state each time the activity leaves the
        // foreground.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Background pass over the playlist that reconciles each downloaded item's cache record with
     * the cache settings, the file on disk and the playback state, returning true when any record
     * changed so the list is redrawn. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio515556 activity;

        @Override
        protected Object doInBackground(Object[] arg0) {
            boolean result = false;
            // Does nothing without both a playlist and a bound cache service, and returns false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playlistMatched =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used as current item,
                    // so the current-item checks below do not match any row.
                    AudioItem currentItem = playlistMatched ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // For downloaded items: a pinned item is unpinned when caching is off
                            // or its file is gone; an unpinned DOWNLOADED item is pinned if its
                            // file is fine, otherwise reset to NONE.
                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !activity.isCacheFileOk(cacheItem.fileName)) {
                                        // unpin the item
                                        activity.cacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileOk(cacheItem.fileName)) {
                                        // pin the downloaded item
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        // clear the item status
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // check queued items to see if they can be downloaded
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items download when auto-download is on; a PLAYING or
                                // STREAMING record that is not this list's current track is set to
                                // STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistMatched || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves the
                            // record as it is.
                            if (playlistMatched && isCurrentItem) {
                                // sync playback state
                                AudioCacheService service = activity.cacheService;
                                if (activity.audioService.isPlaying()) {
                                    service.setItemStatus(url, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    result = true;
                                } else if (activity.audioService.isPaused()) {
                                    service.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pin checks run, since there is no playback state
                    // to copy.
                    int len = activity.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.isItemDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!cacheEnabled || !activity.isCacheFileOk(cacheItem.fileName)) {
                                        // unpin the item
                                        activity.cacheService.setItemPinned(url, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCacheFileOk(cacheItem.fileName)) {
                                        // pin the downloaded item
                                        activity.cacheService.setItemPinned(url, true);
                                    } else {
                                        // clear the item status
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread; a cancelled task skips the redraw, and the adapter is
            // notified only when a record changed.
            if (!isCancelled()) {
                Boolean changed = (Boolean) result;
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Forwards lookup results to showTrackInfo for the stored item. Error codes -1 and -3 record
     * the body in lastBadHtml, which isNewHtml compares with the next live stream uri.
     */
    static final class LookupCallback implements ListLookup.Callback
    {
        final Audio515556 outer;
        final AudioItem item;
    
        LookupCallback(Audio515556 a, AudioItem i) {
            super();
            outer = a;
            item = i;
        }
    
        @Override
        public final void onResult(LookupResult result) {
            outer.showTrackInfo(item, result);
        }
    
        @Override
        public final void onError(String body, int code) {
            if (code == -3 || code == -1) {
                outer.lastBadHtml = body;
            }
        }
    }
}
