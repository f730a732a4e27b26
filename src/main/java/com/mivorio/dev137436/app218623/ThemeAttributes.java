/*
 * Static theme lookups. resolveAttribute and getStringAttr use Theme.resolveAttribute with
 * references followed. Colors are read through obtainStyledAttributes on a context that
 * getThemedContext can wrap in a given style.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes.
 */
final class ThemeAttributes {
    /** Resource id a theme attribute points to, 0 when unset. */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The true argument resolves references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    static int getTextColorPrimary(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    static int getAccentColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorAccent, fallback);
    }

    /** String value of a theme attribute, null when unset. */
    static String getStringAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // value.string is null for values that are not strings, such as colors, so those also
        // return null.
        if (context.getTheme().resolveAttribute(attr, value, true) && value.string != null) {
            return value.string.toString();
        }
        return null;
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        // Returns fallback when the theme lacks the attribute, for example getTextColorPrimary
        // gives 0; the TypedArray is recycled as soon as the color is read.
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
