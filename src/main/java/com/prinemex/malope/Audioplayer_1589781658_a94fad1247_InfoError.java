package com.prinemex.malope;

import android.widget.Toast;

final class Audioplayer_1589781658_a94fad1247_InfoError
  implements Runnable
{
  final Audioplayer_1589781658_a94fad1247 activity;

  Audioplayer_1589781658_a94fad1247_InfoError(Audioplayer_1589781658_a94fad1247 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
