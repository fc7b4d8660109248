/*
 * Receives track info for one item and shows it in the activity's dialog 2, taking artist, album
 * and year from the TrackInfo and the title and location from the item.
 */
package com.prinemex.malope;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1589781658_896eab9651_TrackInfoListener
	implements TrackInfoListener
{

	Audioplayer_1589781658_896eab9651_TrackInfoListener(Audioplayer_1589781658_896eab9651 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	/**
	 * @see com.prinemex.malope.TrackInfoListener#infoListenerEvent(com.prinemex.malope.TrackInfo)
	 */
	@Override
	public final void infoListenerEvent(TrackInfo info)
	{
		// Dialog 3 is closed and the request ended first, whether or not any info arrived.
		this.outer.removeDialog(3);
		Audioplayer_1589781658_896eab9651.endInfoRequest(this.outer);
		this.outer.infoTitle = this.item.title;
		// A null TrackInfo still shows the dialog, with artist, album and year left blank.
		if (info != null)
		{
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoYear = info.year;
		}
		else
		{
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoYear = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		Audioplayer_1589781658_896eab9651.buildInfoText(this.outer);
		this.outer.infoDialogRequested = true;
		// The old info dialog is removed just before showDialog(2), so the dialog is shown again
		// with the newly built text.
		Audioplayer_1589781658_896eab9651.removeInfoDialog(this.outer);
		this.outer.showDialog(2);
	}
	
	private final Audioplayer_1589781658_896eab9651 outer;
	private final AudioItem item;
}
