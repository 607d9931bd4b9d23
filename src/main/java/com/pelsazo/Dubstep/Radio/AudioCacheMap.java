/*
 * Keeps one CacheItem per track URI in a ConcurrentHashMap. obtain creates a record on the first
 * write, so setters work for any key, while getters return defaults (NONE, false, "") for unknown
 * keys. Records store only a file name, and full paths are rebuilt under the external files
 * directory's audio_cache folder on every call. write and read share one DataStream layout: a
 * count, then for each record its key, state name, saved flag, file name ("" for none) and
 * progress.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records by track URI. A record keeps only its file's name; paths are built in the
 * cache directory, so getPath takes either a key or a record's file name. Status changes are told
 * to statusListener. The map is written to and read from a cache file by AudioCacheSaver and
 * AudioCacheLoader.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteListener deleteListener;
    public PlaylistLoader.StatusListener statusListener;
    /**
     * ConcurrentHashMap throws on null keys, which is why containsItem and getItem check for null
     * before looking up.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Told whether the file of an item was deleted.
     */
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean result);
    }

    /**
     * Adds the other map's records; they replace records under the same key.
     */
    public void merge(AudioCacheMap other) {
        // The other map's CacheItem objects go in as they are, so later changes through either map
        // touch the same record.
        items.putAll(other.items);
    }

    public void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // The listener hears only real changes: setting the same state twice notifies once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public void setSaved(String key, boolean saved) {
        obtain(key).saved = saved;
    }

    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.saved;
    }

    /**
     * @param name A key, or the file name of a record.
     * @return The full path of the file in the cache directory, or "" when there is no file name.
     */
    public String getPath(String name) {
        CacheItem item = items.get(name);
        // A key with a record uses its stored file name, and any other string is taken as a file
        // name itself. So getPath("a.mp3") with no such key gives "<dir>/a.mp3", while a record
        // whose file name is null gives "".
        String fileName = (item != null) ? item.fileName : name;
        if ((fileName == null) || (fileName.length() == 0)) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Only the file name of the path is kept.
     */
    public void setPath(String key, String path) {
        // setPath(k, "/x/audio_cache/ff_a.mp3") stores "ff_a.mp3", and getPath(k) rebuilds the
        // path against the current directory.
        obtain(key).fileName = new File(path).getName();
    }

    /**
     * The target path for a URI: its file name in the cache directory, prefixed with the URI's
     * hash so that files of the same name from different URIs do not clash.
     */
    public String createPath(String key) {
        // toHexString is unsigned: a hash of 255 gives "ff_" and a negative hash gives eight hex
        // digits, so the result is, for example, "ff_track.mp3".
        String fileName = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), fileName).getPath();
    }

    public String getDirectory() {
        // Read afresh from NetworkState.context on every call, so that context must be set before
        // any path is built.
        return new File(NetworkState.context.getExternalFilesDir(null), "audio_cache").getPath();
    }

    public boolean containsItem(String key) {
        return (key != null) && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        return (key != null) ? items.get(key) : null;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // Unknown keys get a new record here, which is how the setters add entries.
            item = CacheItem.create();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds the records written by write.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int count = data.readInt();
        // Records are added on top of the current ones, and a key read from the file replaces any
        // record already under it.
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = CacheItem.create();
            // An unknown state name throws here, and the records read before it stay in the map.
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            item.saved = data.readBoolean();
            String fileName = data.readUTF();
            // Turns write's "" back into a null file name.
            item.fileName = (fileName.length() > 0) ? fileName : null;
            item.progress = data.readInt();
            items.put(key, item);
        }
    }

    /**
     * Adds the records of the cache file.
     */
    public void read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            read(in);
        }
    }

    /**
     * Writes the records to the cache file of that name in the app's files directory.
     */
    public void write(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name; the stream is closed after write.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            write(out);
        }
    }

    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        // A snapshot, so the count written always equals the number of records written, even if
        // the map changes during the write.
        ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
        data.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.state.name());
            data.writeBoolean(item.saved);
            data.writeUTF((item.fileName != null) ? item.fileName : "");
            data.writeInt(item.progress);
        }
        // Flushed but not closed: the stream belongs to the caller.
        data.flush();
    }
}
