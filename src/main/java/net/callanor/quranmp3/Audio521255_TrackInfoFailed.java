/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package net.callanor.quranmp3;

import android.widget.Toast;

final class Audio521255_TrackInfoFailed implements Runnable {
  final Audio521255 outer;

  Audio521255_TrackInfoFailed(Audio521255 outer) {
    this.outer = outer;
  }

  @Override public final void run() {
    outer.removeDialog(Audio521255.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
