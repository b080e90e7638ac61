package com.mivorio.dev546104.app954432;

/** One URL's entry in the audio cache: where its file is, how large, and how far it got. */
public class CacheItem {

    /** How far a URL got in the cache, and how it plays on a screen's list. */
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The path of the cached file. */
    public String fileName = "";
    public int size;
    /** Where playback of the track stands, in milliseconds. */
    public int position;
    /** True while the file is held in the cache. */
    public boolean pinned;
    public CacheState state = CacheState.NONE;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
