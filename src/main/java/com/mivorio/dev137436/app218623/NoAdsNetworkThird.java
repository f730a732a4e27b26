package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Banner presenter that never shows an ad. All hooks return false or 0.
 */
public final class NoAdsNetworkThird extends BannerPresenter {

    /**
     * Return the layout ID
     *
     * @return layout ID
     */
    @Override
    protected final int getLayoutId() {
        return 0;
    }

    /**
     * Return false. We can never show ads.
     */
    @Override
    protected final boolean canShow() {
        return false;
    }

    /**
     * A no-op method that returns false.
     */
    @Override
    protected final boolean bindView(Activity activity, View layout) {
        return false;
    }

    /**
     * A no-op call, only returns false.
     */
    @Override
    public final boolean show(Activity activity, ViewGroup bannerViewSlot, int slot) {
        return false;
    }
}
