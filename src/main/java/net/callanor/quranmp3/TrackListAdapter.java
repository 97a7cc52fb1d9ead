/*
 * Binds a Playlist to RecyclerView rows. The adapter only reads the playlist, and setPlaylist
 * swaps it and redraws every row. Listeners are attached once per row in onCreateViewHolder and
 * ask the holder for its adapter position when the event fires, so recycled or moved rows report
 * their current position.
 */
package net.callanor.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list of Audio521255. Each row shows the title, and on the playlist's current track
 * the player state the service wrote into playlist.playerState. A click selects the track; a long
 * press builds the row's context menu through the TrackContextMenuListener, whose item clicks
 * reach the activity's onContextItemSelected.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.ViewHolder> {

    public interface TrackItemListener {
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackItemListener itemListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows and getItem returns null.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, TrackItemListener itemListener,
                            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because nothing records which entries changed.
        notifyDataSetChanged();
    }

    /** The item at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    // The position can be RecyclerView.NO_POSITION (-1) while the adapter is
                    // updating; it is passed on unchanged.
                    itemListener.onTrackSelected(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A row without a title shows the url; with no item at all the title stays null, which
        // empties the text.
        AudioItem item = getItem(position);
        String title = item != null ? item.title : null;
        if ((title == null || title.isEmpty()) && item != null) {
            title = item.url;
        }
        // Both views are optional, so a row layout may leave out the state text.
        if (holder.title != null) {
            holder.title.setText(title);
        }
        if (holder.state != null) {
            // Only the current track shows a state; every other row is set to "" explicitly,
            // because recycled views keep their old text.
            holder.state.setText(playlist != null && playlist.isCurrentIndex(position)
                    ? playerStateLabel(context, playlist.playerState) : "");
        }
    }

    /** The row text for a player state: buffering, playing or paused; "" when stopped. */
    static CharSequence playerStateLabel(Context context, AudioService.PlayerState state) {
        if (state == AudioService.PlayerState.Preparing) {
            return context.getText(R.string.buffering);
        } else if (state == AudioService.PlayerState.Playing) {
            return context.getText(R.string.status_playing);
        } else if (state == AudioService.PlayerState.Paused) {
            return context.getText(R.string.status_paused);
        }
        // Any other state, null included, gives an empty label.
        return "";
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            // findViewById returns null when the layout lacks the id, which onBindViewHolder
            // checks before setting text.
            title = (TextView) view.findViewById(R.id.track_row_title);
            state = (TextView) view.findViewById(R.id.track_row_state);
        }
    }
}
