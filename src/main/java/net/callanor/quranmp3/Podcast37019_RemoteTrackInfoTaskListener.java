package net.callanor.quranmp3;

/**
 * Receives the AssetTrackInfoTask or RemoteTrackInfoTask result for a file of Podcast37019. The
 * dialog opens with the item's own info; on error without metadata.
 */
final class Podcast37019_RemoteTrackInfoTaskListener extends AudioCacheContract.AudioCacheContractBase {

    Podcast37019_RemoteTrackInfoTaskListener(Podcast37019 outer, AudioItem item) {
        super(outer, item);
    }

    @Override
    void onPostExecute(AudioItem audioItem, TrackMetadata metadata, boolean isError) {
        // With no activity the screen is gone, so the result is dropped and no dialog opens.
        Podcast37019 activity = (Podcast37019) getActivity();
        if (activity != null) {
            activity.showTrackInfoDialog(audioItem, isError ? TrackMetadata.empty() : metadata);
        }
    }
}
