/*
 * Loads, expands and saves playlists on this IntentService's worker thread. Each outcome is
 * announced by a local broadcast, and a PlaylistStatus name is committed to private
 * SharedPreferences so the static getStatus helpers can report progress even when no service
 * instance is running. A load reads a file through a PlaylistLoader, and the resulting playlist
 * goes to AudioService and to the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources using a PlaylistExpander, and can chain into a
 * save. Cancel intents are caught in onStartCommand on the main thread; the worker thread observes
 * them through the volatile cancelled, loader and expander fields that both threads share.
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

public class Audio482337_PlaylistManager extends IntentService
{
	private static final String BROADCAST_PREFIX = "com.example.Media.guide.app.Audio482337.PlaylistManager.broadcast.";
	
	/**
	 * Prefix for extra keys; EXTRA_FILENAME is read from incoming intents and written to outgoing
	 * broadcasts, so senders and receivers share one key.
	 */
	private static final String EXTRA_PREFIX = "com.example.Media.guide.app.PlaylistManager.extra.";

	private static final String ACTION_LOAD = "com.example.Media.guide.app.Audio482337.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND = "com.example.Media.guide.app.Audio482337.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE = "com.example.Media.guide.app.Audio482337.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL = "com.example.Media.guide.app.Audio482337.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";
	
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Name of the preferences file that holds the status; getPrefix returns it with a trailing
	 * dot.
	 */
	private static final String SETTINGS_NAME = "com.example.Media.guide.app.Audio482337.PlaylistManager";
	
	/**
	 * The only key written to that preferences file; its value is always a PlaylistStatus constant
	 * name.
	 */
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives any one service instance within the process; broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist write it, while the expand and save actions
	 * read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
	 * the write visible. Nothing here clears it, so once set it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Most recent loader, whether reading or writing; onStartCommand and onDestroy cancel it by
	 * setting its state field directly.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * In-memory twin of the stored status, kept in step by setStatus; error and not-loaded
	 * broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Created in onCreate, so every broadcast is sent only within the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audio482337_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audio482337_PlaylistManager");
	}
	
	/**
	 * Creates an intent that loads the given playlist file without any maximum age.
	 */
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent addressed to this service. The 0 max age turns the staleness check off,
		// overriding the one-day default (86400000 ms) that onHandleIntent applies when the extra
		// is absent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio482337_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
		
	
	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
	 * status, except for a cancelled read. In that case the status stays LOADING and
	 * onHandleIntent switches it to CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
			
		if (loader != null)
		{				
			try
			{
				// Taken before the read, so age is measured from the start of the load rather than
				// its end.
				long now = System.currentTimeMillis();
			
				loader.read(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: now=10000 and timestamp=4000 give age 6000, which is stale for a
					// max of 5000; a timestamp later than now gives a negative age, which is also
					// treated as stale.
					long age = now - loader.timestamp;
				
					// A non-positive maximum age disables the staleness check
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						
						// The playlist is never built in this case, so onHandleIntent sends
						// NOT_LOADED carrying status STALE.
						return playlist;
					}
					
					playlist = loader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before currentPlaylist is set, since that assignment
					// happens later in broadcastPlaylistLoaded.
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fileEx)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	/**
	 * Reads the stored value rather than the instance field, so it works from any context, and
	 * returns UNKNOWN when the key is absent. valueOf would throw for a string that is not a
	 * constant name, but saveStatus only ever writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
		
		if (settings != null && settings.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));	
		}
	
		return status;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return Audio482337_PlaylistManager.currentPlaylist;
	}

	
	public static String getPrefix()
	{
		return SETTINGS_NAME + ".";
	}
	
	
	/**
	 * These helpers report the last stored status, which persists after the service stops.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{ 		
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio482337_PlaylistManager.currentPlaylist = playlist;
	}
	
	
	/**
	 * Null or empty inputs give ERROR_SAVING plus an error broadcast; otherwise a loader wrapping
	 * the playlist writes it, and the result is SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{			
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
		// SAVING must be in place before the write starts, because onDestroy skips cancelling the
		// loader only while the status is SAVING.
		setStatus(PlaylistStatus.SAVING);
		
		// Replacing the field means a cancel arriving during the write targets this writer.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null)
		{	
			try
			{
				loader.write(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(filename, null);
			}
		}
	}
	
	
	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		saveStatus(STATUS_KEY, this.status);
	}
	
	
	/**
	 * Runs on the worker thread, handling one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{			
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				Playlist playlist;
				
				if (filename == null || "".equals(filename))
				{					
					playlist = null;
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{	
					playlist = loadPlaylist(filename, maxAgeMillisecs);
										
					// Checked after the load returns, covering the service flag, a cancelled read,
					// or an expander left over from an earlier expansion in this instance. Any
					// status loadPlaylist set is overwritten.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{					
						setStatus(PlaylistStatus.CANCELLED_LOADING);
								
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else
					{
						// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId;
				
				// Expansion works on whatever an earlier load or expand left in currentPlaylist;
				// with none there, it reports ERROR_EXPANDING with no filename or id.
				Playlist basePlaylist = Audio482337_PlaylistManager.currentPlaylist;
				
				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
						
					return;
				}
	
				// A missing extra defaults to 0, so callers must supply all four resource ids.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename passes this test, because "".equals(null) is false, and is then
				// rejected inside savePlaylist with ERROR_SAVING.
				boolean save = ((!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
				
				Playlist expandedPlaylist;
				
				// Checked before any resource work, so a cancel that arrived earlier skips the
				// expansion entirely.
				if (cancelled)
				{
					expandedPlaylist = null;
					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
					broadcastError(null, basePlaylist.id);

					return;
				}
				else if (basePlaylist != null)
				{
					Resources resources = getResources();
					
					if (resources != null)
					{						
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
						
						if (expander != null)
						{
							String[] audioFiles = resources.getStringArray(filesResID);
								
							String[] titles = resources.getStringArray(titlesResID);
							
							String[] descriptions = resources.getStringArray(descriptionsResID);
				
							String[] trackTypes = resources.getStringArray(trackTypesResID);
							
							// These are reference assignments, so the expanded playlist shares the
							// base playlist's metadata, options, flags and extras objects.
							expander.metadata = basePlaylist.metadata;
							
							expander.options = basePlaylist.options;
							
							expander.flags = basePlaylist.flags;
							
							expander.extras = basePlaylist.extras;
							
							expandedPlaylist = expander.expand(audioFiles, titles, descriptions, trackTypes).build();
						}
						else
						{ 
							expandedPlaylist = null;
						}
					}
					else
					{ 
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
				
				// A cancel that lands during expand() reaches the expander through cancel(), and
				// the built result is discarded here.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					
					broadcastError(null, playlistId);
				
					return;
				}

				if (expandedPlaylist != null)
				{	
					// The order is status, then AudioService, then the broadcast, which also makes
					// the expanded playlist the new currentPlaylist.
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					broadcastPlaylistExpanded(expandedPlaylist);
					
					// Saving overwrites the status with SAVING and then SAVED or ERROR_SAVING, so
					// after a saved expansion the stored status is no longer EXPANDED.
					if (save)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
	
				// A null currentPlaylist, meaning nothing has been loaded yet, ends in
				// ERROR_SAVING inside savePlaylist.
				Playlist playlist = Audio482337_PlaylistManager.currentPlaylist;
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work that onHandleIntent is still running. super still queues the cancel intent, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					// The loader is cancelled through its state field, and the expander through
					// its own cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping leads to onDestroy, which repeats the cancellation for any active
				// loader or expander unless a save is in progress.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent,flags,startId);
	}
	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy()
	{
		// Cancel any running load or expansion; a save in progress is left to finish.
		
		if (status != PlaylistStatus.SAVING)
		{
			// Only reachable when the status is not SAVING, so a writing loader is cancelled here
			// only if the status has already moved on.
			if ((loader != null) && (loader.isReading() || loader.isWriting()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	
	/**
	 * Always carries the current status name; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
	        Intent intent = new Intent();
	        
	        intent.setAction(BROADCAST_ERROR);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        
	        intent.putExtra(EXTRA_STATUS, status.name());
	        
	        if (filename != null)
	        {
	        	intent.putExtra(EXTRA_FILENAME, filename);
	        }
	        
	        if (playlistId != null)
	        {
	        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	        }

	        broadcastManager.sendBroadcast(intent);
	}
    
	
	/**
	 * A null argument sends nothing. Otherwise it replaces currentPlaylist, so later expand and
	 * save actions use the expanded playlist.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		String expandedPlaylistId = null;
		
		if (expandedPlaylist != null)
		{
			expandedPlaylistId = expandedPlaylist.id;
			
			Intent intent = new Intent();
		        
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			Audio482337_PlaylistManager.currentPlaylist = expandedPlaylist;
		    
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
			
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	
	/**
	 * Also replaces currentPlaylist; the id extra is null when the playlist is null.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		String playlistId = null;
		
		if (playlist != null)
		{
			playlistId = playlist.id;
		}
		
		Intent intent = new Intent();
		        
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		Audio482337_PlaylistManager.currentPlaylist = playlist;
			    
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastPlaylistNotLoaded(String filename)
	{		
		Intent intent = new Intent();
		        
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		intent.putExtra(EXTRA_FILENAME, filename);
					
		broadcastManager.sendBroadcast(intent);
	}
	
	
	private void broadcastSaved(String filename)
	{		
		Intent intent = new Intent();
		        
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		    
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	
	/**
	 * Called only through setStatus, so the blocking commit happens on whichever thread changes
	 * the status.
	 */
	private void saveStatus(String tagName, PlaylistStatus value)
	{
		SharedPreferences mainSettings = null;
			
		mainSettings = this.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
			
		if (mainSettings != null)
		{
			SharedPreferences.Editor mainSettingsEditor = mainSettings.edit();
			
			if (mainSettingsEditor != null)
			{	
				mainSettingsEditor.putString(tagName, value.name());	
					
				mainSettingsEditor.commit();
			}
		}
	}
}
