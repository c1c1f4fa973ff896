/*
 * Checks that opening an older on-disk database upgrades it to version 7 and keeps its rows.
 * oldDatabase() writes the file by hand with the columns a given version had (read_updated_date
 * from 2, starred from 3, image from 4), one feed besides feed 0 and one read article, and then
 * stamps the version. The first test opens it through the content provider, and the second opens
 * it directly through MyDatabaseHelper for several starting versions.
 */
package com.obvovia.rss.reader.db;

import static org.junit.Assert.*;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvovia.rss.reader.rss.domain.RssItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private void oldDatabase(int version) {
        // Deleting first gives each call a fresh file; the loop in the second test reuses the same
        // name.
        app.deleteDatabase("mmanews.db");
        SQLiteDatabase db = app.openOrCreateDatabase("mmanews.db", 0, null);
        db.execSQL("create table rssitem (_id integer primary key, feed_id integer not null, feed_name text not null,"
                + " guid text not null, pub_date datetime not null, title text, link text, description text, content text,"
                + " read boolean not null" + (version >= 2 ? ", read_updated_date datetime" : "")
                + (version >= 3 ? ", starred boolean not null default 0" : "") + (version >= 4 ? ", image text" : "") + ")");
        db.execSQL("create table rssfeed (_id integer primary key, name text not null, url text not null, latest_pubdate datetime)");
        db.execSQL("insert into rssfeed values (0, 'All', '', null), (3, 'F', 'http://f', '2024-01-01 00:00:00')");
        db.execSQL("insert into rssitem (_id, feed_id, feed_name, guid, pub_date, title, read)"
                + " values (1, 3, 'F', 'g1', '2024-01-01 00:00:00.000', 'T', 1)");
        // The helper compares this stored version with its own to decide which upgrade steps to
        // run.
        db.setVersion(version);
        db.close();
    }

    /**
     * Fails the test if the cursor is empty; otherwise converts the first row and closes the
     * cursor.
     */
    private RssItem item(Cursor c) {
        assertTrue(c.moveToFirst());
        RssItem item = RssItemDb.cursorToRssItem(c);
        c.close();
        return item;
    }

    @Test
    public void providerUpgradesVersion1DatabaseKeepingRows() {
        oldDatabase(1);
        ContentResolver cr = app.getContentResolver();
        // The first provider query opens the file, which runs the whole upgrade from version 1.
        RssItem item = item(cr.query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null, null, null));
        assertEquals("g1", item.getGuid());
        // After the upgrade, columns added later take their defaults: starred false and image
        // null.
        assertTrue(item.isRead() && !item.isStarred() && item.getImage() == null);
        // A successful write to starred shows the column exists after the upgrade.
        RssItemDb.updateStarred(app, item.getDbId(), true);
        assertTrue(item(cr.query(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null, null, null)).isStarred());
        Cursor feeds = cr.query(MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, null);
        assertEquals(3, feeds.getCount());
        feeds.close();
        ContentValues site = new ContentValues();
        site.put("name", "W");
        site.put("url", "http://w");
        // The website table is absent in the version-1 file, so this insert and the count of 1
        // show the upgrade created it.
        cr.insert(MyContentProvider.CONTENT_URI_WEBSITE, site);
        Cursor sites = cr.query(MyContentProvider.CONTENT_URI_WEBSITE, null, null, null, null);
        assertEquals(1, sites.getCount());
        sites.close();
    }

    @Test
    public void laterVersionsRunOnlyTheirMissingSteps() {
        // Each starting version must end at 7 with the article intact, and the website insert must
        // succeed; closing the helper lets the next pass delete the file.
        for (int version : new int[]{2, 3, 6}) {
            oldDatabase(version);
            MyDatabaseHelper helper = new MyDatabaseHelper(app);
            SQLiteDatabase db = helper.getWritableDatabase();
            assertEquals(7, db.getVersion());
            assertEquals("g1", item(db.query("rssitem", null, null, null, null, null, null)).getGuid());
            db.execSQL("insert into website (name, url) values ('W', 'http://w')");
            helper.close();
        }
    }
}
