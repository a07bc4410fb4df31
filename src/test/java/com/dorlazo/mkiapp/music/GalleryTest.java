/*
 * Tests the gallery activity with Robolectric: a grid of photo thumbnails, tapping through to a
 * detail screen, and the context-menu actions for sharing and wallpaper export. start() builds the
 * activity and waits through Host.settle until every visible cell has a thumbnail drawable. Menu
 * actions are driven by calling onContextItemSelected directly with proxy MenuItems, whose group
 * id picks the action and whose item id picks the photo. A nested subclass blanks one photo entry
 * in its resources. A small provider registered under the authority "media" accepts the file-path
 * insert made by the wallpaper export.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * Asset folder of the photos. It is used both to open the assets for byte comparison and to
	 * build the expected provider URI.
	 */
	private static final String PHOTOS = "Gallery226897/gallery_9/";

	/**
	 * Returns once the thumbnails are loaded, or after settle's five-second limit. settle does not
	 * fail on timeout, so a slow grid shows up in the test's own asserts.
	 */
	private static Gallery226897 start() throws Exception {
		Gallery226897 gallery = Robolectric.buildActivity(Gallery226897.class).setup().get();
		RecyclerView grid = gallery.findViewById(R.id.recycler);
		Host.settle(() -> thumbnailsLoaded(grid));
		return gallery;
	}

	/**
	 * True only when there is at least one child and every child's thumbnail has a drawable. An
	 * empty grid gives false, so settle keeps waiting while no cells have been laid out.
	 */
	private static boolean thumbnailsLoaded(RecyclerView grid) {
		for (int i = 0; i < grid.getChildCount(); i++) {
			if (((ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail)).getDrawable() == null) {
				return false;
			}
		}
		return grid.getChildCount() > 0;
	}

	/**
	 * getItemId answers with position and getGroupId with group; every other method returns null.
	 * A MenuItem method with a primitive return type would therefore throw NullPointerException on
	 * unboxing, so only code paths that ask for these two ids can use it.
	 */
	private static MenuItem menuItem(final int group, final int position) {
		return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(proxy, method, args) -> method.getName().equals("getItemId") ? position
						: method.getName().equals("getGroupId") ? group : null);
	}

	/**
	 * Reads the stream to its end and then closes it. read returns at least one byte or -1 for a
	 * non-empty buffer, so the > 0 test ends the loop only at end of stream.
	 */
	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Folder under the public Pictures directory where the wallpaper export writes its file.
	 */
	private static File exportDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"أغاني الراي شابة نبيلة");
	}

	@Test
	public void gridShowsOneCellPerPhotoWithItsThumbnail() throws Exception {
		RecyclerView grid = start().findViewById(R.id.recycler);
		// Four photos, all small enough to fit on screen, so the adapter count and the laid-out
		// child count agree.
		assertEquals(4, grid.getAdapter().getItemCount());
		assertEquals(4, grid.getChildCount());
		assertTrue(thumbnailsLoaded(grid));
	}

	@Test
	public void tapOpensTheDetailScreenOnThatPhoto() throws Exception {
		Gallery226897 gallery = start();
		RecyclerView grid = gallery.findViewById(R.id.recycler);
		// Taps the second cell. The started intent must carry index 1, and the detail screen built
		// from that same intent must show that photo, identified by its view tag.
		grid.getChildAt(1).performClick();
		Intent opened = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery226897_Content.class.getName(), opened.getComponent().getClassName());
		assertEquals(1, opened.getIntExtra("index_position", -1));
		Gallery226897_Content content = Robolectric.buildActivity(Gallery226897_Content.class, opened).setup().get();
		ImageView photo = (ImageView) ((android.view.ViewGroup) content.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("green_circle.png", photo.getTag());
		assertNotNull(photo.getDrawable());
	}

	@Test
	public void shareOffersTheProvidersStreamOfThePhoto() throws Exception {
		Gallery226897 gallery = start();
		// Group 3 with item id 2 asks to share the third photo. The chooser wraps an ACTION_SEND
		// whose stream URI points into the asset provider, and reading that URI through the
		// content resolver must give the asset's exact bytes.
		assertTrue(gallery.onContextItemSelected(menuItem(3, 2)));
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.dorlazo.mkiapp.music.provider.FileAssetProvider/" + PHOTOS + "blue_triangle.png",
				stream.toString());
		byte[] shared = read(gallery.getContentResolver().openInputStream(stream));
		assertArrayEquals(read(gallery.getAssets().open(PHOTOS + "blue_triangle.png")), shared);

		// An empty entry of the photo files (a string read from resources, not the literal) has
		// no photo to share.
		Gallery226897 withEmptyEntry = Robolectric.buildActivity(GalleryWithEmptyEntry.class).setup().get();
		// Item 0 is the blanked first entry. The selection is still reported as handled, but no
		// activity is started.
		assertTrue(withEmptyEntry.onContextItemSelected(menuItem(3, 0)));
		assertNull(shadowOf(withEmptyEntry).getNextStartedActivity());
	}

	/** The gallery with its first photo file entry empty. */
	public static class GalleryWithEmptyEntry extends Gallery226897 {
		/**
		 * Cached so that every getResources call returns the same wrapping instance.
		 */
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources real = super.getResources();
				// Copies the real assets, metrics and configuration, so only the override below
				// differs from the real resources.
				resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
					@Override
					public String[] getStringArray(int id) {
						String[] array = super.getStringArray(id);
						if (id == R.array.Gallery226897_photo_files) {
							// Index 0 matches the menu item's id 0 used in the share test above.
							array[0] = new String();
						}
						return array;
					}
				};
			}
			return resources;
		}
	}

	/**
	 * The host's media store as an app with legacy storage (target 28) sees it: it takes a file
	 * path (_data) and gives the new row's URI. Robolectric's own refuses _data.
	 */
	public static class LegacyMediaStore extends android.content.ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, android.content.ContentValues values) {
			// Answers a request with a _data path by appending "1" to the insert URI, which gives
			// the URI asserted in the wallpaper test. Without _data it returns null.
			return values.containsKey("_data") ? Uri.withAppendedPath(uri, "1") : null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void wallpaperWithPermissionExportsAndOffersTheChooser() throws Exception {
		Robolectric.setupContentProvider(LegacyMediaStore.class, "media");
		// Granted up front, so the export goes ahead without a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Gallery226897 gallery = start();
		// Group 1 with item 0 is the wallpaper action on the first photo, red_square.png, whose
		// bytes the exported file must match.
		gallery.onContextItemSelected(menuItem(1, 0));
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
		// The insert URI with "1" appended by LegacyMediaStore.insert.
		assertEquals("content://media/external/images/media/1", attach.getData().toString());
		File exported = new File(exportDir(), "wallpaper.png");
		assertArrayEquals(read(gallery.getAssets().open(PHOTOS + "red_square.png")),
				read(new java.io.FileInputStream(exported)));
	}

	@Test
	public void wallpaperWithPermissionDeniedDoesNothing() throws Exception {
		// Denied up front, so the action has to ask for the permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Gallery226897 gallery = start();
		gallery.onContextItemSelected(menuItem(1, 0));
		// Stands for the user's denial of that request; the request code is 2.
		gallery.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_DENIED});
		// Drains every started intent, and none of them may be a chooser.
		for (Intent started; (started = shadowOf(gallery).getNextStartedActivity()) != null; ) {
			assertFalse(Intent.ACTION_CHOOSER.equals(started.getAction()));
		}
		assertFalse(new File(exportDir(), "wallpaper.png").exists());
	}
}
