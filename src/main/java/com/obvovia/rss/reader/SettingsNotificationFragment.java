/*
 * Shows the notification settings section, trimmed to what the running Android version supports.
 * Sound, vibration and LED entries are removed on API 26 and later. On API 33 and later, if the
 * POST_NOTIFICATIONS permission is not granted, a dialog opens during onCreate. Whichever button
 * the user picks, the dialog leaves this screen through the activity's back handling.
 */
package com.obvovia.rss.reader;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.news.mma.R;

@SuppressWarnings("deprecation")
public class SettingsNotificationFragment extends SettingsBaseFragment {

	private void notificationDisabledDialog() {
		// The dialog is not cancelable, so it can only be closed through one of its two buttons.
		AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		dialog.setMessage(getString(R.string.notification_message));
		dialog.setCancelable(false);
		dialog.setTitle(getString(R.string.notification_title));
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (dialogInterface, which) -> {
			dialogInterface.dismiss();
			// The fragment may be detached when the button is pressed, and getActivity() then
			// returns null, so the back call is skipped.
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), (dialogInterface, which) -> {
			// Opens the system's app details page for this package, built from a "package" scheme
			// URI carrying the package name.
			Intent myAppSettings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			myAppSettings.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
			startActivity(myAppSettings);
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
		});
		dialog.show();
	}

	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		addPreferencesFromResource(R.xml.preferences_notification);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupSimplePreferencesScreen();

		// Set activity label
		getActivity().setTitle(getString(R.string.preferences_notification));

		// since Android 8 remove settings for sound, vibration and LED as they are set per notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Each removal relies on findPreference finding the key in the inflated resource;
			// these three entries only stay on versions below API 26.
			getPreferenceScreen().removePreference(findPreference(getString(R.string.preference_key_notification_sound)));
			getPreferenceScreen().removePreference(findPreference(getString(R.string.preference_key_notification_vibrate)));
			getPreferenceScreen().removePreference(findPreference(getString(R.string.preference_key_notification_led)));
		}

		// The runtime permission check only runs on API 33 and later; on older versions this code
		// never shows the dialog.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// POST_NOTIFICATIONS permission (since Android 13)
			int permission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.POST_NOTIFICATIONS);
			// Runs during onCreate, so the dialog appears as soon as the section opens whenever
			// the permission is missing.
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// if notifications are disabled, show dialog
				this.notificationDisabledDialog();
			}
		}

	}

}
