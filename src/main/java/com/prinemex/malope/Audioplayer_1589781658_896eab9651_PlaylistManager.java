/*
 * Runs playlist load, expand, save and cancel requests as an IntentService: callers build intents
 * (createLoadIntent for loading), onHandleIntent handles them one at a time on a worker thread,
 * and results go out as local broadcasts. The process-wide currentPlaylist is replaced by the
 * loaded and expanded broadcast helpers, and expand and save read it as their source. Each step
 * records a PlaylistStatus both in the volatile status field and in shared preferences, so static
 * helpers such as isExpanding can check progress from any context. A CANCEL intent is caught in
 * onStartCommand on the main thread, which flags the running loader or expander without waiting
 * behind it in the queue.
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

public class Audioplayer_1589781658_896eab9651_PlaylistManager extends IntentService {
    /**
     * Shared by every instance in the process; replaced through setCurrentPlaylist or when a
     * loaded or expanded broadcast is sent, and read as the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Action and broadcast names all start with this prefix; the extra keys below use their own,
     * different prefix.
     */
    private static final String ACTION_PREFIX =
            "com.prinemex.malope.Audioplayer_1589781658_896eab9651.PlaylistManager.";

    // Actions
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    // Broadcast Actions
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.prinemex.malope.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            "com.prinemex.malope.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.prinemex.malope.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.prinemex.malope.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.prinemex.malope.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.prinemex.malope.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.prinemex.malope.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.prinemex.malope.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            "com.prinemex.malope.PlaylistManager.extra.STATUS";


    /**
     * Set on the main thread by a CANCEL in onStartCommand and read on the worker thread, so
     * volatile is needed for the write to be seen there. Nothing in this class clears it, so once
     * set it applies to every later request this instance handles.
     */
    private volatile boolean cancelled = false;
    /**
     * The current job's loader and expander are kept in fields so that onStartCommand and
     * onDestroy, both on the main thread, can mark them cancelled while the worker thread uses
     * them.
     */
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile Playlist.PlaylistLoader loader = null;
    /**
     * Last status set; setStatus mirrors it into shared preferences, and the error and not-loaded
     * broadcasts carry its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate, which the service lifecycle runs before any intent is handled; every
	 * send helper depends on it.
	 */
	private LocalBroadcastManager broadcastManager;


    public Audioplayer_1589781658_896eab9651_PlaylistManager() {
        super("Audioplayer_1589781658_896eab9651_PlaylistManager");
    }

    /**
     * A max age of 0 is treated by loadPlaylist as no age limit, so a saved copy of any age is
     * accepted; without this extra the handler would default to one day.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1589781658_896eab9651_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * These checks read the persisted status rather than the field, so they work from any context
     * even when no service instance exists, and they reflect only the last status written.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus st = getStatus(ctx);
        return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored enum name back
     * through valueOf.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(
                "com.prinemex.malope.Audioplayer_1589781658_896eab9651.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String stStr = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            st = PlaylistStatus.valueOf(stStr);
        }
        return st;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the file, then judges freshness by comparing the loader's timestamp with the time the
     * load began. Example: a start of 1,000,000 and a timestamp of 900,000 give an age of 100,000,
     * which is accepted under the one-day default. A timestamp later than the start gives a
     * negative age, which counts as stale unless maxAgeMillisecs is 0 or less. A fresh result is
     * handed to AudioService and returned. Stale, cancelled or failed loads return null, and a
     * cancelled or failed load leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = startMillisecs - loader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                        (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, separately from other I/O errors; the
                // caller then sends a not-loaded broadcast carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }

    /**
     * A null playlist or a null or empty filename is rejected up front. Those cases and an
     * IOException all fall through to ERROR_SAVING with an error broadcast, while a successful
     * save returns early after the SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist does the writing and replaces the shared loader
            // field, so a CANCEL will see this one; onDestroy leaves it alone while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * commit writes synchronously, so a status check made right after this returns sees the new
     * value.
     */
    private void saveStatus(String name, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                "com.prinemex.malope.Audioplayer_1589781658_896eab9651.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored copy equal.
     */
    private void setStatus(PlaylistStatus st) {
        status = st;
        saveStatus("STATUS", status);
    }

    /**
     * The filename and the playlist id are each added only when non-null. The status extra lets
     * receivers tell failures apart, for example ERROR_SAVING from CANCELLED_EXPANDING.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is marked cancelled, except while a save is in
        // progress so that the write can finish. An active expander is cancelled the same way.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread one intent at a time, so LOAD, EXPAND and SAVE never
     * overlap. Each work branch sets a starting status, does its work, then sets a final status
     * and ends with a broadcast; CANCEL does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and wins over any result, so a
                    // playlist loaded just before a CANCEL is discarded with CANCELLED_LOADING.
                    // The expander tested here may be left over from an earlier EXPAND.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist != null) {
                        sendPlaylistLoadedBroadcast(playlist, filename);
                    } else {
                        // Reached for stale, missing, failed or errored loads; the status extra
                        // (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING) tells them apart.
                        sendPlaylistNotLoadedBroadcast(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The shared playlist is read once into a local, so the rest of this branch works
                // on one playlist even if another thread replaces the shared one.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String sourcePlaylistId = sourcePlaylist.id;
                    // The resource ids default to 0 when absent; the four arrays are passed to the
                    // expander together.
                    int filesArrResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String sourcePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test, and savePlaylist then ends with ERROR_SAVING.
                    boolean shouldSave = !"".equals(sourcePlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist destPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander takes the source's id and name here and its other
                            // descriptive fields below, so the expanded playlist keeps the
                            // source's metadata alongside the added tracks.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (expander != null) {
                                String [] filesArr = res.getStringArray(filesArrResId);
                                String [] titlesArr = res.getStringArray(titlesArrResId);
                                String [] descriptionsArr = res.getStringArray(descriptionsArrResId);
                                String [] trackTypesArr = res.getStringArray(trackTypesArrResId);

                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.genre = sourcePlaylist.genre;
                                destPlaylist = expander.addTracks(
                                        filesArr, titlesArr, descriptionsArr, trackTypesArr).build();
                            }
                        }
                    }

                    // As in the LOAD branch, cancellation takes priority over a playlist that was
                    // already built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    } else if (destPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist here. The broadcast below then
                        // makes it current.
                        AudioService.onPlaylistExpanded(destPlaylist);
                        sendPlaylistExpandedBroadcast(destPlaylist);
                        // The save runs after the expanded broadcast, so receivers see the new
                        // playlist as current before the file write starts.
                        if (shouldSave) {
                            savePlaylist(destPlaylist, sourcePlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, sourcePlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // do nothing in addition to cancelling previous actions
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the running job at
     * once instead of waiting behind it. stopSelf then ends the service, and onDestroy cancels the
     * job again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status that made loading fail, so receivers can tell a stale file from a
        // missing one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the shared playlist becomes current before receivers are notified.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
}
