package com.prinemex.malope;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and handlers.
 */
public class Audioplayer_1589781658_a94fad1247 extends PlayerScreen
{
  // The status message of the last failed track, shown when there is nothing to play
  String statusMessage;
  String infoArtist;
  String infoAlbum;
  String infoYear;
  String infoGenre;
  String infoDescription;
  // Set when dialog 2 is asked for
  boolean infoDialogRequested;

  @Override
  Class<?> getManagerClass()
  {
    return Audioplayer_1589781658_a94fad1247_PlaylistManager.class;
  }

  @Override
  String getManagerActionPrefix()
  {
    return Audioplayer_1589781658_a94fad1247_PlaylistManager.getActionPrefix();
  }

  @Override
  Intent createLoadIntent(String filename)
  {
    return Audioplayer_1589781658_a94fad1247_PlaylistManager.createLoadIntent(this, filename);
  }

  @Override
  Playlist getCurrentPlaylist()
  {
    return Audioplayer_1589781658_a94fad1247_PlaylistManager.getCurrentPlaylist();
  }

  @Override
  void setCurrentPlaylist(Playlist playlist)
  {
    Audioplayer_1589781658_a94fad1247_PlaylistManager.setCurrentPlaylist(playlist);
  }

  @Override
  TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item)
  {
    return new Audioplayer_1589781658_a94fad1247_TrackLoadListener(this, item);
  }

  @Override
  TrackInfoListener createTrackInfoListener(AudioItem item)
  {
    return new Audioplayer_1589781658_a94fad1247_TrackInfoListener(this, item);
  }

  @Override
  Runnable createStreamInfo(AudioItem item)
  {
    return new Audioplayer_1589781658_a94fad1247_StreamInfo(this, item);
  }

  @Override
  Runnable createInfoError()
  {
    return new Audioplayer_1589781658_a94fad1247_InfoError(this);
  }

  // Plays the loaded track, or shows why it could not be loaded
  static void playLoadedTrack(Audioplayer_1589781658_a94fad1247 activity, AudioItem item, LoadResult result)
  {
    activity.play(item, result, activity.statusMessage);
  }

  // Builds the text of dialog 2 from the info fields
  static void buildInfoText(Audioplayer_1589781658_a94fad1247 activity)
  {
    activity.infoText = TrackInfo.lines(activity.infoArtist, activity.infoAlbum, activity.infoYear,
      activity.infoGenre, activity.infoDescription);
  }
}
