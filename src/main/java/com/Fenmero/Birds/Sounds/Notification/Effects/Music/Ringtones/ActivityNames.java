package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/**
 * Titles of the app's screens, by their place in the activity class names array.
 */
public final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The string "NAME_activity_title" of the screen at index; the app's label when the index or
     * the string is missing.
     */
    public static String getTitle(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < names.length) {
            int id = context.getResources().getIdentifier(names[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
