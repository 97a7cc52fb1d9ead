package net.callanor.quranmp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (action
 * SET_DOWNLOADED): KEY is marked downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the shared
 * map if there is one, else the file's contents), and the file is written. Broadcasts SAVED with
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "net.callanor.quranmp3.extra.";
    private static final int NOTIFICATION_ID = 0x5a7f;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, since startForegroundService requires it before long.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored and no broadcast is sent.
        if (intent == null || !"net.callanor.quranmp3.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            File file = getFileStreamPath(fileName);
            // Updating the shared map, when one is filed, keeps memory and file in step; otherwise
            // the file is read, and a missing file starts an empty map.
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                map = file.exists() ? AudioCacheMap.readFile(file, AudioCacheService.defaultCacheSize())
                        : new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Marked merged and given its path before setStatus, so a status listener already sees
            // the entry as downloaded.
            map.setMerged(key, true);
            // A path inside the cache directory is stored relative to it.
            map.setFilePath(key, path);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            // The whole map is rewritten, including any change made since the last save.
            map.writeFile(file);
            broadcast = new Intent("net.callanor.quranmp3.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            // AUTOPLAY and AUTOPLAY_INTENT are only passed through; acting on them is left to the
            // receiver.
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent playIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (playIntent != null) {
                broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", playIntent);
            }
        } catch (IOException e) {
            // Any failure, including a bad file name, reports ERROR carrying only KEY.
            broadcast = new Intent("net.callanor.quranmp3.AudioCacheUpdater.broadcast.ERROR");
        } catch (RuntimeException e) {
            broadcast = new Intent("net.callanor.quranmp3.AudioCacheUpdater.broadcast.ERROR");
        }
        // KEY goes on both outcomes, so a receiver can match the result to its download.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
