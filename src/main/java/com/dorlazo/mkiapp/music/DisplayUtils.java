/*
 * Reads screen facts from the context's current resources. The results therefore follow rotation,
 * and the width in pixels changes when the orientation does.
 */
package com.dorlazo.mkiapp.music;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that layout code needs.
 */
public final class DisplayUtils {
	private DisplayUtils() {
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
