/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome through LocalBroadcastManager broadcasts and a status stored in
 * SharedPreferences. onHandleIntent picks loadPlaylist, expandPlaylist or savePlaylist by intent
 * action. Every status change goes through setStatus, and the static readStatus, isLoading,
 * isExpanding and isSaving read it back from preferences. The static currentPlaylist links the
 * jobs: a successful load or expand replaces it, and expand and save read it. A cancel intent is
 * handled in onStartCommand on the main thread, which flags the running loader and expander so the
 * worker thread sees it.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio481523_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.example.soundplayer.Audio481523.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.example.soundplayer.PlaylistManager.";
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_CANCEL_RUNNING_TASKS = ACTION_PREFIX+"action.CANCEL";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
    /**
     * Preference file name shared by setStatus and readStatus; if the two ever disagree, the
     * static readers find no key and report UNKNOWN.
     */
    private static final String SHARED_PREF_TAG = "com.example.soundplayer.Audio481523.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance and can be reached by the static
     * getCurrentPlaylist and setCurrentPlaylist without a running service.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These volatile fields are written on the main thread in onStartCommand and onDestroy and
     * read on the worker thread in onHandleIntent.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last setStatus value; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * @return An intent that can be used to call {@link #startService} on this
     * {@code Audio481523_PlaylistManager} instance to load the specified playlist
     */
    static Intent createLoadIntent(Context context, String pathAndFilename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio481523_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, pathAndFilename);
        // A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded through
        // this intent is accepted however old its timestamp is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read neither fails nor is cancelled and the file is fresh
     * enough; otherwise returns null and leaves STALE, NOT_FOUND or ERROR_LOADING in status. A
     * cancelled read sets no status here, so status stays LOADING and the caller reports the
     * cancellation.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before the read, so the time spent reading does not count
                // toward the playlist's age.
                final long nowMillis = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long ageMillis = (nowMillis - playlistLoader.timestamp);
                    // Example: maxAge 86,400,000 and a timestamp two hours old give age 7,200,000,
                    // so the playlist is FRESH; a timestamp later than now gives a negative age,
                    // which is STALE unless maxAge is 0 or less.
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before the caller replaces currentPlaylist
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * @return The most recently persisted status of this {@code Audio481523_PlaylistManager} instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SHARED_PREF_TAG, MODE_PRIVATE);
        // Only an existing key is parsed; the stored text must be a PlaylistStatus constant name,
        // which setStatus ensures by writing name().
        if (sp != null && sp.contains(STATUS))
            status = PlaylistStatus.valueOf(sp.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public Audio481523_PlaylistManager() {
        super("Audio481523_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * error starts true, so a null playlist or a null or empty filename ends in ERROR_SAVING and
     * an error broadcast; the filename is left out of that broadcast when it is null. A failed
     * write takes the same path after SAVING has been set.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            error = false;
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Callers must call this before broadcastError, because that method sends the field set here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    private void saveStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SHARED_PREF_TAG, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spEditor = sp.edit();
            if (spEditor != null) {
                spEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value; all setStatus calls run on the worker thread.
                spEditor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status setStatus last stored, so each caller sets the error status first.
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
        // while a playlist is being expanded.
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A read or write in progress is marked cancelled unless the status is SAVING; under
        // SAVING a write is left to run on.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
                (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before the read, so the static isLoading reports true for the
                // whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms) applies only when the extra is absent;
                // createLoadIntent always sends 0, which means no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, so a cancelled read reports
                    // CANCELLED_LOADING and not NOT_LOADED; the expander is checked too because a
                    // cancel request flags both.
                    if (cancelled ||
                            ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing loaded.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS,status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Works on a snapshot, so a later change to currentPlaylist does not alter the
                // playlist being expanded.
                final Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;
                    final int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: an empty filename makes doSave false whatever the flag says; a null
                    // filename makes "".equals false, so doSave follows the flag, and savePlaylist
                    // then reports ERROR_SAVING.
                    final boolean doSave =
                            !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point returns without expanding and skips
                    // any save.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else {
                        playlist = expandPlaylist(tracksResId, titlesResId,
                                descriptionsResId, trackTypesResId, loadedPlaylist);
                    }
                    // Catches a cancel that arrived while expandPlaylist was running.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(loadedPlaylist, playlist);
                        // Saves the expanded playlist, which broadcastPlaylistExpanded has already
                        // made current.
                        if (doSave)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts an
                // error.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_RUNNING_TASKS.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistExpanded(final Playlist oldPlaylist, final Playlist playlist) {
        if (playlist != null) {
            AudioService.onPlaylistExpanded(playlist);
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before sending, so a receiver that calls
            // getCurrentPlaylist gets the new playlist.
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcastIntent);
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            Intent bcastIntent = new Intent();
            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(bcastIntent);
        }
    }

    /**
     * Builds a new playlist with the loaded playlist's id and name from four string-array
     * resources that are read in parallel. Metadata, options, flags and extras are assigned by
     * reference from the loaded playlist. Resource ids are 0 when their extras were not sent and
     * go to getStringArray unchanged.
     */
    private Playlist expandPlaylist(final int tracksResId, final int titlesResId,
                                     final int descriptionsResId, final int trackTypesResId,
                                     final Playlist loadedPlaylist) {
        Playlist playlist = null;
        final Resources resources = getResources();
        if (resources != null) {
            playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
            if (playlistExpander != null) {
                final String tracks[] = resources.getStringArray(tracksResId);
                final String titles[] = resources.getStringArray(titlesResId);
                final String descriptions[] = resources.getStringArray(descriptionsResId);
                final String trackTypes[] = resources.getStringArray(trackTypesResId);
                playlistExpander.metadata = loadedPlaylist.metadata;
                playlistExpander.options = loadedPlaylist.options;
                playlistExpander.flags = loadedPlaylist.flags;
                playlistExpander.extras = loadedPlaylist.extras;
                playlist = playlistExpander.expand(tracks, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before super queues it, so a cancel
        // reaches a job already running on the worker. The cancel intent is still queued, and
        // onHandleIntent ignores it; cancelled stays true for this instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_RUNNING_TASKS.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
