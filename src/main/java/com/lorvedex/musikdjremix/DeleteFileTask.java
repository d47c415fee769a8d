/*
 * Deletes each given path on an AsyncTask worker thread and reports one combined result to the
 * callback on the main thread.
 */
package com.lorvedex.musikdjremix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports whether all of them were deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Callback
    {
        void onDeleteResult(boolean deleted);
    }

    private final Callback callback;

    public DeleteFileTask(Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // Starts true and is ANDed with each delete() outcome, so one failed or missing file makes
        // the result false while the loop still tries the rest; no paths at all gives true.
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted)
    {
        if (callback != null)
            callback.onDeleteResult(deleted);
    }
}
