/*
 * Keeps an in-memory AudioCacheMap for the selected cache file and drives four helper services
 * through intents: AudioCacheLoader reads a cache file, AudioCacheSaver writes one, FileDownloader
 * fetches audio URIs to disk, and AudioCacheUpdater records a download in a cache file that is not
 * current. Requests arrive through onStartCommand or bound calls, and helper replies come back as
 * local broadcasts caught by four inner receivers. Those receivers update the map, the pending set
 * and the download counter, then re-broadcast this service's own events. The helpers get the map
 * through a static filename registry, while the loadingFile and savingFile fields stop a second
 * start for the same file.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound through ServiceBinder and started with action intents; the PlaylistLoader methods it
 * implements act on whichever map is current.
 */
public class AudioCacheService extends Service implements PlaylistLoader
{
    /**
     * Each receiver is created and registered in onCreate only while its field is null, and
     * onDestroy unregisters it and sets the field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file that cacheMap belongs to, empty until setCurrentFile picks one. It
     * goes into every download intent so that replies can be matched against it as isLoadedFile.
     */
    private String currentFile = "";
    /**
     * File a save is running for. startSaver will not start a second save of the same name until a
     * saver reply clears this back to "".
     */
    private String savingFile;
    /**
     * File whose load waits for the running save. Every saver reply starts its loader when it is
     * non-empty, and startLoader clears it when it loads that name.
     */
    private String pendingFile = "";
    /**
     * File a load is running for, used the same way as savingFile. It is cleared by a matching
     * LOADED, CANCELLED, ERROR or FILE_NOT_FOUND reply, and by onCreate and onDestroy.
     */
    private String loadingFile;
    /**
     * Raised only by queueDownload when it starts a download and lowered by each finishing reply,
     * with a floor of zero. Reaching zero saves a dirty cache and drops the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created lazily and set back to null once emptied,
     * which is why isPending and every removal test it for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Stamped by statusListener and by loader merges. isCacheDirty compares it with lastSaveTime;
     * for example, a change at 1000 ms after a save at 900 ms makes the cache dirty.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver reports SAVED for savingFile, not when the save starts.
     */
    private long lastSaveTime;
    /**
     * Assigned in onCreate; every send method and receiver uses it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Optional external observer; statusListener forwards each status change to it when it is
     * non-null.
     */
    private PlaylistLoader.StatusListener listener;
    /**
     * Static and shared with the helper services in the same process, keyed by cache filename. It
     * is created on first registration and is a ConcurrentHashMap because helpers may read it from
     * their own threads.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;
    /**
     * Turns a map's delete result into a DELETED broadcast on success, or an ERROR broadcast
     * carrying a formatted message on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                sendDeleted(key, path);
            } else {
                String message = getString(R.string.unable_to_delete_file, path);
                sendErrorMessage(key, message);
            }
        }
    };
    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, so the
     * next save point sees a dirty cache, then goes out as STATUS_CHANGE with the enum name as
     * EXTRA_STATUS.
     */
    private PlaylistLoader.StatusListener statusListener = new PlaylistLoader.StatusListener() {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(AudioCacheService.STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, filename);
            localBroadcastManager.sendBroadcast(intent);
            // relay status change
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };
    /**
     * Built once and reused, so progress updates and foreground starts keep editing the same
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Current map. switchCache and merge-and-delete loads replace it, and onDestroy sets it to
     * null, which makes the null-checking public methods fall back to defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    
    public AudioCacheService() {
        super();
    }
    
    /**
     * A null map removes the entry and a null or empty filename is ignored. startSaver registers
     * here before it starts the saver, so the saver can fetch the map by the name in its intent.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (map != null) {
                    cacheRegistry.put(filename, map);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }
    
    /**
     * Returns null for an empty name, before the first registration, or when nothing is registered
     * under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap map = null;
        if ((filename != null) && (filename.length() > 0)) {
        if (cacheRegistry != null) {
            map = cacheRegistry.get(filename);
        }}
        return map;
    }

    /**
     * Runs a helper of the cache (AudioCacheSaver, AudioCacheUpdater) as a foreground service
     * under that notification id.
     */
    static void startInForeground(Service service, int notificationId) {
        // Uses CHANNEL_ID, which onCreate creates on Android O and later; a helper started through
        // startForegroundService has to call this promptly.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, CHANNEL_ID)
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    /**
     * Broadcasts a helper's result (AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) with the
     * extras of the request it answers.
     */
    static void sendResult(Context context, String result, Intent request) {
        // Copies every extra of the request, so listeners can match the reply by the same filename
        // or key they sent.
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }

    /**
     * Saves only when isCacheDirty. It is called when the active download count reaches zero and
     * from onDestroy.
     */
    private void saveCurrentCache() {
        if (isCacheDirty()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Sets "notfound_" plus the filename in the private "AudioCacheService" preferences, which
     * mergeCache reads to skip that file on later merge requests.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skips a null or empty name, a null map, or a file already being saved. The map is registered
     * before the saver starts so it can be found by name. startForegroundService is used because
     * the saver runs in the foreground.
     */
    private void startSaver(String outputFilename, AudioCacheMap map) {
        if ((outputFilename != null) && (outputFilename.length() > 0) && (map != null) && (!outputFilename.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // make map available by filename
            registerCache(outputFilename, map);
            intent.putExtra(EXTRA_FILENAME, outputFilename);
            savingFile = outputFilename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Adopts the map registered under filename or creates one. For an existing map, the listeners
     * are moved onto it so its events reach this service, and with autoSave the current map is
     * passed to merge on it. A new map is registered empty and a load is started. The loader's
     * LOADED reply for the current file calls this again with autoSave and then adopts whatever
     * map is registered under the name. currentFile is set last, after the map swap.
     */
    private void switchCache(String filename, boolean autoSave) {
        // switch to either new or existing map
        AudioCacheMap map = getCache(filename);
        if (map != null) {
            // got existing map
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            if (autoSave && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        } else {
            // need new map
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            startLoader(filename);
        }
        currentFile = filename;
    }
    
    /**
     * A cache never changed since start has both values at 0, which counts as clean.
     */
    private boolean isCacheDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Low-key ongoing notification with no timestamp that alerts only once. It shows the
     * downloading title and takes per-file text and progress later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Save cache
     * @param filename optional filename
     */
    private void saveCache(String filename) {
        // A null or empty filename reaches startSaver and is dropped there.
        startSaver(filename, cacheMap);
    }

    /**
     * Add to pending downloads
     * @param fromUri URI to add
     */
    private void addPending(String fromUri) {
        // ArraySet ignores duplicates, so re-adding a URI that is already pending leaves the set
        // unchanged.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }
    /**
     * Differs from sendErrorMessage: it carries no message and an empty EXTRA_FILE, so listeners
     * cannot tell which file failed.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Start loader
     * @param filename filename
     */
    
    final void startLoader(String filename) {
        // Refuses a null or empty name or the file already loading. The loader is started as a
        // plain service, unlike the saver. Clearing a matching pendingFile keeps a later saver
        // reply from loading the same file again.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFile = filename;
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }
    
    @Override
    public final void setItemProgress(String filename, int progress) {
        // These setters delegate to the current map and do nothing after onDestroy has set
        // cacheMap to null.
        if (cacheMap != null) {
            cacheMap.setProgress(filename, progress);
        }
    }
    
    @Override
    public final void setItemStatus(String filename, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(filename, status);
        }
    }

    /**
     * Send download completed event
     * @param fromUri original URI
     * @param toPath final path
     */
    final void sendDownloaded(String fromUri, String toPath) {
        // Sent from the updater receiver; the downloader receiver sends the same broadcast for
        // downloads of the current cache.
        Intent intent = new Intent();
        intent.setAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Records on the current map whether the item's file is stored on disk.
     */
    public final void setItemSaved(String filename, boolean saved) {
        if (cacheMap != null) {
            cacheMap.setSaved(filename, saved);
        }
    }

    /**
     * Queue download
     * @param fromUri URI
     * @param overwrite true to overwrite
     * @param autoplay true to autoplay
     * @return true if queued or already in cache
     */
    public final boolean queueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns true at once, without touching the counter or the
        // notification. Otherwise activeDownloads is incremented and the foreground notification
        // shown when a download is started. Returns true if the file already exists on disk or a
        // download was started. An empty URI, no map or no network returns false.
        boolean result = false;
        // A repeated request for a URI that is in flight ends here, so a second tap on the same
        // item neither starts a second download nor raises activeDownloads.
        if (isPending(fromUri)) {
            // download is pending
            result = true;
        } else {
            if (cacheMap != null) {
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    boolean proceed = true;
                    // overwrite skips this check altogether. A cached entry whose file is gone
                    // from disk falls through and is downloaded again.
                    if (!overwrite && cacheMap.isCached(fromUri)) {
                        String toPath = cacheMap.getPath(fromUri);
                        // check if file exists
                        File file = new File(toPath);
                        if (file.exists()) {
                            // already in cache
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            Intent intent = new Intent();
                            intent.setAction(ALREADY_IN_CACHE);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH", toPath);
                            localBroadcastManager.sendBroadcast(intent);
                            proceed = false;
                            result = true;
                        }
                    }
                    // With no network nothing is queued and the result stays false, even when the
                    // item was not in the cache.
                    if (proceed && NetworkState.isAvailable()) {
                        Notification notification = getNotificationBuilder().setContentText("").build();
                        // The counter is raised before startForeground. Every started download
                        // must later be balanced by one finishing reply, otherwise the foreground
                        // notification stays up.
                        activeDownloads++;
                        startForeground(R.id.audio_download_notification, notification);
                        // update status
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                        // make download directory if not exists
                        File dir = new File(cacheMap.getDirectory());
                        dir.mkdirs();
                        // get target path
                        String toPath = null;
                        // createPath picks the target file and setPath stores it, so the TO_PATH
                        // extra below reads back the stored path.
                        toPath = cacheMap.createPath(fromUri);
                        cacheMap.setPath(fromUri, toPath);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH", cacheMap.getPath(fromUri));
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", autoplay);
                        // currentFile travels with the request. If the user switches caches before
                        // the reply arrives, the reply no longer counts as isLoadedFile and is
                        // routed to AudioCacheUpdater.
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.OVERWRITE", false);
                        // The downloader gets a list of MIME types to refuse, here only text/html.
                        ArrayList<String> unacceptable = new ArrayList<>();
                        unacceptable.add("text/html");
                        intent.putStringArrayListExtra("com.pelsazo.Dubstep.Radio.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                        startService(intent);
                        result = true;
                        // remember fromUri
                        addPending(fromUri);
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Announces a finished delete under the AudioCache namespace with the key and the file path.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE. The loader receiver then
     * merges it, deletes the file and flags it. Files flagged by markNotFound and the current file
     * are skipped. loadingFile is neither checked nor set, so this can run alongside a normal
     * load.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            // check if file was not found
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.pelsazo.Dubstep.Radio.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }
    
    /**
     * Unlike sendError, it names the file and carries a readable message under ERROR_MESSAGE.
     */
    final void sendErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE", message);
        intent.putExtra(EXTRA_FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Three cases. The same name as currentFile does nothing. With a previous file, the old map is
     * re-registered and saved, then the new one is adopted without merging. With no previous file,
     * for example the first call "a.cache" after start, switchCache merges the items gathered
     * before any file was chosen. A null cacheMap also switches without merging.
     */
    public final void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    registerCache(currentFile, cacheMap);
                    saveCache(currentFile);
                } else {
                    switchCache(filename, true);
                    return;
                }
            }
            switchCache(filename, false);
        }
    }

    /**
     * Check if download is pending
     * @param fromUri URI
     * @return true if pending
     */
    final boolean isPending(String fromUri) {
        // False for a null URI or while no download is pending.
        return (pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri));
    }
    
    /**
     * Download item
     *
     * @param filename filename
     */
    
    public final boolean download(String filename) {
        // Queues without overwrite or autoplay, so an item whose file is on disk is reported as
        // already cached.
        return queueDownload(filename, false, false, null);
    }
    
    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null) {
            if ((fromUri != null) && (fromUri.length() > 0)) {
                CacheItem.CacheState status = cacheMap.getStatus(fromUri);
                if ((status == CacheItem.CacheState.QUEUED) || (status == CacheItem.CacheState.DOWNLOADING)) {
                    Intent intent = new Intent("com.pelsazo.Dubstep.Radio.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }
    
    /**
     * Returns true for any cached item, once the delete has been started or when the file is
     * already missing. It returns false for an unknown item, an empty name, no map or no network.
     * Deletion runs in a FileDeleteTask, and its callback resets the item to unsaved READY and
     * broadcasts DELETED. A missing file is reset the same way with no broadcast.
     */
    public final boolean deleteItem(String filename) {
        boolean result = false;
        if ((cacheMap != null) && (filename != null) && (filename.length() > 0) && NetworkState.isAvailable()) {
            if (cacheMap.isCached(filename)) {
                // get file path
                final String path = cacheMap.getPath(filename);
                if ((path != null) && (path.length() > 0)) {
                    // check if file exists
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleteFinished(boolean success) {
                                if (success) {
                                    cacheMap.setSaved(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                                    sendDeleted(filename, path);
                                } else {
                                    String message = getString(R.string.unable_to_delete_file, path);
                                    sendErrorMessage(filename, message);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        cacheMap.setSaved(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Get item
     * @param filename filename
     * @return CacheItem
     */
    public final CacheItem getItemInfo(String filename) {
        // With no map, a fresh CacheItem.create() is returned instead of null; with a map, the
        // result is whatever getItem gives.
        CacheItem item = null;
        if (cacheMap != null) {
            item = cacheMap.getItem(filename);
        } else {
            item = CacheItem.create();
        }
        return item;
    }

    /**
     * Check if file is downloaded
     * @param filename filename
     * @return true if downloaded
     */
    public final boolean isDownloaded(String filename) {
        // Uses containsItem, while isItemCached uses isCached; the two ask the map different
        // questions.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.containsItem(filename);
        }
        return result;
    }
    public final boolean isItemCached(String filename) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(filename);
        }
        return result;
    }
    
    @Override
    public final String getItemPath(String filename) {
        // Returns "" when there is no map, otherwise the map's stored path.
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(filename);
        }
        return path;
    }
    
    /**
     * LOADED and CANCELLED put the name under EXTRA_FILENAME, whereas the error broadcasts use
     * EXTRA_FILE.
     */
    final void sendLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }
    
    @Override
    public void onCreate() {
        // NetworkState gets its context first, because queueDownload and deleteItem query it.
        super.onCreate();
        NetworkState.setContext(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel must exist before any startForeground on Android O and later. It uses low
        // importance, hides content on the lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }        // create a new cache map
        // Replaces a shared EMPTY map with a private one before attaching this service's status
        // listener.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // downloader filter
        if (downloaderReceiver == null) {
            // FileDownloader reports DOWNLOADED, DOWNLOADING, PROGRESS, CANCELLED and ERROR; all
            // of them go to FileDownloaderReceiver.
            IntentFilter downloaderIntentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // saver filter
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Saves and loads cannot be running for a fresh instance, so the guards start
                // cleared.
                savingFile = "";
            }
        }

        // loader filter
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }

        // updater filter
        if (updaterReceiver == null) {
            // The updater answers the SET_DOWNLOADED requests sent for downloads that belong to a
            // cache file other than the current one.
            IntentFilter updaterIntentFilter = new IntentFilter("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }
    
    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so the saver's reply to this last save
        // never reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }        // save cache
        saveCurrentCache();

        // The listeners are detached so a map still held in the registry stops calling into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM do nothing here, and
        // START_NOT_STICKY keeps the system from restarting the service on its own after it is
        // killed.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // save cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to currentFile. With ONLY_IF_CHANGED, a clean cache is
            // not saved.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            // load cache
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename falls back to currentFile, and startLoader still refuses a file
            // that is already loading.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0)) {
                filename = currentFile;
            }
            startLoader(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {

        }
        else if (action.equals("com.pelsazo.Dubstep.Radio.AudioCache.action.DOWNLOAD")) {
            // initiate download
            String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
            // Same extras as queueDownload takes. The PendingIntent is sent later, when the
            // download finishes, if autoplay is set.
            boolean overwrite = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT");
            queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.pelsazo.Dubstep.Radio.AudioCache.action.DELETE")) {
            // delete file
            String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    // actions
    public static final String ACTION_START = "com.pelsazo.Dubstep.Radio.AudioCache.action.START";
    public static final String ACTION_LOAD_CACHE = "com.pelsazo.Dubstep.Radio.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.pelsazo.Dubstep.Radio.AudioCache.action.SET_ITEM";
    public static final String ACTION_SAVE_CACHE = "com.pelsazo.Dubstep.Radio.AudioCache.action.SAVE_CACHE";

    // extras
    public static final String EXTRA_FILENAME = "com.pelsazo.Dubstep.Radio.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.pelsazo.Dubstep.Radio.extra.STATUS";
    public static final String EXTRA_FILE = "com.pelsazo.Dubstep.Radio.extra.FILE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.pelsazo.Dubstep.Radio.extra.ONLY_IF_CHANGED";

    // broadcasts
    public static final String LOADED = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.LOADED";
    public static final String CANCELLED = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.CANCELLED";
    public static final String ERROR = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ERROR";
    public static final String SAVED = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.SAVED";
    public static final String STATUS_CHANGE = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ALREADY_IN_CACHE = "com.pelsazo.Dubstep.Radio.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * One channel id is shared by the download notification and the helpers' foreground
     * notifications.
     */
    public static final String CHANNEL_ID = "audio_cache";

    /**
     * Handles loader replies for two kinds of request: a plain load of the current file, and a
     * merge-and-delete load started by mergeCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // The merge adopts the map the loader registered for the other file as the
                        // current map, after calling merge with the old map. It registers that map
                        // under currentFile, deletes the source file from the app's private files
                        // directory, flags it not found and removes its registry entry. The delete
                        // result is ignored.
                        if ((filename.length() > 0) && !filename.equals(currentFile)) {
                            AudioCacheMap map = getCache(filename);
                            if (map != null) {
                                // got existing map
                                map.deleteListener = deleteListener;
                                map.statusListener = statusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentFile, cacheMap);

                                // delete file
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteFinished(boolean success) {
                                            // result is ignored
                                        }
                                    });
                                    task.execute(path);
                                }

                                // mark as not found
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheRegistry != null)) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }
                        // A merge changes the current cache, so lastChangeTime is stamped to make
                        // the next save point write it.
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for a file other than currentFile is dropped, and
                        // loadingFile keeps its value in that case.
                        if (filename.equals(currentFile)) {
                            // loaded current file
                            switchCache(filename, true);
                            // clear pending file
                            if (filename.equals(pendingFile)) {
                                pendingFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load being tracked is reported, so a cancel from a merge load causes no
                // broadcast.
                if ((filename != null) && (filename.equals(loadingFile))) {
                    sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.MERGE_AND_DELETE", false);
                // A merge source that no longer exists is flagged so mergeCache will not ask for
                // it again; a missing current file becomes a generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.MERGE_AND_DELETE", false);
                // Failed merge loads are silent; only the tracked load reports an error.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals(loadingFile))) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Each reply counts only when it names savingFile. All three clear the guard and start a
     * waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // saved
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    // update time
                    lastSaveTime = System.currentTimeMillis();
                    // notify
                    Intent broadcast = new Intent();
                    broadcast.setAction(SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    sendCancelled(filename);
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ((filename != null) && (filename.equals(savingFile))) {
                    sendError();
                    savingFile = "";
                    if ((pendingFile != null) && (pendingFile.length() > 0)) {
                        startLoader(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Routes downloader broadcasts. A reply counts for the current map when it was requested for
     * currentFile or when the current map already holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.AUDIO_CACHE_FILENAME");
            boolean isLoadedFile = (cacheFilename != null) && cacheFilename.equals(currentFile);
            if ("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Downloads started elsewhere are also added to the pending set here, so their
                    // finishing replies balance the counter.
                    if (isLoadedFile || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        addPending(fromUri);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.pelsazo.Dubstep.Radio.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI", fromUri);
                        broadcast.putExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isLoadedFile || cacheMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH");
                        // The item is marked saved before it is set DOWNLOADED, so status
                        // listeners see it as stored.
                        cacheMap.setSaved(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A PendingIntent whose owner has cancelled it throws
                                    // CanceledException, which is ignored here.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // wasActive is read before the URI is removed from the set. For example,
                        // with three active downloads one reply leaves two and the notification
                        // stays; the last reply reaches zero, saves a dirty cache and removes the
                        // notification.
                        boolean wasActive = (isLoadedFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download requested for another cache file is handed to AudioCacheUpdater,
                    // with all original extras plus KEY and PATH, so that file records it. The
                    // updater's SAVED reply then sends DOWNLOADED.
                    if (!isLoadedFile) {
                        String toPath = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH");
                        if ((cacheFilename != null) && (!cacheFilename.isEmpty()) && (fromUri != null) && (!fromUri.isEmpty()) && (toPath != null) && (!toPath.isEmpty())) {
                            // set status for background map
                            Intent serviceIntent = new Intent("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.pelsazo.Dubstep.Radio.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isLoadedFile || cacheMap.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.pelsazo.Dubstep.Radio.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.pelsazo.Dubstep.Radio.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // The file name shown in the notification is the part after the last
                            // '/' or, if there is none, the last '\\'; for example
                            // "/data/songs/track.mp3" shows "track.mp3", and a path with neither
                            // is shown whole.
                            int p = path.lastIndexOf('/');
                            if (p < 0) {
                                p = path.lastIndexOf('\\');
                            }
                            if (p >= 0) {
                                filename = path.substring(p + 1);
                            } else {
                                filename = path;
                            }
                        }
                        Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Uses the same id as startForeground, so progress appears in the existing
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isLoadedFile || cacheMap.containsItem(fromUri)) {
                        // cancelled
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // The counter is balanced only for downloads this instance tracked: the
                        // current cache or a pending URI.
                        if (isLoadedFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isLoadedFile || cacheMap.containsItem(fromUri)) {
                        // failed
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the URI; otherwise a
                        // generic ERROR without a file is sent.
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(AudioCacheService.ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE", errorMessage);
                            broadcast.putExtra(EXTRA_FILE, fromUri);
                            localBroadcastManager.sendBroadcast(broadcast);
                        } else {
                            // send error
                            sendError();
                        }
                        if (isLoadedFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads recorded in another cache file. Each reply
     * balances the counter when its key is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY", false);
                    // Autoplay for a background-cache download fires here, after the updater has
                    // stored it.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelsazo.Dubstep.Radio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // DOWNLOADED is announced even when the key was not pending, so listeners
                        // still learn the path.
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // A cancelled or failed update only balances the counter; no broadcast is sent
                    // for it.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.pelsazo.Dubstep.Radio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelsazo.Dubstep.Radio.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
