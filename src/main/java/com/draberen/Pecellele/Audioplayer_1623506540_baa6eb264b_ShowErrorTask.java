/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; the player
 * serves as the toast's Context.
 */
package com.draberen.Pecellele;

import android.widget.Toast;

final class Audioplayer_1623506540_baa6eb264b_ShowErrorTask

		implements Runnable {

	final Audioplayer_1623506540_baa6eb264b outer;

	Audioplayer_1623506540_baa6eb264b_ShowErrorTask(Audioplayer_1623506540_baa6eb264b player) {
		super();
		outer = player;
	}

	@Override
	public final void run() {

		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
