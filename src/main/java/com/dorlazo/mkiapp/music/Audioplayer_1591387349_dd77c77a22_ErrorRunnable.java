/*
 * Closes dialog 3 on this player screen, then shows a long toast saying the track info could not
 * be fetched.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387349_dd77c77a22_ErrorRunnable implements Runnable {
    /**
     * The screen whose dialog is closed and on which the toast is shown; it is set once at
     * construction.
     */
    final Audioplayer_1591387349_dd77c77a22 activity;

    Audioplayer_1591387349_dd77c77a22_ErrorRunnable(Audioplayer_1591387349_dd77c77a22 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
