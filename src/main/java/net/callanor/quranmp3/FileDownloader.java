/*
 * Keeps a queue of request intents guarded by the service's own lock, and posts one runNext task
 * per queued intent to a single-thread executor, so requests run strictly in arrival order.
 * Cancels run on the main thread. Each cancel records a cut-off time per URL in cancelTimes and
 * pulls matching requests out of the queue. The worker rereads that map between reads of a running
 * download. Every broadcast is sent outside the lock. stopIfIdle stops the service with the newest
 * start id, and only when nothing is queued or running.
 */
package net.callanor.quranmp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files one at a time on a worker thread. A request (no action) names FROM_URI and
 * TO_PATH; the file is written to TO_PATH + TEMP_SUFFIX and renamed to TO_PATH when complete.
 * The action CANCEL is handled at once: it drops the queued requests for FROM_URI made before its
 * TIMESTAMP and stops such a running one between two chunks. Broadcasts DOWNLOADING and PROGRESS
 * while working, and ends every request with exactly one of DOWNLOADED, CANCELLED or ERROR.
 * Stops itself when no request is left.
 */
public class FileDownloader extends Service {

    /**
     * Appended to TO_PATH for the partial file, so TO_PATH itself only ever appears once the
     * rename of a complete download succeeds.
     */
    static final String TEMP_SUFFIX = ".part";
    /**
     * Prefix of every extra name read or written here; keys such as FROM_URI, TO_PATH and
     * TIMESTAMP are appended to it.
     */
    private static final String EXTRA = "net.callanor.quranmp3.extra.";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST = "net.callanor.quranmp3.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "net.callanor.quranmp3.FileDownloader.action.CANCEL";
    /**
     * At most one PROGRESS broadcast per half second; with lastReport starting at 0 the first pass
     * of the read loop always reports.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Requests waiting for the worker, guarded by this; each one was matched by a runNext task
     * posted to the executor.
     */
    private final ArrayDeque<Intent> pending = new ArrayDeque<>();
    // latest cancel time by URL; requests made up to that time are cancelled
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * A single thread, so only one download runs at a time and requests run in the order they
     * arrived.
     */
    private ExecutorService worker;
    /**
     * The request being downloaded, or null; set in the same lock as the poll so stopIfIdle never
     * sees a request that is neither queued nor running.
     */
    private Intent running;
    /**
     * Start id of the newest command; stopSelf with an id that is no longer the newest does not
     * stop the service, so a start arriving during the check keeps it alive.
     */
    private int lastStartId;
    /**
     * Written on the main thread and read on the worker; once true, isCancelled answers true for
     * every request, which ends a running download at its next chunk.
     */
    private volatile boolean destroyed;

