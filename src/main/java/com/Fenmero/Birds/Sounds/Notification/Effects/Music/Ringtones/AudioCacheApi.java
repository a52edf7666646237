package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * AudioCacheService's type; it holds the listener for cache status changes.
 */
public interface AudioCacheApi {

    /**
     * Told the uri (key) and the new status whenever an entry's status changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
