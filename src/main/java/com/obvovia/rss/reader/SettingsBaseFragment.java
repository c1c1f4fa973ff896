package com.obvovia.rss.reader;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;

/**
 * Shared base for sub-screens: binds list summaries to values and hides list dividers.
 */
public class SettingsBaseFragment extends PreferenceFragment {

	/**
	 * One static listener is reused by every bound preference; it always returns true, so every
	 * new value is accepted.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String stringValue = value.toString();

			// Non-list preferences show the raw stored string as their summary.
			CharSequence summary = stringValue;
			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				summary = index >= 0 ? listPreference.getEntries()[index] : null;
			}
			preference.setSummary(summary);

			return true;
		}
	};

	/**
	 * Reads the stored value as a String with "" as default, so it suits only preferences stored
	 * as strings.
	 */
	static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), ""));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Remove list divider
		ListView listView  = getView().findViewById(android.R.id.list);
		// getView() is non-null by onActivityCreated, which is why the list can be looked up here.
		listView.setDivider(null);
	}

}
