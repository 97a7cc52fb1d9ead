package net.callanor.quranmp3;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Opens a remote (http) or device file with MediaMetadataRetriever to check it can be read. The
 * dialog shows the item's own fields, so success gives TrackMetadata.empty(); a file that cannot
 * be opened is an error.
 */
class RemoteTrackInfoTask extends TrackInfoTaskBase<String> {

    RemoteTrackInfoTask(AudioCacheContract listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // A missing url is a failure, and the listener then gets empty() with isError true.
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return null;
        }
        String url = urls[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isHttpUrl(url)) {
                // Http urls use the form that takes a header map, and device paths use the
                // single-argument form.
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            // Opening is the whole check and no tags are read, so success always gives empty().
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the native retriever is always freed.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        // A failure to release is ignored, and the result already chosen stands.
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing left to free
        } catch (RuntimeException e) {
            // nothing left to free
        }
    }
}
