/*
 * Holds an ordered list of AudioItem objects and a current index, which next and previous move by
 * the repeat and shuffle rules. Items are added only by PlaylistExpander, which copies its
 * settings and metadata into a new Playlist in build, and by fromJson when PlaylistLoader reads a
 * saved file. Equality comes in two strengths: matches compares ids, and isSameAs also compares
 * every item in order. The loader and the expander each keep a small state machine whose CANCELLED
 * state is checked under a lock before work starts.
 */
package com.pelsazo.Dubstep.Radio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items with the current index and the repeat and shuffle modes used when
 * advancing. PlaylistExpander builds one from the four parallel track arrays of a screen, and
 * PlaylistLoader saves and loads one as a JSON file in app storage.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    /**
     * Why the playlist moves on: MANUAL when the user asks for the next track, COMPLETED when
     * the current track has finished playing.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public enum PlaylistSource {AUTOMATIC}

    public String id;
    public String name;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Folder under assets/ that asset item uris are relative to; empty for none. */
    public String folder;
    /**
     * toJson does not write this field and fromJson does not read it, so a loaded playlist starts
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** Index of the current item; -1 for none. */
    public int currentIndex = -1;

    // Metadata the playlist managers carry over from the unexpanded to the expanded playlist.
    public String author, description, genre, version, category, imageUrl, baseUrl, date, url;
    public String annotation, info, artist, attributes, properties, options, extras, details;
    public String cacheDir, dataDir, downloadDir, cacheKey, defaultTrackType, fileExtension, separator;
    public String extension, prefix, suffix, entries, listUrl, tracksPath, sourceDir, baseDirectory;
    public String playlistLink, streamerUrl, streamerScriptUrl, genres, xmlFile, tracks, tempDir;
    public String[] files, titles, descriptions, trackTypes;
    public int flags, currentPosition, maxItems, bitmapResId, position;
    public long modified;

    /**
     * Private, so only the nested classes and fromJson add to it; getItem and getUri throw for an
     * index outside 0 to size()-1.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * All playlists share this one generator for shuffle picks.
     */
    private static final Random random = new Random();

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compared with AudioItem.areSame rather than equals; the first match wins, so when
            // items repeat the lower index is returned.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1, even when an item's uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isCurrentIndex(int index) {
        // With no current item (-1), no index qualifies, because -1 fails isValidIndex.
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Move to the next item. A finished track is played again with ONE_TRACK; with SHUFFLE another
     * item is picked at random; at the end of the list a manual step or ALL_TRACKS starts again
     * from the top, while a finished last track with repeat OFF leaves no current item (-1).
     */
    public void next(AdvanceReason reason) {
        final int count = items.size();
        // An empty list always ends with no current item, whatever the reason or the modes.
        if (count == 0) {
            currentIndex = -1;
        }
        else if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            // Stay on the current track.
        }
        else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            // ONE_TRACK holds only for COMPLETED with a valid index, so a MANUAL step falls
            // through to here. With a current item, the draw covers count-1 values and values at
            // or above it shift up by one: for count 5 and current 2, draws 0 to 3 become 0, 1, 3
            // or 4. With no current item, all count indexes are possible. Shuffle never yields -1,
            // so it never ends the playlist.
            int index = random.nextInt(isValidIndex(currentIndex) ? count - 1 : count);
            // Skip over the current item so that shuffling always moves on.
            currentIndex = isValidIndex(currentIndex) && index >= currentIndex ? index + 1 : index;
        }
        else if (currentIndex + 1 < count) {
            // A negative index starts at 0; for count 3 and current 0, this gives 1.
            currentIndex = currentIndex < 0 ? 0 : currentIndex + 1;
        }
        else {
            // Reached at the last item or with an index at or past count. For count 3 and current
            // 2, MANUAL or ALL_TRACKS wraps to 0, while COMPLETED with OFF gives -1.
            currentIndex = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
    }

    /** Move to the previous item, from the first item to the last. */
    public void previous() {
        final int count = items.size();
        if (count == 0) {
            currentIndex = -1;
        }
        else {
            // From the first item or from no current item, it wraps to the last one, giving 3 for
            // count 4; shuffle and repeat modes play no part here.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
        }
    }

    /** True for this very list: the same object, or the same id with the same items. */
    public boolean isSameAs(Playlist other) {
        if (other == this) {
            return true;
        }
        // matches needs equal non-null ids, so two different playlists with null ids are never the
        // same. The sizes are compared first, and then the items pairwise in order with areSame.
        if (other == null || !matches(other) || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** True for the same playlist (same id), so an index can be carried over. */
    public boolean matches(Playlist other) {
        // A null id matches only the same object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Tell whether a screen's tracks include URL items (remote or stream), so that its playlist is
     * loaded from the saved JSON and can be refreshed.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        final String[] types = context.getResources().getStringArray(typesResId);
        final String[] files = context.getResources().getStringArray(filesResId);
        // Stops at the shorter of the two arrays, so types past the last file are ignored; empty
        // arrays give false.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // The first entry that fromName maps to anything other than ASSET returns true at
            // once.
            if (AudioItem.TrackType.fromName(types[i]) != AudioItem.TrackType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; there is nothing to set up. */
    public static void prepare() {
    }

    /**
     * Writes only the id, name, folder, modes, current index and, for each item, its title,
     * description, artist, album, year, uri and type name. Metadata fields, playerState and the
     * string arrays are not saved. A key whose value is null is left out, because JSONObject.put
     * with null removes the mapping.
     */
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("folder", folder);
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("currentIndex", currentIndex);
        final JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            final JSONObject o = new JSONObject();
            o.put("title", item.title);
            o.put("description", item.description);
            o.put("artist", item.artist);
            o.put("album", item.album);
            o.put("year", item.year);
            o.put("uri", item.uri);
            o.put("type", item.type.typeName);
            array.put(o);
        }
        json.put("items", array);
        return json;
    }

    /**
     * Reverses toJson. Text fields fall back to null when absent, while repeatMode, shuffleMode,
     * currentIndex, items and each item's type are required and throw JSONException when missing.
     * The saved currentIndex is taken as it is, without comparing it to the item count.
     */
    static Playlist fromJson(JSONObject json) throws JSONException {
        final Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        final JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject o = array.getJSONObject(i);
            final AudioItem item = new AudioItem();
            item.title = o.optString("title", null);
            item.description = o.optString("description", null);
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            item.uri = o.optString("uri", null);
            item.type = AudioItem.TrackType.fromName(o.getString("type"));
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes one playlist as a JSON file in app storage. The file's modification time is
     * the playlist's timestamp. The state is set to CANCELLED from another thread to cancel.
     */
    public static class PlaylistLoader {

        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Marked volatile so that a CANCELLED written by another thread is seen. begin, finish and
         * fail change the state under the loader's lock, and finish and fail move it only from
         * RUNNING, so a cancel that lands during the read or write stays CANCELLED.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the second constructor; save needs it, and load does not touch it.
         */
        private Playlist playlist;
        /**
         * Stays null until a load parses a file; toPlaylist builds its Playlist from it.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read the named file from app storage.
         * @throws FileNotFoundException if there is no such file.
         * @throws IOException if it cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns without reading or throwing, so json
            // stays null and toPlaylist gives null.
            if (!begin()) {
                return;
            }
            try {
                // getFileStreamPath resolves the name inside the app's private files directory. A
                // missing file makes FileInputStream throw FileNotFoundException, which the catch
                // below rethrows unchanged after marking the state FAILED.
                final File file = context.getFileStreamPath(filename);
                final InputStream in = new FileInputStream(file);
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    // The loop stops when read returns -1 at end of stream; with this non-empty
                    // buffer read never returns 0.
                    while ((n = in.read(buffer)) > 0) {
                        text.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                // Taken after the stream is closed; File.lastModified gives 0 if the file is gone
                // by then.
                timestamp = file.lastModified();
                // Text that is not a JSON object fails here, inside load, as an IOException that
                // wraps the JSONException; missing keys only show up later, in toPlaylist.
                json = new JSONObject(text.toString("UTF-8"));
            }
            catch (IOException | JSONException e) {
                fail();
                // JSONException is wrapped so that callers deal with a single checked exception
                // type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /** The playlist read by load, or null when nothing was read. */
        public Playlist toPlaylist(Context context) {
            try {
                // Each call builds a new Playlist from the same json, so two calls give two
                // separate objects.
                return json == null ? null : fromJson(json);
            }
            catch (JSONException e) {
                // A JSON object without the required keys ends here: the state becomes FAILED,
                // even if it was DONE or CANCELLED, and null is returned.
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Write the playlist given to the constructor to the named file in app storage. */
        public void save(Context context, String filename) throws IOException {
            if (!begin()) {
                return;
            }
            try {
                // The whole text is built in memory before the file is opened, so a JSONException
                // thrown here leaves any existing file untouched.
                final byte[] data = playlist.toJson().toString().getBytes("UTF-8");
                final OutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    out.write(data);
                }
                finally {
                    out.close();
                }
                // The timestamp comes from the file system after the close, not from the clock, so
                // it equals what a later load of the same file reads.
                timestamp = context.getFileStreamPath(filename).lastModified();
            }
            catch (IOException | JSONException e) {
                fail();
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        /**
         * A loader can be reused: DONE or FAILED goes back to RUNNING here, and only CANCELLED
         * blocks a new run.
         */
        private synchronized boolean begin() {
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = LoaderState.RUNNING;
            return true;
        }

        private synchronized void finish() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        private synchronized void fail() {
            if (state == LoaderState.RUNNING) {
                state = LoaderState.FAILED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * Managers start from an existing playlist's id and name; screens set path ("folder/name",
     * which becomes the name), ownerClassName (the playlist id), source and modes.
     */
    public static class PlaylistExpander {

        private enum ExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        public String id;
        public String name;
        public String path;
        public String ownerClassName;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String author, description, genre, version, category, imageUrl, baseUrl, date, url;
        public String annotation, info, artist, attributes, properties, options, extras, details;
        public String cacheDir, dataDir, downloadDir, cacheKey, defaultTrackType, fileExtension, separator;
        public String extension, prefix, suffix, entries, listUrl, tracksPath, sourceDir, baseDirectory;
        public String playlistLink, streamerUrl, streamerScriptUrl, genres, xmlFile, tracks, tempDir, folder;
        public String[] files, titles, descriptions, trackTypes;
        public int currentIndex = -1, flags, currentPosition, maxItems, bitmapResId, position;
        public long modified;

        /**
         * Marked volatile for the isCancelled checks made between items without the lock, while
         * cancel and the transitions in expand and build take the lock.
         */
        private volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Every expand or addTracks call appends to this list and nothing clears it, so expanding
         * the same arrays twice lists each track twice.
         */
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The context is ignored and id and name stay null, so build falls back to ownerClassName
         * and path.
         */
        public PlaylistExpander(Context context) {
        }

        /** Add one item per entry of the parallel arrays; types are "asset", "remote" or "stream". */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, expand returns at once; otherwise the state moves to RUNNING, even
            // after an earlier build set it to DONE.
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return this;
                }
                state = ExpanderState.RUNNING;
            }
            // Cancellation is checked before each entry, so a cancel from another thread stops the
            // loop between items and keeps the items already added. titles, descriptions and types
            // need at least files.length entries; a shorter array throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                final AudioItem item = new AudioItem();
                item.uri = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = AudioItem.TrackType.fromName(types[i]);
                items.add(item);
            }
            return this;
        }

        /** Add the tracks of the four string-array resources. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // An id that names no string array makes getStringArray throw before any item is
            // added.
            return expand(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes));
        }

        /** The playlist built so far, or null once cancelled. */
        public Playlist build() {
            synchronized (this) {
                if (state == ExpanderState.CANCELLED) {
                    return null;
                }
                state = ExpanderState.DONE;
            }
            final Playlist playlist = new Playlist();
            // An explicit id or name wins; otherwise the ownerClassName and path a screen sets are
            // used.
            playlist.id = id != null ? id : ownerClassName;
            // The name is the path "folder/name" a screen sets; its folder part is the asset folder.
            playlist.name = name != null ? name : path;
            playlist.folder = folder;
            // Only when no folder was set: "sounds/rain" gives "sounds", a name with no slash
            // gives "", and "a/b/c" gives "a/b", because the last slash counts.
            if (folder == null && playlist.name != null) {
                final int slash = playlist.name.lastIndexOf('/');
                playlist.folder = slash < 0 ? "" : playlist.name.substring(0, slash);
            }
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.currentIndex = currentIndex;
            // The new playlist gets its own list holding the same AudioItem objects, so a later
            // expand does not change it, but changes to an item show in both.
            playlist.items.addAll(items);
            // Metadata is copied field by field, and the string arrays are shared rather than
            // copied; source is not carried over.
            playlist.author = author; playlist.description = description; playlist.genre = genre;
            playlist.version = version; playlist.category = category; playlist.imageUrl = imageUrl;
            playlist.baseUrl = baseUrl; playlist.date = date; playlist.url = url;
            playlist.annotation = annotation; playlist.info = info; playlist.artist = artist;
            playlist.attributes = attributes; playlist.properties = properties; playlist.options = options;
            playlist.extras = extras; playlist.details = details; playlist.cacheDir = cacheDir;
            playlist.dataDir = dataDir; playlist.downloadDir = downloadDir; playlist.cacheKey = cacheKey;
            playlist.defaultTrackType = defaultTrackType; playlist.fileExtension = fileExtension;
            playlist.separator = separator; playlist.extension = extension; playlist.prefix = prefix;
            playlist.suffix = suffix; playlist.entries = entries; playlist.listUrl = listUrl;
            playlist.tracksPath = tracksPath; playlist.sourceDir = sourceDir; playlist.baseDirectory = baseDirectory;
            playlist.playlistLink = playlistLink; playlist.streamerUrl = streamerUrl;
            playlist.streamerScriptUrl = streamerScriptUrl; playlist.genres = genres; playlist.xmlFile = xmlFile;
            playlist.tracks = tracks; playlist.tempDir = tempDir; playlist.files = files; playlist.titles = titles;
            playlist.descriptions = descriptions; playlist.trackTypes = trackTypes; playlist.flags = flags;
            playlist.currentPosition = currentPosition; playlist.maxItems = maxItems;
            playlist.bitmapResId = bitmapResId; playlist.position = position; playlist.modified = modified;
            return playlist;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpanderState.PENDING;
        }

        public boolean isRunning() {
            return state == ExpanderState.RUNNING;
        }
    }
}
