package com.mivorio.dev546104.app954432;

/** Hears the tags that a FileMetadataTask or an AssetMetadataTask read. */
public interface TrackInfoListener {
    /** The tags read, or null when the track couldn't be read. */
    void onTrackInfo(TrackInfo info);
}
