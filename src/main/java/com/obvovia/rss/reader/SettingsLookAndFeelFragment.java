package com.obvovia.rss.reader;

import android.os.Bundle;

import com.news.mma.R;

/**
 * Look-and-feel sub-screen; its title is set on the hosting activity.
 */
@SuppressWarnings("deprecation")
public class SettingsLookAndFeelFragment extends SettingsBaseFragment {

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.preferences_look_and_feel);

		// Bind the summary of the preference to its value. When the value
		// changes, the summary is updated to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("default_feed"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loading happens after super.onCreate so the preference manager is ready.
		setupSimplePreferencesScreen();

		// Set activity label
		getActivity().setTitle(getString(R.string.preferences_look_and_feel));
	}

}
