package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>A service which manages a background thread whose role is control the loading, expansion, and saving of media
 * playlists.</p>
 *
 */
public class Audio618862_PlaylistManager extends IntentService {

    /** Name applied to the instance of this class which runs on its own thread. */
    private static final String THIS_CLASS_NAME = "Audio618862_PlaylistManager";

    /** Action that loads a playlist. */
    private static final String ACTION_LOAD = "com.example.player.Audio618862.PlaylistManager.action.LOAD";

    /** Action that expands a playlist into a playlist containing playable media files. */
    private static final String ACTION_EXPAND = "com.example.player.Audio618862.PlaylistManager.action.EXPAND";

    /** Action that saves a playlist. */
    private static final String ACTION_SAVE = "com.example.player.Audio618862.PlaylistManager.action.SAVE";

    /** Action that cancels the current activity being performed by this worker thread. */
    private static final String ACTION_CANCEL = "com.example.player.Audio618862.PlaylistManager.action.CANCEL";

    /** Name of the playlist file to load or save. */
    private static final String EXTRA_FILE_NAME =
            "com.example.player.PlaylistManager.extra.FILENAME";

    /** ID used as the playlist name - used for internal reference only. */
    private static final String EXTRA_PLAYLIST_ID =
            "com.example.player.PlaylistManager.extra.PLAYLIST_ID";

    /** Name of the status of this service at the time a broadcast is sent. */
    private static final String EXTRA_STATUS =
            "com.example.player.PlaylistManager.extra.STATUS";

    /** Resource containing the array of Strings which lists all of the files of one playlist. */
    private static final String EXTRA_FILES_RESOURCE_ID =
            "com.example.player.PlaylistManager.extra.FILES_RES_ID";

    /** Resource containing the array of strings used for the titles of the tracks in a playlist. */
    private static final String EXTRA_TITLES_RESOURCE_ID =
            "com.example.player.PlaylistManager.extra.TITLES_RES_ID";

