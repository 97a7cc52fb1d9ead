/*
 * Runnable that closes the progress dialog and fills the track-info fields from the item's title
 * and description alone. It blanks artist, album, year and shoutcast, then refreshes the views and
 * shows the track-info dialog.
 */
package net.callanor.quranmp3;

final class Audio521255_ShowItemInfo implements Runnable {
  final Audio521255 outer;
  final AudioItem item;

  Audio521255_ShowItemInfo(Audio521255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void run() {
    outer.removeDialog(Audio521255.DIALOG_GETTING_TRACK_INFO);
    outer.dismissLoadingState();
    outer.clearTrackInfoViews();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    // Set before showDialog so the flag is true while the dialog is up.
    outer.showingTrackInfo = true;
    outer.showDialog(Audio521255.DIALOG_TRACK_INFO);
  }
}
