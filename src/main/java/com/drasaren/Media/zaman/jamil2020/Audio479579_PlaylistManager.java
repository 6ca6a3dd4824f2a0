/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist through
 * Playlist.PlaylistLoader, checks its age, and publishes it as the static shared playlist. An
 * expand rebuilds that shared playlist from four string-array resources through
 * Playlist.PlaylistExpander and can then save it. A save writes the shared playlist to a named
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, which
 * the static isLoading, isExpanding and isSaving read. A cancel intent, handled on the main thread
 * in onStartCommand, flags the loader and expander that are in flight.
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

public class Audio479579_PlaylistManager extends IntentService {
    /**
     * ACTION_CANCEL takes effect in onStartCommand; when it later reaches onHandleIntent it
     * matches no branch and does nothing.
     */
    public static final String ACTION_LOAD = "com.example.Media.player.app.Audio479579.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.example.Media.player.app.Audio479579.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.example.Media.player.app.Audio479579.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.example.Media.player.app.Audio479579.PlaylistManager.action.CANCEL";

    /**
     * The four *_RES_ID extras carry ids of string-array resources that are read during an expand.
     */
    private static final String EXTRA_FILENAME = "com.example.Media.player.app.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Media.player.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These extras are package-visible so that broadcast receivers can read them; EXTRA_STATUS
     * holds a PlaylistStatus name.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Media.player.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.example.Media.player.app.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.example.Media.player.app.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Every broadcast goes through LocalBroadcastManager with the DEFAULT category, so it is
     * delivered only inside this app's process.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.Media.player.app.Audio479579.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.Media.player.app.Audio479579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.example.Media.player.app.Audio479579.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.example.Media.player.app.Audio479579.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.example.Media.player.app.Audio479579.PlaylistManager.broadcast.ERROR";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile; each load and save replaces it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent and never reset here, so it also makes later load and expand requests
     * handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * broadcastError reads this copy, so the error status must be set before that broadcast is
     * sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFS_NAME = "com.example.Media.player.app.Audio479579.PlaylistManager";

    /**
     * Static so that it outlives a single service instance; a successful load or expand writes it,
     * and expand and save read it.
     */
    private static Playlist sharedPlaylist;

    /**
     * A max age of 0 means no age limit in loadPlaylist; without this extra, onHandleIntent would
     * default to one day (86,400,000 ms).
     */
    static Intent createLoadIntent(Context context, String key) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio479579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, key);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /**
     * Reads the persisted status, so it works from any component without a running service;
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean b = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            b = true;
        }
        return b;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, because an expand can end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        boolean b = false;
        PlaylistStatus status = getStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            b = true;
        }
        return b;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    public Audio479579_PlaylistManager() {
        super("Audio479579_PlaylistManager");
    }

    public static String getPrefix() {
        String prefix = "com.example.Media.player.app.Audio479579.PlaylistManager" + ".";
        return prefix;
    }

    static void setSharedPlaylist(Playlist playlist) {
        Audio479579_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * Age is the start time minus the stored timestamp. Example: stored at 1,000, read at 5,000
     * gives an age of 4,000; with a max age of 3,000 the result is STALE and null is returned. A
     * future timestamp gives a negative age, which is also stale unless the max age is 0 or less.
     * A cancelled read sets no status here, so the status stays LOADING until the caller sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String key, long maxAgeMilliSecs) {
        Playlist audioList = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return null;
        }
        try {
            // Taken before the read, so the time spent reading does not add to the age.
            long now = System.currentTimeMillis();
            this.playlistFile.read(this, key);
            if (!this.playlistFile.isCancelled() && !this.playlistFile.hasFailed()) {
                long age = now - this.playlistFile.timestamp;
                // A max age of zero or less accepts a stored playlist of any age
                if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
                    audioList = this.playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist before onHandleIntent broadcasts it.
                    AudioService.onPlaylistLoaded(audioList);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } else if (this.playlistFile.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to be
            // reported as NOT_FOUND.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return audioList;
    }

    /**
     * A null playlist or a null or empty filename yields ERROR_SAVING and an error broadcast
     * without writing anything; otherwise the status goes from SAVING to SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new writer replaces the loader, so a cancel intent arriving during the write flags
            // this writer.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is persisted before the next step or
                // broadcast and before other components read it.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The broadcast always carries the current status name; the filename and playlist id are added
     * only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left to finish; any other read or write is flagged as cancelled,
        // and a pending or running expander is cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null)) {
            if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel can reach work the worker
        // thread is already doing. The cancel intent is still passed to super and queued.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.playlistFile != null) {
                this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The loaded or expanded playlist is stored as the shared playlist before its broadcast is
     * sent, so receivers can fetch it with getSharedPlaylist.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                final Playlist audioList = loadPlaylist(filename, maxAge);
                // If the service flag, the loader or an expander left over from an earlier expand
                // is cancelled, the request is reported as CANCELLED_LOADING instead.
                if (!this.cancelled && ((this.playlistFile == null) || !this.playlistFile.isCancelled()) &&
                        ((this.expander == null) || !this.expander.isCancelled())) {
                    // PLAYLIST_NOT_LOADED covers stale, missing and failed reads; the status extra
                    // tells which one happened.
                    if (audioList == null) {
                        result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra(EXTRA_STATUS, this.status.name());
                        result.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(result);
                    } else if (audioList != null) {
                        result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory("android.intent.category.DEFAULT");
                        Audio479579_PlaylistManager.sharedPlaylist = audioList;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, audioList.id);
                        this.broadcastManager.sendBroadcast(result);
                    }
                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // An expand needs a shared playlist from an earlier load or expand; without one it
            // reports ERROR_EXPANDING with no filename or id.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist playlist = Audio479579_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                final String playlistId = playlist.id;
                Playlist expanded = null;
                // Missing resource ids default to 0, which Resources.getStringArray rejects with
                // NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables the save flag; a null filename lets it through,
                // and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Copies these fields from the source playlist so that the rebuilt
                            // playlist keeps them.
                            this.expander.metadata = playlist.metadata;
                            this.expander.options = playlist.options;
                            this.expander.flags = playlist.flags;
                            this.expander.extras = playlist.extras;
                            Playlist.PlaylistExpander expander = this.expander.expand(files, titles, descriptions, trackTypes);
                            expanded = expander.build();
                        }
                    }
                }
                // Cancellation is checked first, so a cancelled expansion is reported as such even
                // when build returned a playlist.
                if ((this.expander != null) && (this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Order: notify AudioService, replace the shared playlist, broadcast EXPANDED,
                    // then save if requested. The save's status then overwrites EXPANDED.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        result = new Intent();
                        result.setAction(BROADCAST_EXPANDED);
                        result.addCategory("android.intent.category.DEFAULT");
                        Audio479579_PlaylistManager.sharedPlaylist = expanded;
                        result.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        this.broadcastManager.sendBroadcast(result);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or sets ERROR_SAVING when there is no shared
            // playlist or no filename.
            setStatus(PlaylistStatus.SAVING);
            final Playlist audioList = Audio479579_PlaylistManager.getSharedPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(audioList, filename);
            return;
        } else {
            return;
        }
    }
}
