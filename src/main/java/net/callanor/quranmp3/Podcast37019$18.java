package net.callanor.quranmp3;

import android.widget.Toast;

/**
 * Posted when Podcast37019 has no item to look up: closes the progress dialog (id 3) and says so.
 */
final class Podcast37019$18 implements Runnable {
    final Podcast37019 outer;

    Podcast37019$18(Podcast37019 outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
    }
}
