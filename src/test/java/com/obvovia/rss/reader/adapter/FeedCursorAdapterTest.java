/*
 * Checks how the article list adapter lays out and binds rows, using the shared helpers imported
 * from MainScreenTest to store articles, set preferences and start the main activity. setUp stores
 * nine articles and then starts the activity, so its live RecyclerView already holds them.
 * layout() builds a separate adapter over the newest N rows and turns each position into one
 * character, which makes the ad and footer placement a single comparable string. The binding test
 * reads holders from the live list and then binds an ad row from a freshly built adapter.
 */
package com.obvovia.rss.reader.adapter;

import static com.obvovia.rss.reader.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Color;
import android.view.*;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.gms.ads.AdView;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.db.MyContentProvider;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedCursorAdapterTest {
    private MainActivity a;

    @Before
    public void setUp() throws Exception {
        // Newest article (9 Jan): starred, with HTML and entities in the title and description and
        // an absolute image URL.
        item("title", "<b>Fight</b> &amp; night", "description", "<p>Hello <i>world</i></p><script>x()</script>",
                "starred", 1, "image", "http://127.0.0.1:1/p.png", "pub_date", "2024-01-09 10:00:00.000");
        item("title", "Second", "read", 1, "image", "/p.png", "link", "http://site.invalid/a/b", "pub_date", "2024-01-08");
        // i runs 7 down to 1, storing T3 dated 7 Jan through T9 dated 1 Jan, so the descending
        // order is Fight, Second, T3 … T9.
        for (int i = 7; i > 0; i--) {
            item("title", "T" + (10 - i), "pub_date", "2024-01-0" + i);
        }
        // Without this the read article "Second" would not be counted among the list rows.
        prefs().putBoolean("show_read", true).commit();
        a = start();
    }

    /**
     * The LIMIT is appended to the sort order string, so only the newest `rows` articles reach the
     * adapter.
     */
    private FeedCursorAdapter adapter(int rows) {
        return new FeedCursorAdapter(a, cr().query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null, null,
                "pub_date DESC LIMIT " + rows));
    }

    /**
     * Each position becomes its cursor row number for view type 1, 'a' for type 2 (ad) and 'f' for
     * any other type (footer).
     */
    private String layout(int rows) {
        FeedCursorAdapter ad = adapter(rows);
        StringBuilder s = new StringBuilder();
        for (int p = 0; p < ad.getItemCount(); p++) {
            int type = ad.getItemViewType(p);
            if (type == 1) {
                Cursor c = ad.getItem(p);
                // The item id must be the _id of the cursor row the position maps to, even after
                // ad rows shift positions.
                assertEquals(c.getLong(c.getColumnIndexOrThrow("_id")), ad.getItemId(p));
                s.append(c.getPosition());
            } else {
                s.append(type == 2 ? 'a' : 'f');
            }
        }
        return s.toString();
    }

    @Test
    public void positionsPlaceAdRowsAndFooter() {
        // Ads follow cursor row 1 (or row 0 when there is one row) and row 7; with seven rows the
        // list stops at row 6, so no second ad appears, and an empty cursor gets no footer.
        assertEquals("", layout(0));
        assertEquals("0af", layout(1));
        assertEquals("01af", layout(2));
        assertEquals("01a23456f", layout(7));
        assertEquals("01a234567af", layout(8));
        assertEquals("01a234567a8f", layout(9));
    }

    @Test
    public void bindsArticleRowsAdRowsAndImages() {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Twelve rows: nine articles, two ads and the footer, matching layout(9).
        assertEquals(12, rv.getAdapter().getItemCount());
        FeedCursorAdapter.FeedItemHolder first = (FeedCursorAdapter.FeedItemHolder) rv.findViewHolderForAdapterPosition(0);
        // Tags are stripped and entities decoded, the script body is dropped, and title and
        // description are joined with " - ".
        assertEquals("Fight & night - Hello world", first.titleView.getText().toString());
        assertEquals("09 Jan, 10:00", first.dateView.getText().toString());
        assertEquals("F5", first.feedNameView.getText().toString());
        assertEquals(R.drawable.starred, shadowOf(first.starredImageView.getDrawable()).getCreatedFromResId());
        // Only the prefix is compared, because the loader's key for the view adds an underscore
        // and size after the URI.
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(first.imageView).startsWith("http://127.0.0.1:1/p.png_"));

        FeedCursorAdapter.FeedItemHolder read = (FeedCursorAdapter.FeedItemHolder) rv.findViewHolderForAdapterPosition(1);
        assertEquals(Color.GRAY, read.dateView.getCurrentTextColor());
        assertEquals(R.drawable.unstarred, shadowOf(read.starredImageView.getDrawable()).getCreatedFromResId());
        assertTrue(ImageLoader.getInstance().getLoadingUriForView(read.imageView).startsWith("http://site.invalid/p.png_"));

        // Position 3 is cursor row 2 (T3), which has no description or image, so the text ends in
        // " - " and nothing is loaded.
        FeedCursorAdapter.FeedItemHolder plain = (FeedCursorAdapter.FeedItemHolder) rv.findViewHolderForAdapterPosition(3);
        assertEquals("T3 - ", plain.titleView.getText().toString());
        assertEquals(View.GONE, plain.imageView.getVisibility());
        assertNull(ImageLoader.getInstance().getLoadingUriForView(plain.imageView));

        ViewGroup card = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ad_card_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertTrue(card.getChildAt(0) instanceof AdView);

        // Three rows lay out as "01a2f", so position 2 is the ad row; bound straight from a new
        // adapter, its card stays hidden.
        FeedCursorAdapter bare = adapter(3);
        RecyclerView.ViewHolder ad = bare.createViewHolder(rv, bare.getItemViewType(2));
        bare.bindViewHolder(ad, 2);
        assertEquals(View.GONE, ad.itemView.findViewById(R.id.ad_card_view).getVisibility());
    }
}
