package com.prinemex.malope;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and handlers.
 */
public class Audioplayer_1589781658_928416620d extends PlayerScreen {
	// The message of the last failed track request, shown when there is nothing to play
	String requestMessage;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoUrl;
	// Set when dialog 2 is asked for
	boolean showingTrackInfo;

	@Override
	Class<?> getManagerClass() {
		return Audioplayer_1589781658_928416620d_PlaylistManager.class;
	}

	@Override
	String getManagerActionPrefix() {
		return Audioplayer_1589781658_928416620d_PlaylistManager.getActionPrefix();
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1589781658_928416620d_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1589781658_928416620d_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1589781658_928416620d_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new Audioplayer_1589781658_928416620d_TrackLoadListener(this, item);
	}

	@Override
	TrackInfoListener createTrackInfoListener(AudioItem item) {
		return new Audioplayer_1589781658_928416620d_TrackInfoListener(this, item);
	}

	@Override
	Runnable createStreamInfo(AudioItem item) {
		return new Audioplayer_1589781658_928416620d_StreamInfo(this, item);
	}

	@Override
	Runnable createInfoError() {
		return new Audioplayer_1589781658_928416620d_InfoError(this);
	}

	// Plays the loaded track, or shows why it could not be loaded
	static void playLoadedTrack(Audioplayer_1589781658_928416620d activity, AudioItem item, LoadResult result) {
		activity.play(item, result, activity.requestMessage);
	}

	// Builds the text of dialog 2 from the info fields
	static void buildInfoText(Audioplayer_1589781658_928416620d activity) {
		activity.infoText = TrackInfo.lines(activity.infoArtist, activity.infoAlbum, activity.infoGenre,
			activity.infoComment, activity.infoUrl);
	}
}
