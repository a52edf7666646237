package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports on the main thread whether it was deleted.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean deleted);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    /**
     * Deletes the first path given. A null or empty path, or a file that does not exist, gives
     * false.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        if (paths == null || paths.length <= 0 || paths[0] == null || paths[0].length() <= 0) {
            return false;
        }
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onDeleted(deleted != null && deleted);
        }
    }
}
