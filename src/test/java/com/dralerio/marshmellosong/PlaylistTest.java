/*
 * Checks, under Robolectric, how Playlist steps through its tracks under each repeat and shuffle
 * mode. It also checks which resource arrays count as expandable, and how PlaylistLoader writes a
 * playlist to private storage and reads it back. Most tests build the same three-track list
 * through radio(): a local file, a remote file and a live stream, so one list covers every track
 * kind. The round-trip test needs saveFile to finish before loadFile reads the same name, and
 * createPlaylist runs only after a successful load.
 */
package com.dralerio.marshmellosong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dralerio.marshmellosong.Playlist.AdvanceReason;
import com.dralerio.marshmellosong.Playlist.RepeatMode;
import com.dralerio.marshmellosong.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules of Playlist, its loader and AudioItem that the playlist jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Robolectric's application context. The loader saves and reads through it, so names such as
     * round.json resolve to its private files folder.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist radio() {
        // The four arrays are read by index, so each holds three entries. The last array marks the
        // third track as live, which the load test checks later through stream.isLive.
        return new Playlist.PlaylistExpander("Audio586611/playlist_1", "Radio").setTracks(
                new String[] {"station_intro.ogg", "http://localhost:18611/remote_track.ogg", "http://localhost:18611/live"},
                new String[] {"Station Intro", "Remote Track", "Live Radio"},
                new String[] {"a", "b", "c"},
                new String[] {"file", "file", "live"}).build();
    }

    @Test
    public void advancesByRepeatModeAndMovesBack() {
        // With repeat off, two completions move the index from 0 to 1 to 2. A third completion
        // returns false and leaves the index at 2.
        Playlist list = radio();
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertFalse("repeat off stops after the last track", list.advance(AdvanceReason.COMPLETED));
        assertEquals(2, list.currentIndex());
        // A manual advance ignores the end of the list and wraps from 2 to 0.
        assertTrue("a user's next wraps", list.advance(AdvanceReason.MANUAL));
        assertEquals(0, list.currentIndex());

        // With ONE_TRACK, a completion reports true but keeps index 0, while a manual next still
        // moves to 1.
        list.repeatMode = RepeatMode.ONE_TRACK;
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.currentIndex());
        list.advance(AdvanceReason.MANUAL);
        assertEquals(1, list.currentIndex());

        // ALL_TRACKS wraps a completion from 2 back to 0, and moveToPrevious wraps the other way,
        // from 0 to 2.
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.advance(AdvanceReason.COMPLETED));
        assertEquals(0, list.currentIndex());
        list.moveToPrevious();
        assertEquals("previous goes from the first to the last", 2, list.currentIndex());

        // An empty list has nothing to move to, even on a manual next.
        assertFalse(new Playlist.PlaylistExpander("x", "x").build().advance(AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceAndMovesBackInPlayOrder() {
        // Shuffle starts from index 1, then completions are followed until advance returns false.
        // Each index must be new, and three distinct indices show that a pass visits every track
        // once and then stops.
        Playlist list = radio();
        list.shuffleMode = ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(list.currentIndex());
        while (list.advance(AdvanceReason.COMPLETED)) {
            assertTrue("no track twice", played.add(list.currentIndex()));
        }
        assertEquals(3, played.size());

        // Previous steps back along the shuffled order, not the index order, so one manual next
        // must land on the same last track again.
        int last = list.currentIndex();
        list.moveToPrevious();
        assertNotEquals(last, list.currentIndex());
        list.advance(AdvanceReason.MANUAL);
        assertEquals(last, list.currentIndex());
    }

    @Test
    public void remoteTracksMakeAPlaylistExpandable() {
        // isExpandable gets only the context and the types and files array ids. Audio586510's
        // arrays must count as not expandable and Audio586611's as expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio586510_track_types, R.array.Audio586510_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio586611_track_types, R.array.Audio586611_track_files));
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist list = radio();
        list.repeatMode = RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // The artist is edited after build, so the round trip also proves that per-item edits are
        // written, not only the values from the arrays.
        list.itemAt(1).artist = "The Band";
        new Playlist.PlaylistLoader(list).saveFile(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.loadFile(app, "round.json");
        Playlist loaded = loader.createPlaylist(app);
        // lastModified must come from the file on disk, so it is compared with the saved file's
        // own timestamp.
        assertEquals(app.getFileStreamPath("round.json").lastModified(), loader.lastModified);
        assertTrue(loaded.matches(list));
        assertEquals("Radio", loaded.title);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.currentIndex());
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(loaded.itemAt(i).matches(list.itemAt(i)));
        }
        assertEquals("The Band", loaded.itemAt(1).artist);
        // The reloaded items keep their kinds: local, downloadable remote, and live stream.
        assertTrue(loaded.itemAt(0).isLocal());
        assertTrue(loaded.itemAt(1).isDownloadable());
        assertTrue(loaded.itemAt(2).stream.isLive());
    }

    @Test
    public void missingAndDamagedFilesFailApart() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A missing file must throw FileNotFoundException and still leave the loader marked as
        // failed.
        try {
            loader.loadFile(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.hasFailed());
        }

        // Mode 0 is Context.MODE_PRIVATE, so the file is overwritten. Its JSON is cut off inside
        // the items array.
        try (FileOutputStream out = app.openFileOutput("damaged.json", 0)) {
            out.write("{\"id\": \"x\", \"items\": [".getBytes("UTF-8"));
        }
        loader = new Playlist.PlaylistLoader();
        // FileNotFoundException is a subclass of IOException, so it is caught first; that way a
        // parse failure can't pass as a missing file.
        try {
            loader.loadFile(app, "damaged.json");
            fail();
        } catch (FileNotFoundException e) {
            fail("a damaged file is not a missing one");
        } catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }
}
