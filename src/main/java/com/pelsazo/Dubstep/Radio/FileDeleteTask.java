/*
 * Runs File.delete on a worker thread and passes its result to the callback on the main thread.
 */
package com.pelsazo.Dubstep.Radio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells the callback on the UI thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; executing the task with no argument throws here.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteFinished(success);
    }
}
