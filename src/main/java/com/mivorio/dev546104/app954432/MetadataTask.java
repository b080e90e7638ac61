package com.mivorio.dev546104.app954432;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * The common base of the track info tasks, which a screen keeps in one field to cancel. A
 * cancelled task reports nothing.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads the tags of the retriever's data source; null when it can't be read. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        try {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return info;
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        }
        catch (Exception ignored) {
        }
    }
}
