/*
 * Tests the row context menu on a launched Screen whose saved playlist holds one asset track and
 * two remote tracks served by a local TestHttpServer. Items are chosen by row and label through
 * Screen, and the AudioService and AudioCacheService are taken from its runner. The tests cover
 * downloading, offline use and deleting the cached copy of row 1, cancelling a stalled download on
 * row 2, and play, pause, stop and restart on row 0.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The row context menu's player and offline-cache items, on a playlist with remote files. */
@RunWith(RobolectricTestRunner.class)
public class RowContextMenuTest {
    private TestHttpServer server;
    private Screen screen;
    private AudioCacheService cache;
    private String song;

    @Before
    public void setUp() throws Exception {
        // Only /song.mp3 is served here; /long.mp3 stalls only in the cancel test.
        server = new TestHttpServer().serve("/song.mp3", "audio/mpeg", "pretend audio".getBytes());
        song = server.url("/song.mp3");
        screen = new Screen().saved(
                new AudioItem("Tone", "morning_tone.ogg", "", AudioItem.TrackType.ASSET),
                new AudioItem("Song", song, "", AudioItem.TrackType.REMOTE_FILE),
                new AudioItem("Long song", server.url("/long.mp3"), "", AudioItem.TrackType.REMOTE_FILE)).launch();
        cache = screen.runner.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadPlayAndDeleteACachedTrack() throws Exception {
        List<DataSource> played = new ArrayList<>();
        // Records every source the player is given and reports 65 seconds, so the test can tell
        // whether the cached file or the URL was played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(65000, 0);
        });
        // The menu expected for a remote track that is neither cached nor playing.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Download and play", "Download", "Play"), screen.contextMenu(1));

        screen.choose(1, "Download and play");
        assertTrue(cache.isCached(song));
        assertEquals("Song", screen.text(R.id.track_title));
        assertTrue(screen.isMarked(1));
        // After "Download and play", the last source played must be the cached file's path, not
        // the URL.
        assertEquals(DataSource.toDataSource(cache.getPath(song)), played.get(played.size() - 1));

        // Offline, the screen keeps the downloaded track and deletes its file.
        ConnectivityManager connectivity = (ConnectivityManager) screen.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the test can go back online later.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(connectivity);
        network.setActiveNetworkInfo(null);
        screen.controller.pause().stop();
        screen.controller.restart().resume();
        // With no active network, restarting the screen must keep the cached track and end with
        // its cache item PLAYING.
        screen.await(() -> cache.getCacheItem(song).state == CacheItem.CacheState.PLAYING);
        assertTrue(cache.isCached(song));

        File file = new File(cache.getPath(song));
        screen.choose(1, "Delete the downloaded file");
        screen.await(() -> !file.exists());
        assertFalse(cache.isCached(song));
        // Deleting removes the file and the cached flag, and the item goes back to READY.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(song).state);
        network.setActiveNetworkInfo(online);
        screen.choose(1, "Stop");
        screen.choose(1, "Play");
        // Back online, with no cached copy, Play must stream the URL itself.
        assertEquals(DataSource.toDataSource(song), played.get(played.size() - 1));

        screen.choose(1, "Download");
        assertTrue(cache.isCached(song));
    }

    @Test
    public void cancelARunningDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The server holds /long.mp3 until this latch is counted down, after the cancel is chosen.
        server.stalling("/long.mp3", cancelled);
        String url = server.url("/long.mp3");
        cache.downloadFile(url);
        screen.runner.dispatch(false);
        // Dispatches the runner until the download has actually started, so the menu offers
        // "Cancel the download".
        while (cache.getCacheItem(url).state != CacheItem.CacheState.DOWNLOADING) {
            screen.runner.dispatch(false);
            Thread.sleep(5);
        }

        screen.choose(2, "Cancel the download");
        cancelled.countDown();
        screen.settle();
        // Once the server is released and the screen settles, the item must end CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
    }

    @Test
    public void playPauseStopAndRestartTheCurrentTrack() throws Exception {
        AudioService player = screen.runner.get(AudioService.class);
        screen.choose(0, "Play");
        assertTrue(player.isPlaying());
        // Only the current row offers Pause; row 1 must not.
        assertTrue(screen.contextMenu(0).containsAll(Arrays.asList("Pause", "Stop", "Restart from the beginning")));
        assertFalse(screen.contextMenu(1).contains("Pause"));

        player.seekTo(30000);
        screen.choose(0, "Restart from the beginning");
        // After seeking to 30 s, restarting must put the position back under one second.
        assertTrue(player.getPosition() < 1000);
        screen.choose(0, "Pause");
        assertTrue(player.isPaused());
        screen.choose(0, "Stop");
        assertTrue(player.isStopped());
    }
}
