package com.Fenmero.Birds.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Managed dialogs as Android shows them: showDialog prepares the dialog every time, where
 * Robolectric's ShadowActivity prepares it only when it creates it. Registered for all runs in
 * robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
