/*
 * Checks the row context menu's Track info for assets, live streams and failures. Each test
 * launches a Screen, chooses the item and reads the info dialog's text views, or the latest toast
 * when the lookup fails. A fresh TestHttpServer plays a stream's server, and a DataSource
 * transform maps each file-descriptor source to the key "asset" so ShadowMediaMetadataRetriever
 * returns the tags the test set. The lookup runs off the main thread, so trackInfo polls through
 * Screen.await until the info dialog appears. tearDown closes the server and clears DataSource's
 * static state so no transform carries into the next test.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.v7.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

/** The row context menu's Track info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        // New per test, so each test gets its own port and handlers.
        server = new TestHttpServer();
    }

    @After
    public void tearDown() {
        server.close();
        // The transforms are static and would otherwise reach the next test.
        DataSource.reset();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden view counts as null, so assertEquals(null, ...) checks that a section is not
        // shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Chooses Track info on the row and waits for a new info dialog. */
    private static Dialog trackInfo(Screen screen, int row) throws Exception {
        // Remembered so a dialog already open does not end the wait.
        Dialog before = ShadowDialog.getLatestDialog();
        screen.choose(row, "Track info");
        // The progress dialog is a framework ProgressDialog, not a support AlertDialog, so only
        // the info dialog ends the wait.
        screen.await(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        // Any file-descriptor source becomes "asset", whatever its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signals");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Tones");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Screen screen = new Screen().launch();

        Dialog dialog = trackInfo(screen, 0);

        assertEquals("Morning Tone", shown(dialog, R.id.title_text));
        assertEquals("Test Signals", shown(dialog, R.id.artist_text));
        assertEquals("Placeholder Tones", shown(dialog, R.id.album_text));
        assertEquals("2020", shown(dialog, R.id.year_text));
        assertEquals("A short 440 Hz tone.", shown(dialog, R.id.description_text));
        // An asset has no server statistics, so that section stays hidden.
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatistics() throws Exception {
        // The assertions map the fields as 3 listeners, 1 online, peak 10, maximum 100, 2 unique,
        // 128 kbps, then the song name.
        server.serve("/7.html", "text/html", "<html><body>3,1,10,100,2,128,Song Name</body></html>".getBytes());
        Screen screen = new Screen().saved(new AudioItem("Radio", server.url("/stream"), "A station.", AudioItem.TrackType.LIVE_STREAM)).launch();

        Dialog dialog = trackInfo(screen, 0);

        // The station name, a blank line, then the current song from the statistics.
        assertEquals("Radio" + System.lineSeparator() + System.lineSeparator() + "Song Name", shown(dialog, R.id.title_text));
        assertEquals(String.join(System.lineSeparator(), "The server is online", "Listeners: 3 (2 unique)",
                "Peak listeners: 10", "Maximum listeners: 100", "Bitrate: 128 kbps"), shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aServerWithoutStatisticsIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Catches every path, counts each request and answers 404 with no body.
        server.handle("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Screen screen = new Screen().saved(new AudioItem("Radio", server.url("/stream"), "A station.", AudioItem.TrackType.LIVE_STREAM)).launch();

        Dialog first = trackInfo(screen, 0);
        // The failed statistics request records the stream url.
        assertEquals(server.url("/stream"), screen.activity.lastBadHtml);
        first.dismiss();

        // No await this time: the dialog must already be showing after choose's settle, since no
        // request is made.
        screen.choose(0, "Track info");
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        assertTrue(second instanceof AlertDialog && second.isShowing());
        assertEquals("Radio", shown(second, R.id.title_text));
        assertEquals("A station.", shown(second, R.id.description_text));
        assertEquals(null, shown(second, R.id.shoutcast_text));
        // One request in all shows the second lookup did not ask the server.
        assertEquals(1, asked.get());
    }

    @Test
    public void turningTheDeviceBeforeThePlaylistLoadsEndsTheLookupWithAToast() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                // The read stays blocked until the state is saved; an interrupt ends the wait and
                // the read still returns "asset".
                reading.await();
            } catch (InterruptedException ignored) {
            }
            return "asset";
        });
        Screen screen = new Screen().launch();
        screen.choose(0, "Track info");
        Bundle state = new Bundle();
        // Saved while the lookup is still blocked and the progress dialog is open.
        screen.controller.saveInstanceState(state);
        // What Android adds for the open progress dialog; Robolectric's showDialog keeps no record of it.
        Bundle dialogs = new Bundle();
        // The keys under which Activity looks for managed dialogs when it restores its state.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);

        // Released only after the save, so the lookup finishes after the old screen's state was
        // taken.
        reading.countDown();
        // A second activity restored from that state, as after a rotation.
        Robolectric.buildActivity(Audio618862.class).setup(state);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsAToast() throws Exception {
        Screen screen = new Screen().saved(new AudioItem("Gone", "gone.ogg", "", AudioItem.TrackType.ASSET)).launch();

        screen.choose(0, "Track info");

        // The toast is already there after choose's settle, with no await.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
        // The progress dialog stays the latest one, so no info dialog followed the failure.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }
}
