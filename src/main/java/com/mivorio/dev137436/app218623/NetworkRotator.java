/*
 * Holds banner rotation state in static fields, so every activity shares one rotation. initialize
 * fills a primary list and a secondary list once, and refresh derives the primaryLimited and
 * secondaryEnabled flags from whether those lists are empty. nextPrimary and nextSecondary then
 * pick the presenters to show.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Banner presenters in rotation: a primary one for primaryPercent of the picks, secondary ones up
 * to secondaryPercent.
 */
final class NetworkRotator extends BannerHelper {
    static boolean enabled = true;
    static boolean primaryLimited;
    static int primaryPercent = 80;
    static boolean secondaryEnabled;
    static int secondaryPercent = 100;
    static int selectedCount;

    private static final List<BannerPresenter> primary = new ArrayList<>();
    private static final List<BannerPresenter> secondary = new ArrayList<>();
    private static int secondaryIndex;

    /** Fills the rotation once. */
    static void initialize() {
        // The emptiness check makes initialize, and prepare through it, do nothing after the first
        // call.
        if (primary.isEmpty()) {
            primary.add(new NoAdsNetwork());
            secondary.add(new NoAdsNetworkSecond());
            secondary.add(new NoAdsNetworkThird());
        }
    }

    /** Makes sure the rotation is filled. */
    static void prepare() {
        initialize();
    }

    static int count() {
        // After initialize this is 3: one primary presenter and two secondary ones.
        return primary.size() + secondary.size();
    }

    /** Updates the caps from the rotation. */
    static void refresh() {
        // After initialize this gives primaryLimited false and secondaryEnabled true; before
        // initialize both lists are empty and the flags come out the other way.
        primaryLimited = primary.isEmpty();
        secondaryEnabled = !secondary.isEmpty();
    }

    static BannerPresenter nextPrimary() {
        // The primary pick is always the first entry, and no counter moves.
        return primary.isEmpty() ? null : primary.get(0);
    }

    static BannerPresenter nextSecondary() {
        // secondaryIndex cycles through the list: with the two entries added by initialize, calls
        // alternate NoAdsNetworkSecond, NoAdsNetworkThird, NoAdsNetworkSecond.
        return secondary.isEmpty() ? null : secondary.get(secondaryIndex++ % secondary.size());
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
