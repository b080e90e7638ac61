/*
 * Reads the title, artist, album, year and genre of the first given path in the background, then
 * passes them to the listener on the main thread, or null when they can't be read.
 */
package com.mivorio.dev546104.app954432;

import android.media.MediaMetadataRetriever;

/** Reads the tags of a file, or of a track at a URL. */
public class FileMetadataTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    public FileMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
        }
        catch (RuntimeException e) {
            // A source that can't be opened still frees the retriever here; on success, readTags
            // frees it after reading.
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
