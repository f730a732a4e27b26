/*
 * Keeps a static list of interstitial helpers that is filled only once, and hands them out in turn
 * through a shared counter.
 */
package com.mivorio.dev137436.app218623;

import java.util.ArrayList;
import java.util.List;

/**
 * The interstitial networks AdManager takes in turn.
 */
final class InterstitialNetworks {
    private static final List<InterstitialHelperBase> networks = new ArrayList<>();
    private static int index;

    /** Fills the list once. */
    static void load() {
        // The emptiness check makes repeated load calls harmless.
        if (networks.isEmpty()) {
            networks.add(new AdMobInterstitial("ca-app-pub-0000000000000000/0000000000"));
        }
    }

    /** The next network in turn, or null before load(). */
    static InterstitialHelperBase next() {
        if (networks.isEmpty()) {
            return null;
        }
        // index keeps growing and the modulo wraps it: with three networks, successive calls
        // return entries 0, 1, 2 and then 0 again.
        return networks.get(index++ % networks.size());
    }
}
