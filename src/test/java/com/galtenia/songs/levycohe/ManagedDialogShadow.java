package com.galtenia.songs.levycohe;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * A part of the phone beside AppHost, registered in robolectric.properties: Android prepares a managed
 * dialog on every showDialog, while Robolectric prepares it only when it first creates it. A dialog that
 * already exists is prepared again here before it is shown.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        // Null means the first showDialog. Robolectric creates and prepares that dialog itself, so
        // preparing it here would do it twice.
        final Dialog dialog = getDialogById(id);
        if (dialog != null) {
            // onPrepareDialog is protected, so the three-argument form is called by reflection on
            // the real activity.
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog),
                    ClassParameter.from(Bundle.class, args));
        }
        return super.showDialog(id, args);
    }
}
