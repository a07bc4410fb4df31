/*
 * Handles a failed track-info lookup. It closes dialog 3 and shows a long toast. The metadata
 * fields and metadataReady are left as they were, so dialog 2 is not opened.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387706_9a557d0055_ErrorRunnable implements Runnable {
    final Audioplayer_1591387706_9a557d0055 outer;

    Audioplayer_1591387706_9a557d0055_ErrorRunnable(Audioplayer_1591387706_9a557d0055 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Dialog 3 is the progress dialog.
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
