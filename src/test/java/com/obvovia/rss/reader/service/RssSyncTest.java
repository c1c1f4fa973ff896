/*
 * Runs article syncing from end to end against feeds served by a local TestFeedServer. addFeed
 * stores a feed row pointing at a served path with an optional latest_pubdate, and query() reads
 * one column sorted and comma-joined, so guids() and latest() give compact strings. The tests
 * cover sync at launch, from the refresh menu and from the drawer pull; sync from the background
 * service with its notification and permission request; skipping of dates at or before the feed's
 * latest; deletion of old articles; and date formatting from two threads. AppHost.settle waits for
 * background work between steps.
 */
package com.obvovia.rss.reader.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.news.mma.R;
import com.obvovia.rss.reader.AppHost;
import com.obvovia.rss.reader.DrawerFeedsFragment;
import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.TestFeedServer;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.util.NotificationUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class RssSyncTest {
    /**
     * RFC 822 dates a day apart, so each new item is newer than the last stored one.
     */
    private static final String D1 = "Mon, 01 Jan 2024 10:00:00 GMT", D2 = "Tue, 02 Jan 2024 10:00:00 GMT",
            D3 = "Wed, 03 Jan 2024 10:00:00 GMT";
    /**
     * The stored date form; day() and addItem() both use it, and toContentValues adds
     * milliseconds.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private TestFeedServer server;
    private Application app;
    private ContentResolver cr;
    private SharedPreferences prefs;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        server = new TestFeedServer();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        nm = app.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String rss(String... items) {
        return "<rss version=\"2.0\"><channel><title>T</title>" + String.join("", items) + "</channel></rss>";
    }

    private static String item(String guid, String date) {
        return "<item><title>" + guid + "</title><guid>" + guid + "</guid><pubDate>" + date + "</pubDate></item>";
    }

    /**
     * Converts an RFC 822 date into the local "yyyy-MM-dd HH:mm:ss" form that latest_pubdate
     * holds.
     */
    private String day(String rfc822) throws Exception {
        return sdf.format(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US).parse(rfc822));
    }

    private long addFeed(String path, String xml, String latest) {
        ContentValues v = new ContentValues();
        v.put("name", path);
        v.put("url", server.put(path, xml));
        v.put("latest_pubdate", latest);
        // The provider returns the new row's URI, whose last segment is the new feed id.
        return Long.parseLong(cr.insert(MyContentProvider.CONTENT_URI_RSS_FEED, v).getLastPathSegment());
    }

    /**
     * Returns an empty string when no row matches.
     */
    private String query(android.net.Uri uri, String col, String where) {
        Cursor c = cr.query(uri, new String[]{col}, where, null, col);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        return sb.toString();
    }

    private String guids() {
        return query(MyContentProvider.CONTENT_URI_RSS_ITEM, "guid", null);
    }

    private String latest(long feedId) {
        return query(MyContentProvider.CONTENT_URI_RSS_FEED, "latest_pubdate", "_id = " + feedId);
    }

    @Test
    public void syncAtStartRefreshAndPullStoreNewArticlesOnce() throws Exception {
        // A null latest date means every item in the feed counts as new.
        long id = addFeed("/a", rss(item("a1", D1), item("a2", D2)), null);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.settle(10000);
        assertEquals("a1,a2", guids());
        // The feed's latest date moves to its newest article, D2.
        assertEquals(day(D2), latest(id));
        // A sync while the activity is shown gives a toast instead of a notification and stops the
        // spinner.
        assertEquals(app.getString(R.string.new_articles_added), ShadowToast.getTextOfLatestToast());
        SwipeRefreshLayout list = act.findViewById(R.id.container).findViewById(R.id.swipe_container);
        assertFalse(list.isRefreshing());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        ShadowToast.reset();
        // The refresh menu item turns the spinner on; with nothing new, no toast is shown and the
        // spinner goes off again.
        shadowOf(act).clickMenuItem(R.id.actionbar_refresh);
        assertTrue(list.isRefreshing());
        AppHost.settle(10000);
        assertEquals("a1,a2", guids());
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(list.isRefreshing());

        // Serving a third item and pulling the drawer adds only a3 and moves the latest date to
        // D3.
        server.put("/a", rss(item("a1", D1), item("a2", D2), item("a3", D3)));
        DrawerFeedsFragment drawer = (DrawerFeedsFragment) act.getSupportFragmentManager()
                .findFragmentById(R.id.drawer_left_container);
        drawer.onRefresh();
        AppHost.settle(10000);
        assertEquals("a1,a2,a3", guids());
        assertEquals(day(D3), latest(id));
        assertFalse(((SwipeRefreshLayout) drawer.getView().findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(app.getString(R.string.new_articles_added), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundSyncNotifiesAndLaunchClearsAndAsksPermission() {
        addFeed("/n", rss(item("n1", D1), item("n2", D2)), null);
        // A service sync with no activity open posts a notification on the app channel that counts
        // the two new articles.
        app.startService(new Intent(app, RssSyncService.class));
        AppHost.settle(10000);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(NotificationUtils.CHANNEL_ID, n.getChannelId());
        assertEquals(app.getString(R.string.updates) + " (2)", shadowOf(n).getContentText());

        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Launching the activity clears the notification and asks for POST_NOTIFICATIONS with
        // REQUEST_NOTIFICATION.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        ShadowActivity.PermissionsRequest req = shadowOf(c.get()).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_NOTIFICATION, req.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, req.requestedPermissions[0]);
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // Denying the request turns the notification setting off.
        assertFalse(PreferenceHandler.isNotificationSet(prefs, app));

        AppHost.settle(10000);
        c.pause();
        server.put("/n", rss(item("n3", D3)));
        app.startService(new Intent(app, RssSyncService.class));
        AppHost.settle(10000);
        assertEquals("n1,n2,n3", guids());
        // After the denial, the next background sync stores n3 but posts nothing, and a newly
        // started activity asks no more.
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
        c.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A late grant for the same request turns the setting back on.
        assertTrue(PreferenceHandler.isNotificationSet(prefs, app));
    }

    @Test
    public void itemsAtOrBeforeLatestDateAreSkippedAndBrokenFeedsPassed() throws Exception {
        // A malformed feed fails on its own, and the other feed still syncs.
        addFeed("/0", "<rss><channel><item><guid>x</item>", null);
        long id = addFeed("/b", rss(item("b1", D1), item("b2", D2), item("b3", D3),
                item("future", "Fri, 01 Jan 2100 10:00:00 GMT")), day(D2));
        // A second run must add no duplicates and leave the latest date unchanged.
        for (int run = 0; run < 2; run++) {
            new RssSync().updateRss(app, null);
            assertEquals("b3,future", guids());
            assertEquals(day(D3), latest(id));
        }
    }

    private void addItem(String guid, long ageDays) {
        ContentValues v = new ContentValues();
        v.put("feed_id", 1);
        v.put("feed_name", "f");
        v.put("guid", guid);
        v.put("read", 0);
        // Ages are whole days counted back from now, stored with a ".000" millisecond suffix.
        v.put("pub_date", sdf.format(new Date(System.currentTimeMillis() - ageDays * 86400000L)) + ".000");
        cr.insert(MyContentProvider.CONTENT_URI_RSS_ITEM, v);
    }

    @Test
    public void cleanupDeletesOnlyArticlesOlderThanKeptWeeks() {
        addItem("new", 13);
        addItem("old", 15);
        long twoDaysAgo = System.currentTimeMillis() - 2 * 86400000L;
        // Cleanup "0" keeps every article even though the last cleanup was two days ago.
        prefs.edit().putString("cleanup", "0").putLong("cleanup_date", twoDaysAgo).commit();
        new RssSync().updateRss(app, null);
        assertEquals("new,old", guids());
        // "2" keeps two weeks, so the 15-day article is deleted and the 13-day one kept, and
        // cleanup_date moves to now.
        prefs.edit().putString("cleanup", "2").commit();
        new RssSync().updateRss(app, null);
        assertEquals("new", guids());
        assertTrue(prefs.getLong("cleanup_date", 0) > twoDaysAgo);
    }

    @Test
    public void itemDatesStayRightWhileTwoThreadsStoreItems() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        List<Future<Boolean>> right = new ArrayList<>();
        // The two instants are one day after the epoch and a much later time; each thread formats
        // its own item 20,000 times.
        for (long time : new long[]{86400000L, 1700000000000L}) {
            right.add(pool.submit(() -> {
                RssItem item = new RssItem();
                item.setPubDate(new Date(time));
                String expected = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH).format(item.getPubDate());
                for (int i = 0; i < 20000; i++) {
                    // Any result that differs from a formatter used only by this thread means
                    // state shared between threads leaked between the two items.
                    if (!expected.equals(RssItemDb.toContentValues(item).getAsString("pub_date"))) return false;
                }
                return true;
            }));
        }
        assertTrue(right.get(0).get() && right.get(1).get());
        pool.shutdown();
    }
}
