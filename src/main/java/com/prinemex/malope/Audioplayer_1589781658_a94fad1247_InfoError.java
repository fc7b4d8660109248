/*
 * Answers a failed track-info request: run drops dialog 3 of the activity, then shows the
 * unable-to-get-track-info string as a long toast.
 */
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
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
