/*
 * Passes a resolved track for one item to the player's playTrack; on a resolve error it keeps the
 * message only for error codes -3 and -1.
 */
package com.draberen.Pecellele;

final class Audioplayer_1623506540_baa6eb264b_TrackResolveListener

		implements TrackResolver.ResolveListener {

	final Audioplayer_1623506540_baa6eb264b outer;
	final AudioItem item;

	Audioplayer_1623506540_baa6eb264b_TrackResolveListener(Audioplayer_1623506540_baa6eb264b player, AudioItem audioItem) {
		super();
		outer = player;
		item = audioItem;
	}
		
	@Override
	public final void onResolved(TrackInfo trackInfo) {

		Audioplayer_1623506540_baa6eb264b.playTrack(outer, item, trackInfo);
	}
	
	@Override
	public final void onError(String message, int error) {

		// Other codes leave resolveErrorMessage unchanged, so any earlier message stays.
		if (error == -3 || error == -1) {
			outer.resolveErrorMessage = message;
		}
	}

}
