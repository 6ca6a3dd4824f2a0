/*
 * Does playlist work off the main thread as an IntentService. Callers send LOAD, SAVE, EXPAND or
 * CANCEL intents, onHandleIntent handles them one at a time, and each outcome goes out as a local
 * broadcast carrying a filename, playlist id or status name. Progress is kept both in the volatile
 * status field and in private shared preferences, so the static status queries work without a
 * service reference. The static currentPlaylist is shared: SAVE and EXPAND read it, and successful
 * load and expand broadcasts replace it. CANCEL is applied in onStartCommand, setting flags that
 * the worker thread checks after each step.
 */
package com.drasaren.Media.zaman.jamil2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio482343_PlaylistManager extends IntentService
{
	private static final String PREFIX = "com.example.audioapp.Audio482343.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * Same text as PREFIX without its trailing dot, used as the preferences file name.
	 */
	private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length()-1);
	private static final String PREFERENCES_KEY_STATUS = "STATUS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the int product stays within int range before
	 * widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Process-wide and not synchronized; written by setCurrentPlaylist and the loaded and expanded
	 * broadcasts, read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the stored status; setStatus keeps both in step, and the broadcasts and
	 * onDestroy read this copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent; nothing in this class clears it, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public static String getPrefix() {
		return PREFIX;
	}

	public Audio482343_PlaylistManager() {
		super("Audio482343_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		// With no stored entry the result is UNKNOWN; valueOf throws IllegalArgumentException if
		// the stored text is not a PlaylistStatus name.
		if (preferences != null && preferences.contains(PREFERENCES_KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(
					PREFERENCES_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482343_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, a running write is left to finish; otherwise a loader that is reading or
		// writing is marked cancelled.
		if(status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if(expander != null) {
			if(expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}		
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after the read, so a CANCEL that arrived meanwhile overrides
					// whatever loadPlaylist set, e.g. FRESH becomes CANCELLED_LOADING and no
					// loaded broadcast goes out.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if(playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);
						}
						else {
							// The status extra carries the reason, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} 
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared currentPlaylist, not a playlist taken from the intent.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once so the whole expansion works on one playlist even if currentPlaylist
				// is replaced meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if(sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = sourcePlaylist.id; 
					// Missing extras default to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the flag and a non-empty filename; a null filename
					// passes this test and is rejected by savePlaylist.
					final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);						
						return;
					}
					else {
						playlist = expandPlaylist(sourcePlaylist, filesResId, titlesResId, 
								descriptionsResId, trackTypesResId);						
					}
					// A cancel during expansion turns a finished result into CANCELLED_EXPANDING.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (playlist != null) {
							// Status, AudioService and the broadcast (which also replaces
							// currentPlaylist) see the expanded playlist before the optional save
							// moves the status on to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if(saveAfter) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, while onHandleIntent waits
			// behind queued work, so the flags reach a busy worker. The intent still goes to super
			// and later hits the empty CANCEL branch.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		long startTime;
		long fileAge;
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before reading so the age is measured from when the read began.
				startTime = System.currentTimeMillis();				
				loader.read(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// Example: a timestamp 90,000,000 ms before startTime with max age 86,400,000
					// gives STALE and a null result; a timestamp after startTime gives a negative
					// age, also STALE.
					fileAge = startTime - loader.timestamp;
					if(maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.hasFailed()) {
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {			
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a CANCEL or onDestroy acts on this write.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}				
			}
		}
		else {
			// A null playlist and a null or empty filename all end here.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId, 
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist expandedPlaylist = null;		
		if(playlist != null) {
			Resources resources = getResources();
			if(resources != null) {
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if(expander != null) {
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					// The volatile field is read once into a local, and the source's metadata,
					// options, flags and extras are handed to the expander before expanding.
					Playlist.PlaylistExpander currentExpander = expander;
					currentExpander.metadata = playlist.metadata;
					currentExpander.options = playlist.options;
					currentExpander.flags = playlist.flags;
					currentExpander.extras = playlist.extras;
					// The four arrays are passed as read; their lengths are not compared here.
					expandedPlaylist = 
						currentExpander.expand(files, titles, descriptions, trackTypes)
							.build();
				}
			}
		}
		return expandedPlaylist;
	}
	
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending so receivers calling getCurrentPlaylist get this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status at sending time tells receivers why nothing was loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);			
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);			
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Only non-null values are added: expand errors pass only the id, load and save errors
		// only the filename.
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);			
		}
		broadcastManager.sendBroadcast(intent);
	}
}
