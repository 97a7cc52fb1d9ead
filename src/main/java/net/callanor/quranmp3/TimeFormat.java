package net.callanor.quranmp3;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/** Clock text for player times (m:ss, h:mm:ss past an hour) and readable download sizes. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** Clock text of a time in milliseconds; 0 gives "0:00". */
    public static String formatClock(int millis) {
        // Truncates, e.g. 59999 ms gives "0:59".
        return formatDuration(millis / 1000);
    }

    /** Clock text of a time in seconds; negative values count as 0. */
    public static String formatDuration(int seconds) {
        int total = Math.max(seconds, 0);
        // e.g. 3725 s is 1 h, 2 min, 5 s, shown as "1:02:05". 125 s gives "2:05".
        int hours = total / 3600;
        int minutes = (total / 60) % 60;
        int secs = total % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device language.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    /** {@code fmt} filled with the readable sizes of {@code doneBytes} and {@code totalBytes}. */
    public static String formatByteRange(Context context, long doneBytes, long totalBytes, String fmt) {
        // fmt must take two %s in order: the done size, then the total.
        return String.format(fmt, Formatter.formatFileSize(context, doneBytes),
            Formatter.formatFileSize(context, totalBytes));
    }

    /** {@code fmt} filled with the readable size of {@code bytes}. */
    public static String formatBytes(Context context, long bytes, String fmt) {
        return String.format(fmt, Formatter.formatFileSize(context, bytes));
    }

    /**
     * Byte count in KiB for a progress bar. One fixed divisor keeps the ratio of two counts; the
     * result is clamped to 0..Integer.MAX_VALUE.
     */
    public static int scaleBytes(long bytes) {
        // e.g. 1536 bytes gives 1, and negative counts give 0.
        return (int) Math.max(0, Math.min(bytes / 1024, Integer.MAX_VALUE));
    }
}
