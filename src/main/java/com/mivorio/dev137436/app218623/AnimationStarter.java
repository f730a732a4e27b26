/*
 * A Runnable that starts one fixed animation on one fixed view, so the start can be posted or
 * delayed rather than run at once.
 */
package com.mivorio.dev137436.app218623;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
final class AnimationStarter implements Runnable {
    private final View view;
    private final Animation animation;

    AnimationStarter(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
