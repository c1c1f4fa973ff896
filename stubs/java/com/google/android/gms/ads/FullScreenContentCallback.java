// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback: the ad service is not
// served here; the InterstitialAd stand-in calls these when show() is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }
}
