/*
 * Schedules the single exact alarm that drives background feed syncing, and offers a dialog that
 * sends the user to the system screen for granting exact-alarm access. setRecurringAlarm first
 * cancels any pending alarm for the sync receiver, then, if the sync preferences allow it, sets
 * one wake-up alarm one interval from now. The receiver calls setRecurringAlarm again each time it
 * fires, which is what makes the alarm repeat.
 */
package com.obvovia.rss.reader.service.alarmmanager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

public class AlarmManagerHelper {

    public static void exactAlarmDisabledDialog(final Activity activity, final boolean closeActivity) {
        // The dialog cannot be dismissed by tapping outside or pressing back, so the user must
        // pick one of the two buttons; with closeActivity set, either choice also backs out of the
        // activity.
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setMessage(activity.getString(R.string.alarm_message));
        alertDialog.setCancelable(false);
        alertDialog.setTitle(activity.getString(R.string.alarm_title));
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel), (dialog, whichButton) -> {
            dialog.dismiss();

            if (activity != null && closeActivity)
                activity.onBackPressed();

        });
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(android.R.string.ok), (dialog, whichButton) -> {

            if(activity != null)
            {
                // Opens this app's own exact-alarm settings page, identified by a package URI.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));

                if(closeActivity)
                    activity.onBackPressed();
            }
        });

        alertDialog.show();
    }

    public static void setRecurringAlarm(Context context) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, RssSyncStartServiceReceiver.class);
        // Request code 0 with the same receiver intent identifies the same alarm on every call, so
        // the cancel below removes whatever was scheduled before.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);

        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }

        int listSyncFrom = PreferenceHandler.getSyncFromPref(null, context);
        int listSyncFrequencyInMinutes = PreferenceHandler.getSyncFrequencyFromPref(null, context);

        // A sync-from value of -1 or a frequency of zero or less leaves the alarm cancelled.
        if (listSyncFrom != -1 && listSyncFrequencyInMinutes > 0) {

            if (alarmManager != null) {

                // Minutes to milliseconds: a frequency of 30 gives 30 * 60 * 1000 = 1800000 ms.
                int interval = listSyncFrequencyInMinutes * 60 * 1000;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                            pendingIntent);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    // Exact alarms need the user's permission from API 31 on
                    if (alarmManager.canScheduleExactAlarms()) {

                        // Without that permission no alarm is set on this path.
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                                pendingIntent);

                    }

                }  else {
                    // API 23 to 30 use the idle-tolerant variant so the alarm can still fire while
                    // the device is in Doze.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + interval,
                            pendingIntent);
                }
            }
        }
    }

}
