/*
 * Deletes one file off the main thread and passes the outcome to a callback on the main thread.
 */
package com.dorvavex.danladikm;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells whether it went. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onComplete(boolean status);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; the result is false when the file is absent or was not
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onComplete(deleted);
    }
}
