package com.dorlazo.mkiapp.music;

/**
 * The app's feature switches.
 */
public final class FeatureFlags {
	/** Photos may be set as the wallpaper. */
	static final boolean WALLPAPER_DISABLED = false;

	private FeatureFlags() {
	}

	public static boolean isWallpaperDisabled() {
		return WALLPAPER_DISABLED;
	}
}
