/*
 * Converts RSS items between RssItem objects, SQLite rows and ContentValues, creates and upgrades
 * the rssitem table, and changes read and starred flags through the app's content provider. Items
 * are written with toContentValues(RssItem) and read back with cursorToRssItem. Both dates pass
 * through the shared per-thread formatter sdf, so the stored text and the parsed Date agree. The
 * update methods build a selection and ContentValues and pass them to ContentResolver.update on
 * MyContentProvider.CONTENT_URI_RSS_ITEM instead of opening the database themselves. onCreate and
 * onUpgrade work on the SQLiteDatabase their caller passes in, and both paths must end with the
 * same set of columns.
 */
package com.obvovia.rss.reader.db;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.obvovia.rss.reader.rss.domain.RssItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so the class is used without an instance.
 */
public class RssItemDb {

    /**
     * Integer primary key. updateRead and updateStarred append this row id to the content URI to
     * address a single item.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_FEED_ID = "feed_id";
    public static final String COLUMN_FEED_NAME = "feed_name";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_PUBDATE = "pub_date";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_LINK = "link";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_CONTENT = "content";
    public static final String COLUMN_READ = "read";
    public static final String COLUMN_STARRED = "starred";
    public static final String COLUMN_READ_UPDATED_DATE = "read_updated_date";
    public static final String SQLITE_TABLE = "rssitem";
    /**
     * Because of "if not exists", onCreate does nothing when the table is already there. A fresh
     * install gets the image, read_updated_date and starred columns here, while older databases
     * get them from onUpgrade, so any column added here also needs a matching upgrade step. SQLite
     * keeps the boolean columns as integers, which is why 1 and 0 are written.
     */
    private static final String DATABASE_CREATE = "create table if not exists " + SQLITE_TABLE + " (" +
            COLUMN_ID + " integer primary key, " +
            COLUMN_FEED_ID + " integer not null, " +
            COLUMN_FEED_NAME + " text not null, " +
            COLUMN_GUID + " text not null, " +
            COLUMN_PUBDATE + " datetime not null, " +
            COLUMN_TITLE + " text, " +
            COLUMN_LINK + " text, " +
            COLUMN_IMAGE + " text, " +
            COLUMN_DESCRIPTION + " text, " +
            COLUMN_CONTENT + " text, " +
            COLUMN_READ + " boolean not null, " +
            COLUMN_READ_UPDATED_DATE + " datetime, " +
            COLUMN_STARRED + " boolean not null default 0" + ");";

