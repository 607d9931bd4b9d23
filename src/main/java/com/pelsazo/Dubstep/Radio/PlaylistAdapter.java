/*
 * Binds each playlist position to a row with title, description and player-state views, and passes
 * row taps and long presses to listeners the screen supplies. setPlaylist can swap the playlist at
 * any time and redraws every row. With no playlist the list is empty. Positions are read when the
 * event happens, through getAdapterPosition, so a row that is no longer bound reports -1.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist in a RecyclerView, one row per item, with the screen's own row layout. The row
 * of the current item is activated and shows the playlist's player state. A tap goes to
 * ItemClickListener, a long press opens the row's context menu through ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Lets the screen fill a row's context menu. The position is the row's adapter position at the
     * moment the menu opens.
     */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    /**
     * Holds a row's three text views so that binding needs no lookups. Every row layout passed to
     * the adapter needs views with all three ids, because binding calls them without null checks.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.audio_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.audio_row_description);
            stateView = (TextView) itemView.findViewById(R.id.audio_row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null. getItemCount then reports 0, so no row is bound while there is no playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is redrawn even when only one
        // item changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null for a missing playlist or for an index that isValidIndex rejects. Callers
        // such as onBindViewHolder and playTrack rely on that instead of catching exceptions.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, so the parent's layout params apply and RecyclerView
        // attaches the row itself.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time rather than captured at bind time, so it
                // stays right after items move. A row in transition gives -1, which the listener
                // has to ignore.
                itemClickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem can still return null here, so every field access below checks the item first.
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.descriptionView.setText(description);
        // An empty or null description removes the second line with GONE, so the row takes the
        // height of the title alone.
        holder.descriptionView.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);

        // The current row is marked; while the list is not stopped it also names the player state.
        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row layout's state list drawables highlight the current
        // row.
        holder.itemView.setActivated(current);
        // playlist needs no null check here. Without a playlist getItemCount is 0, so no row is
        // bound.
        AudioService.PlaybackState state = playlist.playerState;
        if (current && state != null && state != AudioService.PlaybackState.Stopped) {
            holder.stateView.setText(state.name());
            holder.stateView.setVisibility(View.VISIBLE);
        } else {
            holder.stateView.setVisibility(View.GONE);
        }
    }
}
