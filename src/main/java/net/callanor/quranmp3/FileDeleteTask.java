package net.callanor.quranmp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports the result on it. Success means every given file
 * is gone afterwards.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts only while the file still exists, so a path that was already
            // missing counts as success.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With no listener the result is dropped.
        if (listener != null) {
            listener.onFileDeleted(success);
        }
    }
}
