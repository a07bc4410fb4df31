package com.dorlazo.mkiapp.music;

import android.content.Context;

/**
 * The id of the source that this build of the app was made from.
 */
public final class SourceIdProvider {
	private SourceIdProvider() {
	}

	public static int getSourceId(Context context) {
		return context.getResources().getInteger(R.integer.source_id);
	}
}
