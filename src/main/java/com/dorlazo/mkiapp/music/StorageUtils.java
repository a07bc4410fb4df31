package com.dorlazo.mkiapp.music;

import android.os.Environment;

import java.io.File;

/**
 * The shared storage that the audio cache keeps its files on.
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's audio cache directory on shared storage. */
	static String getAudioCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + R.class.getPackage().getName() + "/cache/audio").getPath();
	}
}
