/*
 * Reads a track's artist, album, genre and year tags with MediaMetadataRetriever. load starts a
 * Loader thread that calls read off the UI thread, then posts the result to the main looper, so
 * the MetadataCallback runs on the UI thread. cancel only sets a flag that the posted runnable
 * checks: the read itself still runs to its end, but a cancelled loader never calls back.
 */
package com.dorlazo.mkiapp.music;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * A track's tags, read by the second track info step with MediaMetadataRetriever.
 */
public class TrackMetadata {
	public String artist;
	public String album;
	public String genre;
	public String year;

	/** Reads the tags of info's source off the UI thread and answers on the UI thread. */
	static Loader load(TrackInfo info, MetadataCallback callback) {
		Loader loader = new Loader(info, callback);
		loader.start();
		return loader;
	}

	/** Null when nothing can be read. */
	static TrackMetadata read(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A source holding "://" is treated as a URL and given an empty header map, and any
			// other source as a local path, the same split that TrackInfoFetcher uses.
			if (path.contains("://")) {
				retriever.setDataSource(path, new HashMap<String, String>());
			} else {
				retriever.setDataSource(path);
			}
			TrackMetadata metadata = new TrackMetadata();
			metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// A source with none of the four tags counts as unreadable, so callers see null for
			// both "no tags" and "failed".
			if (metadata.artist == null && metadata.album == null && metadata.genre == null
					&& metadata.year == null) {
				return null;
			}
			return metadata;
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing more to free
			}
		}
	}

	static final class Loader extends Thread {
		private final TrackInfo info;
		private final MetadataCallback callback;
		private volatile boolean cancelled;

		Loader(TrackInfo info, MetadataCallback callback) {
			this.info = info;
			this.callback = callback;
		}

		void cancel() {
			cancelled = true;
		}

		@Override
		public void run() {
			final TrackMetadata metadata = read(info.path);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// The flag is read on the UI thread, so a cancel made before the post runs
					// suppresses the callback.
					if (!cancelled) {
						callback.onMetadata(metadata);
					}
				}
			});
		}
	}
}
