package net.callanor.quranmp3;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map filed under FILENAME (AudioCacheService.getCacheMap) to the internal file of that
 * name and broadcasts SAVED, or ERROR when there is no map or the write fails. Started with
 * startForegroundService, so it runs in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "net.callanor.quranmp3.extra.";
    /**
     * Distinct from the updater's id, so both services can be in the foreground at once.
     */
    private static final int NOTIFICATION_ID = 0x5a7e;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the saver and the updater show while in the foreground. */
    static Notification buildNotification(Context context) {
        // On Android 8 and later the "audio_cache" channel must exist for this notification to
        // show.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.app_name))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon; it is done
        // on every start, before the intent is queued.
        startForeground(NOTIFICATION_ID, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Removes the notification once the queue has drained and the service stops.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        // ERROR unless a map is found and written; a missing map raises no exception.
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map != null) {
                // The same internal file name that AudioCacheLoader reads.
                map.writeFile(getFileStreamPath(fileName));
                result = "SAVED";
            }
        } catch (IOException e) {
            result = "ERROR";
        } catch (RuntimeException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("net.callanor.quranmp3.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
