/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by intent
 * action, and each step records its progress through setStatus. setStatus keeps the status in a
 * volatile field for broadcast extras and commits it to shared preferences, so readStatus,
 * isLoading and the other static checks can see it from other components. A successful load or
 * expansion replaces the static currentPlaylist and notifies AudioService; expand and save work on
 * whatever playlist is current, so a load must come first. A cancel intent is acted on in
 * onStartCommand on the main thread, setting state that the worker checks after each step.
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

public class Audio482393_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD_PLAYLIST = "com.example.mediaplayer.Audio482393.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = "com.example.mediaplayer.Audio482393.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = "com.example.mediaplayer.Audio482393.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = "com.example.mediaplayer.Audio482393.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.example.mediaplayer.Audio482393.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.example.mediaplayer.Audio482393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.example.mediaplayer.Audio482393.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.example.mediaplayer.Audio482393.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_ACTION = "com.example.mediaplayer.Audio482393.PlaylistManager.broadcast.ERROR";

    /**
     * Key for the status name added to error and not-loaded broadcasts; it is public so receivers
     * can read it, unlike the other extra keys.
     */
    public static final String EXTRA_STATUS = "com.example.mediaplayer.PlaylistManager.extra.STATUS";

    private static final String EXTRA_FILENAME = "com.example.mediaplayer.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_FILES_RES_ID = "com.example.mediaplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.mediaplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.mediaplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.mediaplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.mediaplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Value is in milliseconds; a value of 0 or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_PLAYLIST_AGE = "com.example.mediaplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.example.mediaplayer.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Shared by every instance of the service and by the static accessors; set after a successful
     * load or expansion and read by expand and save.
     */
    private static Playlist currentPlaylist;

    private static final String PREF_FILENAME = "com.example.mediaplayer.Audio482393.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile; nothing here resets it, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus, used for the EXTRA_STATUS extra and
	 * checked in onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
    public Audio482393_PlaylistManager() {
        super("Audio482393_PlaylistManager");
    }

    /**
     * The max age of 0 disables the staleness check, so the one-day default in onHandleIntent
     * applies only to load intents that omit this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio482393_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L);
        return intent;
    }
	
	/**
	 * Replaced for each load or save; onStartCommand and onDestroy cancel it from the main thread
	 * by writing its state.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the file is fresh
     * enough; every other outcome returns null and leaves the reason in status. Example: with
     * maxPlaylistAge 86400000 and a file timestamp 90000000 ms before the read began, playlistAge
     * is 90000000, so STALE is set and null returned. A timestamp in the future gives a negative
     * age and is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before reading, so the time spent reading does not count towards the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
				playlistLoader.read(this, filename);
                // A cancelled read sets no status here; onHandleIntent detects the cancellation
                // itself.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = currentTime - playlistLoader.timestamp;
                    if (maxPlaylistAge > 0 && (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
    /**
     * Returns UNKNOWN when the key is absent; the stored string must be a PlaylistStatus name,
     * since valueOf throws IllegalArgumentException for any other text.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
	
    /**
     * Every ACTION_ and broadcast constant above starts with this string; the EXTRA_ keys do not.
     */
    public static String getActionPrefix() {
        return "com.example.mediaplayer.Audio482393.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error broadcast
     * before any writing. On success the status becomes SAVED and a saved broadcast names the
     * file; an IOException leaves ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
			return;
        }

        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null)
			return;

		try {
			playlistLoader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
    }
	
    /**
     * Every status change goes through here so the volatile field and the stored preference stay
     * in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_STATUS, status);
    }
	
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * commit writes synchronously, so the new status is persisted before the worker moves on and a
	 * later readStatus from another component sees it.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
	
    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred; filename and playlist id are added only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_ACTION);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well, so callers see a busy state during either step.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
	
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; otherwise a loader that is still reading or
        // writing is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
				if (playlistLoader.isReading() != false) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				else if (playlistLoader.isWriting() != false) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
        }
        // A running or pending expansion is cancelled either way.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() != false) {
				playlistExpander.cancel();
			}
            else if (playlistExpander.isPending() != false) {
				playlistExpander.cancel();
			}
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (workIntent != null) {
            String action = workIntent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoading reports true from
				// the start of the request.
				setStatus(PlaylistStatus.LOADING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // one day by default
                long maxPlaylistAge = workIntent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAge);
                    // Checked after loading finishes: a cancel that arrived meanwhile, seen
                    // through the service flag, the loader state or the expander, turns the
                    // outcome into CANCELLED_LOADING. In that case currentPlaylist is not replaced
                    // even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    }
					else {
						if (playlist != null) {
							if (playlist != null) {
								Intent intent = new Intent();
								intent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current here, so later expand and
								// save requests act on it.
								currentPlaylist = playlist;
								intent.putExtra(EXTRA_FILENAME, filename);
								intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(intent);
								return;
							}
						}
						else {
							// With no cancellation and no playlist, the status left by
							// loadPlaylist, such as NOT_FOUND, STALE or ERROR_LOADING, goes out as
							// EXTRA_STATUS.
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
							return;
						}
					}
                }
				else {
					// A null or empty filename fails at once without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist; with none set, the request ends with
                // ERROR_EXPANDING and an error broadcast carrying neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
					String playlistId = playlist.id;
                    // Each of the four resource ids defaults to 0 when its extra is absent, and
                    // each is looked up as a string array resource.
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the extra set to true and a filename other than the empty
                    // string; a null filename passes this test, and savePlaylist then ends with
                    // ERROR_SAVING.
                    boolean save = (!"".equals(filename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began stops here, reporting the
                    // current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The new playlist keeps the current one's metadata, options,
                                // flags and extras; expand takes the four arrays and build
                                // produces the result.
                                playlistExpander.metadata = playlist.metadata;
                                playlistExpander.options = playlist.options;
                                playlistExpander.flags = playlist.flags;
                                playlistExpander.extras = playlist.extras;
                                expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes)
                                .build();
                            }
                        }
                    }
                    // The expander's cancelled state takes precedence over a built result, so a
                    // playlist finished just as a cancel arrived is discarded.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // On success AudioService is told first, then the expanded playlist
                        // replaces currentPlaylist and its id is broadcast. Only after that is it
                        // saved, and only when requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (save) {
							savePlaylist(expandedPlaylist, filename);
                        }
                    }
					else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                    return;
                }
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
                return;
            }
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Saves whatever playlist is current; savePlaylist itself reports an error when
                // there is none.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, workIntent.getStringExtra(EXTRA_FILENAME));
            }
			else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // handled in onStartCommand
            }
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel takes effect while the worker is still busy: the
        // flag, loader state and expander are all cancelled before stopSelf is requested.
        if (intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
				playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
