/*
 * Runs playlist jobs on the IntentService worker thread. LOAD reads a playlist file and checks its
 * age, EXPAND builds a larger playlist from four string-array resources on top of the current one,
 * and SAVE writes the current playlist to a file. Each outcome goes through setStatus, which keeps
 * the status in a field and in SharedPreferences so the static helpers can read it without an
 * instance, and is then sent as a local broadcast. The current playlist is a static that the load
 * and expand broadcasts replace and that EXPAND and SAVE read. A CANCEL intent is seen in
 * onStartCommand on the main thread while the worker is busy, which is why the job fields are
 * volatile.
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
 * Loads and/or expands a playlist
 */
public class Audio479525_PlaylistManager extends IntentService {
    /**
     * The returned prefix matches the start of the action strings this service compares in
     * onHandleIntent and onStartCommand.
     */
    public static String getActionPrefix() {
        return "com.example.audioplayer.Audio479525.PlaylistManager.";
    }

    /**
     * Assigned in onCreate; every broadcast method uses it without a null check, so broadcasts
     * only work after onCreate has run.
     */
    private LocalBroadcastManager broadcaster = null;

    /**
     * Static, so it is shared by all instances and outlives a destroyed service while the process
     * lives; set by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the worker thread and read in onDestroy on the main thread; it mirrors the value
     * persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio479525_PlaylistManager() {
        super("Audio479525_PlaylistManager");
    }

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so every LOAD
     * or EXPAND this instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Kept in fields so onStartCommand and onDestroy can reach the job currently running; each new
     * job replaces the previous object.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Builds an explicit intent aimed at this service, using the extra keys onHandleIntent reads;
     * a max age of 0 makes loadPlaylist skip its age check.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent("com.example.audioplayer.Audio479525.PlaylistManager.action.LOAD", null,
                context, Audio479525_PlaylistManager.class);
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);

        // never treat the playlist as stale
        intent.putExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component without a service instance, and
     * returns UNKNOWN when nothing was ever stored. valueOf throws IllegalArgumentException for a
     * string that is no enum name; persistStatus only writes name(), so the round trip holds.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.example.audioplayer.Audio479525.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(
                        sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }


    /**
     * Loads the playlist, hands it to AudioService and returns it;
     * returns null if it was not loaded or is stale.
     */
    private Playlist loadPlaylist(final String playlistFile,
        final long maxAgePlaylistMillisecs) {
        // On return the status is FRESH, STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
        // the loader reports cancellation without failing.
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent reading does not count towards the
                // playlist's age.
                final long requestTimeMillisec = System.currentTimeMillis();
                loader.read(this, playlistFile);
                // A cancelled load sets no status here. The caller checks for cancellation next.
                if (!loader.isCancelled()
                        && !loader.hasFailed()) {
                    // Example: max age 86400000, request at 1000000000 and timestamp 999990000
                    // give an age of 10000, which is within range, so the playlist is FRESH. A
                    // timestamp later than the request gives a negative age and STALE, unless the
                    // max age is 0 or less.
                    long resultAgeMillisecs = requestTimeMillisec - loader.timestamp;
                    if ((maxAgePlaylistMillisecs <= 0)
                            || ((resultAgeMillisecs >= 0)
                            && (resultAgeMillisecs <= maxAgePlaylistMillisecs))) {
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts the load.
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Updates the field and the preferences together; the broadcast methods read the field, so
     * callers set the status before broadcasting.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    /**
     * commit() writes synchronously, so getStatus in another component sees the new value once
     * this returns.
     */
    private void persistStatus(final String key, final PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.example.audioplayer.Audio479525.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist or a null or empty filename skips the write. It also reports ERROR_SAVING
     * with an error broadcast, as an IOException does. The writing loader replaces the field, but
     * onDestroy leaves it alone while the status is SAVING.
     */
    private void savePlaylist(final Playlist thePlaylist,
            final String filename) {
        boolean success = false;
        if ((thePlaylist != null)
            && (filename != null)
            && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(thePlaylist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    success = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached both for rejected input and for a write that threw; SAVED and its broadcast only
        // happen when write returns normally.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Lifecycle /////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers these broadcasts only to receivers inside this app's
        // process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    // Stop tasks that can take a long time
    @Override
    public void onDestroy() {
        // A running save is not interrupted here, because status is SAVING then; only a reading or
        // writing loader outside a save is marked cancelled.
        if ((status != PlaylistStatus.SAVING)
                && (loader != null)
                && (loader.isReading()
                    || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null)
                && (expander.isPending()
                    || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on a single worker thread, so
        // only one LOAD, EXPAND or SAVE runs at once.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.Audio479525.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the default max age is 86400000 ms, that is 24 hours;
                // createLoadIntent passes 0 instead.
                long maxAgePlaylistMillisecs = intent.getLongExtra("com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist thePlaylist = loadPlaylist(
                        filename,
                        maxAgePlaylistMillisecs);
                    // && binds tighter than ||, so this is true if the flag is set, the loader is
                    // cancelled, or an expander, possibly left from an earlier EXPAND, is
                    // cancelled.
                    if (cancelled
                            || (loader != null)
                            && loader.isCancelled()
                            || (expander != null)
                            && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (thePlaylist != null) {
                        broadcastPlaylistLoaded(filename, thePlaylist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without reading
                    // anything.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.example.audioplayer.Audio479525.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist made current by an earlier LOAD, EXPAND or
                // setCurrentPlaylist.
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expanded = null;
                boolean save = false;
                // Captured before the work, so the error broadcasts below name the playlist the
                // expansion started from.
                final String playlistId = currentPlaylist.id;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    // An absent resource extra yields 0; each id must name a string-array resource
                    // for getStringArray below.
                    final int filesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check because only the empty string is excluded;
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    save = !"".equals(filename)
                        && intent.getBooleanExtra("com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = (resources.getStringArray(filesResId));
                                final String[] titles = (resources.getStringArray(titlesResId));
                                final String[] descriptions = (resources.getStringArray(descriptionsResId));
                                final String[] trackTypes = (resources.getStringArray(trackTypesResId));
                                // The expanded playlist keeps the current playlist's metadata,
                                // options, flags and extras; its id and name came through the
                                // constructor.
                                expander.metadata = currentPlaylist.metadata;
                                expander.options = currentPlaylist.options;
                                expander.flags = currentPlaylist.flags;
                                expander.extras = currentPlaylist.extras;
                                expanded = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked first, so a cancelled expander reports
                // CANCELLED_EXPANDING even when build produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the playlist first; the broadcast then makes it the
                    // current playlist, and the optional save writes this same object.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (save) {
                        savePlaylist(expanded, intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.example.audioplayer.Audio479525.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever is current; with no current playlist, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME"));
            } else if ("com.example.audioplayer.Audio479525.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while
     * onHandleIntent is still busy. The CANCEL intent is still passed to super and queued, and
     * onHandleIntent then does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.audioplayer.Audio479525.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcasts ////////////////////////////////////////////////////////////////////////

    private void broadcastPlaylistLoaded(final String filename,
            final Playlist thePlaylist) {
        if (thePlaylist != null) {
            Intent local = new Intent();
            local.setAction("com.example.audioplayer.Audio479525.PlaylistManager.broadcast.PLAYLIST_LOADED");
            local.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            currentPlaylist = thePlaylist;

            local.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
            local.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
            broadcaster.sendBroadcast(local);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent local = new Intent();
        local.setAction("com.example.audioplayer.Audio479525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, as
        // the reason.
        local.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        local.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(local);
    }

    private void broadcastPlaylistExpanded(final Playlist thePlaylist) {
        if (thePlaylist != null) {
            final Intent local = new Intent();
            local.setAction("com.example.audioplayer.Audio479525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            local.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = thePlaylist;
            local.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", thePlaylist.id);
            broadcaster.sendBroadcast(local);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent local = new Intent();
        local.setAction("com.example.audioplayer.Audio479525.PlaylistManager.broadcast.PLAYLIST_SAVED");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(local);
    }

    /**
     * The status extra comes from the field, so the caller's setStatus decides what is reported;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        Intent local = new Intent();
        local.setAction("com.example.audioplayer.Audio479525.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.example.audioplayer.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            local.putExtra("com.example.audioplayer.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            local.putExtra("com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(local);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(
        final Playlist currentPlaylist) {
        Audio479525_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer from any context even when no
     * service instance exists.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(
            final ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.LOADING)
            || (current == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus current = getStatus(contextWrapper);
        return (current == PlaylistStatus.SAVING)
            || (current == PlaylistStatus.EXPANDING);
    }

}
