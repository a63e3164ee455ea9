/*
 * Binds each Playlist track to a row view inflated from rowLayoutRes. A missing title is replaced
 * by a fallback text, and an empty description is hidden. Rows pass taps and context-menu creation
 * to the two listeners with the row's adapter position. setPlaylist swaps the list and redraws
 * every row, and a null playlist shows no rows.
 */
package com.dralerio.marshmellosong;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row a track of a Playlist: its title (bold for the current track) and its description. A
 * tap selects the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface RowSelectListener {
        void onListSelection(int position);
    }

    public interface RowContextMenuListener {
        void onContextMenu(ContextMenu menu, int position);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
            // updated, and the listener receives that value unchanged.
            selectListener.onListSelection(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onContextMenu(menu, getAdapterPosition());
        }
    }

    private final Context context;
    private final RowSelectListener selectListener;
    private final RowContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, RowSelectListener selectListener,
            RowContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.selectListener = selectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged redraws every row, including the bold marker on the current track.
        notifyDataSetChanged();
    }

    /**
     * Returns the track of row position, or null when there is none.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.itemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // getItem is null for a position past the end, so both texts fall back.
        String title = item != null ? item.title : null;
        String description = item != null ? item.description : null;

        holder.title.setText(TextUtils.isEmpty(title) ?
                context.getString(R.string.track_has_no_title) : title);
        // The bold marker follows the current index at bind time. After a track change, rows must
        // be rebound for the marker to move.
        holder.title.setTypeface(null,
                playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes up no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
    }
}
