// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener: called by the
// MobileAds stand-in once "initialization" (nothing to start here) is done.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
