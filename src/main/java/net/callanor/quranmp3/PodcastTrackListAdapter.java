package net.callanor.quranmp3;

import android.view.ContextMenu;

/**
 * Holds the listener interfaces of the podcast episode list (PlaybackEventSource is the adapter).
 */
public final class PodcastTrackListAdapter {

    /**
     * Holds only the nested interfaces, so it is never instantiated.
     */
    private PodcastTrackListAdapter() {
    }

    /** Told when a row is clicked. */
    public interface TrackItemListener {
        void openEpisode(int position);
    }

    /** Asked to fill a row's context menu on a long press. */
    public interface TrackContextMenuListener {
        void populateTrackMenu(ContextMenu menu, int position);
    }
}
