/*
 * Keeps one cache entry per URL in a LinkedHashMap in insertion order. Any setter creates the
 * entry on first use. A new entry or a merge trims the map back toward capacity, evicting the
 * oldest unpinned entries and deleting their files. Readers get an empty CacheItem for unknown
 * URLs instead of null. Most methods lock on the map itself, and setStatus notifies statusListener
 * outside that lock. The index is stored as a JSON array in app-private storage through writeTo
 * and readFrom, while the audio files live under a fixed external-storage directory.
 */
package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: a CacheItem for each URL, oldest first. Past its capacity it drops the
 * oldest entry that isn't pinned and deletes that entry's file.
 */
public class AudioCacheMap {

    /** Hears of the files the map deletes: url, path and whether the file went. */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean deleted);
    }

    /**
     * Capacity 0: trim evicts any unpinned entry it finds here.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Pinned entries are never evicted, so the map can stay above this bound.
     */
    private final int capacity;
    /**
     * Insertion order: updating an entry, or putAll on a URL already present, does not move it, so
     * eviction goes by when a URL first arrived.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Called from trim only when a file existed and a delete was tried; null means no one is told.
     */
    public DeleteListener deleteListener;
    public CacheServiceBinding.CacheStatusListener statusListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev546104.app954432/files/audio_cache").getAbsolutePath();
    }

    /** A path in the cache directory, unique to the URL, that keeps the URL's file name. */
    public String generateFilePath(String url) {
        // The hex of the URL's hash keeps two URLs that end in the same file name apart; for
        // example, hash 255 gives the prefix ff_ and hash -1 gives ffffffff_.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null)).getAbsolutePath();
    }

    public String getTempPath(String url) {
        // Derived from the same URL as the final path, with .part appended.
        return generateFilePath(url) + ".part";
    }

    public synchronized CacheItem getItem(String url) {
        // Looks up without creating, so asking about an unknown URL adds nothing and triggers no
        // trim.
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getFilePath(String url) {
        return getItem(url).fileName;
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /** The URL has a file held in the cache. */
    public synchronized boolean hasCachedFile(String url) {
        CacheItem item = items.get(url);
        // Checks only the entry, not whether the file is still on disk.
        return (item != null) && item.pinned && !item.fileName.isEmpty();
    }

    /** The URL is known to the map. */
    public synchronized boolean isDownloaded(String url) {
        // True once any setter has touched the URL, whatever its state or file; eviction makes it
        // false again.
        return items.containsKey(url);
    }

    public synchronized void setFilePath(String url, String path) {
        // Like every setter, goes through item(), so a first write for a URL creates its entry and
        // may evict an older one.
        item(url).fileName = path;
    }

    public synchronized void setPinned(String url, boolean pinned) {
        item(url).pinned = pinned;
    }

    public synchronized void setPosition(String url, int position) {
        item(url).position = position;
    }

    public synchronized void setSize(String url, int size) {
        item(url).size = size;
    }

    /**
     * Each half locks on its own; another thread can run between the size and the status update.
     */
    public void setSizeAndStatus(String url, int size, CacheItem.CacheState state) {
        setSize(url, size);
        setStatus(url, state);
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        // Only the write holds the lock; the listener below runs without it.
        synchronized (this) {
            item(url).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(url, state);
        }
    }

    /** Takes in the other map's entries, which replace this one's for the same URL. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then other. Shared URLs take other's CacheItem objects but keep their
        // place here, and new URLs go at the end; both maps then hold the same item objects.
        synchronized (other) {
            items.putAll(other.items);
        }
        // One trim after the whole merge cuts the result back to this map's capacity, oldest
        // first.
        trim();
    }

    /**
     * Unsynchronized: every caller holds this map's lock or owns a map no other thread has yet.
     */
    private CacheItem item(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            // The new entry is last in order, so trim reaches older unpinned entries first.
            trim();
        }
        return item;
    }

    private void trim() {
        // Stops once size is within capacity or every entry has been seen; with capacity 2 and
        // entries A (pinned), B, C, D, it removes B, then C, and keeps A and D.
        for (Iterator<Map.Entry<String, CacheItem>> entries = items.entrySet().iterator(); (items.size() > capacity) && entries.hasNext(); ) {
            Map.Entry<String, CacheItem> entry = entries.next();
            if (!entry.getValue().pinned) {
                // Removal through the iterator lets the map shrink during the walk without a
                // ConcurrentModificationException.
                entries.remove();
                String path = entry.getValue().fileName;
                // An entry with an empty path or a file that is gone is dropped without telling
                // the listener; a failed delete is reported with deleted false, and the entry is
                // still gone.
                if (!path.isEmpty() && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (deleteListener != null) {
                        deleteListener.onDeleted(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }

    /** Reads the index file of that name from the app's private files. */
    static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
        // Reads the whole file into memory first, since JSONArray parses complete text.
        try (InputStream in = context.openFileInput(fileName)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, n);
            }
            // Capacity comes from the service's default, not the file; entries past it are trimmed
            // while parsing, and their files are deleted.
            return fromJson(text.toString("UTF-8"), AudioCacheService.getDefaultCacheSize());
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(fileName + " is not a cache index", e);
        }
    }

    void writeTo(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name in the app's files directory.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(toJson().getBytes("UTF-8"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    synchronized String toJson() throws JSONException {
        JSONArray json = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // The state is written by enum name so fromJson can restore it with valueOf; entries
            // go out in map order, which the reader keeps.
            json.put(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName).put("size", item.size)
                    .put("pinned", item.pinned).put("position", item.position).put("state", item.state.name()));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text, int capacity) throws JSONException {
        // No delete listener, so files that trim removes during parsing are not reported.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        JSONArray json = new JSONArray(text);
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.getJSONObject(i);
            // A URL repeated in the array reuses its entry: the later object's fields win, and the
            // entry stays where the URL first appeared.
            CacheItem item = map.item(entry.getString("url"));
            item.fileName = entry.getString("fileName");
            item.size = entry.getInt("size");
            item.pinned = entry.getBoolean("pinned");
            item.position = entry.getInt("position");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        }
        return map;
    }
}
