package net.callanor.quranmp3;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache state of a track URL, its saved play position and the
 * downloaded file. Instances handed out by the map are copies, so reading one never races with
 * later changes to the map.
 */
public class CacheItem {

    /**
     * The cache or play state of a track. The constant names are broadcast and parsed back with
     * valueOf, so they must not change.
     */
    public enum CacheState {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int labelResId;

        CacheState(int labelResId) {
            this.labelResId = labelResId;
        }

        /** The text shown for this state; NONE gives an empty text. */
        public CharSequence getLabel(Context context) {
            return context.getText(labelResId);
        }
    }

    /** The track URL this entry is kept under. */
    public final String url;
    public CacheState state = CacheState.NONE;
    /** Play position in milliseconds, -1 when none is saved. */
    public int progress = -1;
    /** True once the file is downloaded and recorded. */
    public boolean merged;
    /** The downloaded file, relative to the cache directory (absolute if it lies elsewhere); "" if none. */
    public String fileName = "";

    CacheItem(String url) {
        // A null url is kept as "", so url is never null.
        this.url = url != null ? url : "";
    }

    /** An entry for no track: NONE, no progress, no file. */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    /** A copy that does not follow later changes of this entry. */
    CacheItem copy() {
        // Goes through the constructor, so a copy's url is never null either. Every field is a
        // primitive, an enum or a String, so copying field by field shares nothing mutable.
        CacheItem item = new CacheItem(url);
        item.state = state;
        item.progress = progress;
        item.merged = merged;
        item.fileName = fileName;
        return item;
    }
}
