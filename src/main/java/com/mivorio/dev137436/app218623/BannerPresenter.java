/*
 * Shows a banner whose layout, readiness check and view binding come from the subclass. show
 * inflates the layout only when canShow is true, lets bindView fill it in, and adds it to the
 * given group. It returns false when the activity or group is null, the layout could not be
 * inflated, or binding fails. For the SECOND and THIRD slots on small screens it also schedules a
 * slide animation. onAttach, onPause and onResume are empty hooks that subclasses may override.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class BannerPresenter {
    BannerHelper helper;
    boolean visible = false;
    private boolean shown = false;

    protected abstract boolean bindView(Activity activity, View view);

    protected abstract boolean canShow();

    protected abstract int getLayoutId();

    protected void onAttach(Activity activity) {
    }

    protected void onPause(Activity activity) {
    }

    protected void onResume(Activity activity) {
    }

    /** Inflates the banner into the group; on small screens it slides out after 20 seconds. */
    public boolean show(Activity activity, ViewGroup viewGroup, int slot) {
        if (activity == null || viewGroup == null) {
            return false;
        }
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        int layoutId = getLayoutId();
        View view = null;
        // When bindView returns false, the inflated view is dropped, so a failed binding never
        // reaches the group.
        if (canShow() && layoutInflater != null) {
            // With a null root, the layout params on the layout's root element are not applied, so
            // addView gives the view the group's default params.
            view = layoutInflater.inflate(layoutId, null);
            if (view != null && !bindView(activity, view)) {
                view = null;
            }
        }
        if (view == null) {
            return false;
        }
        viewGroup.addView(view);
        boolean added = true;
        if (slot == ViewUtils2.Slot.SECOND) {
            if (ViewUtils2.ScreenSizes.isSmallScreen(activity)) {
                Handler handler = new Handler();
                // The Y delta runs from 0 to 1.0 of the view's own height, so the banner moves
                // down by its full height; the THIRD slot uses -1.0 so it moves up instead.
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
                translateAnimation.setDuration(500);
                translateAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
                translateAnimation.setAnimationListener(new ViewAnimationListener(view));
                // new Handler() binds to the calling thread's looper, so show must run on a looper
                // thread such as the main thread; the 500 ms slide starts 20000 ms after the view
                // is added.
                handler.postDelayed(new AnimationStarter(view, translateAnimation), 20000);
            }
        } else if (slot == ViewUtils2.Slot.THIRD) {
            if (ViewUtils2.ScreenSizes.isSmallScreen(activity)) {
                Handler handler = new Handler();
                TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
                translateAnimation.setDuration(500);
                translateAnimation.setInterpolator(new AccelerateInterpolator(1.0f));
                translateAnimation.setAnimationListener(new ViewAnimationListener(view));
                handler.postDelayed(new AnimationStarter(view, translateAnimation), 20000);
            }
        }
        // Every failure path returns false earlier, so reaching here means the view was added.
        return added;
    }
}
