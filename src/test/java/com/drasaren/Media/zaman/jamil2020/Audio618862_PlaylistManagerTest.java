/*
 * Robolectric tests that feed intents straight into the playlist manager's onStartCommand and wait
 * for its worker. They then check broadcasts, the current playlist and the status kept in
 * preferences. They cover an expand that saves, followed by a load of the same file, each reason a
 * load can fail, and a CANCEL that arrives while the worker is busy.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Drives the manager by intent exactly as the screen sends them. */
@RunWith(RobolectricTestRunner.class)
public class Audio618862_PlaylistManagerTest {
    private static final String ACTION = "com.example.player.Audio618862.PlaylistManager.action.";
    private static final String BROADCAST = "com.example.player.Audio618862.PlaylistManager.broadcast.";
    /**
     * Extras use a root without the Audio618862 segment, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.example.player.PlaylistManager.extra.";
    private static final String FILE = "Audio618862_playlist.json";
    private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Evening Tone", "High Chime", "Low Chime");

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio618862_PlaylistManager manager;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        Broadcasts.resetStatics();
        manager = Robolectric.buildService(Audio618862_PlaylistManager.class).create().get();
        // actions() and last() report these broadcasts by the part after the prefix, in arrival
        // order, as the asserts show.
        broadcasts = new Broadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
                BROADCAST + "PLAYLIST_SAVED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "ERROR");
    }

    private void send(Intent intent) throws Exception {
        // Calling onStartCommand directly queues the intent on the IntentService worker;
        // Workers.idle then lets it run before the test asserts.
        manager.onStartCommand(intent, 0, 1);
        Workers.idle(manager);
    }

    /** EXPAND as the screen sends it: the Audio618862 arrays, saved to the file afterwards. */
    static Intent expandIntent(Class<?> manager, String actionRoot, String extraRoot, String file) {
        // The manager class and the action and extra roots are parameters, so the same intent can
        // be built for another manager.
        Intent intent = new Intent(actionRoot + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(extraRoot + "FILES_RES_ID", R.array.Audio618862_track_files);
        intent.putExtra(extraRoot + "TITLES_RES_ID", R.array.Audio618862_track_titles);
        intent.putExtra(extraRoot + "DESCRIPTIONS_RES_ID", R.array.Audio618862_track_descriptions);
        intent.putExtra(extraRoot + "TRACK_TYPES_RES_ID", R.array.Audio618862_track_types);
        intent.putExtra(extraRoot + "FILENAME", file);
        // SAVE_AFTER_EXPANDING is why an expand is followed by PLAYLIST_SAVED and a file on disk.
        intent.putExtra(extraRoot + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private AudioService expand() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.storageKey = "Audio618862/playlist_909424_794654_618862";
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        audio.setPlaylist(builder.build());
        // The service's playlist is made current before EXPAND; the test later expects the
        // expanded titles in the service's playlist as well.
        Audio618862_PlaylistManager.setCurrentPlaylist(audio.getPlaylist());
        send(expandIntent(Audio618862_PlaylistManager.class, "com.example.player.Audio618862.PlaylistManager.", EXTRA, FILE));
        return audio;
    }

    private Intent load(String file, long maxAge) {
        Intent intent = new Intent(ACTION + "LOAD", null, app, Audio618862_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", file);
        // MAX_AGE_MILLISECS limits how old the saved file may be: 86400000 is one day, while 1 ms
        // makes a file saved a moment earlier STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }

    @Test
    public void expandSavesAndTheNextLoadReadsTheSameTracks() throws Exception {
        AudioService audio = expand();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
        Playlist expanded = Audio618862_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, titles(expanded));
        assertEquals(EXPANDED, titles(audio.getPlaylist()));
        assertEquals("chime_high.ogg", expanded.getItem(2).url);
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(2).type);
        assertTrue(new File(app.getFilesDir(), FILE).exists());

        // Clearing the current playlist shows that the later LOAD is what sets it again.
        Audio618862_PlaylistManager.setCurrentPlaylist(null);
        send(load(FILE, 86400000L));
        // Index 2, because the expand already produced two broadcasts.
        assertEquals("PLAYLIST_LOADED", broadcasts.actions().get(2));
        Playlist loaded = Audio618862_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, titles(loaded));
        assertEquals("Audio618862", loaded.folder);
        // The loaded copy counts as the same playlist as the expanded one, even though it is a new
        // object read from the file.
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(PlaylistStatus.FRESH, Audio618862_PlaylistManager.readStatus(app));
    }

    @Test
    public void loadFailuresSayWhy() throws Exception {
        send(load("missing.json", 0));
        assertEquals("NOT_FOUND", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expand();
        // Sleeping 5 ms makes the just-saved file older than the 1 ms maximum age, so the load
        // reports STALE.
        Thread.sleep(5);
        send(load(FILE, 1));
        assertEquals("STALE", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name fails through the ERROR broadcast, not through PLAYLIST_NOT_LOADED.
        send(load("", 0));
        assertEquals("ERROR_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));

        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        // Unparseable content reports ERROR_LOADING through PLAYLIST_NOT_LOADED and also stores
        // that status.
        send(load("broken.json", 0));
        assertEquals("ERROR_LOADING", broadcasts.last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio618862_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelWhileBusyCancelsTheLoad() throws Exception {
        expand();
        CountDownLatch busy = new CountDownLatch(1);
        // Reflection reaches IntentService's private looper, so a runnable blocked on the latch
        // can hold the worker while LOAD and CANCEL are sent behind it.
        Field looper = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        new Handler((Looper) looper.get(manager)).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        manager.onStartCommand(load(FILE, 0), 0, 2);
        // CANCEL arrives while LOAD is still waiting; the asserts expect that load to end as
        // CANCELLED_LOADING once the worker is free.
        manager.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio618862_PlaylistManager.class), 0, 3);
        // Releasing the latch lets the held worker go on to the waiting LOAD.
        busy.countDown();
        Workers.idle(manager);

        assertEquals("CANCELLED_LOADING", broadcasts.last("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio618862_PlaylistManager.readStatus(app));
    }
}
