/*
 * When run, removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387433_2d15adccb7_ErrorRunnable implements Runnable {

	final Audioplayer_1591387433_2d15adccb7 owner;

	Audioplayer_1591387433_2d15adccb7_ErrorRunnable(Audioplayer_1591387433_2d15adccb7 outer) {
		this.owner = outer;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
