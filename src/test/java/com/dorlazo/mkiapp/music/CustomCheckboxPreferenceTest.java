/*
 * Hosts a one-item preference screen in a bare activity and checks that the custom checkbox
 * preference's bound title view allows more than one line. The fragment builds its screen in code.
 * The test commits the fragment synchronously and drains the main looper so the list adapter
 * binds. It then measures and lays out the list so that the preference row exists as a child view.
 */
package com.dorlazo.mkiapp.music;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

	/**
	 * Builds its screen in code rather than from XML, with one preference whose title is long
	 * enough to wrap at this list's width.
	 */
	public static class Screen extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
			CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
			preference.setKey("wrap");
			preference.setTitle("A checkbox title long enough to need more than one line");
			screen.addPreference(preference);
			setPreferenceScreen(screen);
		}
	}

	@Test
	public void boundTitleWraps() {
		AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
		Screen screen = new Screen();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, screen).commitNow();
		// Lets posted work such as adapter binding run before the list is read.
		ShadowLooper.idleMainLooper();
		RecyclerView list = screen.getListView();
		// Raw ints used as measure specs carry zero mode bits, so both dimensions are measured as
		// unspecified with those sizes. Without the layout pass the list has no children and
		// getChildAt(0) would be null.
		list.measure(1080, 1920);
		list.layout(0, 0, 1080, 1920);
		TextView title = list.getChildAt(0).findViewById(android.R.id.title);
		assertNotNull(title);
		assertTrue("title stays on one line", title.getMaxLines() > 1);
	}
}
