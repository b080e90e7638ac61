package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A screen's list of tracks with its descriptive fields. Assets are named relative to its folder.
 * PlaylistLoader saves it to and reads it back from a private file; PlaylistExpander builds it
 * from a screen's resource arrays.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Where a playlist comes from: AUTOMATIC ones are built by the app from its resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** Why the playlist moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String folder;
    public String title;
    public String className;
    public String author;
    public String description;
    public String imageUrl;
    public String link;
    public String category;
    public String album;
    public String artist;
    public String genre;
    public String copyright;
    public String version;
    public String modified;
    public String bandwidth;
    public String playlistFormat;
    public String playlistType;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** How AudioService stands with this playlist, for the rows that show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    final List<AudioItem> items = new ArrayList<>();
    private int currentIndex;
    /** The play order while shuffling: order[n] is the index of the n-th track to play. */
    private int[] order;
    private final Random random = new Random();

    /**
     * A screen's playlist is expandable, built by its PlaylistManager and kept in its file, when
     * its arrays name a track that isn't an asset.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int filesId) {
        String[] types = context.getResources().getStringArray(trackTypesId);
        for (int i = 0; i < context.getResources().getStringArray(filesId).length; i++) {
            if (!AudioItem.Type.ASSET.name().equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The same object. */
    public boolean isIdentical(Playlist other) {
        return this == other;
    }

    /** The same screen's playlist: the same id and folder, whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && Objects.equals(id, other.id) && Objects.equals(folder, other.folder);
    }

    /** The same tracks in the same order. */
    public boolean hasSameItems(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(i).matches(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < size(); i++) {
            if (getItem(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < size(); i++) {
            if (getItem(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A current index that no track has any more becomes -1, no track. */
    public void checkConsistency() {
        if (!isValidIndex(currentIndex)) {
            currentIndex = -1;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Under shuffle, another track chosen starts a new round of the play order from it. */
    public void setCurrentIndex(int index) {
        boolean chosen = (index != currentIndex);
        currentIndex = index;
        if (chosen && (shuffleMode == ShuffleMode.SHUFFLE)) {
            shuffle();
        }
    }

    public AudioItem getCurrentItem() {
        return (currentIndex >= 0 && currentIndex < items.size()) ? items.get(currentIndex) : null;
    }

    /** Draws a new random play order that starts with the current track. */
    public void shuffle() {
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            int j = random.nextInt(i + 1);
            order[i] = order[j];
            order[j] = i;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == currentIndex) {
                order[position] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next track in play order. At the end, ALL_TRACKS starts over and the others
     * stay; a track that ends under ONE_TRACK is played again. False when it didn't move.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if ((reason == AdvanceReason.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track in play order; at the start only ALL_TRACKS goes round. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        if ((shuffleMode == ShuffleMode.SHUFFLE) && ((order == null) || (order.length != items.size()))) {
            shuffle();
        }
        int position = positionOf(currentIndex) + direction;
        if ((position < 0) || (position >= items.size())) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    // the round is over: the next one is drawn from the track where it stopped
                    shuffle();
                }
                return false;
            }
            position = (position + items.size()) % items.size();
        }
        currentIndex = (shuffleMode == ShuffleMode.SHUFFLE) ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int position = 0; position < order.length; position++) {
                if (order[position] == index) {
                    return position;
                }
            }
        }
        return index;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = putStrings(this, Playlist.class, new JSONObject());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("source", source.name());
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(putStrings(item, AudioItem.class, new JSONObject()).put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = readStrings(json, Playlist.class, new Playlist());
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = readStrings(track, AudioItem.class, new AudioItem());
            item.type = AudioItem.Type.valueOf(track.getString("type"));
            playlist.items.add(item);
        }
        return playlist;
    }

    /** Puts the public String fields that the given class declares, leaving out the null ones. */
    private static JSONObject putStrings(Object source, Class<?> type, JSONObject json) throws JSONException {
        try {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == String.class && Modifier.isPublic(field.getModifiers())) {
                    json.putOpt(field.getName(), field.get(source));
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static <T> T readStrings(JSONObject json, Class<?> type, T target) {
        try {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType() == String.class && Modifier.isPublic(field.getModifiers()) && json.has(field.getName())) {
                    field.set(target, json.optString(field.getName()));
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }

    /**
     * Saves a playlist to a private file with the time it was saved, and reads one back. Setting
     * state to CANCELLED from another thread stops a read.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject saved = new JSONObject(text.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
                playlist = fromJson(saved.getJSONObject("playlist"));
                finish(LoaderState.DONE);
            }
            catch (JSONException | IllegalArgumentException e) {
                finish(LoaderState.FAILED);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** The playlist that load read, or the one this loader was made to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject saved = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson());
                out.write(saved.toString().getBytes("UTF-8"));
                finish(LoaderState.DONE);
            }
            catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            }
            catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private synchronized void finish(LoaderState result) {
            LoaderState current;
            do {
                current = state;
                if (current == LoaderState.CANCELLED) {
                    return;
                }
            } while (!STATE.compareAndSet(this, current, result));
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist: its fields are set on it, then expand adds the tracks of a screen's four
     * resource arrays (files, titles, descriptions, track types) and build gives the playlist.
     * cancel, from another thread, stops an expansion.
     */
    public static class PlaylistExpander extends Playlist {
        private volatile PlaylistLoader.LoaderState expansion = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /** A playlist of the given screen. */
        public PlaylistExpander(Context owner) {
            this.className = owner.getClass().getName();
        }

        /** Adds the tracks of the screen's four resource arrays. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(trackTypesId));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            expansion = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.Type.valueOf(trackTypes[i].toUpperCase(Locale.US));
                items.add(item);
            }
            synchronized (this) {
                if (!isCancelled()) {
                    expansion = PlaylistLoader.LoaderState.DONE;
                }
            }
            return this;
        }

        public Playlist build() {
            try {
                return fromJson(toJson());
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        public synchronized void cancel() {
            expansion = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return expansion == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return expansion == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return expansion == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
