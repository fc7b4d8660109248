/*
 * Passes the outcome of loading one item's track to the activity: a loaded result goes, with the
 * item, to the activity's static playLoadedTrack, while a load error can at most change the
 * activity's statusMessage.
 */
package com.prinemex.malope;

final class Audioplayer_1589781658_a94fad1247_TrackLoadListener
  implements TrackLoader.TrackLoadListener
{
  final Audioplayer_1589781658_a94fad1247 activity;
  final AudioItem item;

  Audioplayer_1589781658_a94fad1247_TrackLoadListener(Audioplayer_1589781658_a94fad1247 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackLoadedListener(LoadResult streamInfo)
  {
    Audioplayer_1589781658_a94fad1247.playLoadedTrack(this.activity, this.item, streamInfo);
  }

  @Override
  public final void onTrackLoadErrorListener(String message, int code)
  {
    // Only codes -3 and -1 store the message. Every other code is ignored.
    if ((code == -3) || (code == -1))
      this.activity.statusMessage = message;
  }
}
