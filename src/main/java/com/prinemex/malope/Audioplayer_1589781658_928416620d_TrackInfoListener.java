/*
 * Callback that closes dialog 3, ends the info request, fills the outer object's info fields from
 * the item and any returned track info, builds the info text and then shows dialog 2.
 * removeInfoDialog runs only after the fields are filled, just before dialog 2 opens. The comment
 * field is always cleared.
 */
package com.prinemex.malope;

final class Audioplayer_1589781658_928416620d_TrackInfoListener implements TrackInfoListener {
	final Audioplayer_1589781658_928416620d outer;

	final AudioItem item;

	Audioplayer_1589781658_928416620d_TrackInfoListener(Audioplayer_1589781658_928416620d audioplayer_1589781658_928416620d, AudioItem audioitem) {
		outer = audioplayer_1589781658_928416620d;
		item = audioitem;
	}

	@Override
	public final void infoListenerEvent(TrackInfo info) {
		outer.removeDialog(3);
		Audioplayer_1589781658_928416620d.endInfoRequest(outer);
		outer.infoTitle = item.title;
		// With no track info, the dialog still opens, showing the item's title and location with blank
		// artist, album and genre.
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoGenre = info.genre;
		} else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoUrl = item.location;
		Audioplayer_1589781658_928416620d.buildInfoText(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1589781658_928416620d.removeInfoDialog(outer);
		outer.showDialog(2);
	}
}
