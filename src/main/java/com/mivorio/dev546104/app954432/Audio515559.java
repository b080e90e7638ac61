/*
 * Shows a list of audio tracks with play, pause, skip, seek, shuffle and repeat controls, and
 * drives playback through a bound AudioService. onCreate builds the playlist straight from
 * resource arrays, or asks Audio515559_PlaylistManager to load or expand it. The result comes back
 * as a local broadcast, and the playlist itself is handed over through the manager's static
 * current-playlist slot. onStart binds the audio service and registers three receivers, and onStop
 * undoes both. onServiceConnected reconciles the activity's playlist with the service's, so both
 * end up working on one list. Shuffle and repeat modes are kept in private shared preferences and
 * copied onto the local playlist and the service. A long-press context menu leads to ringtone
 * setting through a chain of permission requests, to sharing, to a track-info dialog and to cache
 * actions.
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
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio515559 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Turns the audio service's local broadcasts into UI updates: playback state, seek position,
	 * now-playing text and errors. It is registered in onStart and unregistered in onStop, so it
	 * only runs while the activity is visible.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context arg0, Intent arg1)
		{
			String action = arg1.getAction();
			// Every broadcast is dropped unless the service is playing this screen's playlist, so
			// playback started from another list never moves this screen's seek bar, buttons or
			// title.
			if (!isCurrentPlaying())
				return;

            if ("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = arg1.getStringExtra("com.mivorio.dev546104.app954432.extra.STATE");
                arg1.getIntExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be present and to name a PlaybackState constant
                // exactly. A missing or unknown name throws instead of falling through to the
                // default branch.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Stopped resets elapsed time to 0:00, shows the play button and stops the
                    // blinking. The title is blanked only when it shows something other than the
                    // no_track text, so "no track" stays on screen but a stale track name is
                    // cleared.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTrackTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing means a track is loading. The title is taken from the service at
                    // once, the pause button shows, and progress is zeroed before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // updateSeekBar re-reads the duration and position from the service and starts
                    // the once-a-second progress polling that this state needs.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        hideTrackTitleBlink();
                        break;

                    // Pausing swaps the pause button back to play and starts the elapsed-time
                    // blink. Leaving Paused for Stopped, Preparing or Playing calls
                    // hideTrackTitleBlink, which stops it again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // The adapter is redrawn after every state change so the per-row playing, paused
                // or stopped indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is in milliseconds, the same unit updateSeekBar uses when it
                    // sets the bar's maximum from getDuration, so it can be fed to the bar
                    // directly.
                    int position = arg1.getIntExtra("com.mivorio.dev546104.app954432.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = arg1.getStringExtra("com.mivorio.dev546104.app954432.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped and the
                // title already shows a real name, any incoming text blanks the title instead,
                // matching what the Stopped branch does.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app954432.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title; an ERROR broadcast without the
                // message extra leaves the title as it was.
                String error = arg1.getStringExtra("com.mivorio.dev546104.app954432.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    setTrackTitle(error);
                }
            }
        }
    }
	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    /**
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to
     * Audio515559_PlaylistManager. The loaded Playlist is not carried in the intent; it is read
     * from Audio515559_PlaylistManager.getCurrentPlaylist, so the manager must set it before
     * broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isPlaying is worked out before the playlist field is replaced. It is false when
                // no service is bound, or when the service holds a different list. It stays true
                // when the service has no playlist yet or holds the same one.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isPlaying = false;

                // The modes are captured first because getRepeatMode and getShuffleMode fall back
                // to the playlist field. The stored preferences then override whatever modes the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio515559_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // mergePlaylist gives the loaded list to the service and carries over its
                    // current track, so a reload does not jump playback to another index.
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIcons();
                    // The merged list, now carrying the preference modes, is written back to the
                    // JSON file. Because of that, the next load starts from the same state.
                    savePlaylist();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // The service's playlist was just replaced. If it is paused on this list, the
                    // blink is restarted so the paused look survives the reload.
                    if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            }
            else if ("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The manager found no usable saved file (missing, or older than the maximum age),
                // so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same hand-over as PLAYLIST_LOADED, except savePlaylist is not called.
                // expandPlaylist already asked the manager to save after expanding. The refresh
                // spinner is then collapsed.
                boolean isPlaying = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    isPlaying = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio515559_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateIcons();
                    if (isPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String value = intent.getStringExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.STATUS");
                if (value != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect here: it stops the refresh spinner that expandPlaylist
                    // started.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status)
                    {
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
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String status = intent.getAction();
            if ("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET".equals(status))
            {
            }
            else if ("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR".equals(status))
            {
            }
        }
    }

    // Re-syncs the cache state of every playlist item with the files on storage and the player state
    final class CacheStateTask extends AsyncTask
    {
        /**
         * doInBackground reads the playlist, cache service and audio service through this
         * reference. It has to point at a live activity before execute is called.
         */
        Audio515559 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // These two flags are the user's cache and auto-download settings from
                // CacheSettings; the code does not probe the device for storage or a network
                // connection here.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // When the service is playing some other list, currentItem is
                    // AudioItem.empty(). Rows are compared against that placeholder instead of the
                    // service's real track.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            boolean isCurrentTrack = trackItem.matches(currentItem);
                            if (activity.cacheService.isItemDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    // A pinned record is unpinned when caching is off or its file
                                    // no longer exists under the cache service's file path.
                                    if (!(storageAvailable && activity.isFileCached(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is on and
                                // the item can be cached and is not a live stream.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive())
                                        activity.cacheService.download(trackItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isCurrentTrack))
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's status is set from the service whether or not the
                            // file is downloaded. STREAMING and PLAYING tell network playback from
                            // local playback; a paused service gives PAUSED.
                            if (isCurrent && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the pin and downloaded reconciliation
                    // runs; no row gets a playing or paused status.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null)
                        {
                            String url = trackItem.uri;
                            if (activity.cacheService.isItemDownloaded(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.pinned)
                                {
                                    if (!(storageAvailable && activity.isFileCached(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isFileCached(cacheItem.fileName))
                                        activity.cacheService.setItemPinned(url, true);
                                    else
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread. The adapter is only redrawn when the task was
            // not cancelled and actually changed a record.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed activity type reported by the MivorioActivity analytics hooks.
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio515559_activity_title);
    }

    private static String analyticsEventName()
    {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog lifecycle. The track-info
	 * dialog and its "getting info" progress dialog each use one.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
	public void onBackPressed()
	{
		super.onBackPressed();		
	}	

    /**
     * One checker is shared by all instances of this activity, since the field is static.
     */
    private static ParentReachabilityChecker helper = new ParentReachabilityChecker();

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Toolbar color from the palette swatch, also painted behind the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tints for the active controls (primary) and the inactive shuffle and repeat indicators
     * (secondary). Both start at the same fixed ARGB value. applyThemeColors overwrites them once
     * a theme color resolves.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * View references are looked up lazily and cached. onStop nulls seekBar and titleView, so they
     * are found again after the activity restarts.
     */
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once the connection
     * arrives. onStop unbinds when either is set, so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Obtained from the binder in onServiceConnected; null before the first connection and after
     * onDestroy, so every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Not started anywhere shown here, but onStop cancels it if set.
     */
    private CacheStateTask cacheStateTask;
    private LocalBroadcastManager broadcastManager;
    private MenuItem refreshItem;

    private void updateIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * True only when a service is bound and its playlist is the same list (by isSamePlaylist) as
     * the one shown. Most UI updates and transport actions are gated on this.
     */
    private boolean isCurrentPlaying()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Dispatches the transport buttons and the shuffle and repeat indicators by view id; all of
     * them were given this listener in onCreate.
     */
    @Override
	public void onClick(View view)
	{
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this screen's playlist to the service before starting, so it
                // takes over from any other list. The track index sent is the playlist's current
                // index, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                service.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                service.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);

                // The command goes through startService rather than a method call, so playback
                // keeps running after onStop unbinds.
                startService(service);

                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is on this list, the service moves to the previous track. Otherwise
            // only the local cursor moves and the list redraws, and no playback starts.
            if (isCurrentPlaying())
            {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                int msg_id = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next)
        {
            // Same split as prev: the service skips when it owns this list; otherwise the local
            // playlist advances with reason MANUAL and only the highlight changes.
            if (isCurrentPlaying())
            {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                int msg_id = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and is switched off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast naming
            // the new mode.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode)
            {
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

    /**
     * Order of precedence: saved preference, then the playlist, then the service, then OFF.
     * readRepeatPref supplies OFF when nothing is stored, so the later fallbacks are only reached
     * if getPrefs returns null. A stored name that is not a RepeatMode constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode != null)
            return repeatMode;

        if (playlist != null)
        {
            return playlist.repeatMode;
        }
        else if (audioService != null)
        {
            return audioService.getRepeatMode();
        }
        else
            return Playlist.RepeatMode.OFF;
    }
    /**
     * Same precedence as getRepeatMode: preference, playlist, service, then SEQUENTIAL. A missing
     * key reads as SEQUENTIAL, not null.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode != null)
            return shuffleMode;

        if (playlist != null)
        {
            return playlist.shuffleMode;
        }
        else if (audioService != null)
        {
            return audioService.getShuffleMode();
        }
        else
            return Playlist.ShuffleMode.SEQUENTIAL;
    }
    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both tinted with
     * primaryColor. OFF and unknown modes use the plain icon in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The mode is pushed to the service, the playlist and the icon, then written with commit,
     * which writes synchronously. Because the preference wins in getRepeatMode, skipping the write
     * would make the next read return the old mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(REPEAT_MODE_PREF, repeatMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL resets the icon and dims it to secondaryColor. SHUFFLE only retints with
     * primaryColor and leaves the current drawable in place.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
            }
        }
    }
    /**
     * The local list is reshuffled each time SHUFFLE is chosen. The service's list takes the new
     * mode, but it is shuffled only when no local list exists or hasSameItems reports different
     * items from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null)
        {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !p.hasSameItems(playlist)))
                p.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                // Stored as the enum name and read back with valueOf in readShufflePref, so
                // renaming a ShuffleMode constant orphans saved values.
                edit.putString(SHUFFLE_MODE_PREF, shuffleMode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Key names inside the private AudioActivity preferences file; the shuffle key's text differs
     * from the constant's name.
     */
    private static final String SHUFFLE_MODE_PREF = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private SharedPreferences getPrefs()
    {
        // A named preferences file separate from getPreferences, which holds the list scroll
        // position, so the two sets of keys never collide.
        return getSharedPreferences("com.mivorio.dev546104.app954432.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private void expandPlaylist()
    {
        // Asks the playlist manager to rebuild the list from the track resource arrays. A skeleton
        // Playlist with folder, modes and class name is published through setCurrentPlaylist
        // before the service starts. The manager expands that, saves it (SAVE_AFTER_EXPANDING) and
        // answers with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio515559_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio515559/playlist_12";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist p = expander.build();
        Audio515559_PlaylistManager.setCurrentPlaylist(p);

        // we will save the playlist (as cache) after expanding
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILES_RES_ID", R.array.Audio515559_track_files);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio515559_track_titles);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio515559_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio515559_track_types);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515559_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Starts the refresh spinner; if the options menu is not built yet, it is only remembered
        // in progressWhenReady.
        showRefreshItem();
    }

    private void loadPlaylist(long maxCacheAgeMilliSecs)
    {
        // Requests the saved JSON playlist, accepted only if younger than maxCacheAgeMilliSecs.
        // The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second triggers
        // expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.action.LOAD", null, this, Audio515559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515559_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliSecs);
        startService(intent);
    }
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.action.SAVE", null, this, Audio515559_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app954432.PlaylistManager.extra.FILENAME", "Audio515559_playlist.json");
        // The playlist is placed in the manager's static slot before the SAVE intent is sent,
        // because the intent carries only the file name.
        Audio515559_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private Blinker blinkRunnable = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the elapsed-time text between visible and invisible and inverts
                // blinkVisible, so successive runs make it blink while paused.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private void startBlinking()
    {
        if (blinkRunnable != null)
            blinkRunnable.start();
    }

    /**
     * Creates the adapter on first use and otherwise swaps the playlist into the existing one,
     * then restores the saved scroll position. It also applies auto-play once the service exists.
     * Auto-play needs both a playlist and a service, and refreshAdapter also runs before the
     * service connects.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio515559));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // autoPlayTrack comes from the launching intent's AutoPlayTrack extra. The track plays
            // only if the service is stopped, or paused on another list, so a paused session on
            // this list is not overridden. Either way the request is used up: for example, a value
            // of 3 while paused on this list plays nothing and becomes -1.
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrack);
                }
				autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null)
            return;
        // Defaults to row 0 when no position was saved.
        int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
        if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // A -1 result (no row fully visible, for example an empty list) is stored as 0 so
            // restoreListPosition always gets a valid start.
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisible == -1)
                lastVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs == null)
                return;
            SharedPreferences.Editor edit = prefs.edit();
            if (edit == null)
                return;
            edit.putInt(LIST_INDEX_PREF, lastVisible);
            if (playlist != null)
            {
                // The player state and current index are stored next to the scroll position under
                // their own keys.
                edit.putString(PLAYER_STATE_PREF, playlist.playerState.name());
                edit.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
            }
            edit.commit();
        }
    }

	@Override
	public void onPause()
	{
		super.onPause();
        saveListPosition();

		// Cleared on pause; onRetainCustomNonConfigurationInstance sets it to true.
		retaining = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();
    }

	@Override
	public void onDestroy()
	{
        // A metadata lookup still running is cancelled so it cannot post a dialog to a destroyed
        // activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkRunnable != null)
        {
            // Stops the elapsed-time blink so it stops running after the activity is destroyed.
            blinkRunnable.stop();
        }

        super.onDestroy();
    }

    /**
     * Keys in the activity's default preferences (getPreferences), used by saveListPosition and
     * restoreListPosition.
     */
    private static final String LIST_INDEX_PREF = "listIndex";
    private static final String PLAYER_STATE_PREF = "playerState";
    private static final String CURRENT_TRACK_PREF = "currentTrack";

    private static boolean showDefaults = true;

    /**
     * Filled in onCreate from AppHelper.getAppNameResId and passed to AppHelper.getAppName when
     * building the fallback share text.
     */
    int defaultAccent = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set to false in onCreate and cleared again once refreshAdapter or onServiceConnected acts on
     * it.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    // Layout manager that lets the RecyclerView scroll linearly
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list shown. onServiceConnected may replace it with the service's own instance so that
     * both share one current index.
     */
    private Playlist playlist;
    private Intent pendingDownload;
    /**
     * Which sound action (1 ringtone, 2 notification, 3 alarm) and which row are waiting across
     * the permission dialog and the system settings screen; -1 means nothing is pending.
     */
    private int permissionRequestType = -1;
    private int permissionRequestIndex = -1;

    /**
     * When storage write is already granted, the sound is set at once and the pending fields are
     * cleared. Otherwise the system request is made, after a rationale dialog if the platform asks
     * for one. The request code is the action type, so onRequestPermissionsResult can map it back
     * to a ringtone type.
     */
    private void requestStoragePermission(int requestType, int index)
    {
        permissionRequestType = requestType;
        permissionRequestIndex = index;

        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        switch (i)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // permissionRequestType is read from the field inside the dialog
                                // callback; it still holds requestType because nothing clears it
                                // until the dialog ends.
                                ActivityCompat.requestPermissions(Audio515559.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            switch (requestType)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestIndex = -1;
        }
    }

    private PlaylistAdapter getAdapter()
    {
        // Assumes the RecyclerView has been found and any adapter set on it is the PlaylistAdapter
        // created by refreshAdapter.
        return (PlaylistAdapter) recyclerView.getAdapter();
    }
    private void applyThemeColors(int themeColor)
    {
        // -1 means "no swatch color": primary is taken from the toolbar theme's primary color, and
        // stays as it was if that theme attribute does not resolve. Secondary is the toolbar
        // theme's accent, or primary when there is no theme.
        if (themeColor == -1)
        {
            int toolbarTheme = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                themeColor = ThemeAttributes.getPrimaryColor(ThemeAttributes.getTheme(this, toolbarTheme));
                primaryColor = themeColor;
            }
        }
        else
        {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeAttributes.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeAttributes.getAccentColor(ThemeAttributes.getTheme(this, toolbarTheme), primaryColor);
        }
        // Tints the play, pause, previous and next buttons and the title and time texts with
        // primary, and the shuffle and repeat indicators with secondary.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(primaryColor);
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }


    /**
     * One Toast is reused so a quick run of messages replaces the text shown instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service
     * holds a different list that is not identical to ours, it is left alone. Otherwise the index
     * is copied when the service's current index still points at its current item. Failing that,
     * the item is looked up in the new list by item, then by URI. For example, if the service is
     * on the track with URI x, now at row 5 of the reloaded list, 5 becomes current.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null)
        {
            current.checkConsistency();
            if (!current.isIdentical(playlist))
            {
                if (!current.isSamePlaylist(newPlaylist))
                    return;

                int currentIndex = current.getCurrentIndex();
                if (currentIndex == -1 ||
                        !current.getItem(currentIndex).matches(audioService.getCurrentItem()))
                {
                    currentIndex = -1;
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        currentIndex = newPlaylist.indexOf(item);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(item.uri);
                    }
                }
                // Invalid indexes, including -1 when the track was not found, are ignored, so
                // newPlaylist keeps its own current index.
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // Playback state is copied so the adapter can draw the current row as playing or
            // paused at once.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void showPermissionDialog(String dialogMessage, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel)
    {
        // OK and Cancel share one click listener, which tells them apart by the BUTTON_POSITIVE
        // and BUTTON_NEGATIVE constants; a back-press goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, and not a
     * live stream. For ringtones isPhoneIdle must also pass. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type; its
     * outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip the isPhoneIdle check; only
                    // RingtoneManager.TYPE_RINGTONE depends on it.
                    if (isPhoneIdle() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    int msg_id = R.string.error_could_not_get_selected_item;
                    Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                int msg_id = R.string.error_no_playlist;
                Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * needRefresh keeps the refresh menu item; progressWhenReady records a spinner request made
     * before the menu existed; playlistExpandable marks a list that the manager builds from
     * resources. All three go through instance state.
     */
    private boolean needRefresh;
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    /**
     * The metadata lookup in progress. It is cleared when results arrive in showTrackInfo, when
     * the progress dialog is cancelled, and in onDestroy.
     */
    MetadataTask currentTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The text shown in the track-info dialog, saved and restored with the instance state so the
     * dialog can be rebuilt after rotation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;
    volatile String lastBadUrl;
    private String statusText;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable, so after recreation
     * onCreate knows a lookup was pending.
     */
    AudioItem pendingItem;

    /**
     * With a non-empty lookup result, the title becomes the item title, a blank line and the song
     * title. A block of status, listener counts, peak, maximum and bitrate lines fills
     * trackInfoShoutcast. Artist, album and year are always emptied, so those dialog sections are
     * hidden.
     */
    private void applyTrackInfo(AudioItem item, LookupResult info)
    {
        String shoutcastInfo = "";
        if (info != null && info != LookupResult.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the lookup callbacks, so it may run off the UI thread. Task references are cleared
     * at once and the dialog swap is posted to the main-thread handler. The progress dialog is
     * removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final LookupResult info)
    {
        currentTask = null;
        pendingItem = null;
        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    applyTrackInfo(item, info);
                    // Results just fetched start the description scrolled to the top; a restored
                    // dialog gets its offset from the saved state instead.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this list; in every
     * other case the play button shows. For example, a Playing broadcast for another list still
     * leaves play visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isCurrent = isPlaying && isCurrentPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isCurrent)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isCurrent)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        // From API 23, changing system sounds needs the write-settings grant; earlier versions
        // always report true.
        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    private boolean isFileCached(String fileName)
    {
        // True only when the cache service is bound, the name is non-empty, and the file exists at
        // the path the service maps the name to.
        if (cacheService != null && fileName != null && fileName.length() > 0)
            return new File(cacheService.getFilePath(fileName)).exists();
        else
            return false;
    }
    private boolean isNewUrl(String url)
    {
        // False for null and for the URL stored in lastBadUrl, so the live-stream lookup is
        // skipped for that one URL.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Explains the need and, on OK, opens the system write-settings screen for this package.
     * onActivityResult with REQUEST_WRITE_SETTINGS then continues with the storage step for the
     * remembered action and row.
     */
    private void requestWriteSettingsPermission(int requestType, int index)
    {
        permissionRequestType = requestType;
        permissionRequestIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                switch (i)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app954432"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionRequestIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestType = -1;
                permissionRequestIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

	private boolean isPhoneIdle()
	{
		TelephonyManager telMgr = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// Returns true when there is no TelephonyManager or when the device reports a phone type
		// other than PHONE_TYPE_NONE.
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Built during construction on the main thread, so the runnables posted by showTrackInfo and
	 * onPrepareDialog run on the UI thread.
	 */
	private final android.os.Handler handler = new android.os.Handler();
	/**
	 * Maps a RingtoneManager type to its display name for error toasts. Any other value throws
	 * IllegalArgumentException, so callers pass only the three sound types.
	 */
	private String soundTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
		return getString(resId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater blowHorn = getMenuInflater();
		blowHorn.inflate(R.menu.audio_list_options_menu, menu);
		// showShareMenu pins share to the toolbar with its icon; otherwise the item is removed.
		if (showShareMenu)
		{
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null)
			{
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null)
				{
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
        // The refresh item is kept only for lists that can be refreshed. If the spinner was asked
        // for before the menu existed, it is started now and the flag is cleared.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(blowHorn, menu, false);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the current modes each time the menu opens, so changes
        // made with the on-screen indicators show up.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null)
            {
                MenuItem checkedItem = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showRefreshItem()
    {
        if (refreshItem != null)
        {
            // Expanding the action view starts the spinner; without a menu item yet, the request
            // is deferred through progressWhenReady.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void hideRefreshItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Marks the item as handled here. Items left false, including the two shuffle entries,
		// fall through to the superclass.
		boolean activity = false;
		Intent motherShip = null;

		switch (item.getItemId())
		{
			case R.id.refresh:
                // The scroll position is saved first so refreshAdapter can restore it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
				activity = true;
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.share:
				String shareStatus = "";
				// Share text prefers the service's now-playing title plus the URI for remote
				// items. Without a track in the service it uses the playlist's current item. An
				// empty result falls back to the app name.
				if (audioService != null && audioService.hasTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareStatus = getString(R.string.listening_to, title);
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote())
					{
						if (shareStatus.length() > 0)
							shareStatus += " ";
						shareStatus += item1.uri;
					}
				}
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareStatus = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareStatus.length() == 0)
					shareStatus = getString(R.string.listening_to, AppHelper.getAppName(this, defaultAccent));
				activity = true;
				motherShip = new Intent(Intent.ACTION_SEND);
				motherShip.setType("text/plain");
				motherShip.putExtra(Intent.EXTRA_TEXT, shareStatus);
				startActivity(motherShip);
				break;

			case R.id.goto_current_track:
				int msg_id = R.string.no_current_track;
				Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
				toast.show();
				activity = true;
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
				activity = true;
				break;

			case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Repeat submenu entries act only when a playlist exists; with none, the item goes to
			// the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					activity = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    activity = true;
				}
				break;

			case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    activity = true;
                }
                break;

            default:
                break;
        }

		if (activity)
			return true;
		
		return super.onOptionsItemSelected(item);
	}
    /**
     * Builds "title (album, artist, year)", leaving out empty parts. Remote items get their URI
     * appended, and an untitled item uses its URI alone. For example, title "Song", album "A",
     * artist "B" and no year give "Song (A, B)". The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
	    String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
	protected Dialog onCreateDialog(int id)
    {
        Dialog dlg;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The info view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look inside it later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                // Dismissing by OK or by cancel clears showingTrackInfo, so the
                                // dialog is not re-shown after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

                case DIALOG_GETTING_INFO:
                    ProgressDialog progress = new ProgressDialog(this);
                    dlg = progress;
                    progress.setMessage(getString(R.string.getting_track_info));
                    progress.setIndeterminate(true);
                    progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling the progress dialog also cancels the lookup and forgets
                            // the item, so no info dialog pops up later.
                            if (currentTask != null)
                            {
                                currentTask.cancel(true);
                                currentTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        }
                    });
                    break;

                default:
                    dlg = super.onCreateDialog(id);
                    break;
        }
        return dlg;
    }

    /**
     * onPrepareDialog runs on every showDialog, including re-shows after recreation. TRACK_INFO
     * fills each section and hides those with empty text. GETTING_INFO starts the lookup for
     * pendingItem.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dlg)
	{
		super.onPrepareDialog(id, dlg);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistHeadingLine != null)
							artistHeadingLine.setVisibility(View.VISIBLE);
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistHeadingLine != null)
							artistHeadingLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumHeadingLine != null)
							albumHeadingLine.setVisibility(View.VISIBLE);
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumHeadingLine != null)
							albumHeadingLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearHeadingLine != null)
							yearHeadingLine.setVisibility(View.VISIBLE);
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearHeadingLine != null)
							yearHeadingLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastHeadingLine != null)
							shoutcastHeadingLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastHeadingLine != null)
							shoutcastHeadingLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionHeadingLine != null)
							descriptionHeadingLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The restore is posted because scrollTo before layout has no content
							// height to scroll into.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
						}
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionHeadingLine != null)
							descriptionHeadingLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
				break;

			case DIALOG_GETTING_INFO:
			{
				final AudioItem item = pendingItem;
				if (item != null)
				{
					// Live streams go to ListLookup unless the URL is lastBadUrl, which gets empty
					// info at once. Other items are read by AssetMetadataTask or FileMetadataTask,
					// with results sent to the callback classes, which end in showTrackInfo.
					if (item.type.isLive())
					{
						if (isNewUrl(item.uri))
						{
                            pendingItem = item;
							ListLookup.Callback callback = new Audio515559_LookupCallback(this, item);
                            ListLookup lookup = new ListLookup(callback);
                            currentTask = lookup;
                            lookup.execute(item.uri);
						}
						else
						{
                            showTrackInfo(item, LookupResult.empty());
                        }
					}
					else
					{
                        pendingItem = item;
                        TrackInfoListener callback = new Audio515559_TrackInfoListener(this, item);
                        if (item.isAsset())
                        {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;

							try
							{
                                String assetName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Asset items live under the playlist folder: for example, folder
                                // "Audio515559/playlist_12" and URI "t.mp3" open the asset
                                // "Audio515559/playlist_12/t.mp3".
                                if (folderName != null && !"".equals(folderName))
                                    assetName = folderName + "/" + assetName;
                                AssetFileDescriptor afd = getAssets().openFd(assetName);
                                task.execute(afd);
                            }
							catch (IOException exc)
							{
								exc.printStackTrace();
								// If the asset cannot be opened, the task is dropped and
								// Audio515559_BasicTrackInfoRunnable is posted for the item
								// instead.
								currentTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Audio515559_BasicTrackInfoRunnable(this, item));
								}
								return;
							}
						}
						else
						{
                            FileMetadataTask task = new FileMetadataTask(callback);
                            currentTask = task;
							task.execute(item.uri);
						}
					}
				}
				else
				{
					// Nothing to look up, for example after recreation without a saved item, so
					// the progress dialog is removed on the next main-loop pass.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_INFO);
							}
						});
					}
				}
				break;
			}

			default:
				break;
		}
	}

    @Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The menu item id carries the row position and the group id carries the action;
		// onCreateContextMenu sets both the same way.
		int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		// A service intent set by a case is started once after the switch, which keeps the
		// fallback cache intents in one place.
		Intent activity = null;
		boolean refreshAdapter = false;
		boolean trackAnalytics = false;
		switch (item.getGroupId())
		{
			case 1:
				if (showRingtoneAction)
				{
					// Sound actions need write-settings first and storage second; each step
					// remembers the action type and row and hands on to the next.
					if (canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, position);
                    }
				}
				break;

			case 2:
				if (showNotificationAction)
				{
					if (canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, position);
                    }
				}
				break;

			case 3:
				if (showAlarmAction)
				{
					if (canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                    }
                    else
                    {
                    	requestWriteSettingsPermission(3, position);
                    }
				}
				break;

			case 4:
				if (showShareAction)
				{
					String text = "";
                    Intent share = null;
                    if (playlist != null)
					{
                        AudioItem current = playlist.getItem(position);
                        if (current != null)
                        {
                            text = buildNowPlayingText(current);
                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to, AppHelper.getAppName(this, defaultAccent));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            int msg_id = R.string.error_could_not_get_selected_item;
                            Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
					else
					{
						int msg_id = R.string.error_no_playlist;
						Toast toast = Toast.makeText(this, msg_id, Toast.LENGTH_LONG);
						toast.show();
					}
					if (share != null)
						startActivity(share);
				}
				break;

			// Stores the item and opens the progress dialog; onPrepareDialog starts the actual
			// lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
					{
						pendingItem = current;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			case 11:
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isCacheable() && !current.type.isLive())
					{
                        // Each PendingIntent gets a fresh IdGenerator request code, so later
                        // requests do not match and reuse an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
						String trackTitle = current.title;
						// The PLAY intent is sent when the download completes. It carries the row,
						// the playlist id, the manager prefix, the title, and a PendingIntent that
						// reloads the saved playlist file.
						Intent srv = new Intent("com.mivorio.dev546104.app954432.audio.action.PLAY", null, this, AudioService.class);
                        srv.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", position);
                        srv.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            srv.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_ID", currentPlaylist.id);
                        srv.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_MANAGER_PREFIX", Audio515559_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            srv.putExtra("com.mivorio.dev546104.app954432.extra.TITLE", trackTitle);

                        Intent loaderIntent = Audio515559_PlaylistManager.createLoadIntent(this, "Audio515559_playlist.json");
                        srv.putExtra("com.mivorio.dev546104.app954432.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loaderIntent, 0));

                        PendingIntent completedIntent = PendingIntent.getService(this, requestCode, srv, 0);
                        if (completedIntent != null)
						{
                            if (cacheService != null)
                            {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise AudioCacheService is started with a DOWNLOAD
                                // intent carrying the auto-play intent.
                                cacheService.requestDownload(current.uri, false, true, completedIntent);
							}
							else
							{
								srv = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								srv.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", current.uri);
								srv.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", true);
								srv.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY_INTENT", completedIntent);
								activity = srv;
							}
							trackAnalytics = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case 12:
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null && current.isCacheable() && !current.type.isLive())
					{
						if (cacheService != null)
						{
							cacheService.download(current.uri);
						}
						else
						{
							activity = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							activity.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", current.uri);
							activity.putExtra("com.mivorio.dev546104.app954432.extra.AUTOPLAY", false);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
						cacheService.cancelDownload(current.uri);
				}
				break;

			case 14:
			case 15:
                playTrack(position);
				trackAnalytics = true;
				break;

			case 16:
				// Pause and stop act only when the long-pressed row is the current track of the
				// list the service is playing.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
                    activity = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;

			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
                    activity = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;

			case 18:
				if (audioService != null && playlist != null)
				{
					// On the current track, playback seeks to 0 and the cached size is zeroed. On
					// any other row only the size is reset, and that needs the cache service.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setItemSize(playlist.getUri(position), 0);
						refreshAdapter = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(position), 0);
						refreshAdapter = true;
					}
					if (refreshAdapter)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			case 19:
				if (playlist != null)
				{
					AudioItem current = playlist.getItem(position);
					if (current != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteItem(current.uri);
                        else
                        {
                            activity = new Intent("com.mivorio.dev546104.app954432.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            activity.putExtra("com.mivorio.dev546104.app954432.extra.FROM_URI", current.uri);
                        }
                    }
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}
	
		if (activity != null)
			startService(activity);

		if (trackAnalytics)
		{
			analyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}
    /**
     * Makes the row current, then hands the playlist to the service and starts PLAY at that index.
     * Nothing is sent if the adapter has no item at that row or no service is bound. With no
     * binding it binds, so onServiceConnected refreshes the controls.
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);
        PlaylistAdapter adapter = getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(track) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent activity = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            activity.putExtra("com.mivorio.dev546104.app954432.extra.TRACK_INDEX", track);
            startService(activity);

            // titleView is dropped so the next setTrackTitle looks the view up again.
            titleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(activity, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
                updateSeekBar();
        }
    }

    /**
     * Group ids match the cases in onContextItemSelected, and the row position is the item id. The
     * info entry appears only for a real item; the ringtone entry also needs isPhoneIdle.
     */
    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem current = playlist.getItem(position);
            if (current != null)
            {
                menu.setHeaderTitle(current.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneAction)
            {
                if (isPhoneIdle())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmAction)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareAction)
                menu.add(4, position, 0, R.string.audio_context_menu_share);

        }
    }
    @Override
    public void onItemClick(int pos)
    {
        // Negative positions, such as a row no longer bound to an adapter slot, are ignored.
        if (pos < 0)
            return;

        playTrack(pos);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            // Back from the settings screen: if the grant now exists and an action is still
            // pending, the storage step continues; otherwise the pending action is dropped.
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if (permissionRequestType != -1 && permissionRequestIndex != -1)
                        requestStoragePermission(permissionRequestType, permissionRequestIndex);
                }
                else
                {
                    permissionRequestType = -1;
                    permissionRequestIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type chosen in requestStoragePermission, and the row comes
        // from permissionRequestIndex. Pending fields are cleared whatever the outcome.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(permissionRequestIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestIndex = -1;
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		// Saves enough to rebuild the info dialog and a lookup in progress: the item, the dialog's
		// scroll offset, its texts, plus spinner, refresh and status flags. onCreate reads them
		// back under the same keys.
		if (pendingItem != null)
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		savedState.putString("LastBad7Html", lastBadUrl);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null)
            {
                trackInfoScrollY = svView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefresh);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is going through a configuration change; onPause clears it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedState)
	{
		super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio515559_activity_title);

        // The music controls are inflated from a ViewStub with NO_ID, so the inflated layout keeps
        // its own id; if nothing inflates, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(android.view.View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (defaultAccent == -1)
			defaultAccent = AppHelper.getAppNameResId(this);

        boolean pendingTrackInfo = false;

		// Restores the info-dialog and spinner state. pendingTrackInfo becomes true when the
		// dialog was open or a lookup was pending, and then the playlist load below uses a maximum
		// age of 0.
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			pendingTrackInfo = showingTrackInfo;
			lastBadUrl = savedState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				pendingTrackInfo = true;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

        Intent activity = getIntent();
        if (activity != null)
		{
			// A non-negative AutoPlayTrack extra asks to start that row once both the playlist and
			// the service are ready.
			autoPlayTrack = activity.getIntExtra("AutoPlayTrack", -1);
			activity.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

        // If the manager is not already working on this list, an expandable list is loaded from
        // its saved file, and a fixed list is built straight from the resource arrays. If the
        // manager is already busy, the result arrives later as a broadcast.
        if (!Audio515559_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio515559_track_types, R.array.Audio515559_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is reused.
                long maxAge = !showingTrackInfo && !pendingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio515559/playlist_12";
                Playlist.PlaylistExpander resources = expander.withResources(this, R.array.Audio515559_track_files, R.array.Audio515559_track_titles,
                        R.array.Audio515559_track_descriptions, R.array.Audio515559_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();

                refreshAdapter();
            }
        }
        else
        {
			if (savedState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio515559_track_types, R.array.Audio515559_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio515559_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout, AdSettings.Position.CONTENT);

        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        android.view.Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
	}
    private int rotation = -1;

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

	@Override
	protected void onUserLeaveHint()
	{
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return from the background, an expandable list is refreshed from the manager's
		// status: EXPANDED re-expands, and SAVED reloads the file if it is under 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();

            PlaylistStatus status = Audio515559_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
		}
	}

    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent with bindService and BIND_AUTO_CREATE creates the service if needed;
        // the flags stop a second bind while one is in flight.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app954432.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app954432.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, and onStop nulls it
        // after unregistering, so a start never registers twice.
        if (serviceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app954432.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app954432.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app954432.Audio515559.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable list is saved on stop unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio515559_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinding here means the activity holds no service connection while stopped; playback
        // keeps running because it was started with startService.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (serviceReceiver != null)
        {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    private int autoPlayTrack = -1;
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int vibrantColor)
    {
        // -1 means no toolbar color. The vibrant color is passed on in either case, and
        // applyThemeColors resolves -1 from the theme.
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }
        applyThemeColors(vibrantColor);
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder's weak-style serviceReference gives the service instance; it is used
            // without a type check, so the bound service must be an AudioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();
            if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this playlist without auto-play.
                // When it already plays the same list, its instance is adopted here and in the
                // adapter, so indexes stay in step. A different non-empty list is left alone.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(p))
                {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(p);
                }
                // Same auto-play rule as refreshAdapter: play only if stopped, or paused on
                // another list, and use the request up either way.
                if (autoPlayTrack >= 0)
                {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Unlike the autoPlayTrack branch, a pending auto-play starts row 0 whatever
                    // the service is doing.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Selects the shared cache file and queues loading of this screen's own cache data as
            // soon as the cache service is connected.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.queueLoad("Audio515559_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // A pending download intent is dropped when the cache service goes away.
            pendingDownload = null;
        }
    };

	private void setTrackTitle(String title)
	{
        // The text is kept in statusText even when the view is missing, so it can be saved,
        // restored and compared with no_track.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
	}

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    private boolean blinkVisible = false;

    private boolean cacheBound;

    private boolean showAlarmAction = true;
    private boolean showNotificationAction = true;
    private boolean showRingtoneAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // Zeroes the bar, looking it up if needed, and resets the elapsed time to 0:00.
        setCurrentTime("0:00");
    }
    private void hideTrackTitleBlink()
    {
        // Stops the blink and forces the elapsed time visible, so a blink that stops in its
        // invisible phase does not leave the time hidden.
        if (blinkRunnable != null && currentTimeView != null)
        {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    private static boolean isStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; read-only and all other states make setAsSound refuse.
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// Polls the service once a second. It stops rescheduling when the service is gone, the
			// seek bar is nulled by onStop, or playback is no longer playing.
			if (audioService == null)
				return;

			if (seekBar != null)
			{
				int msecs = audioService.getPosition();
				if (msecs != -1)
				{
					seekBar.setProgress(msecs);
					setCurrentTime(TimeFormatter.format(msecs));
				}
				else
				{
					seekBar.setProgress(msecs);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};



	private void updateSeekBar()
	{
		// The seek bar is looked up on every call, because onStop nulls it and the layout may have
		// been recreated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Without a service on this list, the controls show the idle look: disabled bar, 0:00
			// times, the no_track title, play button and no blink.
			if (audioService == null || !isCurrentPlaying())
			{
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					// The maximum is the track duration in milliseconds, the same unit as the
					// POSITION_CHANGED extra and the progress polling.
					seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when nothing meaningful is
                    // shown, so an error message or blank title set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					    setTrackTitle(audioService.getNowPlayingText());
                    int msecs = audioService.getPosition();
					if (msecs != -1)
					{
						seekBar.setProgress(msecs);
						setCurrentTime(TimeFormatter.format(msecs));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");						
					}
					msecs = audioService.getDuration();
					if (msecs != -1)
						setTotalTime(TimeFormatter.format(msecs));
					else
						setTotalTime("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
                 }
				else
					seekBar.setProgress(0);
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromTouch)
					{
						// Only user drags seek: programmatic setProgress calls pass fromTouch as
						// false, so polling updates never loop back into seekTo.
						if (fromTouch && audioService != null)
						{
							if (isCurrentPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
                updatePlayPauseButtons(audioService.isPlaying());
            }
		}
    }
}
