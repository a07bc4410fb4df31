/*
 * Robolectric tests run over every player screen in SCREENS. They check that the track list is
 * built by expansion and is then read back from the saved file, and that "Track info" shows the
 * readable tags or an error toast. start() sets the playlist, builds the activity and runs any
 * services it started through Host, so the list is filled before the test reads it. Track info is
 * requested through onContextItemSelected with a proxy MenuItem. The test then waits for either a
 * toast or a new, showing, non-progress alert dialog. Every controller is destroyed after the
 * test.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * Each class must be a PlayerActivity with a public no-argument constructor and an array
	 * resource named "<simple name>_titles".
	 */
	static final Class<?>[] SCREENS = {AudioPlayerActivity.class, Audioplayer_1591387243_786ec4f3d9.class,
			Audioplayer_1591387349_dd77c77a22.class, Audioplayer_1591387394_dcbb6b79bc.class,
			Audioplayer_1591387433_2d15adccb7.class, Audioplayer_1591387473_36a6fb68a6.class,
			Audioplayer_1591387706_9a557d0055.class, Audioplayer_1591387761_c7c9bdfd55.class};

	/** Destroyed after each test, so that no screen of an earlier test hears this one's broadcasts. */
	private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	@After
	public void tearDown() {
		for (ActivityController<?> controller : started) {
			controller.destroy();
		}
	}

	/** Starts a screen as Android does, after setting (or clearing) its service's playlist. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private PlayerActivity start(Class<?> screen, Playlist playlist) throws Exception {
		((PlayerActivity) screen.newInstance()).setPlaylist(playlist);
		// The raw Class cast lets buildActivity accept the wildcard type.
		ActivityController<?> controller = Robolectric.buildActivity((Class) screen).setup();
		started.add(controller);
		// Runs the service intents queued during setup, so the playlist work and its broadcasts
		// finish before returning.
		Host.runStartedServices();
		return (PlayerActivity) controller.get();
	}

	private static ListView list(PlayerActivity activity) {
		// The screen's list is the first child of the content view.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Long press "Track info" on a row, then waits for dialog 2 or a toast; dialog 2's text. */
	private static String trackInfo(PlayerActivity activity, final int position) throws Exception {
		// Cleared so that a toast counted afterwards comes from this request.
		ShadowToast.reset();
		// The dialog showing before the request, so that an earlier dialog is not taken for the
		// answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		activity.onContextItemSelected(trackInfoItem(position));
		Host.settle(() -> ShadowToast.shownToastCount() > 0 || dialog2(before) != null);
		// A toast wins even if a dialog appeared too, and gives null.
		if (ShadowToast.shownToastCount() > 0) {
			return null;
		}
		if (dialog2(before) != null) {
			return shadowOf(dialog2(before)).getMessage().toString();
		}
		throw new AssertionError("no track info");
	}

	/** The context menu's "Track info" on a row. */
	private static MenuItem trackInfoItem(final int position) {
		// Item id 1 selects "Track info". The menu info carries the row position, with a null
		// target view and id 0, and every other method returns null.
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(),
				new Class<?>[] {MenuItem.class}, (proxy, method, args) ->
						method.getName().equals("getItemId") ? 1
								: method.getName().equals("getMenuInfo")
								? new AdapterView.AdapterContextMenuInfo(null, position, 0) : null);
	}

	/** Dialog 2, when one other than before is showing. */
	private static AlertDialog dialog2(AlertDialog before) {
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so a showing progress dialog would otherwise count
		// as the answer.
		return latest != before && !(latest instanceof ProgressDialog) && latest.isShowing() ? latest : null;
	}

	private static String[] titles(PlayerActivity activity) {
		// If no such array exists, getIdentifier returns 0 and getStringArray then throws
		// Resources.NotFoundException.
		return activity.getResources().getStringArray(activity.getResources().getIdentifier(
				activity.getClass().getSimpleName() + "_titles", "array", activity.getPackageName()));
	}

	@Test
	public void everyScreenListsItsTracksExpandedThenFromTheSavedFile() throws Exception {
		for (Class<?> screen : SCREENS) {
			// With no playlist set and no saved file, the first start expands the titles and
			// writes the .playlist file.
			PlayerActivity first = start(screen, null);
			String[] titles = titles(first);
			assertEquals(screen.getSimpleName(), titles.length, list(first).getCount());
			assertEquals(titles[0], list(first).getItemAtPosition(0).toString());
			File saved = new File(first.getFilesDir(), screen.getSimpleName() + ".playlist");
			assertTrue(saved.exists());
			long written = saved.lastModified();
			// Backdates the file by 60000 ms. If the second start rewrote it, its modification
			// time would move off written - 60000.
			saved.setLastModified(written - 60000);

			PlayerActivity second = start(screen, null);
			assertEquals(titles.length, list(second).getCount());
			assertEquals(titles[titles.length - 1], list(second).getItemAtPosition(titles.length - 1).toString());
			assertEquals("loaded, not saved again", written - 60000, saved.lastModified());
		}
	}

	@Test
	public void trackInfoShowsTheTagsThatCanBeRead() throws Exception {
		for (Class<?> screen : SCREENS) {
			PlayerActivity activity = start(screen, null);
			String cached = new File(activity.getCacheDir(), "audio_silence1.wav").getPath();
			// The shadow returns these values only for this exact path in the cache directory.
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_GENRE, "Ambient");
			ShadowMediaMetadataRetriever.addMetadata(cached, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
			String text = trackInfo(activity, 0);
			String name = screen.getSimpleName();
			assertTrue(name + ": " + text, text.contains("Title: " + titles(activity)[0]));
			assertTrue(name + ": " + text, text.contains("Artist: Some Artist"));
			assertTrue(name + ": " + text, text.contains("Album: Some Album"));
			// Either the genre or the year has to appear, and the next assert takes any of three
			// ways of naming the first track.
			assertTrue(name + ": " + text, text.contains("Genre: Ambient") || text.contains("Year: 2020"));
			assertTrue(name + ": " + text, text.contains("Silent placeholder 1") || text.contains("audio/silence1.wav")
					|| text.contains("Track number: 1"));
		}
	}

	@Test
	public void trackInfoWithNoTagsLeavesThemBlank() throws Exception {
		for (Class<?> screen : SCREENS) {
			PlayerActivity activity = start(screen, null);
			// Track 0's lookup is still on its way (its answer waits on the main looper) when track 1 is asked for.
			activity.onContextItemSelected(trackInfoItem(0));
			ShadowLooper.idleMainLooper();
			// Waits up to five seconds, in 10 ms steps, until something is posted to the main
			// looper, meaning track 0's answer is queued.
			for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
				Thread.sleep(10);
			}
			String text = trackInfo(activity, 1);
			assertTrue(screen.getSimpleName() + ": " + text, text.contains("Title: " + titles(activity)[1]));
			// No metadata was added for track 1, so each label is followed directly by the line
			// break.
			assertTrue(text, text.contains("Artist: \n"));
			assertTrue(text, text.contains("Album: \n"));
		}
	}

	@Test
	public void trackInfoOnAMissingSourceShowsTheToastOnly() throws Exception {
		for (Class<?> screen : SCREENS) {
			Playlist playlist = new Playlist("missing", "Missing");
			// One track whose source path does not exist.
			playlist.tracks.add(new AudioItem("audio/missing.wav", "Gone", "none", "audio", 1));
			PlayerActivity activity = start(screen, playlist);
			// null means the toast came first.
			assertNull(trackInfo(activity, 0));
			assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Either no alert dialog was ever shown, or the latest is only a progress dialog.
			assertTrue(String.valueOf(latest), latest == null || latest instanceof ProgressDialog);
		}
	}

	@Test
	public void trackInfoLookupKeepsOnlyMissingAndUnreadableMessages() throws Exception {
		PlayerActivity activity = start(AudioPlayerActivity.class, null);
		AudioItem item = new AudioItem("audio/silence1.wav", "t", "d", "audio", 1);
		AudioPlayerTrackInfoCallback callback = new AudioPlayerTrackInfoCallback((AudioPlayerActivity) activity, item);
		// Traced: code -2 leaves the error null; -1 stores "missing"; -3 replaces it with
		// "unreadable"; -4 leaves "unreadable" in place.
		callback.onError("other", -2);
		assertNull(activity.trackInfoError);
		callback.onError("missing", -1);
		assertEquals("missing", activity.trackInfoError);
		callback.onError("unreadable", -3);
		assertEquals("unreadable", activity.trackInfoError);
		callback.onError("other", -4);
		assertEquals("unreadable", activity.trackInfoError);
	}
}
