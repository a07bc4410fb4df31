/*
 * Reports a failed track-info lookup on the audio player screen by closing dialog 3 and showing a
 * long toast.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class AudioPlayerErrorRunnable implements Runnable {
    final AudioPlayerActivity activity;

    AudioPlayerErrorRunnable(final AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
