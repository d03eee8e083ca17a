/*
 * Fills the player's details fields from the item alone, leaving artist, album, genre and comment
 * empty. It then composes the details text and shows dialog 2, with no lookup result needed.
 */
package com.draberen.Pecellele;

final class Audioplayer_1623506540_baa6eb264b_ShowDetailsTask

		implements Runnable {

	final Audioplayer_1623506540_baa6eb264b outer;
	final AudioItem item;

	Audioplayer_1623506540_baa6eb264b_ShowDetailsTask(Audioplayer_1623506540_baa6eb264b player, AudioItem audioItem) {
		super();
		outer = player;
		item = audioItem;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Audioplayer_1623506540_baa6eb264b.endDetailsLookup(outer);
		// Here removeDetailsDialog runs before the fields are set, unlike in the details callback.
		Audioplayer_1623506540_baa6eb264b.removeDetailsDialog(outer);
		// Title and location are the only values taken from the item.
		outer.detailsTitle = item.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsComment = "";
		outer.detailsLocation = item.location;
		Audioplayer_1623506540_baa6eb264b.composeDetailsText(outer);
		outer.showingDetails = true;
		outer.showDialog(2);

	}

}
