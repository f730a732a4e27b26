// Stands in for AdMob (com.google.android.gms.ads), which is not served here. Holds no ads.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here, whereas AdMob's initialize starts the SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
