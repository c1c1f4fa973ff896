package com.obvovia.rss.reader;

import android.os.Bundle;

import com.news.mma.R;

/**
 * Cleanup sub-screen: how many weeks articles are kept.
 */
@SuppressWarnings("deprecation")
public class SettingsCleanupFragment extends SettingsBaseFragment {

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// Must run before findPreference, which returns null for keys not yet added.
		addPreferencesFromResource(R.xml.preferences_cleanup);

		// Bind the summary of the preference to its value. When the value
		// changes, the summary is updated to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("cleanup"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so the preference manager is ready.
		setupSimplePreferencesScreen();

		// Set activity label
		getActivity().setTitle(getString(R.string.preferences_cleanup));
	}

}
