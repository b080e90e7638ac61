/*
 * Reads attribute values from themes in two ways. resolveAttribute on a context's theme gives a
 * colour value or a style resource id, each 0 when the attribute doesn't resolve.
 * obtainStyledAttributes on a given Theme reads colorPrimary or colorAccent with a default.
 * getTheme builds a new theme from a style resource for the Theme-based readers.
 */
package com.mivorio.dev546104.app954432;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from the screens' themes. */
public final class ThemeAttributes {

    private ThemeAttributes() {
    }

    /** The colour a theme attribute of the context's theme names, or 0. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at a colour resource yields
        // the colour itself.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The style a theme attribute of the context's theme names, or 0. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Resources.Theme getTheme(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any values already in the theme.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    public static int getAccentColor(Resources.Theme theme, int defaultColor) {
        return getColor(theme, R.attr.colorAccent, defaultColor);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, defaultColor);
        }
        finally {
            // Returns the pooled TypedArray even when getColor throws.
            values.recycle();
        }
    }
}
