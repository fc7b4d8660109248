/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A load reads a playlist file, checks its age
 * and makes the result the static current playlist. An expand builds a larger playlist from
 * string-array resources on top of the current one. A save writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in shared preferences, so the static
 * helpers can query progress without a service instance, and a cancel intent is caught in
 * onStartCommand, ahead of the queue.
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

public class Audioplayer_1589781658_15936f17f2_PlaylistManager extends IntentService {	 
	/**
	 * Preferences file for this class; saveStatus only ever writes the PLAYLIST_STATUS key into
	 * it.
	 */
	private static final String PREFS_NAME = "com.prinemex.malope.Audioplayer_1589781658_15936f17f2.PlaylistManager"; 
	/**
	 * Last status passed to setStatus. broadcastError and the NOT_LOADED broadcast copy its name
	 * into EXTRA_STATUS, so it must be set before they run. It is volatile because onDestroy reads
	 * it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
	 * is never reset, so once a cancel arrives every later load or expand in this service instance
	 * ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Loader of the latest load or save, kept in a field so that onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	public final static String ACTION_PREFIX = "com.prinemex.malope.Audioplayer_1589781658_15936f17f2.PlaylistManager.";
	public final static String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public final static String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public final static String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public final static String ACTION_CANCEL_PLAYLIST_MANAGER = ACTION_PREFIX + "action.CANCEL";
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";	
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public final static String EXTRA_PREFIX = "com.prinemex.malope.PlaylistManager.extra.";			
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String PLAYLIST_STATUS = "STATUS";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). A load intent gets this age
	 * limit when it carries no max-age extra.
	 */
	private final static long ONE_DAY = 86400000;
	/**
	 * Static, so it outlives the service instance and is shared with callers. Load and expand
	 * replace it, and expand and save read it, so an expand or save needs an earlier load or
	 * setCurrentPlaylist call.
	 */
	private static Playlist currentPlaylist;
	
	
	public Audioplayer_1589781658_15936f17f2_PlaylistManager(){
		super("Audioplayer_1589781658_15936f17f2_PlaylistManager");
	}
	
