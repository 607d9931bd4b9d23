/*
 * Checks the Playlist rules the screens and the player depend on, using a three-track list built
 * from Radio76006's resource arrays: stepping with next and previous under each repeat mode,
 * shuffle mode and advance reason, the type checks on each item, and a save-and-load round trip
 * through PlaylistLoader that must fail on a missing or truncated file. threeTracks builds a fresh
 * list for each use, so settings changed by one test never reach another.
 */
package com.pelsazo.Dubstep.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules the screens and the player rest on: stepping through a list, expandability, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.path = "Radio76006/radio_playlist_403328_432666_76006";
        expander.ownerClassName = "com.pelsazo.Dubstep.Radio.Radio76006";
        // addTracks reads four parallel arrays; per listsWithUrlItemsAreExpandable the three items
        // are an asset, a downloadable URL and a live stream.
        return expander.addTracks(app, R.array.Radio76006_track_files, R.array.Radio76006_track_titles,
                R.array.Radio76006_track_descriptions, R.array.Radio76006_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndShuffle() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());        // end of the list, repeat off
        playlist.setCurrentIndex(2);
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());         // a manual step wraps
        // previous from index 0 wraps to the last index, 2.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps the same index on completion, but a manual step below still moves on,
        // from 0 to 1.
        playlist.next(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three items, twenty shuffled steps must never repeat the current index and must
        // always land on a valid one.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
        // With no current item, shuffling can pick any item, the last one too.
        boolean lastPicked = false;
        // If each pick were uniform over the three items, missing index 2 in all sixty tries would
        // have a chance of (2/3)^60, about 3 in 100 billion.
        for (int i = 0; i < 60 && !lastPicked; i++) {
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.AdvanceReason.MANUAL);
            lastPicked = playlist.getCurrentIndex() == 2;
        }
        assertTrue(lastPicked);
    }

    @Test
    public void listsWithUrlItemsAreExpandable() {
        // Checked from the resource arrays directly, before any playlist is built.
        assertTrue(Playlist.isExpandable(app, R.array.Radio76006_track_types, R.array.Radio76006_track_files));
        Playlist playlist = threeTracks();
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).isDownloadable() && playlist.getItem(1).hasShareableUrl());
        assertFalse(playlist.getItem(2).isDownloadable());
    }

    @Test
    public void savedFileKeepsTheListAndItsSettings() throws IOException {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // save writes list.json to the app's files directory; load reads it into the loader, and
        // toPlaylist builds a new Playlist from what was read.
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist loaded = loader.toPlaylist(app);
        assertTrue(playlist.isSameAs(loaded) && loaded != playlist);
        assertEquals("Radio76006", loaded.folder);
        assertEquals(playlist.name, loaded.name);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        // The loader's timestamp is the saved file's modification time.
        assertEquals(app.getFileStreamPath("list.json").lastModified(), loader.timestamp);
        // Two-byte characters survive wherever the read buffer's end falls (one of the two names
        // puts a character across it).
        for (String prefix : new String[] {"", "a"}) {
            // new char[5000] holds 5000 NUL characters, each replaced by é; in UTF-8 each é takes
            // two bytes, so the name is 10000 bytes long and the one-byte "a" shifts every
            // character's offset by one.
            playlist.name = prefix + new String(new char[5000]).replace('\0', '\u00e9');
            new Playlist.PlaylistLoader(playlist).save(app, "list.json");
            loader = new Playlist.PlaylistLoader();
            loader.load(app, "list.json");
            assertEquals(playlist.name, loader.toPlaylist(app).name);
        }
    }

    @Test
    public void aMissingOrBrokenFileFailsTheLoad() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            // A file that does not exist must raise FileNotFoundException and leave the loader
            // marked as failed.
            missing.load(app, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            // JSON cut off after the "items" key, which the loader must reject with an IOException
            // other than FileNotFoundException.
            out.write("{\"items\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(app, "broken.json");
            throw new AssertionError("loaded a broken file");
        } catch (IOException expected) {
            assertTrue(broken.hasFailed() && !(expected instanceof FileNotFoundException));
        }
    }
}
