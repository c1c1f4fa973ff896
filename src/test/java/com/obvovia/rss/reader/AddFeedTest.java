/*
 * Robolectric tests of adding and editing feeds, running from the main screen's add button through
 * the feed search, the form, the provider rows, the sync service and the left drawer. setUp serves
 * one RSS document from TestFeedServer and two results from FeedSearchServer, and points the
 * search at the latter through the "rss.feedsearch.url" property. It also runs AsyncTasks inline
 * and starts MainActivity; tearDown stops both servers and clears the property. The helpers open
 * the search screen, run a search, poll until a condition holds, and look up rows in the drawer
 * and in the feed table.
 */
package com.obvovia.rss.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.FeedSearchServer;

@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {
    private FeedSearchServer server;
    private TestFeedServer feeds;
    private MainActivity main;
    private String feedUrl;

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so a search is done when the click returns;
        // one test replaces this executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        feeds = new TestFeedServer();
        // The feed holds exactly one item, which the sync test later counts; put returns the full
        // url of the path.
        feedUrl = feeds.put("/ring.xml", "<rss><channel><item><title>Bout</title><guid>g1</guid>"
                + "<pubDate>Mon, 03 Mar 2025 10:00:00 GMT</pubDate></item></channel></rss>");
        // The first result points at the served feed, and the second at a url that is never
        // served.
        server = new FeedSearchServer(Arrays.asList(
                new FeedSearchServer.Entry("Ring News", feedUrl, "Boxing reports"),
                new FeedSearchServer.Entry("Gym Diary", "http://b.test/gym.xml", "amateur boxing")));
        // Port 0 lets the system choose a free port.
        server.start(0);
        System.setProperty("rss.feedsearch.url", server.searchUrlPrefix());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Services started while MainActivity was created are dropped, so later checks see only
        // the one started by saving.
        shadowOf(main.getApplication()).clearStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
        feeds.close();
        System.clearProperty("rss.feedsearch.url");
    }

    private SearchFeedsActivity openSearch() {
        main.findViewById(R.id.add_feed_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchFeedsActivity.class.getName(), intent.getComponent().getClassName());
        // The search screen is built from the intent actually started, after checking its target
        // class.
        return Robolectric.buildActivity(SearchFeedsActivity.class, intent).setup().get();
    }

    private void search(SearchFeedsActivity a, String word) {
        ((EditText) a.findViewById(R.id.search_feeds_word)).setText(word);
        a.findViewById(R.id.search_feeds_button).performClick();
        // Runs posted main-thread work, such as delivering the results.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, idling the looper on each round, then fails if the
     * condition is still false.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first drawer position whose Cursor row has this name, or -1 if there is none.
     */
    private int drawerRow(String name) {
        ListView list = main.findViewById(R.id.drawer_left_container).findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof Cursor && name.equals(((Cursor) row).getString(((Cursor) row).getColumnIndex("name")))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a cursor already moved to the feed row with this url, failing if there is none.
     */
    private Cursor feed(String url) {
        Cursor c = main.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null, "url = ?",
                new String[]{url}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void searchListsResultsAndOpensEditFeedFilled() {
        SearchFeedsActivity a = openSearch();
        search(a, "boxing");
        ListView list = a.findViewById(R.id.feed_list);
        // Both entries match "boxing", one by title and snippet and the other by snippet.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ring News", ((TextView) row.findViewById(R.id.feed_title)).getText().toString());
        assertEquals(feedUrl, ((TextView) row.findViewById(R.id.feed_url)).getText().toString());
        assertEquals("Boxing reports", ((TextView) row.findViewById(R.id.feed_content_snippet)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.manual_feed_button).getVisibility());

        EditText word = a.findViewById(R.id.search_feeds_word);
        word.setText("gym");
        // The keyboard's search action starts a search just like the button does.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        EditFeedActivity e = Robolectric.buildActivity(EditFeedActivity.class, edit).setup().get();
        // The form is prefilled from the "name" and "url" extras of the chosen result.
        assertEquals("Gym Diary", ((EditText) e.findViewById(R.id.edit_feed_name)).getText().toString());
        assertEquals("http://b.test/gym.xml", ((EditText) e.findViewById(R.id.edit_feed_url)).getText().toString());
    }

    @Test
    public void failedOrEmptySearchShowsManualButton() {
        SearchFeedsActivity a = openSearch();
        View manual = a.findViewById(R.id.manual_feed_button);
        // Using the load prefix as the search url makes the search fail, which shows the error
        // toast.
        System.setProperty("rss.feedsearch.url", server.loadUrlPrefix());
        search(a, "boxing");
        assertEquals(View.VISIBLE, manual.getVisibility());
        assertEquals(a.getString(R.string.search_feed_error), ShadowToast.getTextOfLatestToast());
        System.setProperty("rss.feedsearch.url", server.searchUrlPrefix());
        search(a, "boxing");
        assertEquals(View.GONE, manual.getVisibility());
        // An empty result shows the manual button again but no toast.
        search(a, "nothing");
        assertEquals(View.VISIBLE, manual.getVisibility());
        assertEquals(0, ((ListView) a.findViewById(R.id.feed_list)).getCount());
        // Only the failed search showed a toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void searchLeftBeforeItEndsDoesNotReportToTheClosedScreen() {
        List<Runnable> pending = new ArrayList<>();
        // Tasks are collected instead of run, so the activity can be destroyed first.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        System.setProperty("rss.feedsearch.url", server.loadUrlPrefix());
        ActivityController<SearchFeedsActivity> c = Robolectric.buildActivity(SearchFeedsActivity.class).setup();
        search(c.get(), "boxing");
        c.pause().stop().destroy();
        // The queued search finishes only after the screen is gone.
        pending.forEach(Runnable::run);
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void manualFeedIsStoredSyncedAndShownInDrawer() throws Exception {
        SearchFeedsActivity a = openSearch();
        a.findViewById(R.id.manual_feed_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        // No extras means add mode with empty fields.
        assertNull(intent.getExtras());
        EditFeedActivity e = Robolectric.buildActivity(EditFeedActivity.class, intent).setup().get();
        ((EditText) e.findViewById(R.id.edit_feed_name)).setText("My Ring");
        ((EditText) e.findViewById(R.id.edit_feed_url)).setText(feedUrl);
        e.findViewById(R.id.edit_feed_save).performClick();
        assertTrue(e.isFinishing());
        Cursor f = feed(feedUrl);
        assertEquals("My Ring", f.getString(f.getColumnIndex("name")));
        String id = f.getString(f.getColumnIndex("_id"));
        // The sync service gets the new row's id as the String extra that
        // EditFeedActivity.onInserted sets.
        assertEquals(id, shadowOf(main.getApplication()).peekNextStartedService().getStringExtra("_id"));
        AppHost.settle(10000);
        Cursor items = main.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, "feed_id = ?",
                new String[]{id}, null);
        // The single item of the served feed was stored under this feed's id.
        assertEquals(1, items.getCount());
        until(() -> drawerRow("My Ring") > 0);
    }

    @Test
    public void drawerEditChangesFeed() throws Exception {
        ContentValues v = new ContentValues();
        v.put("name", "Old Name");
        v.put("url", "http://old.test/rss");
        main.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, v);
        until(() -> drawerRow("Old Name") > 0);
        ListView list = main.findViewById(R.id.drawer_left_container).findViewById(android.R.id.list);
        int pos = drawerRow("Old Name");
        // The long click is invoked directly on the listener, with a null view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, pos, list.getItemIdAtPosition(pos));
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_feed).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The edit intent carries the drawer row's id as the long "_id", which selects edit mode.
        assertEquals(list.getItemIdAtPosition(pos), intent.getLongExtra("_id", -1));

        EditFeedActivity e = Robolectric.buildActivity(EditFeedActivity.class, intent).setup().get();
        EditText name = e.findViewById(R.id.edit_feed_name);
        // Edit mode loaded the stored name from the provider.
        assertEquals("Old Name", name.getText().toString());
        name.setText("New Name");
        ((EditText) e.findViewById(R.id.edit_feed_url)).setText("http://new.test/rss");
        e.findViewById(R.id.edit_feed_save).performClick();
        // The row is found by its new url with its new name, so the save went through the update
        // path.
        Cursor f = feed("http://new.test/rss");
        assertEquals("New Name", f.getString(f.getColumnIndex("name")));
        assertEquals(2, main.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null, null, null, null).getCount());
    }
}
