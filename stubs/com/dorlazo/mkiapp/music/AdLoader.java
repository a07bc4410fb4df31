package com.dorlazo.mkiapp.music;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is ever served, so the ad
 * container is hidden.
 */
public final class AdLoader {
	private AdLoader() {
	}

	public static void loadAd(Activity activity, LinearLayout container) {
		if (container != null) {
			container.removeAllViews();
			container.setVisibility(View.GONE);
		}
	}
}
