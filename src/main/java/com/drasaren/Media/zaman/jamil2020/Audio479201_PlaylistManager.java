/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: it loads a playlist
 * file, expands the current playlist with tracks from string-array resources, and saves it back to
 * a file. Each step records its progress through setStatus, which keeps the volatile status field
 * and also commits the status name to private shared preferences, so the static readStatus helpers
 * can query it from any ContextWrapper. The loaded or expanded playlist is held in a static field
 * shared with callers. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. A cancel intent is caught in onStartCommand on the main thread, so it can flag the
 * loader and expander while another intent is still being handled.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.drasaren.Media.zaman.jamil2020.Playlist.PlaylistExpander;
import com.drasaren.Media.zaman.jamil2020.Playlist.PlaylistLoader;
import com.drasaren.Media.zaman.jamil2020.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio479201_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.example.Media.player.app.Audio479201.PlaylistManager.";

	// Shared preferences file holding the status
	private static final String PREFERENCES_NAME = "com.example.Media.player.app.Audio479201.PlaylistManager";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
	 * hence volatile; each load and each save replaces it.
	 */
	private volatile PlaylistLoader loader;

	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	// Extras
	private static final String EXTRA_FILENAME = "com.example.Media.player.app.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.Media.player.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.Media.player.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.example.Media.player.app.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.Media.player.app.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.Media.player.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences
	private static final String STATUS = "STATUS";

	// Status
	private static final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
	/**
	 * Last status set by this instance; readStatus returns the persisted copy in shared
	 * preferences instead.
	 */
	private volatile PlaylistStatus status = defaultStatus;

	// One day
	private static final long defaultMaxAgeMillisecs = 86400000L;
	
	/**
	 * Static, so the playlist outlives any one service instance; ACTION_EXPAND and ACTION_SAVE
	 * read it, and a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent in onStartCommand and never cleared, so it stays true for the
	 * rest of this instance's life; it is checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	
	// Launch intent for loading playlist filename
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio479201_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in load, so the file is accepted however
		// old its timestamp is; an intent without this extra gets the one-day default instead.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio479201_PlaylistManager() {
		super("Audio479201_PlaylistManager");
	}

	// Get action prefix
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Load playlist
	private Playlist load(String filename, long maxAgeMillisecs) {
		// Returns null on cancel, failure, staleness or I/O error, and each of these paths leaves
		// its reason in status; only success sets FRESH and hands the playlist to AudioService.
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		Playlist playlist = null;
		// Stored in the field rather than a local, so that a cancel in onStartCommand or onDestroy
		// can mark this loader as cancelled.
		loader = new PlaylistLoader();
		if(loader == null) {
			return playlist;
		}
		try {
			// Time now
			long now = System.currentTimeMillis();
			// Read playlist file
			loader.read(this, filename);
			// A cancelled read leaves the status at LOADING; only a failed read records
			// ERROR_LOADING.
			if(loader.isCancelled() || loader.hasFailed()) {
				if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long t = loader.timestamp;
			// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms old, diff exceeds
			// the limit and the result is STALE; a timestamp later than now gives a negative diff
			// and is also STALE.
			long diff = now - t;
			// If maxAge > 0, then check whether stale
			if(maxAgeMillisecs > 0L) {
				if(diff < 0 || diff > maxAgeMillisecs) {
					errorStatus = PlaylistStatus.STALE;
					setStatus(errorStatus);
					return playlist;
				}
			}
			// Load playlist
			playlist = loader.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch(FileNotFoundException e) {
			// FileNotFoundException is caught before IOException, its superclass, so a missing
			// file is reported as NOT_FOUND rather than ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
			setStatus(errorStatus);
		} catch(IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
			setStatus(errorStatus);
		}
		return playlist;
	}

	// Save playlist
	private void save(Playlist playlist, String filename) {
		PlaylistStatus errorStatus = PlaylistStatus.UNKNOWN;
		// A null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast
		// before any loader is made.
		if(playlist == null || filename == null || "".equals(filename)) {
			errorStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(errorStatus);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Because status is SAVING here, onDestroy leaves this write running instead of cancelling
		// it.
		loader = new PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_SAVING;
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
	}

    // Put status
    private void putStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the stored status is in place before the worker
				// moves on, and readStatus callers see it.
				editor.commit();
			}
		}
    }
    
    // Set status
    private void setStatus(PlaylistStatus newStatus) {
    	// Every status change goes through here so the field and the persisted value agree;
    	// broadcasts that carry EXTRA_STATUS read the field after this call.
    	status = newStatus;
    	putStatus(STATUS, status);
    }

    // Send broadcast on error
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
    	i.setAction(ERROR_BROADCAST);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries whatever status was set last, so each error path calls setStatus before it
    	// broadcasts.
    	i.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) {
    		i.putExtra(EXTRA_FILENAME, filename);
    	}
    	if(playlistId != null) {
    		i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	// LocalBroadcastManager delivers only to receivers in this process; broadcastManager is
    	// assigned in onCreate.
    	broadcastManager.sendBroadcast(i);
	}

    // Send broadcast on save
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
    	i.setAction(BROADCAST_PLAYLIST_SAVED);
    	i.addCategory(Intent.CATEGORY_DEFAULT);
    	i.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(i);
	}

	// Get current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Playlist manager status
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistManagerStatus = defaultStatus;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// With no stored value this returns UNKNOWN; a stored value is turned back into the enum
		// by its name.
		if(sharedPreferences != null && sharedPreferences.contains(STATUS)) {
			playlistManagerStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, defaultStatus.name()));
		}
		return playlistManagerStatus;
	}
	
	// Is status EXPANDING
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
		
	// Is status LOADING or EXPANDING
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	// Is status SAVING or EXPANDING
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	// Current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A read or write in progress is marked cancelled unless status is SAVING, so a save that
		// has started is left to finish; a pending or running expansion is cancelled as well.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
			loader.state = LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	 
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) {
			return;
		}
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is set before the filename is checked, so isLoadingOrExpanding reports true
			// for the whole job.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
			Playlist playlist = null;
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = load(filename, maxAgeMillisecs);
			// Checks the service-wide flag as well as the loader and expander, so a cancel that
			// arrived during the read overrides whatever status load recorded.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Send broadcast
			if(playlist != null) {
				// The playlist becomes the shared current playlist before the broadcast is sent,
				// so receivers that call getCurrentPlaylist get it.
				Intent i = new Intent();
		    	i.setAction(BROADCAST_PLAYLIST_LOADED);
		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    	if(playlist != null) {
		    		setCurrentPlaylist(playlist);
		    		i.putExtra(EXTRA_FILENAME, filename);
		    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    	}
		    	broadcastManager.sendBroadcast(i);
			} else {
				// Here status holds the reason load recorded, such as NOT_FOUND, STALE or
				// ERROR_LOADING.
				Intent i = new Intent();
		    	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    	i.putExtra(EXTRA_STATUS, status.name());
	    		i.putExtra(EXTRA_FILENAME, filename);
		    	broadcastManager.sendBroadcast(i);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			// Expanding needs a current playlist from an earlier load or from setCurrentPlaylist;
			// without one the job ends with ERROR_EXPANDING.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist currentPlaylist = getCurrentPlaylist();
			if(currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = currentPlaylist.id;
			// Each resource id defaults to 0 when its extra is absent; the four arrays go to the
			// expander in the order files, titles, descriptions, track types.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename passes this test, so the save flag is still read; save then rejects
			// the name with ERROR_SAVING and an error broadcast.
			if(!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if(cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if(currentPlaylist != null) {
				Resources resources = getResources();
				if(resources != null) {
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					// Kept in the field so onStartCommand and onDestroy can cancel it
					// mid-expansion; metadata, options, flags and extras are copied over from the
					// current playlist.
					expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
					if(expander != null) {
						files = resources.getStringArray(filesResId);
						titles = resources.getStringArray(titlesResId);
						descriptions = resources.getStringArray(descriptionsResId);
						trackTypes = resources.getStringArray(trackTypesResId);
						expander.metadata = currentPlaylist.metadata;
						expander.options = currentPlaylist.options;
						expander.flags = currentPlaylist.flags;
						expander.extras = currentPlaylist.extras;
						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancelled expansion is reported before its result is used, so the current playlist
			// stays as it was.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if(playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Send broadcast
				if(playlist != null) {
					Intent i = new Intent();
			    	i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			    	i.addCategory(Intent.CATEGORY_DEFAULT);
			    	setCurrentPlaylist(playlist);
		    		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    	broadcastManager.sendBroadcast(i);
			    }
			    if(saveAfterExpanding == true) {
			    	// The save runs in the same worker call after the EXPANDED broadcast, so
			    	// status moves on to SAVING and then to SAVED or ERROR_SAVING.
			    	save(playlist, filename);
			    }
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared current playlist; if it is null, save reports ERROR_SAVING.
			save(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if(ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel acts at
		// once on the running job instead of waiting behind it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if(loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
			// Asks the service to stop, which leads to onDestroy; the cancel intent is still
			// handed to the superclass below.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
