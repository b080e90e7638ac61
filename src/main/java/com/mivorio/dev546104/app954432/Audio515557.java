/*
 * Fills in the AudioListActivity hooks for this screen: its playlist manager, the track resource
 * arrays, its playlist asset folder, and the handler classes for lookup results, tag results, the
 * fallback display and failure. These handler classes carry names of their own, not an
 * Audio515557_ prefix.
 */
package com.mivorio.dev546104.app954432;

/** An audio screen that shows its playlist and the info of its tracks. */
public class Audio515557 extends AudioListActivity {
    private static final String PLAYLIST_FOLDER = "Audio515557/playlist_9";

    @Override
    protected Class<?> getPlaylistManager() {
        return Audio515557_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio515557_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio515557_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // A new array on each call: files, titles, descriptions, types.
        return new int[] {R.array.Audio515557_track_files, R.array.Audio515557_track_titles,
                R.array.Audio515557_track_descriptions, R.array.Audio515557_track_types};
    }

    @Override
    protected String getPlaylistFolder() {
        return PLAYLIST_FOLDER;
    }

    @Override
    protected ListLookup.Callback newLookupCallback(AudioItem item) {
        // A new handler per item on each call, each bound to this activity, so results for one
        // item can't land on another.
        return new ShoutcastLookupCallback(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure() {
        return new TrackInfoFailed(this);
    }
}
