package com.prinemex.malope;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and handlers.
 */
public class Audioplayer_1589781658_896eab9651 extends PlayerScreen
{
	// The reason the last track could not be loaded, shown when there is nothing to play
	String lastErrorMessage;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoComment;
	String infoLocation;
	// Set when dialog 2 is asked for
	boolean infoDialogRequested;

	@Override
	Class<?> getManagerClass()
	{
		return Audioplayer_1589781658_896eab9651_PlaylistManager.class;
	}

	@Override
	String getManagerActionPrefix()
	{
		return Audioplayer_1589781658_896eab9651_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename)
	{
		return Audioplayer_1589781658_896eab9651_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist()
	{
		return Audioplayer_1589781658_896eab9651_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist)
	{
		Audioplayer_1589781658_896eab9651_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item)
	{
		return new Audioplayer_1589781658_896eab9651_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item)
	{
		return new Audioplayer_1589781658_896eab9651_TrackInfoListener(this, item);
	}

	@Override
	Runnable createStreamInfo(AudioItem item)
	{
		return new Audioplayer_1589781658_896eab9651_StreamInfo(this, item);
	}

	@Override
	Runnable createInfoError()
	{
		return new Audioplayer_1589781658_896eab9651_InfoError(this);
	}

	// Plays the loaded track, or shows why it could not be loaded
	static void playLoadedTrack(Audioplayer_1589781658_896eab9651 activity, AudioItem item, LoadResult result)
	{
		activity.play(item, result, activity.lastErrorMessage);
	}

	// Builds the text of dialog 2 from the info fields
	static void buildInfoText(Audioplayer_1589781658_896eab9651 activity)
	{
		activity.infoText = TrackInfo.lines(activity.infoArtist, activity.infoAlbum, activity.infoYear,
			activity.infoComment, activity.infoLocation);
	}
}
