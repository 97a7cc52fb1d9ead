package net.callanor.quranmp3;

/**
 * The tags of an audio file. A missing tag is null.
 */
final class TrackTags {
    String artist;
    String album;
    /**
     * A string like the other tags, so an absent year can stay null.
     */
    String year;
}
