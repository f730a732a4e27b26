/*
 * Supplies the fallback "Listening to" text. getDefaultId caches the application's label resource
 * id in a static field the first time it is called, and getText turns any id into its string.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;

/**
 * The phrase shown as "Listening to ..." when no track text is known: the app's label.
 */
public final class FallbackText {
    private static int defaultId = -1;

    private FallbackText() {
    }

    /** The fallback text id, chosen once. */
    public static int getDefaultId(Context context) {
        // -1 marks the cache as empty, so the first caller's context fills it and later callers'
        // contexts are ignored.
        if (defaultId == -1) {
            defaultId = context.getApplicationInfo().labelRes;
        }
        return defaultId;
    }

    public static String getText(Context context, int id) {
        return context.getString(id);
    }
}
