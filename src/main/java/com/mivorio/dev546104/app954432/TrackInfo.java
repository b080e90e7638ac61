package com.mivorio.dev546104.app954432;

/** The tags of a file or an asset, as MediaMetadataRetriever reads them. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
}
