/*
 * An IntentService that runs playlist jobs one at a time on its worker thread: loading a saved
 * playlist with a freshness check, expanding the current playlist from string-array resources, and
 * saving it. Each job records its progress through setStatus, which writes the status both to a
 * field and to a private SharedPreferences file, so the static helpers can query it from any
 * ContextWrapper. Results go out as local broadcasts carrying status, filename and playlist id
 * extras. The static currentPlaylist is shared across jobs: load and expand replace it, and expand
 * and save read it, so they need an earlier load, expand or setCurrentPlaylist. Cancel intents are
 * acted on in onStartCommand, on the main thread, while a job may still be running.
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

/**
 * Background service that loads, expands and saves playlists and reports
 * the results through local broadcasts.
 */
public class Audioplayer_1589781658_a94fad1247_PlaylistManager extends IntentService {
	// LBM notification actions
	public static String getActionPrefix() {
		return "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.";
	}
	
	/**
	 * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
	 */
	public static final String ACTION_BROADCAST_LOADED = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_ERROR = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_BROADCAST_NOT_LOADED = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_SAVED = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_EXPANDED = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Async actions
	public static final String ACTION_LOAD = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager.action.CANCEL";
	
	// Extras
	public static final String EXTRA_FILENAME = "com.prinemex.malope.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.prinemex.malope.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_PLAYLIST_FRESHNESS_MILLISECS = "com.prinemex.malope.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.prinemex.malope.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.prinemex.malope.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.prinemex.malope.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.prinemex.malope.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.prinemex.malope.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.prinemex.malope.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so the playlist outlives each service instance, which IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; nothing in this class resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current load or save so that onStartCommand and onDestroy can reach
	 * it while it runs.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	// Current status; every change is also written to the shared preferences
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Reads the last status persisted by the service from the shared preferences
	static PlaylistStatus readStatus(final ContextWrapper context) {
		// Stays UNKNOWN when the service has never stored a status in this preferences file.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager",
						Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS"))
			readStatus = PlaylistStatus.valueOf(sp.getString("STATUS",
							PlaylistStatus.UNKNOWN.name()));
		return readStatus;
	}
	
	// Utility method to check if we're currently expanding a playlist
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so it answers even while the service is not running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Utility method to check if we're currently busy loading or expanding a playlist
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Utility method to check if we're currently busy saving or expanding a playlist
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public Audioplayer_1589781658_a94fad1247_PlaylistManager() {
		super("Audioplayer_1589781658_a94fad1247_PlaylistManager");
	}
	
