/*
 * Gives AudioListActivity what this screen needs: its playlist manager class and current playlist,
 * the four track resource arrays, its playlist asset folder, and the Audio515578_ handlers for
 * lookup results, tag results, the fallback display and failure.
 */
package com.mivorio.dev546104.app954432;

/** An audio screen that shows its playlist and the info of its tracks. */
public class Audio515578 extends AudioListActivity {
    private static final String PLAYLIST_FOLDER = "Audio515578/playlist_13";

    @Override
    protected Class<?> getPlaylistManager() {
        return Audio515578_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio515578_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio515578_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // A new array on each call, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio515578_track_files, R.array.Audio515578_track_titles,
                R.array.Audio515578_track_descriptions, R.array.Audio515578_track_types};
    }

    @Override
    protected String getPlaylistFolder() {
        return PLAYLIST_FOLDER;
    }

    /**
     * Each factory binds a new handler to this activity and, where given, to one item, so every
     * result reaches the fields for the item it was made for.
     */
    @Override
    protected ListLookup.Callback newLookupCallback(AudioItem item) {
        return new Audio515578_LookupCallback(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio515578_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio515578_BasicTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure() {
        return new Audio515578_TrackInfoErrorRunnable(this);
    }
}
