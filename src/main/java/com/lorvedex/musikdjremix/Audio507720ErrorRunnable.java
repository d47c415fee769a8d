/*
 * Posted on an Audio507720 screen when a track info lookup has failed. It holds the activity and
 * performs its dialog and toast calls when run.
 */
package com.lorvedex.musikdjremix;

import android.widget.Toast;

final class Audio507720ErrorRunnable
    implements Runnable
{
    final Audio507720 audio;

    Audio507720ErrorRunnable(Audio507720 audio)
    {
        this.audio = audio;
    }

    /**
     * Closes the progress dialog and reports the failure in a long toast.
     */
    @Override
    public final void run()
    {
        audio.removeDialog(Audio507720.PROGRESS_DIALOG_ID);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
