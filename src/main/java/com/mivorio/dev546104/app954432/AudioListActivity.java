/*
 * Lays out a screen whose rows are a playlist and whose context menu opens a track's info. On
 * create, the screen registers for its manager's broadcasts and asks it to load the playlist file.
 * A NOT_LOADED answer makes it expand the playlist from the screen's resource arrays instead, and
 * a LOADED or EXPANDED answer hands the manager's playlist to the adapter. Track info flows
 * through two dialogs: a progress dialog starts a metadata task, and the screen's helpers later
 * call showTrackInfo or post a fallback or failure runnable. trackInfoTask and trackInfoItem hold
 * the open request until it is answered or cancelled.
 */
package com.mivorio.dev546104.app954432;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The audio screens that show their playlist and the info of its tracks. The playlist comes from
 * the screen's PlaylistManager, loaded from its file or, when that is missing or stale, expanded
 * from the screen's resource arrays and saved. A track's context menu opens its info dialog, which
 * the screen's track-info helpers fill: tags of a file or an asset, figures of a live stream.
 */
public abstract class AudioListActivity extends MivorioActivity
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final String PACKAGE = "com.mivorio.dev546104.app954432.";
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000 = 86,400,000. It is passed as the loaded
     * playlist file's maximum age.
     */
    private static final long MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

    /**
     * Created on the main thread, so runnables posted here, such as the fallback and failure
     * helpers, run on the UI thread.
     */
    final Handler handler = new Handler();
    Playlist playlist;
    boolean showingTrackInfo;
    /**
     * A stream address whose status page last failed; requestTrackInfo compares a live item's uri
     * against it. It is volatile so that a value written from another thread is seen here.
     */
    volatile String lastBadHtml;
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    private AudioItem trackInfoItem;
    private MetadataTask<?, ?> trackInfoTask;
    private View trackInfoView;
    private RecyclerView recyclerView;

    /**
     * Each manager answer updates the list. PLAYLIST_NOT_LOADED does not end with
     * "PLAYLIST_LOADED", so the two suffix tests never both match.
     */
    private final BroadcastReceiver playlistManagerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            }
            else if (action.endsWith("PLAYLIST_LOADED") || action.endsWith("PLAYLIST_EXPANDED")) {
                // The playlist field is refreshed as well as the adapter, because the context menu
                // and track info read it.
                playlist = getManagerPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            }
        }
    };

    /** The screen's PlaylistManager and its current playlist. */
    protected abstract Class<?> getPlaylistManager();

    protected abstract Playlist getManagerPlaylist();

    protected abstract void setManagerPlaylist(Playlist playlist);

    /** The screen's track arrays: files, titles, descriptions and track types. */
    protected abstract int[] getTrackArrays();

    /** Where the screen's assets are. */
    protected abstract String getPlaylistFolder();

    /** The screen's track-info helpers. */
    protected abstract ListLookup.Callback newLookupCallback(AudioItem item);

    protected abstract TrackInfoListener newTrackInfoListener(AudioItem item);

    protected abstract Runnable newTrackInfoFallback(AudioItem item);

    protected abstract Runnable newTrackInfoFailure();

    /**
     * Per-screen names: for a subclass named Foo, actions and broadcasts start with the package
     * prefix followed by "Foo.PlaylistManager.".
     */
    private String managerPrefix() {
        return PACKAGE + getClass().getSimpleName() + ".PlaylistManager.";
    }

    /**
     * For Foo the playlist is saved as "Foo_playlist.json", so each screen keeps its own file.
     */
    private String playlistFile() {
        return getClass().getSimpleName() + "_playlist.json";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentReachabilityChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getTitle().toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The row layout is looked up by name from the lowercased class name, for example
        // audio_list_row_foo.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null,
                getResources().getIdentifier("audio_list_row_" + getClass().getSimpleName().toLowerCase(), "layout", getPackageName())));
        IntentFilter filter = new IntentFilter();
        // The category must match CATEGORY_DEFAULT, which the managers' broadcasts are expected to
        // carry, or the filter would not match them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        }
        // The receiver is registered before LOAD is started, so the answer to that request cannot
        // arrive unheard.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistManagerReceiver, filter);
        startService(new Intent(managerPrefix() + "action.LOAD", null, this, getPlaylistManager())
                .putExtra(EXTRA + "FILENAME", playlistFile()).putExtra(EXTRA + "MAX_AGE_MILLISECS", MAX_AGE_MILLIS));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistManagerReceiver);
        if (trackInfoTask != null) {
            // Cancelling here stops a pending metadata result from reaching a destroyed screen.
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    /** Builds the playlist from the screen's arrays through the manager, which then saves it. */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = getPlaylistFolder();
        // The manager is given an empty playlist with the assets folder set; the EXPAND request
        // then fills it from the arrays.
        setManagerPlaylist(expander.build());
        int[] arrays = getTrackArrays();
        // getTrackArrays must return at least four ids, in the order files, titles, descriptions
        // and track types. SAVE_AFTER_EXPANDING has the manager write the result to this screen's
        // playlist file.
        startService(new Intent(managerPrefix() + "action.EXPAND", null, this, getPlaylistManager())
                .putExtra(EXTRA + "FILES_RES_ID", arrays[0]).putExtra(EXTRA + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrays[2]).putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA + "FILENAME", playlistFile()).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /** A tap opens the track's context menu. */
    @Override
    public void onItemClick(int position) {
        // The row may not be laid out, for example when it is scrolled off screen; then the tap
        // does nothing.
        RecyclerView.ViewHolder row = recyclerView.findViewHolderForAdapterPosition(position);
        if (row != null) {
            row.itemView.showContextMenu();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            menu.setHeaderTitle(playlist.getItem(position).title);
            // The menu item's id is the row's position, which onContextItemSelected reads back.
            menu.add(0, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is checked again because the playlist may have been replaced while the menu
        // was open.
        if ((playlist == null) || !playlist.isValidIndex(item.getItemId())) {
            return super.onContextItemSelected(item);
        }
        trackInfoItem = playlist.getItem(item.getItemId());
        // The request itself starts in onPrepareDialog, which runs on every showing of the dialog,
        // while onCreateDialog runs only once per id until removeDialog.
        showDialog(DIALOG_TRACK_INFO_PROGRESS);
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The inflated view is kept so that updateTrackInfoViews and resetTrackInfoScroll can
            // reach it after the dialog is built.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        }
        if (id == DIALOG_TRACK_INFO_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    clearTrackInfoRequest();
                    // Removing the dialog lets the next request build a fresh one instead of
                    // reusing this cancelled one.
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            updateTrackInfoViews();
        }
        else if ((id == DIALOG_TRACK_INFO_PROGRESS) && (trackInfoItem != null)) {
            // Without a selected item, for example after the request was cleared, no task is
            // started.
            requestTrackInfo(trackInfoItem);
        }
    }

    /**
     * Starts the task for the track's info. A stream whose status page failed last time shows its
     * basic info at once; an asset that can't be opened tells of the failure.
     */
    private void requestTrackInfo(AudioItem item) {
        if (item.type.isLive()) {
            if (item.uri.equals(lastBadHtml)) {
                // A stream whose page failed before skips the lookup; the fallback is posted
                // rather than run, so it runs after dialog preparation ends.
                handler.post(newTrackInfoFallback(item));
                return;
            }
            ListLookup lookup = new ListLookup(newLookupCallback(item));
            // Every task is stored in trackInfoTask so that cancelling the progress dialog or
            // destroying the screen can stop it.
            trackInfoTask = lookup;
            lookup.execute(item.uri);
        }
        else if (item.isAsset()) {
            try {
                String folder = playlist.folder;
                // With folder "songs" and uri "a.mp3" the asset path is "songs/a.mp3"; a null or
                // empty folder uses the uri alone.
                AssetFileDescriptor asset = getAssets().openFd(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
                AssetMetadataTask task = new AssetMetadataTask(newTrackInfoListener(item));
                trackInfoTask = task;
                task.execute(asset);
            }
            catch (IOException e) {
                // The request is cleared before the failure runnable is posted, so a later request
                // starts from a clean state.
                clearTrackInfoRequest();
                handler.post(newTrackInfoFailure());
            }
        }
        else {
            // FILE and URL items both go here, with their uri as path or address.
            FileMetadataTask task = new FileMetadataTask(newTrackInfoListener(item));
            trackInfoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a stream's figures, or only the item's title and description without them. */
    void showTrackInfo(AudioItem item, LookupResult result) {
        // The progress dialog is removed, not dismissed, so that the next request recreates it and
        // runs onPrepareDialog again.
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
        clearTrackInfoRequest();
        String nl = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // A null result or the shared empty result leaves only the item's title and description.
        if ((result != null) && (result != LookupResult.empty())) {
            if (result.getSongTitle().length() > 0) {
                // A stream named "Radio" playing "Song" gets the title "Radio", a blank line, then
                // "Song".
                trackInfoTitle = item.title + nl + nl + result.getSongTitle();
            }
            // A status of zero reads as offline and any other value as online. The five figures
            // are joined one per line into the shoutcast text.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        // A stream has no tags, so earlier artist, album and year texts are cleared and their rows
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // This call refreshes a dialog that was already built; for a first showing,
        // onPrepareDialog fills the views.
        updateTrackInfoViews();
        showingTrackInfo = true;
        resetTrackInfoScroll();
        showDialog(DIALOG_TRACK_INFO);
    }

    /** The request is answered: its task and item are let go. */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** Shows the track info texts in the dialog, hiding each empty one with its heading. */
    void updateTrackInfoViews() {
        if (trackInfoView == null) {
            return;
        }
        ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
        // texts and views are parallel: entry i of texts fills the third id of views[i], and its
        // heading and line share its visibility.
        String[] texts = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[][] views = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < texts.length; i++) {
            // A null or empty text hides its heading, line and text with GONE, so the rows close
            // up.
            boolean shown = (texts[i] != null) && (texts[i].length() > 0);
            for (int view : views[i]) {
                trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) trackInfoView.findViewById(views[i][2])).setText(texts[i]);
        }
    }

    /** A new track's info is shown from its top. */
    void resetTrackInfoScroll() {
        // Without this, a dialog reused for another track would open at the scroll position of the
        // last one.
        if (trackInfoView != null) {
            trackInfoView.scrollTo(0, 0);
        }
    }
}
