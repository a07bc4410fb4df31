/*
 * Runs as a foreground intent service that records one finished download in a saved audio cache
 * file. Each request carries the cache file name, the URL key and the downloaded file's path. The
 * service takes the map registered for that file if there is one; otherwise it reads the file, or
 * starts an empty map when the file is missing. It then marks the key downloaded, rewrites the
 * file and broadcasts SAVED or ERROR.
 */
package com.dorlazo.mkiapp.music;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks KEY downloaded at PATH in the audio cache file AUDIO_CACHE_FILENAME and saves that file;
 * answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The notification is raised in onCreate, which runs before any intent is handled.
		AudioCacheSaver.showForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheSaver.EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(AudioCacheSaver.EXTRA + "KEY");
		String path = intent.getStringExtra(AudioCacheSaver.EXTRA + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					// A map read here is not registered with AudioCacheService; it lives only for
					// this request and is written back below.
					cache = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			// Only the last path segment is stored, because the map joins file names to its own
			// cache directory; for example, /x/y/a.mp3 stores a.mp3.
			cache.setFileName(key, new File(path).getName());
			cache.setDownloaded(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			cache.write(this, filename);
			result = "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		// The reply is sent on success and on failure, with every request extra copied into it.
		AudioCacheSaver.reply(this, "com.example.mkiapp.music.AudioCacheUpdater.broadcast.", result, intent);
	}
}
