package com.dorlazo.mkiapp.music;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: each URL's CacheItem, with its file under one cache directory. Past its
 * capacity the least recently used entry is dropped and its file deleted, which deleteListener
 * hears of; status changes go to statusListener.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDelete(String keyFile, String filename, boolean result);
	}

	/** A map that holds nothing. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final String directory = StorageUtils.getAudioCacheDirectory();
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				if (size() <= capacity) {
					return false;
				}
				File file = new File(path(eldest.getValue()));
				DeleteListener listener = AudioCacheMap.this.deleteListener;
				if (eldest.getValue().fileName.length() > 0 && file.exists()) {
					boolean deleted = file.delete();
					if (listener != null) {
						listener.onDelete(eldest.getKey(), file.getPath(), deleted);
					}
				}
				return true;
			}
		};
	}

	private String path(CacheItem item) {
		return item.fileName.length() == 0 ? "" : directory + File.separator + item.fileName;
	}

	private CacheItem item(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	public String getDirectory() {
		return directory;
	}

	public synchronized boolean isTracked(String url) {
		return url != null && items.containsKey(url);
	}

	/** Tracked and downloaded. */
	public synchronized boolean isInCache(String url) {
		return isTracked(url) && items.get(url).downloaded;
	}

	/** The item of url, or CacheItem.empty() when it is not tracked. */
	public synchronized CacheItem getItem(String url) {
		CacheItem item = url == null ? null : items.get(url);
		return item == null ? CacheItem.empty() : item;
	}

	public synchronized CacheItem.Status getStatus(String url) {
		return getItem(url).status;
	}

	/** The full path of url's file, or "" when it has none. */
	public synchronized String getFilePath(String url) {
		return path(getItem(url));
	}

	/** Where url's file is written while it downloads, or "" when it has none. */
	public synchronized String getPartialPath(String url) {
		String path = getFilePath(url);
		return path.length() == 0 ? "" : path + ".part";
	}

	/** A file name for url, the same for the same URL: its hash, then its last path segment. */
	public String makeFileName(String url) {
		String last = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		return Integer.toHexString(url.hashCode()) + "_" + last;
	}

	public synchronized void setFileName(String url, String fileName) {
		item(url).fileName = fileName;
	}

	public synchronized void setDownloaded(String url, boolean downloaded) {
		item(url).downloaded = downloaded;
	}

	public void setStatus(String url, CacheItem.Status status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = item(url);
			changed = item.status != status;
			item.status = status;
		}
		StatusListener listener = statusListener;
		if (changed && listener != null) {
			listener.onStatusChange(url, status);
		}
	}

	public synchronized void setProgress(String url, int progress) {
		item(url).progress = progress;
	}

	public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
		setProgress(url, progress);
		setStatus(url, status);
	}

	/** Takes every entry of other, which wins over an entry of the same URL here. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	/** Writes the map to a file in the app's private files: one JSON line per URL. */
	public synchronized void write(Context context, String filename) throws IOException {
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(new JSONObject().put("url", entry.getKey()).put("fileName", item.fileName)
						.put("status", item.status.name()).put("progress", item.progress)
						.put("downloaded", item.downloaded).toString() + "\n");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads a map that write wrote; FileNotFoundException when there is none. */
	public static AudioCacheMap read(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				JSONObject json = new JSONObject(line);
				CacheItem item = map.item(json.getString("url"));
				item.fileName = json.getString("fileName");
				item.status = CacheItem.Status.valueOf(json.getString("status"));
				item.progress = json.getInt("progress");
				item.downloaded = json.getBoolean("downloaded");
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("unreadable cache file " + filename, e);
		}
		return map;
	}
}
