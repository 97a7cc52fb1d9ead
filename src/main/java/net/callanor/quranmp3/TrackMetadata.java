package net.callanor.quranmp3;

/**
 * The status of a Shoutcast (v1) live stream, as its 7.html page gives it:
 * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
 * empty() is one shared instance that callers compare by identity as "no metadata".
 */
final class TrackMetadata {
    /**
     * Callers compare against this instance by identity, so an equal new instance would not count
     * as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 when the source is connected (the stream is online), 0 otherwise. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** kbps */
    final int bitrate;
    private final String songTitle;

    TrackMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // Null becomes "" so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The current song title; "" when unknown, never null. */
    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a 7.html page (or just its body text). The song title is everything after the sixth
     * comma, so it may contain commas.
     *
     * @throws IllegalArgumentException when the text is not seven comma-separated fields whose
     *                                  first six are integers
     */
    static TrackMetadata parse(String page) {
        if (page == null) {
            throw new IllegalArgumentException("No status page");
        }
        String text = page;
        // The lower-cased copy is used only to find tags, and the text is cut from the original,
        // so the title keeps its case.
        String lower = page.toLowerCase(java.util.Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            // start is -1 when "<body" has no '>', and the text is then taken from index 0.
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            // e.g. "<html><body>3,1,5,32,2,128,Song</body></html>" keeps "3,1,5,32,2,128,Song".
            text = page.substring(start + 1, end >= 0 ? end : page.length());
        }
        // Removes any remaining tags, then the outer whitespace.
        text = text.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title, e.g. "3,1,5,32,2,128,A, B" gives the title "A,
        // B".
        String[] fields = text.split(",", 7);
        if (fields.length != 7) {
            throw new IllegalArgumentException("Not a status page: " + text);
        }
        int[] numbers = new int[6];
        for (int i = 0; i < 6; i++) {
            try {
                // Trimmed, so spaces after the commas are accepted.
                numbers[i] = Integer.parseInt(fields[i].trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Not a status page: " + text, e);
            }
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
                fields[6].trim());
    }
}
