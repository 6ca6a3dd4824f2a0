/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread, and reports each outcome to local broadcast receivers. Each handler records its progress
 * through setStatus, which keeps the status in a field and also commits it to private
 * SharedPreferences, so the static getStatus helpers can read it from any ContextWrapper. The
 * playlist in use is held in a static field. A successful load or expand replaces it, and a save
 * writes whatever it holds. CANCEL intents are acted on in onStartCommand, on the calling thread,
 * so they can flag and stop the loader or expander while the worker is busy.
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

public class Audio479588_PlaylistManager extends IntentService {
	
	/**
	 * Assigned in onCreate; every send method depends on it, so no broadcast can go out before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Holds the last value given to setStatus; sendError and sendPlaylistNotLoaded put its name in
	 * the STATUS extra, so the status must be set before those sends.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives any one service instance; load and expand replace it, and SAVE writes
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand on the main thread and onDestroy reach these objects while
	 * the worker thread may be replacing or using them.
	 */
	private volatile Playlist.PlaylistLoader loader; 
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent; expand checks it before reading resources, and load checks it
	 * after reading.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Reads the status persisted by saveStatus, which uses the same preference file and key;
	 * returns UNKNOWN when the key is absent, and Enum.valueOf throws IllegalArgumentException for
	 * a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
				"com.example.audioplayer.Audio479588.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (statusPrefs != null && statusPrefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(statusPrefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they report the last write even
	 * after the service is gone; e.g. EXPANDING makes all three return true.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean isSavingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		return isSavingOrExpanding;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean isLoadingOrExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		return isLoadingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean isExpanding = false;
		PlaylistStatus status = getStatus(contextWrapper);
		isExpanding = (status == PlaylistStatus.EXPANDING);
		return isExpanding;
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Actions.LOAD, null, context, Audio479588_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		
		// a max age of 0 disables the staleness check
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Only Broadcasts uses this prefix; e.g. PLAYLIST_LOADED becomes
	 * "com.example.audioplayer.Audio479588.PlaylistManager.broadcast.PLAYLIST_LOADED".
	 */
	public static String getActionPrefix() {
		return "com.example.audioplayer.Audio479588.PlaylistManager.";
	}

	/*
	 * Actions of the Intents that broadcast the results of the operations
	 */
	private static class Broadcasts {
		private static final String PREFIX = "broadcast.";
		public static final String PLAYLIST_LOADED = Audio479588_PlaylistManager.getActionPrefix() + (PREFIX + "PLAYLIST_LOADED");
		public static final String PLAYLIST_SAVED = Audio479588_PlaylistManager.getActionPrefix() + (PREFIX + "PLAYLIST_SAVED");
		public static final String PLAYLIST_EXPANDED = Audio479588_PlaylistManager.getActionPrefix() + (PREFIX + "PLAYLIST_EXPANDED");
		public static final String ERROR = Audio479588_PlaylistManager.getActionPrefix() + (PREFIX + "ERROR");
		public static final String PLAYLIST_NOT_LOADED = Audio479588_PlaylistManager.getActionPrefix() + (PREFIX + "PLAYLIST_NOT_LOADED");
	}
	
	/*
	 * Extras carried by the Intents that invoke and report the operations
	 */
	private class Extras {
		private static final String PREFIX = "com.example.audioplayer.PlaylistManager.extra.";
		public static final String FILENAME = Extras.PREFIX + "FILENAME";
		public static final String MAX_AGE_MILLISECS = Extras.PREFIX + "MAX_AGE_MILLISECS";
		public static final String STATUS = Extras.PREFIX + "STATUS";
		public static final String PLAYLIST_ID = Extras.PREFIX + "PLAYLIST_ID";
		public static final String FILES_RES_ID = Extras.PREFIX + "FILES_RES_ID";
		public static final String TITLES_RES_ID = Extras.PREFIX + "TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = Extras.PREFIX + "DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = Extras.PREFIX + "TRACK_TYPES_RES_ID";
		public static final String SAVE_AFTER_EXPANDING = Extras.PREFIX + "SAVE_AFTER_EXPANDING";
	}
	
	/**
	 * Intent actions that onHandleIntent dispatches on; CANCEL is acted on in onStartCommand
	 * instead.
	 */
	private class Actions {
		private static final String PREFIX = "com.example.audioplayer.Audio479588.PlaylistManager.action.";
		public static final String LOAD = Actions.PREFIX + "LOAD";
		public static final String SAVE = Actions.PREFIX + "SAVE";
		public static final String CANCEL = Actions.PREFIX + "CANCEL";
		public static final String EXPAND = Actions.PREFIX + "EXPAND";
	}
	
