// Stand-in for the User Messaging Platform's ConsentForm: the consent service is not served here,
// so no form is ever shown; only the dismissed listener the app passes is defined.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        /** error is null when the form closed normally (always, in the stand-in). */
        void onConsentFormDismissed(FormError error);
    }
}
