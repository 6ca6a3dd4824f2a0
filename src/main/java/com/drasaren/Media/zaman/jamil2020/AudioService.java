/*
 * Plays a playlist's tracks through one MediaPlayer at a time, driven by start commands for play,
 * pause, stop, previous and next. onStartCommand routes each action to play, stop or advance. play
 * releases the old player, opens the track from the assets, the offline cache file or its URL, and
 * prepares it asynchronously, while the prepared, completion and error listeners carry playback
 * on. Every state change goes through setState, which mirrors it into the playlist and broadcasts
 * it. A static reference to the running service lets playlist loaders hand over newly loaded
 * playlists on the main thread.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the playlist's folder, remote files
 * and live streams. Started with the play, pause, stop, previous and next actions; reports its
 * state through local broadcasts.
 */
public class AudioService extends Service {

    public enum PlayerState {Stopped, Preparing, Paused, Playing}

    /**
     * Action, broadcast and extra names are these prefixes plus a suffix, e.g. ACTION + "PLAY".
     */
    private static final String ACTION = "com.example.player.audio.action.";
    private static final String BROADCAST = "com.example.player.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";

    /** The service while it runs, for the playlist managers' hand-over. */
    private static AudioService running;

    /** Where the next prepared track starts, in milliseconds. */
    public int pendingSeekPosition;

    private Playlist playlist;
    private PlayerState playerState = PlayerState.Stopped;
    private MediaPlayer player;
    /**
     * Kept from the last start command that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    /**
     * When set, the hand-over of the awaited playlist plays awaitedTrack; it is cleared once used.
     */
    private boolean autoPlay;
    /** The playlist a play request waits for, and its track. */
    private String awaitedPlaylistId;
    private int awaitedTrack = -1;
    private LocalBroadcastManager broadcastManager;

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /** A playlist manager loaded a playlist: the service takes it if it holds or awaits it. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posting to the main looper runs the hand-over on the main thread, where onStartCommand also
     * runs, so the service's fields are not changed from the loader's thread.
     */
    private static void handOver(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // Nothing happens without a running service or with a null or empty playlist.
                if (service == null || loaded == null || loaded.size() == 0) {
                    return;
                }
                // The awaited playlist is matched by id; it replaces the held one and, if a play
                // request is pending, starts the requested track.
                if (loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.playlist = loaded;
                    if (service.autoPlay) {
                        service.autoPlay = false;
                        service.play(service.awaitedTrack);
                    }
                } else if (loaded.isSamePlaylist(service.playlist) && !loaded.isSameAs(service.playlist)) {
                    AudioItem current = service.getCurrentItem();
                    if (current != null && loaded.indexOf(current) != -1) {
                        loaded.setCurrentIndex(loaded.indexOf(current));
                    }
                    service.playlist = loaded;
                }
            }
        });
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && item.type.isLiveStream();
    }

    /** A prepared track is playing or paused. */
    public boolean hasTrack() {
        // Stopped and Preparing count as having no track, so position and duration give -1 while a
        // track loads.
        return player != null && (isPlaying() || isPaused());
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /** The current track's title, or its URL when it has none; "" without a track. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || isStopped()) {
            return "";
        }
        // An empty or null title falls back to the URL.
        return item.title != null && item.title.length() > 0 ? item.title : item.url;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // running is cleared in onDestroy only while it still points at this instance.
        running = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action does nothing; START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        // Without the extra, the previous player type is kept.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (action.equals(getPlayAction())) {
            onPlayRequest(intent);
        } else if (action.equals(getPauseAction())) {
            // Pause only acts while playing; a player that is still preparing is left alone.
            if (isPlaying()) {
                player.pause();
                setState(PlayerState.Paused);
            }
        } else if (action.equals(getStopAction())) {
            stop();
        } else if (action.equals(getPrevAction())) {
            if (playlist != null) {
                play(playlist.previous());
            }
        } else if (action.equals(getNextAction())) {
            if (playlist != null) {
                // Next goes through advance, so -1 from the playlist stops playback; previous's
                // index goes straight to play.
                advance(playlist.next(Playlist.AdvanceReason.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays TRACK_INDEX, or resumes the paused track when that is the one asked for. A request
     * for a playlist this service does not hold (the cache's autoplay) loads that playlist first.
     */
    private void onPlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A request naming a playlist other than the held one is remembered and its load intent
        // fired; handOver plays it once that playlist arrives.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            awaitedTrack = index;
            autoPlay = true;
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (load != null) {
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    broadcastError(e.toString());
                }
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        // An invalid index falls back to the current index, then to 0; e.g. -1 with a valid
        // current index 3 plays track 3.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // Resuming the paused current track avoids preparing it again; a request for the track
        // already playing is ignored, and any other request restarts through play.
        if (isPaused() && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlayerState.Playing);
        } else if (!isPlaying() || !playlist.isCurrentIndex(index)) {
            play(index);
        }
    }

    private void advance(int index) {
        if (index == -1) {
            stop();
        } else {
            play(index);
        }
    }

    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists at a time.
        release();
        playlist.setCurrentIndex(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The pending seek is applied once and cleared, so only the next prepared track
                // starts at that position.
                if (pendingSeekPosition > 0) {
                    mp.seekTo(pendingSeekPosition);
                    pendingSeekPosition = 0;
                }
                mp.start();
                setState(PlayerState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track advances with COMPLETED; -1 from the playlist stops playback.
                advance(playlist.next(Playlist.AdvanceReason.COMPLETED));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                fail(getString(R.string.error_unable_to_play, getNowPlayingText()));
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Asset URLs are relative to the playlist folder, e.g. folder "music" and URL
                // "a.mp3" open "music/a.mp3"; an empty folder uses the URL alone.
                String path = playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // MediaPlayer lets the caller close the descriptor once setDataSource has
                // returned.
                afd.close();
            } else {
                // A track the offline cache holds plays from its downloaded file.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String key = playlist.getItemKey(index);
                // The downloaded file is used only when the cache marks the key complete and the
                // file still exists; otherwise the URL is streamed.
                boolean cached = cache != null && cache.isCached(key) && new File(cache.getPath(key)).exists();
                player.setDataSource(cached ? cache.getPath(key) : item.url);
            }
            // prepareAsync returns at once; the prepared listener starts playback later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.error_unable_to_play, item.title != null ? item.title : item.url));
            return;
        }
        // Reached only when the data source was set; on failure, fail has already broadcast
        // Stopped and the error.
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlayerState.Preparing);
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void fail(String message) {
        stop();
        broadcastError(message);
    }

    /**
     * Nulling the field makes hasTrack false until a new player is prepared.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Each change sends STATE_CHANGED and then NOW_PLAYING_TEXT_CHANGED, whose text is empty once
     * Stopped.
     */
    private void setState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
        intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter has to list that category
     * as well as the action.
     */
    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
