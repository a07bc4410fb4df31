/*
 * Declares the operations a bound client uses on the audio cache. Every call except
 * getCacheDirectory is keyed by the source URL. Status updates use the values of CacheItem.Status,
 * and getCacheItem returns the cache's record for a URL.
 */
package com.dorlazo.mkiapp.music;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface CacheControl {
	String getFilePath(String fromUri);

	String getPartialPath(String fromUri);

	boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent intent);

	boolean download(String fromUrl);

	void setStatus(String fromUrl, CacheItem.Status status);

	void setProgressAndStatus(String fromUrl, int progress, CacheItem.Status status);

	void setProgress(String fromUrl, int progress);

	CacheItem getCacheItem(String fromUrl);

	void cancelDownload(String fromUrl);

	void setPinned(String fromUrl, boolean pinned);

	boolean isInCache(String fromUrl);

	boolean isTracked(String fromUrl);

	String getCacheDirectory();
}