    /**
     * Dates are stored as text in this pattern, so string comparison in SQL follows time order;
     * e.g. "2024-03-05 09:07:01.250" sorts before "2024-03-05 10:00:00.000". Each thread gets its
     * own instance, since SimpleDateFormat is not thread-safe; it is also used for parsing.
     */
    public static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH));

    /**
     * Copies the current cursor row into ContentValues, _id included. The cursor must be
     * positioned on a row and contain all 13 columns, because getColumnIndex returns -1 for a
     * missing column; the annotation only silences the lint warning about that -1.
     */
    @SuppressLint("Range")
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        // Only the id is read as a long. Every other column, including the feed id and the two
        // flags, is copied as the text the cursor returns.
        values.put(COLUMN_ID, cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        values.put(COLUMN_FEED_ID, cursor.getString(cursor.getColumnIndex(COLUMN_FEED_ID)));
        values.put(COLUMN_FEED_NAME, cursor.getString(cursor.getColumnIndex(COLUMN_FEED_NAME)));
        values.put(COLUMN_GUID, cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
        values.put(COLUMN_PUBDATE, cursor.getString(cursor.getColumnIndex(COLUMN_PUBDATE)));
        values.put(COLUMN_TITLE, cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        values.put(COLUMN_LINK, cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
        values.put(COLUMN_IMAGE, cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
        values.put(COLUMN_DESCRIPTION, cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        values.put(COLUMN_CONTENT, cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT)));
        values.put(COLUMN_READ, cursor.getString(cursor.getColumnIndex(COLUMN_READ)));
        values.put(COLUMN_READ_UPDATED_DATE, cursor.getString(cursor.getColumnIndex(COLUMN_READ_UPDATED_DATE)));
        values.put(COLUMN_STARRED, cursor.getString(cursor.getColumnIndex(COLUMN_STARRED)));
        return values;
    }

    /**
     * Builds the values used to write one item. It puts no _id, so the row id comes from SQLite or
     * from the URI used for the update.
     */
    public static ContentValues toContentValues(RssItem item) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FEED_ID, item.getFeedId());
        values.put(COLUMN_FEED_NAME, item.getFeedName());
        values.put(COLUMN_GUID, item.getGuid());
        // getPubDate must not be null: SimpleDateFormat cannot format null, and the column is
        // declared not null.
        values.put(COLUMN_PUBDATE, sdf.get().format(item.getPubDate()));
        // A missing title is stored as an empty string, and a present title is trimmed; for
        // example "  News \n" becomes "News".
        if(item.getTitle() == null) {
            values.put(COLUMN_TITLE, "");
        } else {
            values.put(COLUMN_TITLE, item.getTitle().trim());
        }
        values.put(COLUMN_LINK, item.getLink());
        values.put(COLUMN_IMAGE, item.getImage());
        values.put(COLUMN_DESCRIPTION, item.getDescription());
        values.put(COLUMN_CONTENT, item.getContent());
        // Flags are stored as 1 or 0. cursorToRssItem reads them back with "> 0".
        values.put(COLUMN_READ, item.isRead() ? 1 : 0);
        // A missing read date stays SQL NULL, and cursorToRssItem then leaves it unset.
        values.put(COLUMN_READ_UPDATED_DATE, item.getReadUpdatedDate() == null ? null : sdf.get().format(item.getReadUpdatedDate()));
        values.put(COLUMN_STARRED, item.isStarred() ? 1 : 0);
        return values;
    }

    /**
     * Rebuilds an RssItem from the current cursor row. It needs the same full column set as
     * toContentValues(Cursor), and it parses both dates with sdf.
     */
    @SuppressLint("Range")
    public static RssItem cursorToRssItem(Cursor cursor) {
        RssItem item = new RssItem();
        item.setDbId(cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        item.setGuid(cursor.getString(cursor.getColumnIndex(COLUMN_GUID)));
        item.setFeedId(cursor.getLong(cursor.getColumnIndex(COLUMN_FEED_ID)));
        item.setFeedName(cursor.getString(cursor.getColumnIndex(COLUMN_FEED_NAME)));
        // A NULL date is skipped. Text that fails to parse is printed and left unset, so one bad
        // date does not stop the rest of the row from loading.
        String pubDateStr = cursor.getString(cursor.getColumnIndex(COLUMN_PUBDATE));
        try {
            if(pubDateStr != null) {
                item.setPubDate(sdf.get().parse(pubDateStr));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        item.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
        item.setLink(cursor.getString(cursor.getColumnIndex(COLUMN_LINK)));
        item.setImage(cursor.getString(cursor.getColumnIndex(COLUMN_IMAGE)));
        item.setDescription(cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION)));
        item.setContent(cursor.getString(cursor.getColumnIndex(COLUMN_CONTENT)));
        // Any positive integer counts as true, which matches the 1 and 0 written by
        // toContentValues.
        item.setRead(cursor.getInt(cursor.getColumnIndex(COLUMN_READ)) > 0);
        String readUpdatedDateStr = cursor.getString(cursor.getColumnIndex(COLUMN_READ_UPDATED_DATE));
        try {
            if(readUpdatedDateStr != null) {
                item.setReadUpdatedDate(sdf.get().parse(readUpdatedDateStr));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        item.setStarred(cursor.getInt(cursor.getColumnIndex(COLUMN_STARRED)) > 0);
        return item;
    }

    /**
     * The context parameter is not used; only the table creation statement runs.
     */
    public static void onCreate(SQLiteDatabase database, Context context) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * The steps add up and run in order, so a database gets every step for the versions it lacks.
     * From version 1, all three columns are added; from 2, starred and then image; from 3, only
     * image; from 4 or later, nothing. The starred default of 0 fills existing rows, which
     * satisfies "not null".
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(MyDatabaseHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion);
        // Version 1 also satisfies the two "<=" checks below, so it runs all three alters.
        if(oldVersion == 1) {
            db.execSQL("alter table " + SQLITE_TABLE + " add " + COLUMN_READ_UPDATED_DATE + " datetime");
        }
        if(oldVersion <= 2) {
            db.execSQL("alter table " + SQLITE_TABLE + " add " + COLUMN_STARRED + " boolean not null default 0");
        }
        if(oldVersion <= 3) {
            db.execSQL("alter table " + SQLITE_TABLE + " add " + COLUMN_IMAGE + " text");
        }
    }

    /**
     * Sets read or unread on every matching item and stamps read_updated_date with the current
     * time. feedId -1 selects starred items from all feeds, 0 selects every item, and any other
     * value selects one feed. A pubDate limits the change to items published at or before it and
     * must use sdf's pattern, because the comparison is on text. A non-empty filter further limits
     * the change to items whose title or description contains it.
     */
    public static void updateFeedRead(final Context context, boolean read, long feedId, String pubDate, String filter) {
        String where;
        List<String> selectionArgsList = new ArrayList<>();

        if(feedId == -1) { // Starred items across all feeds
            where = RssItemDb.COLUMN_STARRED + " = ? and ";
            selectionArgsList.add(String.valueOf(1));
        } else if(feedId == 0) {
            where = "";
        } else {
            where = RssItemDb.COLUMN_FEED_ID + " = ? and ";
            selectionArgsList.add(String.valueOf(feedId));
        }

        where += RssItemDb.COLUMN_READ + " = ?";
        // Only rows in the opposite state match, so items already in the target state keep their
        // old read_updated_date. For example, read=true passes "0", which touches only unread
        // rows.
        selectionArgsList.add(read ? String.valueOf(0) : String.valueOf(1));

        if (pubDate != null) {
            where += " and " + RssItemDb.COLUMN_PUBDATE + " <= ?";
            selectionArgsList.add(pubDate);
        }

        if(filter != null && filter.length() > 0) {
            where += " AND (" + RssItemDb.COLUMN_DESCRIPTION + " like ? OR " + RssItemDb.COLUMN_TITLE + " like ?)";
            selectionArgsList.add("%" + filter + "%");
            selectionArgsList.add("%" + filter + "%");
        }

        // Example: feedId 7, read true, pubDate p and filter "mars" give "feed_id = ? and read = ?
        // and pub_date <= ? AND (description like ? OR title like ?)" with the args ["7", "0", p,
        // "%mars%", "%mars%"].
        String[] selectionArgs = selectionArgsList.toArray(new String[selectionArgsList.size()]);

        ContentValues values = new ContentValues();
        values.put(COLUMN_READ, read ? 1 : 0);
        values.put(COLUMN_READ_UPDATED_DATE, RssItemDb.sdf.get().format(new Date()));

        ContentResolver cr = context.getContentResolver();
        cr.update(MyContentProvider.CONTENT_URI_RSS_ITEM, values, where, selectionArgs);
    }

    /**
     * Sets the read flag on one item, addressed by its row id in the URI, and stamps
     * read_updated_date with the current time.
     */
    public static void updateRead(final Context context, long rssItemId, boolean read) {
        String where;
        Uri updateUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
                String.valueOf(rssItemId));

        ContentValues values = new ContentValues();
        values.put(COLUMN_READ, read ? 1 : 0);
        values.put(COLUMN_READ_UPDATED_DATE, RssItemDb.sdf.get().format(new Date()));

        where = RssItemDb.COLUMN_READ + " = ?";
        // The opposite-state condition turns the update into a no-op when the item is already in
        // the requested state, so its timestamp is left unchanged.
        String[] selectionArgs = new String[] {read ? String.valueOf(0) : String.valueOf(1)};
        ContentResolver cr = context.getContentResolver();
        cr.update(updateUri, values, where, selectionArgs);
    }

    /**
     * Writes the starred flag for one item with no selection, so the value is written whatever it
     * was before. read_updated_date is not touched.
     */
    public static void updateStarred(final Context context, long rssItemId, boolean starred) {
        Uri updateUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(rssItemId));
        ContentValues values = new ContentValues();
        values.put(COLUMN_STARRED, starred ? 1 : 0);
        ContentResolver cr = context.getContentResolver();
        cr.update(updateUri, values, null, null);
    }
}
