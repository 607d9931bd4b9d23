/*
 * Loads a saved cache file on the IntentService worker thread, registers the map with
 * AudioCacheService and reports the outcome by broadcast. Requests are handled one at a time, in
 * the order they arrive.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files directory, registers the map under
 * that name with AudioCacheService.registerCache and broadcasts LOADED; FILE_NOT_FOUND or ERROR
 * otherwise. The request's extras (FILENAME, MERGE_AND_DELETE) go back with the broadcast.
 */
public class AudioCacheLoader extends IntentService {
    public static final String LOADED = "com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.LOADED";
    public static final String FILE_NOT_FOUND = "com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ERROR = "com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // Resolves the name inside the app's private files directory, which is where
        // AudioCacheMap.write(Context, ...) writes.
        File file = getFileStreamPath(filename);
        String result;
        if (!file.exists()) {
            result = FILE_NOT_FOUND;
        } else {
            try {
                // Registered only after a full read, so a read that fails part way never replaces
                // a registered map.
                AudioCacheMap map = new AudioCacheMap(null);
                map.read(file);
                AudioCacheService.registerCache(filename, map);
                result = LOADED;
            } catch (IOException | IllegalArgumentException e) {
                result = ERROR;
            }
        }
        // Every path reaches sendResult, so each request gets exactly one broadcast.
        AudioCacheService.sendResult(this, result, intent);
    }
}
