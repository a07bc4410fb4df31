/*
 * Runs one JUnit test under Robolectric, either through the runner or from main, which prints each
 * failure's trace and turns the result into an exit status. The test finds this app's launcher
 * activities, builds each one, calls Host.runStartedServices, then prints the title and walks the
 * view tree.
 */
package com.dorlazo.mkiapp.music;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Starts the app under Robolectric, the host: every launcher screen of the manifest is started,
 * left to settle, and what it shows is printed. An example, not a test (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	public static void main(String[] args) {
		List<Failure> failures = new JUnitCore().run(Start.class).getFailures();
		for (Failure failure : failures) {
			System.out.println(failure.getTrace());
		}
		// Exit status is 1 if any failure occurred, for example an exception while building a
		// screen, and 0 otherwise.
		System.exit(failures.isEmpty() ? 0 : 1);
	}

	@Test
	public void startLauncherScreens() throws Exception {
		// setPackage limits the query to this app's own activities, so launcher screens of other
		// packages are left out.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> screens = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0);
		// An empty result only prints a note; the loop then does nothing and the test still
		// passes.
		if (screens.isEmpty()) {
			System.out.println("No launcher screen is declared yet.");
		}
		for (ResolveInfo screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls =
					(Class<? extends Activity>) Class.forName(screen.activityInfo.name);
			// setup() takes the activity through create, start, resume and visible, so its views
			// exist before they are read.
			Activity activity = Robolectric.buildActivity(cls).setup().get();
			Host.runStartedServices();
			// The support action bar's title is used when there is an action bar; otherwise the
			// activity title is used.
			CharSequence title = activity instanceof AppCompatActivity
					&& ((AppCompatActivity) activity).getSupportActionBar() != null
					? ((AppCompatActivity) activity).getSupportActionBar().getTitle()
					: activity.getTitle();
			System.out.println("== " + cls.getSimpleName() + ": " + title);
			print(activity.getWindow().getDecorView());
		}
	}

	/**
	 * Depth-first walk: list views print each item's toString, RecyclerViews print only an item
	 * count (0 without an adapter), and other groups recurse into their children. Leaf views print
	 * nothing, and children of list types are not visited.
	 */
	private static void print(View view) {
		if (view instanceof AbsListView) {
			AbsListView list = (AbsListView) view;
			for (int i = 0; i < list.getCount(); i++) {
				System.out.println("  - " + list.getItemAtPosition(i));
			}
		} else if (view instanceof android.support.v7.widget.RecyclerView) {
			android.support.v7.widget.RecyclerView.Adapter<?> adapter =
					((android.support.v7.widget.RecyclerView) view).getAdapter();
			System.out.println("  " + (adapter == null ? 0 : adapter.getItemCount()) + " photos");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
