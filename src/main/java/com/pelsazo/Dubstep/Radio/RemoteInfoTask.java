/*
 * Looks up a remote file's tags off the main thread. doInBackground passes the URL to readTags,
 * and onPostExecute hands the result, which may be null, to the callback.
 */
package com.pelsazo.Dubstep.Radio;

/**
 * Reads the tags of the file at the URI passed to execute, and hands them (or null) to the
 * callback.
 */
class RemoteInfoTask extends TrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // params[0] is the file's URL string, which readTags hands to the retriever as a data
        // source.
        return readTags(params[0]);
    }

    @Override
    protected void onPostExecute(Object result) {
        callback.onTrackInfo((TrackInfo) result);
    }
}
