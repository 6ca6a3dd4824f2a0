/*
 * Tests AudioService by calling onStartCommand directly with action intents and checking the local
 * broadcasts it sends, which Broadcasts records. The shadow media player reports every source as
 * 1000 ms long. setUp resets statics before it builds the service and the recorder, so both use
 * one fresh LocalBroadcastManager. Every send idles the main looper before the test asserts, so
 * posted work and broadcasts have arrived. Most tests use the four-track playlist expanded from
 * the resource arrays, where index 3 is the last track.
 */
package com.drasaren.Media.zaman.jamil2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for the service's extra keys; for example, EXTRA + "STATE" gives
     * "com.example.player.extra.STATE".
     */
    private static final String EXTRA = "com.example.player.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Broadcasts broadcasts;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        // Must run before the service and the recorder register, or receivers left from earlier
        // tests in the sandbox would also get this test's broadcasts.
        Broadcasts.resetStatics();
        // Every data source reports a 1000 ms duration with no preparation delay, so getDuration()
        // is expected to return 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        broadcasts = new Broadcasts("com.example.player.broadcast.STATE_CHANGED",
                "com.example.player.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.example.player.broadcast.ERROR");
        new Playlist.PlaylistBuilder(app);
        // Expands the parallel file, title, description and type arrays into four tracks, so index
        // 1 is "Evening Tone" and index 2 is "High Chime".
        playlist = new Playlist.PlaylistExpander("Audio618862/playlist", "playlist").expand(
                app.getResources().getStringArray(R.array.Audio618862_track_files),
                app.getResources().getStringArray(R.array.Audio618862_track_titles),
                app.getResources().getStringArray(R.array.Audio618862_track_descriptions),
                app.getResources().getStringArray(R.array.Audio618862_track_types)).build();
    }

    /**
     * Callers pass -1 for actions that take no track; idling afterwards lets the service's posted
     * callbacks and broadcasts run before anything is read.
     */
    private void send(String action, int track) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", track);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * last() idles first, then picks the newest STATE_CHANGED broadcast, so this is the service's
     * current state.
     */
    private String state() {
        return broadcasts.last("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        // A fresh start goes Preparing and then Playing, and each state change is followed by a
        // now-playing text broadcast.
        assertEquals(Arrays.asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"),
                broadcasts.actions());
        assertEquals("Preparing", broadcasts.received.get(0).getStringExtra(EXTRA + "STATE"));
        assertEquals("Playing", state());
        assertEquals("Evening Tone", broadcasts.last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", state());
        int before = broadcasts.received.size();
        send(service.getPlayAction(), 1);
        assertEquals("Playing", state());
        // Resuming a paused track must add only two broadcasts, not the four of a fresh start.
        assertEquals(before + 2, broadcasts.received.size());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", state());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void advancesAsShuffleAndRepeatSay() {
        service.setPlaylist(playlist);
        // With the default repeat mode, Next from the last track (3) stops instead of wrapping.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), -1);
        assertEquals("Stopped", state());

        // ALL_TRACKS is set on the playlist field itself, so Next wraps 3 to 0 and Prev wraps 0
        // back to 3.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPrevAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 1500 ms of looper time runs past the 1000 ms duration, so the track completes and
        // ONE_TRACK must replay index 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(3, playlist.getCurrentIndex());
        assertEquals("Playing", state());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        send(service.getNextAction(), -1);
        assertTrue(playlist.getCurrentIndex() != 3);
    }

    @Test
    public void anUnplayableSourceGivesAnError() {
        // A single remote track; the shadow player throws IOException for this URL, so preparation
        // fails and the error names the track's title.
        Playlist remote = new Playlist("remote/list", "remote", Arrays.asList(
                new AudioItem("Gone", "http://localhost/gone.mp3", "", AudioItem.TrackType.REMOTE_FILE)));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/gone.mp3"), new IOException("gone"));
        service.setPlaylist(remote);
        send(service.getPlayAction(), 0);
        assertEquals("Unable to play Gone", broadcasts.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", state());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        Intent load = new Intent("load", null, app, Audio618862_PlaylistManager.class);
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        // The play intent names a playlist id and carries a PendingIntent that loads it; the
        // service is expected to fire that load before playing.
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());

        // Delivering the loaded playlist lets the pending request for track 2 play, which is "High
        // Chime".
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Playing", state());
        assertEquals("High Chime", service.getNowPlayingText());
    }
}
