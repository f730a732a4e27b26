package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ViewUtils2 {

    /**
     * Slot positions for a banner; values are 1 to 3, not zero-based.
     */
    public static final class Slot {
        public static final int FIRST = 1;
        public static final int SECOND = 2;
        public static final int THIRD = 3;

        private static final int[] valueArray = new int[]{
                FIRST,
                SECOND,
                THIRD,
        };

        /**
         * Returns a copy so callers cannot change the shared array.
         */
        public static int[] values() {
            return valueArray.clone();
        }

        protected Slot() {
        }
    }

    /**
     * Replaces the given view with another view that has the given layout
     * @param view view to be replaced
     * @param layoutResId resource Id of layout to which to be replaced
     * @return new view if the replacement succeeded, otherwise null.
     */
    public static View replaceWithLayout(View view, int layoutResId) {
        LayoutInflater inflater;
        ViewGroup parentView;
        View replacementView = null;

        // Returns null and leaves the view in place when there is no view, no inflater, or no
        // parent. Removal happens only once a parent is found.
        if (view != null) {
            inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                parentView = (ViewGroup) view.getParent();
                if (parentView != null) {
                    int index = parentView.indexOfChild(view);
                    parentView.removeView(view);

                    // Inflating against the parent gives the new view its layout params.
                    // attachToRoot is false so addView can put it at the old index.
                    replacementView = inflater.inflate(layoutResId, parentView, false);
                    parentView.addView(replacementView, index);
                }
            }
        }

        return replacementView;
    }

    public static final class ScreenSizes {
        /**
         * True only when a context is given and the display height is 500 pixels or less. A null
         * context reports a screen that is not small.
         */
        public static boolean isSmallScreen(Context context) {
            DisplayMetrics metrics = new DisplayMetrics();

            if (context != null) {
                if (context instanceof Activity) {
                    // Use the selected display is the Activity has one
                    Activity activity = (Activity) context;
                    // Fills the metrics object in place from the window's display.
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                }
                else {
                    // Otherwise, get the metrics from the Resources object
                    Resources resources = context.getResources();
                    metrics = new DisplayMetrics();
                    if (resources != null)
                        metrics = resources.getDisplayMetrics();
                }
            }

            // If we can't get an Activity or a Resources, report a screen that isn't small.
            return !(context == null || metrics == null ||
                    metrics.heightPixels > 500);
        }
    }
}
