/*
 * Keeps a reference to a playlist rather than a copy, and reads it each time a row is counted or
 * drawn. Row count comes from trackCount(), and each row's bold title, selection and state icon
 * come from the current index and playerState. Listeners get positions, not tracks, and map them
 * back through getItem().
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A row per track of a playlist, with the current track marked by its player state. A tap calls
 * onItemClick with the row's position; a long press opens the row's context menu, filled by
 * onCreateItemContextMenu, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Redraws every row, since the new list may differ in length and in its current track; changes
     * made in place to the held playlist show only after a notify call.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range, for example a stale
     * position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.trackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Needs a playlist; with none, getItemCount is 0 and no row is bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setSelected(current);
        // Only the current row can show an icon; every other row counts as Stopped and hides it.
        // Preparing shows the play arrow, like Playing.
        AudioService.State state = current ? playlist.playerState : AudioService.State.Stopped;
        if (state == AudioService.State.Playing || state == AudioService.State.Preparing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else if (state == AudioService.State.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space in the row.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            state = row.findViewById(R.id.row_state);
            // The position is read at tap time, so it follows moved rows; it can be NO_POSITION
            // (-1) while the data changes, and listeners must allow for that.
            row.setOnClickListener(v -> clickListener.onItemClick(getAdapterPosition()));
            row.setOnCreateContextMenuListener((menu, v, menuInfo) -> contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition()));
        }
    }
}
