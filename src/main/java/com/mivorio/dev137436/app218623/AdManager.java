/*
 * Coordinates banner and interstitial ads from static state that the Activity lifecycle callbacks
 * keep current. The created and started callbacks record the current Activity, move the audio
 * receiver off a replaced one and prepare an interstitial helper taken from InterstitialNetworks.
 * Resume, pause, stop and destroy are forwarded to TrackingManager and NetworkRotator.
 * showInterstitial reads and writes an expiration stamp in SharedPreferences that spaces shows at
 * least five minutes apart, and it switches network after repeated not-ready results. Banners go
 * through pickBannerNetwork, which compares a random percentage against NetworkRotator settings;
 * setupBannerLayout then sizes and reveals the container views.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Random;

public final class AdManager {
    /**
     * The Activity last seen by onActivityCreated or onActivityStarted, compared by identity in
     * the stop and destroy callbacks so that an unrelated Activity never touches the receiver; it
     * is set to null when that same Activity is destroyed.
     */
    private static Activity currentActivity;
    /**
     * True only after the selected helper's canShow succeeded in initializeInterstitial; it is
     * cleared at the start of each initialization and on every network switch, so showInterstitial
     * retries initialization while it is false.
     */
    private static boolean interstitialInitialized;
    /**
     * Counts consecutive showInterstitial calls that found the ad unloaded; on the fourth call in
     * a row the network is switched and the count returns to zero.
     */
    private static int notReadyCount;
    /**
     * The interstitial network in use, taken from InterstitialNetworks.next(); it is null when
     * that returns null, and every caller checks for that.
     */
    private static InterstitialHelperBase interstitialHelper;

    private static InterstitialNetworks interstitialNetworks = new InterstitialNetworks();

    /**
     * This instance is assigned as helper to each picked banner presenter, and its non-null check
     * gates setupBannerLayout; the rotation itself runs through NetworkRotator's static members.
     */
    private static NetworkRotator primaryRotator = new NetworkRotator();
    private static TrackingManager secondaryRotator = new TrackingManager();
    static private SdkInitializer sdkInitializer = new SdkInitializer();

    static void reset() {
        // Intentionally empty.
    }

    static void onActivityCreated(Activity activity) {
        Log.v("AdManager", "onActivityCreated: " + activity);
        Log.v("AdManager", "Setting mActivity: " + activity + ", was: " + currentActivity);
        // Must run before currentActivity is overwritten, because it compares against and
        // unregisters the previous Activity.
        handOverReceiver(activity);
        currentActivity = activity;
        // The new Activity is adopted first, so that initializeInterstitial reads
        // SharedPreferences and calls canShow against it.
        initializeInterstitial(activity);
    }

    /**
     * The receiver belongs to the current Activity: one that is replaced lets it go, and the new one
     * registers it again when it starts.
     */
    private static void handOverReceiver(Activity activity) {
        // Only a different, non-null previous Activity is unregistered; a repeated callback for
        // the same Activity keeps its receiver.
        if ((currentActivity != null) && (currentActivity != activity)) {
            InterstitialHelperBase.unregisterReceiver(currentActivity);
        }
    }

    static void initializeAds(Context context) {
        InterstitialNetworks.load();

        // Make sure the SDK initializer is started.
        SdkInitializer.start();

        // Make sure network rotators are set up properly.
        NetworkRotator.initialize();
        TrackingManager.initialize();

        String appId = "ca-app-pub-0000000000000000~0000000000";
        // The Mobile Ads SDK is initialized only when the app id string is non-empty; an empty id
        // skips the call.
        if (! "".equals(appId)) {
            MobileAds.initialize(context, appId);
        }
    }

    /**
     * Runs on every start, including a return from another Activity: lifecycle forwarding comes
     * first, then the interstitial is prepared again if needed, then the receiver is restored.
     */
    static void onActivityStarted(Activity activity) {
        Log.v("AdManager", "onActivityStarted: " + activity);

        TrackingManager.onActivityStarted();
        NetworkRotator.onActivityStarted();

        Log.v("AdManager", "activity " + ((activity == currentActivity) ? "matches" : "does not match") + " mActivity");
        Log.v("AdManager", "mInterstitialInitialized: " + interstitialInitialized);

        // Either a different Activity or a failed earlier initialization triggers a fresh attempt;
        // for example, if canShow returned false on create, each later start retries it.
        if ((activity != currentActivity) || (! interstitialInitialized)) {
            Log.v("AdManager", "Setting mActivity: " + activity + ", was: " + currentActivity);
            handOverReceiver(activity);
            currentActivity = activity;
            initializeInterstitial(activity);
        }

        if ((activity != currentActivity) && (! interstitialInitialized)) {
            Log.v("AdManager", "Setting mActivity: " + activity + ", was: " + currentActivity);
            currentActivity = activity;
            initializeInterstitial(activity);
        }

        // Registers the receiver again only while a shown interstitial is awaiting its audio item;
        // this pairs with the unregister in onActivityStopped, so the registration follows the
        // visible Activity.
        if ((currentActivity == activity) &&
            (interstitialHelper != null) &&
            InterstitialHelperBase.awaitingItem)
        {
            InterstitialHelperBase.registerReceiver(activity);
        }
    }

    static void onActivityResumed(Activity activity) {
        TrackingManager.onActivityResumed(activity);
        NetworkRotator.onActivityResumed(activity);
    }

    static void onActivityPaused(Activity activity) {
        TrackingManager.onActivityPaused(activity);
        NetworkRotator.onActivityPaused(activity);
    }

    /**
     * Drops the receiver when the current Activity stops; onActivityStarted registers it again if
     * the interstitial is still awaiting its item.
     */
    static void onActivityStopped(Activity activity) {
        TrackingManager.onActivityStopped();
        NetworkRotator.onActivityStopped();

        if ((currentActivity == activity) && (interstitialHelper != null)) {
            InterstitialHelperBase.unregisterReceiver(activity);
        }
    }

    static void onActivityDestroyed(Activity activity) {
        TrackingManager.onActivityDestroyed(activity);
        NetworkRotator.onActivityDestroyed(activity);

        // Only the tracked Activity clears state. The helper's onActivityPaused lets go of its ad,
        // which for AdMobInterstitial nulls the InterstitialAd so the next canShow loads a fresh
        // one.
        if (currentActivity == activity) {
            if (interstitialHelper != null)
                interstitialHelper.onActivityPaused(activity);
            Log.v("AdManager", "Setting mActivity: null, was: " + currentActivity);
            // With currentActivity null, the next created or started Activity always fails the
            // identity check and initializes again.
            currentActivity = null;
        }
    }

    static boolean isEnabled() {
        return true;
    }

    /**
     * Always uses slot FIRST; returns true only when a presenter was picked and its show reported
     * success.
     */
    public static boolean showBanner(Activity activity, ViewGroup bannerContainer) {
        boolean adShown = false;

        NetworkRotator.prepare();

        // Default to FIRST, callers can use showBannerAt() if they want to
        // position their ad elsewhere.
        int slot = ViewUtils2.Slot.FIRST;

        NetworkRotator.prepare();
        BannerPresenter network = pickBannerNetwork();

        // A null network represents no ad network to display.
        if (network != null) {
            setupBannerLayout(activity);
            adShown = network.show(activity, bannerContainer, slot);
        }

        return adShown;
    }

    /**
     * Same flow as showBanner but with a caller-chosen slot, such as ViewUtils2.Slot.SECOND.
     */
    public static boolean showBannerAt(Activity activity, ViewGroup bannerContainer, int slot) {
        boolean adShown = false;

        NetworkRotator.prepare();

        BannerPresenter network = pickBannerNetwork();

        // A null network represents no ad network to display.
        if (network != null) {
            setupBannerLayout(activity);
            adShown = network.show(activity, bannerContainer, slot);
        }

        return adShown;
    }

    /**
     * Shows an interstitial ad if one is ready and due; otherwise runs the given action.
     */
    static public boolean showInterstitial(Activity activity, Runnable actionOnReady) {
        boolean adShown = false;
        // Kept apart from actionOnReady so that it can be nulled once the action has been handed
        // to show(), while the original is still passed through.
        Runnable actionNotReady = actionOnReady;

        // Pinch hit networks that don't initialize properly
        if ((interstitialHelper == null) || (! interstitialInitialized)) {
            // When no helper is ready, initialization is attempted here, so a call made before any
            // lifecycle callback can still get a network.
            Log.w("AdManager", "showInterstitialAd called without any ad network selected, calling initializeInterstitial() to select one and initialize it...");
            initializeInterstitial(activity);
        }
        if ((interstitialHelper != null) && (interstitialInitialized)) {
            // Check to see if it is time to show our ad
            SharedPreferences pref = activity.getSharedPreferences("com.mivorio.dev137436.app218623.interstitial", Context.MODE_PRIVATE);
            // A missing stamp reads as -1, which is always in the past, so the first show is never
            // blocked by timing.
            long expirationTime = pref.getLong("interstitialAdExpiration", -1);
            // Spacing example: a show at time T stores T + 300000 ms, and every call until then
            // skips straight to the fallback action.
            if (System.currentTimeMillis()  > expirationTime) {
                if (interstitialHelper.isLoaded()) {
                    Log.v("AdManager", "Ready to show, calling " +
                            interstitialHelper.getClass().getSimpleName() +
                            ".showInterstitial()");
                    pref = activity.getSharedPreferences("com.mivorio.dev137436.app218623.interstitial", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    // 5 * 60 * 1000 = 300000 ms, i.e. five minutes; the stamp is written before
                    // show(), so the wait starts even if show() returns false.
                    editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + (5 * 60 * 1000));
                    editor.apply();
                    // nextInt(3) yields 0 to 2, so the stored event count is 2, 3 or 4.
                    int eventCount = 2 + (new Random()).nextInt(3);
                    pref = activity.getSharedPreferences("com.mivorio.dev137436.app218623.interstitial", Context.MODE_PRIVATE);
                    editor = pref.edit();
                    editor.putInt("interstitialAdEventCount", eventCount);
                    editor.apply();
                    adShown = interstitialHelper.show(activity, actionOnReady);
                    // A loaded ad resets the not-ready streak, whatever show() returned.
                    notReadyCount = 0;
                    // Null out actionNotReady so that we don't run it a second time if it was
                    // passed to show() and stored.
                    actionNotReady = null;
                }
                else {
                    Log.v("AdManager", "Not ready to show an ad yet. mNotReadyCounter = " + notReadyCount);
                    notReadyCount += 1;

                    // If one ad network isn't showing any ads, switch to another one.
                    if (notReadyCount > 3) {
                        Log.w("AdManager", "Too many not readies in a row, switching to another ad network.");
                        selectNextInterstitialNetwork();
                    }
                }
            }
        }

        // The fallback runs whenever no ad was shown, including when timing, loading or
        // initialization blocked it; once an ad was shown, running the action is left to the
        // helper.
        if ((! adShown) && (actionNotReady != null))
            actionNotReady.run();

        return adShown;
    }

    /**
     * Only logs the helper's class; no call is made into the helper.
     */
    static public void hideInterstitial() {
        if (interstitialHelper != null) {
            Log.v("AdManager", "Calling " + interstitialHelper.getClass().getSimpleName() + ".hideInterstitial()");
        }
    }

    /**
     * Prepares the banner views only when NetworkRotator reports at least one network; each view
     * is looked up by id and is skipped if missing.
     */
    private static void setupBannerLayout(Activity activity)  {
        if (activity == null)
            return;

        boolean bannerExists = (primaryRotator != null && NetworkRotator.count() > 0);

        if (bannerExists) {
            LinearLayout bannerContainer = activity.findViewById(R.id.contentAdLayout);
            if (bannerContainer != null) {
                // On tall screens, make room for a 90dp banner.
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                if (metrics != null) {
                    ViewGroup.LayoutParams params;

                    // Pixels are converted to dp. For example, 1920 px at density 2.0 gives 960
                    // dp, which is above 720, so the container becomes 90 * 2.0 = 180 px tall and
                    // the static container gets 32 px of top padding.
                    int height = Math.round(metrics.heightPixels / metrics.density);
                    int width = Math.round(metrics.widthPixels / metrics.density);

                    if (height > 720) {
                        params = bannerContainer.getLayoutParams();
                        params.height = Math.round(90 * metrics.density);
                        Log.v("AdManager", "AdManager - 90dp height in pixels is " + params.height);
                        bannerContainer.setLayoutParams(params);
                        FrameLayout spacer = activity.findViewById(R.id.bannerAdStaticContainer);
                        if (spacer != null) {
                            spacer.setPadding(0, Math.round(16 * metrics.density), 0, 0);
                        }
                    }
                }
            }
            // Revealed whether or not the tall-screen branch ran, so shorter screens keep the
            // container's existing height.
            FrameLayout staticContainer = activity.findViewById(R.id.bannerAdStaticContainer);
            if (staticContainer != null) {
                staticContainer.setVisibility(View.VISIBLE);
            }
            View divider = activity.findViewById(R.id.bannerDivider);
            if (divider != null) {
                // Show the divider
                divider.setVisibility(View.VISIBLE);
            }

            String imageUrl = ThemeAttributes.getStringAttr(activity, R.attr.activity_background_image_url);
            Log.v("AdManager", "activity_background_image_url: '" + imageUrl + "'");

            int drawableResId = ThemeAttributes.resolveAttribute(activity, R.attr.activity_background_image_drawable);

            // If we have a background image, show the ad scrim.
            if ( ((imageUrl != null) && (! imageUrl.isEmpty())) ||
                 (drawableResId != 0) ) {
                View scrim = activity.findViewById(R.id.bannerScrim);
                if (scrim != null) {
                    scrim.setBackground(ThemeDrawables.createScrim());
                    scrim.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private static void initializeInterstitial(Activity activity) {
        // Initialize when the stored ad expiration is less than 5 minutes away.
        boolean mustInitialize = false;

        // Cleared first, so any path that does not reach a successful canShow leaves the flag
        // false.
        interstitialInitialized = false;

        if (interstitialHelper == null) {
            Log.w("AdManager", "initializeInterstitial called without any ad network selected, calling selectNextInterstitialNetwork()...");
            selectNextInterstitialNetwork();
        }

        if (interstitialHelper != null) {
            SharedPreferences pref = activity.getSharedPreferences("com.mivorio.dev137436.app218623.interstitial", Context.MODE_PRIVATE);
            long expirationTime = pref.getLong("interstitialAdExpiration", -1);
            long timeToExpire = expirationTime - System.currentTimeMillis();
            // True when the stored stamp is less than 300000 ms ahead; a missing stamp (-1) gives
            // a negative difference and always qualifies.
            mustInitialize = (timeToExpire < (5 * 60 * 1000));
            if (mustInitialize) {
                Log.v("AdManager", "Ready to initialize, calling " +
                        interstitialHelper.getClass().getSimpleName() +
                        ".initializeInterstitial()");
                interstitialInitialized = interstitialHelper.canShow(activity);
                if (! interstitialInitialized) {
                    Log.w("AdManager", "Initialize failed, calling selectNextInterstitialNetwork");
                    // Only one fallback is tried: if the next network also fails, the flag stays
                    // false and the next start or showInterstitial call tries again.
                    selectNextInterstitialNetwork();
                    if (interstitialHelper != null) {
                        Log.v("AdManager", "Second time's the charm, calling " +
                                interstitialHelper.getClass().getSimpleName() +
                                ".initializeInterstitial()");
                        interstitialInitialized = interstitialHelper.canShow(activity);
                    }
                }
            }
        }
    }

    /**
     * Resets the streak and the initialized flag before switching, so the new helper must pass
     * canShow before showInterstitial uses it; the helper becomes null when next() returns null.
     */
    static void selectNextInterstitialNetwork() {
        notReadyCount = 0;
        interstitialInitialized = false;
        interstitialHelper = InterstitialNetworks.next();
        Log.v("AdManager", "SELECTED: " +
                (interstitialHelper != null ? interstitialHelper.getClass().getSimpleName() : "(null)"));
    }

    /**
     * Returns null when rotation is disabled, when the random draw falls in neither band, or when
     * the chosen list yields no presenter.
     */
    private static BannerPresenter pickBannerNetwork() {
        BannerPresenter result = null;
        NetworkRotator helper = primaryRotator;

        if (NetworkRotator.enabled) {
            // Select a primary or secondary network based on config. If none are selected,
            // we're done.
            int selection = (new Random()).nextInt(100);

            // Refresh rotator caps in case they changed on a remote config fetch
            NetworkRotator.refresh();

            // Assume no ad display was selected here.
            boolean primarySelected = false;
            boolean secondarySelected = false;

            // Select a primary network if one is available
            if ((! NetworkRotator.primaryLimited) && (selection < NetworkRotator.primaryPercent)) {
                primarySelected = true;
            }
            // Select secondary if one is available and primary was unavailable or not selected
            else if (NetworkRotator.secondaryEnabled && (selection < NetworkRotator.secondaryPercent)) {
                secondarySelected = true;
            }

            BannerPresenter nw = null;

            if (primarySelected) {
                nw = NetworkRotator.nextPrimary();
            } else if (secondarySelected) {
                nw = NetworkRotator.nextSecondary();
            }

            // A picked presenter starts hidden and gets the rotator as its helper; selectedCount
            // is reset to zero only when something was picked.
            if (nw != null) {
                nw.helper = helper;
                nw.visible = false;
                result = nw;
                NetworkRotator.selectedCount = 0;
            }
        }

        // Touch the singleton so it gets initialized.
        Singleton instance = Singleton.InstanceHolder.INSTANCE;

        return result;
    }
}
