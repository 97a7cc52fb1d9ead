package net.callanor.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Parses feed dates: RFC 822 with or without the weekday, or an ISO date (yyyy-MM-dd). */
public final class DateParser {
    private static final String[] PATTERNS = {
        "EEE, d MMM yyyy HH:mm:ss Z",
        "d MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd"
    };

    private DateParser() {
    }

    /**
     * The date, or null when the text matches none of the patterns. Never throws. A new
     * SimpleDateFormat is made per call because it is not thread-safe.
     */
    public static Date parse(String date) {
        if (date == null) {
            return null;
        }
        // Surrounding whitespace is dropped before any pattern is tried.
        String text = date.trim();
        for (String pattern : PATTERNS) {
            try {
                // The first pattern that parses wins. Locale.US keeps English day and month names
                // readable whatever the device language.
                return new SimpleDateFormat(pattern, Locale.US).parse(text);
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
