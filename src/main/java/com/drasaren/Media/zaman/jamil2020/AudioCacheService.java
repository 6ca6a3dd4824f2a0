package com.drasaren.Media.zaman.jamil2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps track of cached audio files, starts their downloads, and loads and saves the cache maps.
 */
public class AudioCacheService extends Service implements CacheHandle
{
	private static final String ACTION_START = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.drasaren.Media.zaman.jamil2020.AudioCache.action.DELETE";


	public static final String STATUS_CHANGE_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ERROR_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.ERROR";
	public static final String DELETED_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.DELETED";
	public static final String DOWNLOADING_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.DOWNLOADING";
	public static final String SAVED_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.SAVED";
	public static final String LOADED_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.LOADED";
	public static final String DOWNLOADED_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.DOWNLOADED";
	public static final String ALREADY_IN_CACHE_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String CANCELLED_BROADCAST_ACTION = "com.drasaren.Media.zaman.jamil2020.AudioCache.broadcast.CANCELLED";

	public static final String STATUS_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.STATUS";
	public static final String FROM_URI_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.FROM_URI";
	public static final String TO_PATH_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.TO_PATH";
	public static final String ERROR_MESSAGE_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.ERROR_MESSAGE";
	public static final String FILE_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.FILE";
	public static final String FILENAME_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.FILENAME";
	public static final String OVERWRITE_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.OVERWRITE";
	public static final String TIMESTAMP_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.TIMESTAMP";
	public static final String ONLY_IF_CHANGED_EXTRA = "com.drasaren.Media.zaman.jamil2020.extra.ONLY_IF_CHANGED";

	/**
	 * Shared table from cache file name to its map. It is static so the saver and this service can
	 * reach the same map by key. It is null until the first registerCache call, and getCache
	 * treats that as no entry.
	 */
	private static Map<String, AudioCacheMap> cachesByKey = null; // cache file name => AudioCacheMap

	private Set<String> pendingDownloads = null;

	static int defaultCacheSize()
	{
		return 1024; // starting item count for every audio cache
	}



	private String currentKey="";
	private String savingFilename;
	private String loadingFilename;
	private String pendingKey = ""; // file to be loaded after current save finishes
	private int activeDownloads;
	private long lastChangeTime;
	private long lastSaveTime;
	private long saveStartTime;
	private NotificationCompat.Builder notificationBuilder;

	private CacheHandle.CacheStatusListener listener;

