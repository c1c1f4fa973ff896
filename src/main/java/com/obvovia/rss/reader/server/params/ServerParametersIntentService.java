/*
 * Runs a fetch of server parameters on the IntentService worker thread and then hands them to
 * ServerParametersHandler to save. Callers use the static starter, which queues one intent per
 * call.
 */
package com.obvovia.rss.reader.server.params;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Fetches the server parameters off the main thread and saves them in the preferences.
 */
public class ServerParametersIntentService extends IntentService {

    public ServerParametersIntentService() {
        super("ServerParametersIntentService");
    }

    /**
     * Each call queues one intent; IntentService handles queued intents one at a time.
     */
    public static void getParametersFromServer(Context context) {
        context.startService(new Intent(context, ServerParametersIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ServerParametersHandler handler = new ServerParametersHandler();
        try {
            // Saving happens only when the fetch throws no IOException.
            handler.getParametersFromServer(getPackageName());
            handler.saveParameters(this);
        } catch (IOException e) {
            // The failure is only printed; nothing is saved or retried.
            e.printStackTrace();
        }
    }
}
