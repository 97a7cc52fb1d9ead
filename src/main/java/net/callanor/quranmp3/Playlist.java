package net.callanor.quranmp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * An ordered list of tracks with a cursor (the current index), a repeat mode and a shuffle mode.
 * Positions never change: shuffling only changes the play order used to step to the next track, so
 * list rows and context-menu ids stay valid. Playlists are shared as plain objects between the
 * activities, the playlist managers and AudioService; PlaylistBuilder makes them and PlaylistFile
 * stores them as JSON in app-private storage.
 */
public class Playlist {
    private static final String TAG = "Playlist";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** MANUAL keeps the order of the resource arrays and feeds. */
    public enum SortOrder { MANUAL }

    /** MANUAL is the user pressing next; AUTOMATIC is the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** Shared random source for shuffling, made by prepare(). */
    private static Random random;

    /**
     * Builder settings by playlist id, filled by build(). The managers expand a playlist with a new
     * PlaylistBuilder(id, name) and copy only its metadata, so that constructor takes the rest from
     * here.
     */
    private static final Map<String, Settings> SETTINGS = new ConcurrentHashMap<>();

    public final String id;
    public final String name;
    /** Asset sub-folder; "" is the assets root. */
    public final String folder;
    /** Class name of the activity that lists this playlist. */
    public final String className;
    /** Class name of the activity that shows one item (the builder's detailActivityClassName). */
    public final String activityName;
    /**
     * Activities whose class name contains this may adopt the playlist from the service. Never
     * null or empty: it is the className, or, with no class name, a text with a '/' that no class
     * name contains.
     */
    public final String activityPrefix;
    public final String description;
    public final String artist;
    public final String coverArt;
    public final String category;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The service's player state for this list; the list rows show it. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /** When the tracks were fetched (or built); PlaylistFile ages the saved file by it. */
    private final long expandedAtMillis;
    /**
     * volatile because the service and UI threads read it without a lock. The moves read it once
     * into a local, so one call sees one value.
     */
    private volatile int currentIndex = -1;
    /** Positions in play order while shuffling; null until the first shuffle. */
    private int[] order;

    private Playlist(String id, String name, String folder, String className, String activityName,
                     String description, String artist, String coverArt, String category,
                     List<AudioItem> items, long expandedAtMillis) {
        this.id = id;
        this.name = name;
        this.folder = folder != null ? folder : "";
        this.className = className;
        this.activityName = activityName;
        // With no className it falls back to "/" + id, for example "/x" for id "x". No class name
        // contains a '/', so no activity matches it.
        this.activityPrefix = className != null && !className.isEmpty() ? className : "/" + id;
        this.description = description;
        this.artist = artist;
        this.coverArt = coverArt;
        this.category = category;
        // Copied, so later changes to the builder's list don't reach the playlist. It is
        // unmodifiable, so positions never change.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.expandedAtMillis = expandedAtMillis;
    }

