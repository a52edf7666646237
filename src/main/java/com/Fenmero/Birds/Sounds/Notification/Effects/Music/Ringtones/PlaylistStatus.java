package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the playlist manager is doing or last did. The names are stored in preferences, so a
 * renamed constant would break statuses already written.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
