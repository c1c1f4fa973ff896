// Stand-in for the Google Mobile Ads SDK's InitializationStatus: the ad service is not served
// here; the app only receives it and reads nothing from it.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
