/*
 * Deletes the given paths on a background thread and reports one combined success flag to an
 * optional callback on the main thread.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports, on the main thread, whether all went. */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure; one failed delete makes the
            // result false, and an empty path list gives true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
