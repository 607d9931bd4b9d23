package com.pelsazo.Dubstep.Radio;

import android.os.AsyncTask;

/**
 * Base of the track info lookups (StreamInfoTask, AssetInfoTask, RemoteInfoTask). The screens keep
 * whichever one runs in a single field, so the params are plain objects: a stream or file URL, or
 * an AssetFileDescriptor. Results reach the callback on the main thread; a cancelled task
 * delivers nothing.
 */
abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
