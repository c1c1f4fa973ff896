// Stand-in for the Google Mobile Ads SDK's AdSize: the ad service is not served here; only the
// standard banner size the app asks for.
package com.google.android.gms.ads;

public final class AdSize {

    /** Standard banner, 320x50 dp. */
    public static final AdSize BANNER = new AdSize(320, 50);

    final int mWidthDp;
    final int mHeightDp;

    private AdSize(int widthDp, int heightDp) {
        mWidthDp = widthDp;
        mHeightDp = heightDp;
    }

    @Override
    public String toString() {
        return mWidthDp + "x" + mHeightDp;
    }
}
