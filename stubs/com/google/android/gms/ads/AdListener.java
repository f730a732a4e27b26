// Stands in for AdMob (com.google.android.gms.ads), which is not served here. Holds no ads.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
