package com.dorlazo.mkiapp.music;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its name, its tracks, and the metadata that the playlist services carry
 * from a playlist to its expansion.
 */
public class Playlist {
	public final String id;
	public final String name;
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public String title;
	public String subtitle;
	public String description;
	public String genre;
	public String author;
	public String artist;
	public String album;
	public String artwork;
	public String coverArt;
	public String imageUrl;
	public String category;
	public String folderPath;
	public String extension;
	public String displayName;
	public String mimeType;
	public String version;
	public String created;
	public String timeZoneId;
	public long loadCutoffTimestamp;
	public boolean isTest;
	public boolean isDebug;

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** The metadata fields: every public instance field but id, name and tracks. */
	private static List<Field> metadataFields() {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : Playlist.class.getFields()) {
			if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Reads and writes one playlist file in the app's private files: a header line (JSON: written
	 * time, id, name, metadata), then one JSON line per track.
	 */
	public static class PlaylistFile {
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a read. */
		public volatile LoaderState state = LoaderState.PENDING;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, another IOException when it
		 * can't be read. A cancel leaves no playlist.
		 */
		public void read(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			state = LoaderState.RUNNING;
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
				JSONObject header = new JSONObject(reader.readLine());
				Playlist read = new Playlist(header.getString("id"), header.optString("name", null));
				for (Field field : metadataFields()) {
					if (header.has(field.getName())) {
						Object value = header.get(field.getName());
						field.set(read, field.getType() == long.class ? ((Number) value).longValue() : value);
					}
				}
				String line;
				while ((line = reader.readLine()) != null) {
					if (isCancelled()) {
						return;
					}
					JSONObject track = new JSONObject(line);
					read.tracks.add(new AudioItem(track.getString("path"), track.optString("title"),
							track.optString("description"), track.optString("trackType"),
							track.getInt("trackNumber")));
				}
				if (isCancelled()) {
					return;
				}
				timestamp = header.getLong("timestamp");
				playlist = read;
				state = LoaderState.DONE;
			} catch (JSONException | NullPointerException | IllegalAccessException
					| IllegalArgumentException | ClassCastException e) {
				state = LoaderState.FAILED;
				throw new IOException("unreadable playlist file " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		public void write(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			try (Writer writer = new OutputStreamWriter(
					context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
				timestamp = System.currentTimeMillis();
				JSONObject header = new JSONObject();
				header.put("timestamp", timestamp).put("id", playlist.id).put("name", playlist.name);
				for (Field field : metadataFields()) {
					header.put(field.getName(), field.get(playlist));
				}
				writer.write(header.toString() + "\n");
				for (AudioItem item : playlist.tracks) {
					writer.write(new JSONObject().put("path", item.path).put("title", item.title)
							.put("description", item.description).put("trackType", item.trackType)
							.put("trackNumber", item.trackNumber).toString() + "\n");
				}
				state = LoaderState.DONE;
			} catch (JSONException | IllegalAccessException e) {
				state = LoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		/** The playlist that the last read gave, or null. */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}
	}

	/**
	 * Builds a playlist's expansion: the metadata copied onto it, one track per entry of the
	 * string arrays. Extending Playlist keeps the metadata fields in one place.
	 */
	public static class PlaylistExpander extends Playlist {
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

		public PlaylistExpander(String id, String name) {
			super(id, name);
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			if (isPending()) {
				state = PlaylistFile.LoaderState.RUNNING;
			}
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], i + 1));
			}
			return this;
		}

		/** The expanded playlist, or null once cancelled. */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = PlaylistFile.LoaderState.DONE;
			return this;
		}

		public void cancel() {
			state = PlaylistFile.LoaderState.CANCELLED;
		}

		public boolean isPending() {
			return state == PlaylistFile.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}
	}
}
