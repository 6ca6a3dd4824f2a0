/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every status change goes through setStatus,
 * which also writes it to shared preferences so the static isLoading, isSaving and isExpanding
 * checks can read it from any context. Load reads a file and stores the result in the static
 * currentPlaylist; expand and save then work on that playlist, so a load must succeed first.
 * Cancel intents are handled in onStartCommand on the main thread, which flags the running loader
 * or expander through the volatile fields.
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

public class Audio482368_PlaylistManager extends IntentService {

	// Broadcasts sent back to clients.
    private static final String PLAYLIST_LOADED_BROADCAST_ACTION   = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION   = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST_ACTION    = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST_ACTION             = getPrefix() + "broadcast.ERROR";
	// Actions this IntentService can perform.
	private static final String ACTION_LOAD   = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE   = getPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Intent extras.
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of zero or less disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";

	/**
	 * Volatile because onStartCommand, on the main thread, cancels these while onHandleIntent may
	 * be using them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	private volatile PlaylistStatus status;
	/**
	 * Set only by a cancel intent; nothing in this class clears it, so every later request to the
	 * same instance is treated as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The most recently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Null until onCreate, so no broadcast may be sent before it runs.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio482368_PlaylistManager() {
		super("Audio482368_PlaylistManager");
		// UNKNOWN is held in memory only; shared preferences keep whatever status was last
		// written.
		this.status = PlaylistStatus.UNKNOWN;
    }
	
	// Return an "ACTION_LOAD" intent that contains the name of the file to be loaded and no maximum age.
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482368_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns off the age check; without this extra, onHandleIntent would fall back to its
		// nonzero default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

    /**
     * Returns the playlist only when the read succeeds and passes the age check; otherwise it
     * returns null and records why in the status (STALE, NOT_FOUND or ERROR_LOADING). A cancelled
     * read leaves the status at LOADING, and the caller detects the cancellation itself.
     */
    private Playlist loadPlaylist(
    		String fileName,
    		long maxAgeMilliseconds) {
		Playlist playlist = null;

    	this.loader = new Playlist.PlaylistLoader();
    	if (this.loader != null) {
    		try {
    			// The time is taken before the read, so the age is measured from when the load
    			// began.
    			long whenLoadStarts = System.currentTimeMillis();
    			this.loader.read(this, fileName);
    			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
    				// Compare the last modification date and maximum age; a maximum age of zero means no limit.
    				long ageOfFileWhenLoadStarted = whenLoadStarts - this.loader.timestamp;
    				if (maxAgeMilliseconds > 0
    						&& (ageOfFileWhenLoadStarted < 0
    								|| ageOfFileWhenLoadStarted > maxAgeMilliseconds)) {
    					setStatus(PlaylistStatus.STALE);
    				} else {
           				playlist = loader.createPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    					// AudioService receives the playlist here, before onHandleIntent stores it
    					// and broadcasts.
    					AudioService.onPlaylistLoaded(playlist);
    				}
   				} else if (this.loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
   				}
    		} catch (FileNotFoundException fnfEx) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioEx) {
				ioEx.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
		return playlist;
	}

