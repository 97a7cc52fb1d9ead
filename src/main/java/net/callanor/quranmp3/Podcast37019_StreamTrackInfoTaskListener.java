package net.callanor.quranmp3;

/**
 * Receives the StreamTrackInfoTask result for a live stream of Podcast37019. A failed status page
 * marks the stream url as bad, so the next request skips the network; the dialog opens either way.
 */
final class Podcast37019_StreamTrackInfoTaskListener extends AudioCacheContract.AudioCacheContractBase {

    Podcast37019_StreamTrackInfoTaskListener(Podcast37019 outer, AudioItem item) {
        super(outer, item);
    }

    @Override
    void onPostExecute(AudioItem audioItem, TrackMetadata metadata, boolean isError) {
        Podcast37019 activity = (Podcast37019) getActivity();
        // When the activity is gone nothing is recorded, so that url is tried again next time.
        if (activity != null) {
            if (!isError) {
                activity.showTrackInfoDialog(audioItem, metadata);
            } else {
                // lastBadHtml holds one url only, so a later failure on another stream replaces
                // it.
                activity.lastBadHtml = audioItem.url;
                activity.showTrackInfoDialog(audioItem, TrackMetadata.empty());
            }
        }
    }
}
