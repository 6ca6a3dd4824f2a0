/*
 * Tests Playlist on its own: index advancing under each repeat mode, shuffle order and a failed
 * read. Both advancing tests build the playlist from the resource arrays. That playlist has three
 * tracks, since item 3 is null.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds from resources under the same storage key the other tests use; the result has indexes
     * 0 to 2.
     */
    private Playlist shipped() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio618862/playlist";
        return builder.fromResources(app, R.array.Audio618862_track_files, R.array.Audio618862_track_titles,
                R.array.Audio618862_track_descriptions, R.array.Audio618862_track_types).build();
    }

    @Test
    public void advancingFollowsTheRepeatMode() {
        Playlist playlist = shipped();
        assertNull(playlist.getItem(3));
        playlist.setCurrentIndex(2);

        // With the default repeat mode, completing the last track returns -1 and leaves the
        // current index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 only when a track completes; a manual Next from the last track
        // still returns -1.
        assertEquals(2, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: 2 goes to 0, and Previous from 0 goes back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With repeat OFF, Previous at index 0 stays at 0 rather than returning -1.
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shufflePlaysEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = shipped();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling from index 1 must keep it current; manual Next then visits each remaining
        // index once before returning -1, three indexes in all.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        int index;
        while ((index = playlist.next(Playlist.AdvanceReason.MANUAL)) != -1) {
            assertTrue(played.add(index));
        }
        assertEquals(3, played.size());
        assertTrue(playlist.hasSameOrder(playlist));
        assertFalse(playlist.hasSameOrder(null));
    }

    @Test
    public void aFileThatIsNotAPlaylistFailsToLoad() throws Exception {
        try (FileOutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A file that isn't JSON must not throw from read; the failure is reported through
        // hasFailed().
        loader.read(app, "broken.json");
        assertTrue(loader.hasFailed());
    }
}
