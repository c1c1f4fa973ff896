// Stand-in for the Google Mobile Ads SDK's AdListener: the ad service is not served here; the
// AdView stand-in calls these when a banner request is done.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
