/*
 * Forwards a loaded track, together with its item, to the outer class's playLoadedTrack. On a load
 * error it stores the reason in requestMessage for only two codes and drops every other code.
 */
package com.prinemex.malope;

final class Audioplayer_1589781658_928416620d_TrackLoadListener implements TrackLoader.TrackLoadListener {
	final Audioplayer_1589781658_928416620d outer;

	final AudioItem item;

	Audioplayer_1589781658_928416620d_TrackLoadListener(Audioplayer_1589781658_928416620d audioplayer_1589781658_928416620d, AudioItem audioitem) {
		outer = audioplayer_1589781658_928416620d;
		item = audioitem;
	}

	@Override
	public final void onTrackLoadedListener(LoadResult result) {
		Audioplayer_1589781658_928416620d.playLoadedTrack(outer, item, result);
	}

	@Override
	public final void onTrackLoadErrorListener(String reason, int code) {
		// Only codes -3 and -1 store the reason. Other codes are ignored.
		if (code == -3 || code == -1) {
			outer.requestMessage = reason;
		}
	}
}
