package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Fetches the info of one track in the background and hands it to a TrackInfoCallback. Only the
 * first parameter given to execute is used. A null result, or an IOException or RuntimeException
 * thrown by fetch, ends in onTrackInfoError; a cancelled task calls back neither method.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo> {
    private final TrackInfoCallback callback;

    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible.
     */
    private String uri;

    protected TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * The uri passed to the callback for this parameter.
     */
    abstract String uriOf(Params param);

    /**
     * Runs on the worker thread. Returns the info, or null when there is none to be had.
     */
    abstract ShoutcastInfo fetch(Params param) throws IOException;

    @SafeVarargs
    @Override
    protected final ShoutcastInfo doInBackground(Params... params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        uri = uriOf(params[0]);
        try {
            return fetch(params[0]);
        } catch (IOException | RuntimeException e) {
            Log.w("TrackInfoTask", "Could not get the info of " + uri, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (callback == null) {
            return;
        }
        if (info != null) {
            callback.onTrackInfo(uri, info);
        } else {
            callback.onTrackInfoError(uri);
        }
    }
}
