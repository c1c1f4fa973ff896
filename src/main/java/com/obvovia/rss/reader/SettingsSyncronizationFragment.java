/*
 * Shows the synchronization settings section and ties the sync frequency list's enabled state to
 * the chosen sync mode. Three entries get summary binding, and then the sync list's listener is
 * replaced so that it updates both its summary and the frequency list. On API 31 and later, a
 * missing exact-alarm permission triggers a dialog from AlarmManagerHelper.
 */
package com.obvovia.rss.reader;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.obvovia.rss.reader.service.alarmmanager.AlarmManagerHelper;
import com.news.mma.R;

@SuppressWarnings("deprecation")
public class SettingsSyncronizationFragment extends SettingsBaseFragment {

	/**
	 * Both fields are set in setupSimplePreferencesScreen and read later by the sync listener.
	 */
	private ListPreference syncList;
	private ListPreference syncFrequencyList;

	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.preferences_syncronization);

		// Bind the summaries of the preferences to their values. When their
		// values change, their summaries are updated to reflect the new value.
		bindPreferenceSummaryToValue(findPreference("sync_frequency"));
		// This sets the initial summary, but its shared listener is replaced on "sync" a few lines
		// below, so later changes go through the custom listener.
		bindPreferenceSummaryToValue(findPreference("sync"));
		bindPreferenceSummaryToValue(findPreference("sync_at_start"));

		syncList = (ListPreference) findPreference("sync");
		syncFrequencyList = (ListPreference) findPreference("sync_frequency");
		// Replaces the listener that was bound above; it sets the summary the same way and also
		// toggles the frequency entry.
		syncList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object value) {
				String stringValue = value.toString();
				int index = syncList.findIndexOfValue(stringValue);
				CharSequence summary = index >= 0 ? syncList.getEntries()[index] : null;
				syncList.setSummary(summary);
				// Index 0 disables the frequency list; every other index enables it, including -1
				// for a value not in the list. For example, index 2 enables it.
				if (index == 0) {
					// first entry is selected, disable the frequency setting
					syncFrequencyList.setEnabled(false);
				} else {
					syncFrequencyList.setEnabled(true);
				}
				return true;
			}
		});

		// Sets the starting state from the stored value: an index above 0 enables the list. An
		// unmatched value gives -1 and disables it here, while the listener would enable it for
		// -1.
		syncFrequencyList.setEnabled(syncList.findIndexOfValue(syncList.getValue()) > 0);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();

		// Set activity label
		getActivity().setTitle(getString(R.string.preferences_syncronization));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// For SDK 31 (Android 12) and later
			AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
			// canScheduleExactAlarms exists only from API 31, which is why the version check
			// guards it.
			if (!alarmManager.canScheduleExactAlarms()) {
				AlarmManagerHelper.exactAlarmDisabledDialog(getActivity(), true);
			}
		}

	}

}
