/*
 * Robolectric tests of AdManager's banner layout and interstitial flow. They use test hooks on
 * InterstitialAd (newestForTest, loadForTest, closeForTest) and read the shadow application's
 * started services and registered receivers. Each test starts after initializeAds and a freshly
 * selected interstitial network and counts action runs in runs. They also check the pause and
 * resume requests sent to AudioService around a shown ad. AdManager keeps static state, so the
 * lifecycle calls each test makes decide which screen owns the loaded ad and hears player
 * broadcasts.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private static final String P = "com.mivorio.dev137436.app218623.";
    private Activity activity;
    private int runs;
    /**
     * Counts how often AdManager runs the action, whether at once when no ad shows or after an ad
     * closes.
     */
    private final Runnable action = () -> runs++;

    @Before
    public void setUp() {
        AdManager.initializeAds(RuntimeEnvironment.getApplication());
        // Runs before every test, so each one begins with a network chosen.
        AdManager.selectNextInterstitialNetwork();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Views start GONE so that a later VISIBLE proves showBanner changed them; the 10 by 10 params
     * are what showBanner replaces with the banner height.
     */
    private static <T extends View> T add(ViewGroup root, T view, int id) {
        view.setId(id);
        view.setVisibility(View.GONE);
        root.addView(view, new LinearLayout.LayoutParams(10, 10));
        return view;
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xhdpi")
    public void showBannerWithNoAdsPresentersAddsNothingAndLaysOutTheBanner() {
        LinearLayout root = new LinearLayout(activity);
        LinearLayout banner = add(root, new LinearLayout(activity), R.id.contentAdLayout);
        FrameLayout spacer = add(root, new FrameLayout(activity), R.id.bannerAdStaticContainer);
        View divider = add(root, new View(activity), R.id.bannerDivider);
        View scrim = add(root, new View(activity), R.id.bannerScrim);
        activity.setContentView(root);

        // Rotation off: no presenter, the layout stays as it was.
        NetworkRotator.enabled = false;
        assertFalse(AdManager.showBanner(activity, banner));
        // Restored at once because the flag is static and would otherwise affect the rest of this
        // test and later tests.
        NetworkRotator.enabled = true;
        assertEquals(View.GONE, spacer.getVisibility());

        assertFalse(AdManager.showBanner(activity, banner));
        assertEquals(0, banner.getChildCount());
        // 800dp is over 720dp: a 90dp banner and 16dp of spacer padding at density 2.
        assertEquals(180, banner.getLayoutParams().height);
        assertEquals(32, spacer.getPaddingTop());
        assertEquals(View.VISIBLE, spacer.getVisibility());
        assertEquals(View.VISIBLE, divider.getVisibility());
        // The theme has no background image, so no scrim.
        assertEquals(View.GONE, scrim.getVisibility());
    }

    @Test
    public void withoutLoadedAdTheActionRunsAndTheFourthMissMovesOn() {
        // The first call sets up an ad that never loads, so it runs the action and counts as the
        // first of four misses.
        AdManager.showInterstitial(activity, action);
        InterstitialAd first = InterstitialAd.newestForTest();
        for (int i = 0; i < 3; i++) {
            assertFalse(AdManager.showInterstitial(activity, action));
        }
        assertEquals(4, runs);
        assertSame(first, InterstitialAd.newestForTest());
        // The next network is set up (a new ad requested) on the next call.
        AdManager.showInterstitial(activity, action);
        assertNotSame(first, InterstitialAd.newestForTest());
        assertEquals(5, runs);
        // No ad was shown, so no pause request went to AudioService.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    private void statePaused(AudioItem item) {
        activity.sendBroadcast(new Intent(P + "broadcast.STATE_CHANGED")
                .putExtra(P + "extra.STATE", "Paused").putExtra(P + "extra.CURRENT_ITEM", item));
        // Idling the main looper delivers the broadcast to registered receivers before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadedAdIsShownPausesThePlayerAndOnCloseResumesAndRunsTheAction() {
        AdManager.onActivityCreated(activity);
        InterstitialAd ad = InterstitialAd.newestForTest();
        ad.loadForTest();
        long now = System.currentTimeMillis();
        assertTrue(AdManager.showInterstitial(activity, action));
        assertEquals(0, runs);
        SharedPreferences pref = activity.getSharedPreferences(P + "interstitial", 0);
        // Showing an ad stores an expiration at least 300000 ms, five minutes, after the call.
        assertTrue(pref.getLong("interstitialAdExpiration", 0) >= now + 300000);
        int events = pref.getInt("interstitialAdEventCount", 0);
        assertTrue(events >= 2 && events <= 4);
        ShadowApplication app = shadowOf(activity.getApplication());
        // Showing the ad first asks AudioService to pause if playing.
        Intent pause = app.getNextStartedService();
        assertEquals(P + "audio.action.PAUSE_IF_PLAYING", pause.getAction());
        assertEquals(AudioService.class.getName(), pause.getComponent().getClassName());

        // Stopped, the screen hears no state; started again, it takes the paused item.
        AdManager.onActivityStopped(activity);
        statePaused(new AudioItem("http://127.0.0.1/a", "A", null, AudioItem.TrackType.REMOTE_FILE));
        AdManager.onActivityStarted(activity);
        statePaused(new AudioItem("http://127.0.0.1/b", "B", null, AudioItem.TrackType.REMOTE_FILE));

        ad.closeForTest();
        Intent resume = app.getNextStartedService();
        assertEquals(P + "audio.action.PLAY_IF_PAUSED", resume.getAction());
        // The resume carries item B, the last one heard while started, not A.
        assertEquals("B", ((AudioItem) resume.getParcelableExtra(P + "extra.AUDIO_ITEM")).title);
        // The action runs once, only after the ad closes.
        assertEquals(1, runs);
    }

    @Test
    public void aScreenOpenedOverTheShowingOneKeepsTheLoadedAdAndTakesOverTheAwaitedState() {
        AdManager.onActivityCreated(activity);
        InterstitialAd ad = InterstitialAd.newestForTest();
        ad.loadForTest();
        assertTrue(AdManager.showInterstitial(activity, action));
        List<ShadowApplication.Wrapper> registered = shadowOf(activity.getApplication()).getRegisteredReceivers();
        // The newest registered receiver is taken as the first screen's, so its removal can be
        // checked later.
        BroadcastReceiver first = registered.get(registered.size() - 1).broadcastReceiver;
        // The second screen becomes current before the first one stops.
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.onActivityCreated(second);
        // Creating the second screen reuses the loaded ad instead of requesting a new one.
        assertSame(ad, InterstitialAd.newestForTest());
        AdManager.onActivityStarted(second);
        AdManager.onActivityStopped(activity);
        // Stopping the first screen unregisters its receiver even though the second has already
        // started.
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers())
            assertNotSame(first, w.broadcastReceiver);

        statePaused(new AudioItem("http://127.0.0.1/c", "C", null, AudioItem.TrackType.REMOTE_FILE));
        ad.closeForTest();
        // The first started service is the pause request and is skipped; the next is the resume.
        shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals("C", ((AudioItem) shadowOf(activity.getApplication()).getNextStartedService()
                .getParcelableExtra(P + "extra.AUDIO_ITEM")).title);
    }

    @Test
    public void destroyingTheScreenDropsItsLoadedAd() {
        AdManager.onActivityCreated(activity);
        InterstitialAd.newestForTest().loadForTest();
        AdManager.onActivityStarted(activity);
        AdManager.onActivityResumed(activity);
        AdManager.onActivityPaused(activity);
        AdManager.onActivityStopped(activity);
        AdManager.onActivityDestroyed(activity);
        // After destroy no ad is loaded, so the action runs at once and nothing is paused.
        assertFalse(AdManager.showInterstitial(activity, action));
        assertEquals(1, runs);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }
}
