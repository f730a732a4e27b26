/*
 * Every method has an empty body, so the lifecycle calls made to it have no effect and need no
 * particular order.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;

/**
 * Lifecycle hooks for ad tracking; no tracking service is served, so they do nothing.
 */
final class TrackingManager {
    static void initialize() {
    }

    static void onActivityStarted() {
    }

    static void onActivityResumed(Activity activity) {
    }

    static void onActivityPaused(Activity activity) {
    }

    static void onActivityStopped() {
    }

    static void onActivityDestroyed(Activity activity) {
    }
}
