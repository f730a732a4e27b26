// Stands in for AdMob (com.google.android.gms.ads), which is not served here. It never has an ad and
// never calls back on its own; only a test's own call loads or closes one.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private static InterstitialAd newest;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        newest = this;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Shows nothing in this stub, whereas AdMob's show opens the loaded ad full screen.
     */
    public void show() {
    }

    /** Test only: the InterstitialAd made last. */
    public static InterstitialAd newestForTest() {
        return newest;
    }

    /** Test only: gives this ad a loaded ad. */
    public void loadForTest() {
        loaded = true;
        listener.onAdLoaded();
    }

    /** Test only: closes the shown ad through its listener. */
    public void closeForTest() {
        loaded = false;
        listener.onAdClosed();
    }
}
