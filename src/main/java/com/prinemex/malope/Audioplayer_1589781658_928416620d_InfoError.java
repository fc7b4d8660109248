/*
 * Runnable that removes dialog 3 from the outer object and shows a long toast saying that track
 * info could not be fetched.
 */
package com.prinemex.malope;

import android.widget.Toast;

final class Audioplayer_1589781658_928416620d_InfoError implements Runnable {
	final Audioplayer_1589781658_928416620d outer;

	Audioplayer_1589781658_928416620d_InfoError(Audioplayer_1589781658_928416620d audioplayer_1589781658_928416620d) {
		outer = audioplayer_1589781658_928416620d;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
