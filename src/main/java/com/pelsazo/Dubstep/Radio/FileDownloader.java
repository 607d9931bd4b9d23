/*
 * Runs file downloads as a queued background service and reports each stage through local
 * broadcasts that carry the requesting intent's extras. onHandleIntent takes one request at a time
 * on the worker thread: it resolves the destination, holds a Wi-Fi lock and copies the connection
 * into the file, while a ProgressReporter broadcasts progress and answers with the cancel flag.
 * Cancel requests are handled in onStartCommand on the main thread, so they take effect while a
 * download is in progress. The volatile fromUri, timestamp and cancelled fields are the state the
 * two threads share.
 */
package com.pelsazo.Dubstep.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.pelsazo.Dubstep.Radio.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_PROGRESS = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_CANCELLED = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.pelsazo.Dubstep.Radio.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.pelsazo.Dubstep.Radio.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.pelsazo.Dubstep.Radio.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.pelsazo.Dubstep.Radio.extra.TIMESTAMP";
    private static final String EXTRA_ACCEPT_HEADER = "com.pelsazo.Dubstep.Radio.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.pelsazo.Dubstep.Radio.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.pelsazo.Dubstep.Radio.extra.OVERWRITE";
    private static final String EXTRA_ERROR_MESSAGE = "com.pelsazo.Dubstep.Radio.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.pelsazo.Dubstep.Radio.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.pelsazo.Dubstep.Radio.extra.TOTAL_BYTES";

    /**
     * Set by onHandleIntent for the download in progress and read by onStartCommand to decide
     * whether a cancel request matches it.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Cleared at the start of each download, so a cancel only affects the download that is running
     * when it arrives.
     */
    private volatile boolean cancelled;
    /**
     * Reporter of the latest download; its own flag is set alongside cancelled so that onProgress
     * starts returning true.
     */
    ProgressReporter downloadTask;
    /**
     * Assigned in onCreate, which runs before any command is handled, so every broadcast method
     * can use it.
     */
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has done its work in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File target = downloadFile(fromUri, toPath, acceptHeader, mimeTypes, overwrite, intent);
            // A cancel takes precedence over a finished file; a null target means downloadFile has
            // already broadcast the error.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (target != null) {
                broadcastDownloaded(fromUri, target.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Returns the file written, or the existing file when overwrite is false and it already
     * exists, or null after an IOException, which is reported as an error broadcast.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File target = new File(toPath);
            // For a directory destination, a file name derived from the URI is appended.
            if (target.isDirectory()) {
                String defaultFileName = URLUtil.guessFileName(fromUri, null, null);
                if (defaultFileName == null)
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                target = new File(target, defaultFileName);
            }

            if (overwrite || !target.exists()) {
                WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Example-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it no
                        // matter how many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // A failed acquire is only logged, and the download goes ahead without
                            // the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    String destination = target.getAbsolutePath();
                    // The broadcast carries the resolved path, so listeners learn the file name
                    // chosen for a directory destination.
                    broadcastManager.sendBroadcast(createIntent(BROADCAST_DOWNLOADING, fromUri, destination, originalIntent));

                    downloadTask = new ProgressReporter(fromUri, new Intent(originalIntent));
                    ProgressReporter reporter = downloadTask;
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && DownloadUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            // FileNotFoundException is an IOException, so a rejected content type
                            // is reported through the catch below like any network failure.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        DownloadUtils.copyToFile(connection, target, reporter);
                    }
                    return target;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                } finally {
                    // Checking isHeld avoids releasing a lock that acquire never took.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return target;
            }
        }

        return null;
    }

    /**
     * Passed to DownloadUtils.copyToFile as the progress listener; totalBytes stays 0 until
     * setTotalBytes is called.
     */
    private final class ProgressReporter implements DownloadUtils.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // A twentieth of the total, but at least 2 MiB: a total of 100,000,000 bytes gives
            // 5,000,000, while an unknown total of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * .05), 2048 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onDestroy() {
        // Flags any running download as cancelled when the service is torn down.
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel is seen while
     * onHandleIntent is still busy with a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals(ACTION_CANCEL)) {
                    String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel older than the current download is ignored: a cancel timestamp of
                    // 100 against a current 200 does not match, while 0 on either side matches.
                    boolean matched = !(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);

                    // A null URI cancels whatever is running, regardless of timestamp; an empty
                    // URI never matches.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && matched)) {
                        cancelled = true;
                        if (downloadTask != null) {
                            downloadTask.cancelled = true;
                        }
                        // The broadcast names the current download's URI, not the one in the
                        // cancel request.
                        broadcastCancelled(this.fromUri, intent);
                    }
                }
            }
        }
        // The cancel intent is still queued, and onHandleIntent then returns at once for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        broadcastManager.sendBroadcast(createIntent(BROADCAST_CANCELLED, fromUri, null, originalIntent));
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = createIntent(BROADCAST_ERROR, fromUri, null, originalIntent);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        broadcastManager.sendBroadcast(createIntent(BROADCAST_DOWNLOADED, fromUri, toPath, originalIntent));
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = createIntent(BROADCAST_PROGRESS, fromUri, null, originalIntent);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent createIntent(String action, String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Every extra of the request is copied, so listeners can match a broadcast to the
            // intent that started it; FROM_URI is overwritten just after.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);

        // When no path is given, any TO_PATH copied from the request stays in the broadcast.
        if (toPath != null) {
            intent.putExtra(EXTRA_TO_PATH, toPath);
        }
        return intent;
    }
}
