/*
 * STAND-IN: the app's side of an ad service, which is not part of this project and is not
 * rebuilt here. It shows no ads and contacts nothing; it only lets the screens call it.
 */
package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Would place a content ad into adLayout; the stand-in leaves the layout empty.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would refresh the ads when a screen comes back; the stand-in has none.
     */
    public static void refresh() {
    }
}
