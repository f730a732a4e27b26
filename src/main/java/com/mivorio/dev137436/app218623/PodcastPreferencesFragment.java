package com.mivorio.dev137436.app218623;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * This fragment shows the podcast preferences.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The names of the preferences managed by this Fragment.
	 */
	public static final class PrefNames {

		/** Preference name of the default play mode preference. */
		public static final String PREF_NAME_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
	}

	private ListPreference playModePreference;

	/**
	 * Adds the preferences from the XML resource and looks up the play mode list preference.
	 */
	@Override
	public void onCreatePreferences (Bundle savedInstanceState, String rootKey) {

		addPreferencesFromResource(com.mivorio.dev137436.app218623.R.xml.podcast_preferences);

		// The cast requires the preference under this key to be a ListPreference.
		playModePreference = (ListPreference)findPreference(PrefNames.PREF_NAME_DEFAULT_PLAY_MODE);
	}

	@Override
	public void onPause () {
		super.onPause();

		// Removal here pairs with registration in onResume, so the listener is only active while
		// the fragment is resumed.
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		if (sharedPreferences != null) {
			sharedPreferences
					.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume () {
		super.onResume();

		// Relies on onCreatePreferences having set playModePreference before the fragment resumes.
		playModePreference.setSummary(
				playModePreference.getEntry().toString());

		// Listen for preference changes while resumed.
		SharedPreferences sharedPreferences =
				PreferenceManager.getDefaultSharedPreferences(this.getActivity());
		if (sharedPreferences != null) {
			sharedPreferences
					.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged (
			SharedPreferences sharedPreferences, String key) {

		Preference preference = this.findPreference(key);
		// Only list preferences are refreshed. Changes to other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			preference.setSummary(listPreference.getEntry());
		}
	}
}
