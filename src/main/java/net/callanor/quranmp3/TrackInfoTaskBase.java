package net.callanor.quranmp3;

import android.os.AsyncTask;

/**
 * A background lookup of track info. doInBackground returns the metadata, or null on failure; the
 * result goes to the listener on the UI thread as (item, result or TrackMetadata.empty(), isError).
 * A cancelled task reports nothing, because whoever cancelled it has already closed the dialog.
 */
abstract class TrackInfoTaskBase<P> extends AsyncTask<P, Void, TrackMetadata> {
    final AudioCacheContract listener;

    TrackInfoTaskBase(AudioCacheContract listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        // Listeners of any other AudioCacheContract type get no result here.
        if (listener instanceof AudioCacheContract.AudioCacheContractBase) {
            AudioCacheContract.AudioCacheContractBase callback = (AudioCacheContract.AudioCacheContractBase) listener;
            // A null result becomes empty() with isError true, so listeners never get null
            // metadata.
            callback.onPostExecute(callback.getItem(), result != null ? result : TrackMetadata.empty(), result == null);
        }
    }
}
