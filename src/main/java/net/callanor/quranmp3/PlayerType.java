package net.callanor.quranmp3;

/**
 * How a remote track is played: streamed as it downloads, or downloaded to the cache first. Stored
 * by name under the "DEFAULT_PLAY_MODE" preference.
 */
public enum PlayerType {
    /**
     * The names are stored in preferences, so renaming a constant loses the saved choice.
     */
    STREAM,
    DOWNLOAD
}
