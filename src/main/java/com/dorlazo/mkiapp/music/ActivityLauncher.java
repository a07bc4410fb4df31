/*
 * Starts another screen from the given activity by passing the intent straight to startActivity.
 */
package com.dorlazo.mkiapp.music;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the app's screens.
 */
public final class ActivityLauncher {
	private ActivityLauncher() {
	}

	public static void start(Activity from, Intent intent) {
		from.startActivity(intent);
	}
}
