/*
 * Runnable that closes the activity's dialog with id 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387394_dcbb6b79bc_ErrorRunnable implements Runnable {
	final Audioplayer_1591387394_dcbb6b79bc activity;
	Audioplayer_1591387394_dcbb6b79bc_ErrorRunnable(Audioplayer_1591387394_dcbb6b79bc outer) {
		activity = outer;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
