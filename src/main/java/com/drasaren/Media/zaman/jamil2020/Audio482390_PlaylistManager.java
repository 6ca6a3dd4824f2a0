/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports
 * progress two ways: a status kept in private SharedPreferences and local broadcasts.
 * onHandleIntent picks the work by action. LOAD reads a file through PlaylistLoader and checks its
 * age. EXPAND builds a new playlist from the shared one plus four string-array resources, and SAVE
 * writes the shared playlist. The static sharedPlaylist carries the latest loaded or expanded
 * playlist from one intent to the next. CANCEL is handled in onStartCommand on the main thread,
 * which marks the volatile loader and expander cancelled; the worker checks them once its current
 * step returns.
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

public class Audio482390_PlaylistManager
extends IntentService
{
  /**
   * Sets the maximum age to 0, which loadPlaylist treats as no limit, so the file is accepted
   * whatever its saved timestamp.
   */
  static Intent createLoadIntent(final Context context, final String fileName)
  {
    final Intent intent = new Intent("com.example.Media.player.Audio482390.PlaylistManager.action.LOAD", null, context, Audio482390_PlaylistManager.class);
    intent.putExtra("com.example.Media.player.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.example.Media.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns a playlist only when the read neither fails nor is cancelled and the data is fresh
   * enough; otherwise it returns null, and status says why. A cancelled read leaves status at
   * LOADING, so the caller checks the cancellation flags itself.
   */
  private Playlist loadPlaylist(final String file, final long stalePlaylistCutoff)
  {
    Playlist playlist = null;
    // Stored in the field so that onStartCommand and onDestroy can mark this loader cancelled
    // while read is still running.
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        final long loadingTime = System.currentTimeMillis();
        loader.read(this, file);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          final long age = loadingTime - loader.timestamp;
          // A cutoff of zero or less disables the age check. With a cutoff of 86400000 and a file
          // saved two hours earlier, the age is 7200000, which is accepted. A negative age,
          // meaning a timestamp later than now, counts as stale.
          if ((stalePlaylistCutoff <= 0L) || ((age >= 0L) && (age <= stalePlaylistCutoff)))
          {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Returns UNKNOWN when no status has been written yet. A stored name that matches no constant
   * makes valueOf throw. The preferences name must match the one saveStatus uses.
   */
  static PlaylistStatus getStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences data = context.getSharedPreferences("com.example.Media.player.Audio482390.PlaylistManager", MODE_PRIVATE);
    if ((data != null) && (data.contains("STATUS")))
      status = PlaylistStatus.valueOf(data.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * Set by CANCEL on the main thread and read by the worker thread. Once set, it stays true for
   * this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so it outlives a service instance and is read by the next intent.
   */
  private static Playlist sharedPlaylist;
  /**
   * Mirrors the last status written to preferences; error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status;
  private LocalBroadcastManager broadcastManager;

  public static String getActionPrefix()
  {
    return "com.example.Media.player.Audio482390.PlaylistManager.";
  }

  static void setSharedPlaylist(final Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty file name, skips the write and falls through to
   * ERROR_SAVING with an error broadcast; an IOException ends the same way. Success sets SAVED and
   * broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(final Playlist playlist, final String fileName)
  {
    boolean successful = false;
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
        try
        {
          loader.write(this, fileName);
          successful = true;
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(fileName);
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      else
        return;
    }
    if (!successful)
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Keeps the field and the persisted value in step, so getStatus callers and this instance agree.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    final Intent i = new Intent();
    i.setAction("com.example.Media.player.Audio482390.PlaylistManager.broadcast.PLAYLIST_SAVED");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.example.Media.player.PlaylistManager.extra.FILENAME", fileName);
    broadcastManager.sendBroadcast(i);
  }

  private void saveStatus(final String key, final PlaylistStatus status)
  {
    final SharedPreferences data = getSharedPreferences("com.example.Media.player.Audio482390.PlaylistManager", MODE_PRIVATE);
    if (data != null)
    {
      final SharedPreferences.Editor editor = data.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        // commit blocks until the value is written, which is acceptable here because setStatus is
        // called from the worker thread.
        editor.commit();
      }
    }
  }

  /**
   * The status name lets receivers tell which failure happened; the file name and ID are added
   * only when they are non-null.
   */
  private void broadcastError(final String fileName, final String playlistID)
  {
    final Intent i = new Intent();
    i.setAction("com.example.Media.player.Audio482390.PlaylistManager.broadcast.ERROR");
    i.addCategory("android.intent.category.DEFAULT");
    i.putExtra("com.example.Media.player.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null)
      i.putExtra("com.example.Media.player.PlaylistManager.extra.FILENAME", fileName);
    if (playlistID != null)
      i.putExtra("com.example.Media.player.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    broadcastManager.sendBroadcast(i);
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Static status checks read preferences, so they need a Context and no bound service.
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public Audio482390_PlaylistManager()
  {
    // The name labels the worker thread. UNKNOWN is held only in memory until the first setStatus
    // persists a value.
    super("Audio482390_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While status is SAVING the loader is left alone, so a write under way is not marked
    // cancelled when the service stops.
    if ((status != PlaylistStatus.SAVING) && (loader != null))
      if ((loader.isReading()) || (loader.isWriting()))
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null)
      if ((expander.isRunning()) || (expander.isPending()))
        expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if ("com.example.Media.player.Audio482390.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.example.Media.player.PlaylistManager.extra.FILENAME");
        // defaults to one day
        final long maxAge = intent.getLongExtra("com.example.Media.player.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked before the result, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist came back.
          if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              final Intent i = new Intent();
              i.setAction("com.example.Media.player.Audio482390.PlaylistManager.broadcast.PLAYLIST_LOADED");
              i.addCategory("android.intent.category.DEFAULT");
              // Kept for later EXPAND and SAVE intents, which work on sharedPlaylist.
              sharedPlaylist = playlist;
              i.putExtra("com.example.Media.player.PlaylistManager.extra.FILENAME", filename);
              i.putExtra("com.example.Media.player.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(i);
            }
          }
          else
          {
            // No cancellation but no playlist: the status set in loadPlaylist (STALE, NOT_FOUND or
            // ERROR_LOADING) tells receivers why.
            final Intent i = new Intent();
            i.setAction("com.example.Media.player.Audio482390.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            i.addCategory("android.intent.category.DEFAULT");
            i.putExtra("com.example.Media.player.PlaylistManager.extra.STATUS", status.name());
            i.putExtra("com.example.Media.player.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(i);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.example.Media.player.Audio482390.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expands whatever a previous LOAD, EXPAND or setSharedPlaylist left; with none, it
        // reports ERROR_EXPANDING and carries no ID.
        final Playlist basePlaylist = sharedPlaylist;
        if (basePlaylist != null)
        {
          final String playlistID = basePlaylist.id;
          final int filesResID = intent.getIntExtra("com.example.Media.player.PlaylistManager.extra.FILES_RES_ID", 0);
          final int titlesResID = intent.getIntExtra("com.example.Media.player.PlaylistManager.extra.TITLES_RES_ID", 0);
          final int descriptionsResID = intent.getIntExtra("com.example.Media.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          final int trackTypesOrdinalsResID = intent.getIntExtra("com.example.Media.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.example.Media.player.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // Only an empty file name turns off saving here; savePlaylist itself rejects a null
          // name.
          if (!"".equals(filename))
            saveAfterExpanding = intent.getBooleanExtra("com.example.Media.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          Playlist newPlaylist = null;
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
            return;
          }
          else
            if (basePlaylist != null)
            {
              final Resources r = getResources();
              if (r != null)
              {
                // Stored in the field so that CANCEL can reach it during expand.
                expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                if (expander != null)
                {
                  final String[] filesList = r.getStringArray(filesResID);
                  final String[] titlesList = r.getStringArray(titlesResID);
                  final String[] descriptionsList = r.getStringArray(descriptionsResID);
                  final String[] trackTypesOrdinalsList = r.getStringArray(trackTypesOrdinalsResID);
                  // The expanded playlist keeps the base playlist's id, name, metadata, options,
                  // flags and extras; only the tracks come from the resources.
                  expander.metadata = basePlaylist.metadata;
                  expander.options = basePlaylist.options;
                  expander.flags = basePlaylist.flags;
                  expander.extras = basePlaylist.extras;
                  // The four arrays are passed together as the files, titles, descriptions and
                  // track-type ordinals for expand.
                  newPlaylist = expander.expand(filesList, titlesList, descriptionsList, trackTypesOrdinalsList).build();
                }
              }
            }
          // A cancel during expand wins over any playlist it returned.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (newPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the new playlist before the broadcast and before any save.
            AudioService.onPlaylistExpanded(newPlaylist);
            if (newPlaylist != null)
            {
              final Intent i = new Intent();
              i.setAction("com.example.Media.player.Audio482390.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              i.addCategory("android.intent.category.DEFAULT");
              sharedPlaylist = newPlaylist;
              i.putExtra("com.example.Media.player.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
              broadcastManager.sendBroadcast(i);
            }
            // Saving starts only after EXPANDED is set and broadcast; savePlaylist then moves
            // status on to SAVING and SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(newPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.example.Media.player.Audio482390.PlaylistManager.action.SAVE".equals(action))
      {
        // Saves whatever sharedPlaylist holds; a null playlist ends in ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(sharedPlaylist, intent.getStringExtra("com.example.Media.player.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.example.Media.player.Audio482390.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startID)
  {
    // CANCEL is handled here on the main thread because IntentService runs intents one at a time.
    // Handled in onHandleIntent, it would run only after the work it is meant to stop. The intent
    // is still passed to super and queued, and its handler does nothing.
    if ((intent != null) && ("com.example.Media.player.Audio482390.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null)
        expander.cancel();
      // stopSelf leads to onDestroy, which also cancels a running expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startID);
  }
}
