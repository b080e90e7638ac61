/*
 * Deletes the file at the first given path in the background, then tells the listener on the main
 * thread whether it went.
 */
package com.mivorio.dev546104.app954432;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file in the background and tells whether it went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onFinished(boolean success);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete gives false when no file was there or it wasn't removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        listener.onFinished(success);
    }
}
