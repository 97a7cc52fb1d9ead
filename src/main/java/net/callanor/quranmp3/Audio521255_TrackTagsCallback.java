/*
 * Callback that closes the progress dialog and clears the track-info views. It fills the title and
 * description from the item and artist, album and year from the tags, then marks track info as
 * showing and opens the track-info dialog.
 */
package net.callanor.quranmp3;

final class Audio521255_TrackTagsCallback implements TrackCallback {
  final Audio521255 outer;
  final AudioItem item;

  Audio521255_TrackTagsCallback(Audio521255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackTags metadata) {
    outer.removeDialog(Audio521255.DIALOG_GETTING_TRACK_INFO);
    outer.dismissLoadingState();
    outer.clearTrackInfoViews();
    outer.trackInfoTitle = item.title;
    // With null tags, artist, album and year are set to empty strings, so the views show blanks
    // rather than stale values.
    if (metadata != null) {
      outer.trackInfoArtist = metadata.artist;
      outer.trackInfoAlbum = metadata.album;
      outer.trackInfoYear = metadata.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Shoutcast text is always blank on this path.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(Audio521255.DIALOG_TRACK_INFO);
  }
}
