/*
 * Wraps a context to build notifications that open the main screen. On Android 8.0 and later the
 * constructor registers the single app channel that every built notification uses. On older
 * versions getNotification applies the user's vibration, LED and sound preferences to each
 * notification instead. The caller receives a builder and is left to post it through getManager.
 */
package com.obvovia.rss.reader.util;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.PreferenceHandler;
import com.news.mma.R;

public class NotificationUtils extends ContextWrapper {

    public static final String CHANNEL_ID = "Channel_1";

    private NotificationManager mManager;

    public NotificationUtils(Context base) {
        super(base);

        // Channels exist only from API 26; registering the same ID on each construction updates
        // the existing channel rather than adding another.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannels();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public void createChannels() {

        // create android channel
        NotificationChannel androidChannel = new NotificationChannel(CHANNEL_ID, getApplicationContext().getText(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
        // Show notifications of this channel on the lock screen
        androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        getManager().createNotificationChannel(androidChannel);
    }

    public NotificationManager getManager() {
        // Looked up once and cached for the lifetime of this wrapper.
        if (mManager == null) {
            mManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return mManager;
    }

    public NotificationCompat.Builder getNotification(String title, String body) {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.ic_notification)
                .setColor(getResources().getColor(R.color.primaryColor))
                .setAutoCancel(true);

        // Before API 26, vibration, lights and sound are per-notification settings; from 26 on
        // they belong to the channel, so this block is skipped.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The pattern waits 500 ms and then vibrates for 1000 ms.
            if(PreferenceHandler.vibrateWhenNotification(sharedPref, getApplicationContext()))
                notificationBuilder.setVibrate(new long[]{500, 1000});

            if(PreferenceHandler.ledWhenNotification(sharedPref, getApplicationContext())) {
                // LED.
                int ledColor = Color.RED;
                int ledOnMS = 2000; // Number of milliseconds to turn on LED
                int ledOffMS = 2000; // Number of milliseconds to turn off LED
                notificationBuilder.setLights(ledColor, ledOnMS, ledOffMS);
            }

            if(PreferenceHandler.soundWhenNotification(sharedPref, getApplicationContext())) {
                // NOTIFICATION SOUND
                notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }

        }

        // Creates an Intent for the Activity
        Intent notifyIntent =
                new Intent(getApplicationContext(), MainActivity.class);

        // Creates the PendingIntent
        TaskStackBuilder stackBuilder =
                TaskStackBuilder.create(getApplicationContext());

        // The stack holds MainActivity's declared parents and then MainActivity itself, so
        // pressing back from the opened screen follows that hierarchy.
        stackBuilder.addParentStack(MainActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(notifyIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification reuses one
        // PendingIntent.
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

        return notificationBuilder;
    }
}
