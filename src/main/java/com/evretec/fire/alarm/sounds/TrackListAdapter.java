/*
 * Binds a Playlist to a RecyclerView. getItemCount and onBindViewHolder read tracks by position,
 * each holder forwards taps and context-menu requests to the two listeners with its adapter
 * position, and setPlaylist swaps the data and redraws every row. The bold row follows
 * playlist.currentIndex() only when rows are rebound, so a change of current track shows after
 * setPlaylist or another notify call.
 */
package com.evretec.fire.alarm.sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of the playlist, showing its title; the current track's row is bold. A tap
 * selects the track and a long press opens the track's context menu, which the row's window (the
 * activity's) shows, so its picks reach the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {
    public interface TrackClickListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * Not final so setPlaylist can replace it; every count, lookup and bind reads through this
     * field.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackClickListener clickListener,
                            TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /** The AudioItem at that position, or null when there is none. */
    public Object getItem(int position) {
        return playlist.getTrack(position);
    }

    @Override
    public int getItemCount() {
        return playlist.size();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a TextView, otherwise the cast throws when the first row
        // is created.
        return new TrackViewHolder((TextView) inflater.inflate(R.layout.audio_track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.titleView.setText(playlist.getTrack(position).title);
        // Both branches set the typeface, because a recycled holder may still be bold from the
        // position it showed before.
        holder.titleView.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(TextView titleView) {
            super(titleView);
            this.titleView = titleView;
            titleView.setOnClickListener(this);
            // Makes the row long-clickable; the long press asks the window for a context menu.
            titleView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the row is being
            // removed or before layout, and the listener receives that value as is.
            clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Only fills the menu; the chosen item is handled by the activity, not by this
            // adapter.
            menuListener.populateTrackMenu(menu, getAdapterPosition());
        }
    }
}
