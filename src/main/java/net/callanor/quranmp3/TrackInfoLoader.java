package net.callanor.quranmp3;

/**
 * Holder of the track-info listener interface (used by Audio521255_TrackInfoListener).
 */
final class TrackInfoLoader {

    /**
     * Only the nested interface is used, so the holder is never instantiated.
     */
    private TrackInfoLoader() {
    }

    /**
     * Result of a track-info lookup. On failure, text is the stream url that failed (result codes
     * -1 and -3 mark a bad status page).
     */
    interface TrackListener {
        /**
         * text is a url here, not a message meant for display.
         */
        void onFailure(String text, int resultCode);

        void onSuccess(TrackMetadata metadata);
    }
}
