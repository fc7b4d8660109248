/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each step as a
 * status that is both kept in memory and written to shared preferences, and announcing outcomes
 * through local broadcasts. LOAD reads a file through Playlist.PlaylistLoader, may reject it by
 * age, and publishes it into the static currentPlaylist. EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and can chain into a save. SAVE writes
 * currentPlaylist. CANCEL is intercepted in onStartCommand on the main thread, so it can reach
 * work that is already running instead of waiting in the queue; static helpers let other
 * components read the persisted status.
 */
package com.prinemex.malope;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589781658_928416620d_PlaylistManager extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance and is shared with callers of
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
   * reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile PlaylistStatus status;

  public Audioplayer_1589781658_928416620d_PlaylistManager()
  {
    super("Audioplayer_1589781658_928416620d_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist; a LOAD intent
   * without this extra gets one day (86400000 ms) instead.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.action.LOAD", null, context, Audioplayer_1589781658_928416620d_PlaylistManager.class);
    intent.putExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.prinemex.malope.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the loader is cancelled or failed, when the file is stale, or on an I/O
   * exception; callers tell these apart through the status. Only a successful load sets FRESH and
   * notifies AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    this.playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistLoader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before loading, so the time spent reading the file does not count
        // toward the age. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
        // now, age is 90000000, which exceeds the limit, so the result is STALE.
        long now = System.currentTimeMillis();
        this.playlistLoader.load(this, filename);
        if ((!this.playlistLoader.isCancelled()) && (!this.playlistLoader.isFailed()))
        {
          long age = now - this.playlistLoader.timestamp;
          // a positive maximum age rejects playlists that are too old or dated in the future
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.playlistLoader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        // A cancelled or failed loader that throws nothing also returns null here, leaving
        // whatever status the caller set before.
        return playlist;
      }
      catch (FileNotFoundException fileNotFoundException)
      {
        // This catch must come before the IOException catch, because FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Reads the persisted status, so any component with a context can query it even when no service
   * instance exists. Returns UNKNOWN if the status was never written. valueOf throws
   * IllegalArgumentException if the stored name matches no constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    // Uses the same file and "STATUS" key as putStatus.
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager", Context.MODE_PRIVATE);
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, falls through to ERROR_SAVING, as does an
   * IOException during the write. The error broadcast carries the filename even when it is null.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Stored in the field so onDestroy can see it; onDestroy leaves the loader alone while the
      // status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      if (this.playlistLoader == null)
        return;
      try
      {
        this.playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Broadcasts read this.status, so this call must come before the matching broadcast.
   */
  private void setStatus(PlaylistStatus playlistStatus)
  {
    this.status = playlistStatus;
    putStatus("STATUS", playlistStatus);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Receivers use the status name to tell the kinds of error apart.
    intent.putExtra("com.prinemex.malope.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      intent.putExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.prinemex.malope.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    // broadcastManager is assigned in onCreate, which the service lifecycle runs before any
    // onHandleIntent.
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(String key, PlaylistStatus playlistStatus)
  {
    SharedPreferences sharedPreferences = getSharedPreferences("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null)
    {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
      {
        editor.putString(key, playlistStatus.name());
        // commit writes synchronously on the worker thread, so the persisted status is already
        // updated when the following broadcast is sent.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus playlistStatus = getStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancels a pending or running loader unless a save is in progress, so a write is not
    // interrupted. The expander is cancelled in any status.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistLoader != null) && ((this.playlistLoader.isPending()) || (this.playlistLoader.isRunning())))
      this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the maximum age defaults to one day.
        long maxAgeMillis = intent.getLongExtra("com.prinemex.malope.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Three cancellation sources are checked: the CANCEL flag, the loader's state, and an
          // expander left over from an earlier EXPAND in this same instance.
          if ((this.cancelled) || ((this.playlistLoader != null) && (this.playlistLoader.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          // Here the status is NOT_FOUND, STALE or ERROR_LOADING, or it is still LOADING if the
          // loader failed without throwing.
          if (loadedPlaylist == null)
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.prinemex.malope.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
          }
          if (loadedPlaylist != null)
          {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast, so receivers calling
            // getCurrentPlaylist see the new playlist.
            currentPlaylist = loadedPlaylist;
            loadedIntent.putExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME", filename);
            loadedIntent.putExtra("com.prinemex.malope.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcastManager.sendBroadcast(loadedIntent);
          }
          return;
        }
        // Reached when the filename is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Takes a local copy so that a concurrent setCurrentPlaylist cannot change the source
        // partway through the expansion.
        Playlist sourcePlaylist = currentPlaylist;
        if (sourcePlaylist != null)
        {
          String playlistId = sourcePlaylist.id;
          boolean saveAfterExpanding = false;
          // All four ids must name string-array resources, because getStringArray throws
          // Resources.NotFoundException for an id such as the default 0.
          int filesResId = intent.getIntExtra("com.prinemex.malope.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.prinemex.malope.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.prinemex.malope.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.prinemex.malope.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME");
          // A null filename still passes this test, because "".equals(null) is false. The save is
          // then attempted, and savePlaylist reports ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.prinemex.malope.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = true;
          Playlist expandedPlaylist;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, sourcePlaylist.id);
            return;
          }
          else if (sourcePlaylist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // The id and name go to the constructor, and the remaining metadata is copied below,
              // so the expanded playlist keeps the source's details.
              this.playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
              if (this.playlistExpander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = sourcePlaylist.description;
                this.playlistExpander.artwork = sourcePlaylist.artwork;
                this.playlistExpander.author = sourcePlaylist.author;
                this.playlistExpander.genre = sourcePlaylist.genre;
                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
              }
              else
                expandedPlaylist = null;
            }
            else
              expandedPlaylist = null;
          }
          else
            expandedPlaylist = null;
          // A cancel that arrives while the playlist is being built throws away the result even if
          // it is non-null.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            // AudioService receives the playlist before the broadcast goes out.
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist; currentPlaylist is only swapped
            // below.
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.prinemex.malope.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            // The save moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
            {
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        // Reached when there is no current playlist to expand.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever currentPlaylist holds; if it is null, the result is ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra("com.prinemex.malope.PlaylistManager.extra.FILENAME"));
        return;
      }
      // CANCEL is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread, so the cancel takes effect even while onHandleIntent
    // is still working on an earlier intent.
    if ((intent != null) && ("com.prinemex.malope.Audioplayer_1589781658_928416620d.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistLoader != null)
        this.playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // stopSelf leads to onDestroy, which cancels again any loader or expander that is pending or
      // running.
      stopSelf();
    }
    // The superclass still queues the CANCEL intent; onHandleIntent matches no action for it and
    // does nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
