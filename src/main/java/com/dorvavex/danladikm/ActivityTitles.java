/*
 * Looks up the label of one of the app's activities through the package manager, picking the
 * activity class by its position in a string array resource.
 */
package com.dorvavex.danladikm;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The titles of the app's screens, by their index in R.array.activity_000_classes. */
final class ActivityTitles {

    static String getTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // An index outside the array, or a class the package manager doesn't know, gets the
        // application's label instead.
        if (activityIndex >= 0 && activityIndex < classes.length) {
            try {
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classes[activityIndex]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
