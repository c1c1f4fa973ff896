/*
 * Robolectric tests that check the sync alarm follows the preferences and the alarm's delivery
 * conditions. The first test expects the activity's first run to arm one alarm 60 minutes ahead, a
 * "sync_frequency" change to re-arm it, and "sync" at "-1" to cancel it. The second test fires the
 * alarm by hand through fireStartsSync and checks whether RssSyncService starts for each
 * app-visibility and Wi-Fi state.
 */
package com.obvovia.rss.reader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.service.alarmmanager.AlarmManagerHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SyncScheduleTest {
    private Application app;
    private SharedPreferences prefs;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // Makes the shadow report that exact alarms may be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    private void assertOneAlarmIn(int minutes) {
        List<ScheduledAlarm> all = alarms.getScheduledAlarms();
        assertEquals(1, all.size());
        // Converts the delay from now to the trigger into whole minutes, e.g. 1,800,000 ms ahead
        // rounds to 30.
        assertEquals(minutes, Math.round((all.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime()) / 60000.0));
    }

    @Test
    public void firstRunArmsAlarmAndSyncSettingsRearmOrCancelIt() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertOneAlarmIn(60);
        prefs.edit().putString("sync_frequency", "30").commit();
        assertOneAlarmIn(30);
        prefs.edit().putString("sync", "-1").commit();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    /**
     * Returns true only when firing the alarm started RssSyncService, and asserts that the alarm
     * is re-armed 60 minutes ahead whether or not a sync ran.
     */
    private boolean fireStartsSync() throws Exception {
        AlarmManagerHelper.setRecurringAlarm(app);
        // The saved intent is what the alarm's PendingIntent would broadcast when it fires.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        // Robolectric registers no manifest receivers here: check the declaration, then deliver as Android does
        app.getPackageManager().getReceiverInfo(fired.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(fired.getComponent().getClassName()).newInstance()).onReceive(app, fired);
        assertOneAlarmIn(60);
        Intent started = shadowOf(app).getNextStartedService();
        // A fire may start at most one service, and taking it here empties the queue for the next
        // call.
        assertNull(shadowOf(app).getNextStartedService());
        return started != null && started.getComponent().getClassName().equals(RssSyncService.class.getName());
    }

    @Test
    public void alarmStartsSyncOnlyWhenHiddenAndOnWifiWhenSet() throws Exception {
        assertTrue(fireStartsSync());
        prefs.edit().putBoolean("app_visible", true).commit();
        assertFalse(fireStartsSync());
        // With "sync" at "2" and no connected Wi-Fi in the shadow, no sync is expected.
        prefs.edit().putBoolean("app_visible", false).putString("sync", "2").commit();
        assertFalse(fireStartsSync());
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(fireStartsSync());
        // Clearing the Wi-Fi entry makes the same setting block the sync again.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertFalse(fireStartsSync());
    }
}
