/*
 * Shadows Activity's managed-dialog methods so that each goes straight to Activity's own code
 * instead of Robolectric's shadow, which makes showing a dialog go through onPrepareDialog and
 * makes remove and dismiss close it.
 */
package com.dorvavex.danladikm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs managed dialogs as Android does, which Robolectric leaves out: every show calls
 * onPrepareDialog, and removeDialog and dismissDialog dismiss the dialog.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {

    @Implementation
    protected void showDialog(int id) {
        // reflector with a @Direct method calls the real Activity method, bypassing every shadow
        // including this one, so the call can't recurse.
        reflector(Android.class, realActivity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Android.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Android.class, realActivity).removeDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Android.class, realActivity).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface Android {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);

        @Direct
        void dismissDialog(int id);
    }
}
