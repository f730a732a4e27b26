/*
 * Loads and shows Google Mobile Ads interstitials for one ad unit id as an InterstitialHelperBase.
 * canShow creates an InterstitialAd when none is loaded and starts a load with a request that
 * lists test devices; its listener drops the ad after a failure or a close. showInternal asks
 * AudioService to pause playback, registers the inherited receiver and sets awaitingItem.
 * onAdClosed undoes this by unregistering and asking the service to resume the stored item.
 * onActivityPaused also drops the ad object.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitial extends InterstitialHelperBase {
    /**
     * Null until canShow runs, and null again after a failed load, a close or onActivityPaused;
     * isLoaded treats null as not loaded.
     */
    InterstitialAd interstitialAd;
    private String adUnitId;
    public AdMobInterstitial(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /**
     * Adds each id in list order; a null builder or an empty list returns the builder unchanged.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDeviceIds) {
        if ((builder != null) && (! testDeviceIds.isEmpty())) {
            for(int i = 0; i < testDeviceIds.size(); i++) {
                builder.addTestDevice(testDeviceIds.get(i));
            }
        }
        return builder;
    }

    static private AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        // Default test device to B3EEABB8EE11C2BE770B684D95219ECB
        List<String> testDeviceIds = Arrays.asList("B3EEABB8EE11C2BE770B684D95219ECB","C3A07D917FB812C0D983BB0E8D5D9AF5","54ECB63777CA3A9837821C6F65597541","39AC1E0681DF6192A1296E1C7D59C841","EE6ADD045A3DB3B101625D6445959A80","62D023E4E59CB4BA182D1FE9D285D0E5","227AC149C3E11155016989EEA03C7765","40D0E80D3564CD8BAB1502DD480FCC84","E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B");
        // Both the built-in list and the comma-separated list below are added to the same builder,
        // so the request carries both sets.
        builder = addTestDevices(builder, testDeviceIds);

        // Add user test device
        String userTestDeviceIds = "BB92ADBAAC395FBDEC5DDE6746B66D50,155C3BA00F81C0446BD29031F6AFF019";
        if (!userTestDeviceIds.isEmpty()) {
            testDeviceIds = new ArrayList<>();
            // The split pattern also trims spaces around commas, so "A , B" yields the two ids A
            // and B.
            builder = addTestDevices(builder, !userTestDeviceIds.isEmpty() ? Arrays.asList(userTestDeviceIds.split("\\s*,\\s*")) : testDeviceIds);
        }

        return builder.build();
    }

    @Override
    protected final int getState() {
        return AdNetworkIds.ADMOB;
    }

    @Override
    protected final boolean canShow(final Activity activity) {
        boolean result = false;
        if (activity != null) {
            Log.v("AdManager","initializeInterstitial - AdMob unitID" + adUnitId);
            // A loaded ad is kept; only a missing or unloaded one is replaced.
            if (!isLoaded()) {
                interstitialAd = new InterstitialAd(activity.getApplicationContext());
                interstitialAd.setAdUnitId(adUnitId);
            }
            if(interstitialAd != null) {
                if (! interstitialAd.isLoaded()) {
                    AdRequest request = AdMobInterstitial.buildAdRequest();
                    // A new listener is set on each load; it reads interstitialAd through the
                    // enclosing instance, so a failure or a close nulls whichever ad is current at
                    // that time.
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdLoaded() {
                            checkPoolUnitId();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            checkPoolUnitId();
                            interstitialAd = null;
                            // After this, isLoaded stays false until the next canShow builds a new
                            // ad.
                            onLoadFailed();
                        }

                        @Override
                        public void onAdClosed() {
                            interstitialAd = null;
                            // The resume request is sent only if showInternal reached the audio
                            // service (paused true); when no item was stored, awaitingItem is
                            // cleared instead.
                            if ((context != null) && paused) {
                                unregisterReceiver(context);
                                if (currentItem != null) {
                                    Intent serviceIntent = new Intent("com.mivorio.dev137436.app218623.audio.action.PLAY_IF_PAUSED",
                                            null,
                                            context,
                                            AudioService.class);
                                    serviceIntent.putExtra("com.mivorio.dev137436.app218623.extra.AUDIO_ITEM", currentItem);
                                    context.startService(serviceIntent);
                                    currentItem = null;
                                }
                                else {
                                    awaitingItem = false;
                                }
                            }
                            // context is cleared after every close, so later callbacks do not
                            // reach the Activity that showed the ad.
                            context = null;
                            onDismissed();
                        }
                    });
                    interstitialAd.loadAd(request);
                }
                // True once a load has started or an ad is already loaded; whether the load
                // succeeds is reported later through the listener.
                result = true;
            }
        }
        return result;
    }

    @Override
    protected final boolean isLoaded() {
        return (interstitialAd != null) && (interstitialAd.isLoaded());
    }

    @Override
    protected final boolean showInternal(Activity activity) {
        boolean result = false;
        Log.v("AdManager","showInterstitial - AdMob unitID" + adUnitId);
        // Only a loaded ad is shown; otherwise false is returned and no audio request is sent.
        if((interstitialAd != null) && (interstitialAd.isLoaded())) {
            checkPoolUnitId();
            context = activity;
            registerReceiver(context);
            awaitingItem = true;
            Intent serviceIntent = new Intent("com.mivorio.dev137436.app218623.audio.action.PAUSE_IF_PLAYING", null, activity, AudioService.class);
            // paused records whether the pause request reached a service, and onAdClosed relies on
            // it to decide whether to send the resume request.
            ComponentName name = activity.startService(serviceIntent);
            // name should be non-null if service exists
            paused = (name != null);
            Log.v("AdManager","Audio service exists: " + paused);

            // If service doesn't exist, do nothing.
            if (! paused) {
                // With no service there is nothing to resume, so the receiver registration and the
                // awaiting flag are rolled back before the ad is shown.
                context = null;
                awaitingItem = false;
                unregisterReceiver(activity);
            }

            // Once loaded, the ad is shown whether or not audio was paused.
            interstitialAd.show();
            result = true;
        }
        return result;
    }

    final void checkPoolUnitId() {
        "${mivorio.ads.interstitial.mivorio.admob.pool.id}".equals(adUnitId);
    }

    @Override
    protected final void onActivityPaused(Activity activity) {
        // The base class runs first, then the ad is dropped so that the next canShow must load a
        // new one.
        super.onActivityPaused(activity);

        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }
}
