/*
 * Handles one ringtone request per intent on the IntentService worker. onHandleIntent reads the
 * item, the asset folder and the sound type. setSound then builds a MediaStore row, and copyTrack
 * pulls bytes from open into one of two places: the new row from Android Q on, or a file in the
 * public directory before that. An IOException or RuntimeException anywhere in that chain counts
 * as failure, and after the attempt one local broadcast and one toast follow.
 */
package net.callanor.quranmp3;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm sound. The track (an asset, a
 * file already downloaded by AudioCacheService, a device file, or else an HTTP download) is copied
 * into the public Ringtones, Notifications or Alarms directory, recorded in MediaStore and set as
 * the default. It broadcasts RINGTONE_SET or ERROR and shows a toast either way.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.callanor.quranmp3.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /**
     * Both broadcasts go through LocalBroadcastManager, so only receivers registered in this
     * process hear them.
     */
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Name of the AudioCacheService map that open checks before downloading, so a track already on
     * the device is read from its file.
     */
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * Applied to both connecting and each read of the HTTP download, so a stalled server fails the
     * request instead of holding the worker indefinitely.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, which also picks the Ringtones directory
        // and the ringtone label.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean success;
        // A null item throws NullPointerException inside setSound and is reported like any other
        // RuntimeException.
        try {
            setSound(item, folder, type);
            success = true;
        } catch (IOException e) {
            success = false;
        } catch (RuntimeException e) {
            success = false;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR));
        showToast(success ? getString(R.string.ringtone_set, typeLabel(type)) : getString(R.string.unable_to_set_ringtone));
    }

    /** The callers refuse live streams before they start the service. */
    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String name = fileName(item.url);
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name, so the row always has a title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Each of the three known types sets exactly one of these flags; any other type sets none
        // but still goes to the Ringtones directory.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file in the public directory and the bytes go
            // through the new row.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            // A pending row stays hidden from other apps until the copy is done; the update below
            // clears the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            try {
                OutputStream out = getContentResolver().openOutputStream(uri);
                if (out == null) {
                    throw new IOException("Cannot write " + uri);
                }
                copyTrack(item, folder, out);
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                getContentResolver().update(uri, done, null, null);
            } catch (IOException e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            } catch (RuntimeException e) {
                getContentResolver().delete(uri, null, null);
                throw e;
            }
        } else {
            // Before Q the file is written by path; the directory is created when it does not
            // exist yet.
            File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Cannot create " + directory);
            }
            // An existing file of the same name is overwritten, which is why a stale row for the
            // same path is removed below.
            File target = new File(directory, name);
            copyTrack(item, folder, new FileOutputStream(target));
            String path = target.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            try {
                // A row left from an earlier copy to the same path is replaced.
                getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (RuntimeException e) {
                // none to remove: the new row is added anyway
            }
            uri = getContentResolver().insert(table, values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + path);
            }
        }
        // uri is non-null here, because both branches throw when the insert returns null.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The track's bytes: the asset, the cached download, the device file, or an HTTP download. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the asset is looked up under it: folder recitations and url 001.mp3
            // open recitations/001.mp3.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.url : item.url);
        }
        if (item.isRemote()) {
            // A null map, a url not marked downloaded, or a cached path that is no longer a file
            // all fall through to the HTTP download.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
            if (cacheMap != null && cacheMap.isDownloaded(item.url)) {
                File cached = new File(cacheMap.getFilePath(item.url));
                if (cached.isFile()) {
                    return new FileInputStream(cached);
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // getResponseCode sends the request; any status but 200, even another 2xx, is a
            // failure and drops the connection.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + status + " for " + item.url);
            }
            // The connection is not disconnected here; copyTrack closes this stream when the copy
            // ends.
            return connection.getInputStream();
        }
        // Remaining items are device files: a file: url is reduced to its path, and anything else
        // is used as a path unchanged.
        String path = item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url;
        return new FileInputStream(path);
    }

    /** Copies the track's bytes to out, and closes out. */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // The outer finally closes out even when open throws, so the row stream or file stream is
        // released on every path.
        try {
            InputStream in = open(item, folder);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // Copies in 8 KiB chunks until read returns -1 at end of stream.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                AudioService.closeQuietly(in);
            }
        } finally {
            out.close();
        }
    }

    /** The url's last path segment, made safe as a file name. */
    private static String fileName(String url) {
        String name = url.split("[?#]", 2)[0];
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A name that is empty or starts with a dot gets a prefix: a url ending in / gives sound,
        // and /.hidden gives sound.hidden.
        return name.isEmpty() || name.startsWith(".") ? "sound" + name : name;
    }

    /**
     * Any type other than notification or alarm maps to Ringtones, matching the default in
     * onHandleIntent.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    /** "Ringtone", "Notification sound" or "Alarm sound". */
    private String typeLabel(int type) {
        int labelResId = type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
        String text = getString(labelResId);
        // Uppercases the first character in the default locale, so alarm sound becomes Alarm
        // sound; an empty label is returned unchanged.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    private void showToast(final String text) {
        // The toast is posted to the main looper so it is built on the UI thread, not the worker.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
