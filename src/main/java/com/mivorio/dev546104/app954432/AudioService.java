/*
 * Plays a Playlist with MediaPlayer and reports every change as a local broadcast carrying
 * CATEGORY_DEFAULT. Screens bind it, read its state and send start intents. play builds a new
 * player for a track and prepares it asynchronously; onPrepared starts it, and onCompletion moves
 * on through the playlist or stops. PlaylistManagers reach the running instance through the static
 * running field, and a playlist they offer is taken only when auto-play is on. The service stays
 * in the foreground from a track's start until stop.
 */
package com.mivorio.dev546104.app954432;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: assets under the playlist's folder, files and URLs. Screens
 * bind it through ServiceBinder, drive it with its play, pause, stop, next and previous actions,
 * and hear of it through LocalBroadcastManager. It runs in the foreground while a track plays.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Stopped means there is no player; Preparing means prepareAsync is pending; Playing and
     * Paused mean the player is prepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev546104.app954432.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the PlaylistManagers hand their playlists to. */
    private static volatile AudioService running;

    /** The track a play action without a track index starts at, and where auto-play starts. */
    public int startIndex;
    /**
     * When set, a playlist handed in through setPlaylist or offered by a manager starts playing at
     * startIndex.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * A copy of the playlist's repeat mode, taken in setPlaylist and written back by
     * setRepeatMode.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    /** A PlaylistManager loaded a playlist: the running service plays it if it is set to auto-play. */
    static void onPlaylistLoaded(Playlist playlist) {
        offer(playlist);
    }

    /** A PlaylistManager expanded a playlist: as onPlaylistLoaded. */
    static void onPlaylistExpanded(Playlist playlist) {
        offer(playlist);
    }

    /**
     * Managers may call from a worker thread, so the playlist is handed over on the service's main
     * looper, where its player callbacks run.
     */
    private static void offer(final Playlist playlist) {
        final AudioService service = running;
        if ((service != null) && service.autoPlay) {
            new android.os.Handler(service.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        // A newer instance may already have replaced running, and it must not be cleared.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restarted service can get a null intent; a null action matches no branch.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a track index, play starts at startIndex.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
            // A paused player on the same index resumes from where it stopped; any other index or
            // state rebuilds the player from the start of the track.
            if ((state == PlaybackState.Paused) && (playlist != null) && (index == playlist.getCurrentIndex())) {
                player.start();
                setState(PlaybackState.Playing);
            }
            else {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // Pausing during Preparing is ignored, because the player has not started yet.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // The player is rebuilt only when the playlist reports that it moved.
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: after being killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the playlist to play; with auto-play on, it starts at startIndex. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The service's repeat mode follows each newly set playlist.
            repeatMode = playlist.repeatMode;
            if (autoPlay) {
                play(startIndex);
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** The loaded track is ready: it plays or is paused. */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    /** A track is loaded: it is being prepared, played or paused. */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The loaded track plays from an address rather than from the device. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return hasTrack() && (item != null) && ((item.type == AudioItem.Type.URL) || item.type.isLive());
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getCurrentItem() : null;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getPosition() {
        // Position and duration are read from the player only once it is prepared; otherwise the
        // result is 0.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : 0;
    }

    public int getDuration() {
        return isPlaying() || isPaused() ? player.getDuration() : 0;
    }

    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            // Only a prepared player is sought, and listeners hear the new position in
            // milliseconds.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    private void play(int index) {
        // An out-of-range index or a missing playlist is ignored, and the current playback
        // continues untouched.
        if ((playlist == null) || (index < 0) || (index >= playlist.size())) {
            return;
        }
        // The old player is released first, so two players never play at once.
        release();
        // The index is set before the player is built, so onError and isStreaming already see the
        // new track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.type == AudioItem.Type.ASSET) {
                String folder = playlist.folder;
                String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
                // The descriptor is closed by try-with-resources once setDataSource returns; the
                // player keeps its own reference to the data.
                try (AssetFileDescriptor asset = getAssets().openFd(path)) {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                }
            }
            else {
                player.setDataSource(item.uri);
            }
        }
        catch (IOException | RuntimeException e) {
            // A bad path or an unreadable source stops playback and broadcasts the title with the
            // exception message.
            fail(item.title + ": " + e.getMessage());
            return;
        }
        // Listeners learn of the title and the index before the state turns to Preparing.
        setNowPlayingText(item.title);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        setState(PlaybackState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification(item.title));
        // prepareAsync returns at once, and onPrepared later starts playback on this thread.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The playlist decides whether an automatic advance goes on; when it does not, playback
        // stops and leaves the foreground.
        if (playlist.advance(Playlist.AdvanceReason.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail(((item != null) ? item.title : "") + ": error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not follow it with
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop() {
        release();
        // Passing true also removes the playback notification.
        stopForeground(true);
        setState(PlaybackState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            // The state is mirrored into the playlist so that its holders can read it without the
            // service.
            playlist.playerState = state;
        }
        // Listeners get the state's name, for example "Playing", which PlaybackState.valueOf turns
        // back.
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = (text != null) ? text : "";
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    private android.app.Notification buildNotification(String title) {
        // Creating a channel that already exists leaves it as it is, so this runs before every
        // foreground start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The notification opens the screen named by the playlist, or the app's launch screen when
        // the playlist names none.
        Intent open = (playlist.className != null) ? new Intent().setClassName(this, playlist.className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build();
    }
}
