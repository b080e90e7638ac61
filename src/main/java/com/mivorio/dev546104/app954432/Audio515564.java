/*
 * Shows an audio playlist in a RecyclerView under a play bar with play, pause, previous, next,
 * shuffle, repeat, a seek bar and time labels, and drives playback by sending intents to
 * AudioService while bound to it. onStart binds the service and registers three local broadcast
 * receivers; onStop saves the playlist, unbinds and unregisters them, so the service reference and
 * receivers are live only between those two calls. The playlist is either built on the spot from
 * resource arrays in onCreate or, when expandable, loaded or expanded by a playlist manager
 * service whose broadcasts replace the playlist field, carry the player's position over and rebind
 * the adapter. Shuffle and repeat modes are stored in shared preferences and read back before the
 * playlist's or service's own values. A per-row context menu fetches track info into managed
 * dialogs, sets a track as ringtone, notification or alarm sound after a chain of permission
 * steps, shares text, and sends requests to the audio cache service.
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

public class Audio515564 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Ids for the managed-dialog calls: onCreateDialog builds each dialog once, and
     * onPrepareDialog fills the info view or starts the metadata lookup each time the progress
     * dialog is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the stored ringtone request by moving on to the storage permission step.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Codes passed to requestPermissions and kept in permissionRequestCode;
     * requestStoragePermission and onRequestPermissionsResult each map them to RingtoneManager
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;

    /**
     * Context menu group ids. Each menu item's id is the track index, so onContextItemSelected
     * reads the row from getItemId and the action from getGroupId.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private static final int MENU_GROUP_CACHE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_CANCEL = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE = 19;

    private static ParentReachabilityChecker parentChecker =
            new ParentReachabilityChecker();
    private static boolean enabled = true;
    /**
     * -1 means not yet set; onCreate replaces it with AppHelper.getAppNameResId, and the share
     * actions pass it to AppHelper.getAppName for the fallback text.
     */
    int themeColor = -1;
    private String statusText;
    private int toolbarColor;
    /**
     * A ringtone request that has to survive the permission dialog and the write-settings screen;
     * -1 in both fields means nothing is pending. Each path that completes or abandons the request
     * puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is kept and reused so a quick series of messages replaces the shown text instead
     * of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Both start as the same translucent white (alpha 0xdf) until applyThemeColors replaces them;
     * activeColor tints the transport controls and the on states of shuffle and repeat,
     * inactiveColor their off states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set only once onServiceConnected runs, while serviceBinding marks a
     * bindService call that has not been released yet. onStart checks both so it does not bind
     * twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu: an entry is added only when its flag is set, and
     * onContextItemSelected checks it again before acting. shareMenuEnabled decides whether the
     * toolbar share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility the blinker applies to the current-time label on its next tick; it flips each
     * time, so the label flashes while the player is paused.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * Created while the activity is constructed, so it posts to the main thread; metadata
     * callbacks use it to close dialogs and show results there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected and refreshPlaylistAdapter first has both a playlist and the service
     * consumes it and sets it back to -1, so it acts at most once.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * Links the activity to AudioService: on connect it takes the service from the binder, redraws
     * the play bar, shares or adopts the playlist and runs any pending auto play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBindr) {
            ServiceBinder binder = (ServiceBinder) serviceBindr;
            // The service comes from the binder's serviceReference, so later steps still check
            // audioService for null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Redraw before the playlist steps so the seek bar, times and title reflect the
            // service at once; when the service plays another playlist this shows the no-track
            // state.
            refreshPlaybackState();
            // If the player was paused, we need to restart the blinker as
            // refreshPlaybackState may clear a previously invisible time view
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    // An absent or empty service playlist is replaced by this screen's playlist
                    // with start index 0 and autoplay off, so nothing begins playing just from
                    // connecting.
                    if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // If the player's playlist matches the one on the screen,
                        // adopt it and update the adapter
                        if (playlist.isSamePlaylist(newPlaylist)) {
                            // Adopting the service's own instance means the screen and the service
                            // share one Playlist object, so index and state changes made by the
                            // service show up in the list.
                            playlist = newPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                                playlistAdapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    // A pending AutoPlayTrack starts only when the service is stopped, or paused
                    // on another playlist; it is cleared either way. Example: service paused on
                    // this same playlist and autoPlayTrack 3, so nothing starts and the paused
                    // track stays where it is.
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

            // The indicators are redrawn now because getShuffleMode and getRepeatMode can fall
            // back to the service once it is connected.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; serviceBinding stays set, so onStop still unbinds
            // this connection.
            serviceBound = false;
        }
    };

    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true. Saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist goes through the manager service: it drives the stale load in onCreate,
     * the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean stateRetained;
    /**
     * True while the info dialog should be on screen; it is saved in the instance state, and in
     * onCreate it selects a zero max age for the stale-playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Contents of the track info dialog, filled by showTrackInfo and restored from the saved state
     * so onPrepareDialog can redraw them after recreation; a null or empty field hides its whole
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's scroll view, taken in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo sets it to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Connection for AudioCacheService: on connect it keeps the service, selects the
     * audio_cache.dat data file and queues a load of this screen's cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBindr) {
            ServiceBinder binder = (ServiceBinder) serviceBindr;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.queueLoad("Audio515564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            infoLoader = null;
        }
    };

    private boolean cacheBound;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null checks
     * keep a second onStart from registering another copy.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheServiceBinding infoLoader;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Used to save and restore the first visible row across pauses and playlist updates.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Refresh item found in onCreateOptionsMenu; its action view is expanded as a progress display
     * while the playlist manager works. It is null before the menu is built or when the item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each tick shows or hides the current-time label in turn; stopBlinking stops the ticks and
     * leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position and reposts itself after 1000 ms only while the service reports
     * playing, so the loop ends by itself after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Set when the refresh progress was asked for before the menu existed; onCreateOptionsMenu
     * shows it then. Saved across recreation under StartProgressWhenActionReady.
     */
    private boolean startProgressPending;
    /**
     * Item whose info is being fetched: set by the context menu before the progress dialog opens,
     * read by onPrepareDialog, cleared by showTrackInfo or a cancel, and saved so a recreated
     * activity can pick the lookup up again.
     */
    AudioItem pendingItem;
    /**
     * Lookup currently running, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask metadataTask;
    /**
     * isNewStatus compares a live item's uri with this value, and on a match the status lookup is
     * skipped. Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    private boolean autoPlayPending;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Formats an item as its title plus a parenthesised, comma-separated list of the non-empty
     * artist, album and year, then puts that into the listening_to string. Example: title Song, no
     * artist, album Live, year 1999 gives Song (Live, 1999). Without a title the uri alone is
     * used; for a null item an empty string is formatted, so the result is the listening_to text
     * around nothing.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                String trackTitle = itemTitle;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays plain.
                if (haveArtist || haveAlbum || haveYear) {
                    String recordingDetails;
                    recordingDetails = trackTitle + " (";
                    if (haveArtist) {
                        recordingDetails += artist;
                        if (haveAlbum)
                            recordingDetails += ", " + album;
                        if (haveYear)
                            recordingDetails += ", " + year;
                    } else {
                        if (haveAlbum) {
                            recordingDetails += album;
                            if (haveYear)
                                recordingDetails += ", " + year;
                        } else {
                            if (haveYear)
                                recordingDetails += year;
                        }
                    }

                    recordingDetails += ")";
                    trackTitle = recordingDetails;
                }

                // Remote items get a space and their uri appended, so shared text names the source
                // of the stream.
                nowPlayingText = item.isRemote() ? trackTitle += " " + item.uri : trackTitle;
            } else {
                String description = item.uri;
                if ((description != null) && (description.length() > 0)) nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Stores the request and track so the result callbacks can finish it. Without storage write
     * permission it asks for it, first through a confirm dialog when Android says a rationale
     * should be shown; with permission already held it sets the sound at once and clears the
     * pending request. It is reached only once canWriteSettings holds, either from the context
     * menu or from onActivityResult.
     */
    private void requestStoragePermission(int requestCode, final int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field value is passed as the request code, so
                                        // onRequestPermissionsResult gets the code stored above.
                                        ActivityCompat.requestPermissions(Audio515564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    // Cancel or any button other than OK drops the pending
                                    // request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing with back or an outside tap also drops the request, since
                            // no permission result will follow.
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: map the request code to its RingtoneManager type; an
            // unknown code sets nothing but still clears the pending fields.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds; the result comes back to playlistReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.action.LOAD",
                null,
                this,
                Audio515564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515564_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Lookup callbacks end here. The in-flight fields are cleared at once; the dialog work is
     * posted to the main thread, where the progress dialog is removed, the info fields are built
     * and the info dialog is shown. A null or empty result hides the status section; otherwise the
     * song title goes below the item title after a blank line and the status, listener counts,
     * peak, maximum and bitrate are listed one per line.
     */
    void showTrackInfo(final AudioItem item, final LookupResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    trackInfoTitle = item.title;
                    if (result != null) {
                        String newLine = System.getProperty("line.separator");
                        // An identity comparison: only the very instance returned by
                        // LookupResult.empty() counts as empty here.
                        if (result == LookupResult.empty())
                            trackInfoShoutcast = "";
                        else {
                            if (result.getSongTitle().length() > 0)
                                trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();

                            // A status of 0 reads as offline, and any other value as online.
                            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) + newLine +
                                    getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners) + newLine +
                                    getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                    getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                    getString(R.string.metadata_bitrate, result.bitrate);
                        }
                    } else
                        trackInfoShoutcast = "";
                    // Artist, album and year are blanked for every result, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle button: the active color for SHUFFLE, the inactive color with the shuffle
     * icon set again for SEQUENTIAL, and the same inactive look for any other value. With no such
     * view in the layout nothing changes.
     */
    @SuppressWarnings("deprecation")
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the screen's playlist and separately to the service's playlist, redraws
     * the indicator, stores the mode name under PLAYLIST_MODE and shows the message if one is
     * given. The service's list is shuffled only when isSamePlaylist says it differs from the
     * screen's playlist, which was shuffled just above.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist == null) || !servicePlaylist.isSamePlaylist(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the next getShuffleMode reads the mode just
                // chosen.
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Tints and swaps the repeat icon: ONE_TRACK shows the repeat-one icon, while OFF and
     * ALL_TRACKS share the plain icon and differ by their final tint, inactive or active. Any
     * other value falls back to the plain icon with the inactive tint.
     */
    @SuppressWarnings("deprecation")
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service through setRepeatMode and sets it on the screen's playlist,
     * redraws, stores the name under REPEAT_MODE and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Shows exactly one of play or pause. The flag is ANDed with isPlayingCurrentPlaylist, so
     * while the service plays another playlist this screen keeps showing play. Both views are
     * looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on which; the cancel listener
     * covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * True for non-null text that differs from lastBadHtml; null counts as not new, so a live item
     * with a null uri gets the empty status without a lookup.
     */
    private boolean isNewStatus(String text) {
        return ((text != null) && (!text.equals(lastBadHtml)));
    }

    /**
     * Before API 23 (M) write-settings access comes with installation, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Keeps the pending request, then after OK opens the system write-settings screen for this
     * package; onActivityResult with REQUEST_WRITE_SETTINGS continues with the storage permission
     * step if access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty strings are ignored; otherwise the single reused Toast gets the text and is
     * shown again.
     */
    private void showToast(String str) {
        if ((str != null) && (str.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * -1 means no explicit text color, so the toolbar theme's primary color is used when the theme
     * attribute resolves to a non-zero resource. The inactive color starts equal to the active one
     * and is replaced by the theme's accent color derived from it. The play bar controls and
     * labels then get the active color, and shuffle and repeat the inactive one. Called at the end
     * of onCreate with -1 and again from onToolbarSwatchReady.
     */
    private void applyThemeColors(int baseTextColor) {
        int theme = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);

        // Use the desired text color for active widgets. If an explicit color is not present,
        // use the primary color from the toolbar theme.
        if (baseTextColor != -1) activeColor = baseTextColor;
        else {
            if (theme != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, theme));
            }
        }

        // Inactive widgets use a color derived from the toolbar theme and the active color.
        inactiveColor = activeColor;
        if (theme != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, theme),
                    activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index holds an
     * item, the item is not live and, for the ringtone type only, that the device has telephony;
     * each failure shows a long toast. On success SetRingtoneService receives the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneService()) && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Static with the activity passed in so CacheSyncTask can call it from its background method.
     * True only when the cache service is present, the name is non-empty and the file at the
     * service's path exists on disk.
     */
    private static boolean isCachedFile(Audio515564 activity, String filename) {
        return (activity.audioCacheService != null) &&
                (filename != null) && (filename.length() > 0) &&
                new File(activity.audioCacheService.getFilePath(filename)).exists();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Makes the index current in the screen's playlist, then hands the whole playlist to the
     * service with autoplay off and starts its play action with the index. Nothing is sent when
     * the adapter has no item there or the service is not connected yet. When not bound, the same
     * intent is bound so onServiceConnected redraws later.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(trackIndex);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            item = (AudioItem) playlistAdapter.getItem(trackIndex);
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Look up the title view again on the next update
            titleView = null;

            // Already bound: redraw now from the service's state.
            if (serviceBound) {
                refreshPlaybackState();
            } else {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for the error toasts; any other type throws
     * IllegalArgumentException, so callers pass only the three sound types.
     */
    private String getSoundTypeLabel(int soundType) {
        String label = "";

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return label;
    }

    /**
     * A row tap plays that row; negative indices are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);

            String eventName = getAnalyticsEventName();
            String eventTopic = getActivityTitleForAnalytics();
        }
    }

    /**
     * Item ids carry the row index and groups the action, which onContextItemSelected decodes. A
     * valid index whose item is null still gets the generic header and the sound and share
     * entries, but no info entry; the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasPhoneService())
                    menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515564_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Return from the write-settings screen: with access now granted and a request still stored,
     * continue to the storage permission step; without access the request is dropped. The
     * superclass sees every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches play bar clicks by view id; unknown ids do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                default:
                    break;

                // Play hands the screen's playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist, with player type 0; before the service
                // connects the tap does nothing.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(Audio515564.this.playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                Audio515564.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", playlist != null ?
                                playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = getAnalyticsEventName();
                        String eventTopic = getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop only send the service's actions; the play bar updates when the
                // STATE_CHANGED broadcast comes back.
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                Audio515564.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                Audio515564.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;

                // While the service plays this playlist, previous goes through the service;
                // otherwise only the local playlist's current index moves and the list redraws to
                // show it.
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null,
                                Audio515564.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio515564.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Next mirrors previous, advancing the local playlist with AdvanceReason.MANUAL
                // when the service is on something else.
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio515564.this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(Audio515564.this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();

                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
                // mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }

                    break;
            }
        }
    }

    /**
     * The item id is the track index; -1 and unknown groups go to the superclass. Handled groups
     * return true even when their action ends up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // lookup that fits the item.
                case MENU_GROUP_TRACK_INFO:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Shares the row's listening_to text as plain text through ACTION_SEND; with no
                // item or playlist a toast is shown instead.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppHelper.getAppName(this, themeColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;

                // Each sound action first needs write-settings access on API 23 and later, then
                // storage write permission; both steps store the request so their callbacks can
                // resume it.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(
                                    REQUEST_RINGTONE,
                                    trackIndex);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_RINGTONE,
                                    trackIndex);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(
                                    REQUEST_NOTIFICATION_SOUND,
                                    trackIndex);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_NOTIFICATION_SOUND,
                                    trackIndex);
                    }
                    break;

                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            requestStoragePermission(
                                    REQUEST_ALARM_SOUND,
                                    trackIndex);
                        else
                            requestWriteSettingsPermission(
                                    REQUEST_ALARM_SOUND,
                                    trackIndex);
                    }
                    break;

                case MENU_GROUP_PLAY:
                case MENU_GROUP_RESUME:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Deleting from the cache uses the bound cache service when present, otherwise
                // starts it with a DELETE intent carrying the uri.
                case MENU_GROUP_CACHE_DELETE:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else
                                audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                    break;

                // Download then play: live items are skipped. A PendingIntent that plays this row
                // is built with the playlist id, the manager prefix, the title and a nested
                // PendingIntent that reloads the saved playlist, and is passed to the cache
                // service as the autoplay intent.
                case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (audioItem.type.isLive())
                                break;

                            // A fresh request code per PendingIntent keeps Android from matching
                            // an earlier one with the same intent and reusing its old extras,
                            // since flags are 0.
                            int requestId = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String description = audioItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio515564_PlaylistManager.getPrefix());
                            if ((description != null) && !description.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", description);
                            }

                            Intent loadIntent = Audio515564_PlaylistManager.createLoadIntent(this,
                                    "Audio515564_playlist.json");
                            // The nested load intent gets its own request code from IdGenerator
                            // for the same reason.
                            playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                    requestId,
                                    playIntent,
                                    0);
                            // A null PendingIntent is reported with the
                            // unable-to-start-audio-service toast and nothing is downloaded.
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(audioItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same checks, and the cache service is started with AUTOPLAY
                // false when it is not bound.
                case MENU_GROUP_CACHE_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if ((audioItem != null) && audioItem.isCacheable()) {
                            if (audioItem.type.isLive())
                                break;

                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                audioCacheService.download(audioItem.uri);
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing is sent.
                case MENU_GROUP_CACHE_CANCEL:
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // For the row the service is on in this playlist, seeks to 0 and sets the cached
                // size to 0; for other rows only the cached size is reset, which needs the cache
                // service. The list redraws whenever something was reset.
                case MENU_GROUP_RESET_POSITION:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean reloadAdapter = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            reloadAdapter = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                reloadAdapter = true;
                            }
                        }
                        if (reloadAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Pause and stop act only when the row is the service's current track in this
                // playlist, so choosing them on another row does nothing.
                case MENU_GROUP_PAUSE_TRACK:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isTrackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Audio515564.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case MENU_GROUP_STOP_TRACK:
                    if ((audioService != null) && (this.playlist != null)) {
                        boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (isTrackPlaying) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Audio515564.this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the play bar, wires the buttons and the list, restores dialog and lookup state,
     * reads the auto-play track, then builds the playlist or asks the manager for it, and ends by
     * reading the rotation and applying default theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasTrack = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515564_activity_title);
        ViewStub playBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (playBarStub != null) {
            playBarStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id given in its own layout.
            playBarStub.setInflatedId(-1);
            if (playBarStub.inflate() == null) {
                // Hide the stub if inflation failed
                playBarStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppHelper.getAppNameResId(this);
        }

        boolean restoringState = savedInstanceState != null;
        if (restoringState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hasTrack marks that an info dialog or lookup was in progress, which later selects a
            // zero max age for the playlist load.
            hasTrack = showingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                hasTrack = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text before the service connects; refreshPlaybackState may
            // replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable playlist is requested from its saved file; a
        // non-expandable one is built right here from the resource arrays and shown at once.
        if (!Audio515564_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio515564_track_types,
                    R.array.Audio515564_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while a dialog or lookup was in progress, otherwise 1000 × 60 × 60 ×
                // 24 = 86,400,000 ms, one day.
                long delay = showingTrackInfo || hasTrack ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylistIfStale(delay);
            } else {
                // Builds the playlist synchronously from the files, titles, descriptions and types
                // arrays under the playlist folder, carrying the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio515564/playlist_6";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                        R.array.Audio515564_track_files,
                        R.array.Audio515564_track_titles,
                        R.array.Audio515564_track_descriptions,
                        R.array.Audio515564_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();

                this.playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Manager busy: a fresh start recomputes the flags while recreation keeps the restored
            // ones; the busy check is made again before showing progress.
            if (!restoringState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio515564_track_types,
                        R.array.Audio515564_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio515564_PlaylistManager.isLoadingOrExpanding(this)) {
                showRefreshAction();
            }
        }

        // Route the volume keys to the media stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies a text
        // color.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; onPrepareDialog sets its contents every time it is shown.
     * The info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach its children, and closing the info dialog by OK or cancel clears showingTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                android.support.v7.app.AlertDialog.Builder dialogBuilder;
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = dialogBuilder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, clears the pending
                // item and removes the dialog; with no task running it does nothing further.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Share is pinned to the toolbar when enabled, or removed; refresh is kept only while
     * needRefreshAction is set, and progress asked for before the menu existed is shown now. The
     * superclass overload receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    /**
     * Cancels any running lookup and stops the blinker so no late callback touches this activity's
     * views.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            // Saves the scroll position, then asks the manager to expand the playlist again with
            // the progress shown.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                String eventName = getAnalyticsEventName();
                String vocabulary = getActivityTitleForAnalytics();

                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Share text comes from the service's now-playing text when it is prepared, skipping
            // the no_track placeholder and appending the uri for remote items; otherwise from the
            // screen playlist's current item; if still empty, the app name fills the listening_to
            // string.
            case R.id.share:
                String nowPlayingText = "";

                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                        nowPlayingText = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.isRemote())) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += item1.uri;
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to,
                            AppHelper.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Audio515564.this,
                            audioService.getClass());
                    startService(stopIntent);
                }

                result = true;
                break;

            // Repeat items need a playlist; shuffle items apply without one but leave result
            // false, so the superclass handler runs as well.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position, player state and current track at every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        stateRetained = false;
    }

    /**
     * Runs on every showDialog. The info dialog shows each section (heading, divider and text
     * together) only when its value is non-empty. The progress dialog starts the lookup for
     * pendingItem: a stream status query for live items, asset metadata for bundled files, or file
     * metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null)
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the scroll view
                            // knows its content height.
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
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // Without a pending item the dialog is removed in a posted task, after this call
                // returns.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live items query the stream status unless isNewStatus rejects the uri, in
                    // which case the info dialog shows with an empty status at once.
                    if (item.type.isLive()) {
                        if (isNewStatus(item.uri)) {
                            // Look up the stream status in the background
                            pendingItem = item;
                            ListLookup lookup = new ListLookup(new TrackLookupCallback(this, item));
                            metadataTask = lookup;
                            lookup.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LookupResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener callback = new TrackInfoLoadedListener(this, item);

                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;
                            try {
                                String itemFile = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                // Example: folder Audio515564/playlist_6 and uri a.mp3 open the
                                // asset Audio515564/playlist_6/a.mp3; a null or empty folder uses
                                // the uri alone.
                                String assetPath = ((audioFolder == null) || "".equals(audioFolder)) ?
                                        itemFile :
                                        audioFolder + "/" + itemFile;

                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // Opening the asset failed: the lookup is dropped and the progress
                                // dialog is removed in a posted task.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }

                break;
        }

    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes each time the menu
     * opens, so changes made by buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemSubmenu;

        // Check the appropriate item in the shuffle submenu, if present
        itemSubmenu = menu.findItem(R.id.shuffle_mode);
        if (itemSubmenu != null) {
            SubMenu menuShuffle = itemSubmenu.getSubMenu();
            if (menuShuffle != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem shuffleItem = menuShuffle.findItem(id);
                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        // Check the appropriate item in the repeat submenu, if present
        itemSubmenu = menu.findItem(R.id.repeat_mode);
        if (itemSubmenu != null) {
            SubMenu menuRepeat = itemSubmenu.getSubMenu();
            if (menuRepeat != null) {
                int id;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = menuRepeat.findItem(id);
                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * If the first permission was granted, the sound is set for the stored track; a denial, an
     * empty result array (an interrupted request) or another code ends the request. The pending
     * fields are cleared afterwards in all cases.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On returning to the activity an expandable playlist is refreshed: expanded again when the
     * manager reports EXPANDED, reloaded with a one-day max age when SAVED, and left alone for
     * other states.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved playlist if it is older than a day
                loadPlaylistIfStale(1000 * 60 * 60 * 24);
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

    /**
     * Marks that the activity is recreated with a retained instance; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        stateRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is live or pending, registers the
     * receivers for player, ringtone and playlist-manager broadcasts, and redraws from whatever
     * service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START",
                        null,
                        this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Runs before the bind completes on a fresh start, so the bar shows the no-track state
        // until onServiceConnected redraws it.
        refreshPlaybackState();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the three receivers and drops cached views so the next
     * start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio515564_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too, since unbindService ends the connection whether or
        // not onServiceConnected has run.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        titleView = null;
        seekBar = null;

        // Clears startProgressPending as well, so a progress request made while stopped is
        // dropped.
        hideRefreshAction();
    }

    /**
     * Colors the play bar with the toolbar color unless it is -1, then re-tints the controls with
     * the swatch's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int actionbarColor, int textColor) {
        if (actionbarColor != -1) {
            toolbarColor = actionbarColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText follows the title even when the view is absent; onSaveInstanceState keeps it and
     * refreshPlaybackState compares it with no_track.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Gives the manager a template playlist (folder, source, modes, class name) through
     * setCurrentPlaylist, then starts EXPAND with the track array resource ids, the file name and
     * a request to save afterwards. Progress stays visible until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio515564_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515564/playlist_6";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio515564_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515564_track_files);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515564_track_titles);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515564_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515564_track_types);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515564_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, with this activity as context and as click and
     * context-menu listener, or swaps the playlist into the existing adapter; then restores the
     * scroll position and, once the service is connected, runs any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio515564));
            else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
                if (playlistAdapter != null)
                    playlistAdapter.setPlaylist(this.playlist);
            }
            restoreListPosition();
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        // Start the requested track unless the player is paused on this playlist
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // && binds tighter than ||, so this plays whenever the service is stopped,
                        // and otherwise only when the service is paused on a different playlist.
                        if ((audioService.isStopped()) || (audioService.isPaused()) && !sameList)
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Same precedence as the branch above: track 0 starts when the service is
                        // stopped, or when it is paused on another playlist.
                        if ((audioService.isStopped()) || (audioService.isPaused()) && !sameList)
                            playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }
    }

    /**
     * A named preferences file kept apart from the per-activity getPreferences file that holds the
     * list position.
     */
    private SharedPreferences getPreferences2() {
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first; the playlist's mode, then the service's, then OFF are
     * used only when loading gives null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A missing key yields OFF; valueOf throws IllegalArgumentException for a stored name that is
     * not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL; valueOf throws IllegalArgumentException for a stored name
     * that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPreferences2();
        if (preferences != null) {
            String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }

        return shuffleMode;
    }

    /**
     * Scrolls to the row saved under listIndex by saveListState, 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(firstVisiblePosition);
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) turned into
     * 0, plus the playlist's player state name and current index.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisiblePosition =
                    this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int trackIndex = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the seek bar at 0 and the elapsed time at 0:00, looking the seek bar up first if it is
     * not cached.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Central gate for the UI: the service is connected, a playlist exists and the service's
     * playlist matches it by isSamePlaylist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE blocks
     * ringtones.
     */
    private boolean hasPhoneService() {
        TelephonyManager phoneService =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneService == null || phoneService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view as progress; before the menu exists the request is
     * kept in startProgressPending for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Redraws the play bar from the service. When the service is absent or on another playlist,
     * the bar is disabled and reset to no_track, 0:00 and play. Otherwise the seek range becomes
     * the duration, the times are set, the poll loop is posted if playing, and a seek listener is
     * installed.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int maxProgress = audioService.getDuration();

                    seekBar.setMax(maxProgress);

                    // Only reset the label if no track title is shown yet
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        String trackLabel;

                        trackLabel = audioService.getNowPlayingText();
                        setTrackTitle(trackLabel);
                    }

                    String playingTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        playingTime = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        playingTime = "0:00";
                    }
                    setCurrentTimeText(playingTime);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total time.
                    if (duration != -1)
                        playingTime = TimeFormatter.format(duration);
                    else
                        playingTime = "0:00";

                    setTotalTimeText(playingTime);

                    // Posting after 1000 ms starts the progressUpdater loop, which keeps itself
                    // going while the service plays.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // User drags seek the service only while it plays this playlist; the
                        // elapsed label follows the drag either way.
                        if (fromUser && (audioService != null)) {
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
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.action.SAVE",
                null,
                this,
                Audio515564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515564_playlist.json");
        Audio515564_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Carries the player's current track and state over to the updated playlist
    // before handing it to the player.
    private void patchPlaylistState(Playlist updatedPlaylist) {
        // When the service's list is a different object from this screen's playlist but the same
        // by isSamePlaylist, its current index is carried over; if that index is -1 or its item no
        // longer matches the service's item, the item is searched in the new list by match, then
        // by uri. Example: old index 2 no longer matches, indexOf misses, indexOfUri finds the uri
        // at 5, so index 5 becomes current.
        if ((audioService != null) && (updatedPlaylist != null)) {
            Playlist oldAudioList = audioService.getPlaylist();
            if (oldAudioList != null) {
                oldAudioList.checkConsistency();

                if (!oldAudioList.isIdentical(this.playlist)) {
                    // A different playlist is left alone: no state is copied and the service keeps
                    // its list.
                    if (!oldAudioList.isSamePlaylist(updatedPlaylist))
                        return;

                    int indexToSet = oldAudioList.getCurrentIndex();
                    if ((indexToSet == -1) ||
                            !oldAudioList.getItem(indexToSet).matches(audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            indexToSet = updatedPlaylist.indexOf(currentItem);
                            if (indexToSet == -1) {
                                indexToSet = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            indexToSet = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's current index as it was.
                    if (updatedPlaylist.isValidIndex(indexToSet)) {
                        updatedPlaylist.setCurrentIndex(indexToSet);
                    }
                }
                // Player state is copied whenever the service has a list, including when that list
                // is this screen's own instance.
                updatedPlaylist.playerState = audioService.getState();
            }
            // With no old list the updated one is handed over directly, with start index 0.
            audioService.setPlaylist(updatedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the flashing and leaves the time label visible; nothing happens before the label has
     * been looked up.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED maps the
     * state name to play bar changes and redraws the list, POSITION_CHANGED moves the seek bar,
     * and NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                @SuppressWarnings("unused")
                int stateValue = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    // Paused shows play and flashes the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;

                    // Playing runs a full redraw, which restarts the poll loop and sets the seek
                    // range.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Stopped zeroes the bar and blanks a real title, leaving the no_track text as
                    // it is.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            setTrackTitle("");
                        break;

                    // Preparing already shows pause and the new title, with the position at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int currentPosition = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                } else {
                    if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track; non-empty text that arrives after a stop
                        // while a title is shown blanks the title.
                        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                            nowPlaying = getString(R.string.no_track);
                        } else {
                            if ((audioService != null) &&
                                    (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                    (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                // Clear the title when playback has stopped while a track title is still shown
                                nowPlaying = "";
                            }
                        }
                        setTrackTitle(nowPlaying);
                    } else {
                        if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
                                if (errorMessage != null) {
                                    setTrackTitle(errorMessage);
                                }
                            }
                        }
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

    // Brings the cache states of the playlist's items in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reaches the playlist and both services
         * through it.
         */
        Audio515564 activity;

        /**
         * Runs off the main thread and reads the activity's fields directly. For each downloaded
         * item it pins or unpins by the two cache settings and the file's presence, downloads
         * QUEUED items when auto download is on, and marks PLAYING or STREAMING items STOPPED
         * unless they are the service's current item; the current item then gets STREAMING,
         * PLAYING or PAUSED. Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object[] objects) {
            Playlist playlist;

            playlist = activity.playlist;
            if ((playlist == null) || (activity.audioCacheService == null))
                return false;

            boolean downloadOnlyOnWifi = CacheSettings.isCacheEnabled();
            boolean pinOnWifi = CacheSettings.isAutoDownloadEnabled();
            boolean isChanged = false;
            if (activity.audioService != null) {
                boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (playingCurrentList)
                    currentItem = activity.audioService.getCurrentItem();
                else
                    currentItem = AudioItem.empty();
                int size = activity.playlist.size();
                // isCancelled is checked each step, so the cancel in onStop ends the loop early.
                for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.isItemDownloaded(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if (cacheItem.pinned) {
                                // A pinned item stays pinned only while the cache setting is on
                                // and its file exists; otherwise it is unpinned.
                                if (!(downloadOnlyOnWifi && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(id, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloadOnlyOnWifi && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto download on, a QUEUED cacheable non-live item is
                            // downloaded; a row marked PLAYING or STREAMING that is not the
                            // service's current item becomes STOPPED.
                            if (pinOnWifi &&
                                    (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    (!playingCurrentList || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STOPPED);
                                isChanged = true;
                            }
                        }
                        // The current item's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, left as is otherwise.
                        if (playingCurrentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PLAYING);
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                }
            } else {
                // With no service connected only the pin and DOWNLOADED rules apply; no playback
                // status is set.
                int size = activity.playlist.size();
                for (int i = 0; (i < size) && (!isCancelled()); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String id = item.uri;
                        if (activity.audioCacheService.isItemDownloaded(id)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(id);
                            if (cacheItem.pinned) {
                                if (!(downloadOnlyOnWifi && isCachedFile(activity, cacheItem.fileName))) {
                                    activity.audioCacheService.setItemPinned(id, false);
                                    isChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (downloadOnlyOnWifi && isCachedFile(activity, cacheItem.fileName)) {
                                    activity.audioCacheService.setItemPinned(id, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(id, CacheItem.CacheState.NONE);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            }
            return isChanged;
        }

        /**
         * Redraws the list on the main thread only when something changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Boolean isChanged) {
            if ((!isCancelled()) && isChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
                if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action)) {
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED take the manager's current playlist,
     * apply the stored modes, carry the player's position over, rebind the adapter and hand the
     * list to the service when it had none or was on this playlist. NOT_LOADED starts an
     * expansion, and an ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the player only when it was playing this screen's playlist
                boolean restartPlayer = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the field is replaced, so the stored preferences decide
                // them rather than the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio515564_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh so the list shows the service's current
                    // index.
                    patchPlaylistState(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    // restartPlayer was computed against the previous screen playlist, before the
                    // swap.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackState();
                    // A paused player gets its flashing time back after the redraw.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else {
                if ("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // Nothing saved to load, so the playlist is expanded from the resource arrays
                    // instead.
                    expandPlaylist();
                } else {
                    if ("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        Playlist.RepeatMode repeatMode = getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = getShuffleMode();

                        // Hand the new playlist to the player only when it was playing this screen's playlist
                        boolean restartPlayer = (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                        Playlist updatedPlaylist = Audio515564_PlaylistManager.getCurrentPlaylist();
                        if (updatedPlaylist != null) {
                            playlist = updatedPlaylist;
                            playlist.repeatMode = repeatMode;
                            playlist.shuffleMode = shuffleMode;

                            patchPlaylistState(playlist);

                            refreshPlaylistAdapter();

                            updateShuffleIndicator(getShuffleMode());
                            updateRepeatIndicator(getRepeatMode());
                            if (restartPlayer) {
                                audioService.setPlaylist(playlist);
                                audioService.startIndex = 0;
                            }
                        }
                        // Progress is hidden even when the manager had no playlist to give.
                        hideRefreshAction();
                    } else {
                        if ("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        } else {
                            if ("com.mivorio.dev546104.app954432.Audio515564.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws for a status name that is not a
                                    // PlaylistStatus constant.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
                }
            }
        }
    }
}
