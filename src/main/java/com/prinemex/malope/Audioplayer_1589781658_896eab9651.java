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
 * A player screen: the tracks of its playlist, kept by its own playlist manager. Choosing a track
 * plays it through AudioService; a long press shows the track's info.
 */
public class Audioplayer_1589781658_896eab9651 extends Activity
{
	private static final String PLAYLIST_FILENAME = "Audioplayer_1589781658_896eab9651.playlist";
	private static final String EXTRA_PREFIX = "com.prinemex.malope.PlaylistManager.extra.";

	// The reason the last track could not be loaded, shown when there is nothing to play
	String lastErrorMessage;
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	// The text dialog 2 shows under the title, built by access$5100
	String infoText;
	// Set while dialog 2 is asked for or showing
	boolean infoDialogRequested;

	private final Handler handler = new Handler(Looper.getMainLooper());
	// The pending track info request; an answer for any other is dropped
	private Thread infoRequest;
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> adapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			onPlaylistBroadcast(intent);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		ListView trackList = findViewById(R.id.track_list);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		trackList.setAdapter(adapter);
		trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(tracks.get(position)));
		trackList.setOnItemLongClickListener((parent, view, position, id) -> {
			requestTrackInfo(tracks.get(position));
			return true;
		});

		String prefix = Audioplayer_1589781658_896eab9651_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1589781658_896eab9651_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		access$5300(this);
		super.onDestroy();
	}

	private void onPlaylistBroadcast(Intent intent)
	{
		if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED"))
		{
			// Nothing saved yet: a new playlist is made from the resource arrays, then saved.
			Audioplayer_1589781658_896eab9651_PlaylistManager.setCurrentPlaylist(
				new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
			startService(new Intent(Audioplayer_1589781658_896eab9651_PlaylistManager.getActionPrefix() + "action.EXPAND",
					null, this, Audioplayer_1589781658_896eab9651_PlaylistManager.class)
				.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME)
				.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
		}
		else
		{
			tracks.clear();
			adapter.clear();
			for (AudioItem item : Audioplayer_1589781658_896eab9651_PlaylistManager.getCurrentPlaylist().tracks)
			{
				tracks.add(item);
				adapter.add(item.title);
			}
		}
	}

	private void playTrack(AudioItem item)
	{
		new TrackLoader(this, item, new Audioplayer_1589781658_896eab9651$16(this, item)).load();
	}

	private void requestTrackInfo(final AudioItem item)
	{
		if (item.isStream())
		{
			// A stream has no tags to read.
			new Audioplayer_1589781658_896eab9651$18(this, item).run();
			return;
		}
		showDialog(3);
		final TrackInfoListener listener = new Audioplayer_1589781658_896eab9651$17(this, item);
		final Thread request = new Thread(() -> {
			Runnable answer;
			try
			{
				final TrackInfo info = TrackInfo.read(item.location);
				answer = () -> listener.infoListenerEvent(info);
			}
			catch (IOException | RuntimeException e)
			{
				answer = new Audioplayer_1589781658_896eab9651$19(this);
			}
			final Runnable reply = answer;
			final Thread self = Thread.currentThread();
			handler.post(() -> {
				if (infoRequest == self)
					reply.run();
			});
		});
		infoRequest = request;
		request.start();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == 2)
		{
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(infoTitle)
				.setMessage(infoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.setOnDismissListener(d -> infoDialogRequested = false);
			return dialog;
		}
		if (id == 3)
		{
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Plays the loaded location, or shows why there is none.
	 */
	static void access$3300(Audioplayer_1589781658_896eab9651 activity, AudioItem item, LoadResult result)
	{
		if (result.location != null)
			activity.startService(AudioService.createPlayIntent(activity, result.location, item.title));
		else
			Toast.makeText(activity, activity.lastErrorMessage, Toast.LENGTH_LONG).show();
	}

	// Builds the text of dialog 2 from the info fields
	static void access$5100(Audioplayer_1589781658_896eab9651 activity)
	{
		activity.infoText = TrackInfo.lines(activity.infoArtist, activity.infoAlbum, activity.infoYear,
			activity.infoComment, activity.infoLocation);
	}

	// Ends the pending info request
	static void access$5300(Audioplayer_1589781658_896eab9651 activity)
	{
		activity.infoRequest = null;
	}

	// Drops the old dialog 2, so it is built anew with the new fields
	static void access$5500(Audioplayer_1589781658_896eab9651 activity)
	{
		activity.removeDialog(2);
	}
}
