/*
 * Holds this build's store choice in static fields, turns Play sub-links into Amazon paths or
 * custom market links, and opens a chosen link with an ACTION_VIEW intent that falls back to a web
 * URL.
 */
package com.mivorio.dev137436.app218623;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store settings and link opening for the Market classes.
 */
public final class MarketHelper {

    /** True when this build links to the Amazon store; otherwise Google Play. */
    static boolean amazon = false;

    /** Prefix of the custom market's links, or null when there is none. */
    static String customMarketPrefix = null;

    private MarketHelper() {
    }

    public static boolean isAmazon() {
        return amazon;
    }

    /**
     * Returns the Amazon path of a Play sub-link ("details?id=pkg" gives "android?p=pkg"), or "" when it has none.
     */
    public static String getAmazonPath(String sublink) {
        // 11 is the length of "details?id=", so the substring starts at the package name; any
        // other sub-link gives the empty string.
        return sublink.startsWith("details?id=") ? "android?p=" + sublink.substring(11) : "";
    }

    public static boolean isCustomMarket() {
        return customMarketPrefix != null;
    }

    /**
     * Returns the custom market link of a sub-link, or null when there is no custom market.
     */
    public static String getCustomMarketLink(Context context, String sublink) {
        // The prefix and the sub-link are joined as they are, with no separator added.
        return customMarketPrefix == null ? null : customMarketPrefix + sublink;
    }

    /**
     * Opens the primary URI, or the fallback web URL when no activity handles the primary one.
     */
    public static void openLink(Context context, String primaryUri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(primaryUri));
        // NEW_TASK lets a context that is not an activity, such as the application context, start
        // the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The same intent is reused with only its data replaced; if the fallback URL has no
            // handler either, ActivityNotFoundException reaches the caller.
            context.startActivity(intent.setData(Uri.parse(fallbackUrl)));
        }
    }
}
