package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio618862Test {

    @Test
    public void playsWhatTheUserTaps() throws Exception {
        Screen screen = new Screen().launch();
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "High Chime", "Low Chime"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));

        screen.tapRow(1);
        assertEquals("Evening Tone", screen.text(R.id.track_title));
        assertEquals("1:05", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause));
        assertFalse(screen.shown(R.id.play));
        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(65000, seekBar.getMax());
        assertTrue(screen.isMarked(1));

        screen.click(R.id.pause);
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.next);
        assertEquals("High Chime", screen.text(R.id.track_title));
        assertTrue(screen.isMarked(2));
        screen.click(R.id.prev);
        assertEquals("Evening Tone", screen.text(R.id.track_title));

        screen.menu(R.id.stop);
        assertTrue(screen.shown(R.id.play));
        assertEquals("0:00", screen.text(R.id.time_current));
    }
}
