// Stands in for AdMob (com.google.android.gms.ads), which is not served here. Holds no ads.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * The device id is ignored in this stub, whereas AdMob's builder registers it as a test
         * device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
