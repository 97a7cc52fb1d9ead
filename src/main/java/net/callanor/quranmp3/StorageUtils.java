package net.callanor.quranmp3;

import android.os.Environment;

public final class StorageUtils {
    private StorageUtils() {
    }

    /** True when external storage is mounted read-write. */
    public static boolean isExternalStorageAvailable() {
        // Read-only media (MEDIA_MOUNTED_READ_ONLY) gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
