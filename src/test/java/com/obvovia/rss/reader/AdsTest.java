package com.obvovia.rss.reader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.server.params.ServerParametersHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Checks that ads start up with the app, that banners fill their list rows in turn, and when the
 * interstitial shows as the article screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Reads a private static field of MobileAds by reflection, so the test can check values that
     * hold before any activity is built.
     */
    private static Object stat(String name) throws Exception {
        Field f = MobileAds.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Runs everything posted to the paused main looper; without this, posted callbacks would stay
     * queued and the asserts would see the old state.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startUpInitialisesAdsAndStoresConsent() throws Exception {
        assertEquals(0f, stat("sAppVolume"));
        assertNotNull(stat("sRequestConfiguration"));
        // Neither consent key may exist yet, so the asserts below prove that starting MainActivity
        // wrote them.
        assertFalse(prefs.contains("can_request_ads") || prefs.contains("consent_status"));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertTrue(PreferenceHandler.canRequestAds(null, app));
        assertEquals(1, PreferenceHandler.getPreviousConsentStatus(null, app));
    }

    @Test
    public void bannersLoadOneAfterAnotherIntoTheirRowsAndFailedOnesAreSkipped() throws Exception {
        // The seconds 10 to 21 give each of the 12 items its own publication time, so the row
        // order is fixed.
        for (int i = 0; i < 12; i++) {
            ContentValues v = new ContentValues();
            v.put("feed_id", 5);
            v.put("feed_name", "F");
            v.put("guid", "g" + i);
            v.put("title", "t" + i);
            v.put("pub_date", "2024-01-01 10:00:" + (10 + i) + ".000");
            v.put("read", 0);
            app.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, v);
        }
        MainFragment list = startList(() -> { });
        RecyclerView rv = list.getActivity().findViewById(R.id.recyclerView);
        assertEquals(2, list.mBannerAds.size());
        assertSame(list.mBannerAds.get(0), card(rv, 2).getChildAt(0));
        assertSame(list.mBannerAds.get(1), card(rv, 9).getChildAt(0));

        // the first banner is asked for with no network and fails; the next one loads
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The network comes back only after create() and start(), so only requests made in those
        // steps see no network.
        list = startList(() -> shadowOf(cm).setActiveNetworkInfo(network));
        rv = list.getActivity().findViewById(R.id.recyclerView);
        assertEquals(1, list.mBannerAds.size());
        assertSame(list.mBannerAds.get(0), card(rv, 2).getChildAt(0));
        assertEquals(View.GONE, card(rv, 9).getVisibility());
    }

    /**
     * Waits for the list to reach 15 rows, for at most 500 rounds of about 10 ms each (roughly 5
     * s), then drains the looper once more.
     */
    private MainFragment startList(Runnable afterStart) throws InterruptedException {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        afterStart.run();
        MainActivity main = c.postCreate(null).resume().visible().get();
        RecyclerView rv = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < 500 && rv.getAdapter().getItemCount() < 15; i++) {
            idle();
            Thread.sleep(10);
        }
        idle();
        return (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ViewGroup card(RecyclerView rv, int position) {
        // A 20000 px tall layout gives every row a view holder; rows left off screen would make
        // findViewHolderForAdapterPosition return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 20000);
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ad_card_view);
    }

    private DetailActivity closeArticleScreen(int interval, long shownAt) {
        prefs.edit().putInt("interstitialAdInterval", interval).commit();
        ServerParametersHandler.setInterstitialAdShowedDate(null, shownAt, app);
        ActivityController<DetailActivity> c = Robolectric.buildActivity(DetailActivity.class).setup();
        idle();
        c.get().finish();
        idle();
        return c.get();
    }

    @Test
    public void interstitialShowsWhenDueAsTheArticleScreenCloses() {
        long before = System.currentTimeMillis();
        // An interval of 0 and a last showing at 1 ms make the interstitial due, so the stored
        // date moves to now.
        assertTrue(closeArticleScreen(0, 1).isFinishing());
        assertTrue(prefs.getLong("interstitialAdShowedDate", 0) >= before);
        // Shown 59 minutes ago (59 × 60000 = 3,540,000 ms) with an interval of 60, it is not yet
        // due, so the stored date stays unchanged.
        closeArticleScreen(60, before - 59 * 60000L);
        assertEquals(before - 59 * 60000L, prefs.getLong("interstitialAdShowedDate", 0));
    }
}
