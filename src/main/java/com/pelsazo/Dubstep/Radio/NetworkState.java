/*
 * Answers three questions through static methods: is a network connected, is external storage
 * mounted, and is the active network both connected and unmetered. The network checks get the
 * ConnectivityManager from the stored context, so setContext must run before them;
 * isStorageAvailable needs no context.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * What the device allows the audio cache to do now: download at all, keep its files, start
 * queued downloads by itself. The application context is set by AudioCacheService.onCreate.
 */
public class NetworkState {

    static Context context;

    static void setContext(Context context) {
        // Because the application context is stored, the static field keeps no reference to the
        // calling component itself.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * @return true when a network is connected.
     */
    public static boolean isAvailable() {
        NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * @return true when the storage of the cached files is mounted, so they may be checked and
     * kept.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true when queued items may be downloaded without being asked: a network is
     * connected and it is not metered.
     */
    public static boolean isAutoDownloadEnabled() {
        // isAvailable is checked first, so with no connected network the metered check is never
        // made and the answer is false.
        return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getConnectivityManager());
    }

    private static ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
