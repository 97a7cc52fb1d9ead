package net.callanor.quranmp3;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * The read side of the audio cache: saved play positions and cache states by track URL.
 * AudioCacheService implements it; the track-info tasks take it as their callback type through
 * AudioCacheContractBase.
 */
public interface AudioCacheContract {

    /** The saved play position in milliseconds, or a negative value when there is none. */
    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    /**
     * Callback of a track-info task. It holds the activity weakly, so a task that outlives its
     * activity does not keep it; getActivity() then returns null.
     */
    abstract static class AudioCacheContractBase implements AudioCacheContract {
        private final WeakReference<Activity> activityReference;
        private final AudioItem item;

        AudioCacheContractBase(Activity activity, AudioItem item) {
            // Only the activity is weak; the item is held strongly for the whole life of the task.
            this.activityReference = new WeakReference<>(activity);
            this.item = item;
        }

        Activity getActivity() {
            return activityReference.get();
        }

        AudioItem getItem() {
            return item;
        }

        /** Called on the UI thread when the task for audioItem has finished. */
        abstract void onPostExecute(AudioItem audioItem, TrackMetadata metadata, boolean isError);

        @Override
        public int getProgress(String uri) {
            // -1 reports no saved position: this callback keeps no cache of its own.
            return -1;
        }

        @Override
        public CacheItem.CacheState getStatus(String uri) {
            // NONE likewise reports every track as uncached.
            return CacheItem.CacheState.NONE;
        }
    }
}
