/*
 * Saves the cache map registered for a file name and reports the outcome by broadcast.
 * onStartCommand puts the service in the foreground on every start before the IntentService base
 * queues the request, and onHandleIntent then runs it on the worker thread.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files directory and broadcasts SAVED, or ERROR when there is no such map or the write fails.
 * Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public static final String SAVED = "com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.SAVED";
    public static final String ERROR = "com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.ERROR";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheService.startInForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a name with no registered map reports failure without attempting a
        // write.
        String result = ERROR;
        if (map != null) {
            try {
                map.write(this, filename);
                result = SAVED;
            } catch (IOException e) {
                result = ERROR;
            }
        }
        // The original intent goes along, so its FILENAME and MERGE_AND_DELETE extras return to
        // the requester.
        AudioCacheService.sendResult(this, result, intent);
    }
}
