/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: onHandleIntent handles
 * each queued intent off the main thread, dispatches on its action to loadPlaylist, the expansion
 * block or savePlaylist, and reports each outcome as a LocalBroadcastManager broadcast. Every
 * state change goes through setStatus, which keeps the volatile status field and also writes the
 * status name to private SharedPreferences, so the static readStatus helpers can query progress
 * without a service instance. The static currentPlaylist is the playlist that SAVE and EXPAND work
 * on, and successful load and expand broadcasts replace it. Cancellation arrives through
 * onStartCommand, which runs before super queues the intent, and marks the active loader and
 * expander.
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

public class Audio482334_PlaylistManager extends IntentService {

	/**
	 * Intent actions the service accepts; onHandleIntent matches them with equals and has no
	 * fallback branch, so any other action is ignored.
	 */
	private static final String ACTION_BASE =
		"com.sampledev.Media.player.app2020.Audio482334.PlaylistManager.action.";
	public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	private static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	/**
	 * Result actions are sent only through LocalBroadcastManager, so receivers must register with
	 * that in-process manager to get them.
	 */
	private static final String BROADCAST_BASE =
		"com.sampledev.Media.player.app2020.Audio482334.PlaylistManager.broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_BASE + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_BASE + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_BASE + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR =
		BROADCAST_BASE + "ERROR";

	/**
	 * Extra keys used both for incoming request parameters and for outgoing broadcast payloads.
	 */
	private static final String EXTRA_BASE =
		"com.sampledev.Media.player.app2020.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_BASE + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_BASE + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_BASE + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_BASE + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_BASE + "PLAYLIST_ID";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Preference file name is ACTION_BASE with ".action." removed, so it ends in
	 * "PlaylistManager"; getActionPrefix adds the trailing dot back.
	 */
	private static final String PREFS_PLAYLISTMGR = ACTION_BASE.replace(
			".action.", "");
	private static final String PREFS_PLAYLISTMGR_STATUS = "STATUS";

	/**
	 * In-memory copy of the last status; error and not-loaded broadcasts send its name, so
	 * setStatus must run before those broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand on the main thread reads and cancels these while
	 * onHandleIntent on the worker thread replaces them.
	 */
	private volatile Playlist.PlaylistLoader playlistFileStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelRequested;

