/*
 * Adapts a Playlist to RecyclerView rows by list position, so rows keep the playlist's positions
 * even while it shuffles. setPlaylist and setCacheService swap the data sources and redraw every
 * row. Either source may be null: a null playlist gives no rows and a null cache gives no state
 * text. The click and long-press handlers pass the holder's current adapter position to the
 * listeners.
 */
package net.callanor.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;

/**
 * The episode list of Podcast37019. A row shows the title, the date (relative when it parses),
 * the duration, and a state: on the playlist's current track the live player state from
 * playlist.playerState, otherwise the cache state with the saved position. The cache may be null.
 * A click opens the episode; a long press builds the row's context menu.
 */
public class PlaybackEventSource extends RecyclerView.Adapter<PlaybackEventSource.ViewHolder> {

    /** Marker for screens that follow the player state; it has no methods. */
    public interface PlaybackStateListener {
    }

    /** Marker for screens that follow the play position; it has no methods. */
    public interface PlaybackPositionListener {
    }

    private final Context context;
    private final PodcastTrackListAdapter.TrackItemListener itemListener;
    private final PodcastTrackListAdapter.TrackContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist; null means an empty list.
     */
    private Playlist playlist;
    /**
     * Replaced by setCacheService; null hides the cache state on every row.
     */
    private AudioCacheContract cache;

    public PlaybackEventSource(Context context, PodcastTrackListAdapter.TrackItemListener itemListener,
                               PodcastTrackListAdapter.TrackContextMenuListener contextMenuListener,
                               Playlist playlist, AudioCacheContract cache) {
        this.context = context;
        this.itemListener = itemListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because a new playlist may differ entirely in size and
        // content.
        notifyDataSetChanged();
    }

    public void setCacheService(AudioCacheContract cache) {
        this.cache = cache;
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
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.podcast_list_row, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemListener != null) {
                    // getAdapterPosition can be NO_POSITION (-1) while the row is being removed;
                    // the listener receives it unchanged.
                    itemListener.openEpisode(holder.getAdapterPosition());
                }
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    // Reads the position when the menu is built, so a recycled row reports its
                    // current position.
                    contextMenuListener.populateTrackMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Blanks every field so a reused holder shows nothing left over from its previous row.
        if (item == null) {
            setText(holder.title, "");
            setText(holder.date, "");
            setText(holder.duration, "");
            setText(holder.state, "");
            return;
        }
        // An item without a title, or with an empty one, shows its url instead.
        setText(holder.title, item.title != null && !item.title.isEmpty() ? item.title : item.url);
        setText(holder.date, formatDate(item.date));
        // A duration of 0 or less leaves the field empty.
        setText(holder.duration, item.durationSeconds > 0 ? TimeFormat.formatDuration(item.durationSeconds) : "");
        setText(holder.state, stateText(item, position));
    }

    private CharSequence stateText(AudioItem item, int position) {
        // playlist is not null here, since getItem returned an item. The live state is shown only
        // on the current row and only while it is not Stopped; a stopped current row falls through
        // to the cache state like any other row.
        if (playlist.isCurrentIndex(position) && playlist.playerState != null
                && playlist.playerState != AudioService.PlayerState.Stopped) {
            return TrackListAdapter.playerStateLabel(context, playlist.playerState);
        }
        if (cache == null) {
            return "";
        }
        // Example: a cache label with a saved position gives the label, a space and the clock; an
        // empty label gives only the clock.
        StringBuilder text = new StringBuilder(cache.getStatus(item.url).getLabel(context));
        int progress = cache.getProgress(item.url);
        // 0 or less means no saved position, and then only the label is shown.
        if (progress > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(TimeFormat.formatClock(progress));
        }
        return text;
    }

    /** The date relative to now when it parses, else the raw text. */
    private static CharSequence formatDate(String date) {
        if (date == null || date.isEmpty()) {
            return "";
        }
        Date parsed = DateParser.parse(date);
        // A parsed date is shown relative to now, such as "3 days ago"; text that matches no
        // DateParser pattern is shown unchanged.
        return parsed != null ? DateUtils.getRelativeTimeSpanString(parsed.getTime()) : date;
    }

    private static void setText(TextView view, CharSequence text) {
        // A row layout missing one of the views leaves that holder field null, which is skipped
        // here.
        if (view != null) {
            view.setText(text);
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final TextView duration;
        final TextView state;

        ViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.track_row_title);
            date = (TextView) view.findViewById(R.id.track_row_date);
            duration = (TextView) view.findViewById(R.id.track_row_duration);
            state = (TextView) view.findViewById(R.id.track_row_state);
        }
    }
}
