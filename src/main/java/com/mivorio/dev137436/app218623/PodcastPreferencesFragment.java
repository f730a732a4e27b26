package com.mivorio.dev137436.app218623;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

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
	 * Builds the preference screen through the preference manager, installs it if it differs from
	 * the current one, and then looks up the play mode list preference.
	 */
	@Override
	public final void a () {

		PreferenceManager prefManager = this.a_4;
		// The preference manager field is set only by super.onCreate. Calling this earlier fails
		// immediately.
		if (prefManager == null) {
			throw new RuntimeException("This should be called after super.onCreate.");
		}

		PreferenceScreen screen = this
				.a_4
				.a(
						d_3,
						this.a_4.b);

		// Replace the current preference screen and bind it if it changed.
		PreferenceManager manager = this.a_4;
		boolean result;
		// l() is called on the previous screen only when a different screen replaces it.
		if (screen != manager.b) {
			if (manager.b != null) {
				manager.b.l();
			}
			manager.b = screen;
			result = true;
		} else {
			result = false;
		}

		if (result && screen != null) {
			b = true;
			// At most one message 1 is queued at a time.
			if (this.c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// The cast requires the preference under this key to be a ListPreference.
		playModePreference = (ListPreference)this.a_4.b.b(PrefNames.PREF_NAME_DEFAULT_PLAY_MODE);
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

		// Relies on a() having set playModePreference before the fragment resumes.
		playModePreference.a(
				(CharSequence)playModePreference.f().toString());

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

		Preference preference = this.a(key);
		// Only list preferences are refreshed. Changes to other keys are ignored.
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference)preference;
			preference.a(listPreference.f());
		}
	}
}
