/*
 * Checks the PodcastPreferences activity and the default-play-mode list in its fragment. The
 * toolbar must serve as action bar with an up arrow and title, and the summary must follow the
 * stored value. The up item finishes the activity, and AdManager's state-changed receiver is
 * registered on start and removed by stop. playMode() reaches the ListPreference through the
 * fragment hosted in R.id.podcast_pref_content.
 */
package com.mivorio.dev137436.app218623;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    private static final String KEY = PodcastPreferencesFragment.PrefNames.PREF_NAME_DEFAULT_PLAY_MODE;

    private static ListPreference playMode(PodcastPreferences activity) {
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        return (ListPreference) fragment.findPreference(KEY);
    }

    @Test
    public void opensWithToolbarUpArrowTitleAndStoredEntry() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ActionBar actionBar = activity.getSupportActionBar();
        assertNotNull(activity.toolbar);
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(activity.getString(R.string.options_menu_preferences), actionBar.getTitle());
        // The summary shows the entry label "Stream", not the stored value "STREAM".
        assertEquals("Stream", playMode(activity).getSummary());
    }

    @Test
    public void choosingTheEntryStoresItAndTheSummaryFollows() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        ListPreference pref = playMode(activity);
        // With no value the summary is null, which shows that it comes from the value rather than
        // from a fixed string.
        pref.setValue(null);
        assertEquals(null, pref.getSummary());

        // As the list dialog does when an entry is clicked.
        if (pref.callChangeListener("STREAM")) {
            // setValue is skipped when a change listener rejects the choice, as the dialog would
            // do. The stored value "STREAM" then maps to PlayMode.STREAM.
            pref.setValue("STREAM");
        }
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(activity).getString(KEY, null));
        assertEquals("Stream", pref.getSummary());
        assertSame(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
    }

    @Test
    public void upFinishesAndStopReachesAdManager() {
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        AdManager.initializeAds(activity);
        AdManager.onActivityCreated(activity);
        // The static flag is set around the start call and cleared at the end so that it does not
        // carry into other tests.
        InterstitialHelperBase.awaitingItem = true;
        AdManager.onActivityStarted(activity);
        Intent state = new Intent("com.mivorio.dev137436.app218623.broadcast.STATE_CHANGED");
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(state));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        // Stopping unregisters the receiver; the home click above only marks the activity
        // finishing and does not stop it.
        controller.pause().stop();
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(state));
        InterstitialHelperBase.awaitingItem = false;
    }
}
