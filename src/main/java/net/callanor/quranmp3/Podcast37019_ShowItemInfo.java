package net.callanor.quranmp3;

/**
 * Posted when an asset of Podcast37019 cannot be opened: closes the progress dialog (id 3) and
 * shows the item's info without metadata.
 */
final class Podcast37019_ShowItemInfo implements Runnable {
    final Podcast37019 outer;
    final AudioItem item;

    Podcast37019_ShowItemInfo(Podcast37019 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void run() {
        outer.removeDialog(Podcast37019.DIALOG_TRACK_INFO_PROGRESS);
        // empty() is compared by identity elsewhere, so it marks the dialog as having no metadata.
        outer.showTrackInfoDialog(item, TrackMetadata.empty());
    }
}
