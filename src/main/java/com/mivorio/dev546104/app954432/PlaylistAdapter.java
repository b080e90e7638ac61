/*
 * Binds a Playlist to RecyclerView rows. Each row is the inflated row layout, cast to a TextView,
 * showing the track's title. The row at the playlist's current index also gets a play or pause
 * icon at its start when the playlist's playerState is Playing or Paused. Clicks and context-menu
 * requests on a row go to the two listeners with the row's adapter position, read when the event
 * happens. setPlaylist swaps the data and rebinds all rows, while getItem and getItemCount treat a
 * null playlist as having no rows.
 */
package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist, from the screen's row layout (a TextView): each track's title,
 * with a play or pause mark on the current track while it plays or is paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row as getAdapterPosition gives it at tap time.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds only the row view, and onBindViewHolder reaches the TextView through itemView.
     */
    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View row) {
            super(row);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Replaced by setPlaylist and may be null, which getItem and getItemCount treat as no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, so the marks of both the old and the new current track are redrawn.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null for a null playlist or for an index the playlist rejects, such as -1 from a row
        // that is no longer bound.
        return ((playlist != null) && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the layout's params resolve against it, but attachToRoot is
        // false because RecyclerView adds the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time, not captured here, because one holder is
                // reused for many positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        row.setText(playlist.getItem(position).title);
        // A drawable id of 0 clears the left drawable, so a recycled row that was the current one
        // loses its mark.
        int mark = 0;
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playerState == AudioService.PlaybackState.Playing) {
                mark = android.R.drawable.ic_media_play;
            }
            else if (playlist.playerState == AudioService.PlaybackState.Paused) {
                mark = android.R.drawable.ic_media_pause;
            }
        }
        row.setCompoundDrawablesWithIntrinsicBounds(mark, 0, 0, 0);
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }
}
