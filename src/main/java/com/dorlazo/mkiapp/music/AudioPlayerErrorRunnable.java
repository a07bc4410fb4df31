package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class AudioPlayerErrorRunnable implements Runnable {
    final AudioPlayerActivity this$0;

    AudioPlayerErrorRunnable(final AudioPlayerActivity this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
