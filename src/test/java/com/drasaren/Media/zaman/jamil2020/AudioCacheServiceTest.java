/*
 * Robolectric tests of the audio cache against a local HTTP server that serves a fake song. A
 * download must land in the cache folder, be recorded and broadcast, fire its PendingIntent and
 * leave the foreground. A new instance must reload the cache file, and DELETE must remove the file
 * and reset the entry. A change made during a save must be written by the next save. An older
 * cache file must be merged, then deleted, and nothing may start while offline.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** Drives the cache as the screen does: bound calls, and DOWNLOAD/DELETE intents. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Intents sent to the cache use this package root in their action names.
     */
    private static final String ROOT = "com.drasaren.Media.zaman.jamil2020.";
    private static final String CACHE_FILE = "audio_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] song = "pretend this is audio".getBytes();
    private TestHttpServer server;
    private ServiceRunner runner;
    private AudioCacheService cache;
    private Broadcasts broadcasts;
    private String url;

    @Before
    public void setUp() throws Exception {
        Broadcasts.resetStatics();
        server = new TestHttpServer().serve("/song.mp3", "audio/mpeg", song);
        url = server.url("/song.mp3");
        runner = new ServiceRunner();
        cache = runner.get(AudioCacheService.class);
        broadcasts = new Broadcasts(AudioCacheService.DOWNLOADED_BROADCAST_ACTION, AudioCacheService.LOADED_BROADCAST_ACTION,
                AudioCacheService.ALREADY_IN_CACHE_BROADCAST_ACTION, AudioCacheService.DELETED_BROADCAST_ACTION,
                AudioCacheService.STATUS_CHANGE_BROADCAST_ACTION);
        cache.switchToFile(CACHE_FILE);
        runner.dispatch(true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void downloadsSavesReloadsAndDeletes() throws Exception {
        // The PendingIntent targets AudioService under an autoplay action, so the runner can later
        // tell that it was started.
        PendingIntent autoplay = PendingIntent.getService(app, 1,
                new Intent("autoplay", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(cache.download(url, false, true, autoplay));
        runner.dispatch(true);

        File file = new File(cache.getPath(url));
        // The downloaded copy sits in an audio_cache folder under the app's files directory and
        // holds exactly the served bytes.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        assertEquals(url, broadcasts.last("DOWNLOADED").getStringExtra(AudioCacheService.FROM_URI_EXTRA));
        assertTrue(runner.wasStarted("autoplay"));
        // Once the download has finished, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Asking again for a cached URL reports ALREADY_IN_CACHE with the existing path.
        assertTrue(cache.downloadFile(url));
        assertEquals(file.getPath(), broadcasts.last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.TO_PATH_EXTRA));

        // The file name is registered to null before a fresh instance switches to it; the LOADED
        // broadcast then shows the entries came from the file.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.switchToFile(CACHE_FILE);
        runner.dispatch(true);
        assertEquals(CACHE_FILE, broadcasts.last("LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(restarted.isCached(url));

        // DELETE goes through startService the way the screen sends it, so the runner has to
        // dispatch it before the DELETED broadcast can arrive.
        Intent delete = new Intent(ROOT + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra(AudioCacheService.FROM_URI_EXTRA, url);
        app.startService(delete);
        runner.dispatch(true);
        broadcasts.await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // After deletion the entry is still tracked but is back in the READY state.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void aChangeDuringASaveIsWrittenByTheNextSave() throws Exception {
        assertTrue(cache.download(url, false, false, null));
        runner.dispatch(true);
        // SAVE_CACHE makes the cache start the saver service; the test delivers that intent to the
        // saver by hand and idles its private looper so the file gets written.
        cache.onStartCommand(new Intent(ROOT + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class), 0, 1);
        AudioCacheSaver saver = runner.get(AudioCacheSaver.class);
        saver.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        Thread.sleep(5);
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        shadowOf((Looper) looper.get(saver)).idle();

        // The file is written; its SAVED broadcast is still on the way when the track stops.
        cache.setStatus(url, CacheItem.CacheState.STOPPED);
        runner.dispatch(true);
        Intent save = new Intent(ROOT + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // ONLY_IF_CHANGED asks for a save only when something changed; the STOPPED state set after
        // the first write must count as a change, even though the first save's SAVED broadcast
        // comes later.
        save.putExtra(AudioCacheService.ONLY_IF_CHANGED_EXTRA, true);
        cache.onStartCommand(save, 0, 2);
        runner.dispatch(true);
        // Reading the file back proves the second save wrote STOPPED.
        assertEquals(CacheItem.CacheState.STOPPED, AudioCacheMap.read(app, CACHE_FILE).getStatus(url));
    }

    @Test
    public void loadAndMergeTakesInAnOlderFileAndDeletesIt() throws Exception {
        // Writes a cache file under a second name with one completed entry, for the merge to take
        // in.
        AudioCacheMap older = new AudioCacheMap(1, null);
        older.setPath("http://old/track.mp3", "/somewhere/track.mp3");
        older.setComplete("http://old/track.mp3", true);
        older.write(app, "Audio618862_cache.dat");

        cache.loadAndMerge("Audio618862_cache.dat");
        runner.dispatch(true);

        assertEquals("Audio618862_cache.dat", broadcasts.await("LOADED").getStringExtra(AudioCacheService.FILENAME_EXTRA));
        assertTrue(cache.isCached("http://old/track.mp3"));
        // Waits up to 100 rounds of 10 ms, about one second, for the merged file to be deleted,
        // dispatching between tries.
        for (int i = 0; i < 100 && app.getFileStreamPath("Audio618862_cache.dat").exists(); i++) {
            runner.dispatch(false);
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("Audio618862_cache.dat").exists());
        // The merged entry is now in the map registered under the main cache file name.
        assertTrue(AudioCacheService.getCache(CACHE_FILE).isCached("http://old/track.mp3"));
    }

    @Test
    public void offlineStartsNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download returns false, posts no foreground notification and
        // tracks nothing.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertFalse(cache.download(url, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertFalse(cache.isTracked(url));
    }
}
