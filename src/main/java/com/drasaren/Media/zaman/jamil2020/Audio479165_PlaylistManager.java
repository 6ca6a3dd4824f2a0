/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by intent action, and reports each outcome through local broadcasts. LOAD reads a saved
 * file and, if it is fresh enough, stores the result in the static loadedPlaylist. EXPAND and SAVE
 * then work on that static playlist, so either one run before a load or setLoadedPlaylist ends in
 * an error broadcast. Every status change is written to SharedPreferences so readStatus and the
 * isLoading-style helpers can query it from another context. CANCEL is caught in onStartCommand on
 * the main thread and flags the running tasks through volatile fields.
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

/**
 * Loads, expands and saves playlists in the background.
 */
public class Audio479165_PlaylistManager
        extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile; once
     * true it is never reset for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance and is shared with getLoadedPlaylist and
     * setLoadedPlaylist; LOAD and EXPAND replace it, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    /**
     * Used for both reading and writing, because savePlaylist replaces it with a loader built from
     * the playlist; that is why onDestroy checks status before flagging it.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    /**
     * In-memory copy of the last status; setStatus also persists it, and error and not-loaded
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String
            INTENT_ACTION_PREFIX = "com.drasaren.Media.zaman.jamil2020.Audio479165.PlaylistManager.",
            ACTION_INTERNAL_PREFIX = INTENT_ACTION_PREFIX + "action.",
            ACTION_CANCEL = ACTION_INTERNAL_PREFIX + "CANCEL",
            ACTION_LOAD = ACTION_INTERNAL_PREFIX + "LOAD",
            ACTION_EXPAND = ACTION_INTERNAL_PREFIX + "EXPAND",
            ACTION_SAVE = ACTION_INTERNAL_PREFIX + "SAVE",
            EXTRA_INTERNAL_PREFIX = "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.",
                EXTRA_FILENAME = EXTRA_INTERNAL_PREFIX + "FILENAME",
                EXTRA_MAX_AGE_MILLISECS = EXTRA_INTERNAL_PREFIX + "MAX_AGE_MILLISECS",
                EXTRA_FILES_RES_ID = EXTRA_INTERNAL_PREFIX + "FILES_RES_ID",
                EXTRA_TRACK_TYPES_RES_ID = EXTRA_INTERNAL_PREFIX + "TRACK_TYPES_RES_ID",
                EXTRA_TITLES_RES_ID = EXTRA_INTERNAL_PREFIX + "TITLES_RES_ID",
                EXTRA_DESCRIPTIONS_RES_ID = EXTRA_INTERNAL_PREFIX + "DESCRIPTIONS_RES_ID",
                EXTRA_SAVE_AFTER_EXPANDING = EXTRA_INTERNAL_PREFIX + "SAVE_AFTER_EXPANDING",
                EXTRA_PLAYLIST_ID = EXTRA_INTERNAL_PREFIX + "PLAYLIST_ID",
                EXTRA_STATUS = EXTRA_INTERNAL_PREFIX + "STATUS";
    /**
     * Actions of the local broadcasts sent back to listeners; each is sent with CATEGORY_DEFAULT.
     */
    private static final String
            BROADCAST_PREFIX = INTENT_ACTION_PREFIX + "broadcast.",
            ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
            ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
            ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
            ACTION_ERROR = BROADCAST_PREFIX + "ERROR";
    private volatile Playlist.PlaylistExpander expandTask;
    private static final String SHARED_PREF_NAME = "com.drasaren.Media.zaman.jamil2020.Audio479165.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * 60 * 60 * 24 * 1000 = 86,400,000 ms, and the l suffix makes the product a long; it is only
     * the LOAD default when the intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS_ONE_DAY = 60 * 60 * 24 * 1000l;

    /**
     * Builds an explicit LOAD intent for this service carrying the given file name.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent intent = new Intent(Audio479165_PlaylistManager.ACTION_LOAD, null,
                ctx, Audio479165_PlaylistManager.class);
        intent.putExtra(Audio479165_PlaylistManager.EXTRA_FILENAME, fileName);
        // A maximum age of zero always accepts the saved playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio479165_PlaylistManager() {
        super("Audio479165_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the shared loadTask is a writer, so it is left alone and a save
        // in progress is not flagged cancelled.
        if (status != PlaylistStatus.SAVING
            && loadTask != null
            && (loadTask.isReading() || loadTask.isWriting()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // Pending or running expansions are cancelled; onHandleIntent checks isCancelled after
        // expand returns.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while a
        // worker-thread request is still running rather than waiting its turn.
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio479165_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    // The load task is only flagged as cancelled instead of being aborted.
                    loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // The request already running on the worker thread sees the flags set above at its
                // next check.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            final String fileName;
            if (Audio479165_PlaylistManager.ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(Audio479165_PlaylistManager.EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(Audio479165_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                        Audio479165_PlaylistManager.MAX_AGE_MILLISECS_ONE_DAY);
                final Playlist playlist;
                // A missing or empty file name fails at once with ERROR_LOADING, before any loader
                // is made.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAge);
                // Any of three flags counts as cancelled: the service flag, the loader's state, or
                // a cancelled expander left from an earlier EXPAND; a playlist read just before
                // the cancel is then dropped.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // A null playlist here comes from NOT_FOUND, STALE or ERROR_LOADING, and the
                // not-loaded broadcast passes the status name so listeners can tell which.
                if (playlist != null) {
                    // Broadcast to anyone listening to handle the loaded playlist.
                    Intent loaded = new Intent();
                    loaded.setAction(ACTION_PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored statically before broadcasting so a receiver can fetch it with
                    // getLoadedPlaylist; the broadcast carries only its id.
                    Audio479165_PlaylistManager.loadedPlaylist = playlist;
                    loaded.putExtra(EXTRA_FILENAME, fileName);
                    loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the statically stored playlist, not on anything carried in the
                // intent.
                Playlist source = loadedPlaylist;
                String toPlaylistId = source != null ? source.id : "";
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    toPlaylistId = null;
                    broadcastError(null, toPlaylistId);
                    return;
                }
                final Playlist expanded;
                // Each of the four string-array resource ids defaults to 0 when absent; the arrays
                // are passed to expand in files, titles, descriptions, trackTypes order.
                final int filesResId = intent.getIntExtra(Audio479165_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(Audio479165_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(Audio479165_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(Audio479165_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(Audio479165_PlaylistManager.EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty file name; a null name passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(Audio479165_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancel is checked before the expander is built, so no expansion starts after
                // CANCEL.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    expanded = null;
                    broadcastError(null, toPlaylistId);
                    return;
                } else if (source != null) {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The new expander is kept in the field so onDestroy and CANCEL can reach
                        // it while expand runs.
                        this.expandTask = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.expandTask != null) {
                            final String[] files = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                            // Copies the source's metadata, options, flags and extras onto the
                            // expander before expanding.
                            this.expandTask.metadata = source.metadata;
                            this.expandTask.options = source.options;
                            this.expandTask.flags = source.flags;
                            this.expandTask.extras = source.extras;
                            expanded = this.expandTask.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expanded = null;
                        }
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
                // Checked after expand returns, so a cancel during expansion discards the result
                // even though build succeeded.
                if (this.expandTask != null && this.expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                // On success AudioService is told first, then loadedPlaylist is replaced and
                // listeners get the new id; saving, if requested, comes last and sends its own
                // SAVED or ERROR broadcast.
                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        // Broadcast to anyone listening to handle the expanded playlist.
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio479165_PlaylistManager.loadedPlaylist = expanded;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    if (saveAfterExpanding)
                        savePlaylist(expanded, fileName);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, source.id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever loadedPlaylist currently holds; a null playlist or an empty name
                // ends in ERROR_SAVING.
                savePlaylist(loadedPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Reads fileName through a fresh loader kept in loadTask so a cancel can flag it; returns null
     * unless the file is read without cancel or failure and is fresh enough, setting the matching
     * status in each case.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loadTask = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loadTask != null) {
            try {
                // The time is taken before reading, so a slow read does not count toward the age.
                long start = System.currentTimeMillis();
                loadTask.read(this, fileName);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    // Check against the date of the saved version.
                    long age = start - loadTask.timestamp;
                    // A maxAge of 0 or less accepts any age. For example, start 10,000 and
                    // timestamp 4,000 give an age of 6,000, which is STALE with maxAge 5,000 and
                    // FRESH with 0; a timestamp later than start also counts as stale when maxAge
                    // > 0.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Found, but stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loadTask.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // else the task was cancelled, nothing to do here.
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException one because FileNotFoundException is a
                // subclass, so a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and persists the name under PREF_STATUS so readStatus in another context
     * sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(Audio479165_PlaylistManager.PREF_STATUS, status);
    }

    /**
     * Writes the playlist through a new loader built from it, which replaces loadTask; on success
     * it sets SAVED and broadcasts the file name, otherwise it sets ERROR_SAVING and sends an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set here as well because EXPAND reaches this method with status EXPANDED, and onDestroy
        // relies on SAVING to leave the writer alone.
        setStatus(PlaylistStatus.SAVING);
        loadTask = new Playlist.PlaylistLoader(playlist);
        if (loadTask != null) {
            try {
                loadTask.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSave(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    private void broadcastSave(String fileName) {
        Intent intent = new Intent();
        intent.setAction(Audio479165_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the current status name along with whichever of file name and playlist id is non-null,
     * so a listener reads the failure reason from EXTRA_STATUS.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio479165_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String what, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(SHARED_PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(what, status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows each setStatus call.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it converts the stored name back
     * with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus what = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREF_NAME, ContextWrapper.MODE_PRIVATE);
        if (prefs != null && prefs.contains(Audio479165_PlaylistManager.PREF_STATUS))
            what = PlaylistStatus.valueOf(prefs.getString(Audio479165_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return what;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading as well as LOADING.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as saving as well as SAVING.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist set by the last successful LOAD or EXPAND, or by setLoadedPlaylist; it
     * is null before any of these.
     */
    static Playlist getLoadedPlaylist() {
        return Audio479165_PlaylistManager.loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Audio479165_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * Returns the prefix shared by both request actions and broadcast actions.
     */
    public static String getActionPrefix() {
        return Audio479165_PlaylistManager.INTENT_ACTION_PREFIX;
    }

}
