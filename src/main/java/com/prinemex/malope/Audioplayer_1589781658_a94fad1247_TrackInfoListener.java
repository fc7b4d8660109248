/*
 * Handles the result of a track-info request: fills the activity's info fields from the returned
 * metadata, or leaves them blank when the metadata is null, and takes the title and description
 * from the item. It then rebuilds the info text and shows dialog 2.
 */
package com.prinemex.malope;

final class Audioplayer_1589781658_a94fad1247_TrackInfoListener
  implements TrackInfoListener
{
  final Audioplayer_1589781658_a94fad1247 activity;
  final AudioItem item;

  Audioplayer_1589781658_a94fad1247_TrackInfoListener(Audioplayer_1589781658_a94fad1247 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void infoListenerEvent(TrackInfo metadata)
  {
    // Dialog 3 is dismissed and the request is ended before any field is set.
    this.activity.removeDialog(3);
    Audioplayer_1589781658_a94fad1247.endInfoRequest(this.activity);
    this.activity.infoTitle = this.item.title;
    if (metadata != null)
    {
      this.activity.infoArtist = metadata.artist;
      this.activity.infoAlbum = metadata.album;
      this.activity.infoYear = metadata.year;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoYear = "";
    }
    this.activity.infoGenre = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1589781658_a94fad1247.buildInfoText(this.activity);
    this.activity.infoDialogRequested = true;
    // removeInfoDialog runs only after the fields and text are ready, just before showDialog(2).
    Audioplayer_1589781658_a94fad1247.removeInfoDialog(this.activity);
    this.activity.showDialog(2);
  }
}
