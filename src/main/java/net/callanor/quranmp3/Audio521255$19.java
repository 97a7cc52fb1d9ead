package net.callanor.quranmp3;

import android.widget.Toast;

/**
 * Replaces dialog 3 with a long toast when track info cannot be obtained.
 */
final class Audio521255$19 implements Runnable {
  final Audio521255 outer;

  Audio521255$19(Audio521255 outer) {
    this.outer = outer;
  }

  @Override public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
