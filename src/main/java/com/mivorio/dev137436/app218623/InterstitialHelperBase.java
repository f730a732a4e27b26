/*
 * Base for interstitial ad helpers that decides when the caller's action runs relative to the ad,
 * using each subclass's getState value: before showing, right after showing, on dismissal, or on
 * load failure. show stores the action, and runPendingAction clears it after running, so one
 * stored action runs at most once. Each outcome hands over to AdManager to select the next
 * interstitial network. A static receiver, shared by all instances, listens for playback state
 * broadcasts and records the current audio item.
 */
package com.mivorio.dev137436.app218623;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	
    boolean enabled = true;
    
	private Runnable pendingAction;
	
	/**
	 * There is one receiver per process. registerReceiver does nothing while it is set, so
	 * repeated calls never register it twice.
	 */
	static private AudioServiceReceiver stateReceiver = null;
	static Context context;
	static AudioItem currentItem;
    static boolean awaitingItem;
    static boolean paused;
	
	static void registerReceiver(Context context) {
		if (stateReceiver == null) {
        	IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
        	intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        	stateReceiver = new AudioServiceReceiver();
        	context.registerReceiver(stateReceiver, intentFilter);
        }
	}
    
	static void unregisterReceiver(Context context) {
		if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(e.getMessage());
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so a later registerReceiver call registers
            // afresh.
            stateReceiver = null;
        }
	}
	
    private void runPendingAction() {
        if (pendingAction != null) {
        	pendingAction.run();
        	// Cleared after running so that the second check in show, or a later dismissal, finds
        	// nothing and does not repeat the action.
        	pendingAction = null;
        }
    }
    
    protected abstract boolean canShow(Activity activity);
    
    protected abstract boolean showInternal(Activity activity);
    
	public final boolean show(Activity activity, Runnable onDismissedAction) {
        pendingAction = onDismissedAction;
        if (getState() == AdNetworkIds.RUN_ACTION_BEFORE_SHOW) {
            // Run the pending action before showing and advance to the next ad network.
            runPendingAction();
            AdManager.selectNextInterstitialNetwork();
        }
		// For example, with RUN_ACTION_BEFORE_SHOW and showInternal returning false, the action
		// has already run and pendingAction is null. The branch below then only advances the
		// network.
		boolean shown = showInternal(activity);
        if (!shown || getState() == AdNetworkIds.RUN_ACTION_AFTER_SHOW) {
            // The ad could not be shown, or the action runs right after showing,
            // so run the pending action and advance to the next ad network.
            runPendingAction();
            AdManager.selectNextInterstitialNetwork();
        }
		return shown;
	}
    
    protected abstract boolean isLoaded();
    
    protected abstract int getState();
    
    protected void onActivityPaused(Activity activity) {
    }
    
    protected final void onDismissed() {
        // Under the other states, the action already ran in show, or runPendingAction finds it
        // cleared.
        if (getState() == AdNetworkIds.RUN_ACTION_ON_DISMISS || getState() == AdNetworkIds.RUN_ACTION_ON_DISMISS_OR_FAILURE) {
            // The ad was shown and dismissed, so run the pending action.
            runPendingAction();
        }
        AdManager.selectNextInterstitialNetwork();
	}
    
    protected final void onLoadFailed() {
        if (getState() == AdNetworkIds.RUN_ACTION_ON_DISMISS_OR_FAILURE) {
            // The ad failed to load, so run the pending action.
            runPendingAction();
        }
        AdManager.selectNextInterstitialNetwork();
    }
    
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if ("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                    String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218623.extra.STATE");
                    // The extra holds an enum constant name, which valueOf converts back. Only
                    // Paused is acted on.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                    switch (state) {
                        case Paused:
                            // Only the first Paused broadcast after awaitingItem is set stores the
                            // item. Later ones leave currentItem unchanged until awaitingItem is
                            // set again.
                            if (awaitingItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev137436.app218623.extra.CURRENT_ITEM");
                                awaitingItem = false;
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }
}
