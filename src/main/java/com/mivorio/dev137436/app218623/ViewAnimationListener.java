/*
 * Listener for an Animation that holds one view. Only onAnimationEnd acts: it sets the view GONE,
 * so the view also stops taking layout space. Start and repeat do nothing.
 */
package com.mivorio.dev137436.app218623;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the banner view when its slide-out ends.
 */
final class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
