package com.prinemex.malope;

final class Audioplayer_1589781658_a94fad1247$18
  implements Runnable
{
  final Audioplayer_1589781658_a94fad1247 activity;
  final AudioItem item;

  Audioplayer_1589781658_a94fad1247$18(Audioplayer_1589781658_a94fad1247 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as the metadata callback, but with every metadata field blank. Here access$5500
    // runs before the fields are filled rather than after.
    this.activity.removeDialog(3);
    Audioplayer_1589781658_a94fad1247.access$5300(this.activity);
    Audioplayer_1589781658_a94fad1247.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoYear = "";
    this.activity.infoGenre = "";
    this.activity.infoDescription = this.item.description;
    Audioplayer_1589781658_a94fad1247.access$5100(this.activity);
    this.activity.infoDialogRequested = true;
    this.activity.showDialog(2);
  }
}
