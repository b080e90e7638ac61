/*
 * Reads tags from one asset off the main thread and hands the result, or null when reading fails,
 * to the listener given at construction.
 */
package com.mivorio.dev546104.app954432;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset. */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoListener listener;

    public AssetMetadataTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // Only the first descriptor is used; try-with-resources closes it whether reading succeeds
        // or throws.
        try (AssetFileDescriptor asset = assets[0]) {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        }
        catch (IOException | RuntimeException e) {
            // On any failure the retriever is released here and null means no tags, which
            // onPostExecute passes on as is.
            release(retriever);
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
