/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast carrying filename,
 * playlist id or status extras. Every status change goes through setStatus, which stores it in the
 * status field and in private shared preferences, so the static readStatus and isXxx helpers can
 * query progress from any context. A successful load or expand is kept in the static
 * currentPlaylist, which expand and save read, so they need an earlier load or a
 * setCurrentPlaylist call. Cancel intents are caught in onStartCommand on the main thread, which
 * sets the volatile cancelled flag and cancels the running loader or expander while onHandleIntent
 * may still be working.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background worker thread and reports
 * the results as local broadcasts.
 *
 * Use createLoadIntent(Context, String) to create an intent that loads a
 * playlist and send it using Context.startService(Intent). Register a
 * BroadcastReceiver for the broadcast actions declared below to receive the
 * results.
 */
public class Audio482326_PlaylistManager extends IntentService {
	/**
	 * Also names the shared-preferences file that holds the status, and getActionPrefix returns it
	 * with a trailing dot; the extras use the separate EXTRA_BASE prefix.
	 */
	static final String BASE = "com.example.audioapp.Audio482326.PlaylistManager";
	static final String BROADCAST_BASE = BASE + ".broadcast";
	private static final String SHARED_PREF_NAME = BASE;
	private static final String ACTION_BASE = BASE;
	static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + ".PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + ".PLAYLIST_NOT_LOADED";
	private static final String CATEGORY = Intent.CATEGORY_DEFAULT;
	private static final String EXTRA_BASE = "com.example.audioapp.PlaylistManager.extra";
	static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".SAVE_AFTER_EXPANDING";
	/**
	 * Static, so it outlives a single service instance; it is replaced only after a successful
	 * load or expand, just before the matching broadcast.
	 */
	private static Playlist currentPlaylist;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileIo;
	private volatile Playlist.PlaylistExpander builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	public Audio482326_PlaylistManager() {
		super("Audio482326_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, since loadPlaylist only tests age when the
	 * value is above 0; without this extra onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482326_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, or the file is too old; each of these except
	 * a plain cancel also sets a status (ERROR_LOADING, STALE), and the catch blocks set NOT_FOUND
	 * or ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		fileIo = new Playlist.PlaylistLoader();
		if (fileIo == null) return null;
		try {
			long timeNowInMillisecs = System.currentTimeMillis();
			fileIo.read(this, filename);

			if (fileIo.isCancelled() || fileIo.hasFailed()) {
				if (fileIo.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
			long lastModifiedInMillisecs = fileIo.timestamp;
			long ageInMillisecs = timeNowInMillisecs - lastModifiedInMillisecs;
			// A negative age, where the file timestamp is after the current time, also counts as
			// stale; for example with a max age of 86,400,000 and a file written 90,000,000 ms
			// ago, the age exceeds the limit and STALE is returned.
			if ((maxAgeInMillisecs > 0) && ((ageInMillisecs < 0) || ageInMillisecs > maxAgeInMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = fileIo.createPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// AudioService hears about the new playlist before onHandleIntent stores it in
			// currentPlaylist and sends the loaded broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when none was stored; Enum.valueOf
	 * throws if the stored text is not an exact PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences sharedPref;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		sharedPref = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			if (sharedPref.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(sharedPref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return BASE + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an error broadcast
	 * without writing; otherwise SAVED plus a saved broadcast or ERROR_SAVING plus an error
	 * broadcast follow the write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		fileIo = new Playlist.PlaylistLoader(playlist);
		if (fileIo == null) return;
		try {
			fileIo.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory field first, which broadcastError reads for its status extra, then
	 * persists the same value for readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS_KEY, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(CATEGORY);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void writeStatus(String bundleKey, PlaylistStatus status) {
		SharedPreferences sharedPref;
		sharedPref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sharedPref == null) return;
		SharedPreferences.Editor editor = sharedPref.edit();
		if (editor == null) return;
		editor.putString(bundleKey, status.name());
		// commit writes synchronously, so a readStatus call from another component straight
		// afterwards sees the new value.
		editor.commit();
	}

	/**
	 * The status extra is taken from the current field, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(CATEGORY);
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

	/**
	 * These helpers read the persisted status rather than the field, so activities can call them
	 * without holding the service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers depend on this manager, so it must be created here before any
		// intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so a write in progress is not marked cancelled;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (fileIo != null) {
				if (fileIo.isReading() || fileIo.isWriting()) {
					fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// onHandleIntent can receive a null intent, for example when the service is restarted, and
		// then there is nothing to do.
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day is used only when the extra is absent; createLoadIntent always puts 0.
			long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			Playlist playlist;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeInMillisecs);
				// A cancel on the service, loader or expander turns any result into
				// CANCELLED_LOADING with an error broadcast, instead of a loaded or not-loaded
				// broadcast.
				if(!(cancelled || (fileIo != null && fileIo.isCancelled()) || (builder != null && builder.isCancelled()))) {
					if(playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(CATEGORY);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status extra holds whatever loadPlaylist set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist came
						// back.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(CATEGORY);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Expanding builds on the playlist that the last load or expand left in
			// currentPlaylist; without one, ERROR_EXPANDING is broadcast.
			Playlist RootPlaylist = currentPlaylist;
			if (RootPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String sourceId = RootPlaylist.id;

			// Resource ids of the string arrays that describe the tracks
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A missing filename does not clear this flag, because only the empty string is
			// tested; savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist playlist = null;

			// The cancelled flag is never reset in this class, so once a cancel arrives every
			// later expand handled by this instance ends as CANCELLED_EXPANDING.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
				return;
			} else if (RootPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					builder = new Playlist.PlaylistExpander(RootPlaylist.id, RootPlaylist.name);
					if (builder != null) {
						// Each of the four resource-id extras must name a real string array; the
						// default id 0 makes getStringArray throw Resources.NotFoundException.
						String[] fileNames = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);

						// The expander takes the root playlist's metadata, options, flags and
						// extras so the built playlist carries them over.
						builder.metadata = RootPlaylist.metadata;
						builder.options = RootPlaylist.options;
						builder.flags = RootPlaylist.flags;
						builder.extras = RootPlaylist.extras;

						playlist = builder.expand(fileNames, titles, descriptions, trackTypes).build();
					}
				}
			}

			// Cancellation is checked before the result, so a playlist built before the cancel
			// took effect is still dropped.
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourceId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction(BROADCAST_PLAYLIST_EXPANDED);
					i.addCategory(CATEGORY);
					currentPlaylist = playlist;
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
				// Saving happens after the expanded broadcast, so receivers see the expansion
				// first and then a saved or error broadcast.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourceId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current; if none has been loaded, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so the flags reach a load or expand
		// already running on the worker thread; cancelled is only ever set to true.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileIo != null) {
				fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// stopSelf without a start id asks to stop the service whatever other intents are
			// queued, which leads to onDestroy cancelling remaining work.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
