package net.callanor.quranmp3;

/**
 * Told by an AudioCacheMap when the state of an entry changes.
 */
public interface CacheStatusListener {
    /**
     * uri is the track URL the entry is kept under, and status is its new state.
     */
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