	/** 
	 * Builds the intent that asks this service to load the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intentLoad = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audioplayer_1589781658_15936f17f2_PlaylistManager.class);
		intentLoad.putExtra(EXTRA_FILENAME, filename);		
		// A max age of 0 turns off the age check in loadPlaylist, so a file of any age is
		// accepted.
		intentLoad.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intentLoad;
	}
	
	/**
	 * Returns the playlist only when the loader finished without cancel or failure and the file is
	 * fresh enough; otherwise it returns null. In that case the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it is left unchanged when the loader itself reported cancel or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge){
		long age;
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null){
			try {
				// The clock is read before loading, so the time spent loading does not count
				// toward the file's age.
				age = System.currentTimeMillis();			
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()){
					age = age - playlistStore.timestamp; 
					// Example: a load started at 1,000,000 ms with a file timestamp of 900,000
					// gives an age of 100,000, which is within ONE_DAY, so the playlist is FRESH.
					// A timestamp later than the start makes the age negative, and the playlist is
					// STALE unless maxAge is 0 or less.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)){
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}			
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				e.printStackTrace();
			}				
		}
		return playlist;
	}	
	
	private void setStatus(PlaylistStatus status){
		this.status = status;
		// The status is also persisted, so the static readStatus helpers, which have no service
		// instance, can see it.
		saveStatus(PLAYLIST_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus state) {
        final SharedPreferences pref = getSharedPreferences(PREFS_NAME,  Context.MODE_PRIVATE);
        if (pref != null){
        	final SharedPreferences.Editor edit = pref.edit();
        	if (edit != null) {
        		edit.putString(key, state.name());
        		// commit writes synchronously, so the new status is stored before the caller
        		// broadcasts or moves on.
        		edit.commit();
        	}
        }
	}
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus state = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (pref != null && pref.contains(PLAYLIST_STATUS))
        	state = PlaylistStatus.valueOf(pref.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        return state;
    }
    
	/**
	 * Returns the prefix shared by the action names of this service.
	 */
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the stored status rather than the field, so they reflect the last status
	 * any run wrote, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast from this service goes
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish when the service is destroyed, while a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())){
        	playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	        if (ACTION_LOAD_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.LOADING);
	        	Playlist playlist; 
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// An intent without a max age gets ONE_DAY, whereas createLoadIntent passes 0 to
	        	// accept any age.
	        	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
	        	// A null or empty filename skips loading and reports ERROR_LOADING.
	        	if (filename != null && !"".equals(filename)){
	        		playlist = loadPlaylist(filename, maxAge);
		        	// A cancel request, or a loader or expander that ended cancelled, turns the
		        	// outcome into CANCELLED_LOADING even if a playlist was loaded.
		        	if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (expander == null || !expander.isCancelled())){
		        		if (playlist != null){
				        	if (playlist != null){
				        		Intent broadcastIntent = new Intent();
				        		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The current playlist is set before the broadcast, so a receiver
						        // that calls getCurrentPlaylist gets the new one.
						        setCurrentPlaylist(playlist);
				        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				        		broadcastManager.sendBroadcast(broadcastIntent);    	
				        	}   
		        		}
		        		else {
		        			Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		// The status explains why nothing was loaded, such as STALE or
			        		// NOT_FOUND. It stays LOADING when the loader reported a failure
			        		// without throwing.
			        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
			        		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        		broadcastManager.sendBroadcast(broadcastIntent);
		        		}
	        		}
		        	else {
		        		setStatus(PlaylistStatus.CANCELLED_LOADING);
		        		broadcastError(filename, null);
		        	}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } 
	        else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist refPlaylist = getCurrentPlaylist();
	        	if (refPlaylist != null){
	        		Playlist playlist = null; 	        		
		        	String refId = refPlaylist.id;
		        	String filename = "";
		        	// All four array resource ids must be supplied; with the default of 0,
		        	// getStringArray throws Resources.NotFoundException.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	boolean saveAfterExpanding = false;
		        	String[] files, titles, trackTypes, descriptions;
		    		Resources res;
		        	// A cancel that arrived earlier stops the expand before any resources are
		        	// read.
		        	if (cancelled){
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null,refPlaylist.id);
		        		return;
		        	}
		        	else if (refPlaylist != null && (res = getResources()) != null) {
		        		expander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.name);
		        		if (expander != null){
				        	filename = intent.getStringExtra(EXTRA_FILENAME);
				        	// An empty filename turns off saving. A null filename still reads the
				        	// flag, and savePlaylist then reports ERROR_SAVING.
				        	if (!"".equals(filename))
				        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				        	files = res.getStringArray(filesResId);
				        	titles = res.getStringArray(titlesResId);
				        	descriptions = res.getStringArray(descriptionsResId);
				        	trackTypes = res.getStringArray(trackTypesResId);
				        	// The new playlist keeps the id, name and descriptive fields of the
				        	// current one, so receivers can match the expanded broadcast to it by
				        	// id.
				        	expander.description = refPlaylist.description;
				        	expander.artwork = refPlaylist.artwork;
				        	expander.author = refPlaylist.author;
				        	expander.genre = refPlaylist.genre;
				        	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		        		}
			    	}			    	
			    	// A cancel during addTracks or build discards the result as
			    	// CANCELLED_EXPANDING, reported under the old playlist id.
			    	if (expander != null && expander.isCancelled()){
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, refId);
		        		return;
		        	}
					if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
	        			if (playlist != null){
	        				Intent broadcastIntent = new Intent();
			        		broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        		setCurrentPlaylist(playlist);
	        				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        				broadcastManager.sendBroadcast(broadcastIntent);    
	        			}
			    		// Saving runs on this same worker thread after the expanded broadcast,
			    		// using the filename from the expand intent.
			    		if (saveAfterExpanding)
			    			savePlaylist(playlist, filename);
					}
					else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, refId);
					}
	        	}
	        	else {
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither a filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE_PLAYLIST.equals(action)) { 
	        	setStatus(PlaylistStatus.SAVING);
	        	Playlist playlist = getCurrentPlaylist();
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(playlist, filename);
	        }
	        else if (Audioplayer_1589781658_15936f17f2_PlaylistManager.ACTION_CANCEL_PLAYLIST_MANAGER.equals(action)) { 
	        	// cancelling is handled in onStartCommand
	        }
		}
	}
	
	/**
	 * Writes the playlist through a new loader. A missing playlist or filename, or an IOException,
	 * yields ERROR_SAVING and an error broadcast; success yields SAVED and
	 * BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Storing the loader in the field lets onStartCommand mark it cancelled, while onDestroy
		// leaves it alone because the status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null)
			return;
		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			e.printStackTrace();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && Audioplayer_1589781658_15936f17f2_PlaylistManager.ACTION_CANCEL_PLAYLIST_MANAGER.equals(intent.getAction())) {
        	cancelled = true;
        	if (playlistStore != null)
        		playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	// The super call below still queues the cancel intent, and onHandleIntent then ignores
        	// it.
        	stopSelf();     	
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);    				
	}
    
	/**
	 * The filename and playlist id are added only when known. The status extra is always the
	 * current field value, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);    				
	}
}
