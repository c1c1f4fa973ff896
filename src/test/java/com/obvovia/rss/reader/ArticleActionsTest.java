/*
 * Tests the article list's bulk and per-row actions in MainActivity: the mark-all-read sheet with
 * its age cut-offs, moving on to the next feed, the long-press sheet and swipe actions. Feeds and
 * articles are seeded through MainScreenTest's static helpers, and settings are written before
 * each start. Results are checked both through the listed titles and through row counts in the
 * content provider.
 */
package com.obvovia.rss.reader;

import static com.obvovia.rss.reader.MainScreenTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.*;
import com.news.mma.R;
import com.obvovia.rss.reader.db.RssItemDb;
import java.lang.reflect.Field;
import java.util.Date;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ArticleActionsTest {
    private MainActivity a;

    @Before
    public void setUp() {
        // Runs every AsyncTask on the calling thread, so database writes started by a click are
        // done before the next count.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Creates feeds 5 to 8, named "A feed" to "D feed". Feed 6 gets only a read article and
        // feed 7 one unread article, so going on from feed 5 skips B and lands on C.
        for (int i = 0; i < 4; i++) {
            feed(5 + i, "ABCD".charAt(i) + " feed", null);
        }
        item("feed_id", 6, "read", 1);
        item("feed_id", 7, "title", "c1");
    }

    /**
     * Formats a time the given number of days back with the app's date format; for example, 0.1
     * days is 8,640,000 ms, about 2.4 hours.
     */
    private static String daysAgo(double days) {
        return RssItemDb.sdf.get().format(new Date(System.currentTimeMillis() - (long) (days * 86400000L)));
    }

    /**
     * The flags are, in order: show next feed when all are marked read, the confirm sheet, show
     * read articles, and the swipe action. All four must be passed, or prefs[3] throws.
     */
    private void open(long feedId, boolean... prefs) throws Exception {
        prefs().putBoolean("show_next_feed_when_marked_all_read", prefs[0])
                .putBoolean("mark_all_read_confirm_dialog", prefs[1]).putBoolean("show_read", prefs[2])
                .putBoolean("pref_swipe_action", prefs[3]).commit();
        a = start();
        a.onFeedItemSelected(feedId, true);
        settle(a);
    }

    /**
     * Settles first so the holders are laid out; the call returns null for a position that is not
     * laid out.
     */
    private RecyclerView.ViewHolder row(int position) throws Exception {
        settle(a);
        return ((RecyclerView) a.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position);
    }

    /**
     * A choice of 0 means no sheet is expected, because the confirm setting is off; otherwise it
     * is the id of the option clicked in the latest dialog.
     */
    private void markAllRead(int choice) throws Exception {
        ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_mark_all_read, 0);
        if (choice != 0) {
            ShadowDialog.getLatestDialog().findViewById(choice).performClick();
        }
        settle(a);
    }

    @Test
    public void markAllReadSheetAppliesItsCutOffs() throws Exception {
        item("title", "old", "pub_date", daysAgo(10));
        item("title", "mid", "pub_date", daysAgo(3));
        item("title", "new", "pub_date", daysAgo(0.1));
        open(5, false, true, false, false);
        // Only the 10-day-old article is past the one-week cut-off, so the unread list keeps new
        // and mid.
        markAllRead(R.id.older_than_one_week);
        assertEquals("new,mid,", titles(a));
        row(3).itemView.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.older_than_one_day).performClick();
        // After the one-day cut-off, only the article about 2.4 hours old is still unread.
        assertEquals("new,", titles(a));
        markAllRead(R.id.all_articles);
        assertEquals("", titles(a));
        // With the go-on setting off, the title stays on feed A, and feed 7's c1 stays unread.
        assertEquals("A feed", a.getTitle().toString());
        assertEquals(1, count("read = 0 and feed_id = 7"));
    }

    @Test
    public void markAllReadGoesOnToTheNextFeedWithUnreadArticles() throws Exception {
        item("title", "a1");
        open(5, true, false, false, false);
        markAllRead(0);
        // Feed B has no unread article, so the list moves on to feed C, and its id is saved as the
        // feed to start with.
        assertEquals("C feed", a.getTitle().toString());
        assertEquals("7", PreferenceManager.getDefaultSharedPreferences(a).getString("start_with_feed", ""));
        assertEquals("c1,", titles(a));
        markAllRead(0);
        // Once c1 is read, no feed has unread articles left, so the title stays on C.
        assertEquals("C feed", a.getTitle().toString());
        assertEquals("", titles(a));
        assertEquals(0, count("read = 0"));
    }

    private Dialog longPress(int position) throws Exception {
        row(position).itemView.performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    private void choose(int position, int action) throws Exception {
        longPress(position).findViewById(action).performClick();
        settle(a);
    }

    @Test
    public void longPressSheetActsOnTheArticle() throws Exception {
        long i1 = item("title", "i1", "pub_date", "2024-01-04");
        long i2 = item("title", "i2", "pub_date", "2024-01-03");
        long i3 = item("title", "i3", "pub_date", "2024-01-02");
        item("title", "i4", "pub_date", "2024-01-01");
        item("title", "old c", "feed_id", 7, "pub_date", "2023-01-01");
        // Read articles are shown here, so rows marked read stay in the list and later positions
        // refer to the same rows.
        open(5, false, true, true, false);

        choose(1, R.id.mark_starred);
        assertEquals(1, count("starred = 1 and _id = " + i2));
        // The sheet's star entry changes its label once the article is starred, and the read entry
        // does the same once the article is read.
        assertEquals("Remove star", ((TextView) longPress(1).findViewById(R.id.mark_starred)).getText().toString());
        choose(1, R.id.mark_starred);
        choose(1, R.id.mark_read);
        assertEquals("0 1", count("starred = 1") + " " + count("read = 1 and _id = " + i2));
        assertEquals("Mark as unread", ((TextView) longPress(1).findViewById(R.id.mark_read)).getText().toString());
        choose(1, R.id.mark_read);
        choose(3, R.id.mark_read_until_here);
        assertEquals("2 2", count("feed_id = 5 and read = 1") + " " + count("feed_id = 5 and read = 1 and title >= 'i3'"));
        choose(3, R.id.delete);
        assertEquals(0, count("_id = " + i3));
        choose(1, R.id.delete_until_here);
        assertEquals("i1,", titles(a));
        // Deleting all of a feed's articles needs a positive confirmation; afterwards feed 7 still
        // holds c1 and "old c".
        choose(0, R.id.delete_all_articles);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        assertEquals("0 2", count("feed_id = 5") + " " + count("feed_id = 7"));

        // Selecting feed -1 opens the starred list; there the sheet hides both "until here"
        // entries.
        a.onFeedItemSelected(-1, true);
        item("feed_id", 7, "starred", 1);
        Dialog sheet = longPress(0);
        assertEquals(View.GONE, sheet.findViewById(R.id.mark_read_until_here).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.delete_until_here).getVisibility());
    }

    @Test
    public void swipeLeftMarksReadAndRightDeletesWhenSet() throws Exception {
        long first = item("title", "s1", "pub_date", "2024-01-02");
        long second = item("title", "s2", "pub_date", "2024-01-01");
        open(5, false, true, true, true);
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // The callback is only reachable through ItemTouchHelper's private mCallback field, so
        // reflection reads it from the fragment's helper.
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        ItemTouchHelper.Callback cb = (ItemTouchHelper.Callback) f.get(
                ((MainFragment) a.getSupportFragmentManager().findFragmentById(R.id.container)).mItemTouchHelper);
        // The swipe setting adds exactly one item decoration; the holder at position 3 gets no
        // movement flags, so it cannot be swiped.
        assertEquals(1, rv.getItemDecorationCount());
        assertEquals(0, cb.getMovementFlags(rv, row(3)));

        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888));
        // Drawing a left swipe (-200) and then a right swipe (+200) records the mark-read icon
        // before the delete icon, with their labels in the same order.
        cb.onChildDraw(canvas, rv, row(0), -200f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        cb.onChildDraw(canvas, rv, row(1), 200f, 0f, ItemTouchHelper.ACTION_STATE_SWIPE, true);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertTrue(drawn.getDescription().matches("(?s).*drawable/ic_action_mark_read_all.*drawable/ic_action_delete"));
        assertEquals(a.getColor(R.color.transparent), drawn.getDrawnRect(1).paint.getColor());
        assertEquals("Mark as read", drawn.getDrawnTextEvent(0).text);
        assertEquals("Delete", drawn.getDrawnTextEvent(1).text);

        // A left swipe marks the article read, and a right swipe deletes it.
        cb.onSwiped(row(0), ItemTouchHelper.LEFT);
        assertEquals(1, count("read = 1 and _id = " + first));
        cb.onSwiped(row(1), ItemTouchHelper.RIGHT);
        assertEquals(0, count("_id = " + second));

        // Reopening with the swipe setting off leaves no decoration.
        open(5, false, true, true, false);
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.recyclerView)).getItemDecorationCount());
    }
}
