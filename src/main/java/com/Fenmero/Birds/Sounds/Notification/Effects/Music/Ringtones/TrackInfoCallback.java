package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a TrackInfoTask on the main thread. A cancelled task calls neither method.
 */
public interface TrackInfoCallback {

    /**
     * The track's info was read. Tasks that have no stream info to give pass ShoutcastInfo.empty().
     */
    void onTrackInfo(String uri, ShoutcastInfo info);

    /**
     * The track's info could not be read.
     */
    void onTrackInfoError(String uri);
}
