/*
 * Checks how server parameters are fetched and how the stored interstitial interval is used.
 * serve() replaces the stub server with one that knows package-to-interval pairs and the given
 * user values, and points the client at it through a system property. interval() reads the stored
 * interval, with -1 meaning nothing was saved. AppHost.settle waits for background work before
 * each assertion, and tearDown clears the property and stops the server.
 */
package com.obvovia.rss.reader.server.params;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obvovia.rss.reader.AppHost;
import com.obvovia.rss.reader.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import stubs.server.ServerParametersServer;

@RunWith(RobolectricTestRunner.class)
public class ServerParametersTest {
    private Application app;
    private SharedPreferences prefs;
    private ServerParametersServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        System.clearProperty("rss.serverparams.url");
        if (server != null) server.stop();
    }

    private void serve(Map<String, Integer> intervals, String user) throws Exception {
        // Stopping the earlier stub first lets one test swap server setups.
        if (server != null) server.stop();
        server = new ServerParametersServer(intervals, user, user);
        server.start(0);
        System.setProperty("rss.serverparams.url", server.url());
    }

    private int interval() {
        return prefs.getInt("interstitialAdInterval", -1);
    }

    @Test
    public void startFetchesTheIntervalForThisPackage() throws Exception {
        Map<String, Integer> m = new HashMap<>();
        m.put(app.getPackageName(), 7);
        m.put("other.app", 99);
        serve(m, null);
        // Starting the main activity alone triggers the fetch, and only this package's value, 7,
        // is stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.settle(20000);
        assertEquals(7, interval());
    }

    @Test
    public void nothingIsSavedForUnknownPackageRefusedLoginOrNoServer() throws Exception {
        // Three failing cases in turn (an unknown package, a server set up with user "someone",
        // and a stopped server) each leave nothing stored.
        serve(java.util.Collections.singletonMap("other.app", 5), null);
        ServerParametersIntentService.getParametersFromServer(app);
        AppHost.settle(20000);
        assertEquals(-1, interval());
        serve(java.util.Collections.singletonMap(app.getPackageName(), 5), "someone");
        ServerParametersIntentService.getParametersFromServer(app);
        AppHost.settle(20000);
        assertEquals(-1, interval());
        server.stop();
        ServerParametersIntentService.getParametersFromServer(app);
        AppHost.settle(20000);
        assertEquals(-1, interval());
    }

    @Test
    public void showInterstitialFollowsItsInterval() {
        long now = System.currentTimeMillis();
        // With no saved date, the first call returns false and records the current time as the
        // last showing.
        assertFalse(ServerParametersHandler.showInterstitial(app));
        assertTrue(prefs.getLong("interstitialAdShowedDate", 0) >= now);
        prefs.edit().putInt("interstitialAdInterval", 10).commit();
        // With an interval of 10 minutes, 9 minutes since the last showing is too soon and exactly
        // 10 minutes is enough.
        ServerParametersHandler.setInterstitialAdShowedDate(null, now - 9 * 60000L, app);
        assertFalse(ServerParametersHandler.showInterstitial(app));
        ServerParametersHandler.setInterstitialAdShowedDate(null, now - 10 * 60000L, app);
        assertTrue(ServerParametersHandler.showInterstitial(app));
        // An interval of 0 with no saved date returns true, unlike the first call with no interval
        // stored.
        prefs.edit().putInt("interstitialAdInterval", 0).remove("interstitialAdShowedDate").commit();
        assertTrue(ServerParametersHandler.showInterstitial(app));
    }
}
