package com.dorlazo.mkiapp.music;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * First track info step, off the UI thread: turns an item's path into a TrackInfo that the second
 * step can read. An asset track is copied to the cache dir; a file or URL is used as it is. A
 * missing source reports onError(message, -1), an unreadable one onError(message, -3), and then
 * onTrackInfo(null). The callback runs on this thread.
 */
public class TrackInfoFetcher extends Thread {
	public interface TrackInfoCallback {
		void onTrackInfo(TrackInfo trackInfo);

		void onError(String message, int errorCode);
	}

	private final Context context;
	private final AudioItem item;
	private final TrackInfoCallback callback;
	private volatile boolean cancelled;

	public TrackInfoFetcher(Context context, AudioItem item, TrackInfoCallback callback) {
		this.context = context.getApplicationContext();
		this.item = item;
		this.callback = callback;
	}

	public void cancel() {
		cancelled = true;
		interrupt();
	}

	@Override
	public void run() {
		TrackInfo info = null;
		try {
			info = new TrackInfo(source(item.path));
		} catch (FileNotFoundException e) {
			if (!cancelled) {
				callback.onError(e.getMessage(), -1);
			}
		} catch (IOException e) {
			if (!cancelled) {
				callback.onError(e.getMessage(), -3);
			}
		}
		if (!cancelled) {
			callback.onTrackInfo(info);
		}
	}

	private String source(String path) throws IOException {
		if (path == null || path.length() == 0) {
			throw new FileNotFoundException("no source");
		}
		if (path.contains("://")) {
			return path;
		}
		if (path.startsWith("/")) {
			File file = new File(path);
			if (!file.exists()) {
				throw new FileNotFoundException(path);
			}
			if (!file.canRead()) {
				throw new IOException("can't read " + path);
			}
			return path;
		}
		File copy = new File(context.getCacheDir(), path.replace('/', '_'));
		try (InputStream in = context.getAssets().open(path); OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		return copy.getPath();
	}
}
