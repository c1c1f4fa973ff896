// Stand-in for the Google Mobile Ads SDK's AdView: the ad service is not served here, so it shows
// no ads. It is a real (empty) view so the app can add it to its layouts; a request "loads" when
// the ad unit id and the ad size are set and a network is connected, and fails with a LoadAdError
// otherwise.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private static final int ERROR_CODE_INVALID_REQUEST = 1;
    private static final int ERROR_CODE_NETWORK_ERROR = 2;
    private static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdSize mAdSize;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        mAdListener = adListener;
    }

    /** Answers on the main thread: onAdLoaded, or onAdFailedToLoad for an incomplete request. */
    public void loadAd(AdRequest adRequest) {
        if (mDestroyed) {
            return;
        }
        final LoadAdError error;
        if (adRequest == null) {
            error = invalidRequest("No ad request.");
        } else if (mAdUnitId == null || mAdUnitId.trim().isEmpty()) {
            error = invalidRequest("The ad unit id is not set.");
        } else if (mAdSize == null) {
            error = invalidRequest("The ad size is not set.");
        } else if (!isConnected()) {
            error = new LoadAdError(ERROR_CODE_NETWORK_ERROR, "No network.", ERROR_DOMAIN);
        } else {
            error = null;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = mAdListener;
                if (mDestroyed || listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onAdLoaded();
                } else {
                    listener.onAdFailedToLoad(error);
                }
            }
        });
    }

    private boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private static LoadAdError invalidRequest(String message) {
        return new LoadAdError(ERROR_CODE_INVALID_REQUEST, message, ERROR_DOMAIN);
    }

    public void pause() {
    }

    public void resume() {
    }

    /** No callback is delivered after this. */
    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
        mMainHandler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
