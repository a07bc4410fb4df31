/*
 * Robolectric tests of the playlist services' intent protocol. For each service, actions are
 * "<prefix>action.X", broadcasts are "<prefix>broadcast.X" sent through LocalBroadcastManager, and
 * extras are "<extras prefix>X". Intents go through app.startService and then
 * Host.runStartedServices, which runs them in turn and idles the main looper so the broadcasts
 * reach the receivers added by listen. Each service's shared current playlist and status are read
 * and written by reflection, trying several method names in order. The later tests use
 * PlaylistManager alone for each load or expand outcome, cancellation, and cancelled reading and
 * expansion in Playlist's helpers.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistServicesTest {
	/** Each service: class, action and broadcast prefix, extras prefix. */
	static final String[][] SERVICES = {
			{"PlaylistManager", "com.dorlazo.mkiapp.music.Audioplayer_1591387761_c7c9bdfd55.PlaylistManager.", "com.dorlazo.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387144_7dbf0b729d_PlaylistManager", "com.dorlazo.mkiapp.music.Audioplayer_1591387144_7dbf0b729d.PlaylistManager.", "com.dorlazo.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387243_786ec4f3d9_PlaylistManager", "com.example.mkiapp.music.Audioplayer_1591387243_786ec4f3d9.PlaylistManager.", "com.example.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387349_dd77c77a22_PlaylistManager", "com.example.mkiapp.music.Audioplayer_1591387349_dd77c77a22.PlaylistManager.", "com.example.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387394_dcbb6b79bc_PlaylistManager", "com.sampledev.mkiapp.music.Audioplayer_1591387394_dcbb6b79bc.PlaylistManager.", "com.sampledev.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387433_2d15adccb7_PlaylistManager", "com.example.mkiapp.music.Audioplayer_1591387433_2d15adccb7.PlaylistManager.", "com.example.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387473_36a6fb68a6_PlaylistManager", "com.dorlazo.mkiapp.music.Audioplayer_1591387473_36a6fb68a6.PlaylistManager.", "com.dorlazo.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387706_9a557d0055_PlaylistManager", "com.exampledev.mkiapp.music.Audioplayer_1591387706_9a557d0055.PlaylistManager.", "com.exampledev.mkiapp.music.PlaylistManager.extra."},
			{"Audioplayer_1591387815_0143e5acbf_PlaylistManager", "com.sampleartist.mkiapp.music.Audioplayer_1591387815_0143e5acbf.PlaylistManager.", "com.sampleartist.mkiapp.music.PlaylistManager.extra."},
	};
	/**
	 * The first row's prefixes, which belong to PlaylistManager.
	 */
	private static final String P = SERVICES[0][1];
	private static final String E = SERVICES[0][2];

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Broadcasts in the order they arrive, across every prefix that has been listened to.
	 */
	private final List<Intent> received = new ArrayList<Intent>();

	/**
	 * Each call adds a new receiver and none is removed, so listening twice to one prefix records
	 * each broadcast twice.
	 */
	private void listen(String prefix) {
		IntentFilter filter = new IntentFilter();
		// Every category of an intent must be in the filter for a match, so this lets broadcasts
		// that carry CATEGORY_DEFAULT through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent last(String prefix, String name) {
		// Throws IndexOutOfBoundsException when nothing has been received.
		Intent intent = received.get(received.size() - 1);
		assertEquals(prefix + "broadcast." + name, intent.getAction());
		return intent;
	}

	private static Class<?> service(String name) throws Exception {
		return Class.forName("com.dorlazo.mkiapp.music." + name);
	}

	/**
	 * Tries the names in order. The first declared method with a matching name is invoked
	 * statically, whatever its parameters. type only decides whether arg is passed, and when no
	 * name matches the first name is reported.
	 */
	private static Object call(Class<?> cls, String[] names, Class<?> type, Object arg) throws Exception {
		for (String name : names) {
			for (Method method : cls.getDeclaredMethods()) {
				if (method.getName().equals(name)) {
					method.setAccessible(true);
					return type == null ? method.invoke(null) : method.invoke(null, arg);
				}
			}
		}
		throw new NoSuchMethodException(names[0]);
	}

	static void setCurrent(Class<?> cls, Playlist playlist) throws Exception {
		call(cls, new String[] {"setCurrentPlaylist", "setLoadedPlaylist"}, Playlist.class, playlist);
	}

	static Playlist current(Class<?> cls) throws Exception {
		return (Playlist) call(cls, new String[] {"getCurrentPlaylist", "getLoadedPlaylist"}, null, null);
	}

	private void run(Intent intent) {
		app.startService(intent);
		Host.runStartedServices();
	}

	/**
	 * Every service is fed AudioPlayerActivity's arrays. SAVE_AFTER_EXPANDING makes the expansion
	 * also write the file, so PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
	 */
	private Intent expand(Class<?> cls, String prefix, String extras, String filename) {
		return new Intent(prefix + "action.EXPAND", null, app, cls)
				.putExtra(extras + "FILES_RES_ID", R.array.AudioPlayerActivity_files)
				.putExtra(extras + "TITLES_RES_ID", R.array.AudioPlayerActivity_titles)
				.putExtra(extras + "DESCRIPTIONS_RES_ID", R.array.AudioPlayerActivity_descriptions)
				.putExtra(extras + "TRACK_TYPES_RES_ID", R.array.AudioPlayerActivity_track_types)
				.putExtra(extras + "FILENAME", filename)
				.putExtra(extras + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * Sets each public non-final String field to "m-" plus the field name, so that metadata
	 * carried through a save and load can be recognised. The long and boolean fields get 42 and
	 * true.
	 */
	private static Playlist withMetadata() throws Exception {
		Playlist playlist = new Playlist("pl-1", "First playlist");
		for (Field field : Playlist.class.getFields()) {
			if (field.getType() == String.class && !java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
				field.set(playlist, "m-" + field.getName());
			}
		}
		playlist.loadCutoffTimestamp = 42L;
		playlist.isTest = true;
		return playlist;
	}

	/** Each service's own lines: EXPAND with save, then LOAD of the saved file, by its own names. */
	@Test
	public void everyServiceExpandsSavesAndLoadsItsPlaylist() throws Exception {
		String[] titles = app.getResources().getStringArray(R.array.AudioPlayerActivity_titles);
		for (String[] s : SERVICES) {
			Class<?> cls = service(s[0]);
			// Cleared per service, so that index 0 is the first broadcast of this service's
			// expansion.
			received.clear();
			listen(s[1]);
			Playlist source = withMetadata();
			setCurrent(cls, source);
			run(expand(cls, s[1], s[2], s[0] + ".playlist"));
			assertEquals(s[0], s[1] + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
			assertEquals(s[0], "pl-1", received.get(0).getStringExtra(s[2] + "PLAYLIST_ID"));
			// Must be the last broadcast of the run.
			last(s[1], "PLAYLIST_SAVED");
			Playlist expanded = current(cls);

			// Cleared so that the playlist checked after the load can only have come from the
			// file.
			setCurrent(cls, null);
			Intent load = (Intent) cls.getDeclaredMethod("createLoadIntent", Context.class, String.class)
					.invoke(null, app, s[0] + ".playlist");
			run(load);
			assertEquals(s[0], "pl-1", last(s[1], "PLAYLIST_LOADED").getStringExtra(s[2] + "PLAYLIST_ID"));
			Playlist loaded = current(cls);
			assertEquals(s[0], "First playlist", loaded.name);
			assertEquals(s[0], titles.length, loaded.tracks.size());
			assertEquals(s[0], titles[1], loaded.tracks.get(1).title);
			// Track numbers are one-based: index 1 holds track 2.
			assertEquals(s[0], 2, loaded.tracks.get(1).trackNumber);
			assertEquals("audio/silence2.wav", loaded.tracks.get(1).path);
			// Counts fields that came through equal to the seeded value, leaving out long and
			// boolean fields. The assert below also passes when isTest survived.
			int carried = 0;
			for (Field field : Playlist.class.getFields()) {
				if (!java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
					assertEquals(s[0] + " " + field.getName(), field.get(expanded), field.get(loaded));
					if (field.get(loaded) != null && field.get(loaded).equals(field.get(source))
							&& field.getType() != boolean.class && field.getType() != long.class) {
						carried++;
					}
				}
			}
			assertTrue(s[0] + " carries its metadata", carried > 0 || loaded.isTest);
			// The status method gets the application as its argument. A successful load must leave
			// the status FRESH.
			Object status = call(cls, new String[] {"readStatus", "getStatus"}, android.content.ContextWrapper.class, app);
			assertEquals(s[0], PlaylistStatus.FRESH, status);
		}
	}

	/**
	 * Listens first, so that the LOAD reply is recorded, and returns the last broadcast received.
	 */
	private Intent loadResult(String filename, long maxAge) {
		listen(P);
		run(new Intent(P + "action.LOAD", null, app, PlaylistManager.class)
				.putExtra(E + "FILENAME", filename).putExtra(E + "MAX_AGE_MILLISECS", maxAge));
		return received.get(received.size() - 1);
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		// UNKNOWN before any load has run.
		assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.getStatus(app));
		Intent reply = loadResult("missing.playlist", 0L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals("NOT_FOUND", reply.getStringExtra(E + "STATUS"));
		assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(app));
		assertFalse(PlaylistManager.isLoadingOrExpanding(app));
	}

	@Test
	public void loadOfAnOldFileIsStale() throws Exception {
		PlaylistManager.setCurrentPlaylist(new Playlist("old", "Old"));
		listen(P);
		run(new Intent(P + "action.SAVE", null, app, PlaylistManager.class).putExtra(E + "FILENAME", "old.playlist"));
		assertEquals(P + "broadcast.PLAYLIST_SAVED", received.get(0).getAction());
		// The file is at least 20 ms old when loaded with a 5 ms maximum age, so it is judged
		// stale.
		Thread.sleep(20);
		Intent reply = loadResult("old.playlist", 5L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals("STALE", reply.getStringExtra(E + "STATUS"));
	}

	@Test
	public void loadOfAnUnreadableFileIsAnError() throws Exception {
		try (FileOutputStream out = app.openFileOutput("bad.playlist", Context.MODE_PRIVATE)) {
			// Bytes that do not form a playlist file.
			out.write("not a playlist".getBytes("UTF-8"));
		}
		Intent reply = loadResult("bad.playlist", 0L);
		assertEquals(P + "broadcast.PLAYLIST_NOT_LOADED", reply.getAction());
		assertEquals("ERROR_LOADING", reply.getStringExtra(E + "STATUS"));
	}

	@Test
	public void loadWithAnEmptyFilenameIsAnError() {
		// An empty filename gives an ERROR broadcast rather than PLAYLIST_NOT_LOADED, with status
		// ERROR_LOADING.
		Intent reply = loadResult("", 0L);
		assertEquals(P + "broadcast.ERROR", reply.getAction());
		assertEquals("ERROR_LOADING", reply.getStringExtra(E + "STATUS"));
	}

	@Test
	public void expandWithNoCurrentPlaylistIsAnError() {
		PlaylistManager.setCurrentPlaylist(null);
		listen(P);
		run(expand(PlaylistManager.class, P, E, "x.playlist"));
		Intent reply = last(P, "ERROR");
		assertEquals("ERROR_EXPANDING", reply.getStringExtra(E + "STATUS"));
		// With no playlist there is no id to report.
		assertFalse(reply.hasExtra(E + "PLAYLIST_ID"));
		assertFalse(PlaylistManager.isExpanding(app));
	}

	@Test
	public void cancelStopsTheLoadThatIsQueued() {
		listen(P);
		// Created with a LOAD intent that is not handled yet.
		IntentServiceController<PlaylistManager> controller = Robolectric.buildIntentService(
				PlaylistManager.class, PlaylistManager.createLoadIntent(app, "any.playlist")).create();
		// CANCEL goes through onStartCommand before the LOAD is handled, so the load starts
		// already cancelled.
		controller.get().onStartCommand(new Intent(P + "action.CANCEL", null, app, PlaylistManager.class), 0, 1);
		controller.handleIntent();
		// Delivers the local broadcast to the receiver.
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		Intent reply = last(P, "ERROR");
		assertEquals("CANCELLED_LOADING", reply.getStringExtra(E + "STATUS"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelledReadAndExpansionLeaveNoPlaylist() throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(new Playlist("c", "C"));
		file.write(app, "c.playlist");
		Playlist.PlaylistFile reader = new Playlist.PlaylistFile();
		// The reader is marked cancelled before it reads, so createPlaylist yields null even
		// though the file is valid.
		reader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		reader.read(app, "c.playlist");
		assertNull(reader.createPlaylist(app));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("c", "C");
		// A cancelled expander builds null even after tracks are added. An uncancelled one with no
		// tracks still builds a playlist.
		expander.cancel();
		assertNull(expander.addTracks(new String[] {"a"}, new String[] {"t"}, new String[] {"d"}, new String[] {"x"}).build());
		assertNotNull(new Playlist.PlaylistExpander("c", "C").build());
	}
}
