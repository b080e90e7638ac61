/*
 * Shows one audio playlist as a scrolling list with transport controls and plays it through a
 * bound AudioService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Audio515530_PlaylistManager, which reports back through local broadcasts.
 * onCreate builds or requests the playlist, onStart binds the service and registers three
 * receivers, and onStop saves the playlist, unbinds and unregisters. The receivers and the service
 * connection keep currentPlaylist, the service's playlist and the controls in step, sometimes by
 * making both share one Playlist object. Context menu actions set sounds through a permission
 * chain held in pendingType and pendingPosition, share text, show track metadata and drive the
 * audio cache.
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
 * Implements the row click and row context menu callbacks of PlaylistAdapter as well as the button
 * click listener. The adapter created in refreshList gets this activity as its listener, so every
 * row tap and long press comes back here.
 */
public class Audio515530 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /******************************************************************************/
    /* Private constants                                                          */
    /******************************************************************************/
    private static final String BASE_PLAYLIST_FOLDER = "Audio515530/playlist_1";
    /**
     * File name sent as the FILENAME extra in every load, save and expand request and passed to
     * createLoadIntent, so all of these requests refer to the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio515530_playlist.json";
    /**
     * 86,400,000 ms, which is 24 hours. loadPlaylist sends it as the maximum age of a stored
     * playlist. onCreate sends 0 instead when track info was showing or being fetched before the
     * activity was recreated.
     */
    private static final long MAX_PLAYLIST_AGE_MILLIS = 86400000L;

    /**
     * Keys in the activity's own preferences file. Next to the scroll position, saveListPosition
     * writes the playlist's player state name and current index under these two keys.
     */
    private static final String CURRENT_PLAYLIST_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_INDEX_KEY = "currentTrack";
    /**
     * First fully visible row. saveListPosition writes it and restoreListPosition scrolls back to
     * it, using row 0 when nothing was stored.
     */
    private static final String LIST_POSITION_KEY = "listIndex";

    /******************************************************************************/
    /* Private static fields                                                      */
    /******************************************************************************/
    private static ParentReachabilityChecker parentReachabilityChecker = new ParentReachabilityChecker();
    private static boolean enabled = true;

    /******************************************************************************/
    /* Private fields                                                             */
    /******************************************************************************/
    private boolean autoPlayFirst;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored. Callers compare it with the no_track string to tell a real title from
     * the placeholder.
     */
    private String statusText;

    /**
     * Resource id from AppHelper.getAppNameResId, looked up in onCreate while it is still -1. The
     * share actions use it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * True when the playlist goes through the playlist manager rather than being built in
     * onCreate. It decides whether onStop saves and whether onRestart reloads, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;

    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and the playlist row waiting for
     * permissions. Both outlive the write-settings screen and the permission prompt, and every
     * completion or cancel path sets both back to -1.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * Cache reconciliation task. onStop cancels it, and its loop then stops at the next
     * isCancelled check.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Bound cache service. While it is null, the cache menu actions send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private CacheServiceBinding cacheBinding;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Text to display in a toast for short periods
    private Toast toast = null;

    // UI elements and settings
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Play and pause share one slot: updatePlayPauseButtons keeps exactly one of them visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * Found lazily by setCurrentTimeText and setTotalTimeText the first time they are needed, then
     * reused.
     */
    private TextView currentTimeView, totalTimeView;
    /**
     * Looked up again on every updateControls call and cleared in onStop. While it is null, the
     * progress runnable and the position broadcasts write nothing to it.
     */
    private SeekBar seekBar;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog,
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Refresh action, kept only when refreshNeeded. startRefreshProgress expands it as a progress
     * indicator. While it is null, a progress start is deferred through progressWhenReady.
     */
    private MenuItem refreshItem;

    // Colors used for custom theming
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start at 0xDFFFFFFF until applyToolbarTheme replaces them. Transport buttons,
     * times and active mode indicators use activeColor; mode indicators that are off use
     * inactiveColor.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // Playback state
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * still pending.
     */
    private boolean serviceBound = false, serviceBindRequested = false;
    /**
     * Cached title view. playTrack and onStop reset it to null, which makes the next
     * updateControls take the title from the service again.
     */
    private TextView trackTitleView;
    /**
     * After onServiceConnected adopts the service's playlist, this can be the very object the
     * service holds. Changes such as moving the cursor or shuffling then apply to both sides.
     */
    private Playlist currentPlaylist;
    /**
     * The receivers are created and registered in onStart, then unregistered and set to null in
     * onStop. The null checks keep each one registered at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate and used to register and unregister all three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;

    // Track information shown in the info dialog
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * Text for the track info dialog. It is written by the metadata callbacks and showTrackInfo,
     * and saved across recreation.
     */
    String trackInfoShoutcast, trackInfoDescription;
    /**
     * Vertical scroll of the description. onSaveInstanceState captures it and onPrepareDialog
     * restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be showing. Its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. If it survives recreation, onCreate forces a fresh
     * playlist load by passing a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task. The progress dialog's cancel listener and onDestroy both cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Address compared by isNewUrl. A live item whose uri equals it skips the lookup and gets
     * empty metadata at once. Declared volatile.
     */
    volatile String lastBadUrl;

    // Track to start playing once the playlist and service are ready
    private int autoPlayTrack = -1;

    // Flag for starting progress when the refresh item is ready
    private boolean progressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean refreshNeeded;

    // Set while the activity is being recreated for a configuration change
    private boolean configChanging;

    /**
     * Bottom bar color received in onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarColor;

    private int lastRotation = -1;

    // Context menu and share options
    private boolean ringtoneEnabled = true;
    /**
     * These flags gate both the context menu entries and their handlers. showShareAction decides
     * whether the share action is pinned to the toolbar or removed from the menu.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    /**
     * Set by cacheConnection when it connects and cleared when it disconnects.
     */
    private boolean cacheBound;

    /**
     * Visibility that the next blinker tick gives the current time view; each tick flips it.
     */
    private boolean blinkVisible = false;
	
    /**
     * Created with the activity on the main thread, so runnables that metadata callbacks post here
     * run on that thread and may touch dialogs and views.
     */
    private final Handler handler = new Handler();


    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
     * ignored. Any other tapped row starts playing through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();

    }


    /**
     * Encodes each action in the group id and the row in the item id, and onContextItemSelected
     * decodes them again; for row 3 the share entry has group 4 and id 3. Invalid rows get no
     * menu, and a null item keeps only the generic header with no info entry. The ringtone entry
     * also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, getString(R.string.audio_context_menu_track_info));

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }


            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, getString(R.string.audio_context_menu_ringtone));

            if (notificationEnabled)
                menu.add(2, position, Menu.NONE, getString(R.string.audio_context_menu_notification_sound));

            if (alarmEnabled)
                menu.add(3, position, Menu.NONE, getString(R.string.audio_context_menu_alarm_sound));

            if (shareEnabled)
                menu.add(4, position, Menu.NONE, getString(R.string.audio_context_menu_share));

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio515530_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    /******************************************************************************/
    /* Protected methods                                                          */
    /******************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from the write-settings screen opened by
        // requestWriteSettingsPermission. If the grant now exists, the saved type and row continue
        // to the storage permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int viewId = view.getId();
        // Play hands the displayed playlist to the service and starts it at the playlist's current
        // index, or at 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX",
                        currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                startService(intent);

                analyticsEventName();
                getActivityTitleForAnalytics();


            }


        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (viewId == R.id.stop) {
            // The options menu offers the same action
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service itself changes tracks. Otherwise
            // only the playlist's cursor moves and the list redraws to highlight the new row,
            // without playing anything.
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (currentPlaylist != null) {
                currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (viewId == R.id.indicator_shuffle) {
            // The button toggles between sequential and shuffled order and shows a toast naming
            // the new state.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
		
        } else if (viewId == R.id.indicator_repeat) {
            // Each tap steps the repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
            // with a toast for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist row set in onCreateContextMenu and the group id carries
        // the action. An id of -1 and any unknown group are passed on to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow. If write-settings access is already granted, the
                // request goes straight to the storage permission step; otherwise the user is
                // asked to grant it first. The group number becomes pendingType.
                case 1:
                    // Set as ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(1, playlistIndex);
                        }
                    }

                    break;

                case 2:
                    // Set as notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(2, playlistIndex);
                        }
                    }

                    break;

                case 3:
                    // Set as alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, playlistIndex);
                        } else {
                            requestWriteSettingsPermission(3, playlistIndex);
                        }
                    }

                    break;

                case 4:
                    // Share
                    if (shareEnabled) {
                        String shareText = "";
                        Intent sendIntent = null;
                        if (currentPlaylist != null) {
                            AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                            if (selectedItem != null) {
                                // Build stock part of message string
                                shareText = buildNowPlayingText(selectedItem);
                                // The app-name sentence is used when the built text comes out
                                // empty.
                                if (shareText.length() == 0)
                                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));

                                // Send a share request
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                case 6:
                    // Display track information in a dialog
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            // The item is parked in pendingItem because the lookup itself starts
                            // in onPrepareDialog for dialog 3, which reads it there.
                            pendingItem = selectedItem;
                            showDialog(3);

                        }
                    }
                    break;

                case 11:
                    // Select to play
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            // Only cacheable items that are not live streams take this path. The
                            // track is downloaded first, and playback starts when the cache
                            // service fires the autoplay PendingIntent.
                            if (selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                                // A fresh request code keeps this PendingIntent separate from
                                // earlier ones. PendingIntents with an equal intent and the same
                                // request code would otherwise resolve to the same instance.
                                final int requestCode = IdGenerator.next();
                                final Playlist playlist = currentPlaylist;
                                final String title = selectedItem.title;

                                // We need to download, then start playing once the download is complete
                                Intent playIntent = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", playlistIndex);
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                                if (playlist != null)
                                    playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio515530_PlaylistManager.getPreferencesName());

                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", title);

                                {
                                    // Wraps a load request for the stored playlist in its own
                                    // PendingIntent. It is attached to the play intent alongside
                                    // the playlist id and the manager's preference name.
                                    Intent loadIntent = Audio515530_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                                    playIntent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                            IdGenerator.next(), loadIntent, 0));

                                }
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the request directly. Otherwise
                                    // a DOWNLOAD intent carries the same uri and autoplay
                                    // PendingIntent to AudioCacheService.
                                    if (cacheService != null) {
                                        cacheService.requestDownload(selectedItem.uri, false, true, autoplayIntent);

                                    } else {
                                        Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", selectedItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheIntent);
                                    }

                                    analyticsEventName();
                                    getActivityTitleForAnalytics();

                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                            }
                        }

                    }

                    break;

                case 12:
                    // Cache audio
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                        // Only cacheable, non-live items are cached. The choice between a direct
                        // call and an intent is the same as in group 11, but without autoplay.
                        if (selectedItem != null && selectedItem.isCacheable()) {
                            if (!selectedItem.type.isLive()) {
                                if (cacheService == null) {
                                    Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", selectedItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                } else {
                                    cacheService.download(selectedItem.uri);
                                }
                            }
                        }
                    }
                    break;

                // Cancelling needs both a playlist and the bound cache service; without either the
                // action does nothing.
                case 13:
                    // Stop caching audio
                    if (currentPlaylist != null && cacheService != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                        }

                    }
                    break;

                // Both groups play the row exactly as a tap on it does.
                case 14:
                case 15:
                    // Play selected item
                    playTrack(playlistIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    break;

                // Pause here and stop in group 17 act only when the row is the current item of the
                // playlist the service holds. Both turn autoplay off before sending the action.
                case 16:
                    // Pause button
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && currentPlaylist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);

                        }
                    }

                    break;

                case 17:
                    // Stop button
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && currentPlaylist.isCurrentIndex(playlistIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);

                        }
                    }

                    break;

                // Reset rewinds the row. For the service's current row the player seeks to 0, and
                // with a bound cache service the stored resume position of the row becomes 0. The
                // list redraws only when one of these happened.
                case 18:
                    // Reset button
                    if (audioService != null && currentPlaylist != null) {
                        boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                        boolean inCurrent = samePlaylist && currentPlaylist.isCurrentIndex(playlistIndex);
                        boolean updateList = false;
                        if (inCurrent) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                String filename = currentPlaylist.getUri(playlistIndex);
                                cacheService.setItemPosition(filename, 0);
                            }
                            updateList = true;

                        } else if (cacheService != null) {
                            String filename = currentPlaylist.getUri(playlistIndex);
                            cacheService.setItemPosition(filename, 0);
                            updateList = true;

                        }

                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();

                        }
                    }

                    break;

                // Deletes the row's cached file, either directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    // Delete button
                    if (currentPlaylist != null) {
                        AudioItem selectedItem = currentPlaylist.getItem(playlistIndex);
                        if (selectedItem != null) {
                            if (cacheService == null) {
                                Intent cacheIntent = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", selectedItem.uri);
                                startService(cacheIntent);
                            } else {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                        }

                    }
                    break;

                default:
                    // We don't recognize the item
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Builds the controls, restores saved state, and then either requests the playlist from the
     * manager or builds it directly. Binding to the playback service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio515530_activity_title);

        // Inflate the music controls into their placeholder
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the placeholder. setInflatedId(View.NO_ID) leaves
        // the inflated root with the id from its own layout.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlInflated = controlStub.inflate();
            if (controlInflated == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Every control sends its clicks to onClick, which tells them apart by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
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

        // Set up the recycler view to display the audio list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, so adapter changes can skip
        // a full relayout of it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1)
            appId = AppHelper.getAppNameResId(this);

        // Restore saved instance state
        boolean refreshedAction = false;

        // Restores the dialog text, status text and refresh flags. A restored pendingItem means a
        // lookup was interrupted, which forces a fresh load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                refreshedAction = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Make sure we load the playlist or expand it as appropriate
        Intent startIntent = getIntent();
        // AutoPlayTrack names a row to play once both the playlist and the service are ready; -1
        // means none.
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is requested with the 24 hour age
        // limit, or with 0 after an interrupted info view, and the list fills when PLAYLIST_LOADED
        // or PLAYLIST_EXPANDED arrives. Otherwise the playlist is built right away from the four
        // resource arrays and shown at once.
        if (!Audio515530_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515530_track_types, R.array.Audio515530_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(showingTrackInfo || refreshedAction ? 0 : MAX_PLAYLIST_AGE_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = BASE_PLAYLIST_FOLDER;
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this, R.array.Audio515530_track_files, R.array.Audio515530_track_titles, R.array.Audio515530_track_descriptions, R.array.Audio515530_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.className = getClass().getName();

                currentPlaylist = tracksExpander.build();
                refreshList();

            }

        } else {
            // The manager is already busy, so no new request is sent. The expandable flag is
            // recomputed only on a fresh start, because restored state already carries it. An
            // expansion in progress turns on the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515530_track_types, R.array.Audio515530_track_files);
                refreshNeeded = playlistExpandable;

            }
            if (Audio515530_PlaylistManager.readStatusExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, contentAdLayout, AdSettings.Position.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The toolbar colors may not be known yet, so apply the theme colors now
        // and again once the toolbar swatch is ready
        applyToolbarTheme(-1);
    }


    /**
     * Dialog 2 shows track details and dialog 3 is an indeterminate progress shown while they are
     * fetched. Their contents and the fetch itself are set in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int i) {
        switch (i) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling dialog 3 stops the fetch and removes the dialog. The next
                // showDialog(3) then builds it again, and onPrepareDialog starts a new lookup.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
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
            default:
                return super.onCreateDialog(i);
        }
    }

    /**
     * The share action is pinned with its icon or removed. The refresh action is kept only when
     * refreshNeeded, and a progress start deferred by startRefreshProgress is carried out now that
     * the item exists.
     */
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

        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad into the same layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout, AdSettings.Position.CONTENT);
    }

    /**
     * Cancels the running metadata task and drops the pending item and the service reference. It
     * also stops the blinker so it no longer toggles the time view.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The scroll position is saved first so that refreshList can return to it when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;

            }
            break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // When the service has a prepared track, the text is its now-playing text plus the
            // stream address for remote items. Otherwise it is built from the playlist's current
            // item, and the app name is the last fallback.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Build stock part of message string
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);

                    // Add the stream address
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";

                        shareText += playingItem.uri;

                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
                        shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppHelper.getAppName(this, appId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;

            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // The music controls offer the same action
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Stores the scroll position and playlist state every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configChanging = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills every section from the
     * trackInfo fields, hiding a section's heading, line and text when its value is empty. For
     * dialog 3 it starts the metadata lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Nothing is filled unless the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string rather than
                        // hiding the row.
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the scroll position of the description
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out,
                                // when the content is tall enough for the saved offset.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);

                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);

                    }

                }
                break;
            }

            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams are looked up with ListLookup unless their address equals
                    // lastBadUrl. In that case the dialog shows empty metadata at once.
                    if (item.type.isLive()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            final ListLookup.Callback callback = new Audio515530_LookupCallback(this, item);
                            ListLookup lookup = new ListLookup(callback);
                            pendingTask = lookup;
                            lookup.execute(item.uri);

                        } else {
                            showTrackInfo(item, LookupResult.empty());

                        }

                    } else {
                        pendingItem = item;
                        // Callback for file and asset tags. It clears the pending fields, then
                        // posts to the handler, where the progress dialog is replaced by dialog 2.
                        // The title falls back to the item's own title when the tags have none,
                        // and shoutcast data stays empty.
                        final TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo audioInfo) {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            trackInfoTitle = audioInfo != null && audioInfo.title != null && audioInfo.title.length() > 0
                                                    ? audioInfo.title : item.title;
                                            trackInfoArtist = audioInfo != null ? audioInfo.artist : "";
                                            trackInfoAlbum = audioInfo != null ? audioInfo.album : "";
                                            trackInfoYear = audioInfo != null ? audioInfo.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(2);

                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors under the playlist folder. For
                        // example, folder Audio515530/playlist_1 and uri track.mp3 give
                        // Audio515530/playlist_1/track.mp3. A null or empty folder uses the uri
                        // alone.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            pendingTask = assetTask;
                            try {
                                String filename = item.uri;
                                String assetFolder = currentPlaylist != null ? currentPlaylist.folder : BASE_PLAYLIST_FOLDER;

                                String assetPath = assetFolder != null && !"".equals(assetFolder)
                                        ? assetFolder + "/" + filename : filename;
                                AssetFileDescriptor descriptor = getAssets().openFd(assetPath);

                                assetTask.execute(descriptor);

                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog still appears, with
                                // empty metadata, instead of leaving the progress spinning.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, LookupResult.empty());

                                        }
                                    });
                                }

                            }

                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(callback);
                            pendingTask = fileTask;
                            fileTask.execute(item.uri);

                        }
                    }

                } else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed and a toast explains why.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));

                            }
                        });
                    }
                }

                break;
            }
        }
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the current shuffle and repeat
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleModeSubMenu.findItem(itemId);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);

            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeSubMenu = repeatMode.getSubMenu();
            if (repeatModeSubMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                }
                MenuItem repeatModeItem = repeatModeSubMenu.findItem(itemId);
                if (repeatModeItem != null)
                    repeatModeItem.setChecked(true);

            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the ringtone type chosen in requestStoragePermission (1 ringtone, 2
     * notification, 3 alarm), so a grant completes the matching setAsRingtone for pendingPosition.
     * The pending request is cleared afterwards, whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingPosition = -1;

    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed by the manager's
     * stored status. EXPANDED expands again and SAVED loads with the 24 hour age limit; other
     * statuses leave it alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Reload or expand the playlist depending on its saved status
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio515530_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_PLAYLIST_AGE_MILLIS);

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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and refresh state that onCreate reads back. The description scroll is read
     * from the live dialog view, so it reflects the user's position at the moment of saving.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position of description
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    /**
     * Binds the playback service with a START intent, creating the service if needed, registers
     * the service, ringtone and playlist receivers, and refreshes the controls. Binding is skipped
     * when a binding exists or is already requested.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // These broadcasts go through LocalBroadcastManager, so they are delivered only within
            // this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache task, and releases everything that onStart acquired.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio515530_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding when connected or still connecting, and clearing both flags, lets the next
        // onStart bind again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the next updateControls and setTrackTitle look them up
        // again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }


    /**
     * A bottom bar color of -1 means none, so only the theme colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int bottomBarColor, int defaultColor) {
        if (bottomBarColor != -1) {
            toolbarColor = bottomBarColor;
            LinearLayout controlView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlView != null)
                controlView.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(defaultColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.audio_main);
    }

    /******************************************************************************/
    /* Private classes                                                            */
    /******************************************************************************/
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Handles playback broadcasts only when the service holds this activity's playlist.
         * STATE_CHANGED needs the state extra to be an exact PlaybackState name, since valueOf
         * rejects anything else.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // The broadcast concerns a different playlist
                return;
            }

            if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState enumState = AudioService.PlaybackState.valueOf(stateString);
                switch (enumState) {
                    // Preparing shows the new title and the pause button, and sets the position to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        String timeText = "0:00";
                        setCurrentTimeText(timeText);

                        break;

                    // Stopped resets the position. A real title is blanked, but the no_track
                    // placeholder is kept.
                    case Stopped: {
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                    }
                    break;

                    // Playing reloads duration, position and title through updateControls, which
                    // also restarts the once-per-second progress updater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused shows the play button and flashes the current time through the
                    // blinker.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                    }

                    break;
                }

                // Notify the recycler adapter to update its display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so they reflect the new playback state.
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra is in the same units as the seek bar maximum, which
                // updateControls sets from getDuration.
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);

                    String timeString = TimeFormatter.format(newPosition);
                    setCurrentTimeText(timeString);

                }
            } else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // There is some text given, but the service is stopped. If we previously had valid text to display,
                    // blank it out
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";

                }
                setTrackTitle(text);

            } else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the error message.
                String text = intent.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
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
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reacts to the manager's results. LOADED and EXPANDED replace currentPlaylist with the
     * manager's playlist, keep the app's repeat and shuffle modes, sync the service and redraw.
     * NOT_LOADED falls back to expanding, and an ERROR with status ERROR_EXPANDING stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean updateService = true;

            if ("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service is updated only when it exists and holds either no playlist or the
                // same playlist as the one shown before the swap. A service playing another
                // playlist is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                    updateService = false;

                // Since the repeat and shuffle modes are coming from the app, we want to maintain them even we
                // get a new version of the playlist from somewhere else
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Reads the manager's current playlist, the same holder that savePlaylist and
                // expandPlaylist write to.
                Playlist newPlaylist = Audio515530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded playlist is handed back to the manager and saved with the modes
                    // just applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                    }

                    updateControls();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();

                    }
                }

            } else if ("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We tried to load but it wasn't ready. Expanding also saves it so it is available
                // next time
                expandPlaylist();

            } else if ("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
                    updateService = false;

                // Since the repeat and shuffle modes are coming from the app, we want to maintain them even we
                // get a new version of the playlist from somewhere else
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio515530_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    updateModeIndicators();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;

                    }
                }

                // The expansion has finished, so the refresh progress ends whether or not a
                // playlist arrived.
                stopRefreshProgress();

            } else if ("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status is acted on; the status string must be a
                // PlaylistStatus name.
                final String statusString = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                    }
                }
            }
        }
    }

    /******************************************************************************/
    /* Private fields                                                             */
    /******************************************************************************/
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and current time from the service and reposts itself after 1000
            // ms while the service is playing. It therefore stops on its own once playback stops
            // or onStop clears the seek bar. A position of -1 is shown as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        String timeString = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(timeString);

                    } else {
                        seekBar.setProgress(currentPosition);
                        String timeString = "0:00";
                        setCurrentTimeText(timeString);

                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /******************************************************************************/
    /* Private methods                                                            */
    /******************************************************************************/
    private String buildNowPlayingText(AudioItem item) {
        // Puts whichever of album, artist and year are present in parentheses after the title. For
        // example, title Song, no album, artist Band and year 1999 give Song (Band, 1999). Remote
        // items append their uri, and a missing title falls back to the uri. The result is always
        // wrapped in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }

            } else {
                String fileTitle = item.uri;
                if (fileTitle != null && fileTitle.length() > 0)
                    text = fileTitle;

            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Before Android 6.0 (API 23), WRITE_SETTINGS needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);

        }

        return result;
    }

    /**
     * Lowercases the type name and appends _event, which gives audio_event.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * With -1, the active color comes from the primary color of the toolbar theme when one
     * resolves; otherwise the given color is used. The inactive color equals the active one unless
     * the toolbar theme supplies an accent color. Transport buttons, title and times get the
     * active color; shuffle and repeat start with the inactive one.
     */
    private void applyToolbarTheme(int rootViewColor) {
        if (rootViewColor == -1) {
            int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, themeId));
            }
        } else {
            activeColor = rootViewColor;
        }
        inactiveColor = activeColor;

        // Now check and see if we want to have separate inactive colors
        int themeId = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, themeId), activeColor);
        }

        ImageView selectedImage = (ImageView) findViewById(R.id.play);
        if (selectedImage != null) {
            selectedImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        selectedImage = (ImageView) findViewById(R.id.pause);
        if (selectedImage != null) {
            selectedImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        selectedImage = (ImageView) findViewById(R.id.prev);
        if (selectedImage != null)
            selectedImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        selectedImage = (ImageView) findViewById(R.id.next);
        if (selectedImage != null)
            selectedImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        selectedImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (selectedImage != null)
            selectedImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        selectedImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (selectedImage != null)
            selectedImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Reports true when there is no TelephonyManager at all. It reports false only for
     * PHONE_TYPE_NONE devices, such as Wi-Fi-only tablets, which get no ringtone entry.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    /**
     * True when the service's playlist is the same playlist as the one shown, whether or not it is
     * actually playing. Receivers and controls use it to ignore other playlists.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null address never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);

    }

    /**
     * A file counts as cached only with a bound cache service, a non-empty name, and an existing
     * file at the path the service maps the name to.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.LOAD", null,
                this, Audio515530_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager before the SAVE intent starts it, so it is already in
     * place when the request is handled.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.SAVE", null,
                this, Audio515530_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio515530_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with a playlist from a fresh expander that carries only folder, modes and
     * class name. It then passes the resource arrays of files, titles, descriptions and types and
     * asks for a save afterwards. Progress starts here and stops on PLAYLIST_EXPANDED or
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev546104.app954432.Audio515530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio515530_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = BASE_PLAYLIST_FOLDER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio515530_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio515530_track_files);
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio515530_track_titles);
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio515530_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio515530_track_types);
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();

    }

    /**
     * Moves the playlist cursor to the row first, then plays it only when the adapter has an item
     * there and the service is connected. The service gets this playlist with autoplay off and a
     * PLAY intent carrying the index. If not yet bound, the same intent is used to bind, and the
     * controls update on connection.
     */
    private void playTrack(int requestedIndex) {
        int itemIndex = requestedIndex;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", itemIndex);
            startService(intent);
            // Clearing the cached title view makes updateControls pull the new now-playing text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Creates the adapter the first time and hands later playlists to it, scrolls back to the
     * saved row, then handles pending autoplay. A requested track plays only when the service is
     * stopped, or paused on another playlist, so playback of this playlist is not interrupted. The
     * request is cleared either way.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio515530);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(currentPlaylist);
        }

        restoreListPosition();

        if (currentPlaylist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(autoPlayTrack);

                    // Once we've handled this, clear it
                    autoPlayTrack = -1;

                } else if (autoPlayFirst) {
                    boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                        playTrack(0);

                }

                autoPlayFirst = false;

            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(LIST_POSITION_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's player state and current index. commit writes synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(LIST_POSITION_KEY, index);
                    if (currentPlaylist != null) {
                        editor.putString(CURRENT_PLAYLIST_STATE_KEY, currentPlaylist.playerState.name());
                        editor.putInt(CURRENT_TRACK_INDEX_KEY, currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Records the request, then takes one of three paths. If WRITE_EXTERNAL_STORAGE is already
     * granted, the sound is set at once. If the system advises a rationale, a confirm dialog asks
     * first; otherwise the permission is requested directly. The type doubles as the request code,
     * which onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK requests the permission; Cancel or any other button drops the pending
                        // request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio515530.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With the permission already held, no callback will follow, so the sound is set now
            // and the pending state cleared here.
            switch (type) {
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system screen that grants WRITE_SETTINGS to this
     * package, which returns to onActivityResult with request code 50. Cancel, any other button or
     * dismissing drops the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingType = type;
        pendingPosition = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        showConfirmDialog(message, clickListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists and that the row is
     * valid. It then rejects live streams, and the ringtone type on devices without a phone.
     * Anything left goes to SetRingtoneService with the item, folder and type. type must be one of
     * the three RingtoneManager constants, because getRingtoneTypeName throws for others.
     */
    private void setAsRingtone(int requestedPosition, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                int position = requestedPosition;
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    String audioFolder = currentPlaylist.folder;

                    if (item.type.isLive()) {
                        String typeString = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeString);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The ringtone is set by the service we send the item to
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", audioFolder);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeString = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeString);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up once and reuses it; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated first, so the text survives even when the title view does not exist.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Sets the seek bar and current time to zero, finding the seek bar again if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Ends the pending lookup and, on the handler, swaps the progress dialog for dialog 2. A
     * result other than LookupResult.empty(), compared by reference, adds the current song under
     * the item title and builds shoutcast lines for status, current and unique listeners, peak and
     * maximum listeners and bitrate. Artist, album and year are cleared.
     */
    void showTrackInfo(AudioItem item, LookupResult result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem finalItem = item;
            final LookupResult info = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastMetadata = "";

                    if (info != null && info != LookupResult.empty()) {
                        // The platform line separator puts each metadata field on its own line,
                        // with a blank line between the item title and the song title.
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = finalItem.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = finalItem.title;
                        }
                        shoutcastMetadata =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);

                    } else {
                        trackInfoTitle = finalItem.title;
                        shoutcastMetadata = "";
                    }

                    trackInfoShoutcast = shoutcastMetadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewUrl(finalItem.uri);

                }
            });
        }
    }

    /**
     * Before the service gets a new playlist object, carries over where the service is. If
     * isIdentical reports that the service's playlist matches currentPlaylist, no cursor is
     * adjusted. A playlist from a different source returns early and leaves the service untouched.
     * Otherwise the service's player state is copied, and the playlist is installed with
     * startIndex 0.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.checkConsistency();
                // If the service's current playlist is this playlist, leave its state alone. Otherwise
                // make the new playlist match the service's current track as best we can.
                if (!servicePlaylist.isIdentical(currentPlaylist)) {
                    // Playlists from a different source leave the service untouched
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    // The new cursor follows the service's playing item. For example, the service
                    // cursor is 2 but its playing item no longer matches row 2; the item is found
                    // at row 4 of the new playlist, first by equality and then by uri, so the
                    // cursor becomes 4. If the item is not found, -1 fails isValidIndex and the
                    // cursor stays.
                    int originalIndex = servicePlaylist.getCurrentIndex();
                    if (originalIndex == -1 || !servicePlaylist.getItem(originalIndex).matches(audioService.getCurrentItem())) {
                        // The current track doesn't match that selected in the playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            originalIndex = playlist.indexOf(item);
                            if (originalIndex == -1)
                                originalIndex = playlist.indexOfUri(item.uri);

                        } else {
                            originalIndex = -1;
                        }
                    }

                    if (playlist.isValidIndex(originalIndex))
                        playlist.setCurrentIndex(originalIndex);

                }
                playlist.playerState = audioService.getState();
            }

            // Now apply the new playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Turning shuffle on shuffles the shown playlist. The service's playlist is shuffled too,
     * unless isIdentical reports it matches currentPlaylist, so that one list is not shuffled
     * twice. The mode is saved under PLAYLIST_MODE. A toast appears only for a non-empty message,
     * and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                currentPlaylist.shuffle();

        }
        Playlist currentService = audioService != null ? audioService.getPlaylist() : null;
        if (currentService != null) {
            currentService.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !currentService.isIdentical(currentPlaylist) : true))
                currentService.shuffle();
        }

        updateShuffleIndicator(shuffleMode);


        // Save this in preferences for this playlist type
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);

    }

    /**
     * One Toast is reused, so quick repeated messages replace the text on screen instead of
     * queueing up.
     */
    private void showToast(String messageText) {
        if (messageText != null && messageText.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(messageText);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share clickHandler, which tells them apart by its which argument. Dismissing
     * without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickHandler,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickHandler)
                .setNegativeButton(android.R.string.cancel, clickHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Sets the mode on the service and the shown playlist, updates the icon and saves the mode
     * under REPEAT_MODE. Only a non-empty message is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save this in preferences for this playlist type
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Saved preferences win. loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so
     * the playlist and service fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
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

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
     * activity's own getPreferences file, which holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Same order of precedence as getShuffleMode, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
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

    /**
     * The stored string must be a RepeatMode name, since valueOf throws for anything else.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Maps the three RingtoneManager types to display names used in toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeString = getString(stringId);
        return typeString;
    }

    /**
     * The stored string must be a ShuffleMode name, since valueOf throws for anything else.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Sequential shows the shuffle icon in the inactive color. Shuffle only recolors the icon that
     * is already set, using the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon. Only
     * OFF is drawn in the inactive color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    repeatModeIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Refreshes both icons from the effective modes after a playlist or service change.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expands the refresh action as a progress indicator when it exists. Otherwise it sets
     * progressWhenReady so that onCreateOptionsMenu starts the progress later; the flag ends up
     * false when the progress started now.
     */
    private void startRefreshProgress() {
        boolean needPendingStart = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        } else {
            needPendingStart = true;
        }

        progressWhenReady = needPendingStart;
    }

    private void stopRefreshProgress() {
        // Stop the progress on the refresh item if there is one, and always clear the pending start
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service holds this playlist, the seek
     * bar is enabled, and once prepared its maximum and both times come from the service. The
     * title is taken from the service if the cached view is gone or only the placeholder shows,
     * and the progress updater starts while playing. Otherwise everything resets to 0:00, no_track
     * and the play button.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String timeString;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    timeString = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service holds this playlist. The
                // time text follows the thumb in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);

                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);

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
                updatePlayPauseButtons(false);
                String text = "0:00";
                setCurrentTimeText(text);
                setTotalTimeText(text);
                setTrackTitle(getString(R.string.no_track));

                // Make sure the blink goes away
                stopTitleBlink();

                // Refresh the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }

    /**
     * On connection it refreshes the controls and the blink, then reconciles playlists. A
     * non-empty service playlist that is the same playlist is adopted, so the activity and the
     * service share one object. A service with no playlist, or an empty one, receives this
     * playlist with autoplay off. A playlist from another source stays on the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = ((ServiceBinder) binder);
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateControls();

            // Make sure the blinker state matches the current playlist state. This helps in
            // instances where we were paused and the service was stopped and restarted.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();

            }

            // Once the playback service is connected, we synchronize the playlists
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service has a playlist, so sync to it
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);

                    }
                } else {
                    // The service doesn't have a playlist at all, so synchronize it to ours
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                }

                // A track asked for by the starting intent (the AutoPlayTrack extra) is played
                // once after connecting, as in refreshList. It is then cleared, so a later
                // reconnection does not play it again.
                if (autoPlayTrack >= 0) {
                    boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;

                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateModeIndicators();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the service reference and selects the cache data files by name. On
     * disconnect it clears the bound flag and the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = ((ServiceBinder) binder);
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.queueLoad("Audio515530_cache.dat");

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheBinding = null;
        }
    };


    /**
     * Shows pause only when playing and when the service holds this playlist, otherwise play;
     * exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean setPlay = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (setPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (setPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTitleBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops only once the time view has been found, and then forces it visible so a blink cannot
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current time view between visible and invisible. The paused state
     * starts it and the other playback states stop it.
     */
    private Blinker titleBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE: View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Walks the playlist in the background and reconciles each downloaded item's cache entry with
     * the files on disk and with the service. It returns true when any entry changed, so
     * onPostExecute redraws the list. owner supplies every field the loop reads, and the loop
     * checks isCancelled between items.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio515530 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean requestTitleUpdate = false;
            if (owner.currentPlaylist != null && owner.cacheService != null) {
                boolean shouldCache = CacheSettings.isCacheEnabled();
                boolean shouldQueue = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.currentPlaylist.isSamePlaylist(owner.audioService.getPlaylist());
                    // Rows are compared with the service's current item only when the service
                    // holds this playlist; otherwise they are compared with AudioItem.empty().
                    AudioItem serviceItem = samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = owner.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean matches = item.matches(serviceItem);

                            // Pinned entries whose file is gone lose the pin. Downloaded, unpinned
                            // entries become pinned when the file exists and drop to NONE when it
                            // does not. With caching disabled, no file counts as present.
                            if (owner.cacheService.isItemDownloaded(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    // A saved item whose cached file is gone is no longer saved
                                    boolean created = shouldCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (!created) {
                                        owner.cacheService.setItemPinned(filename, false);
                                        requestTitleUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is saved if its cached file still exists, otherwise it is reset
                                    boolean created = shouldCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (created) {
                                        owner.cacheService.setItemPinned(filename, true);
                                    } else {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    requestTitleUpdate = true;
                                }

                                // Requeue items that were waiting for download, and stop items that are marked
                                // as playing but aren't the item the service is playing
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable, non-live items are
                                // downloaded again. An entry marked PLAYING or STREAMING that is
                                // not the service's current item of this playlist becomes STOPPED.
                                if (shouldQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive())
                                        owner.cacheService.download(item.uri);

                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !matches)) {
                                    owner.cacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    requestTitleUpdate = true;

                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused.
                            if (samePlaylist && matches) {
                                // Mark the item the service is playing or has paused
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
                                    }

                                    requestTitleUpdate = true;

                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
                                    requestTitleUpdate = true;

                                }
                            }
                        }

                    }

                } else {
                    // Without the audio service only the saved and downloaded states are checked
                    int itemCount = owner.currentPlaylist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = owner.currentPlaylist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (owner.cacheService.isItemDownloaded(filename)) {
                                CacheItem cacheItem = owner.cacheService.getItem(filename);
                                if (cacheItem.pinned) {
                                    // A saved item whose cached file is gone is no longer saved
                                    boolean created = shouldCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (!created) {
                                        owner.cacheService.setItemPinned(filename, false);
                                        requestTitleUpdate = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item is saved if its cached file still exists, otherwise it is reset
                                    boolean created = shouldCache && owner.cacheFileExists(cacheItem.fileName);
                                    if (created) {
                                        owner.cacheService.setItemPinned(filename, true);

                                    } else {
                                        owner.cacheService.setItemStatus(filename, CacheItem.CacheState.NONE);

                                    }
                                    requestTitleUpdate = true;

                                }
                            }
                        }
                    }

                }
            }

            return requestTitleUpdate;
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object obj) {
            // The Boolean from doInBackground is unboxed here, and the list redraws only for a run
            // that was not cancelled and changed something.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
        }
    }
}
