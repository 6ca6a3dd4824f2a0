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
import java.util.Date;

/**
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s.
 *
 * <p/>All the work is done on a separate worker thread when starting this service via a start
 * command with the appropriate Action and additional parameters.
 *
 * <p/>The latest status is saved in shared preferences, and local broadcast(s) are fired once the
 * playlist has been loaded, expanded or saved, or when an error occurred.
 *
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio482388_PlaylistManager extends IntentService {

    // Package Protected Constants

    /**
     * Intent extra key for the feed file name.
     */
    static final String EXTRA_FILENAME =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.FILENAME";

    /**
     * Intent extra key for the playlist id.
     */
    static final String EXTRA_PLAYLIST_ID =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Intent extra key for the status name.
     */
    static final String EXTRA_STATUS=
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.STATUS";

    /**
     * Long extra in milliseconds. When it is absent, DEFAULT_MAX_AGE_MILLISECS (86,400,000, one
     * day) applies. A value of 0 or less turns the staleness check off.
     */
    static final String EXTRA_MAX_AGE =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * An ACTION_EXPAND intent must carry all four array resource ids. A missing one reads as 0,
     * and getStringArray cannot resolve id 0.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_TITLES_RES_ID =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Ignored when EXTRA_FILENAME is the empty string. A null file name still gets through this
     * check and ends in ERROR_SAVING inside savePlaylist.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.drasaren.Media.zaman.jamil2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String ACTION_LOAD =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.action.EXPAND";

    static final String ACTION_SAVE =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.action.SAVE";

    /**
     * Handled in onStartCommand on the main thread, so it takes effect while onHandleIntent is
     * still busy with an earlier intent.
     */
    static final String ACTION_CANCEL =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.action.CANCEL";

    /**
     * Carries EXTRA_FILENAME and EXTRA_PLAYLIST_ID. By then getLoadedPlaylist already returns the
     * new playlist.
     */
    static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.broadcast.PLAYLIST_LOADED";

    /**
     * Carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell STALE from NOT_FOUND or
     * ERROR_LOADING.
     */
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Carries only EXTRA_PLAYLIST_ID, which is the id of the expanded playlist.
     */
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS is always present. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when
     * they are non-null.
     */
    static final String ACTION_BROADCAST_ERROR =
            "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager.broadcast.ERROR";

    // Private Constants

    // key under which the status is saved in shared preferences
    private static final String KEY_STATUS = "STATUS";

    // fall back default value of max age for a cached feed, used when the enclosing Activity
    // doesn't specify it explicitly via an intent extra
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    // Private Members

    // local broadcaster for use by instances of this IntentService
    private LocalBroadcastManager broadcaster;

    // loader that's savable and cancellable that wraps around a Playlist
    private volatile Playlist.PlaylistLoader loader;

    // expander that's cancellable that wraps around a Playlist
    private volatile Playlist.PlaylistExpander expander;

    // set to true if this service's cancel action has been initiated
    private volatile boolean cancelled;

    // status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // the last loaded or created playlist instance
    private static Playlist loadedPlaylist;

    // Constructors

    /**
     * Creates a new IntentService.
     */
    public Audio482388_PlaylistManager() {
        // IntentService uses this name for its single worker thread. Intents are handled one at a
        // time, in arrival order.
        super("Audio482388_PlaylistManager");
    }

    // Package Protected Methods

    /**
     * Create an {@link Intent} suitable for use with {@link android.content.Context#startService
     * starting} this service with a {@link #ACTION_LOAD loading} action.
     *
     * @param context      {@link android.content.Context} to use for starting this service.
     * @param feedFileName The feed file name for retrieving the {@link Playlist} of tracks.
     *
     * @return The {@link Intent} that can be passed to {@link android.content.Context#startService
     * startService} to start this service to load a playlist using the above supplied feed.
     */
    static Intent createLoadIntent(Context context, String feedFileName) {
        Intent intent = new Intent(ACTION_LOAD, null /* uri */, context,
                                   Audio482388_PlaylistManager.class /* restrict scope to ourselves */);
        intent.putExtra(EXTRA_FILENAME, feedFileName);
        // A max age of 0 accepts a cached feed of any age. Without this extra, onHandleIntent
        // would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given feed file.
     *
     * @param feedFileName The feed file name for retrieving the {@link Playlist} of tracks.
     * @param maxAge       The maximum allowed age in milliseconds; 0 or less means no limit.
     *
     * @return The {@link Playlist} loaded from the feed, or null if it could not be loaded or
     * was stale.
     */
    private Playlist loadPlaylist(String feedFileName, long maxAge) {
        Playlist playlist = null;
        //noinspection ConstantConditions
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before open, so age is measured from the moment loading began.
                Date now = new Date();
                long millis = now.getTime();
                loader.read(this, feedFileName);
                // On cancel, null is returned and the status is left as the caller set it; a
                // failed read sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: timestamp 90,000,000 ms behind now, with maxAge 86,400,000, gives
                    // STALE. A timestamp in the future (negative age) also counts as stale.
                    long age = millis - loader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs before loadedPlaylist is replaced and before the cancel checks in
                        // onHandleIntent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of IOException, because FileNotFoundException is a
                // subclass and would otherwise be swallowed there.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This is a helper method used by those consumers of the information provided by this
     * IntentService's Broadcasts, to load the status of the most recent run.
     *
     * @param context Reference to a {@link ContextWrapper} which is used to load the playlist
     *                status.
     *
     * @return The status as loaded from shared preferences.
     *
     * @see #setStatus
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        // Returned when nothing has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Must use the same file name as saveStatus, or this would always return UNKNOWN.
        SharedPreferences prefs = context.getSharedPreferences(
                "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            //noinspection ConstantConditions
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getPreferencesName() {
        //noinspection SpellCheckingInspection
        return "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager";
    }

    /**
     * The field is static, so it is shared by every instance of this service and outlives each
     * one. ACTION_SAVE and ACTION_EXPAND both read it.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist to the given feed file.
     *
     * @param playlistToSave The playlist that needs to be saved.
     * @param feedFileName   The feed file name for saving the playlist.
     */
    private void savePlaylist(Playlist playlistToSave, String feedFileName) {
        // A null playlist, or a null or empty file name, fails without touching storage.
        if ((playlistToSave == null) || (feedFileName == null) || "".equals(feedFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(feedFileName, null /* playlistId */);
        } else {
            setStatus(PlaylistStatus.SAVING);
            //noinspection ConstantConditions
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.write(this, feedFileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(feedFileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(feedFileName, null /* playlistId */);
                }
            }
        }
    }

    /**
     * Set status and save it
     *
     * @param status The latest status that's being set and saved.
     *
     * @see #saveStatus
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the persisted copy change together. Broadcasts read the field for
        // EXTRA_STATUS, so a status must be set before broadcastError.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * <p> Helper method to send the playlist saved broadcast. </p>
     *
     * @param feedFileName The feed file name that was used to save the {@link Playlist}.
     */
    private void broadcastPlaylistSaved(String feedFileName) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, feedFileName);
        broadcaster.sendBroadcast(saveIntent);
    }

    /**
     * This is a helper method used by this IntentService's methods, to save status into shared
     * preferences so that others calling {@link #loadStatus} can retrieve the latest status/error.
     *
     * @param key    The key with which to save the status.  Can be one of the package KEY_
     *               constants.
     * @param status The status that needs to be saved, with the given key.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.drasaren.Media.zaman.jamil2020.Audio482388.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the new status is on disk before the broadcast
                // that follows. apply() would not guarantee this.
                editor.commit();
            }
        }
    }

    private void broadcastError(String feedFileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (feedFileName != null)
            errorIntent.putExtra(EXTRA_FILENAME, feedFileName);
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Method for consumers to get hold of the most recently loaded playlist.  If no load has
     * happened so far in the lifetime of the process then this method returns null.
     *
     * @return The last playlist that was loaded via this service.
     *
     * @see #loadPlaylist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    // Lifecycle Methods

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast helper uses it from the worker thread.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not marked cancelled while the status is SAVING. A running expander is
        // always cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() ||
                                                                      loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                // Saves loadedPlaylist, so a load, an expand or setLoadedPlaylist must come first.
                // Otherwise this ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String feed = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, feed);
            } else if (ACTION_LOAD.equals(action)) {    // loading
                setStatus(PlaylistStatus.LOADING);
                final String feed = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
                                                  DEFAULT_MAX_AGE_MILLISECS);
                if ((feed == null) || "".equals(feed)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(feed, null /* playlistId */);
                } else {
                    Playlist playlist = loadPlaylist(feed, maxAge);
                    // A cancel that arrives during the load gives CANCELLED_LOADING even when a
                    // playlist was read. In that case loadedPlaylist is left unchanged.
                    if (!cancelled &&
                        (loader == null || !loader.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced only on success, so a failed or stale load keeps the
                                // previous playlist.
                                loadedPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, feed);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                                      playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, feed);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(feed, null /* playlistId */);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from loadedPlaylist. If it is null, the result is
                // ERROR_EXPANDING with no playlist id.
                Playlist playlistToExpand = loadedPlaylist;
                if (playlistToExpand != null) {
                    // Captured here so that error broadcasts carry the source id even when no
                    // expanded playlist is built.
                    String playlistId = playlistToExpand.id;
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    //noinspection SpellCheckingInspection
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String feed = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = ((!"".equals(feed)) &&
                                                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                                         false));
                    // A cancel received before this point skips reading the resources.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* feedFileName */, playlistToExpand.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            //noinspection ConstantConditions
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                     playlistToExpand.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Id and title go through the constructor. The remaining metadata
                                // is copied from the source playlist.
                                expander.metadata = playlistToExpand.metadata;
                                expander.options = playlistToExpand.options;
                                expander.flags = playlistToExpand.flags;
                                expander.extras = playlistToExpand.extras;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation takes precedence over a built result.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null /* feedFileName */, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the EXPANDED broadcast. The
                            // status moves EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(playlist, feed);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null /* feedFileName */, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null /* feedFileName */, null /* playlistId */);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so it stays true for the rest of this instance's life.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the service even when other start requests
                // are still queued.
                stopSelf();
            }
        }
        // Queues every intent, including ACTION_CANCEL, for onHandleIntent, which does nothing
        // with a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
