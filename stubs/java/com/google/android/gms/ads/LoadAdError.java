// Stand-in for the Google Mobile Ads SDK's LoadAdError: the ad service is not served here; the
// error the stand-ins report when a request cannot be made (no ad unit id, no ad size). The
// constructor is for the stand-ins.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
