/*
 * Runs when track info cannot be fetched: it closes the getting-track-info dialog and shows a long
 * toast saying so.
 */
package com.lorvedex.musikdjremix;

import android.widget.Toast;

final class Audio507744ErrorRunnable implements Runnable {
    final Audio507744 audio;

    Audio507744ErrorRunnable(Audio507744 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(Audio507744.DLG_GETTING_TRACK_INFO);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
