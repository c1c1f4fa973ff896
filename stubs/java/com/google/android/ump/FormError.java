// Stand-in for the User Messaging Platform's FormError: the consent service is not served here;
// an error as a consent call reports it (code and message). The stand-in never fails, so it makes
// none.
package com.google.android.ump;

public class FormError {

    private final int mErrorCode;
    private final String mMessage;

    FormError(int errorCode, String message) {
        mErrorCode = errorCode;
        mMessage = message;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
