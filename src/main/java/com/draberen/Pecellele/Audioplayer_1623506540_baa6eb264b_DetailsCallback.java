/*
 * Takes the track details for one audio item and fills the player's details fields from them,
 * using empty artist, album and genre when details is null. It then composes the details text,
 * removes dialog 3 and shows dialog 2.
 */
package com.draberen.Pecellele;

final class Audioplayer_1623506540_baa6eb264b_DetailsCallback

		implements DetailsListener {

	final Audioplayer_1623506540_baa6eb264b outer;
	final AudioItem item;

	Audioplayer_1623506540_baa6eb264b_DetailsCallback(Audioplayer_1623506540_baa6eb264b player, AudioItem audioItem) {
		super();
		outer = player;
		item = audioItem;
	}

	@Override
	public final void onDetails(TrackDetails details) {

		outer.removeDialog(3);
		Audioplayer_1623506540_baa6eb264b.endDetailsLookup(outer);
		outer.detailsTitle = item.title;
		if (details != null) {
			outer.detailsArtist = details.artist;
			outer.detailsAlbum = details.album;
			outer.detailsGenre = details.genre;
		} else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsGenre = "";
		}
		// The comment is always cleared, and the location always comes from the item, never from
		// details.
		outer.detailsComment = "";
		outer.detailsLocation = item.location;
		Audioplayer_1623506540_baa6eb264b.composeDetailsText(outer);
		outer.showingDetails = true;
		Audioplayer_1623506540_baa6eb264b.removeDetailsDialog(outer);
		outer.showDialog(2);
	}

}
