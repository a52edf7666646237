package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache: what is known about a single uri. AudioCacheMap hands out copies,
 * so changing a returned item does not change the map.
 */
public class CacheItem {

    /**
     * The download states and the playback states that the track list shows for a uri. The names
     * are stored in the cache files and sent in broadcasts, so existing names must not change.
     */
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED;

        /**
         * An unknown or empty name reads as NONE.
         */
        public static CacheItemStatus fromName(String name) {
            if (name != null) {
                for (CacheItemStatus status : values()) {
                    if (status.name().equals(name)) {
                        return status;
                    }
                }
            }
            return NONE;
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheItemStatus status = CacheItemStatus.NONE;
    /**
     * A pinned entry has a downloaded file and is never dropped to make room in the map.
     */
    public boolean pinned;
    /**
     * The cached file's name inside the cache directory, empty while none was chosen.
     */
    public String fileName = "";
    /**
     * Download progress as the callers count it (for example a percentage).
     */
    public int progress;
    /**
     * The saved playback position in milliseconds.
     */
    public int position;

    public CacheItem() {
    }

    public CacheItem(CacheItem other) {
        this.status = other.status;
        this.pinned = other.pinned;
        this.fileName = other.fileName;
        this.progress = other.progress;
        this.position = other.position;
    }

    /**
     * One shared instance with status NONE, returned for uris that are not tracked.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
