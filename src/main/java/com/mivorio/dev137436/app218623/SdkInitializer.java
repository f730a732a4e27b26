/*
 * start has an empty body, so calling it has no effect.
 */
package com.mivorio.dev137436.app218623;

/**
 * Starts the ad SDKs; AdMob is set up by AdManager itself, so there is nothing more to start.
 */
final class SdkInitializer {
    static void start() {
    }
}
