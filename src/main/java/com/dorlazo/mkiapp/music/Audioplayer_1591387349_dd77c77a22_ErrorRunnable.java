package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387349_dd77c77a22_ErrorRunnable implements Runnable {
    final Audioplayer_1591387349_dd77c77a22 this$0;

    Audioplayer_1591387349_dd77c77a22_ErrorRunnable(Audioplayer_1591387349_dd77c77a22 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed before the toast; a duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
