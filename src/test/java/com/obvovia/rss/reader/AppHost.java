/*
 * Drives Robolectric's main looper and started-service queue until the app goes quiet. settle
 * idles the looper, builds and starts a service for each queued start intent, and drops a service
 * once it has stopped itself. It returns when no service is left running and no start is queued,
 * or when the timeout passes. The list of running services lives only for one call.
 */
package com.obvovia.rss.reader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of Android under Robolectric: runs the services the app starts, delivers what
 * the main looper holds (broadcasts, posted work) and lets background work finish.
 */
public final class AppHost {
    private AppHost() {
    }

    /** Runs started services and queued work until nothing is left, or the timeout passes. */
    public static void settle(long timeoutMillis) {
        Application app = RuntimeEnvironment.getApplication();
        List<ServiceController<? extends Service>> running = new ArrayList<>();
        // On timeout the loop just ends and settle returns without failing, so callers must check
        // the outcome themselves.
        long end = System.currentTimeMillis() + timeoutMillis;
        int startId = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                // The loop goes straight back to drain every queued intent before it checks for
                // stops; start ids count up from 1 within each call.
                running.add(start(intent, ++startId));
                continue;
            }
            // A service leaves the list only by calling stopSelf, so one that never stops keeps
            // settle waiting until the deadline.
            running.removeIf(c -> shadowOf(c.get()).isStoppedBySelf());
            if (running.isEmpty()) {
                // Idling again runs work posted by the last stopped service, and that work may
                // queue another start, which keeps the loop going.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null) {
                    return;
                }
            }
            pause();
        }
    }

    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> start(Intent intent, int startId) {
        try {
            // This needs an intent with an explicit component, since the class is loaded by its
            // name; an unknown class becomes an IllegalStateException.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildService(cls, intent).create().startCommand(0, startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pause() {
        try {
            // The short sleep between polls gives background threads time to post their results.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
