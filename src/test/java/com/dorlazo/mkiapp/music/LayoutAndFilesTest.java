/*
 * Tests two things with Robolectric. First, that ColumnGridLayoutManager changes its span count on
 * the first global layout, based on width and orientation. Second, that the app's FileProvider
 * authority serves a file from the private files directory back through the content resolver.
 * spanCountFor attaches a RecyclerView of a given pixel width, with an initial count of 3, and
 * returns the count once the main looper has run.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class LayoutAndFilesTest {

	/**
	 * A fresh activity on each call keeps one width's result from affecting the next. At mdpi one
	 * pixel is one dp, so the width given equals the width in dp.
	 */
	private static int spanCountFor(int width) {
		Activity activity = Robolectric.setupActivity(Activity.class);
		RecyclerView view = new RecyclerView(activity);
		ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
		view.setLayoutManager(manager);
		activity.setContentView(view, new ViewGroup.LayoutParams(width, 800));
		// attached before the first layout: the count is kept until the first global layout
		assertEquals(3, manager.getSpanCount());
		// Runs the first global layout, which is when the manager may change its count.
		ShadowLooper.idleMainLooper();
		return manager.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
	public void landscapeWidensTheSpanOnFirstLayout() {
		// In landscape, a width of 1800 keeps 3 spans and a width of 2600 widens to 4.
		assertEquals(3, spanCountFor(1800));
		assertEquals(4, spanCountFor(2600));
	}

	@Test
	@Config(qualifiers = "w1080dp-h1920dp-port-mdpi")
	public void portraitKeepsTheCount() {
		// In portrait even the 2600 width keeps the initial 3 spans.
		assertEquals(3, spanCountFor(2600));
	}

	@Test
	public void fileProviderServesPrivateFiles() throws Exception {
		Context context = Robolectric.setupActivity(Activity.class);
		File file = new File(context.getFilesDir(), "shared.txt");
		byte[] bytes = "shared bytes".getBytes("UTF-8");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
		// getUriForFile throws IllegalArgumentException when the file lies outside the roots
		// configured for this authority, so a content URI here means the files directory is
		// covered.
		Uri uri = FileProvider.getUriForFile(context, "com.dorlazo.mkiapp.music.fileprovider", file);
		assertEquals("content", uri.getScheme());
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			byte[] read = new byte[bytes.length];
			// Expects the whole short file in a single read.
			assertEquals(bytes.length, in.read(read));
			assertArrayEquals(bytes, read);
		}
	}
}
