package com.lorvedex.musikdjremix;

import android.widget.Toast;

final class Audio507720$19
    implements Runnable
{
    final Audio507720 audio;

    Audio507720$19(Audio507720 audio)
    {
        this.audio = audio;
    }

    /**
     * Closes dialog 3 and reports the failure in a long toast.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
