/*
 * Handles each sync-alarm firing by scheduling the next alarm and then starting the sync service
 * when the app is not visible, subject to the Wi-Fi-only setting.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.service.RssSyncService;

public class RssSyncStartServiceReceiver extends BroadcastReceiver {

    /**
     * Uses the legacy per-type network info; false when there is no connectivity service or Wi-Fi
     * is not connected.
     */
    private boolean isWifiConnected(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            // getNetworkInfo returns null when the device has no Wi-Fi.
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            return networkInfo != null && networkInfo.isConnected();
        } else return false;

    }

    /**
     * Rescheduling comes first, so the alarm chain continues even on firings that start no sync.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // start recurring alarm!
        AlarmManagerHelper.setRecurringAlarm(context);

        Intent sendIntent;

        // A sync-from value of 2 requires Wi-Fi; any other value starts the sync over any
        // connection.
        if (/* get sync from pref list sync from any or wifi only */PreferenceHandler.getSyncFromPref(null, context) == 2) {

            if (isWifiConnected(context) && !PreferenceHandler.isAppVisible(null, context)) {

                sendIntent = new Intent(context, RssSyncService.class);
                context.startService(sendIntent);

            }

        } else if (!PreferenceHandler.isAppVisible(null, context)) {
            sendIntent = new Intent(context, RssSyncService.class);
            context.startService(sendIntent);
        }

    }

}