    /** Resource containing the array of strings used as the description of each track in a playlist. */
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID =
            "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Resource containing the array of strings which specifies the track type of each track in a playlist. */
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID =
            "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Whether the expanded playlist should be saved to the given file after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Maximum age in milliseconds of a saved playlist that may still be loaded; zero or less means no limit. */
    private static final String EXTRA_MAXIMUM_AGE_MILLISECONDS =
            "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Category of messages - if passed as an intent's broadcast category (along with other low-level
     * identification data required by the broadcast manager) it will make this message type available for
     * receiving by other application components. */
    private static final String BROADCAST_CATEGORY = Intent.CATEGORY_DEFAULT;


    /** Prefix of all broadcast actions sent by this service. */
    private static final String BROADCAST_ACTION_PREFIX =
            getPackagePrefix() + "broadcast.";


    /** SharedPreferences file in which to store interaction status */
    private static final String PREFERENCES_FILE = "com.example.audioapp.Audio618862.PlaylistManager";

    /** Shared-preferences key used to store the most recent status of this service. */
    private static final String KEY_MOST_RECENT_STATUS = "STATUS";

    /** Status of asynchronous playlist operations managed by this service class.  Placed into the shared
     * preference file as the {@link #KEY_MOST_RECENT_STATUS} entry so that consumers of
     * this service can obtain this information even when it is not running. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Name of the action broadcast by this service when a playlist has finished loading from storage. */
    private static final String PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /** Name of the action broadcast by this service when a playlist cannot be loaded from storage.  The
     * playlist may not exist in the first place, or it may have been loaded but determined to be expired. */
    private static final String PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /** Name of the action broadcast by this service when a playlist has been saved to storage. */
    private static final String PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /** Name of the action broadcast by this service when a playlist has been expanded from the file names
     * contained in the resources. */
    private static final String PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /** Message sent in response to any error loading, saving or expanding a playlist. */
    private static final String ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /** File store object used for the current load or save. */
    private volatile Playlist.PlaylistLoader fileStore;

    /** Playlist expander object used for the current expansion. */
    private volatile Playlist.PlaylistExpander expander;

    /** Local broadcast manager instance - the manager used to send broadcast messages consumed by other
     * components in the application. */
    private LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Only onStartCommand assigns it, and only to true, so once set it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    /** Playlist most recently loaded or expanded by this service. */
    private static Playlist currentPlaylist;

    /**
     * This is a public constructor so that the operating system can (re-)create the instance if it needs to.
     */
    public Audio618862_PlaylistManager() {
        // The name passed to super becomes the name of the worker thread that runs onHandleIntent.
        super(THIS_CLASS_NAME);
    }

    /**
     * Creates an intent which starts this service to load a playlist from the specified filename into the
     * {@link #currentPlaylist} field, without any limit on the playlist's age.

     * @param context Used to construct the returned intent; this parameter is REQUIRED
     * @param filename The name of a playlist file in the local file system; this parameter is REQUIRED.
     *
     * @return An intent containing the action name and all required parameters to run this service
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio618862_PlaylistManager.class);
        intent.putExtra(EXTRA_FILE_NAME, filename);
        // Zero means no age limit. Without this extra, onHandleIntent falls back to
        // DateUtils.DAY_IN_MILLIS, so saved playlists older than one day would be reported stale.
        intent.putExtra(EXTRA_MAXIMUM_AGE_MILLISECONDS, 0L);
        return intent;
    }

    /**
     * <p>Common code for loading a {@link Playlist} instance from local storage using the filename
     * provided by the caller.</p>
     *
     * @param filename the name of the playlist file to read
     * @param maximumAgeMillis the maximum age of the saved playlist; zero or less means no limit
     *
     * @return a Playlist instance if one is read from local storage and found to be within the maximum age
     *         limit, or <tt>null</tt> otherwise.
     */
    private Playlist loadPlaylist(final String filename, final long maximumAgeMillis) {
        Playlist playlist = null;

        fileStore = new Playlist.PlaylistLoader();
        if (null != fileStore) {
            try {
                // Get the current time so that the age of the saved playlist can be computed
                final long currentTime = System.currentTimeMillis();

                // Go ahead and read the file in
                fileStore.read(this, filename);

                // A cancelled or failed read leaves playlist null; a failed one sets ERROR_LOADING.
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    // No playlist was loaded, so do not change the current playlist
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // We may have read a non-null playlist
                    final long ageMilliseconds = currentTime - fileStore.timestamp;
                    // The && binds tighter than the ||, so a limit of zero or less accepts any
                    // age. Otherwise the age must lie between zero and the limit. Example: saved
                    // at 1,000 and read at 86,401,000 gives an age of 86,400,000, exactly one day,
                    // which passes a one-day limit. A timestamp later than the current time gives
                    // a negative age and is treated as stale.
                    if (maximumAgeMillis <= 0L || ageMilliseconds >= 0L && ageMilliseconds <= maximumAgeMillis) {
                        // During loading, a valid playlist WAS instantiated

                        //noinspection ConstantConditions
                        playlist = fileStore.createPlaylist(this);

                        // Set the status so that the calling activities get a chance to dismiss their
                        // waiting dialogs
                        setStatus(PlaylistStatus.FRESH);

                        // Now pass the playlist over to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The saved playlist is older than the maximum age allowed
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (final FileNotFoundException ffnf) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first.
                // Swapping the two catch blocks does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                // The stack trace is printed, the status becomes ERROR_LOADING and null is
                // returned. The caller then broadcasts PLAYLIST_NOT_LOADED.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Read the value of the status of this service from the named preferences file.
     *
     * @param context is a context from which this service's preferences file can be
     *            obtained (used to read the last saved status of this service).
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been saved yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Static so that other components can query the last persisted status even while this
        // service is not running. The is...() helpers below all depend on it.
        final SharedPreferences statuses = context.getSharedPreferences(
                PREFERENCES_FILE, MODE_PRIVATE);
        if (null != statuses) {
            if (statuses.contains(KEY_MOST_RECENT_STATUS)) {
                // valueOf throws IllegalArgumentException when the stored name matches no
                // constant. Renaming or removing a PlaylistStatus constant therefore affects
                // statuses that are already saved.
                status = PlaylistStatus.valueOf(statuses.getString(KEY_MOST_RECENT_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Static because the static initializer of BROADCAST_ACTION_PREFIX calls it. Example:
     * PLAYLIST_LOADED becomes
     * "com.example.player.Audio618862.PlaylistManager.broadcast.PLAYLIST_LOADED".
     */
    public static String getPackagePrefix() {
        return "com.example.player.Audio618862.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that a later ACTION_EXPAND will expand.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save the playlist provided as a argument to the specified file.
     * This is a common routine used by the save action and also by
     * {@link #onHandleIntent(Intent)} to save immediately after expanding a playlist.
     *
     * @param aPlaylist is the playlist to save
     * @param playlistFileName identifies the target of the operation
     */
    private void savePlaylist(final Playlist aPlaylist, final String playlistFileName) {
        // A null playlist, a null name or an empty name is reported as ERROR_SAVING without
        // creating a loader.
        if (null == aPlaylist || null == playlistFileName || "".equals(playlistFileName)) {
            // Nothing to save; notify activities of the error
            setStatus(PlaylistStatus.ERROR_SAVING);
            // setStatus must come before broadcastError, because the broadcast reads the status
            // field for its EXTRA_STATUS value. A null file name leaves that extra out.
            broadcastError(playlistFileName, null);
        } else {
            // Save the playlist to the specified file
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileStore with a loader wrapping this playlist, so a cancel from
            // onStartCommand targets this write rather than an earlier load.
            fileStore = new Playlist.PlaylistLoader(aPlaylist);
            if (null != fileStore) {
                try {
                    fileStore.write(this, playlistFileName);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFileName);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    // Saving failed; notify activities of the error
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * Set the most recent status of this service and then save the new status in the named preferences file.
     *
     * @param newStatus is the status to store and save.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_MOST_RECENT_STATUS, status);
    }

    /**
     * Broadcast an intent to inform listening activities a playlist was saved.
     *
     * @param filename the name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent playlistSaved = new Intent();
        playlistSaved.setAction(PLAYLIST_SAVED);
        // IntentFilter matching requires every category on the intent to appear in the filter.
        // Receivers of these broadcasts must therefore declare CATEGORY_DEFAULT as well.
        playlistSaved.addCategory(BROADCAST_CATEGORY);
        playlistSaved.putExtra(EXTRA_FILE_NAME, filename);
        // broadcastManager is only set in onCreate, so the broadcast methods are valid only after
        // it has run.
        broadcastManager.sendBroadcast(playlistSaved);
    }

    /**
     * Save a single value to the named preferences file.
     *
     * @param key identifies the value to write to the file
     * @param newStatus is the status to store and save.
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus) {
        // Save the new status of this service in the shared-preferences file
        final SharedPreferences statuses = getSharedPreferences(
                PREFERENCES_FILE, MODE_PRIVATE);
        if (null != statuses) {
            final SharedPreferences.Editor editor = statuses.edit();
            if (null != editor) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously. Once setStatus returns, readStatus called from
                // any component sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Convenience method used to broadcast an error message from the back-end service.
     *
     * @param filename the playlist file involved, or null
     * @param playlistId the id of the playlist involved, or null
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent playlistError = new Intent();
        playlistError.setAction(ERROR);
        playlistError.addCategory(BROADCAST_CATEGORY);
        playlistError.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when it is non-null, so receivers can use hasExtra to tell
        // whether a file name or playlist id applies.
        if (null != filename) {
            playlistError.putExtra(EXTRA_FILE_NAME, filename);
        }
        if (null != playlistId) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(playlistError);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the broadcast manager so that we can send broadcast messages
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop any loading in progress
        if (PlaylistStatus.SAVING != status) {
            // A save in progress is left to finish
            if (null != fileStore && (fileStore.isReading() || fileStore.isWriting())) {
                // Loads are stopped, but a save in progress is left to finish, because the SAVING
                // check above skips this block.
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Stop any expanding in progress
        if (null != expander && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // State that we are loading
                setStatus(PlaylistStatus.LOADING);

                // Extract the filename of the playlist to load
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                // Extract the maximum age of a playlist saved to the file system; this determines if it should be
                // loaded or discarded as stale
                final long maximumAge = intent.getLongExtra(EXTRA_MAXIMUM_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);

                // Check the filename
                if (null == filename || "".equals(filename)) {
                    // Bad filename passed to intent
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maximumAge);
                    // A cancel from any of three sources discards the result, even a playlist that
                    // loaded successfully. In that case currentPlaylist keeps its previous value
                    // and the outcome is reported as CANCELLED_LOADING.
                    if (!cancelled && (null == fileStore || !fileStore.isCancelled())
                            && (null == expander || !expander.isCancelled())) {

                        if (null != loadedPlaylist) {
                            // Now inform other parts of the app that the loaded playlist has arrived and is in place
                            if (null != loadedPlaylist) {
                                final Intent playlistLoaded = new Intent();
                                playlistLoaded.setAction(PLAYLIST_LOADED);
                                playlistLoaded.addCategory(BROADCAST_CATEGORY);
                                // currentPlaylist is assigned before sendBroadcast, so receivers
                                // calling getCurrentPlaylist() get the playlist named in the
                                // broadcast.
                                currentPlaylist = loadedPlaylist;
                                playlistLoaded.putExtra(EXTRA_FILE_NAME, filename);
                                playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistLoaded);
                            }
                        } else {
                            // Inform other parts of the app that no playlist could be loaded
                            final Intent playlistNotLoaded = new Intent();
                            // Reached for NOT_FOUND, STALE or ERROR_LOADING.
                            // EXTRA_STATUS tells receivers which of these applies.
                            playlistNotLoaded.setAction(PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(BROADCAST_CATEGORY);
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoaded.putExtra(EXTRA_FILE_NAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        // Loading was cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // State that we are expanding
                setStatus(PlaylistStatus.EXPANDING);

                // Ensure that there is an original playlist for us to expand
                final Playlist abbreviatedPlaylist = currentPlaylist;
                // currentPlaylist is read once into a local variable, so every later step refers
                // to the same playlist even if setCurrentPlaylist replaces the static field
                // meanwhile.
                if (null != abbreviatedPlaylist) {
                    // Get the id of the playlist so we can match it with the expanded on later on
                    final String playlistId = abbreviatedPlaylist.id;

                    // Resource ids of the arrays used to build the expanded playlist
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    final String filename =
                            intent.getStringExtra(EXTRA_FILE_NAME);
                    // An empty file name turns saving off. A null name is not filtered here;
                    // savePlaylist rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Do the expand operation
                    Playlist expandedContents = null;
                    // Checked before any resources are read, so a cancel received before this
                    // intent started prevents the expansion altogether.
                    if (cancelled) {
                        // cancelled prior to starting
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, abbreviatedPlaylist.id);
                        return;
                    } else {
                        // Ensure that there is an abbreviated playlist for us to expand
                        if (null != abbreviatedPlaylist) {
                            // Ensure that we have resources
                            final Resources resources = getResources();
                            if (null != resources) {
                                // The expander member variable is populated before the expansion action starts
                                expander = new Playlist.PlaylistExpander(abbreviatedPlaylist.id,
                                        abbreviatedPlaylist.name);
                                if (null != expander) {
                                    // The four resource ids default to 0, which is not a valid
                                    // resource id. Each of the four extras must be supplied with
                                    // an existing string-array resource.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions =
                                            resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes =
                                            resources.getStringArray(trackTypesResId);

                                    // Copy the playlist's settings over to the expander
                                    expander.metadata = abbreviatedPlaylist.metadata;
                                    expander.options = abbreviatedPlaylist.options;
                                    expander.flags = abbreviatedPlaylist.flags;
                                    expander.extras = abbreviatedPlaylist.extras;

                                    // Expand the list of references to files in the playlist
                                    expandedContents =
                                            expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if ((null == expander) || !expander.isCancelled()) {
                        // Did the expander get cancelled in the mean time?...
                        if (null != expandedContents) {
                            // All's well in the state of the expander
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedContents);

                            // Now inform other parts of the app that the expanded playlist has
                            // arrived and is in place
                            if (null != expandedContents) {
                                final Intent playlistExpanded = new Intent();
                                playlistExpanded.setAction(PLAYLIST_EXPANDED);
                                playlistExpanded.addCategory(BROADCAST_CATEGORY);
                                // As in the load branch, the expanded playlist replaces the
                                // abbreviated one before the broadcast goes out.
                                currentPlaylist = expandedContents;
                                playlistExpanded.putExtra(EXTRA_PLAYLIST_ID,
                                        expandedContents.id);
                                broadcastManager.sendBroadcast(playlistExpanded);
                            }

                            // Should we save the expanded playlist to the given file?
                            if (saveAfterExpanding) {
                                // Saving runs after the EXPANDED broadcast, so the persisted
                                // status moves from EXPANDED to SAVING and then to SAVED or
                                // ERROR_SAVING.
                                savePlaylist(expandedContents, filename);
                            }
                        } else {
                            // Expansion operation failed
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        // Expander was cancelled in the mean time
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expansion operation failed
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // State that we are saving
                setStatus(PlaylistStatus.SAVING);

                // Get the name of the playlist to save
                final String filename = intent.getStringExtra(EXTRA_FILE_NAME);

                // Save the current playlist to persistence
                savePlaylist(currentPlaylist, filename);
            } else {
                // CANCEL intents reach this point because super.onStartCommand queues them. All
                // cancel work has already been done in onStartCommand.
                if (ACTION_CANCEL.equals(action)) {
                    // Ignore; handled by onStartCommand() during initial request
                }
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (null != intent) {
            final String action = intent.getAction();

            // Did the user want to cancel the currently active action?
            if (ACTION_CANCEL.equals(action)) {
                // Set before the loader and expander are signalled, so the worker also sees the
                // cancel at its next check of the flag.
                cancelled = true;

                // If a file load or save is in progress then we need to stop it
                if (null != fileStore) {
                    // Marks the current loader cancelled. The load branch checks isCancelled()
                    // after loadPlaylist returns.
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                // If a playlist expand operation is in progress then we need to stop it
                if (null != expander) {
                    expander.cancel();
                }

                // Stop responding immediately to any user requests
                stopSelf();
            }
        }

        // onStartCommand runs on the main thread before the intent is queued. A cancel is acted on
        // here because IntentService handles queued intents one at a time on its worker thread, so
        // a CANCEL waiting behind a running load or expand would only be seen after that work
        // ended. The super call still queues the intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
