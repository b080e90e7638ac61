/*
 * Supplies the hooks AudioListActivity needs for this screen: the playlist manager class holding
 * the current playlist, the resource arrays describing the tracks, the asset folder of the
 * playlist, and the Audio515328_ classes that handle lookup results, tag results, the fallback
 * display and failure.
 */
package com.mivorio.dev546104.app954432;

/** An audio screen that shows its playlist and the info of its tracks. */
public class Audio515328 extends AudioListActivity {
    private static final String PLAYLIST_FOLDER = "Audio515328/playlist_4";

    @Override
    protected Class<?> getPlaylistManager() {
        return Audio515328_PlaylistManager.class;
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio515328_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio515328_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected int[] getTrackArrays() {
        // A new array on each call, in the order files, titles, descriptions, types.
        return new int[] {R.array.Audio515328_track_files, R.array.Audio515328_track_titles,
                R.array.Audio515328_track_descriptions, R.array.Audio515328_track_types};
    }

    @Override
    protected String getPlaylistFolder() {
        return PLAYLIST_FOLDER;
    }

    /**
     * Each factory makes a new object bound to this activity and, where given, one item, so a late
     * result still lands on the item it was made for.
     */
    @Override
    protected ListLookup.Callback newLookupCallback(AudioItem item) {
        return new Audio515328_LookupCallback(this, item);
    }

    @Override
    protected TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new Audio515328_TrackInfoListener(this, item);
    }

    @Override
    protected Runnable newTrackInfoFallback(AudioItem item) {
        return new Audio515328_BasicTrackInfoRunnable(this, item);
    }

    @Override
    protected Runnable newTrackInfoFailure() {
        return new Audio515328_TrackInfoErrorRunnable(this);
    }
}
