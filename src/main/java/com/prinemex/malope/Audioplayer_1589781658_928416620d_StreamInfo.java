package com.prinemex.malope;

/**
 * Opens the same info dialog as the track info callback, using only the item's title and location.
 */
final class Audioplayer_1589781658_928416620d_StreamInfo implements Runnable {
	final Audioplayer_1589781658_928416620d outer;

	final AudioItem item;

	Audioplayer_1589781658_928416620d_StreamInfo(Audioplayer_1589781658_928416620d audioplayer_1589781658_928416620d, AudioItem audioitem) {
		outer = audioplayer_1589781658_928416620d;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1589781658_928416620d.endInfoRequest(outer);
		// Unlike the callback, this runs removeInfoDialog before the fields are filled.
		Audioplayer_1589781658_928416620d.removeInfoDialog(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoUrl = item.location;
		Audioplayer_1589781658_928416620d.buildInfoText(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
