/*
 * Runnable that shows the info dialog built only from the item. It closes dialog 3, ends the
 * activity's info request, removes the old info dialog, blanks artist, album, year and comment,
 * takes the title and location from the item, builds the info text and shows dialog 2.
 */
package com.prinemex.malope;

@SuppressWarnings("synthetic-access")
final class Audioplayer_1589781658_896eab9651_StreamInfo
	implements Runnable
{

	Audioplayer_1589781658_896eab9651_StreamInfo(Audioplayer_1589781658_896eab9651 activity, AudioItem audioItem)
	{
		super();
		this.outer = activity;
		this.item = audioItem;
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1589781658_896eab9651.endInfoRequest(this.outer);
		Audioplayer_1589781658_896eab9651.removeInfoDialog(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoYear = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = this.item.location;
		Audioplayer_1589781658_896eab9651.buildInfoText(this.outer);
		this.outer.infoDialogRequested = true;
		this.outer.showDialog(2);
	}
	
	private final Audioplayer_1589781658_896eab9651 outer;
	private final AudioItem item;
}
