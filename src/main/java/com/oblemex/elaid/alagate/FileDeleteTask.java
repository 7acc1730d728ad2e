package com.oblemex.elaid.alagate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    /**
     * Receives the result of the delete on the main thread
     */
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is false. &= doesn't short-circuit, so every path is still
        // tried after a failure.
        boolean success = paths.length > 0;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // A null callback is allowed; the result is then dropped.
        if (callback != null) {
            callback.onDeleted(success);
        }
    }
}
