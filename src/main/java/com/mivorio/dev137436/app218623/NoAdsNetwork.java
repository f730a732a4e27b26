package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner presenter that never shows an ad.
 */
public final class NoAdsNetwork extends BannerPresenter {

    /**
     * Return the layout ID
     *
     * @return layout ID
     */
    @Override
    protected final int getLayoutId() {
        // Returns 0 because this presenter has no layout to inflate.
        return 0;
    }

    /**
     * Return false to indicate no ad display in any case.
     */
    @Override
    protected final boolean canShow() {
        // We can't show an ad if there aren't any to show...
        return false;
    }

    /**
     * A no-op that returns false. No ad is ever shown.
     */
    @Override
    protected final boolean bindView(Activity activity, View layout) {
        return false;
    }

    /**
     * A no-op that just returns false. No ad is ever shown.
     */
    @Override
    public final boolean show(Activity activity, ViewGroup container, int slot) {
        return false;
    }
}
