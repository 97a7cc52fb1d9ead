package net.callanor.quranmp3;

/**
 * Receives the tags read from an audio file; tags is null when there are none.
 */
interface TrackCallback {
    /**
     * A null argument is an expected result, not an error.
     */
    void onTrackInfo(TrackTags tags);
}
