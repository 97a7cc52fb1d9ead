package net.callanor.quranmp3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache entries (state, saved position, downloaded file) keyed by track URL, at most maxItems of
 * them; the least recently used entry is dropped first, and its downloaded file is deleted.
 * Setters create a missing entry; getters give defaults for an unknown URL (-1, NONE, "", false).
 * All methods are synchronized, and the listeners are called with the map locked.
 */
public class AudioCacheMap {

    /** Told about the file deleted when an entry with a download is dropped. */
    public interface DeleteCallback {
        void onDeleteResult(String uri, String deletedPath, boolean success);
    }

    /** A shared placeholder, compared by identity. */
    static final AudioCacheMap emptyMap = new AudioCacheMap(0, null);

    private static final int FORMAT_VERSION = 1;
    /**
     * Static and volatile: one directory for all maps, read without any map lock.
     */
    private static volatile String cacheDirectory = "";

    /**
     * Volatile so a listener set from another thread is seen; each use reads the field once into a
     * local.
     */
    volatile CacheStatusListener statusChangeListener;
    volatile DeleteCallback deleteCallback;

    private final int maxItems;
    // access order, so the first entry is the least recently used
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    /**
     * maxItems 0 makes every added entry be evicted at once, so such a map never holds anything.
     */
    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback) {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    /** Sets the directory downloaded files go to, shared by all maps. */
    static void setCacheDirectory(String directory) {
        cacheDirectory = directory != null ? directory : "";
    }

    public String getCacheDirectory() {
        return cacheDirectory;
    }

    public synchronized boolean containsItem(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown URL. */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized int getProgress(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.progress : -1;
    }

    public synchronized void setProgress(String uri, int value) {
        obtain(uri).progress = value;
    }

    public synchronized void setProgressAndState(String uri, int value, CacheItem.CacheState state) {
        obtain(uri).progress = value;
        // Both are set under one lock, so no reader sees the new position with the old state.
        setStatus(uri, state);
    }

    public synchronized CacheItem.CacheState getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Tells statusChangeListener when the state really changes. */
    public synchronized void setStatus(String uri, CacheItem.CacheState state) {
        CacheItem item = obtain(uri);
        if (item.state != state) {
            item.state = state;
            CacheStatusListener listener = statusChangeListener;
            if (listener != null) {
                listener.onStatusChanged(item.url, state);
            }
        }
    }

    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = find(uri);
        // merged is the downloaded flag; an entry with a file name but merged false counts as not
        // downloaded.
        return item != null && item.merged;
    }

    public synchronized void setMerged(String uri, boolean value) {
        obtain(uri).merged = value;
    }

    /** The file name relative to the cache directory, "" if none. */
    public synchronized String getFileName(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.fileName : "";
    }

    /** The full path of the entry's file, "" if none. */
    public synchronized String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null ? resolve(item.fileName) : "";
    }

    /** Records path, relative to the cache directory when it lies inside it. */
    public synchronized void setFilePath(String uri, String path) {
        // The trailing separator stops "/cache-old/a.mp3" from counting as inside "/cache".
        String prefix = cacheDirectory + File.separator;
        if (path == null) {
            path = "";
        } else if (cacheDirectory.length() > 0 && path.startsWith(prefix)) {
            path = path.substring(prefix.length());
        }
        obtain(uri).fileName = path;
    }

    /**
     * Returns the full path for uri's download and records it on the entry. An entry that already
     * has a file keeps it; otherwise the name comes from the URL's last path segment, made unique
     * against the other entries and the files in the cache directory ("a.mp3", "a-1.mp3", ...).
     */
    public synchronized String reservePath(String uri) {
        CacheItem item = obtain(uri);
        // An existing name is reused even if its file is gone, so repeated calls give the same
        // path.
        if (item.fileName.length() > 0) {
            return resolve(item.fileName);
        }
        String name = item.url.split("[?#]", 2)[0];
        // A URL ending in '/' yields "" here, which the next step replaces.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // ".mp3" becomes "audio.mp3", so no hidden file is created.
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        // Without a dot the number goes at the end: "track" gives "track-1".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(candidate); n++) {
            candidate = base + "-" + n + extension;
        }
        // Recorded at once, so a reservation for another URL sees the name as taken before any
        // file exists.
        item.fileName = candidate;
        return resolve(candidate);
    }

    /** Copies other's entries into this map; other's entry wins for a URL in both. */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // snapshot takes and releases other's lock before this lock is taken, so two maps merging
        // into each other cannot deadlock.
        List<CacheItem> copies = other.snapshot();
        synchronized (this) {
            // Copies go in least recently used first, so other's most recent entries end up most
            // recent here.
            for (CacheItem item : copies) {
                put(item);
            }
        }
    }

    /** Reads a map written by writeFile. */
    static AudioCacheMap readFile(File file, int maxItems) throws IOException {
        // No delete callback: files of entries evicted while reading are deleted without notice.
        AudioCacheMap map = new AudioCacheMap(maxItems, null);
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(file));
            // The read order must match writeFile exactly; a layout change needs a new
            // FORMAT_VERSION.
            if (in.readInt() != FORMAT_VERSION) {
                throw new IOException("Unknown cache format in " + file.getName());
            }
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(in.readUTF());
                // A state name that no longer exists makes valueOf throw, reported below as an
                // IOException.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.merged = in.readBoolean();
                item.fileName = in.readUTF();
                // Entries arrive least recently used first, so put rebuilds the same recency
                // order.
                map.put(item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad cache state in " + file.getName(), e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
        return map;
    }

    /** Writes the entries to a temporary file next to file, then renames it to file. */
    void writeFile(File file) throws IOException {
        // Copied first, so the file is written without holding the map lock.
        List<CacheItem> copies = snapshot();
        // Created in the target's directory, so the rename stays on one file system.
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        try {
            DataOutputStream out = null;
            try {
                out = new DataOutputStream(new FileOutputStream(temp));
                out.writeInt(FORMAT_VERSION);
                // writeUTF throws for a string over 65535 encoded bytes, which fails the whole
                // write.
                out.writeInt(copies.size());
                for (CacheItem item : copies) {
                    out.writeUTF(item.url);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.progress);
                    out.writeBoolean(item.merged);
                    out.writeUTF(item.fileName);
                }
            } finally {
                if (out != null) {
                    out.close();
                }
            }
            // A failed write leaves the old file untouched; only a finished temporary file
            // replaces it.
            if (!temp.renameTo(file)) {
                throw new IOException("Unable to write " + file.getName());
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /** Copies of all entries, least recently used first. */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(item.copy());
        }
        return copies;
    }

    private CacheItem find(String uri) {
        // get counts as an access, so reading an entry also makes it the most recently used.
        return uri != null ? items.get(uri) : null;
    }

    /**
     * Creating an entry can evict the least recently used one straight away.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = find(uri);
        if (item == null) {
            item = new CacheItem(uri);
            put(item);
        }
        return item;
    }

    /**
     * Putting an existing key replaces its entry and counts as an access.
     */
    private void put(CacheItem item) {
        items.put(item.url, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // The iterator starts at the least recently used entry; the new entry is reached last.
        while (items.size() > maxItems && iterator.hasNext()) {
            CacheItem evicted = iterator.next().getValue();
            iterator.remove();
            // Only downloaded entries own a file; a name that was merely reserved is not deleted.
            if (evicted.merged && evicted.fileName.length() > 0) {
                File file = new File(resolve(evicted.fileName));
                // A file that is already gone counts as deleted.
                boolean success = file.delete() || !file.exists();
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleteResult(evicted.url, file.getPath(), success);
                }
            }
        }
    }

    /**
     * The download's temporary file is checked too, so a name in use mid-download is not handed
     * out twice.
     */
    private boolean isTaken(String name) {
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName)) {
                return true;
            }
        }
        String path = resolve(name);
        return new File(path).exists() || new File(path + FileDownloader.TEMP_SUFFIX).exists();
    }

    private static String resolve(String fileName) {
        // Absolute names, stored when a path lay outside the cache directory, are returned as they
        // are.
        if (fileName.length() == 0 || cacheDirectory.length() == 0 || new File(fileName).isAbsolute()) {
            return fileName;
        }
        return new File(cacheDirectory, fileName).getPath();
    }
}
