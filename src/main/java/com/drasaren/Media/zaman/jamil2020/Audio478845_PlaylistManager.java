/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier on the main thread in onStartCommand. Each step records
 * its PlaylistStatus in the status field and in private shared preferences, so static helpers such
 * as isLoadingOrExpanding can read progress from any context without a service instance. Results
 * go out as local broadcasts whose extras carry the filename, playlist ID or status name. The
 * static currentPlaylist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so an EXPAND or SAVE needs an earlier successful LOAD or a setCurrentPlaylist call.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio478845_PlaylistManager extends IntentService
{

    /**
     * The worker thread assigns these and the main thread cancels them in onStartCommand and
     * onDestroy, hence volatile. Each load and each save replaces loader, so it refers to
     * whichever read or write ran last.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only a cancel request sets this and this class never clears it, so once set it makes every
     * later LOAD or EXPAND handled by this instance report as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError and the NOT_LOADED
     * broadcast send its name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives a single service instance; it is the playlist that EXPAND and SAVE
     * act on.
     */
    private static Playlist currentPlaylist;

    public Audio478845_PlaylistManager()
    {
        super("Audio478845_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service. The max age of 0 turns off the age check in
     * loadPlaylist, whereas an intent without that extra gets one day (3600000 * 24 = 86,400,000
     * ms).
     */
    static Intent createLoadIntent(Context c, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, c, Audio478845_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the file opened without error and its timestamp is within
     * maxAge. Otherwise it returns null with status NOT_FOUND, STALE or ERROR_LOADING. A cancelled
     * open leaves status at LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // now is taken before the read, so age is measured from the start of the request
                // and the read time does not count toward it.
                long now = System.currentTimeMillis();
                loader.read(this, fileName);
                if (!(loader.isCancelled() || loader.hasFailed()))
                {
                    long age = now - loader.timestamp;
                    // Accepts 0 <= age <= maxAge, or any age when maxAge <= 0. For example, with
                    // maxAge 86,400,000 a timestamp two hours old (age 7,200,000) loads as FRESH,
                    // while a timestamp later than now gives a negative age and is reported STALE.
                    if (maxAge <= 0 || !(age < 0 || age > maxAge))
                    {
                        pl = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent makes it
                        // current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            catch (FileNotFoundException e)
            {
                // Java requires this subclass handler ahead of the IOException one, so a missing
                // file reports NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads the status that setStatus stored, so it reflects the last step taken by this service.
     * It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Gets the common part of the ID for an action.
     */
    public static String getPrefix()
    {
        return "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.";
    }

    /**
     * Name of the shared preferences holding the status values.
     */
    private static final String PREFS_NAME = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager";

    private static final String ACTION_LOAD = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.acmesoft.Media.demo.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.acmesoft.Media.demo.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.acmesoft.Media.demo.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.acmesoft.Media.demo.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.acmesoft.Media.demo.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.acmesoft.Media.demo.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.acmesoft.Media.demo.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.acmesoft.Media.demo.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.acmesoft.Media.demo.player.PlaylistManager.extra.STATUS";
    private static final String KEY_STATUS = "STATUS";

    // Sent when a playlist has been loaded; holds the filename and playlist ID.
    private static final String BROADCAST_PLAYLIST_LOADED = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Sent when a playlist couldn't be loaded; holds the filename and status.
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Sent when a playlist has been expanded; holds the playlist ID.
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Sent when a playlist has been saved; holds the filename.
    private static final String BROADCAST_PLAYLIST_SAVED = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Sent when loading, expanding or saving a playlist did not succeed.
    private static final String BROADCAST_ERROR = "com.acmesoft.Media.demo.player.Audio478845.PlaylistManager.broadcast.ERROR";

    /*
     Sets the current playlist.
     */
    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * Writes pl through a new PlaylistLoader and broadcasts SAVED or an error. A null playlist or
     * a null or empty filename fails at once with ERROR_SAVING, and the error broadcast carries
     * the filename only when it is non-null.
     */
    private void savePlaylist(Playlist pl, String fileName)
    {
        if (pl == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(pl);
            if (loader != null)
            {
                try
                {
                    loader.write(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(fileName);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value)
    {
        // commit writes synchronously, so a readStatus that runs after this call returns the new
        // value.
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     *
     * @param fileName The current filename of the playlist, if any. If the file
     * hasn't been saved yet, this parameter will be null.
     * @param playlistId The current ID of the playlist, if any. If an error
     * occurs during loading, this parameter will be null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        // The status name sent is whatever setStatus stored last, which is why each caller sets
        // its error or cancel status first.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this, and onHandleIntent and onStartCommand only run after
        // onCreate, so it is always set when they need it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is reading, or writing outside a save, is marked cancelled; while status
        // is SAVING the write is left to finish. A pending or running expander is cancelled in
        // either case.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist pl = null;
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent always passes 0,
                // which means no age limit.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600000 * 24);
                if (fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else
                {
                    pl = loadPlaylist(fileName, maxAge);
                    // Cancellation outranks the load result: even if loadPlaylist returned a
                    // playlist, a set cancel flag or a cancelled loader or expander reports
                    // CANCELLED_LOADING, and the playlist is not made current.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else
                    {
                        if (pl != null)
                        {
                            if (pl != null)
                            {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Keep the loaded playlist as the current one.
                                currentPlaylist = pl;
                                bcIntent.putExtra(EXTRA_FILENAME, fileName);
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }
                        }
                        else
                        {
                            // pl is null after loadPlaylist set a status such as NOT_FOUND, STALE
                            // or ERROR_LOADING, and that status name goes out with the filename so
                            // receivers can tell these cases apart.
                            Intent bcIntent = new Intent();
                            bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bcIntent.putExtra(EXTRA_STATUS, status.name());
                            bcIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(bcIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // EXPANDING is stored before any check, so isExpanding and the other static
                // helpers report it while the resource arrays are read and expanded.
                setStatus(PlaylistStatus.EXPANDING);
                String[] inputFiles;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Resources res;
                Playlist original = currentPlaylist;
                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    String playlistId = original.id;
                    // The four resource IDs default to 0, which getStringArray rejects with
                    // Resources.NotFoundException, so an EXPAND intent must carry all four.
                    int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename keeps the extra's value,
                    // and the save then fails in savePlaylist with ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the request here, before
                    // anything is built.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    }
                    else if (original != null && (res = getResources()) != null)
                    {
                        expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (expander != null)
                        {
                            inputFiles = res.getStringArray(fileNamesResId);
                            titles = res.getStringArray(titlesResId);
                            descriptions = res.getStringArray(descriptionsResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            // The expander receives the original's metadata, options, flags and
                            // extras before expand runs, so the built playlist keeps them.
                            expander.metadata = original.metadata;
                            expander.options = original.options;
                            expander.flags = original.flags;
                            expander.extras = original.extras;
                            pl = expander.expand(inputFiles, titles, descriptions, trackTypes).build();
                        }
                    }
                    // A cancel during expand discards the result: pl may be non-null but is
                    // neither made current nor saved.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (pl != null)
                        {
                            // Status becomes EXPANDED, AudioService is told, then the playlist
                            // becomes current and PLAYLIST_EXPANDED is broadcast. An optional save
                            // afterwards moves status on to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(pl);
                            if (pl != null)
                            {
                                Intent bcIntent = new Intent();
                                bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = pl;
                                bcIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                                broadcastManager.sendBroadcast(bcIntent);
                            }
                            if (saveAfterExpanding)
                            {
                                savePlaylist(pl, fileName);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again on success, or replaces it with ERROR_SAVING when
                // there is no current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent reaches the worker queue, so a cancel takes
        // effect even while an earlier request is still being handled. The cancel intent is still
        // passed to super and later reaches onHandleIntent, which ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // stopSelf leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
