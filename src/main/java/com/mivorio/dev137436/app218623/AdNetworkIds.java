/*
 * Constants for when an interstitial helper runs the caller's action. ADMOB is the same value as
 * dismiss-or-failure, 3.
 */
package com.mivorio.dev137436.app218623;

/**
 * Interstitial network states: when a helper runs the caller's action.
 */
final class AdNetworkIds {
    static final int RUN_ACTION_BEFORE_SHOW = 0;
    static final int RUN_ACTION_AFTER_SHOW = 1;
    static final int RUN_ACTION_ON_DISMISS = 2;
    static final int RUN_ACTION_ON_DISMISS_OR_FAILURE = 3;
    static final int ADMOB = RUN_ACTION_ON_DISMISS_OR_FAILURE;
}
