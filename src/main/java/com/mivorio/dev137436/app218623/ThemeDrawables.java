/*
 * Builds drawables for the banner. createScrim returns a new ColorDrawable on each call, so
 * callers never share one drawable's state.
 */
package com.mivorio.dev137436.app218623;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

final class ThemeDrawables {
    /** A translucent dark scrim that keeps the banner readable over a background image. */
    static Drawable createScrim() {
        return new ColorDrawable(0x80000000);
    }
}
