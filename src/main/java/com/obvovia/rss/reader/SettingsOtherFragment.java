/*
 * Builds the "other" settings section, whose entries launch outside intents: a privacy policy
 * page, a feedback email, the store page, a paid-version page and a share email. Every listener is
 * attached after the XML is inflated, and each findPreference key must exist there. The
 * paid-version entry is removed or kept according to flags from RssReaderApplication.
 */
package com.obvovia.rss.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;

import com.news.mma.R;

@SuppressWarnings("deprecation")
public class SettingsOtherFragment extends SettingsBaseFragment {

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.preferences_other);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();

		// set activity label
		getActivity().setTitle(getString(R.string.preferences_other));

		// Privacy policy
		Preference privacyPolicy = findPreference(getActivity().getString(R.string.preference_key_privacy_policy));
		// Opens the URL held in the privacy_policy_url string resource with ACTION_VIEW, which
		// normally resolves to a browser.
		privacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent browser;
				// Handle web intent
				browser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getString(R.string.privacy_policy_url)));
				startActivity(browser);
				return true;
			}
		});

		// Feedback
		Preference feedback = findPreference(getActivity().getString(R.string.preference_key_feedback_mail));
		feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto;
				// the recipient comes from a string resource and the subject is filled in below.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getActivity().getString(R.string.feedback_mail_address), null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.feedback_subject));
				startActivity(intent);
				return true;
			}
		});

		// Rate app
		Preference rate = findPreference(getActivity().getString(R.string.preference_key_rate_app));
		rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Appends this app's own package name to the app_url prefix, so the link names the
				// installed package.
				intent.setData(Uri.parse(getString(R.string.app_url) + getActivity().getApplicationInfo().packageName));
				startActivity(intent);
				return true;
			}

		});

		// If the app is already the paid version or neither the MMA nor the RSS app, remove the "Get paid version" link
		Preference pro = findPreference(getActivity().getString(R.string.preference_key_pro_version));
		RssReaderApplication app = (RssReaderApplication) getActivity().getApplication();
		// The link survives only for an unpaid app for which isMmaApp or isRssApp is true; for a
		// paid app, or an app that is neither, it is removed.
		if (app.isPaidVersion() || (!app.isMmaApp() && !app.isRssApp())) {
			getPreferenceScreen().removePreference(pro);
		} else {
			// Get pro version
			pro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Same prefix as the rate link, but followed by the package_name_paid string
					// instead of the running package.
					intent.setData(Uri.parse(getString(R.string.app_url) + getString(R.string.package_name_paid)));
					startActivity(intent);
					return true;
				}

			});
		}

		// Share app
		Preference share = findPreference(getActivity().getString(R.string.preference_key_share_app));
		share.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The mailto URI has an empty address, so the user chooses the recipient; the body
				// text ends with this app's package name.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.shareapp_subject));
				intent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.shareapp_text) + getActivity().getApplicationInfo().packageName);
				startActivity(intent);
				return true;
			}

		});

	}

}
