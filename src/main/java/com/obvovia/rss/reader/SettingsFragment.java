/*
 * Loads the root settings screen from a preference XML resource and turns five of its entries into
 * links that each start a new activity. Each link puts the clicked entry's own key under
 * INTENT_FRAGMENT; SettingsActivity compares that extra with the section keys to pick the
 * sub-screen to show. The look-and-feel link goes to SettingsLookAndFeelActivity and the other
 * four go back to SettingsActivity. An ads-consent entry is either removed or wired to the User
 * Messaging Platform privacy options form.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.widget.ListView;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import com.news.mma.R;

@SuppressWarnings("deprecation")
public class SettingsFragment extends PreferenceFragment {

	/**
	 * Intent extra key whose value is a section's preference key; SettingsActivity shows the root
	 * fragment when the extra is null or matches no section key.
	 */
	public static final String INTENT_FRAGMENT = "fragment";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Remove list divider
		ListView listView  = getView().findViewById(android.R.id.list);
		// getView() is non-null by onActivityCreated, so the list can be reached here; a null
		// divider draws no line between rows.
		listView.setDivider(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before every findPreference call below, because they search the hierarchy
		// inflated here; a key missing from the resource gives null and the following
		// setOnPreferenceClickListener call then throws.
		setupSimplePreferencesScreen();

		// Go to subpreference "look and feel"
		Preference prefLookAndFeel = findPreference(getString(R.string.preference_key_look_and_feel_menu));
		prefLookAndFeel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Unlike the other four sections, this one opens a separate activity class, while
				// still passing the same extra.
				Intent intent = new Intent(getActivity(), SettingsLookAndFeelActivity.class);
				intent.putExtra(INTENT_FRAGMENT, getString(R.string.preference_key_look_and_feel_menu));
				startActivity(intent);
				// Returning true tells the preference framework the click was handled, so no
				// default click handling follows.
				return true;	// click handled
			}
		});

		// Go to subpreference "synchronization"
		Preference prefSynchronization = findPreference(getString(R.string.preference_key_synchronization_menu));
		prefSynchronization.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Starts a fresh SettingsActivity on top of the current one, so Back returns to
				// this root list.
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				intent.putExtra(INTENT_FRAGMENT, getString(R.string.preference_key_synchronization_menu));
				startActivity(intent);
				return true;	// click handled
			}
		});

		// Go to subpreference "notification"
		Preference prefNotification = findPreference(getString(R.string.preference_key_notification_menu));
		prefNotification.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				intent.putExtra(INTENT_FRAGMENT, getString(R.string.preference_key_notification_menu));
				startActivity(intent);
				return true;	// click handled
			}
		});

		// Go to subpreference "cleanup"
		Preference prefCleanup = findPreference(getString(R.string.preference_key_cleanup_menu));
		prefCleanup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				intent.putExtra(INTENT_FRAGMENT, getString(R.string.preference_key_cleanup_menu));
				startActivity(intent);
				return true;	// click handled
			}
		});

		// Go to subpreference "other"
		Preference prefOther = findPreference(getString(R.string.preference_key_other_menu));
		prefOther.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), SettingsActivity.class);
				intent.putExtra(INTENT_FRAGMENT, getString(R.string.preference_key_other_menu));
				startActivity(intent);
				return true;	// click handled
			}
		});

		// Show privacy options form
		Preference prefUpdateConsent = findPreference(getString(R.string.preference_key_update_ads_consent));
		RssReaderApplication app = (RssReaderApplication) getActivity().getApplication();
		// The consent entry stays only for an unpaid app for which PreferenceHandler reports
		// privacy options as required; in any other case it is removed from the screen.
		if (app.isPaidVersion() || !PreferenceHandler.isPrivacyOptionsRequired(null, this.getActivity())) {
			// Remove preference if paid version or not required
			getPreferenceScreen().removePreference(prefUpdateConsent);
		} else {
			// Set preference onPreferenceClickListener
			prefUpdateConsent.setOnPreferenceClickListener(preference -> {
				// The form callback gets a FormError only on failure; a null error means the form
				// completed and nothing is logged.
				UserMessagingPlatform.showPrivacyOptionsForm(SettingsFragment.this.getActivity(), (FormError e) -> {
					if (e != null) {
						// Logs at warning level, tagged with this class's name, as "errorCode:
						// message".
						Log.w(SettingsFragment.class.getName(), String.format("%s: %s", e.getErrorCode(), e.getMessage()));
					}
				});
				return true;
			});
		}

	}

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		// Called once from onCreate; later lookups depend on the keys defined in this resource.
		addPreferencesFromResource(R.xml.preferences);
	}

}
