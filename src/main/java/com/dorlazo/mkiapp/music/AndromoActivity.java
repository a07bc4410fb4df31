package com.dorlazo.mkiapp.music;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * The app's own base screen: AppCompat with its toolbar, a setContentView() hook for the layout,
 * and up navigation to the first parent screen of getParentClassNamesArray() that can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether one of a screen's parent screens can be reached. */
	public static class ParentReachabilityChecker {
		/** The first parent screen class that this app holds, or null. */
		Class<?> findParent(AndromoActivity activity) {
			for (String name : activity.getParentClassNamesArray()) {
				try {
					return Class.forName(name);
				} catch (ClassNotFoundException e) {
					// not in this app; try the next one
				}
			}
			return null;
		}

		/** style names the screen's look; every look shows the up arrow when there is a parent. */
		public boolean isParentReachable(AndromoActivity activity, String style) {
			return findParent(activity) != null;
		}
	}

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar toolbar = getSupportActionBar();
		if (toolbar != null) {
			if (isToolbarEnabled()) {
				toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				toolbar.hide();
			}
		}
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(titleId);
		}
	}

	/** A delayed ad load is signalled: screens that show ads load them again. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Class<?> parent = new ParentReachabilityChecker().findParent(this);
			if (parent != null) {
				startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
