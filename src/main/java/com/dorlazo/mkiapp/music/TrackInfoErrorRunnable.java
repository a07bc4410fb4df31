package com.dorlazo.mkiapp.music;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. The info fields are not touched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audioplayer_1591387243_786ec4f3d9 activity;

    TrackInfoErrorRunnable(Audioplayer_1591387243_786ec4f3d9 activity)
    {
        super();

        this.activity = activity;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
