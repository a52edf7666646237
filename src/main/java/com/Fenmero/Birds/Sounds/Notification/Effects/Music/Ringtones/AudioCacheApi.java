package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers to its bound clients.
 */
public interface AudioCacheApi {

    /**
     * Told the uri (key) and the new status whenever an entry's status changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }

    CacheItem getItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getPath(String fromUri);

    String getFileName(String fromUri);

    String getCacheDirectory();

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.CacheItemStatus status);

    void setPinned(String fromUri, boolean pinned);

    boolean enqueueDownload(String fromUri);

    boolean deleteCache(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

    /**
     * Stores a playback position in milliseconds on the uri's cache entry.
     */
    void savePosition(String fromUri, int positionMs);
}