	/**
	 * Static so it outlives service instances, which IntentService stops once its queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio482334_PlaylistManager() {
		super("Audio482334_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is used
	 * whatever its timestamp; an intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, c,
				Audio482334_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the read succeeds and the file is fresh enough; the other
	 * paths return null and leave the reason in status. A cancelled read returns null without
	 * changing status, leaving onHandleIntent to detect the cancellation. Example: maxAgeMillis
	 * 86400000 and a file stamped two days before now gives fileAge 172800000, so status becomes
	 * STALE and null is returned.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist pl = null;
		playlistFileStore = new Playlist.PlaylistLoader();
		if (playlistFileStore == null)
			return null;
		try {
			// Taken before the read, so time spent reading does not add to the file's age; with a
			// positive max age, a timestamp later than this gives a negative age, which is also
			// treated as stale.
			long now = System.currentTimeMillis();
			playlistFileStore.read(this, filename);
			if (playlistFileStore.isCancelled()
				|| playlistFileStore.hasFailed()) {
				if (playlistFileStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long fileAge = now - playlistFileStore.timestamp;
			if (maxAgeMillis > 0
				&& (fileAge < 0 || fileAge > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
			else {
				pl = playlistFileStore.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends the loaded broadcast.
				AudioService.onPlaylistLoaded(pl);
			}
		} catch (FileNotFoundException fnfe) {
			// A missing file is reported as NOT_FOUND rather than as a load error.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return pl;
	}

	/**
	 * Reads the persisted status from any context; returns UNKNOWN when the preference file holds
	 * no status yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_PLAYLISTMGR,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREFS_PLAYLISTMGR_STATUS))
			ret = PlaylistStatus.valueOf(sp.getString(
						PREFS_PLAYLISTMGR_STATUS,
						PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	public static String getActionPrefix() {
		return PREFS_PLAYLISTMGR + ".";
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING and an error
	 * broadcast, before any loader is created.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFileStore = new Playlist.PlaylistLoader(pl);
		if (playlistFileStore == null)
			return;
		try {
			playlistFileStore.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both copies change together: the field feeds broadcasts from this instance, and the
	 * preference is what the static query methods read.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus(PREFS_PLAYLISTMGR_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String tag, PlaylistStatus newStatus) {
		SharedPreferences sp = getSharedPreferences(PREFS_PLAYLISTMGR,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(tag, newStatus.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, as every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onDestroy() {
		// While status is SAVING a running write is left alone; otherwise an active read or write
		// is marked cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING 
			&& playlistFileStore != null
			&& (playlistFileStore.isReading()
				|| playlistFileStore.isWriting()))
			playlistFileStore.state = 
				Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null
			&& (playlistExpander.isPending()
				|| playlistExpander.isRunning()))
			playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * These queries go through the persisted status, so they reflect the latest setStatus from any
	 * service instance, including a status left behind after the service ended.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw)
			== PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING
			|| ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING
			|| ps == PlaylistStatus.EXPANDING;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before validation so that each failure overwrites it with a
				// more specific status.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// validate file name
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// try loading the playlist
				Playlist pl = loadPlaylist(filename, maxAgeMillis);
				// check for cancellation
				if (cancelRequested 
					|| (playlistFileStore != null
						&& playlistFileStore.isCancelled())
					|| (playlistExpander != null
						&& playlistExpander.isCancelled())) {
					// Checked after loading: a cancel during the read shows up as a cancelled
					// loader and takes priority over whatever loadPlaylist returned.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// process results
				if (pl == null)
					broadcastPlaylistNotLoaded(filename);
				else if (pl != null)
					broadcastPlaylistLoaded(filename, pl);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static current playlist; without one it fails straight
				// away with ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if (pl == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				final String playlistId = pl.id;
				// Resource ids of the four string arrays used as expansion input; a missing extra
				// yields 0.
				final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameOrNull = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is off when the file name is empty or the flag is absent; with the flag
				// set and no file name at all, filename stays null and savePlaylist later reports
				// ERROR_SAVING.
				final boolean saveAfterExpanding =
						"".equals(filenameOrNull) ?
						false :
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// file name is needed only if playlist is to be saved now
				final String filename = saveAfterExpanding ? filenameOrNull : null;
				boolean skipLoop = false;
				Resources resources = null;
				// A cancel that arrived before expansion starts ends the request with
				// CANCELLED_EXPANDING, and no expander is built.
				if (cancelRequested) {
					skipLoop = true;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, pl.id);
					return;
				} else if (pl != null) {
					resources = getResources();
					if (resources != null)
						playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.name);
				}
				if (!skipLoop && resources != null) {
					if (playlistExpander != null) {
						String[] baseFiles = resources.getStringArray(filesId);
						String[] baseTitles = resources.getStringArray(titlesId);
						String[] baseDescriptions = resources.getStringArray(descriptionsId);
						String[] baseTrackTypes = resources.getStringArray(trackTypesId);
						// The source playlist's metadata, options, flags and extras are put on the
						// expander before expand and build run.
						playlistExpander.metadata = pl.metadata;
						playlistExpander.options = pl.options;
						playlistExpander.flags = pl.flags;
						playlistExpander.extras = pl.extras;
						newPlaylist = playlistExpander.expand(
										baseFiles,
										baseTitles,
										baseDescriptions,
										baseTrackTypes).build();
					}
				}
				// check if cancel was requested during expansion
				if (playlistExpander != null
					&& playlistExpander.isCancelled()) {
					// A cancelled expander wins over any result it produced, so a built playlist
					// is neither published nor saved.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					// check results of expansion and see if we can save it
					if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						// On success AudioService is told first, then the broadcast makes
						// newPlaylist the current playlist, then the optional save writes it.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						if (newPlaylist != null)
							broadcastPlaylistExpanded(newPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when this intent is handled, which may be
				// one set by an earlier load or expand.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					getCurrentPlaylist(),
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
				;
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Side effect: the expanded playlist becomes currentPlaylist, so later SAVE and EXPAND
		// requests act on it.
		currentPlaylist = newPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist pl) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The loaded playlist likewise becomes currentPlaylist for later SAVE and EXPAND requests.
		currentPlaylist = pl;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set by loadPlaylist, so receivers can tell NOT_FOUND, STALE and
		// ERROR_LOADING apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here rather than in onHandleIntent, because that queue runs requests one at
			// a time and a queued cancel would only be seen after the request it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistFileStore != null)
					playlistFileStore.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
