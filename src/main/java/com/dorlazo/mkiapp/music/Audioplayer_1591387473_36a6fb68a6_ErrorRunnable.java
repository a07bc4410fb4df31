/*
 * Runs on the player to close its dialog 3, then show a long toast that track info could not be
 * obtained.
 */
package com.dorlazo.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591387473_36a6fb68a6_ErrorRunnable implements Runnable
{
    final Audioplayer_1591387473_36a6fb68a6 player;

    Audioplayer_1591387473_36a6fb68a6_ErrorRunnable(Audioplayer_1591387473_36a6fb68a6 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        // The player itself serves as the toast's context.
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
