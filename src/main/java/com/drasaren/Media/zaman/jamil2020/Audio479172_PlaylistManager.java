/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and writes the latest PlaylistStatus to shared
 * preferences so other components can poll it through readStatus and the is... helpers. A load
 * reads a file through a Playlist.PlaylistLoader and discards it if cancelled, failed or too old;
 * a good result goes into the static currentPlaylist. An expand adds tracks from four string-array
 * resources to that currentPlaylist through a Playlist.PlaylistExpander, replaces it with the
 * result and may save it. Expand and save therefore need a playlist set first by a load or by
 * setCurrentPlaylist.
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

public class Audio479172_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names all begin with the string getActionPrefix returns; the extra
     * keys use a different prefix and do not.
     */
    public static final String ACTION_LOAD = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.example.Media.sample.player2020.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.Media.sample.player2020.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.Media.sample.player2020.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Media.sample.player2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Media.sample.player2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Media.sample.player2020.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Media.sample.player2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.example.Media.sample.player2020.Audio479172.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_STATUS = "com.example.Media.sample.player2020.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.example.Media.sample.player2020.PlaylistManager.extra.PLAYLIST_ID";

    /*
     * Shared preferences.
     */

    private static final String STATUS = "STATUS";

    /*
     * Used to load, expand or save a playlist.
     */

    private volatile Playlist.PlaylistLoader audioPlaylistLoader;
    /**
     * Written on the worker thread in onHandleIntent and read on the main thread in onStartCommand
     * and onDestroy, so volatile makes the newest reference visible there.
     */
    private volatile Playlist.PlaylistExpander audioPlaylistExpander;

    /**
     * Only ever set to true, by a cancel intent. It then stays set for this service instance, so
     * later loads and expands queued in the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Created in onCreate; every broadcast method relies on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /*
     * Outcome of useful operations.
     */

    private static Playlist currentPlaylist;

    /*
     * Status of the most recent operation.
     */

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /*
     * Constructor.
     */

    public Audio479172_PlaylistManager() {
        super("Audio479172_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. Callers that leave out EXTRA_MAX_AGE_MILLISECS
     * get the one-day default applied in onHandleIntent instead of zero.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio479172_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a maximum age of zero means the loaded playlist is never treated as stale
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return "com.example.Media.sample.player2020.Audio479172.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is flagged only while it is reading or writing. The expander is cancelled
     * whenever it is pending or running, whatever the status.
     */
    @Override
    public void onDestroy() {
        // a save is not interrupted
        if (status != PlaylistStatus.SAVING) {
            // interrupt a load that may be running
            if (audioPlaylistLoader != null) {
                if (audioPlaylistLoader.isReading() || audioPlaylistLoader.isWriting()) {
                    audioPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (audioPlaylistExpander != null) {
            if (audioPlaylistExpander.isPending() || audioPlaylistExpander.isRunning()) {
                audioPlaylistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Dispatches on the action; a null intent or any other action, including ACTION_CANCEL once it
     * reaches the queue, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the read starts, so isLoadingOrExpanding reports true
                // for the whole read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the read and ends as ERROR_LOADING.
                if ((filename != null) && (!"".equals(filename))) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation outranks a successful read: if the flag, the loader or an
                    // expander left from an earlier expand reports cancelled, the playlist is
                    // dropped and currentPlaylist keeps its old value.
                    if ((cancelled)
                            ||
                            (((audioPlaylistLoader != null) && (audioPlaylistLoader.isCancelled())))
                            ||
                            ((audioPlaylistExpander != null) && (audioPlaylistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set only on success, so a failed or stale load leaves the
                                // previous playlist in place for later expand and save requests.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            // The status sent here is whatever loadPlaylist stored, for example
                            // STALE, NOT_FOUND or ERROR_LOADING, which lets receivers tell the
                            // kinds of failure apart.
                            Intent failedIntent = new Intent();
                            failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            failedIntent.putExtra(EXTRA_STATUS, this.status.name());
                            failedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(failedIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand works on currentPlaylist; if none is set it ends as ERROR_EXPANDING, with
                // neither filename nor playlist id in the error broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = Audio479172_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // The four ids must name string-array resources; a missing extra falls back to
                    // 0.
                    final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // For a null filename, "".equals(null) is false, so save can still be true;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        // default is false even if this extra is missing
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point returns early, so no expander is
                    // created and no resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // A new expander for each request starts from the loaded
                                // playlist's id and name and replaces any earlier one, which is
                                // what onDestroy and the cancel path will act on.
                                audioPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (audioPlaylistExpander != null) {
                                    String[] audioFileArray = resources.getStringArray(filesResourceId);
                                    String[] titleArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypeArray = resources.getStringArray(trackTypesResourceId);
                                    // all the information that is not passed in, is duplicated from the loaded playlist.
                                    audioPlaylistExpander.metadata = playlist.metadata;
                                    audioPlaylistExpander.options = playlist.options;
                                    audioPlaylistExpander.flags = playlist.flags;
                                    audioPlaylistExpander.extras = playlist.extras;
                                    // add the track information into the playlist
                                    expandedPlaylist = audioPlaylistExpander.expand(audioFileArray, titleArray, descriptionArray, trackTypeArray).build();
                                }
                            }
                        }
                    }
                    // Cancellation during expansion is checked only after expand returns, and the
                    // result is then discarded.
                    if ((audioPlaylistExpander != null) && (audioPlaylistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (playlist != null) {
                                // AudioService learns of the expanded playlist before
                                // currentPlaylist is replaced and the broadcast is sent.
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    Intent expandedIntent = new Intent();
                                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                    currentPlaylist = expandedPlaylist;
                                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                    broadcastManager.sendBroadcast(expandedIntent);
                                }
                            }
                            // The save runs right away on the same worker, so the status moves
                            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and its
                            // broadcast follows the EXPANDED one.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Writes whatever currentPlaylist holds at this moment, which is the expanded
                // playlist if an expand has run since the last load.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio479172_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Runs on the main thread before the intent joins the work queue, so a cancel can flag an
     * operation that onHandleIntent is already running. The cancel intent is still passed to super
     * and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        /*
         * A cancel request is handled here, before it is queued behind the running operation.
         */
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (audioPlaylistLoader != null) {
                    audioPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (audioPlaylistExpander != null) {
                    audioPlaylistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the read is neither cancelled nor failed and is not stale; each
     * other path returns null and leaves a status for the caller. Example: start 1,000,000 ms,
     * file timestamp 900,000, age 100,000; with the one-day maximum of 86,400,000 it is FRESH,
     * with a maximum of 50,000 it is STALE, and a timestamp after the start gives a negative age,
     * which also counts as STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        audioPlaylistLoader = new Playlist.PlaylistLoader();
        if (audioPlaylistLoader != null) {
            try {
                // Taken before the read, so time spent reading does not add to the playlist's age.
                final long millisecsAtStart = System.currentTimeMillis();
                audioPlaylistLoader.read(this, filename);
                // A cancelled read that has not failed leaves the status at LOADING;
                // onHandleIntent then sees the loader's cancelled state and sets
                // CANCELLED_LOADING.
                if ((audioPlaylistLoader.isCancelled()) || (audioPlaylistLoader.hasFailed())) {
                    playlist = null;
                    if (audioPlaylistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // a playlist older than maxAgeMilliSecs is stale and is not used
                    long ageMilliSecs = millisecsAtStart - audioPlaylistLoader.timestamp;
                    if ((maxAgeMilliSecs > 0) && ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // FRESH is stored and AudioService notified here, before onHandleIntent
                        // runs its cancellation check.
                        playlist = audioPlaylistLoader.createPlaylist(Audio479172_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException badFileException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException badDataException) {
                badDataException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks the playlist and the filename, then writes through a loader that wraps the playlist.
     * The result goes out as a SAVED broadcast or as an error broadcast carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing audioPlaylistLoader means onDestroy and a cancel now see this writer;
            // onDestroy leaves it alone because the status is SAVING.
            audioPlaylistLoader = new Playlist.PlaylistLoader(playlist);
            if (audioPlaylistLoader != null) {
                try {
                    audioPlaylistLoader.write(Audio479172_PlaylistManager.this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException badDataException) {
                    badDataException.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Carries the current status name so receivers can tell which operation failed and how;
     * filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /*
     * Accessor methods.
     */

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that expand and save use without a load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the in-memory status and the stored copy in step; every status change writes to shared
     * preferences.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Reads the same preferences file that saveStatus writes; with no stored value the result is
     * UNKNOWN, and a stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.example.Media.sample.player2020.Audio479172.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains(STATUS))) {
            String statusValue = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences preferences = getSharedPreferences("com.example.Media.sample.player2020.Audio479172.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the next
                // broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * These helpers read the stored value, not the field, so they report the last status written,
     * even from an earlier run of the process.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            result = true;
        }
        return result;
    }

}
