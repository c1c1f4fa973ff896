/*
 * Robolectric tests that drive the settings screens through their UI: opening the root and each
 * section from the main menu, tapping preference rows, and picking list entries in their dialogs.
 * They then check summaries, values read back through PreferenceHandler, scheduled alarms, and the
 * restart after a theme change. The helpers chain together: open builds the matching activity
 * class from an intent and drains the main looper, and section opens one screen by its menu key.
 * click finds a row in the fragment's ListView by preference key, and choose clicks a list
 * preference and then picks an entry by value in the newest dialog. setUp allows exact alarms and
 * the notification permission, so screens open without their permission dialogs unless a test
 * takes these back.
 */
package com.obvovia.rss.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import com.news.mma.R;
import com.obvovia.rss.reader.theme.ThemeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;
    /**
     * Used only to check which keys are stored after the screens have been opened.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // With exact alarms allowed, the sync section opens without its alarm dialog; the
        // system-settings test turns this off to see that dialog.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Granting this lets the notification section open without its permission dialog; the
        // system-settings test denies it to see the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Robolectric needs a concrete class, so an intent whose component name ends in
     * "LookAndFeelActivity" builds the subclass and any other builds SettingsActivity. The intent
     * must name a component, or getComponent() returns null and this throws. Idling the looper
     * runs work posted during setup, such as dialogs, before the caller asserts.
     */
    private SettingsActivity open(Intent intent) {
        Class<? extends SettingsActivity> cls = intent.getComponent().getClassName().endsWith("LookAndFeelActivity")
                ? SettingsLookAndFeelActivity.class : SettingsActivity.class;
        SettingsActivity a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * The INTENT_FRAGMENT extra carries a section's menu key and selects which section fragment
     * the activity shows.
     */
    private SettingsActivity section(String key) {
        return open(new Intent(app, SettingsActivity.class).putExtra(SettingsFragment.INTENT_FRAGMENT, key));
    }

    private static PreferenceFragment fragment(SettingsActivity a) {
        // The screen's fragment sits in R.id.container and is the platform PreferenceFragment, not
        // a support fragment.
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Each adapter item is a Preference, so the first row whose key matches is clicked, which runs
     * that preference's click handling. If no row has the key, for example because the screen
     * removed that preference, the test fails here.
     */
    private static void click(SettingsActivity a, String key) {
        ListView list = fragment(a).getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
        fail("no row " + key);
    }

    /**
     * Clicking a ListPreference opens its choice dialog. The value is turned into its position
     * among the entry values, and that row of the dialog list is clicked; findIndexOfValue gives
     * -1 for an unknown value. For example, choose(a, "cleanup", "4") clicks the entry valued "4",
     * and the summary then reads "4 weeks". Dismissing and then idling lets the change listeners'
     * posted work finish.
     */
    private static void choose(SettingsActivity a, String key, String value) {
        click(a, key);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getListView().performItemClick(null, ((ListPreference) fragment(a).findPreference(key)).findIndexOfValue(value), 0);
        d.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The next alarm on the shadow AlarmManager, or null when none is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void settingsMenuOpensRootAndEachSectionWithSummaries() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Settings is started for a result, which the theme test later hands back to MainActivity
        // through onActivityResult.
        SettingsActivity root = open(shadowOf(main).getNextStartedActivityForResult().intent);
        assertTrue(fragment(root) instanceof SettingsFragment);
        // Parallel arrays: the row for keys[i] must open an activity showing screens[i].
        int[] keys = {R.string.preference_key_look_and_feel_menu, R.string.preference_key_synchronization_menu,
                R.string.preference_key_notification_menu, R.string.preference_key_cleanup_menu, R.string.preference_key_other_menu};
        Class<?>[] screens = {SettingsLookAndFeelFragment.class, SettingsSyncronizationFragment.class,
                SettingsNotificationFragment.class, SettingsCleanupFragment.class, SettingsOtherFragment.class};
        SettingsActivity[] opened = new SettingsActivity[keys.length];
        for (int i = 0; i < keys.length; i++) {
            click(root, app.getString(keys[i]));
            // Each row click starts a new activity. open builds it, and for the look-and-feel row
            // open picks the subclass, as the next assertion checks.
            opened[i] = open(shadowOf(root).getNextStartedActivity());
            assertEquals(screens[i], fragment(opened[i]).getClass());
        }
        assertTrue(opened[0] instanceof SettingsLookAndFeelActivity);
        // These summaries are read before anything is stored, so they show the screens' default
        // entries.
        assertEquals("Last viewed feed", fragment(opened[0]).findPreference("default_feed").getSummary());
        assertEquals("Light", fragment(opened[0]).findPreference(app.getString(R.string.preference_key_theme)).getSummary());
        assertEquals("On any network", fragment(opened[1]).findPreference("sync").getSummary());
        assertEquals("1 hour", fragment(opened[1]).findPreference("sync_frequency").getSummary());
        assertEquals("1 week", fragment(opened[3]).findPreference("cleanup").getSummary());
        // Choosing value "4" must update both the summary and the stored value, which
        // getCleanupFromPref returns as the number 4.
        choose(opened[3], "cleanup", "4");
        assertEquals("4 weeks", fragment(opened[3]).findPreference("cleanup").getSummary());
        assertEquals(4, PreferenceHandler.getCleanupFromPref(null, app));
    }

    @Test
    public void everyKeyTheCodeReadsIsOnAScreenWithTheDefaultTheCodeAssumes() {
        // Every getter is read before any screen opens, so the string holds the code's own
        // fallbacks. Opening four sections must leave all readings unchanged and must store every
        // listed key. A screen default that differed from a getter's fallback would therefore fail
        // the equality check.
        String before = readAll();
        for (int key : new int[]{R.string.preference_key_look_and_feel_menu, R.string.preference_key_synchronization_menu,
                R.string.preference_key_notification_menu, R.string.preference_key_cleanup_menu}) {
            section(app.getString(key));
        }
        assertEquals(before, readAll());
        for (String key : new String[]{"cleanup", "pref_clear_cache_on_exit", "default_feed", "external_browser_checkbox",
                "show_images_in_list", "show_next_feed_when_marked_all_read", "show_read", "start_with_left_drawer_open",
                "pref_swipe_action", "sync", "sync_at_start", "sync_frequency", "theme", "only_title", "mark_all_read_confirm_dialog",
                "visit_website_button", "go_directly_to_website", "notifications", "notification_sound", "notification_vibrate", "notification_led"}) {
            assertTrue(key, prefs.contains(key));
        }
    }

    private String readAll() {
        // All getters are called with a null first argument and the application context. Their
        // results are joined into one string only to detect any change between the two calls.
        return "" + PreferenceHandler.getCleanupFromPref(null, app) + PreferenceHandler.isClearCacheEnabled(null, app)
                + PreferenceHandler.getDefaultFeedFromPref(null, app) + PreferenceHandler.isExternalBrowserSet(null, app)
                + PreferenceHandler.isShowImagesInListSet(null, app) + PreferenceHandler.showNextFeed(null, app)
                + PreferenceHandler.isShowReadSet(null, app) + PreferenceHandler.isStartWithLeftDrawerOpenSet(null, app)
                + PreferenceHandler.isSwipeActionFromPrefActivated(null, app) + PreferenceHandler.getSyncFromPref(null, app)
                + PreferenceHandler.getSyncAtStartFromPref(null, app) + PreferenceHandler.getSyncFrequencyFromPref(null, app)
                + PreferenceHandler.getTheme(null, app) + PreferenceHandler.showTitleOnly(null, app)
                + PreferenceHandler.isMarkAllReadConfirmDialogEnabled(null, app) + PreferenceHandler.isVisitWebsiteButtonEnabled(null, app)
                + PreferenceHandler.loadWebsiteDirectly(null, app) + PreferenceHandler.isNotificationSet(null, app)
                + PreferenceHandler.soundWhenNotification(null, app) + PreferenceHandler.vibrateWhenNotification(null, app)
                + PreferenceHandler.ledWhenNotification(null, app);
    }

    @Test
    public void changesRescheduleSyncRebuildListAndRestartInNewTheme() {
        // MainActivity is paused as it would be behind settings. The root settings activity is
        // built from the menu's intent and then paused, so that resuming it later shows how it
        // reacts to a theme change.
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mc.get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent toSettings = shadowOf(main).getNextStartedActivity();
        mc.pause();
        ActivityController<SettingsActivity> rc = Robolectric.buildActivity(SettingsActivity.class, toSettings).setup().pause();
        SettingsActivity root = rc.get();
        SettingsActivity sync = section(app.getString(R.string.preference_key_synchronization_menu));
        // Value "-1" turns sync off (the summary reads "Off"), which must leave no alarm
        // scheduled.
        choose(sync, "sync", "-1");
        assertNull(alarm());
        choose(sync, "sync", "1");
        choose(sync, "sync_frequency", "30");
        // Milliseconds until the trigger are turned into minutes, and adding 30000 ms (half a
        // minute) rounds to the nearest minute. For example, 1,799,990 ms ahead gives (1,799,990 +
        // 30,000) / 60,000 = 30 in long division.
        assertEquals(30, (alarm().getTriggerAtMs() - SystemClock.elapsedRealtime() + 30000) / 60000);
        SettingsActivity look = open(new Intent(app, SettingsLookAndFeelActivity.class)
                .putExtra(SettingsFragment.INTENT_FRAGMENT, app.getString(R.string.preference_key_look_and_feel_menu)));
        // The current list fragment is kept so that its identity can be compared after main
        // resumes.
        Object list = main.getSupportFragmentManager().findFragmentById(R.id.container);
        click(look, "show_images_in_list");
        // The click toggles the checkbox, and the stored value must now read false.
        assertFalse(PreferenceHandler.isShowImagesInListSet(null, app));
        // Resuming main after a list-related change must replace the list fragment with a new
        // instance.
        mc.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(list, main.getSupportFragmentManager().findFragmentById(R.id.container));
        mc.pause();
        list = main.getSupportFragmentManager().findFragmentById(R.id.container);
        click(look, app.getString(R.string.preference_key_only_title));
        mc.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(list, main.getSupportFragmentManager().findFragmentById(R.id.container));
        mc.pause();
        // After the theme changes to dark, resuming the paused root settings activity must finish
        // it and start it again with the changeTheme extra set.
        choose(look, app.getString(R.string.preference_key_theme), app.getString(R.string.theme_dark_value));
        rc.resume();
        assertTrue(root.isFinishing());
        Intent again = shadowOf(root).getNextStartedActivity();
        assertTrue(again.getBooleanExtra("changeTheme", false));
        open(again);
        assertTrue(ThemeUtils.isDarkTheme());
        // Passing the result with request code RESULT_SETTINGS_ACTIVITY and result code 0
        // (RESULT_CANCELED) must still finish main. The intent main then starts builds an activity
        // that uses the dark style.
        main.onActivityResult(MainActivity.RESULT_SETTINGS_ACTIVITY, 0, null);
        assertTrue(main.isFinishing());
        Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertEquals(R.style.myAppThemeDark, ThemeUtils.styleId);
    }

    private static void ok() {
        // Idling after the positive click runs the work that the click posts, such as starting the
        // settings intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String uri(Intent i) {
        return i.getData().getScheme() + ":" + i.getData().getSchemeSpecificPart();
    }

    /**
     * The frequency row is enabled only while sync is not "-1". Reopening the section checks that
     * the enabled state also comes from the stored value, not only from the change listener.
     */
    @Test
    public void syncFrequencyIsEnabledOnlyWhileSyncIsOn() {
        SettingsActivity sync = section(app.getString(R.string.preference_key_synchronization_menu));
        Preference frequency = fragment(sync).findPreference("sync_frequency");
        assertTrue(frequency.isEnabled());
        choose(sync, "sync", "-1");
        assertFalse(frequency.isEnabled());
        assertEquals("Off", fragment(sync).findPreference("sync").getSummary());
        assertEquals(-1, PreferenceHandler.getSyncFromPref(null, app));
        sync = section(app.getString(R.string.preference_key_synchronization_menu));
        frequency = fragment(sync).findPreference("sync_frequency");
        assertFalse(frequency.isEnabled());
        choose(sync, "sync", "2");
        assertTrue(frequency.isEnabled());
    }

    @Test
    public void notificationAndSyncSectionsOfferSystemSettingsDialogs() {
        SettingsActivity n = section(app.getString(R.string.preference_key_notification_menu));
        // The master notification row stays on the screen, while the sound, vibrate and LED rows
        // are removed, even though their keys are still stored.
        assertNotNull(fragment(n).findPreference(app.getString(R.string.preference_key_notifications)));
        for (int key : new int[]{R.string.preference_key_notification_sound, R.string.preference_key_notification_vibrate, R.string.preference_key_notification_led}) {
            assertNull(fragment(n).findPreference(app.getString(key)));
        }
        section(app.getString(R.string.preference_key_synchronization_menu));
        // With both permissions granted, opening the sync section shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Once the notification permission is denied, the section shows a dialog, and OK opens
        // this package's app-details settings.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        n = section(app.getString(R.string.preference_key_notification_menu));
        assertEquals(app.getString(R.string.notification_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ok();
        Intent i = shadowOf(n).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, i.getAction());
        assertEquals("package:" + app.getPackageName(), i.getDataString());
        // Once exact alarms are disallowed, the sync section shows a dialog. OK asks for the
        // exact-alarm permission and finishes the section.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        SettingsActivity sync = section(app.getString(R.string.preference_key_synchronization_menu));
        assertEquals(app.getString(R.string.alarm_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ok();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(sync).getNextStartedActivity().getAction());
        assertTrue(sync.isFinishing());
    }

    @Test
    public void otherSectionOpensItsIntentsWithoutThePaidEntry() {
        SettingsActivity other = section(app.getString(R.string.preference_key_other_menu));
        // The pro-version row must be absent from the Other section.
        assertNull(fragment(other).findPreference(app.getString(R.string.preference_key_pro_version)));
        String pkg = app.getPackageName();
        // Each row's key, the expected intent action and the expected URI. rate_app appends the
        // package name to the app_url string, and share_app sends to a bare "mailto:".
        String[][] expected = {
                {"privacy_policy", Intent.ACTION_VIEW, app.getString(R.string.privacy_policy_url)},
                {"feedback_mail", Intent.ACTION_SENDTO, "mailto:" + app.getString(R.string.feedback_mail_address)},
                {"rate_app", Intent.ACTION_VIEW, app.getString(R.string.app_url) + pkg},
                {"share_app", Intent.ACTION_SENDTO, "mailto:"}};
        for (String[] e : expected) {
            click(other, e[0]);
            Intent i = shadowOf(other).getNextStartedActivity();
            assertEquals(e[1], i.getAction());
            assertEquals(e[2], uri(i));
        }
    }

    @Test
    public void feedbackMenuItemOpensMail() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_feedback);
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("mailto:" + app.getString(R.string.feedback_mail_address), uri(i));
        assertEquals(app.getString(R.string.feedback_subject), i.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
