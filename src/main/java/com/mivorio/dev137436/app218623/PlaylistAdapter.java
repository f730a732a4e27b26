/*
 * Binds a Playlist to RecyclerView rows inflated from a layout the caller chooses. Each row gets
 * its AudioItem's title and description, and the row at the playlist's current index is marked
 * activated with a play or pause icon. Tap and long-press listeners are attached once per holder,
 * and when fired they pass the holder's position at that moment to the two listener interfaces.
 * setPlaylist can swap the playlist, which rebinds every row; a null playlist shows zero rows.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of a screen's playlist: a tap plays the row, a long press opens its context menu, and the
 * current row shows the play state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of the tapped row.
     */
    public interface OnPlaylistItemClickListener {
        void onItemClick(int position);
    }

    public interface OnPlaylistItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Looks up the three child views by id once, so binding does not search the row again; the row
     * layout must contain state_icon, title and description.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final ImageView stateIcon;
        final TextView title;
        final TextView description;

        RowHolder(View view) {
            super(view);
            stateIcon = (ImageView) view.findViewById(R.id.state_icon);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final LayoutInflater inflater;
    private final OnPlaylistItemClickListener clickListener;
    private final OnPlaylistItemContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; getItemCount treats null as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnPlaylistItemClickListener clickListener,
                           OnPlaylistItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, since a new list can differ in size, order and current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached here, once per holder, rather than on each bind; they read
        // getAdapterPosition when they fire, so a recycled or moved row reports its current
        // position and not the one it was created at.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = position == playlist.getCurrentIndex();
        // Set on every bind so a recycled row loses an old highlight, and state-list drawables in
        // the row layout can mark the current entry.
        holder.itemView.setActivated(current);
        // The current row shows play while playing, pause while paused, nothing otherwise.
        int icon = 0;
        if (current && playlist.playbackState == AudioService.PlaybackState.Playing) {
            icon = android.R.drawable.ic_media_play;
        } else if (current && playlist.playbackState == AudioService.PlaybackState.Paused) {
            icon = android.R.drawable.ic_media_pause;
        }
        // Resource 0 clears the image. Example: with current index 2 and state Paused, row 2 gets
        // ic_media_pause and every other row gets 0.
        holder.stateIcon.setImageResource(icon);
    }
}
