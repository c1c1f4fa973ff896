/*
 * Fetches server parameters for a package with an authenticated HTTP POST and keeps
 * interstitial-ad timing in the default shared preferences. A caller first runs
 * getParametersFromServer, which stores the raw response body in an instance field. It then runs
 * saveParameters on the same instance, which parses that body as JSON and persists the interval,
 * so the two calls must come in that order. showInterstitial and setInterstitialAdShowedDate are
 * static and use only the two stored preference keys, so they need no fetched data.
 */
package com.obvovia.rss.reader.server.params;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerParametersHandler {
    /**
     * Read back by showInterstitial, which treats the interval as minutes and the showed date as
     * epoch milliseconds.
     */
    private static final String PREF_INTERSTITIAL_AD_INTERVAL = "interstitialAdInterval";
    private static final String PREF_INTERSTITIAL_AD_SHOWED_DATE = "interstitialAdShowedDate";

    /**
     * Raw response body from the last fetch, or null until getParametersFromServer has run;
     * saveParameters parses it.
     */
    private String mServerData;

    private final static String mUsername = "USERNAME_PLACEHOLDER";
    private final static String mPassword = "PASSWORD_PLACEHOLDER";

    /*
     * Function to make HTTP request to the server to get server parameters data
     */
    private String getAllServerData(String packageName) throws IOException {
        StringBuilder sb = new StringBuilder();
        HttpURLConnection conn = null;

        // Builds the HTTP Basic header from the user:password pair; NO_WRAP keeps the Base64 text
        // on one line, because a line break would corrupt the header value.
        String base64EncodedCredentials = "Basic " + Base64.encodeToString((mUsername + ":" + mPassword).getBytes(), Base64.NO_WRAP);
        // The endpoint can be overridden with the rss.serverparams.url system property; otherwise
        // the built-in default URL is used.
        URL url = new URL(System.getProperty("rss.serverparams.url", "https://params.example/ws/getServerParameters.php"));

        conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setReadTimeout(10000 /*milliseconds*/);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", base64EncodedCredentials);

            // The request body is a single form-style package_name field, with the value appended
            // exactly as given.
            String urlParameters  = "package_name=" + packageName;

            // Output must be enabled before getOutputStream is called, or the connection will not
            // supply a request body.
            conn.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream( conn.getOutputStream());

            wr.writeBytes(urlParameters);
            wr.flush();
            wr.close();

            // Starts the query
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Any status other than 200 leaves the builder empty, so the method returns an
                // empty string instead of throwing.
                InputStream is = null;
                BufferedReader reader = null;
                try {
                    is = new BufferedInputStream(conn.getInputStream());
                    reader = new BufferedReader(new InputStreamReader(is));

                    String result;
                    // readLine drops line terminators, so a multi-line response is joined into one
                    // string with no separators.
                    while ((result = reader.readLine()) != null) {
                        sb.append(result);
                    }

                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                }
            }
        } finally {
            // disconnect runs even when writing or reading throws, and the IOException still
            // reaches the caller.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return sb.toString();
    }

    /**
     * A null preferences argument falls back to the context's default shared preferences, and each
     * helper below does the same; a missing interval reads as -1.
     */
    private static int getInterstitialAdInterval(SharedPreferences preferences, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return preferences.getInt(PREF_INTERSTITIAL_AD_INTERVAL, -1);
    }

    private static long getInterstitialAdShowedDate(SharedPreferences preferences, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        // 0 means no date has been recorded yet; showInterstitial replaces it with the current
        // time on first use.
        return preferences.getLong(PREF_INTERSTITIAL_AD_SHOWED_DATE, 0L);
    }

    private static void setInterstitialAdInterval(SharedPreferences preferences, int interstitialAdInterval, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(PREF_INTERSTITIAL_AD_INTERVAL, interstitialAdInterval);
        // apply updates the in-memory value at once and writes to disk asynchronously.
        editor.apply();
    }

    public static void setInterstitialAdShowedDate(SharedPreferences preferences, long interstitialAdShowedDate, Context context) {
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(PREF_INTERSTITIAL_AD_SHOWED_DATE, interstitialAdShowedDate);
        editor.apply();
    }

    /*
     * Function to get parameters from server
     */
    public void getParametersFromServer(String packageName) throws IOException {
        mServerData = getAllServerData(packageName);
    }

    public void saveParameters(Context context) {
        try {
            // A malformed body, or a missing or non-integer interstitial_ad_interval key, raises
            // JSONException and leaves the stored interval unchanged.
            JSONObject jsonServerData = new JSONObject(mServerData);
            setInterstitialAdInterval(null, jsonServerData.getInt("interstitial_ad_interval"), context);
        } catch (JSONException ignored) { }
    }

    public static boolean showInterstitial(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preferences are fetched once and passed to the helpers, so the helpers skip their
        // own lookup.
        int interstitialAdInterval = getInterstitialAdInterval(preferences, context);

        long interstitialAdShowedDate = getInterstitialAdShowedDate(preferences, context);
        // On the first call no date is stored, so the current time becomes the starting point;
        // with an interval of 30 the method then returns false until 30 minutes have passed.
        if (interstitialAdShowedDate == 0) {
            interstitialAdShowedDate = System.currentTimeMillis();
            setInterstitialAdShowedDate(preferences, interstitialAdShowedDate, context);
        }

        // A negative interval, including the -1 default when nothing was saved, disables the ad.
        // Multiplying by 60000L converts minutes to milliseconds in long arithmetic: an interval
        // of 30 adds 1,800,000 ms to the stored date, and an interval of 0 returns true at once.
        return interstitialAdInterval >= 0 && System.currentTimeMillis() >= interstitialAdShowedDate + interstitialAdInterval * 60000L;
    }
}
