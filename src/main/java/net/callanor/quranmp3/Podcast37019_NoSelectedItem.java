package net.callanor.quranmp3;

import android.widget.Toast;

/**
 * Posted when Podcast37019 has no item to look up: closes the progress dialog (id 3) and says so.
 */
final class Podcast37019_NoSelectedItem implements Runnable {
    final Podcast37019 outer;

    Podcast37019_NoSelectedItem(Podcast37019 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        // Must run on the UI thread, since it removes a dialog and shows a toast.
        outer.removeDialog(Podcast37019.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
