package com.ixtato.soolkingbebeallonovandro;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a worker thread and hands whether they are gone to the callback on
 * the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so no paths gives true. One failure makes the result false, but the
        // remaining paths are still tried.
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
