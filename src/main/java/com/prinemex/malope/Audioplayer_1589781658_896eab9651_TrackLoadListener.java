/*
 * Passes a finished track load for one item on to the activity's playLoadedTrack, and keeps the
 * reason for some load errors.
 */
package com.prinemex.malope;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1589781658_896eab9651_TrackLoadListener
	implements TrackLoader.TrackLoadListener
{

	Audioplayer_1589781658_896eab9651_TrackLoadListener(Audioplayer_1589781658_896eab9651 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	/**
	 * @see com.prinemex.malope.TrackLoader.TrackLoadListener#onTrackLoadedListener(com.prinemex.malope.LoadResult)
	 */
	@Override
	public final void onTrackLoadedListener(LoadResult result) {
		Audioplayer_1589781658_896eab9651.playLoadedTrack(this.outer, this.item, result);
	}

	/**
	 * @see com.prinemex.malope.TrackLoader.TrackLoadListener#onTrackLoadErrorListener(java.lang.String, int)
	 */
	@Override
	public final void onTrackLoadErrorListener(String reason, int result)
	{
		// Only result codes -3 and -1 store the reason as the activity's last error message. Any
		// other code leaves lastErrorMessage unchanged.
		if (result == -3 || result == -1)
		{
			this.outer.lastErrorMessage = reason;
		}
	}
	
	private final Audioplayer_1589781658_896eab9651 outer;
	private final AudioItem item;
	
}
