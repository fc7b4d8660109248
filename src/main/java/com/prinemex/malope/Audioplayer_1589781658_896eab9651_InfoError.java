package com.prinemex.malope;

import android.widget.Toast;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1589781658_896eab9651_InfoError
	implements Runnable
{

	Audioplayer_1589781658_896eab9651_InfoError(Audioplayer_1589781658_896eab9651 activity)
	{
		super();
		this.outer = activity;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		// Dialog 3 is removed first, so it does not stay on screen behind the message.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	private final Audioplayer_1589781658_896eab9651 outer;
}
