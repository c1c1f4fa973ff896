/*
 * Tests the main screen: theme, title, list, both drawers, the default-feed setting, the feed
 * long-press sheet, refresh, clearing the image cache and switching theme. It also hosts static
 * helpers that the other list and article tests import. These insert feeds and articles through
 * MyContentProvider, count articles, write preferences, start MainActivity, wait for its loaders
 * and read the list's titles. The helpers reach the app through RuntimeEnvironment, so they can
 * seed data before any activity exists. setUp seeds feed 5 "Feed A" and feed 6 "Feed B" with three
 * articles.
 */
package com.obvovia.rss.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.*;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.news.mma.R;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvovia.rss.reader.adapter.FeedCursorAdapter;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import java.lang.reflect.Field;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** Main screen; its static helpers serve the other tests of the list and article screens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Before
    public void setUp() {
        // Runs AsyncTasks inline, so loader and database work happens within the looper idles that
        // settle performs.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        feed(5, "Feed A", "2024-03-05 14:07:00");
        feed(6, "Feed B", null);
        item("title", "a1");
        item("title", "a2", "read", 1, "starred", 1);
        item("title", "b1", "feed_id", 6);
    }

    public static ContentResolver cr() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Returns a fresh editor each time, so callers must chain their puts and commit on that same
     * editor.
     */
    public static SharedPreferences.Editor prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
    }

    /**
     * A null latest date leaves the drawer's "Last updated:" text blank, as Feed B's row shows.
     */
    public static void feed(long id, String name, String latest) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("name", name);
        v.put("url", "http://x/" + id);
        v.put("latest_pubdate", latest);
        cr().insert(MyContentProvider.CONTENT_URI_RSS_FEED, v);
    }

    /** An article of feed 5 inserted through MyContentProvider; column/value pairs override. */
    public static long item(Object... kv) {
        // Every value passed in is stored as String.valueOf, so item("read", 1) stores "1". The
        // arguments must come in pairs, or kv[i + 1] throws. The new row id is parsed from the
        // returned URI.
        ContentValues v = new ContentValues();
        v.put("feed_id", 5);
        v.put("feed_name", "F5");
        v.put("guid", "g");
        v.put("pub_date", "2024-01-01 10:00:00.000");
        v.put("read", 0);
        for (int i = 0; i < kv.length; i += 2) {
            v.put((String) kv[i], String.valueOf(kv[i + 1]));
        }
        return ContentUris.parseId(cr().insert(MyContentProvider.CONTENT_URI_RSS_ITEM, v));
    }

    /**
     * The where clause is a raw selection on the article table; null counts every row.
     */
    public static int count(String where) {
        try (Cursor c = cr().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** Runs the main looper until no loader of the activity's fragments is loading. */
    public static void settle(FragmentActivity a) throws Exception {
        // The loader's private mTask is non-null while a load is in flight, so it serves as the
        // busy flag and has to be read by reflection.
        Field task = AsyncTaskLoader.class.getDeclaredField("mTask");
        task.setAccessible(true);
        // The loop idles at least once and then polls every 5 ms. It fails the test after 2000
        // rounds in which some loader with id 0, 1 or 2 in any fragment was still busy.
        for (int i = 0, busy = 1; busy > 0; i++, Thread.sleep(5)) {
            assertTrue(i < 2000);
            shadowOf(getMainLooper()).idle();
            busy = 0;
            for (Fragment f : a.getSupportFragmentManager().getFragments()) {
                for (int id = 0; id < 3; id++) {
                    Loader<?> l = LoaderManager.getInstance(f).getLoader(id);
                    busy += l != null && task.get(l) != null ? 1 : 0;
                }
            }
        }
    }

    public static String titles(MainActivity a) throws Exception {
        settle(a);
        // Reads the adapter's cursor rather than the views, so rows that are off screen count too.
        // Each title is followed by a comma, and an empty list gives "".
        Cursor c = ((FeedCursorAdapter) ((RecyclerView) a.findViewById(R.id.recyclerView)).getAdapter()).getCursor();
        StringBuilder s = new StringBuilder();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            s.append(c.getString(c.getColumnIndexOrThrow("title"))).append(',');
        }
        return s.toString();
    }

    public static MainActivity start() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(a);
        return a;
    }

    private static void pref(String key, Object value) {
        prefs().putString(key, String.valueOf(value)).commit();
    }

    private static String texts(View v) {
        if (v instanceof TextView) {
            // A TextView that is not visible adds nothing, but a hidden ViewGroup is still read
            // through to its children.
            return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + " " : "";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    private static ListView drawer(MainActivity a, int id) {
        return ((ListFragment) a.getSupportFragmentManager().findFragmentById(id)).getListView();
    }

    private static String rows(ListView lv) {
        StringBuilder s = new StringBuilder();
        // Starts at position 1, skipping the adapter's first row, and builds each row with getView
        // without a view to reuse.
        for (int p = 1; p < lv.getAdapter().getCount(); p++) {
            s.append(texts(lv.getAdapter().getView(p, null, lv))).append('|');
        }
        return s.toString();
    }

    @Test
    public void startShowsThemeTitleListAndBothDrawers() throws Exception {
        ContentValues w = new ContentValues();
        w.put("name", "Site W");
        w.put("url", "http://w");
        cr().insert(MyContentProvider.CONTENT_URI_WEBSITE, w);
        MainActivity a = start();

        assertEquals(R.style.myAppThemeDefault, ThemeUtils.styleId);
        assertEquals("All articles", ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("a1,b1,", titles(a));
        // Each row shows its name, the last-update time and an unread count; Feed A's latest date
        // is shown as "05 Mar, 14:07".
        assertEquals("All articles 2 |Starred 1 |Feed A Last updated: 05 Mar, 14:07 1 |Feed B Last updated:  1 |",
                rows(drawer(a, R.id.drawer_left_container)));
        assertEquals("Site W |", rows(drawer(a, R.id.drawer_right_container)));
        DrawerLayout dl = a.findViewById(R.id.drawer_layout);
        // The right drawer is locked closed, while the left one stays free to open.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, dl.getDrawerLockMode(Gravity.END));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, dl.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void defaultFeedSettingPicksTheFirstList() throws Exception {
        // With a1 gone, Feed A holds no unread article. default_feed 1 then opens Feed B; 2 opens
        // the feed saved in start_with_feed (5 gives Feed A, -1 gives Starred); 0 opens All
        // articles.
        cr().delete(MyContentProvider.CONTENT_URI_RSS_ITEM, "title = 'a1'", null);
        pref("default_feed", 1);
        assertEquals("Feed B", start().getTitle().toString());
        pref("default_feed", 2);
        pref("start_with_feed", 5);
        assertEquals("Feed A", start().getTitle().toString());
        pref("start_with_feed", -1);
        MainActivity a = start();
        assertEquals("Starred", a.getTitle().toString());
        assertEquals("a2,", titles(a));
        pref("default_feed", 0);
        assertEquals("All articles", start().getTitle().toString());
    }

    private static void sheet(MainActivity a, int action, boolean confirm) throws Exception {
        ListView lv = drawer(a, R.id.drawer_left_container);
        // Position 3 with id 5 is Feed A's row, after the All articles and Starred rows.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 5);
        ShadowDialog.getLatestDialog().findViewById(action).performClick();
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle(a);
    }

    @Test
    public void feedDrawerSelectsAndLongPressSheetActs() throws Exception {
        MainActivity a = start();
        // Selecting a feed in the drawer also saves it as the feed to start with.
        drawer(a, R.id.drawer_left_container).performItemClick(null, 3, 5);
        assertEquals("Feed A", a.getTitle().toString());
        assertEquals("a1,", titles(a));
        assertEquals("5", PreferenceManager.getDefaultSharedPreferences(a).getString("start_with_feed", ""));

        sheet(a, R.id.mark_all_read, false);
        assertEquals(2, count("feed_id = 5 and read = 1"));
        sheet(a, R.id.mark_all_unread, false);
        assertEquals(0, count("read = 1"));
        sheet(a, R.id.edit_feed, false);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditFeedActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(5L, edit.getLongExtra("_id", 0));
        // Deleting the articles keeps the feed; deleting the feed removes its new article too and
        // sends the title back to All articles.
        sheet(a, R.id.delete_all_articles, true);
        assertEquals("0 1", count("feed_id = 5") + " " + count("feed_id = 6"));
        item("title", "a3");
        sheet(a, R.id.delete_feed, true);
        assertEquals(0, count("feed_id = 5"));
        assertEquals("All articles", a.getTitle().toString());
        assertEquals("All articles 1 |Starred 0 |Feed B Last updated:  1 |", rows(drawer(a, R.id.drawer_left_container)));

        // Earlier service starts are cleared, so the next started service can only come from the
        // refresh.
        shadowOf(a.getApplication()).clearStartedServices();
        SwipeRefreshLayout swipe = a.findViewById(R.id.drawer_left_container).findViewById(R.id.swipe_container);
        // The refresh listener is private to SwipeRefreshLayout; it is read by reflection and
        // called the way a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        assertEquals(RssSyncService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void clearsImageCacheAndSwitchesTheme() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
        Bitmap bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        cache.put("img", bmp);
        shadowOf(a).clickMenuItem(R.id.menu_clear_cache);
        // Clearing the cache needs a positive confirmation, and the looper idle runs the clear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(cache.get("img"));
        cache.put("img", bmp);
        c.pause().stop();
        assertSame(bmp, cache.get("img"));
        prefs().putBoolean("pref_clear_cache_on_exit", true).commit();
        // The cache survives a stop until pref_clear_cache_on_exit is set; after that, the next
        // stop empties it.
        c.restart().stop();
        assertNull(cache.get("img"));

        a = start();
        shadowOf(a).clickMenuItem(R.id.menu_switch_theme);
        // Switching theme finishes the activity and relaunches it with INTENT_CHANGE_THEME set.
        assertTrue(a.isFinishing());
        Intent again = shadowOf(a).getNextStartedActivity();
        assertTrue(again.getBooleanExtra(ThemeUtils.INTENT_CHANGE_THEME, false));
        shadowOf(a.getApplication()).clearStartedServices();
        Robolectric.buildActivity(MainActivity.class, again).setup();
        assertTrue(ThemeUtils.isDarkTheme());
        // The relaunch from that intent gives the dark theme and starts no service.
        assertNull(shadowOf(a.getApplication()).peekNextStartedService());
    }
}
