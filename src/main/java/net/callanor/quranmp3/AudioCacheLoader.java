package net.callanor.quranmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from internal storage, files the map with
 * AudioCacheService.putCacheMap and then broadcasts LOADED; FILE_NOT_FOUND when there is no such
 * file, ERROR when it cannot be read. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "net.callanor.quranmp3.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no intent there is no file name to report, so no broadcast is sent.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        String result;
        try {
            // A name containing a path separator makes getFileStreamPath throw, which ends as
            // ERROR.
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                // The filed map replaces whatever was filed under this name before.
                AudioCacheService.putCacheMap(fileName,
                        AudioCacheMap.readFile(file, AudioCacheService.defaultCacheSize()));
                result = "LOADED";
            }
        } catch (IOException e) {
            result = "ERROR";
        } catch (RuntimeException e) {
            result = "ERROR";
        }
        // The result is the action's last segment, e.g. "...AudioCacheLoader.broadcast.LOADED".
        Intent broadcast = new Intent("net.callanor.quranmp3.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        // The flag is only echoed here; any merge and delete is left to the receiver.
        broadcast.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
