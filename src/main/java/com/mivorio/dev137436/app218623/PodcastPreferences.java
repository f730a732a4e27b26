/*
 * Hosts the podcast preference screen in an AppCompat activity with an Up-enabled action bar, and
 * offers a static lookup of the stored default play mode. onCreate loads the layout, places a
 * PodcastPreferencesFragment in the content container, then configures the action bar. The lookup
 * reads the same default SharedPreferences key that the fragment manages.
 */
package com.mivorio.dev137436.app218623;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * This activity shows the podcast preferences.
 */
@SuppressWarnings("WeakerAccess")
public class PodcastPreferences extends AppCompatActivity {

	protected Toolbar toolbar;

	/**
	 * Returns the default Play Mode.
	 *
	 * @param context A context.
	 * @return The stored default Play Mode, or PlayMode.STREAM if no preferences are available.
	 */
	public static PlayMode getDefaultPlayMode (Context context) {
		// Returned unchanged when no preferences object is available.
		PlayMode playMode = PlayMode.STREAM;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs != null) {
			// The value is stored as an enum constant name, and an absent key yields STREAM's
			// name; a name matching no PlayMode constant makes valueOf throw
			// IllegalArgumentException.
			String playModeName = prefs.getString(
					PodcastPreferencesFragment.PrefNames.PREF_NAME_DEFAULT_PLAY_MODE,
					PlayMode.STREAM.name());
			playMode = PlayMode.valueOf(playModeName);
		}

		return playMode;
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(com.mivorio.dev137436.app218623.R.layout.podcast_preferences_layout);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(
						com.mivorio.dev137436.app218623.R.id.podcast_pref_content,
						new PodcastPreferencesFragment())
				.commit();

		// The toolbar is installed before getSupportActionBar so the settings below apply to it;
		// without a toolbar in the layout, the theme's action bar, if any, is configured instead.
		toolbar = findViewById(com.mivorio.dev137436.app218623.R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// Configure the action bar's display options and title.
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);

			actionBar.setDisplayUseLogoEnabled(false);

			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setDisplayShowTitleEnabled(true);

			actionBar.setTitle(
					com.mivorio.dev137436.app218623.R.string.options_menu_preferences);
		}
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {

		// The Up button closes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Home still reaches the superclass, so its return value decides whether the item counts
		// as handled.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStart () {
		super.onStart();
	}

	@Override
	protected void onStop () {
		super.onStop();

		// AdManager is notified only after the superclass has finished stopping.
		AdManager.onActivityStopped(this);
	}

}
