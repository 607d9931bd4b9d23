/*
 * Handles a single action, marking a track as downloaded in a cache file. It uses the map already
 * registered with AudioCacheService when there is one, so that map's users see the change.
 * Otherwise it reads the file into a fresh map, or starts empty when the file does not exist. It
 * then updates the record and writes the whole map back. Each start command puts the service in
 * the foreground before the worker thread handles the request.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded and saved at PATH in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file's content) and writes the file. Broadcasts
 * SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.pelsazo.Dubstep.Radio.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String SAVED = "com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.SAVED";
    public static final String ERROR = "com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheService.startInForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            // Other actions are dropped without a broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.KEY");
        String path = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.PATH");
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                File file = getFileStreamPath(filename);
                if (file.exists()) {
                    map.read(file);
                }
            }
            // Path and saved flag are set before the status, so a status listener on a registered
            // map already finds the file and flag when it hears DOWNLOADED.
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            result = SAVED;
        } catch (IOException | IllegalArgumentException e) {
            result = ERROR;
        }
        AudioCacheService.sendResult(this, result, intent);
    }
}
