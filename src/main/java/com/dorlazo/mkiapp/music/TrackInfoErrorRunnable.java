/*
 * Handles a failed track info lookup for either of two player screens. It uses the owner when one
 * was given and the activity otherwise, removes dialog 3 from that screen and shows a long toast
 * with the unable-to-get-track-info message.
 */
package com.dorlazo.mkiapp.music;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1591387243_786ec4f3d9 activity;
    final Audioplayer_1591387761_c7c9bdfd55 owner;

    TrackInfoErrorRunnable(Audioplayer_1591387243_786ec4f3d9 activity)
    {
        super();

        this.activity = activity;
        this.owner = null;
    }

    TrackInfoErrorRunnable(Audioplayer_1591387761_c7c9bdfd55 player) {
        owner = player;
        activity = null;
    }

    @Override
    public final void run()
    {
        Activity screen = owner != null ? owner : this.activity;
        screen.removeDialog(3);
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