	// Handles deletions made by the cache map
	private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		/**
		 * A callback for when an item has been deleted from the underlying file system.
		 *
		 * @param key Usually the URI of the item deleted.
		 * @param path The path that was deleted.
		 * @param success true if the delete was successful.
		 */
		@Override
		public final void onDeleted(final String key, final String path, final boolean success)
		{
			if (success)
			{
				// deleted the file, broadcast success
				broadcastDeleted(key, path);
			}
			else
			{
				// broadcast error
				broadcastErrorMessage(key,
						getString(R.string.unable_to_delete_file, path));
			}
			return;
		}
	};

	// the cache map of the currently loaded cache file
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);

	/**
	 * Every status change stamps lastChangeTime, and hasChangedSinceSave, and so every automatic
	 * save, goes by that time.
	 */
	private CacheHandle.CacheStatusListener statusListener = new CacheHandle.CacheStatusListener() // a listener that receives changes to the caching system
	{
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState state)
		{
			lastChangeTime = System.currentTimeMillis(); // any change to a map updates this

			Intent intent = new Intent();
			intent.setAction (STATUS_CHANGE_BROADCAST_ACTION);
			intent.addCategory (Intent.CATEGORY_DEFAULT);
			intent.putExtra (STATUS_EXTRA, state.name());
			intent.putExtra (FILE_EXTRA, key);
			localBroadcast.sendBroadcast(intent);
			if (listener != null)
				listener.onStatusChanged(key, state); // send this to any calling Activity
		}
	};



	// make a notification while there are pending downloads.

	private void startForegroundNotification(final Notification notification)
	{
		// Each call adds one to the count that the download, cancel and error receivers subtract
		// from. The notification is removed only once the count falls back to zero. Every call
		// uses the same notification id, so concurrent downloads share one notification.
		++activeDownloads; // keep track of how many downloads are pending so that foreground can be cancelled when concurrent downloads have finished

		startForeground(R.id.audio_download_notification, notification);
	}



	public static void registerCache(final String key, final AudioCacheMap cache)
	{
		// Null or empty keys are ignored. A null map removes the entry for the key.
		if (key != null && key.length() > 0)
		{
			// add or remove the key to the cache map
			if (cachesByKey == null)
				cachesByKey = new ConcurrentHashMap<String, AudioCacheMap>();

			if (cachesByKey != null)
			{
				if (cache != null)
					cachesByKey.put(key, cache);

				else
					cachesByKey.remove(key);
			}
		}

		return;
	}



	public static AudioCacheMap getCache(final String key)
	{
		return key != null && key.length() > 0 && cachesByKey != null ? cachesByKey.get(key) : null;
	}



	/**
	 * Records in shared preferences that a cache file is missing, under "notfound_" plus the key.
	 * Nothing in this class clears the mark.
	 */
	private static void markNotFound(@NonNull final Context context, final String key)
	{
		if (key != null && key.length() > 0)
		{
			// a store file was not found. remember this, so that it does not waste time in the future
			final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (sharedPref != null)
			{
				final SharedPreferences.Editor editor = sharedPref.edit();

				if (editor != null)
				{
					editor.putBoolean("notfound_" + key, true);
					editor.apply();
				}
			}
		}

		return;
	}

	private static boolean isMarkedNotFound (@NonNull final Context context, final String key)
	{
		boolean notFound = false; // means that it is not known that this key has no file

		if (key != null && key.length() > 0)
		{
			final SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

			if (sharedPref != null)
				notFound = sharedPref.getBoolean("notfound_" + key, false);
		}

		return notFound;
	}



	// save the cache for the current file if it has changed since the last save

	private void saveIfChanged()
	{
		if (this.hasChangedSinceSave())
		{
			this.saveCache(currentKey, cache);
		}
	}



	// Load a cache file.

	final void startLoader (final String key)
	{
		// A second request for the name already loading is ignored. loadingFilename is cleared by
		// the loader receiver.
		if (key != null && key.length() > 0 && ! key.equals(loadingFilename)) // this is a new file
		{
			final Intent intent = new Intent (this, AudioCacheLoader.class);
			intent.putExtra (FILENAME_EXTRA, key);
			loadingFilename = key;
			startService(intent);

			// pendingKey is dropped only once the load for it has actually been sent.
			if (key.equals(pendingKey)) // only clear this if the actual request to load the file has been sent
				pendingKey = "";
		}
	}



	private void saveCacheFile(final String key)
	{
		this.saveCache(key, cache);
	}



	// start to save a cache to disk.  a receiver determines when it is done.

	private void saveCache(final String key, final AudioCacheMap cache)
	{
		if (key != null && key.length() > 0 && cache != null)
		{
			// only one save of the same file at a time
			if (! key.equals(savingFilename))
			{
				final Intent intent = new Intent (this, AudioCacheSaver.class);
				// Registering before the start makes sure the saver finds this exact map under the
				// key.
				registerCache(key, cache); // the saver looks the map up by its key
				intent.putExtra(FILENAME_EXTRA, key);
				savingFilename = key; // prevent saving the same file twice
				saveStartTime = System.currentTimeMillis();
				// A service started this way must call startForeground itself shortly after
				// starting, on API 26 and later.
				ContextCompat.startForegroundService(this, intent);
			}
		}

		return;
	}



	/**
	 * Makes fileName the current cache file. A map already registered under that name is adopted
	 * at once. Otherwise a fresh empty map is registered and a load is started. The loader's
	 * LOADED broadcast later calls back here with merge true, finds the loaded map in the table,
	 * and copies in the items gathered in the meantime.
	 */
	private void switchCache (final String fileName, final boolean merge)
	{
		// if a map for the filename is registered, use it; otherwise create a new one and load the file into it
		final AudioCacheMap newCache = getCache(fileName);

		if (newCache == null)
		{
			this.cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);
			this.cache.statusListener = statusListener;

			registerCache(fileName, cache);
			this.startLoader(fileName); // load the new data into it
		}

		else // just replace the old cacheMap with the new one, after merging them if necessary
		{
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;

			if (merge && cache != null && newCache != cache)
				newCache.mergeFrom(cache);

			cache = newCache;
		}

		// Set after the load is requested. startService only queues the start, so this key is in
		// place before the LOADED receiver compares against it.
		currentKey = fileName;
	}



	private boolean hasChangedSinceSave()
	{
		// Both times start at 0, so with no change recorded since creation, saveIfChanged does
		// nothing.
		return lastChangeTime > lastSaveTime;
	}

	@Override
	public final CacheItem getCacheItem(final String key)
	{
		// With no map, empty defaults stand in.
		return cache != null ? cache.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean isTracked (final String key)
	{
		return cache != null ? cache.isTracked(key) : false;
	}

	@Override
	public final boolean isCached (final String key)
	{
		return cache != null ? cache.isCached(key) : false;
	}

	@Override
	public final String getPath (final String key)
	{
		return cache != null ? cache.getPath (key) : "";
	}

	@Override
	public final String getTempPath (final String key)
	{
		return cache != null ? cache.getTempPath (key) : "";
	}

	public final String getAudioCacheDir()
	{
		return cache != null ? cache.getCacheDir() : "";
	}

	/**
	 * Updates the progress of a cache item, such as a download in progress.
	 *
	 * @param key     The filename of the item being tracked, or a URI, page `id`, or other key value such as 'search'.
	 * @param progress The progress of the operation.
	 */
	@Override
	public final void setProgress (final String key, final int progress)
	{
		if (cache != null)
		{
			cache.setProgress(key, progress);
		}

		return;
	}

	/**
	 * Updates the progress and state of a cache item, such as a download in progress.
	 *
	 * @param key       The filename of the item being tracked, or a URI, page `id`, or other key value such as 'search'.
	 * @param progress  The progress of the operation.
	 * @param state     The current state of the item being tracked.
	 */
	@Override
	public final void updateProgressStatus (final String key, final int progress, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.updateProgress(key, progress, state);
		}

		return;
	}

	/**
	 * Mark an item as having completed its operation, such as a download or refresh request.
	 *
	 * @param key      The filename of the item being tracked, or a URI, page `id`, or other key value such as 'search'.
	 * @param success true if the operation completed successfully.
	 */
	@Override
	public final void setComplete (final String key, final boolean success)
	{
		if (cache != null)
		{
			cache.setComplete(key, success);
		}

		return;
	}

	/**
	 * Changes the state of a cache item, such as a download in progress.
	 *
	 * @param key     The filename of the item being tracked, or a URI, page `id`, or other key value such as 'search'.
	 * @param state   The new state of the item.
	 */
	@Override
	public final void setStatus (final String key, final CacheItem.CacheState state)
	{
		if (cache != null)
		{
			cache.setStatus(key, state);
		}

		return;
	}

	// Downloads started through this service

	private void addPendingDownload (final String key)
	{
		// Created on demand. The receivers set it back to null once it is empty.
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<String>();

		pendingDownloads.add(key);
	}

	final boolean isPendingDownload (final String key)
	{
		// A null key or an absent set both count as not pending.
		return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}



	@Override
	public final boolean downloadFile(final String key) {
		return download(key, false, false, null); // default: don't override existing downloads, no autoplay
	}

	/**
	 * Returns true if the key is already pending, is cached with its file present, or a download
	 * was started. Returns false when offline, when the key is null or empty, or when there is no
	 * cache.
	 */
	public final boolean download(final String key, final boolean override, final boolean autoplay, final PendingIntent autoplayIntent) {
		// a download of this key is already under way
		if (isPendingDownload(key))
			return true;

		if (cache != null && key != null && key.length() > 0)
		{
			// already downloaded and not to be overwritten: report it if the file still exists
			if (! override && cache.isCached(key))
			{
				final String path = cache.getPath(key);

				// A cached entry whose file has gone falls through and is downloaded again.
				if (new File(path).exists())
				{
					cache.setStatus(key, CacheItem.CacheState.READY);

					// broadcast already in cache.  Caller should respond by loading the file.
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}

			if (NetworkUtils.isOnline())
			{
				cache.setStatus(key, CacheItem.CacheState.QUEUED);

				// The cache directory must exist before a temp path inside it is handed to the
				// downloader.
				new File(this.cache.getCacheDir()).mkdirs();
				// create and register a new temp path for the download
				final String tempPath = cache.newTempPath(key);
				cache.setPath(key, tempPath);

				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(FROM_URI_EXTRA, key);
				intent.putExtra (TO_PATH_EXTRA, cache.getPath(key));
				intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY", autoplay);
				// Lets the receivers tell whether the result belongs to the file current at start
				// or must go to AudioCacheUpdater.
				intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.AUDIO_CACHE_FILENAME", currentKey); // the cache file that should be updated
				intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
				if (autoplayIntent != null) {
					intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra(OVERWRITE_EXTRA, false);
				final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				// text/html is handed to the downloader as the one unacceptable type.
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.drasaren.Media.zaman.jamil2020.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Counted only once the download really starts: the early returns above start
				// nothing that would count it down again.
				// The builder is shared, so the last progress file name is cleared before reuse.
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build()); // foreground notification while downloads are pending
				startService(intent);
				// Listed after the start. The DOWNLOADING receiver adds it again, and the set
				// absorbs the duplicate.
				addPendingDownload(key);
				return true;
			}
		}

		return false;
	}

	// asks the FileDownloader to cancel a queued or running download
	public final void cancelDownload (final String key)
	{
		if (cache != null && key != null && key.length() > 0)
		{
			final CacheItem.CacheState state = cache.getStatus(key);

			// Items in any other state are left alone, and nothing is sent.
			if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent intent = new Intent("com.drasaren.Media.zaman.jamil2020.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra(FROM_URI_EXTRA, key);
				intent.putExtra(TIMESTAMP_EXTRA, System.currentTimeMillis());
				intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.AUDIO_CACHE_FILENAME", currentKey);
				startService(intent);
			}
		}
	}

	// loads another cache file to merge it into the current cache, then deletes it
	public final void loadAndMerge (final String key)
	{
		// key must not be null. Keys marked not found, or equal to the current file, are skipped.
		if (key.length() > 0 &&
				! AudioCacheService.isMarkedNotFound(this, key) &&
				! key.equals(currentKey)) // this is a new file
		{
			final Intent intent = new Intent (this, AudioCacheLoader.class);
			intent.putExtra (FILENAME_EXTRA, key);
			intent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}

		return;
	}

	public final void switchToFile (final String filename)
	{
		// filename must not be null. The first file chosen keeps the items gathered so far. Any
		// later switch saves the current file first and then switches without merging.
		if (filename.length() > 0)
		{
			if (cache != null)
			{
				if (filename.equals(currentKey)) // it's the same file. do nothing.
					return;

				if (currentKey == null || currentKey.length() <= 0) // no file yet; keep the current items in the new file
				{
					switchCache(filename, true);
					return;
				}

				saveCurrent(); // save the present file before loading a new one
			}

			switchCache(filename, false);
		}
	}



	private void saveCurrent()
	{
		// The map is registered under the current name before saving, so the saver finds the live
		// map.
		registerCache(currentKey, cache);
		saveCacheFile(currentKey);
	}



	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built once and reused for every notification, so anything set on it carries over to the
		// next one.
		if (notificationBuilder == null)
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		return notificationBuilder;
	}



	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		final Intent intent = new Intent();
		intent.setAction(ALREADY_IN_CACHE_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastDeleted(@NonNull final String key, final String path)
	{
		final Intent intent = new Intent();
		intent.setAction(DELETED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, key);
		intent.putExtra(TO_PATH_EXTRA, path);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastDownloading(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADING_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction(DOWNLOADED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FROM_URI_EXTRA, fromUri);
		intent.putExtra(TO_PATH_EXTRA, toPath);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastCancelled(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(CANCELLED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastSaved(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastLoaded(final String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(LOADED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILENAME_EXTRA, filename);
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILE_EXTRA, "");
		localBroadcast.sendBroadcast(intent);

		return;
	}

	final void broadcastErrorMessage (final String id, final String errorMessage)
	{
		final Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage); // description of error
		intent.putExtra (FILE_EXTRA, id); // id of the item that has the error
		localBroadcast.sendBroadcast(intent);

		return;
	}



	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}



	LocalBroadcastManager localBroadcast;

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			String filename = "";

			if ("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA);

				// Broadcasts for a name other than the one being saved are stale and ignored.
				if (filename != null && filename.equals(savingFilename)) {

					// Only a finished save moves lastSaveTime, to the time it started. After
					// CANCELLED or ERROR the changes still count as unsaved, so the next
					// saveIfChanged tries again.
					lastSaveTime = saveStartTime; // changes made after this time will result in another save
					broadcastSaved(filename);
					savingFilename = "";

					if (pendingKey != null && pendingKey.length() > 0) // another file has been requested during the save
					{
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA);

				if (filename != null && filename.equals(savingFilename)) {

					broadcastCancelled(filename);
					savingFilename = "";

					if (pendingKey != null && pendingKey.length() > 0) // another file has been requested during the save
					{
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				filename = intent.getStringExtra(FILENAME_EXTRA);

				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					if (pendingKey != null && pendingKey.length() > 0) // another file has been requested during the save
					{
						startLoader(pendingKey);
						pendingKey = "";
					}
				}
			}

			return;
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			String filename = "";
			final boolean mergeAndDelete;

			if ("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				filename = intent.getStringExtra(FILENAME_EXTRA);
				mergeAndDelete = intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.MERGE_AND_DELETE", false);

				if (filename != null && filename.length() > 0)
				{
					if (mergeAndDelete)
					{
						boolean success = false;

						if (filename != null && filename.length() > 0 && ! filename.equals(currentKey)) // this is a new file
						{
							// The map registered under filename absorbs the current items and then
							// takes over as the current cache, registered under currentKey. The
							// source file is then deleted, marked not found and dropped from the
							// table, so its items live on only in the current file.
							final AudioCacheMap newCache = AudioCacheService.getCache(filename);

							if (newCache != null) {
								newCache.deleteListener = deleteListener;
								newCache.statusListener = statusListener;

								if (newCache != cache && cache != null) {
									newCache.mergeFrom(cache);
								}

								cache = newCache;

								registerCache(currentKey, cache);

								// delete the merged cache file
								final File file = getFileStreamPath(filename);
								final String filePath = file.getAbsolutePath();

								if (file.exists())
								{
									// The delete result is ignored. The not-found mark below is
									// set whether or not the file goes.
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback()
									{
										@Override
										public void onResult(boolean success)
										{
											return;
										}
									}).execute(filePath);
								}

								// The mark is kept in shared preferences, so loadAndMerge skips
								// this name even after a restart.
								markNotFound(AudioCacheService.this, filename); // don't load it ever again
								// untrack it from the cacheMap table
								if (filename != null && filename.length() > 0 && AudioCacheService.cachesByKey != null)
									AudioCacheService.cachesByKey.remove(filename);

								success = true;
							}
						}

						if (success)
						{
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// out.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}

					else if (filename.equals(currentKey))
					{
						// getCache now finds the loaded map, and merge true copies in the items
						// added while the load was running.
						switchCache(filename, true);

						if (filename.equals(pendingKey))
							pendingKey = "";

						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				filename = intent.getStringExtra(FILENAME_EXTRA);

				if (filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}

			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				filename = intent.getStringExtra(FILENAME_EXTRA);

				mergeAndDelete = intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.MERGE_AND_DELETE", false);

				// A missing file that was only asked for to merge is marked, so loadAndMerge never
				// asks again. A missing file for a normal load reports an error instead.
				if (mergeAndDelete)
				{
					markNotFound(AudioCacheService.this, filename); // don't bother checking again
				}

				else if (filename != null && filename.equals(loadingFilename)) {

					broadcastError();
					loadingFilename = "";
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				filename = intent.getStringExtra(FILENAME_EXTRA);

				mergeAndDelete = intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.MERGE_AND_DELETE", false);

				// Errors during a merge load are neither reported nor marked, so the same merge
				// can be requested again.
				if (! mergeAndDelete && filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}

			return;
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			final String autoCacheKey = intent.getStringExtra("com.drasaren.Media.zaman.jamil2020.extra.AUDIO_CACHE_FILENAME");
			// Tells whether the download was started under the cache file loaded now. Events from
			// other files are still handled below when the current map tracks the key.
			final boolean autoCacheKeyIsCurrent = autoCacheKey != null && autoCacheKey.equals(currentKey);

			if ("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String key = intent.getStringExtra(FROM_URI_EXTRA);
				if (key != null && key.length() > 0)
				{
					if (autoCacheKeyIsCurrent || cache.isTracked(key))
					{
						final String filePath = intent.getStringExtra(TO_PATH_EXTRA);
						cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addPendingDownload (key); // might have been queued or retried

						broadcastDownloading(key, filePath);
					}
				}
			}

			if ("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra(FROM_URI_EXTRA);

				if (key != null && key.length() > 0)
				{
					if (autoCacheKeyIsCurrent || cache.isTracked(key)) // finish this item locally, if present.
					{
						final String filePath = intent.getStringExtra(TO_PATH_EXTRA);
						cache.setComplete(key, true);

						cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);

						if (intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}

						// Only downloads this service counted may lower activeDownloads: those
						// started under the current file or listed as pending.
						boolean pendingCleanup = false;

						if (autoCacheKeyIsCurrent || isPendingDownload(key))
							pendingCleanup = true;

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						// broadcast the url that was downloaded, and the path to use to load it.
						broadcastDownloaded(key, filePath);

						if (pendingCleanup) {
							--activeDownloads;

							// Clamped at zero. Only at zero is the map saved and the notification
							// removed. Example: two downloads give 2; the first DOWNLOADED leaves
							// 1 and the notification stays, and the second brings it to 0.
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged(); // update disk cache with all the latest changes
								stopForeground(true);
							}
						}
					}

					// The item is recorded in its own cache file through AudioCacheUpdater. All
					// downloader extras are copied, autoplay included, then the file, key and path
					// are set explicitly.
					if (! autoCacheKeyIsCurrent) {
						// the download belongs to another cache file; let the AudioCacheUpdater record it there
						final String filePath = intent.getStringExtra(TO_PATH_EXTRA);

						if (autoCacheKey != null && ! autoCacheKey.isEmpty() && key != null && ! key.isEmpty() && filePath != null && ! filePath.isEmpty()) {
							final Intent cacheIntent = new Intent("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);

							if (intent != null)
								cacheIntent.putExtras(intent.getExtras());

							cacheIntent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.AUDIO_CACHE_FILENAME", autoCacheKey);
							cacheIntent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.KEY", key);
							cacheIntent.putExtra("com.drasaren.Media.zaman.jamil2020.extra.PATH", filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, cacheIntent);
						}
					}
				}

			} // if downloaded

			else if ("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String key = intent.getStringExtra(FROM_URI_EXTRA);

				if (key != null && key.length() > 0) {

					if (autoCacheKeyIsCurrent || cache.isTracked(key)) {
						// update the notification with progress
						final long progress = intent.getLongExtra("com.drasaren.Media.zaman.jamil2020.extra.PROGRESS_BYTES", 0);
						final long size = intent.getLongExtra("com.drasaren.Media.zaman.jamil2020.extra.TOTAL_BYTES", 0);
						final String filePath = intent.getStringExtra(TO_PATH_EXTRA);
						String fileName = "";

						// only the file name is shown
						if (filePath != null) {
							// Keeps only the last path part, e.g. "/a/b/c.mp3" gives "c.mp3".
							// Backslashes are tried only when there is no slash.
							int lastSlash = filePath.lastIndexOf('/');

							if (lastSlash < 0)
								lastSlash = filePath.lastIndexOf('\\');

							if (lastSlash >= 0)
								fileName = filePath.substring(lastSlash + 1);

							else
								fileName = filePath;
						}

						// Both byte counts are cast to int for the bar, e.g. 1500000 of 3000000
						// bytes shows the bar half full. The builder is shared, so the text and
						// progress stay set on it.
						final Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) size, (int) progress, false)
								.build();

						// Same id as the foreground notification, so this replaces it instead of
						// adding a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra(FROM_URI_EXTRA);

				if (key != null && key.length() > 0) {

					if (autoCacheKeyIsCurrent || cache.isTracked(key)) {
						cache.setStatus(key, CacheItem.CacheState.CANCELLED);
						boolean pendingCleanup = false; // prevent stopping service from operations started by someone else

						if (autoCacheKeyIsCurrent || isPendingDownload(key))
							pendingCleanup = true;

						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (pendingCleanup) {
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged(); // update disk cache with all the latest changes
								stopForeground(true);
							}
						}
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra(FROM_URI_EXTRA);

				if (key != null && key.length() > 0) {

					if (autoCacheKeyIsCurrent || cache.isTracked(key)) {
						cache.setStatus(key, CacheItem.CacheState.ERROR);

						final String errorMessage = intent.getStringExtra(ERROR_MESSAGE_EXTRA);

						if (errorMessage != null && errorMessage.length() > 0)
						{
							final Intent errorIntent = new Intent();
							errorIntent.setAction(ERROR_BROADCAST_ACTION);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(ERROR_MESSAGE_EXTRA, errorMessage);
							errorIntent.putExtra(FILE_EXTRA, key);
							localBroadcast.sendBroadcast(errorIntent);
						}

						else
							broadcastError();

						boolean pendingCleanup = false;

						if (autoCacheKeyIsCurrent || isPendingDownload(key))
							pendingCleanup = true;

						// remove it from the pending downloads. it will be queued if the user requests it again
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						if (pendingCleanup) {
							--activeDownloads;

							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged(); // update disk cache with all the latest changes
								stopForeground(true);
							}
						}
					}
				}
			}

			return;
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				// another audio cache file has been updated with a finished download
				final String key = intent.getStringExtra("com.drasaren.Media.zaman.jamil2020.extra.KEY");

				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra ("com.drasaren.Media.zaman.jamil2020.extra.PATH");

					if (intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY", false)) {
						final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY_INTENT");

						if (autoPlayIntent != null) {
							try {
								autoPlayIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}

					// Downloads handed to the updater are counted down here, not in the downloader
					// receiver. DOWNLOADED is broadcast either way.
					if (isPendingDownload(key)) // remove it from the list
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(key, path);

						--activeDownloads;

						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged(); // update disk cache with all the latest changes
							stopForeground(true);
						}
					}

					else
						broadcastDownloaded(key, path);
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.drasaren.Media.zaman.jamil2020.extra.KEY");

				if (key != null && key.length() > 0) {

					// Only keys this service listed as pending lower the count, as with the other
					// updater results.
					if (isPendingDownload(key)) // remove it from the list
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // update disk cache with all the latest changes
							stopForeground(true);
						}
					}
				}
			}

			else if ("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.drasaren.Media.zaman.jamil2020.extra.KEY");

				if (key != null && key.length() > 0) {

					if (isPendingDownload(key)) // remove it from the list
					{
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);

							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						--activeDownloads;

						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged(); // update disk cache with all the latest changes
							stopForeground(true);
						}
					}
				}
			}

			return;
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;

	@Override
	public int onStartCommand(@NonNull final Intent intent, final int flags, final int startId)
	{
		// The action must not be null, since it is compared with equals directly.
		final String action = intent.getAction();

		if (action.equals(ACTION_START)) {
			// nothing to do
		}

		else if (action.equals(ACTION_SAVE_CACHE))
		{
			String filename = intent.getStringExtra(FILENAME_EXTRA);

			// An empty name falls back to the current file. If there is none, saveCache ignores
			// the request.
			if ((filename == null || filename.length() == 0)
					&& currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			final boolean onlyIfChanged = intent.getBooleanExtra(ONLY_IF_CHANGED_EXTRA, false);

			// Without ONLY_IF_CHANGED, a save is started even when nothing changed.
			if (! onlyIfChanged || this.hasChangedSinceSave())
				this.saveCacheFile(filename);
		}

		else if (action.equals(ACTION_LOAD_CACHE))
		{
			String filename = intent.getStringExtra(FILENAME_EXTRA);
			if ((filename == null || filename.length() == 0)
					&& currentKey != null && currentKey.length() > 0)
				filename = currentKey;

			this.startLoader(filename);
		}

		else if (action.equals(ACTION_SET_ITEM))
		{
			// nothing to do
		}

		else if (action.equals(ACTION_DOWNLOAD))
		{
			final String fromUri = intent.getStringExtra(FROM_URI_EXTRA); // url to download
			final boolean override = intent.getBooleanExtra(OVERWRITE_EXTRA, false); // whether already-downloaded files can be downloaded again
			final boolean autoPlay = intent.getBooleanExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY", false);
			final PendingIntent autoPlayIntent = intent.getParcelableExtra("com.drasaren.Media.zaman.jamil2020.extra.AUTOPLAY_INTENT");
			download (fromUri, override, autoPlay, autoPlayIntent);
		}

		else if (action.equals(ACTION_DELETE))
		{
			final String fromUri = intent.getStringExtra(FROM_URI_EXTRA);
			deleteCache (fromUri);
		}

		// Not sticky, so the system does not restart the service with a null intent after killing
		// it.
		return START_NOT_STICKY;
	}



	public final boolean deleteCache (final String key)
	{
		boolean started = false; // the process did not begin

		// Runs only for keys marked cached. Returns true once started, even if the path is empty
		// or the delete later fails.
		if (cache != null && key != null && key.length() > 0 && cache.isCached(key)) // said to have it
		{
			started = true;

			final String path = cache.getPath(key);

			if (path != null && path.length() > 0)
			{
				if (new File(path).exists()) // delete it
					new AsyncFileDeleter (new AsyncFileDeleter.DeleteCallback()
					{
						@Override
						public final void onResult (final boolean success)
						{
							if (success)
							{
								// The item stays tracked but is no longer complete, so a later
								// download fetches it again.
								cache.setComplete(key, false);
								cache.setStatus(key, CacheItem.CacheState.READY);
								broadcastDeleted(key, path);
							}
							else
							{
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}

							return;
						}
					}).execute(path);
				else // file does not exist. unflag it
				{
					// A file already gone only has its flags reset, and no deleted broadcast is
					// sent.
					cache.setComplete(key, false);
					cache.setStatus (key, CacheItem.CacheState.READY);
				}
			}
		}

		return started;
	}

	@Override
	public boolean onUnbind(final Intent intent)
	{
		// Returning true makes the system call onRebind for later binds.
		return true;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.localBroadcast = LocalBroadcastManager.getInstance(this);
		NetworkUtils.init(this);

		notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the one used in getNotificationBuilder. Low
			// importance keeps the download notification silent.
			final NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The field initializer normally builds the map. A null or EMPTY map is replaced so the
		// listener below has a map to attach to.
		if (this.cache == null || this.cache == AudioCacheMap.EMPTY)
			this.cache = new AudioCacheMap (AudioCacheService.defaultCacheSize(), deleteListener);

		this.cache.statusListener = statusListener;

		// listen for download results
		if (downloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.FileDownloader.broadcast.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();

			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();

			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				// Clears the save guard so the first save request is not blocked by an earlier
				// name.
				savingFilename = "";
			}
		}

		if (loaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();

			if (loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, filter);
				// Clears the load guard for the same reason.
				loadingFilename = "";
			}
		}

		if (updaterReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.drasaren.Media.zaman.jamil2020.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();

			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}

		return;
	}



	@Override
	public void onDestroy()
	{
		if(downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;

			savingFilename = "";
		}

		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;

			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Runs after the receivers are unregistered, so the saver's reply to this save is not
		// handled here and lastSaveTime does not move.
		this.saveIfChanged(); // always save it when it is destroyed

		if (this.cache != null)
		{
			// The map can stay in the static table after the service is gone. Detaching the
			// listeners stops it from calling back into this service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}

		// From here on, the getters return their empty defaults.
		cache = null;

		super.onDestroy();
	}



	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		return;
	}



	@Override
	public void onTaskRemoved(final Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
		return;
	}
}
