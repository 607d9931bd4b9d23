package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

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
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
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
                    InputStream in = new FileInputStream(file);
                    try {
                        map.read(in);
                    } finally {
                        in.close();
                    }
                }
            }
            map.setPath(key, path);
            map.setSaved(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
            result = SAVED;
        } catch (IOException | IllegalArgumentException e) {
            result = ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
