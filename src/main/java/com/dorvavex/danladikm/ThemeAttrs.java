/*
 * Reads theme values: it resolves an attribute in a context's theme, builds a fresh theme from a
 * style, and reads colour attributes through one private helper to which each public colour method
 * passes its own default.
 */
package com.dorvavex.danladikm;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from theme attributes. */
final class ThemeAttrs {

    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a reference is followed to its final value; an attribute the
        // theme lacks gives 0.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Resources.Theme getTheme(Context context, int styleId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleId, true);
        return theme;
    }

    static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorAccent, defaultColor);
    }

    static int getColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the pooled array is given back even when reading the colour
            // fails.
            a.recycle();
        }
    }
}
