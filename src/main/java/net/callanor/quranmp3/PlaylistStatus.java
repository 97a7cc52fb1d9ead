package net.callanor.quranmp3;

/**
 * Progress of a playlist manager's last request. Stored by name in the manager's preferences and
 * sent by name in its broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus {
    /**
     * Order carries no meaning, since only the names are stored or sent.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
