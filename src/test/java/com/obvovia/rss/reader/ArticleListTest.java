/*
 * Tests which articles the main list shows for a feed selection, the show-read setting and a
 * search query, along with the toolbar's show-read toggle, search expansion hiding list actions,
 * and relative date labels. setUp seeds feed 5 with a1 (unread) and a2 (read and starred), and
 * feed 6 with "Box b1" (unread) and b2 (read), then starts MainActivity.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.MainScreenTest.*;
import static org.junit.Assert.*;

import android.view.*;
import androidx.appcompat.widget.*;
import com.news.mma.R;
import com.obvovia.rss.reader.util.DateUtils;
import java.util.Date;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ArticleListTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        item("title", "a1", "description", "Boxing tonight", "pub_date", "2024-01-04");
        item("title", "a2", "description", "Weather", "read", 1, "starred", 1, "pub_date", "2024-01-03");
        item("title", "Box b1", "description", "Results", "feed_id", 6, "pub_date", "2024-01-02");
        item("title", "b2", "description", "Boxers", "feed_id", 6, "read", 1, "pub_date", "2024-01-01");
        a = start();
    }

    private Menu menu() throws Exception {
        settle(a);
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Selects the list, then sets the SearchView query without submitting it; titles settles the
     * loaders before reading. Id 0 gives all articles and -1 the starred ones.
     */
    private String show(long feedId, String query) throws Exception {
        a.onFeedItemSelected(feedId, true);
        ((SearchView) menu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        return titles(a);
    }

    @Test
    public void listSelectsByFeedReadStateAndSearch() throws Exception {
        assertEquals("a1,Box b1,", titles(a));
        assertEquals("a1,", show(5, ""));
        assertEquals("a2,", show(-1, ""));
        // The query matches titles and descriptions regardless of case: a1 through "Boxing
        // tonight" and "Box b1" through its title. b2 ("Boxers") is left out only because it is
        // read.
        assertEquals("a1,Box b1,", show(0, "box"));
        assertEquals("", show(-1, "box"));
        PreferenceHandler.setShowReadInPref(null, a, true);
        assertEquals("a1,a2,Box b1,b2,", show(0, ""));
        assertEquals("Box b1,b2,", show(6, ""));
        // The starred list shows a2 whether or not read articles are shown.
        assertEquals("a2,", show(-1, ""));
        assertEquals("a1,Box b1,b2,", show(0, "box"));
        assertEquals("Box b1,b2,", show(6, "box"));
    }

    @Test
    public void menuTogglesReadArticlesAndSearchHidesListActions() throws Exception {
        MenuItem showRead = menu().findItem(R.id.menu_show_read);
        menu().performIdentifierAction(R.id.menu_show_read, 0);
        // Each toggle shows a toast and sets the item's title to the mode now in force.
        assertEquals("Show all articles", ShadowToast.getTextOfLatestToast());
        assertEquals("Show all articles", showRead.getTitle().toString());
        assertEquals("a1,a2,Box b1,b2,", titles(a));
        menu().performIdentifierAction(R.id.menu_show_read, 0);
        assertEquals("Unread articles only", showRead.getTitle().toString());
        assertEquals("a1,Box b1,", titles(a));

        MenuItem search = menu().findItem(R.id.action_search);
        search.expandActionView();
        // While search is expanded, both the show-read and the mark-all-read actions are hidden;
        // collapsing search shows them again.
        assertFalse(showRead.isVisible() || menu().findItem(R.id.menu_mark_all_read).isVisible());
        search.collapseActionView();
        assertTrue(showRead.isVisible() && menu().findItem(R.id.menu_mark_all_read).isVisible());
    }

    @Test
    public void relativeDateLabel() {
        long hour = 3600_000L;
        assertTrue(DateUtils.getDateDifference(new Date(System.currentTimeMillis() - hour)).startsWith("Idag, "));
        assertTrue(DateUtils.getDateDifference(new Date(System.currentTimeMillis() - 30 * hour)).startsWith("Ig\u00e5r, "));
        // The extra hour keeps five days plus a margin from falling on a day boundary, so the
        // label is exact.
        assertEquals("5 dagar sedan", DateUtils.getDateDifference(new Date(System.currentTimeMillis() - 5 * 24 * hour - hour)));
    }
}
