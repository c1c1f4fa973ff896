// Stand-in for the Google Mobile Ads SDK's InterstitialAd: the ad service is not served here, so
// nothing is displayed. load() delivers an ad when an ad unit id is given; show() reports the ad as
// shown and then dismissed (a second show() of the same ad reports a failure to show).
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class InterstitialAd {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_ALREADY_SHOWN = 2;
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private FullScreenContentCallback mCallback;
    private boolean mShown;

    private InterstitialAd() {
    }

    /** Answers on the main thread: onAdLoaded, or onAdFailedToLoad without an ad unit id. */
    public static void load(Context context, String adUnitId, AdRequest adRequest,
                            final InterstitialAdLoadCallback loadCallback) {
        if (loadCallback == null) {
            throw new IllegalArgumentException("The load callback must not be null");
        }
        final String problem;
        if (adRequest == null) {
            problem = "No ad request.";
        } else if (adUnitId == null || adUnitId.trim().isEmpty()) {
            problem = "The ad unit id is not set.";
        } else {
            problem = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A load never fails for network reasons in this stub.
                if (problem == null) {
                    loadCallback.onAdLoaded(new InterstitialAd());
                } else {
                    loadCallback.onAdFailedToLoad(
                            new LoadAdError(ERROR_CODE_INVALID_REQUEST, problem, ERROR_DOMAIN));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        mCallback = callback;
    }

    /** Answers on the main thread through the FullScreenContentCallback. */
    public void show(Activity activity) {
        final FullScreenContentCallback callback = mCallback;
        final boolean alreadyShown = mShown;
        mShown = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (alreadyShown) {
                    callback.onAdFailedToShowFullScreenContent(
                            new AdError(ERROR_CODE_ALREADY_SHOWN,
                                    "The ad has already been shown.", ERROR_DOMAIN));
                    return;
                }
                // Nothing is displayed and the activity is ignored. The SDK reports dismissal when
                // the user closes the ad; here it follows at once.
                callback.onAdShowedFullScreenContent();
                callback.onAdDismissedFullScreenContent();
            }
        });
    }
}
