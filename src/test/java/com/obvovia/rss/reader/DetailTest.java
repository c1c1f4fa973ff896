/*
 * Tests DetailActivity as opened from a tapped article in the main list. It covers the pager over
 * feed 5's articles, the HTML given to the WebView, marking articles read as they are viewed, the
 * star, share, browser and reload menu items, and Back walking the WebView history before
 * finishing. setUp seeds three dated articles in feed 5 and one in feed 6; d2 carries HTML with an
 * iframe and a script.
 */
package com.obvovia.rss.reader;

import static android.os.Looper.getMainLooper;
import static com.obvovia.rss.reader.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;
import android.webkit.WebView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.news.mma.R;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    private long d2;
    private DetailActivity d;
    private ViewPager pager;

    @Before
    public void setUp() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Dates fall by a day each, so the list order is d1, d2, d3, and d2 sits at position 1.
        item("title", "d1", "pub_date", "2024-01-03 10:00:00.000");
        d2 = item("title", "Fight & night", "content", "<p>Body #1</p><iframe src=\"//www.youtube.com/embed/v1\"></iframe><script>evil()</script>",
                "link", "http://site.invalid/d2", "pub_date", "2024-01-02 10:00:00.000");
        item("title", "d3", "link", "http://site.invalid/d3", "pub_date", "2024-01-01 10:00:00.000");
        item("title", "other", "feed_id", 6);
    }

    private void open() throws Exception {
        MainActivity a = start();
        a.onFeedItemSelected(5, true);
        settle(a);
        ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(d2, i.getLongExtra("_id", 0));
        // Robolectric only records started activities, so the recorded intent is built into an
        // activity here.
        d = Robolectric.buildActivity(DetailActivity.class, i).setup().get();
        // Idling lets the pager attach its page fragments.
        shadowOf(getMainLooper()).idle();
        pager = d.findViewById(R.id.pager);
    }

    private ShadowWebView web() {
        DetailActivity.CursorPagerAdapter<?> adapter = (DetailActivity.CursorPagerAdapter<?>) pager.getAdapter();
        // Reaches the current page's fragment through the adapter and wraps its WebView in the
        // shadow that records loads, reloads and goBack calls.
        return shadowOf((WebView) adapter.getFragment(pager.getCurrentItem()).getView().findViewById(R.id.wvDisplay));
    }

    /**
     * A full down/up pair is sent, as a real key press would be, and then the looper runs whatever
     * the press posted.
     */
    private void back() {
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
    }

    private Menu menu() {
        return ((Toolbar) d.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void tappedArticleOpensRenderedMarkedReadAndPagesThroughTheList() throws Exception {
        open();
        // The pager holds only feed 5's three articles and opens at d2; the subtitle counts from
        // one, so d2 is shown as 2/3.
        assertEquals("3 1", pager.getAdapter().getCount() + " " + pager.getCurrentItem());
        assertEquals("F5", d.getTitle().toString());
        assertEquals("2/3", d.getSupportActionBar().getSubtitle().toString());
        // Opening the page marks only d2 read.
        assertEquals("1 1", count("read = 1") + " " + count("read = 1 and _id = " + d2));
        String html = web().getLastLoadData().data;
        // The title is HTML-escaped, the '#' in the body becomes %23, the script is removed, and
        // the protocol-relative iframe source is given https.
        assertTrue(html, html.contains("Fight &amp; night</a></h1>") && html.contains("<p>Body %231</p>"));
        assertTrue(html.contains("02 Jan, 10:00") && html.contains("Visit website"));
        assertFalse(html.contains("evil"));
        assertTrue(html.contains("src=\"https://www.youtube.com/embed/v1\""));

        ShadowWebView previous = web();
        // With go_directly_to_website on, the next page loads d3's link instead of rendered HTML.
        // Paging away pauses the previous WebView, and d3 is marked read as well.
        prefs().putBoolean("go_directly_to_website", true).commit();
        pager.setCurrentItem(2);
        shadowOf(getMainLooper()).idle();
        assertEquals("3/3", d.getSupportActionBar().getSubtitle().toString());
        assertEquals(2, count("read = 1"));
        assertTrue(previous.wasOnPauseCalled());
        assertEquals("http://site.invalid/d3", web().getLastLoadedUrl());
    }

    @Test
    public void menuStarsSharesOpensBrowserReloadsAndBackWalksHistory() throws Exception {
        open();
        menu().performIdentifierAction(R.id.detail_menu_star, 0);
        assertEquals("Article is starred", ShadowToast.getTextOfLatestToast());
        assertEquals(1, count("starred = 1 and _id = " + d2));
        assertEquals("starred", menu().findItem(R.id.detail_menu_star).getTitle().toString());
        menu().performIdentifierAction(R.id.detail_menu_star, 0);
        assertEquals(0, count("starred = 1"));

        menu().performIdentifierAction(R.id.share, 0);
        // Share starts a wrapping intent, and the actual share intent is carried in its
        // EXTRA_INTENT, with the link as text and the unescaped title as subject.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://site.invalid/d2", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Fight & night", share.getStringExtra(Intent.EXTRA_SUBJECT));
        menu().performIdentifierAction(R.id.menu_browser, 0);
        Intent browser = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://site.invalid/d2", browser.getAction() + " " + browser.getDataString());
        menu().performIdentifierAction(R.id.menu_reload, 0);
        assertEquals(1, web().getReloadInvocations());

        // With history present, Back calls goBack and the activity stays open; without it, the
        // activity finishes.
        web().setCanGoBack(true);
        back();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(d.isFinishing());
        web().setCanGoBack(false);
        back();
        assertTrue(d.isFinishing());
    }
}
