package com.prinemex.malope;

final class Audioplayer_1589781658_a94fad1247_StreamInfo
  implements Runnable
{
  final Audioplayer_1589781658_a94fad1247 activity;
  final AudioItem item;

  Audioplayer_1589781658_a94fad1247_StreamInfo(Audioplayer_1589781658_a94fad1247 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as the metadata callback, but with every metadata field blank. Here removeInfoDialog
    // runs before the fields are filled rather than after.
    this.activity.removeDialog(3);
    Audioplayer_1589781658_a94fad1247.endInfoRequest(this.activity);
    Audioplayer_1589781658_a94fad1247.removeInfoDialog(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoGenre = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1589781658_a94fad1247.buildInfoText(this.activity);
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }
}