    /**
     * Returns UNKNOWN when no status has been written yet; valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// The preferences file name must match the one writeStatus uses, or readers would never
    	// see the written status.
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(
        		Audio482368_PlaylistManager.getPrefix().substring(0, getPrefix().length() - 1),	// strip the trailing dot
       			Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
	// Used for the action names and the shared preferences name.
    public static String getPrefix() {
	    // The trailing dot is dropped to form the shared preferences file name.
	    return "com.example.audioplayer.Audio482368.PlaylistManager.";
	}

    /**
     * Replaces the playlist that later expand and save requests act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; success returns early and sends only the saved broadcast. Replacing loader
     * means a cancel during the write targets this writer.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && ! "".equals(fileName)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	// Prepare to save the in-memory playlist to the named file.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
    		try {
	        	loader.write(this, fileName);
	        	setStatus(PlaylistStatus.SAVED);
	        	broadcastPlaylistSaved(fileName);
	        	// Success.
	        	return;
    		} catch (IOException ioEx) {
    			ioEx.printStackTrace();
    		}
		}
		// Failed.
    	setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(fileName, null);
    }

	/**
	 * Keeps the field and the stored copy together, so the in-memory checks in onDestroy and the
	 * static readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(
			"STATUS",
			status);
	}

    private void broadcastPlaylistSaved(
    		String fileName) {
		// Notify that the service intent has completed its action.
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio482368_PlaylistManager.EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a status is visible to readStatus as soon as setStatus
     * returns.
     */
    private void writeStatus(
    	String key,
    	PlaylistStatus status) {
    	SharedPreferences prefs = getSharedPreferences(
        		Audio482368_PlaylistManager.getPrefix().substring(0, getPrefix().length() - 1),
       			Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						key,
						status.name());
				editor.commit();
			}
		}
    }

    /**
     * The status extra is read from the field, so callers must set the failure status before
     * calling this.
     */
    private void broadcastError(
    	String fileName,
    	String playlistId) {
		// Notify that the service intent has failed.
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio482368_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(Audio482368_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(Audio482368_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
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
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
	    	PlaylistStatus status = readStatus(contextWrapper);
			return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, since an expand can end in savePlaylist.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is delivered, so the broadcast calls below always have a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * The loader is left alone while SAVING, so a running write is not interrupted.
	 */
	@Override
    public void onDestroy() {
		// Cancel unfinished loader work unless saving, and any unfinished expansion.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isReading() || this.loader.isWriting())) {
	        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
	        this.expander.cancel();
		}

		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on one worker thread for each queued intent in turn; the status
	 * field therefore reflects only the current request.
	 */
	@Override
	protected void onHandleIntent(
		Intent intent) {
	    if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is written before the name is checked, so an empty name passes through
				// LOADING and then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName != null && ! "".equals(fileName)) {
					// Load into memory the playlist referred to by the intent.  Set the status accordingly.
					Playlist tmpPlaylist = loadPlaylist(
						fileName,
						maxAgeMilliseconds);
					// This check comes before the null check because a cancelled load also returns
					// null. It also catches a cancelled expander left over from an earlier expand
					// in this instance.
					if (this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
	    				setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(fileName, null);
					} else if (tmpPlaylist == null) {
			    		Intent broadcast = new Intent();
		    			// Notify that the service intent has failed to load a playlist.
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers whether the file was STALE, NOT_FOUND
						// or failed to read.
						broadcast.putExtra(Audio482368_PlaylistManager.EXTRA_STATUS, this.status.name());
						broadcast.putExtra(Audio482368_PlaylistManager.EXTRA_FILENAME, fileName);
				        broadcastManager.sendBroadcast(broadcast);
					} else {
						if (tmpPlaylist != null) {
				    		Intent broadcast = new Intent();
			    			// Notify that the service intent has completed its action.
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist changes only on a successful load, so a failed load
							// keeps the previous playlist available for expand and save.
							currentPlaylist = tmpPlaylist;
							broadcast.putExtra(Audio482368_PlaylistManager.EXTRA_FILENAME, fileName);
							broadcast.putExtra(Audio482368_PlaylistManager.EXTRA_PLAYLIST_ID, tmpPlaylist.id);
					        broadcastManager.sendBroadcast(broadcast);
						}
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Communicate back to the client.
		    		broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				String oldPlaylistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				String filename = null;
				boolean saveAfterExpanding = false;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					oldPlaylistId = playlist.id;
				} else {
					// No playlist has been loaded, so the error broadcast carries no playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, oldPlaylistId);
					return;
				}
		    	// A missing resource id defaults to 0.
		    	filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    	titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    	descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    	trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    	filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty name turns off saving after the expand; a null name still reads the
				// flag, and savePlaylist then reports ERROR_SAVING.
				if (! "".equals(filename)) {
		    		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
	        	// Cancellation is checked before any resources are read, so a cancelled instance
	        	// does no expansion work.
	        	if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
	        	} else if (playlist != null) {
		    		Resources resources = getResources();
		    		if (resources != null) {
						// Expand the specified playlist.
		    			String[] extraFiles = null;
		    			String[] extraTitles = null;
		    			String[] extraDescriptions = null;
		    			String[] extraTrackTypes = null;
						// The expander takes the current playlist's id, name, metadata, options,
						// flags and extras, then appends the four resource arrays when expanding.
						this.expander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name);
						if (this.expander != null) {
			    			// Each id must name a string-array resource; getStringArray throws
			    			// Resources.NotFoundException otherwise.
			    			extraFiles = resources.getStringArray(filesResId);
			    			extraTitles = resources.getStringArray(titlesResId);
			    			extraDescriptions = resources.getStringArray(descriptionsResId);
			    			extraTrackTypes = resources.getStringArray(trackTypesResId);
			    			this.expander.metadata = playlist.metadata;
			    			this.expander.options = playlist.options;
			    			this.expander.flags = playlist.flags;
			    			this.expander.extras = playlist.extras;
							expandedPlaylist = this.expander.expand(
									extraFiles, extraTitles, extraDescriptions, extraTrackTypes).build();
		    			}
		    		}
	        	}
				// A cancel that arrives during the expand wins, even if a playlist was built.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
		    		// Notify the audio service.
	    			AudioService.onPlaylistExpanded(expandedPlaylist);
	        		if (expandedPlaylist != null) {
	    	    		Intent broadcast = new Intent();
	    				// Notify that the service intent has completed its action.
	    				broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
	    				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    				currentPlaylist = expandedPlaylist;
	    				broadcast.putExtra(Audio482368_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	    		        broadcastManager.sendBroadcast(broadcast);
	        		}
					// The save runs after the expanded broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, oldPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist, meaning nothing has been loaded yet, ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, before it is queued, so a cancel can
	 * reach work already in progress. super still queues the cancel intent, and onHandleIntent
	 * ignores it.
	 */
	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
	        	if (this.loader != null) {
		        	// Signal the loader to cancel.
	        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (this.expander != null) {
					this.expander.cancel();
	        	}
				// Stop the service.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
