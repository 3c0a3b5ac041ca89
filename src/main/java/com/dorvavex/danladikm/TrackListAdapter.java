/*
 * Shows the playlist's tracks as rows in a RecyclerView. Each row is a TextView whose text is the
 * track title and whose bold and selected state mark the playlist's current index. Taps and
 * long-press menus are forwarded to the two listeners with the row's position, and setPlaylist
 * swaps the data and redraws every row.
 */
package com.dorvavex.danladikm;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of the track list: each track's title, the current track in bold. */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int trackIndex);
    }

    public interface TrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final TrackSelectListener selectListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; the list then has no rows, so onBindViewHolder is never asked for one.
     */
    Playlist playlist;

    public TrackListAdapter(Context context, TrackSelectListener selectListener,
                            TrackMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, as the old and new playlists aren't compared.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getTrackCount() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches it itself.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context)
                .inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not when the holder is made, because a
                // holder is reused for other rows.
                selectListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        // A long press opens this menu; the activity gets the chosen item.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // The row layout's root must be a TextView.
        TextView row = (TextView) holder.itemView;
        AudioItem item = playlist.getItem(position);
        row.setText(item.title);
        boolean current = playlist.isCurrentIndex(position);
        // A null typeface keeps the default family and only switches the style.
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setSelected(current);
    }
}
