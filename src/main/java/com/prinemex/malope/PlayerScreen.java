/*
 * Shows the tracks of a playlist and plays or describes the one the user picks, leaving the
 * playlist manager, the playlist object and the answer handlers to a subclass. onCreate registers
 * for the manager's broadcasts and starts a load; a PLAYLIST_NOT_LOADED answer starts an expand
 * from resource arrays, and a loaded or expanded answer refills the list from getCurrentPlaylist.
 * A tap hands the item to a TrackLoader with the subclass's load listener. A long press either
 * runs the stream handler at once or reads the tags on a new thread, whose answer runs on the main
 * thread only if that thread is still infoRequest.
 */
package com.prinemex.malope;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the player screens share: the list of the tracks of the playlist kept by the screen's own
 * playlist manager, playing a chosen track through AudioService, and a track's info on a long
 * press. Each screen names its playlist manager and its handlers.
 */
abstract class PlayerScreen extends Activity {
    /**
     * Prefix of the extras of the EXPAND request sent from onPlaylistBroadcast.
     */
    private static final String EXTRA_PREFIX = "com.prinemex.malope.PlaylistManager.extra.";

    String infoTitle;
    // The text dialog 2 shows under the title
    String infoText;

    /**
     * Runs the info answers on the main thread, where infoRequest is set and compared.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    // The pending track info request; an answer for any other is dropped
    private Thread infoRequest;
    private final List<AudioItem> tracks = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPlaylistBroadcast(intent);
        }
    };

    // The screen's playlist manager
    abstract Class<?> getManagerClass();

    abstract String getManagerActionPrefix();

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    // The screen's handlers: its TrackLoadListener, TrackInfoListener, StreamInfo and InfoError
    abstract TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item);

    abstract TrackInfoListener createTrackInfoListener(AudioItem item);

    abstract Runnable createStreamInfo(AudioItem item);

    abstract Runnable createInfoError();

    /**
     * The file is named after the concrete screen class, so a subclass named FooScreen keeps its
     * playlist in FooScreen.playlist.
     */
    private String getPlaylistFilename() {
        return getClass().getSimpleName() + ".playlist";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        ListView trackList = findViewById(R.id.track_list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        trackList.setAdapter(adapter);
        // Positions index tracks, which onPlaylistBroadcast keeps in the same order as the
        // adapter's titles.
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(tracks.get(position)));
        trackList.setOnItemLongClickListener((parent, view, position, id) -> {
            requestTrackInfo(tracks.get(position));
            return true;
        });

        String prefix = getManagerActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load is started, so the manager's answer to it has a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(getPlaylistFilename()));
    }

    @Override
    protected void onDestroy() {
        // Ending the request makes an info answer still in flight find infoRequest null and be
        // dropped rather than shown on a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        endInfoRequest(this);
        super.onDestroy();
    }

    private void onPlaylistBroadcast(Intent intent) {
        if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) {
            // Nothing saved yet: a new playlist is made from the resource arrays, then saved.
            setCurrentPlaylist(new Playlist(getPlaylistFilename(), getString(R.string.app_name)));
            // Asks the manager to expand the four resource arrays into the playlist named by the
            // same filename as the load request, and to save it afterwards.
            startService(new Intent(getManagerActionPrefix() + "action.EXPAND", null, this, getManagerClass())
                    .putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename())
                    .putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
                    .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
                    .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                    .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                    .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
        } else {
            // Both lists are cleared first, so a second LOADED or EXPANDED broadcast replaces the
            // rows instead of adding to them.
            tracks.clear();
            adapter.clear();
            for (AudioItem item : getCurrentPlaylist().tracks) {
                tracks.add(item);
                adapter.add(item.title);
            }
        }
    }

    private void playTrack(AudioItem item) {
        // The outcome reaches the subclass's listener made for this item.
        new TrackLoader(this, item, createTrackLoadListener(item)).load();
    }

    /**
     * Plays the loaded location, or shows the message of why there is none.
     */
    void play(AudioItem item, LoadResult result, String message) {
        // A null location means loading failed, so the message explains why instead.
        if (result.location != null) {
            startService(AudioService.createPlayIntent(this, result.location, item.title));
        } else {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void requestTrackInfo(final AudioItem item) {
        if (item.isStream()) {
            // A stream has no tags to read.
            createStreamInfo(item).run();
            return;
        }
        // Dialog 3, the indeterminate progress dialog, is shown before the tags are read, and this
        // class never removes it; that is left to the answer.
        showDialog(3);
        final TrackInfoListener listener = createTrackInfoListener(item);
        final Thread request = new Thread(() -> {
            Runnable answer;
            try {
                // Any IOException or RuntimeException from reading turns into the subclass's error
                // answer instead of the listener call.
                final TrackInfo info = TrackInfo.read(item.location);
                answer = () -> listener.infoListenerEvent(info);
            } catch (IOException | RuntimeException e) {
                answer = createInfoError();
            }
            final Runnable reply = answer;
            // Example: a long press on track A, then on track B, makes B's thread infoRequest, so
            // when A's answer arrives its check fails and it is dropped.
            final Thread self = Thread.currentThread();
            handler.post(() -> {
                if (infoRequest == self) {
                    reply.run();
                }
            });
        });
        // Replacing the field is what makes any earlier request's answer stale.
        infoRequest = request;
        request.start();
    }

    // Ends the pending info request
    static void endInfoRequest(PlayerScreen activity) {
        activity.infoRequest = null;
    }

    // Drops the old dialog 2, so it is built anew with the new fields
    static void removeInfoDialog(PlayerScreen activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        // Indeterminate, because reading the tags reports no progress.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        return super.onCreateDialog(id);
    }
}
