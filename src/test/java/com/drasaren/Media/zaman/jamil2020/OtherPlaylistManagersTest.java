/*
 * Runs each of the listed playlist managers through the same cycle: expand and save, load back,
 * then fail to load a file that isn't a playlist. Each manager's own action, broadcast and extra
 * strings come from the row. Its static getters and setters are found by signature through
 * reflection, not by name. A single AudioService shared by every row must end up with the expanded
 * playlist. Statics are reset and a new recorder is registered for each manager, so each row's
 * broadcast list starts empty.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;

/** The 18 other playlist managers, each driven by intent with its own strings. */
@RunWith(RobolectricTestRunner.class)
public class OtherPlaylistManagersTest {
    /** Manager, the root of its actions and broadcasts, the root of its extras. */
    private static final String[][] MANAGERS = {
            {"478845", "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.", "com.acmesoft.Media.demo.player.PlaylistManager.extra."},
            {"479165", "com.drasaren.Media.zaman.jamil2020.Audio479165.PlaylistManager.", "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra."},
            {"479172", "com.example.Media.sample.player2020.Audio479172.PlaylistManager.", "com.example.Media.sample.player2020.PlaylistManager.extra."},
            {"479201", "com.example.Media.player.app.Audio479201.PlaylistManager.", "com.example.Media.player.app.PlaylistManager.extra."},
            {"479525", "com.example.audioplayer.Audio479525.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra."},
            {"479579", "com.example.Media.player.app.Audio479579.PlaylistManager.", "com.example.Media.player.app.PlaylistManager.extra."},
            {"479588", "com.example.audioplayer.Audio479588.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra."},
            {"481523", "com.example.soundplayer.Audio481523.PlaylistManager.", "com.example.soundplayer.PlaylistManager.extra."},
            {"482326", "com.example.audioapp.Audio482326.PlaylistManager.", "com.example.audioapp.PlaylistManager.extra."},
            {"482329", "com.example.audio.player.Audio482329.PlaylistManager.", "com.example.audio.player.PlaylistManager.extra."},
            {"482334", "com.sampledev.Media.player.app2020.Audio482334.PlaylistManager.", "com.sampledev.Media.player.app2020.PlaylistManager.extra."},
            {"482337", "com.example.Media.guide.app.Audio482337.PlaylistManager.", "com.example.Media.guide.app.PlaylistManager.extra."},
            {"482338", "com.example.audioplayer.Audio482338.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra."},
            {"482343", "com.example.audioapp.Audio482343.PlaylistManager.", "com.example.audioapp.PlaylistManager.extra."},
            {"482368", "com.example.audioplayer.Audio482368.PlaylistManager.", "com.example.audioplayer.PlaylistManager.extra."},
            {"482388", "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.", "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra."},
            {"482390", "com.example.Media.player.Audio482390.PlaylistManager.", "com.example.Media.player.PlaylistManager.extra."},
            {"482393", "com.example.mediaplayer.Audio482393.PlaylistManager.", "com.example.mediaplayer.PlaylistManager.extra."},
    };
    /**
     * The four titles after expansion; both the audio service's playlist and the playlist loaded
     * back must match them in this order.
     */
    private static final List<String> EXPANDED = Arrays.asList("Morning Tone", "Evening Tone", "High Chime", "Low Chime");

    private final Application app = RuntimeEnvironment.getApplication();

    /** The manager's own static member with these parameter types and return type. */
    private static Method member(Class<?> manager, Class<?> returns, Class<?>... parameters) {
        // Returns the first static method whose return type and exact parameter types match,
        // whatever its name; a ContextWrapper parameter won't match a Context one.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        // For example, "Audio478845_PlaylistManager has no void[class ...Playlist]" when the
        // setter is missing.
        throw new AssertionError(manager.getSimpleName() + " has no " + returns.getSimpleName() + Arrays.toString(parameters));
    }

    /** Each also hands the expanded playlist to the audio service, and reports a failed read. */
    @Test
    public void eachExpandsSavesAndLoads() throws Exception {
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // Written once, before the loop, and used by every manager's failed-load step.
        try (OutputStream out = app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        for (String[] row : MANAGERS) {
            // Each row registers a new recorder, so the shared manager instance is cleared first;
            // otherwise earlier rows' receivers would record this row's broadcasts.
            Broadcasts.resetStatics();
            @SuppressWarnings("unchecked")
            Class<? extends IntentService> type = (Class<? extends IntentService>)
                    Class.forName("com.drasaren.Media.zaman.jamil2020.Audio" + row[0] + "_PlaylistManager");
            String root = row[1];
            String extra = row[2];
            // For example, "478845_playlist.json"; the expand, the first load and the existence
            // check all use it.
            String file = row[0] + "_playlist.json";
            IntentService manager = Robolectric.buildService(type).create().get();
            Broadcasts broadcasts = new Broadcasts(root + "broadcast.PLAYLIST_EXPANDED", root + "broadcast.PLAYLIST_LOADED",
                    root + "broadcast.PLAYLIST_SAVED", root + "broadcast.ERROR", root + "broadcast.PLAYLIST_NOT_LOADED");

            // A playlist with only a storage key; it is given to both the manager's static setter
            // and the audio service before expanding.
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
            builder.storageKey = "Audio618862/" + row[0];
            Playlist abbreviated = builder.build();
            member(type, void.class, Playlist.class).invoke(null, abbreviated);
            audio.setPlaylist(abbreviated);
            Intent expand = Audio618862_PlaylistManagerTest.expandIntent(type, root, extra, file);
            manager.onStartCommand(expand, 0, 1);
            Workers.idle(manager);
            // Expanding is expected to broadcast PLAYLIST_EXPANDED and then PLAYLIST_SAVED, and to
            // write the file.
            assertEquals(row[0], Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.actions());
            assertTrue(row[0], app.getFileStreamPath(file).exists());
            assertEquals(row[0], EXPANDED, Audio618862_PlaylistManagerTest.titles(audio.getPlaylist()));

            // The cast makes invoke pass one null argument rather than a null argument array;
            // clearing the playlist means the load must supply it.
            member(type, void.class, Playlist.class).invoke(null, (Playlist) null);
            Intent load = new Intent(root + "action.LOAD", null, app, type);
            load.putExtra(extra + "FILENAME", file);
            // With a max age of 0, the status afterwards is still expected to be FRESH.
            load.putExtra(extra + "MAX_AGE_MILLISECS", 0L);
            manager.onStartCommand(load, 0, 2);
            Workers.idle(manager);
            // Index 2 follows the two broadcasts from the expand step.
            assertEquals(row[0], "PLAYLIST_LOADED", broadcasts.actions().get(2));
            assertEquals(row[0], EXPANDED, Audio618862_PlaylistManagerTest.titles((Playlist) member(type, Playlist.class).invoke(null)));
            assertEquals(row[0], PlaylistStatus.FRESH, member(type, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));

            // Reuses the load intent with the non-playlist file, so the status getter must then
            // report ERROR_LOADING.
            load.putExtra(extra + "FILENAME", "broken.json");
            manager.onStartCommand(load, 0, 3);
            Workers.idle(manager);
            assertEquals(row[0], PlaylistStatus.ERROR_LOADING, member(type, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
        }
    }
}
