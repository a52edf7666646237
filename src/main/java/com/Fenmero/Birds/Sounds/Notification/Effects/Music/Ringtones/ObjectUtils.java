package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe helpers for comparing fields.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
