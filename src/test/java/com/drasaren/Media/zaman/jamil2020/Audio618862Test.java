/*
 * Robolectric tests that launch the player screen through a Screen helper and check what the user
 * sees and what the AudioService holds. Tapping a row starts it, and the transport buttons and
 * seeking update both the views and the service. Shuffle and repeat cycle and survive a restart.
 * Sharing names the playing or chosen track. A refresh expands and saves the playlist, so the next
 * start only loads it. On destroy, the list drops its adapter.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio618862Test {

    @Test
    public void playsWhatTheUserTaps() throws Exception {
        Screen screen = new Screen().launch();
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "High Chime", "Low Chime"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));

        // Row 1 is Evening Tone, whose 65-second length makes the total read 1:05 and the seek bar
        // maximum 65000.
        screen.tapRow(1);
        assertEquals("Evening Tone", screen.text(R.id.track_title));
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(65000, seekBar.getMax());
        assertTrue(screen.isMarked(1));
        // The seek bar's listener is fed 30000 as a user change; the asserts expect the label to
        // read 0:30 and the service position to be 30 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.settle();
        assertEquals("0:30", screen.text(R.id.time_current));
        assertEquals(30, screen.runner.get(AudioService.class).getPosition() / 1000);

        screen.click(R.id.pause);
        assertTrue(screen.shown(R.id.play));
        // Next from row 1 moves to row 2 and prev returns to row 1, both while paused.
        screen.click(R.id.next);
        assertEquals("High Chime", screen.text(R.id.track_title));
        assertTrue(screen.isMarked(2));
        screen.click(R.id.prev);
        assertEquals("Evening Tone", screen.text(R.id.track_title));

        // Stop from the options menu brings back the play button and resets the elapsed time to
        // 0:00.
        screen.menu(R.id.stop);
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
    }

    /**
     * Runs onPrepareOptionsMenu again before reading a check mark, so the menu reflects current
     * state rather than its state at creation.
     */
    private static boolean checked(Screen screen, int id) {
        Menu menu = shadowOf(screen.activity).getOptionsMenu();
        screen.activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isChecked();
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRemembered() throws Exception {
        Screen screen = new Screen().launch();
        assertTrue(checked(screen, R.id.shuffle_mode_off));
        // Each indicator tap changes the mode and announces the new one in a toast.
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.shuffle_mode_on));

        // Repeat cycles from off to single, then all, then back to off; the menu item then sets
        // ALL_TRACKS on the service directly.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertTrue(checked(screen, R.id.repeat_mode_single));
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        screen.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.runner.get(AudioService.class).getRepeatMode());

        // Destroying the screen and launching a new one shows the shuffle and repeat choices were
        // stored, not just held in memory.
        screen.controller.pause().stop().destroy();
        Screen restarted = new Screen().launch();
        assertTrue(checked(restarted, R.id.shuffle_mode_on));
        assertTrue(checked(restarted, R.id.repeat_mode_all));
    }

    @Test
    public void sharesTheRowsTrackAndWhatIsPlaying() throws Exception {
        Screen screen = new Screen().launch();
        // With nothing playing, the shared text falls back to the app name.
        screen.menu(R.id.share);
        Intent shared = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Audio Player", shared.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(0);
        screen.menu(R.id.share);
        assertEquals("Listening to Morning Tone", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Sharing from a row's menu names that row's track, not the one playing.
        screen.choose(3, "Share");
        assertEquals("Listening to Low Chime", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAndTheNextStartLoadsTheSavedPlaylist() throws Exception {
        Screen screen = new Screen().launch();
        Playlist shown = Audio618862_PlaylistManager.getCurrentPlaylist();
        MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while expansion runs and collapses once it
        // ends.
        shadowOf(screen.activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        screen.settle();
        assertFalse(refresh.isActionViewExpanded());
        // Expansion replaces the shown playlist object but keeps four rows.
        assertNotSame(shown, Audio618862_PlaylistManager.getCurrentPlaylist());
        assertEquals(4, screen.rows().size());
        screen.controller.pause().stop().destroy();

        Screen restarted = new Screen();
        restarted.launch();
        // Once a saved playlist exists, the restart sends LOAD and never EXPAND.
        assertTrue(restarted.runner.wasStarted("com.example.player.Audio618862.PlaylistManager.action.LOAD"));
        assertFalse(restarted.runner.wasStarted("com.example.player.Audio618862.PlaylistManager.action.EXPAND"));
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "High Chime", "Low Chime"), restarted.rows());
    }

    @Test
    public void theListDropsItsAdapterWhenTheScreenGoes() throws Exception {
        Screen screen = new Screen().launch();
        RecyclerView list = screen.activity.findViewById(R.id.recycler);
        // The screen's list must be a DetachingRecyclerView, whose adapter is expected to be null
        // after destroy.
        assertTrue(list instanceof DetachingRecyclerView);
        assertNotNull(list.getAdapter());
        screen.controller.pause().stop().destroy();
        assertNull(list.getAdapter());
    }
}
