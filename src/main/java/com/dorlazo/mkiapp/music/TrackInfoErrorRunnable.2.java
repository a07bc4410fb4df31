package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    TrackInfoErrorRunnable(Audioplayer_1591387761_c7c9bdfd55 player) {
        owner = player;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
