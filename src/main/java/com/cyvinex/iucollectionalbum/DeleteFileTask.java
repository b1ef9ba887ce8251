/*
 * Deletes the file at the first path given to execute off the main thread. It then hands the
 * result of File.delete to an optional listener on the main thread.
 */
package com.cyvinex.iucollectionalbum;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and reports the outcome on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
    public interface Listener
    {
        void onDeleted(boolean ok);
    }

    private final Listener listener;

    public DeleteFileTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        // At least one path must be passed; only the first is deleted. false covers both a missing
        // file and a failed delete.
        return(new File(paths[0]).delete());
    }

    @Override
    protected void onPostExecute(Boolean ok)
    {
        if (listener != null) listener.onDeleted(ok);
    }
}
