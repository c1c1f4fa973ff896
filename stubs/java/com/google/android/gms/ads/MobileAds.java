// Stand-in for the Google Mobile Ads SDK's MobileAds entry point: the ad service is not served
// here. It keeps the settings it is given and reports initialization as complete at once.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public final class MobileAds {

    private static float sAppVolume = 1.0f;
    private static RequestConfiguration sRequestConfiguration;

    private MobileAds() {
    }

    /** Nothing to start: the listener is called on the main thread with a status. */
    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        // The context is ignored and nothing is set up, and the status passed holds no adapter
        // statuses.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(new InitializationStatus() { });
            }
        });
    }

    /** Volume for ads that play sound, 0 (muted) to 1. */
    public static void setAppVolume(float volume) {
        if (volume < 0f || volume > 1f) {
            throw new IllegalArgumentException("The app volume must be between 0 and 1");
        }
        sAppVolume = volume;
    }

    public static void setRequestConfiguration(RequestConfiguration requestConfiguration) {
        if (requestConfiguration == null) {
            throw new IllegalArgumentException("The request configuration must not be null");
        }
        sRequestConfiguration = requestConfiguration;
    }
}
