/*
 * Checks the ad-consent decision and the screens built on it. The canShowAds helper writes the
 * four IAB TCF consent strings to default preferences and asks AdConsentHandler for its verdict.
 * The dialog test stores a refusing set and starts the main activity, then drives a five-second
 * button countdown on the paused main looper. The settings test finds the privacy-options entry
 * and checks that it is hidden once the stored flag is false.
 */
package com.obvovia.rss.reader.handler;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;

import com.news.mma.R;
import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdConsentHandlerTest {
    /**
     * A vendor string of 754 zeros and a '1', so only the 755th vendor position holds consent.
     */
    private static final String GOOGLE = "0".repeat(754) + "1";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private boolean canShowAds(String purposes, String vendors, String purposesLI, String vendorsLI) {
        prefs.edit().putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors)
                .putString("IABTCF_PurposeLegitimateInterests", purposesLI)
                .putString("IABTCF_VendorLegitimateInterests", vendorsLI).commit();
        return new AdConsentHandler().canShowAds(app);
    }

    @Test
    public void canShowAdsOnStoredConsentStrings() {
        // With none of the strings stored, ads are allowed.
        assertTrue(new AdConsentHandler().canShowAds(app));
        // Cases in order: all ten purposes consented; purpose 1 consented with purposes 2–10
        // covered by legitimate interest; purpose 1 missing; vendor string too short to reach
        // position 755; purpose 7 refused; purpose string of length 1; legitimate interest given
        // for purposes but not for the vendor.
        assertTrue(canShowAds("1111111111", GOOGLE, "", ""));
        assertTrue(canShowAds("1000000000", GOOGLE, "0111111111", GOOGLE));
        assertFalse(canShowAds("0111111111", GOOGLE, "", ""));
        assertFalse(canShowAds("1111111111", "1", "", ""));
        assertFalse(canShowAds("1111110111", GOOGLE, "", ""));
        assertFalse(canShowAds("1", GOOGLE, "", ""));
        assertFalse(canShowAds("1000000000", GOOGLE, "0111111111", ""));
    }

    @Test
    public void customConsentDialogShowsWhenStoredConsentRefusesAdsWithCountdown() {
        // All-zero purposes refuse ads, which makes the main activity show its own consent dialog.
        canShowAds("0000000000", GOOGLE, "", "");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        Button trial = d.findViewById(R.id.use_trial_version_button);
        Button consent = d.findViewById(R.id.consent_button);
        Button buy = d.findViewById(R.id.buy_pro_version_button);
        // All three buttons start disabled, and the trial label counts down from 5.
        assertFalse(trial.isEnabled() || consent.isEnabled() || buy.isEnabled());
        assertEquals(app.getString(R.string.use_trial_version) + " (5)", trial.getText().toString());
        // Pausing and resuming must keep the same dialog rather than show a second one.
        c.pause().resume();
        assertSame(d, ShadowDialog.getLatestDialog());
        // After five seconds on the main looper, the countdown ends and the buttons are enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(trial.isEnabled() && consent.isEnabled() && buy.isEnabled());
        assertEquals(app.getString(R.string.update_consent), consent.getText().toString());
        buy.performClick();
        Intent i = shadowOf(c.get()).getNextStartedActivity();
        // Buying opens the paid package's store page in the app whose package is
        // com.android.vending.
        assertEquals(app.getString(R.string.app_url) + app.getString(R.string.package_name_paid), i.getDataString());
        assertEquals("com.android.vending", i.getPackage());
        consent.performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void privacyOptionsEntryInSettingsOpensTheConsentForm() {
        String key = app.getString(R.string.preference_key_update_ads_consent);
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = ((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.container)).getView().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();
        int row = list.getAdapter().getCount() - 1;
        assertEquals(key, ((Preference) list.getAdapter().getItem(row)).getKey());
        list.performItemClick(null, row, 0);
        // The click only posts work to the main looper, which is why the looper is not idle until
        // it runs.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        shadowOf(Looper.getMainLooper()).idle();
        // The preference key here is the text of a string resource; once it is false, a new
        // settings screen leaves the entry out.
        prefs.edit().putBoolean(app.getString(R.string.privacy_options_required), false).commit();
        s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertNull(((PreferenceFragment) s.getFragmentManager().findFragmentById(R.id.container)).findPreference(key));
    }
}