    /**
     * Makes the shared random source used by shuffle(). Callers run it before comparing a new list
     * with the service's queue; shuffle() runs it too.
     */
    public static synchronized void prepare() {
        // Made once per process and shared by every list.
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True if an entry of the arrays must be fetched to find its tracks (a remote playlist or a
     * podcast feed). Such lists go through the playlist manager; the others are built at once.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < files.length; i++) {
            AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i), files[i]);
            if (type == AudioItem.TrackType.PLAYLIST || type == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    private static String entry(String[] array, int index) {
        // A parallel array shorter than files gives null for its missing entries instead of
        // throwing.
        return array != null && index >= 0 && index < array.length ? array[index] : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at a list position, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index clears the current track. */
    public void setCurrentIndex(int index) {
        // Anything out of range, such as -5 or size(), becomes -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index >= 0 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The url of the item at a position, or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** The first position holding the same item by value, or -1. */
    public int indexOf(AudioItem item) {
        if (item != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).isSameItem(item)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The first position whose url is the given one, or -1. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).url)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same id; false for null. */
    public boolean hasSameId(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    /** This exact object. */
    public boolean isSameAs(Object other) {
        return this == other;
    }

    /** True if both lists step through their positions in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // Compares without shuffling. A SHUFFLE list that has no order yet counts as list order.
        return Arrays.equals(playOrder(false), other.playOrder(false));
    }

    /**
     * Makes a new random play order. The current track, if any, comes first, so each other track
     * follows it once before the order ends.
     */
    public synchronized void shuffle() {
        prepare();
        int size = items.size();
        int[] newOrder = identity(size);
        // Fisher–Yates swap: every permutation is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        int current = currentIndex;
        if (isValidIndex(current)) {
            // Swaps the current track to the front. With order [2,0,1] and current 1, the result
            // is [1,0,2].
            int position = positionOf(newOrder, current);
            newOrder[position] = newOrder[0];
            newOrder[0] = current;
        }
        order = newOrder;
    }

    private static int[] identity(int size) {
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = i;
        }
        return result;
    }

    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Positions in play order: the shuffled order in SHUFFLE mode (made on first need), else the
     * list order.
     */
    private synchronized int[] playOrder(boolean shuffleIfNeeded) {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size()) {
                if (!shuffleIfNeeded) {
                    // A caller that may not shuffle gets list order in place of a missing shuffle.
                    return identity(items.size());
                }
                shuffle();
            }
            // A clone, so callers can't change the stored order.
            return order.clone();
        }
        return identity(items.size());
    }

    private boolean wraps() {
        // ONE_TRACK counts as wrapping, which MANUAL steps and previousIndex use.
        return repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK;
    }

    /**
     * The index that follows the current one in play order, or -1 for none. ONE_TRACK repeats the
     * current track on AUTOMATIC advance; on MANUAL it steps on and wraps like ALL_TRACKS. OFF gives
     * -1 after the last track. With no current track it is the first in play order.
     */
    public int nextIndex(AdvanceType advanceType) {
        // This may shuffle now when SHUFFLE has no order yet.
        int[] playOrder = playOrder(true);
        if (playOrder.length == 0) {
            return -1;
        }
        // Read once, so a concurrent setCurrentIndex cannot change it halfway through.
        int current = currentIndex;
        if (!isValidIndex(current)) {
            return playOrder[0];
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        // With play order [1,0,2] and current 0, position is 2 and the next index is 2. After 2 it
        // wraps to 1, or gives -1 under OFF.
        int position = positionOf(playOrder, current) + 1;
        if (position < playOrder.length) {
            return playOrder[position];
        }
        return wraps() ? playOrder[0] : -1;
    }

    /** The index before the current one in play order, or -1 for none. */
    private int previousIndex() {
        int[] playOrder = playOrder(true);
        if (playOrder.length == 0) {
            return -1;
        }
        int current = currentIndex;
        if (!isValidIndex(current)) {
            return playOrder[0];
        }
        int position = positionOf(playOrder, current) - 1;
        if (position >= 0) {
            return playOrder[position];
        }
        // Before the first track it wraps to the last. There is no AUTOMATIC case here, so
        // ONE_TRACK steps back like ALL_TRACKS.
        return wraps() ? playOrder[playOrder.length - 1] : -1;
    }

    /** Moves the cursor to nextIndex; stays put when there is none. */
    public void moveToNext(AdvanceType advanceType) {
        int next = nextIndex(advanceType);
        if (next != -1) {
            currentIndex = next;
        }
    }

    /** Moves the cursor back one track in play order; stays put when there is none. */
    public void moveToPrevious() {
        int previous = previousIndex();
        if (previous != -1) {
            currentIndex = previous;
        }
    }

    /** The builder settings the managers don't copy, kept by playlist id. */
    private static final class Settings {
        final String folder;
        final String className;
        final String detailActivityClassName;
        final ShuffleMode shuffleMode;
        final RepeatMode repeatMode;

        Settings(PlaylistBuilder builder) {
            folder = builder.folder;
            className = builder.className;
            detailActivityClassName = builder.detailActivityClassName;
            shuffleMode = builder.shuffleMode;
            repeatMode = builder.repeatMode;
        }
    }

    /**
     * Makes a playlist: at once from the resource arrays (fromResources), or by expanding them on a
     * worker thread (addTracks), which fetches remote .m3u playlists and RSS podcast feeds. State:
     * PENDING, then RUNNING inside addTracks, then DONE, FAILED or CANCELLED. cancel() may come from
     * another thread; the expansion checks for it between fetches.
     */
    public static class PlaylistBuilder {
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final int CONNECT_TIMEOUT_MILLIS = 15000;
        private static final int READ_TIMEOUT_MILLIS = 30000;

        public String id;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public String detailActivityClassName;
        /** Asset sub-folder; "" is the assets root. */
        public String folder = "";
        public String description;
        public String artist;
        public String coverArt;
        public String category;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile because cancel() comes from another thread. Changes go through synchronized
         * methods, and reads take no lock.
         */
        private volatile State state = State.PENDING;
        /**
         * 0 until an expansion succeeds.
         */
        private long expandedAtMillis;

        /** A builder for the given activity, whose class becomes the playlist's className. */
        public PlaylistBuilder(Context context) {
            // The runtime class of the given context, so pass the activity and not the application
            // context.
            className = context.getClass().getName();
        }

        /**
         * A builder for expanding a playlist that build() made before in this process; the
         * settings that build() kept for this id are taken over.
         */
        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
            // With no saved settings for this id in this process, the defaults stay: root folder,
            // no class names, SEQUENTIAL and OFF.
            Settings settings = id != null ? SETTINGS.get(id) : null;
            if (settings != null) {
                folder = settings.folder;
                className = settings.className;
                detailActivityClassName = settings.detailActivityClassName;
                shuffleMode = settings.shuffleMode;
                repeatMode = settings.repeatMode;
            }
        }

        /**
         * One item per entry of the arrays, with no network access (runs on the UI thread).
         * Returns this builder.
         */
        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                             int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // Replaces any earlier entries.
            items.clear();
            for (int i = 0; i < files.length; i++) {
                // titles, descriptions and types may be shorter than files; their missing entries
                // are null.
                addEntry(files[i], entry(titles, i), entry(descriptions, i), entry(types, i));
            }
            return this;
        }

        private void addEntry(String file, String title, String description, String typeName) {
            // Blank files are skipped, so list positions count only non-blank entries.
            if (file == null || file.trim().isEmpty()) {
                return;
            }
            AudioItem.TrackType type = AudioItem.TrackType.parse(typeName, file);
            // The file is trimmed, the title is kept as given, and a blank description becomes
            // null.
            items.add(new AudioItem(type, file.trim(), title, emptyToNull(description), null, null, null, null, 0));
        }

        private static String emptyToNull(String text) {
            return text == null || text.trim().isEmpty() ? null : text;
        }

        /**
         * Expands the arrays into tracks, on a worker thread: a PLAYLIST entry becomes the tracks of
         * its .m3u, a PODCAST entry one track per feed item, any other entry one track. Missing
         * array entries count as null. A failed fetch makes build() return null. Returns this.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Does nothing on a cancelled or failed builder. A DONE builder runs again and adds to
            // the items it already has.
            if (!begin()) {
                return this;
            }
            try {
                int count = files != null ? files.length : 0;
                for (int i = 0; i < count; i++) {
                    // Checked per entry. A cancelled builder returns with the tracks read so far,
                    // and build() then gives null.
                    if (isCancelled()) {
                        return this;
                    }
                    String file = files[i];
                    if (file == null || file.trim().isEmpty()) {
                        continue;
                    }
                    AudioItem.TrackType type = AudioItem.TrackType.parse(entry(types, i), file);
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        // readM3u and readFeed fetch over the network, so this must not run on the
                        // UI thread.
                        items.addAll(readM3u(file.trim()));
                    } else if (type == AudioItem.TrackType.PODCAST) {
                        items.addAll(readFeed(file.trim()));
                    } else {
                        addEntry(file, entry(titles, i), entry(descriptions, i), entry(types, i));
                    }
                }
                // Set only on success; otherwise build() stamps the current time.
                expandedAtMillis = System.currentTimeMillis();
                // finish keeps CANCELLED when cancel() came in meanwhile.
                finish(State.DONE);
            } catch (IOException e) {
                Log.w(TAG, "expanding playlist " + id + " failed", e);
                finish(State.FAILED);
            } catch (XmlPullParserException e) {
                Log.w(TAG, "expanding playlist " + id + " failed", e);
                finish(State.FAILED);
            }
            return this;
        }

        private synchronized boolean begin() {
            // PENDING, RUNNING and DONE may start; a cancel or failure that came first wins.
            if (state == State.CANCELLED || state == State.FAILED) {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /** Ends a running expansion; a cancel that came first stays. */
        private synchronized void finish(State result) {
            if (state == State.RUNNING) {
                state = result;
            }
        }

        /** Stops an expansion that is pending or running; a finished one stays finished. */
        public synchronized void cancel() {
            if (state == State.PENDING || state == State.RUNNING) {
                state = State.CANCELLED;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        /**
         * The playlist, or null if the expansion failed or was cancelled. Keeps the settings for
         * this id so that a later PlaylistBuilder(id, name) gets them.
         */
        public Playlist build() {
            // Read once, since cancel() may change it from another thread. PENDING (a
            // fromResources builder) and DONE both build.
            State current = state;
            if (current == State.FAILED || current == State.CANCELLED) {
                return null;
            }
            if (id != null) {
                // Kept before the list is made; a later build with the same id replaces them.
                SETTINGS.put(id, new Settings(this));
            }
            // expandedAtMillis 0 means never expanded, so such a list ages from this build.
            Playlist playlist = new Playlist(id, name, folder, className, detailActivityClassName, description,
                    artist, coverArt, category, items,
                    expandedAtMillis != 0L ? expandedAtMillis : System.currentTimeMillis());
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            return playlist;
        }

        /** Fetches a document over HTTP; a non-2xx answer is an IOException. */
        private byte[] fetch(String address) throws IOException {
            URLConnection urlConnection = new URL(address).openConnection();
            // A file: or other non-HTTP url is refused.
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("not an http url: " + address);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            try {
                int code = connection.getResponseCode();
                // Any 2xx is accepted here, while FileDownloader wants exactly 200.
                if (code < 200 || code > 299) {
                    throw new IOException("HTTP " + code + " for " + address);
                }
                InputStream in = connection.getInputStream();
                try {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    // A cancel stops reading and returns the bytes so far. The callers check
                    // isCancelled again and drop the result.
                    while ((read = in.read(buffer)) != -1 && !isCancelled()) {
                        out.write(buffer, 0, read);
                    }
                    return out.toByteArray();
                } finally {
                    in.close();
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The tracks of a remote .m3u: one per line that is not a comment, with title and
         * duration from the #EXTINF line before it. Relative urls are resolved against the
         * playlist's url.
         */
        private List<AudioItem> readM3u(String playlistUrl) throws IOException {
            byte[] document = fetch(playlistUrl);
            URL base = new URL(playlistUrl);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new ByteArrayInputStream(document), UTF_8));
            List<AudioItem> tracks = new ArrayList<>();
            String title = null;
            int seconds = 0;
            String line;
            while ((line = reader.readLine()) != null && !isCancelled()) {
                // A byte order mark would otherwise hide the '#' of the first line.
                line = line.replace("\uFEFF", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#")) {
                    // Other '#' lines, such as #EXTM3U, are skipped.
                    if (line.startsWith("#EXTINF:")) {
                        String info = line.substring("#EXTINF:".length());
                        int comma = info.indexOf(',');
                        String length = comma >= 0 ? info.substring(0, comma) : info;
                        seconds = parseExtinfSeconds(length);
                        // "#EXTINF:123,Intro" gives 123 seconds and the title "Intro". Both apply
                        // only to the next url line.
                        title = comma >= 0 ? emptyToNull(info.substring(comma + 1).trim()) : null;
                    }
                    continue;
                }
                // Relative lines resolve next to the playlist: "b.mp3" beside ".../list/a.m3u"
                // gives ".../list/b.mp3". A line that can't form a url fails the whole expansion.
                String url = new URL(base, line).toString();
                tracks.add(new AudioItem(AudioItem.TrackType.parse(null, url), url, title, null, null, null, null,
                        null, seconds));
                // Reset, so a url without its own #EXTINF gets no title or length.
                title = null;
                seconds = 0;
            }
            return tracks;
        }

        /** The length of an #EXTINF line: whole seconds; -1 (unknown) or bad text gives 0. */
        private static int parseExtinfSeconds(String text) {
            String number = text.trim();
            int space = number.indexOf(' ');
            if (space >= 0) {
                // Attributes after the length are dropped: "123 attr=x" reads as 123.
                number = number.substring(0, space);
            }
            try {
                double seconds = Double.parseDouble(number);
                // Fractions are cut ("12.9" gives 12); "-1" gives 0.
                return seconds > 0 ? (int) seconds : 0;
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        /** Mutable fields of one feed item while it is read. */
        private static final class FeedEntry {
            String title;
            String url;
            String description;
            String summary;
            String date;
            int durationSeconds;
            String artist;
        }

        /**
         * The episodes of an RSS feed, one per item with an enclosure: title, enclosure url,
         * description (or itunes:summary), pubDate as date text, itunes:duration, itunes:author as
         * artist, and the channel title as album. A missing field stays null (0 for the duration).
         */
        private List<AudioItem> readFeed(String feedUrl) throws IOException, XmlPullParserException {
            byte[] document = fetch(feedUrl);
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(new ByteArrayInputStream(document), null);
            URL base = new URL(feedUrl);
            List<FeedEntry> entries = new ArrayList<>();
            String channelTitle = null;
            FeedEntry entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A cancelled feed gives no tracks; addTracks returns at its next check.
                if (isCancelled()) {
                    return Collections.emptyList();
                }
                if (event == XmlPullParser.START_TAG) {
                    String tag = tagName(parser);
                    int depth = parser.getDepth();
                    if ("item".equals(tag)) {
                        // An item opened before the last one closed replaces it.
                        entry = new FeedEntry();
                    } else if (entry == null) {
                        // rss (1) > channel (2) > title (3)
                        if (depth == 3 && "title".equals(tag) && channelTitle == null) {
                            // Only the first channel title counts. Depth 3 keeps out elements such
                            // as channel > image > title, which sit at depth 4. nextText leaves
                            // the parser on the end tag, so next() continues after it.
                            channelTitle = emptyToNull(parser.nextText().trim());
                        }
                    } else if (depth == 4) {
                        if ("title".equals(tag)) {
                            entry.title = emptyToNull(parser.nextText().trim());
                        } else if ("enclosure".equals(tag)) {
                            String url = parser.getAttributeValue(null, "url");
                            if (url != null && !url.trim().isEmpty()) {
                                // Relative enclosure urls resolve against the feed url; a later
                                // enclosure replaces an earlier one.
                                entry.url = new URL(base, url.trim()).toString();
                            }
                        } else if ("description".equals(tag)) {
                            entry.description = emptyToNull(parser.nextText().trim());
                        } else if ("itunes:summary".equals(tag)) {
                            entry.summary = emptyToNull(parser.nextText().trim());
                        } else if ("pubDate".equals(tag)) {
                            entry.date = emptyToNull(parser.nextText().trim());
                        } else if ("itunes:duration".equals(tag)) {
                            entry.durationSeconds = parseDuration(parser.nextText());
                        } else if ("itunes:author".equals(tag)) {
                            entry.artist = emptyToNull(parser.nextText().trim());
                        }
                    }
                } else if (event == XmlPullParser.END_TAG && entry != null && "item".equals(tagName(parser))) {
                    // Only a closing item completes an entry, so an item still open at the end of
                    // the document is dropped.
                    entries.add(entry);
                    entry = null;
                }
            }
            List<AudioItem> tracks = new ArrayList<>();
            for (FeedEntry feedEntry : entries) {
                // An item without an enclosure has nothing to play.
                if (feedEntry.url == null) {
                    continue;
                }
                // description wins over itunes:summary.
                String text = feedEntry.description != null ? feedEntry.description : feedEntry.summary;
                tracks.add(new AudioItem(AudioItem.TrackType.parse(null, feedEntry.url), feedEntry.url,
                        feedEntry.title, text, feedEntry.artist, channelTitle, null, feedEntry.date,
                        feedEntry.durationSeconds));
            }
            return tracks;
        }

        /** The element name, with an "itunes:" prefix for the iTunes namespace. */
        private static String tagName(XmlPullParser parser) {
            // The prefix follows the namespace, not the text in the feed, so a feed that binds the
            // iTunes namespace to another prefix still matches.
            if (ITUNES_NAMESPACE.equals(parser.getNamespace())) {
                return "itunes:" + parser.getName();
            }
            return parser.getName();
        }

        /** itunes:duration as seconds: "s", "m:ss" or "h:mm:ss"; anything else gives 0. */
        private static int parseDuration(String text) {
            if (text == null) {
                return 0;
            }
            // "95" gives 95, "1:35" gives 95 and "1:02:03" gives 3723. "1:2:3:4" and "" give 0.
            // Parts are not range-checked, so "1:75" gives 135.
            String[] parts = text.trim().split(":");
            if (parts.length > 3) {
                return 0;
            }
            int seconds = 0;
            try {
                for (String part : parts) {
                    int value = Integer.parseInt(part.trim());
                    if (value < 0) {
                        return 0;
                    }
                    seconds = seconds * 60 + value;
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Reads and writes a playlist as JSON in app-private storage (Context.openFileInput and
     * openFileOutput). load() takes lastModifiedMillis from the time the tracks were fetched,
     * which is stored in the file and kept when the same list is saved again, so a list ages from
     * its expansion and not from its last save. loadState may be set to CANCELLED from another
     * thread; load and save check it while they run.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Lets loadState be compare-and-set without a lock or an extra atomic object.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistFile, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, LoadState.class, "loadState");

        public volatile LoadState loadState = LoadState.PENDING;
        /** When the loaded list was expanded. */
        public long lastModifiedMillis;

        private Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save the given playlist into. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Moves from the current state to the next unless it was cancelled. */
        private boolean enter(LoadState next) {
            LoadState current = loadState;
            // Fails as well when another thread changed the state since it was read, such as a
            // cancel in between. DONE and FAILED may enter again.
            return current != LoadState.CANCELLED && STATE.compareAndSet(this, current, next);
        }

        /**
         * Reads the playlist. Throws FileNotFoundException if the file is absent and IOException
         * if it can't be read or parsed. A cancel returns without a playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            if (!enter(LoadState.READING)) {
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // On a cancel the state stays CANCELLED and the playlist is left as it
                        // was.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                playlist = fromJson(json);
                // 0 for a file without expandedAt.
                lastModifiedMillis = playlist.expandedAtMillis;
                // Moves only from READING, so a cancel that came meanwhile stays; the same holds
                // for FAILED below.
                STATE.compareAndSet(this, LoadState.READING, LoadState.DONE);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoadState.READING, LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoadState.READING, LoadState.FAILED);
                // Wrapped with its cause, so callers handle only IOException.
                throw new IOException("bad playlist file " + fileName, e);
            }
        }

        /** The loaded playlist, or the one given to be saved; null if none. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist, replacing the file. A cancel before writing is an IOException. */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                throw new IOException("no playlist to save");
            }
            if (!enter(LoadState.WRITING)) {
                // InterruptedIOException is an IOException, so callers that catch IOException see
                // a cancel as a failure.
                throw new InterruptedIOException("saving " + fileName + " was cancelled");
            }
            try {
                byte[] bytes = toJson(playlist).toString().getBytes(UTF_8);
                // MODE_PRIVATE replaces the whole file. A cancel after this point does not stop
                // the write.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                STATE.compareAndSet(this, LoadState.WRITING, LoadState.DONE);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoadState.WRITING, LoadState.FAILED);
                throw e;
            } catch (JSONException e) {
                STATE.compareAndSet(this, LoadState.WRITING, LoadState.FAILED);
                throw new IOException("cannot write playlist " + fileName, e);
            }
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        public boolean isReading() {
            return loadState == LoadState.READING;
        }

        public boolean isWriting() {
            return loadState == LoadState.WRITING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // The expansion time is kept, so saving the same list again doesn't reset its age.
            json.put("expandedAt", playlist.expandedAtMillis);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("className", playlist.className);
            json.put("activityName", playlist.activityName);
            json.put("description", playlist.description);
            json.put("artist", playlist.artist);
            json.put("coverArt", playlist.coverArt);
            json.put("category", playlist.category);
            // put with a null value leaves the key out, and text() reads an absent key back as
            // null.
            json.put("shuffleMode", playlist.shuffleMode != null ? playlist.shuffleMode.name() : null);
            json.put("repeatMode", playlist.repeatMode != null ? playlist.repeatMode.name() : null);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("type", item.type.name());
                track.put("url", item.url);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("date", item.date);
                track.put("durationSeconds", item.durationSeconds);
                tracks.put(track);
            }
            json.put("tracks", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray tracks = json.getJSONArray("tracks");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                String url = text(track, "url");
                if (url == null) {
                    // A track without a url is dropped on load.
                    continue;
                }
                // A missing durationSeconds gives 0.
                items.add(new AudioItem(AudioItem.TrackType.parse(text(track, "type"), url), url,
                        text(track, "title"), text(track, "description"), text(track, "artist"),
                        text(track, "album"), text(track, "year"), text(track, "date"),
                        track.optInt("durationSeconds", 0)));
            }
            Playlist playlist = new Playlist(text(json, "id"), text(json, "name"), text(json, "folder"),
                    text(json, "className"), text(json, "activityName"), text(json, "description"),
                    text(json, "artist"), text(json, "coverArt"), text(json, "category"), items,
                    json.optLong("expandedAt", 0L));
            // Unknown or missing names fall back to SEQUENTIAL and OFF instead of throwing as
            // valueOf would.
            playlist.shuffleMode = ShuffleMode.SHUFFLE.name().equals(text(json, "shuffleMode"))
                    ? ShuffleMode.SHUFFLE : ShuffleMode.SEQUENTIAL;
            String repeat = text(json, "repeatMode");
            playlist.repeatMode = RepeatMode.ONE_TRACK.name().equals(repeat) ? RepeatMode.ONE_TRACK
                    : RepeatMode.ALL_TRACKS.name().equals(repeat) ? RepeatMode.ALL_TRACKS : RepeatMode.OFF;
            return playlist;
        }

        /** A string member, or null when it is absent. */
        private static String text(JSONObject json, String key) {
            // Checking has and isNull first makes both a missing key and a JSON null read as null
            // rather than as a string.
            return json.has(key) && !json.isNull(key) ? json.optString(key) : null;
        }
    }
}
