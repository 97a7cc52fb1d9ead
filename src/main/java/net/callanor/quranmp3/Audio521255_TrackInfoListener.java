/*
 * Listener for a track-info lookup on one item. On success it hands the metadata and item to the
 * activity's showTrackInfo. On failure it only records the URL in lastBadHtml, and only for result
 * codes -3 and -1.
 */
package net.callanor.quranmp3;

final class Audio521255_TrackInfoListener implements TrackInfoLoader.TrackListener {
  final Audio521255 outer;
  final AudioItem item;

  Audio521255_TrackInfoListener(Audio521255 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void onFailure(final String url, final int resultCode) {
    if (resultCode == -3 || resultCode == -1) {
      outer.lastBadHtml = url;
    }
  }

  @Override public final void onSuccess(final TrackMetadata metadata) {
    outer.showTrackInfo(item, metadata);
  }
}