    @Override
    public void onCreate() {
        super.onCreate();
        worker = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent takes the else branch like a cancel without a URL: it only records the
        // start id and may stop the service.
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            // one lock for both, so the worker cannot stop the service in between
            synchronized (this) {
                lastStartId = startId;
                pending.add(intent);
            }
            // The task may find the queue empty if a cancel removed its request first; runNext
            // handles that case.
            worker.execute(new Runnable() {
                public void run() {
                    runNext();
                }
            });
        } else {
            synchronized (this) {
                lastStartId = startId;
            }
            if (intent != null) {
                // A missing TIMESTAMP defaults to now, which cancels every request for that URL
                // made up to this moment.
                cancel(intent.getStringExtra(EXTRA + "FROM_URI"),
                        intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
            // A cancel command is also a start, and it may have emptied the queue, so the service
            // checks whether it can stop.
            stopIfIdle();
        }
        // After being killed the service is not restarted, so requests still queued at that point
        // are never broadcast.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Set before anything else so a download in progress sees itself cancelled and ends with
        // CANCELLED.
        destroyed = true;
        // Tasks already posted still run, but they find the queue empty below.
        worker.shutdown();
        ArrayList<Intent> dropped;
        synchronized (this) {
            dropped = new ArrayList<>(pending);
            pending.clear();
        }
        for (Intent request : dropped) {
            broadcast("CANCELLED", request);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The cut-off is stored before the queue is scanned, so a request the worker polls in the
     * meantime is caught by its own isCancelled checks. Example: for one URL, a request with
     * TIMESTAMP 1000 and a cancel at 1200 drop it, while a request stamped 1300 still runs.
     */
    private void cancel(String uri, long time) {
        if (uri == null) {
            return;
        }
        cancelTimes.put(uri, time);
        ArrayList<Intent> dropped = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Intent> iterator = pending.iterator(); iterator.hasNext(); ) {
                Intent request = iterator.next();
                if (isCancelled(request)) {
                    iterator.remove();
                    dropped.add(request);
                }
            }
        }
        for (Intent request : dropped) {
            broadcast("CANCELLED", request);
        }
    }

    private boolean isCancelled(Intent request) {
        // String.valueOf turns a null FROM_URI into the text "null", because ConcurrentHashMap
        // rejects null keys.
        Long cancelTime = cancelTimes.get(String.valueOf(request.getStringExtra(EXTRA + "FROM_URI")));
        // A request without TIMESTAMP counts as time 0, so any cancel for its URL covers it; equal
        // times also cancel.
        return destroyed || (cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    private void stopIfIdle() {
        synchronized (this) {
            if (pending.isEmpty() && running == null) {
                stopSelf(lastStartId);
            }
        }
    }

    /** Runs on the worker; takes the oldest request, which a cancel may already have removed. */
    private void runNext() {
        Intent request;
        synchronized (this) {
            request = pending.poll();
            running = request;
        }
        if (request != null) {
            // download returns the name of the ending broadcast, so each polled request gets
            // exactly one of DOWNLOADED, CANCELLED or ERROR.
            broadcast(download(request), request);
            synchronized (this) {
                running = null;
            }
        }
        // Runs even after an empty poll, because the cancel that emptied the queue may have come
        // while a download was running.
        stopIfIdle();
    }

    /** Downloads the request's file and returns the broadcast that ends it. */
    private String download(Intent request) {
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        // Checked before DOWNLOADING is sent, so a request cancelled between poll and start gets
        // only CANCELLED.
        if (isCancelled(request)) {
            return "CANCELLED";
        }
        broadcast("DOWNLOADING", request);
        File temp = new File(toPath + TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            // A failed mkdirs is not checked here; it shows up as an IOException from the
            // FileOutputStream and ends as ERROR.
            File parent = temp.getParentFile();
            if (parent != null) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            // Connect timeout is 15 s and read timeout 30 s; a stalled server ends in an
            // IOException and thus ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts, so other 2xx codes and unfollowed redirects end as ERROR with
            // "HTTP" and the code.
            if (code != HttpURLConnection.HTTP_OK) {
                return error(request, "HTTP " + code);
            }
            String type = connection.getContentType();
            // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg" and
            // is matched against the list as is; a missing header becomes "".
            type = type == null ? "" : type.split(";", 2)[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                return error(request, "Unacceptable content type " + type);
            }
            // 0 when the header is absent or not a number, and that 0 is sent as TOTAL_BYTES.
            long total = parseLength(connection.getHeaderField("Content-Length"));
            long done = 0;
            long lastReport = 0;
            byte[] buffer = new byte[16384];
            InputStream in = null;
            OutputStream out = null;
            try {
                in = connection.getInputStream();
                out = new FileOutputStream(temp);
                // reports before each read, so the first report (0 bytes) comes as the download starts
                for (int count = 0; count >= 0; count = in.read(buffer)) {
                    // Checked before each write, so at most one 16 KiB chunk is written after a
                    // cancel.
                    if (isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= PROGRESS_INTERVAL_MILLIS) {
                        lastReport = now;
                        Intent progress = newBroadcast("PROGRESS", request);
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                // out.close can still throw, and that IOException is handled by the outer catch
                // like any other.
                if (in != null) {
                    AudioService.closeQuietly(in);
                }
                if (out != null) {
                    out.close();
                }
            }
            // A break out of the loop leaves an incomplete temp file, which the outer finally
            // deletes.
            if (isCancelled(request)) {
                return "CANCELLED";
            }
            // The old target is deleted first because renameTo may not replace an existing file.
            File target = new File(toPath);
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            if (!temp.renameTo(target)) {
                return error(request, "Unable to save " + target.getName());
            }
            return "DOWNLOADED";
        } catch (IOException e) {
            // A failure that coincides with a cancel or onDestroy is reported as CANCELLED rather
            // than ERROR.
            if (isCancelled(request)) {
                return "CANCELLED";
            }
            return error(request, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } catch (RuntimeException e) {
            // A non-HTTP FROM_URI, for example, makes the cast to HttpURLConnection throw
            // ClassCastException, which lands here.
            if (isCancelled(request)) {
                return "CANCELLED";
            }
            return error(request, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
        } finally {
            // Runs on every path; after a successful rename the temp file no longer exists and the
            // delete finds nothing.
            if (connection != null) {
                connection.disconnect();
            }
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
        }
    }

    /**
     * Example: " 1024 " gives 1024, while null or "abc" gives 0.
     */
    private static long parseLength(String value) {
        try {
            return value != null ? Long.parseLong(value.trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The message is stored on the request itself so that broadcast("ERROR") can copy it into the
     * outgoing intent.
     */
    private static String error(Intent request, String message) {
        request.putExtra(EXTRA + "ERROR_MESSAGE", message);
        return "ERROR";
    }

    /**
     * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME copied from the request,
     * so receivers can tell which download it concerns.
     */
    private Intent newBroadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void broadcast(String name, Intent request) {
        Intent intent = newBroadcast(name, request);
        // AUTOPLAY and AUTOPLAY_INTENT are only passed on with DOWNLOADED; AUTOPLAY defaults to
        // false.
        if ("DOWNLOADED".equals(name)) {
            intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent playIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (playIntent != null) {
                intent.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent);
            }
        } else if ("ERROR".equals(name)) {
            intent.putExtra(EXTRA + "ERROR_MESSAGE", request.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        }
        send(intent);
    }

    private void send(Intent intent) {
        // Local broadcasts only reach receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
