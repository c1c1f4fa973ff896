package com.obvovia.rss.reader;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Hosts one settings screen; which fragment fills the container is chosen once in onCreate from
 * the intent extra.
 */
public class SettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Set by the preference listener and consumed in onResume, so a theme change made on another
	 * screen restarts this one when it comes back.
	 */
	private boolean mChangeTheme = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the Theme
		ThemeUtils.onActivityCreateSetTheme(this, true);

		// The theme must be applied before the layout is inflated, or the views keep the old
		// theme.
		setContentView(R.layout.settings_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		// register listener for changes in the preferences
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);

		// Get fragment from intent, if any (fragment shown depends on which preference section was clicked, eg Look&Feel etc)
		String fragment = getIntent().getStringExtra(SettingsFragment.INTENT_FRAGMENT);

		// An extra that is null or matches no known key falls back to the root settings list.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		// Display the fragment for "Settings"
		if (fragment == null) {
			transaction.replace(R.id.container, new SettingsFragment());
		} else {
			if (fragment.equals(getString(R.string.preference_key_look_and_feel_menu))) {
				transaction.replace(R.id.container, new SettingsLookAndFeelFragment());
			} else if (fragment.equals(getString(R.string.preference_key_synchronization_menu))) {
				transaction.replace(R.id.container, new SettingsSyncronizationFragment());
			} else if (fragment.equals(getString(R.string.preference_key_notification_menu))) {
				transaction.replace(R.id.container, new SettingsNotificationFragment());
			} else if (fragment.equals(getString(R.string.preference_key_cleanup_menu))) {
				transaction.replace(R.id.container, new SettingsCleanupFragment());
			} else if (fragment.equals(getString(R.string.preference_key_other_menu))) {
				transaction.replace(R.id.container, new SettingsOtherFragment());
			} else {
				// root preference
				transaction.replace(R.id.container, new SettingsFragment());
			}
		}
		// Each start replaces the container content, so a re-created activity shows only the
		// fragment chosen by its intent.
		transaction.commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Set App not visible
		PreferenceHandler.setAppVisibleInPref(null, this, false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Need to restart activity if theme changed, ie return to this activity after selecting another theme
		if (mChangeTheme) {
			// Cleared before changeToTheme so the restart does not trigger another restart.
			mChangeTheme = false;

			ThemeUtils.changeToTheme(SettingsActivity.this);
		}

		// Set app as visible
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		// Only the theme key matters here; other preference changes are ignored.
		if (key.equals(getString(R.string.preference_key_theme))) {
			// Flag theme change, need to restart activity to apply new theme
			mChangeTheme = true;
		}
	}

}
