// Stand-in for the User Messaging Platform's ConsentInformation: the consent service is not served
// here. The stand-in's answer is always the same: no consent is required, so ads may be requested.
package com.google.android.ump;

import android.app.Activity;

/**
 * Lacks the library's reset and isConsentFormAvailable methods.
 */
public interface ConsentInformation {

    /** True when ads may be requested. */
    boolean canRequestAds();

    /** The consent status, as an int (the stand-in reports 1, "not required"). */
    int getConsentStatus();

    /** Calls one of the listeners on the main thread. */
    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                  OnConsentInfoUpdateSuccessListener onSuccess,
                                  OnConsentInfoUpdateFailureListener onFailure);

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }
}
