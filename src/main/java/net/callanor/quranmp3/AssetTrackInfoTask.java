package net.callanor.quranmp3;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Opens a bundled asset with MediaMetadataRetriever to check it can be read, then closes the
 * descriptor. Success gives TrackMetadata.empty() (the dialog shows the item's own fields); an
 * unreadable asset is an error.
 */
class AssetTrackInfoTask extends TrackInfoTaskBase<AssetFileDescriptor> {

    AssetTrackInfoTask(AudioCacheContract listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        // A missing descriptor gives null, the same result as an unreadable asset.
        if (fds == null || fds.length == 0 || fds[0] == null) {
            return null;
        }
        AssetFileDescriptor fd = fds[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor points into the APK file,
            // not at a file of its own.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackMetadata.empty();
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Released on every path, success included; the retriever only had to open the data.
            RemoteTrackInfoTask.release(retriever);
            AudioService.closeQuietly(fd);
        }
    }
}