	public Audio479588_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super(Audio479588_PlaylistManager.class.getSimpleName());
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null intent or an unknown action is ignored, and no status is written.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Actions.LOAD.equals(action)) {
				handleLoadPlaylist(intent);
			} 
			else if (Actions.SAVE.equals(action)) {
				handleSavePlaylist(intent);
			} 
			else if (Actions.CANCEL.equals(action)) {
				// cancelling is done in onStartCommand
			}
			else if (Actions.EXPAND.equals(action)) {
				handleExpandPlaylist(intent);
			}
		}
	}
	
	/**
	 * Runs before the intent is queued, so a CANCEL can reach an operation already running on the
	 * worker; the CANCEL intent is still passed to super and queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (Actions.CANCEL.equals(action)) {
	            cancelled = true;
				if (loader != null) {
					// Marks the loader cancelled by writing its state directly, which loadPlaylist
					// and handleLoadPlaylist later test through isCancelled.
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
	
	
	/**
	 * Obtain the local broadcast manager
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While SAVING, the loader is left alone; otherwise a loader that is still reading or
		// writing is marked cancelled, and an expander that is pending or running is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Saves the static current playlist, which may still be null and then yields ERROR_SAVING.
	 */
	private void handleSavePlaylist(Intent intent) {
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, intent.getStringExtra(Extras.FILENAME));
	}

	/**
	 * Needs a non-null playlist and a non-empty filename, or it reports ERROR_SAVING with the
	 * filename. The new writer is stored in loader so that onDestroy can see it, and an
	 * IOException from write also ends in ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					sendError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(filename, null);
		}
	}
	
	private void sendPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void handleExpandPlaylist(Intent intent) {
		// Expansion takes the current playlist's id with resource ids from the intent, builds a
		// new playlist and then optionally saves it; every failure or cancel broadcasts an error
		// with the playlist id.
		Playlist newCurrentPlaylist = null;
		
		setStatus(PlaylistStatus.EXPANDING);
		Playlist playlist = getCurrentPlaylist();
		
		String playlistId = null;
		int filesResId = 0;
		int titlesResId = 0;
		int descriptionsResId = 0;
		int trackTypesResId = 0;

		String filename = "";
		boolean saveAfterExpanding = false;
		
		if (playlist == null) {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, null);
			return;
		}
		
			else {
				playlistId = playlist.id;
				// An absent extra leaves 0, and getStringArray then throws
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(Extras.FILENAME);
				// An empty filename turns the save off, but a null filename does not:
				// "".equals(null) is false, so with the flag set a null filename gives true and
				// savePlaylist then reports ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
		}
		
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, playlist.id);
			return;
		}
			else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is stored in the field before expand runs, so a CANCEL
						// arriving mid-expansion can reach it.
						expander = new Playlist.PlaylistExpander(
								playlist.id, 
								playlist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copies the source playlist's metadata, options, flags and extras
							// onto the expander before expand and build.
							expander.metadata = playlist.metadata;
							expander.options = playlist.options;
							expander.flags = playlist.flags;
							expander.extras = playlist.extras;
							
							newCurrentPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

		// Checked after expand, because a cancel can land during it; this takes precedence over a
		// built result.
		if (expander != null && expander.isCancelled()) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			sendError(null, playlistId);
			return;
		}
		
		if (newCurrentPlaylist != null) {
			// Order: status EXPANDED, AudioService notified, broadcast sent (which also replaces
			// the static current playlist), then the optional save, which moves the status on to
			// SAVING and then SAVED or ERROR_SAVING.
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(newCurrentPlaylist);
			sendPlaylistExpanded(newCurrentPlaylist);
			
			if (saveAfterExpanding) {
				savePlaylist(newCurrentPlaylist, filename);
			}
		} else {
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			sendError(null, playlistId);
		}
	}

	private void sendPlaylistExpanded(Playlist newCurrentPlaylist) {
		if (newCurrentPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Side effect: later SAVE intents write the expanded playlist.
			Audio479588_PlaylistManager.setCurrentPlaylist(newCurrentPlaylist);

			intent.putExtra(Audio479588_PlaylistManager.Extras.PLAYLIST_ID, 
					newCurrentPlaylist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void handleLoadPlaylist(Intent intent) {
		setStatus(PlaylistStatus.LOADING);
		
		String filename = intent.getStringExtra(Extras.FILENAME);
		// Without the extra, the limit is 86400000 ms (24 hours); createLoadIntent always sends 0.
		long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 
				86400000L);
	
		if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			sendError(filename, null);
		} else {
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Tested after loadPlaylist returns, so it overrides any status set there; a read that
			// reached FRESH still ends as CANCELLED_LOADING and sends an error.
			if (cancelled || (loader != null && loader.isCancelled()) 
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendError(filename, null);
			} else {
				if (playlist != null) {
					sendPlaylistLoaded(playlist, filename);
				} else {
					sendPlaylistNotLoaded(filename);
				}				
			}
		}
	}

	private void sendPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Extras.STATUS, status.name());
		intent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Broadcasts.PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Replaces the static current playlist before the broadcast, so receivers reading
			// getCurrentPlaylist see the new one.
			currentPlaylist = playlist;
			
			intent.putExtra(Audio479588_PlaylistManager.Extras.FILENAME, filename);
			intent.putExtra(Audio479588_PlaylistManager.Extras.PLAYLIST_ID, 
					playlist.id);
			
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Age is now minus the timestamp read from the file, with now captured before the read. E.g.
	 * maxAge 86400000 and a file stamped 90000000 ms earlier gives STALE and a null result, while
	 * maxAge 0 always accepts. A read that is cancelled without failing leaves the status at
	 * LOADING and returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.read(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = (now - loader.timestamp);
					// a negative age (clock set back) also counts as stale
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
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

	private void setStatus(PlaylistStatus status) {
		// The field is set first and the preference is committed synchronously, so getStatus sees
		// the new value as soon as this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences statusPrefs = getSharedPreferences(
				"com.example.audioplayer.Audio479588.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS always comes from the field; FILENAME and PLAYLIST_ID are added only when non-null,
	 * so receivers must handle either one being absent.
	 */
	private void sendError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Broadcasts.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Extras.STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