	// Creates an intent for loading a playlist from disk
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent aimed at this service, meant to be passed to startService.
		Intent loadIntent = new Intent(ACTION_LOAD, null,
            	context,
            	Audioplayer_1589781658_a94fad1247_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check
		loadIntent.putExtra(EXTRA_PLAYLIST_FRESHNESS_MILLISECS, 0L);
		return loadIntent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is only saving is left alone; just a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null 
						&& (playlistFile.isPending() || playlistFile.isRunning()))
			playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set before the filename check, so a missing filename still passes through LOADING
			// before ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
			
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PLAYLIST_FRESHNESS_MILLISECS, 24 * 60 * 60 * 1000l);
			
			if (playlistFilename != null && !"".equals(playlistFilename)) {
				// loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
				// still LOADING if the loader ended cancelled or failed without throwing.
				Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAgeMillisecs);
				
				// Checked only after the synchronous load returns, so a cancel arriving mid-load
				// turns even a loaded playlist into CANCELLED_LOADING; an expander left from an
				// earlier EXPAND on this instance also counts.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFilename, null);
				} else {
					// Broadcast the loaded playlist, or the status if nothing was loaded
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							Intent reIntent = (new Intent()).setAction(ACTION_BROADCAST_LOADED)
											.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers calling
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = loadedPlaylist;
							reIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							reIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcaster.sendBroadcast(reIntent);
						}
					} else {
						Intent reIntent = (new Intent()).setAction(ACTION_BROADCAST_NOT_LOADED)
										.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
						reIntent.putExtra(EXTRA_STATUS, status.name());
						reIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(reIntent);
					}
				}
				
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Works on whatever the last load, expand or setCurrentPlaylist left; null leads to
			// ERROR_EXPANDING with no ids.
			Playlist dynamicPlaylist = currentPlaylist;
			if (dynamicPlaylist != null) {
				String rootPlaylistId = dynamicPlaylist.id;
				Playlist expandedPlaylist = null;
				// A missing id stays 0 and getStringArray(0) throws Resources.NotFoundException,
				// so all four resource extras must be supplied.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; with the flag set, savePlaylist then rejects
				// it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
				final boolean saveAfter = !"".equals(playlistFilename) 
								&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Only a cancel that arrived before this point is caught here; a later one is seen
				// through expander.isCancelled below.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, dynamicPlaylist.id);
					return;
				} else if (dynamicPlaylist != null) {
					final Resources res = getResources();
					if (res != null) {
						
						// Create the expander, which builds a concrete Playlist
						expander = new Playlist.PlaylistExpander(dynamicPlaylist.id,
										dynamicPlaylist.name);
						if (expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// Carry the properties of the current playlist over
							expander.genre = dynamicPlaylist.genre;
							expander.artwork = dynamicPlaylist.artwork;
							expander.description = dynamicPlaylist.description;
							expander.author = dynamicPlaylist.author;
							
							// Expand playlist with resources from array resids and build it
							expandedPlaylist = expander.addTracks(files, 
											titles, 
											descriptions, 
											trackTypes).build();
						}
					}
				}
				
				// The expander field is checked rather than a local, so a cancel from
				// onStartCommand during build wins over a built playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, rootPlaylistId);
					return;
				} else if (expandedPlaylist != null) {
					// expandedPlaylist is only non-null if expanding succeeded
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						Intent reIntent = (new Intent()).setAction(ACTION_BROADCAST_EXPANDED)
										.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						reIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(reIntent);
					}
					// Status moves from EXPANDED to SAVING and then SAVED or ERROR_SAVING, each
					// with its own broadcast.
					if (saveAfter) {
						savePlaylist(expandedPlaylist, playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, rootPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null current playlist or an empty or missing filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so cancelling
		// reaches a job already running; the queued CANCEL intent itself does nothing in
		// onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null)
				playlistFile.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (expander != null)
				expander.cancel();
			// stopSelf without a start id stops the service whatever other jobs are queued.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * The field is set first so broadcastError reads the new status; commit writes synchronously,
	 * so readStatus elsewhere sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPreference("STATUS", status);
	}

	// Broadcast an error together with the current status
	private void broadcastError(String filename, String playlistId) {
		Intent intent = (new Intent()).setAction(ACTION_BROADCAST_ERROR)
						.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which stage failed,
		// for example CANCELLED_EXPANDING or ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

	// Save the playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist and a null or empty filename all fall through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				// Only an IOException falls through to the error broadcast; any other exception
				// propagates out of onHandleIntent.
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// Notify all receivers when the playlist has been saved to disk
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = (new Intent()).setAction(ACTION_BROADCAST_SAVED)
						.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	// Load the playlist unless it is older than maxAgeMillisecs (0 or less means no limit)
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		// Stored in the field before load so cancel and onDestroy can mark it while it reads.
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// age.
				long now = System.currentTimeMillis(); 
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					long age = now - playlistFile.timestamp;
					// With maxAgeMillisecs 86,400,000, a timestamp 10 hours old gives age
					// 36,000,000 and FRESH, 30 hours gives STALE, and a timestamp in the future
					// gives a negative age and STALE unless the limit is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						result = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Receives the playlist before it becomes currentPlaylist in
						// onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void saveStatusPreference(final String key, final PlaylistStatus status) {
		// Must be the same preferences name that readStatus opens, or the static helpers see only
		// UNKNOWN.
		SharedPreferences settings = getSharedPreferences("com.prinemex.malope.Audioplayer_1589781658_a94fad1247.PlaylistManager", MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
}
