package com.dorlazo.mkiapp.music;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

/**
 * Ways to set a wallpaper besides setting the stream directly.
 */
public final class WallpaperSupport {
	private WallpaperSupport() {
	}

	/** The ACTION_ATTACH_DATA chooser came with API 9. */
	public static boolean isChooserSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	/** The system's wallpaper picker, ACTION_SET_WALLPAPER, is there on every level. */
	public static boolean hasFallbackHandler() {
		return true;
	}

	public static void openFallbackHandler(Activity activity) {
		try {
			activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER),
					activity.getString(R.string.set_as_chooser_title)));
		} catch (ActivityNotFoundException e) {
			// no picker on this device
		}
	}
}
