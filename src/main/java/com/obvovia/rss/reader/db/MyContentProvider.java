/*
 * Serves the item, feed and website tables through content URIs, turning each URI into a match
 * code and then into a table name in every query and write method. The authority is resolved once
 * when the class loads, before the URI constants and matcher registrations that embed it. Each
 * write notifies observers of its own URI and, for item and feed codes, also of the
 * feeds-with-unread URI, whose query is a raw union with per-feed counts. The database helper is
 * created in onCreate, and every other method opens the database through it.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.lang.reflect.Field;

public class MyContentProvider extends ContentProvider {

    /**
     * Declared first because static initializers run in text order; the URI constants and the
     * matcher's static block below all read this value.
     */
    private static final String AUTHORITY = initAuthority();

    /**
     * Gives the same rows as CONTENT_URI_RSS_ITEM, but query() gives cursors for this URI no
     * notification URI, so they get no change callbacks through it; the write methods reject it.
     */
    public static final Uri CONTENT_URI_RSS_ITEM_NO_NOTIFICATION = Uri.parse("content://" + AUTHORITY
            + "/rssitemsnonotification");
    public static final Uri CONTENT_URI_RSS_ITEM = Uri.parse("content://" + AUTHORITY + "/rssitems");
    public static final Uri CONTENT_URI_RSS_FEED = Uri.parse("content://" + AUTHORITY + "/rssfeeds");
    public static final Uri CONTENT_URI_RSS_FEED_WITH_UNREAD = Uri.parse("content://" + AUTHORITY + "/rssfeedsunread");
    public static final Uri CONTENT_URI_WEBSITE = Uri.parse("content://" + AUTHORITY + "/websites");

    /**
     * Match codes returned by mUriMatcher; each method switches on them, and any code a method
     * does not list falls to its IllegalArgumentException branch.
     */
    private static final int ALL_RSS_ITEMS_NO_NOTIFICATION = 0;
    private static final int ALL_RSS_ITEMS = 1;
    private static final int SINGLE_RSS_ITEM = 2;
    private static final int ALL_RSS_FEEDS = 3;
    private static final int SINGLE_RSS_FEED = 4;
    private static final int ALL_WEBSITES = 5;
    private static final int SINGLE_WEBSITE = 6;

    // Feeds together with the "All" and "Starred" entries and their unread counts
    private static final int ALL_RSS_FEEDS_WITH_UNREAD = 7;
    private static final int SINGLE_RSS_FEED_WITH_UNREAD = 8;

    /**
     * Unknown URIs match as NO_MATCH, which no case lists, so every switch sends them to its
     * default branch and throws.
     */
    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The '*' patterns take one extra path segment of any text; the methods read it back as
        // getPathSegments().get(1) and use it as the row id, e.g. rssfeeds/3 gives "3".
        mUriMatcher.addURI(AUTHORITY, "rssitemsnonotification", ALL_RSS_ITEMS_NO_NOTIFICATION);
        mUriMatcher.addURI(AUTHORITY, "rssitems", ALL_RSS_ITEMS);
        mUriMatcher.addURI(AUTHORITY, "rssitems/*", SINGLE_RSS_ITEM);
        mUriMatcher.addURI(AUTHORITY, "rssfeeds", ALL_RSS_FEEDS);
        mUriMatcher.addURI(AUTHORITY, "rssfeeds/*", SINGLE_RSS_FEED);
        mUriMatcher.addURI(AUTHORITY, "rssfeedsunread", ALL_RSS_FEEDS_WITH_UNREAD);
        mUriMatcher.addURI(AUTHORITY, "rssfeedsunread/*", SINGLE_RSS_FEED_WITH_UNREAD);
        mUriMatcher.addURI(AUTHORITY, "websites", ALL_WEBSITES);
        mUriMatcher.addURI(AUTHORITY, "websites/*", SINGLE_WEBSITE);
    }

    private MyDatabaseHelper mDbHelper;

    /**
     * Keeps the built-in authority unless a class with that name loads and its AUTHORITY field can
     * be read, in which case that value's toString() is used; any of the caught lookup failures
     * leaves the default in place.
     */
    private static String initAuthority() {
        String authority = "com.obvovia.rss.reader.contentprovider";
        try {
            Class<?> cl = MyContentProvider.class.getClassLoader().loadClass(
                    "com.obvovia.rss.reader.MyContentProviderAuthority");
            Field f = cl.getDeclaredField("AUTHORITY");
            Object authorityObject = f.get(null);
            authority = authorityObject.toString();
        } catch (ClassNotFoundException | NoSuchFieldException | IllegalArgumentException
                | IllegalAccessException ignored) {
        }
        return authority;
    }

    /**
     * Notifies observers of the feeds-with-unread URI when items or feeds are modified.
     */
    private void notifyFeedWithUnreadChange(int uriMatchId) {
        // An update to rssitems/12 notifies rssfeedsunread, while one to websites/3 does not,
        // since website codes are not in this list.
        if (uriMatchId == ALL_RSS_ITEMS || uriMatchId == SINGLE_RSS_ITEM || uriMatchId == ALL_RSS_FEEDS
                || uriMatchId == SINGLE_RSS_FEED) {
            // getContext() can return null, so this and every other notification is guarded.
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
            }
        }
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName;
        // Only collection URIs are accepted; a single-row URI such as rssitems/5 reaches the
        // default branch and throws.
        int uriType = mUriMatcher.match(uri);
        switch (uriType) {
            case ALL_RSS_ITEMS:
                tableName = "rssitem";
                break;
            case ALL_RSS_FEEDS:
                tableName = RssFeedDb.SQLITE_TABLE;
                break;
            case ALL_WEBSITES:
                tableName = "website";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        int rowsAffected = 0;
        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        // All rows go in one transaction: a failing row throws before setTransactionSuccessful, so
        // endTransaction rolls back every earlier row and the exception reaches the caller with
        // nothing committed.
        sqlDB.beginTransaction();
        try {
            for (ContentValues value : values) {
                long newID = sqlDB.insertOrThrow(tableName, null, value);
                // insertOrThrow already throws on a failed insert; this check also treats a
                // returned rowid of zero or below as a failure.
                if (newID <= 0) {
                    throw new SQLException("Failed to insert row into " + uri);
                }
            }
            sqlDB.setTransactionSuccessful();
            // Set only after the loop, so the result is either the full array length or an
            // exception; an empty array returns 0 and still notifies observers.
            rowsAffected = values.length;
        } finally {
            sqlDB.endTransaction();
        }
        // Notification comes after endTransaction, so observers that re-query see the committed
        // rows.
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        notifyFeedWithUnreadChange(mUriMatcher.match(uri));
        return rowsAffected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        String tableName;
        // Single-row codes turn the path id into a WHERE clause that is combined with any caller
        // selection, while collection codes use the selection as given.
        int uriType = mUriMatcher.match(uri);
        switch (uriType) {
            case ALL_RSS_ITEMS:
                tableName = "rssitem";
                break;
            case SINGLE_RSS_ITEM:
                tableName = "rssitem";
                // For rssitems/42 with selection "read = 1" this gives "_id=42 AND (read = 1)";
                // wrapping the caller's clause in parentheses keeps an OR inside it from widening
                // the match beyond row 42.
                String id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ")" : "");
                break;
            case ALL_RSS_FEEDS:
                tableName = RssFeedDb.SQLITE_TABLE;
                break;
            case SINGLE_RSS_FEED:
                tableName = RssFeedDb.SQLITE_TABLE;
                id = uri.getPathSegments().get(1);
                selection = RssFeedDb.COLUMN_ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ")" : "");
                break;
            case ALL_WEBSITES:
                tableName = "website";
                break;
            case SINGLE_WEBSITE:
                tableName = "website";
                id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Observers are notified even when no row matched and the count is 0.
        int rowsDeleted = sqlDB.delete(tableName, selection, selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        notifyFeedWithUnreadChange(mUriMatcher.match(uri));
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Only item, feed and website URIs have a MIME type here; the no-notification and
        // unread-count URIs reach the default and throw, although query() accepts them.
        switch (mUriMatcher.match(uri)) {
            case ALL_RSS_ITEMS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".rssitems";
            case SINGLE_RSS_ITEM:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".rssitems";
            case ALL_RSS_FEEDS:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".rssfeeds";
            case SINGLE_RSS_FEED:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".rssfeeds";
            case ALL_WEBSITES:
                return "vnd.android.cursor.dir/vnd." + AUTHORITY + ".websites";
            case SINGLE_WEBSITE:
                return "vnd.android.cursor.item/vnd." + AUTHORITY + ".websites";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String tableName;
        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        int uriType = mUriMatcher.match(uri);
        // As in bulkInsert, single-row URIs are rejected because the row id comes from the insert.
        switch (uriType) {
            case ALL_RSS_ITEMS:
                tableName = "rssitem";
                break;
            case ALL_RSS_FEEDS:
                tableName = RssFeedDb.SQLITE_TABLE;
                break;
            case ALL_WEBSITES:
                tableName = "website";
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is not added, and that
        // value still goes into the returned URI, e.g. .../rssitems/-1; observers are notified
        // either way.
        long id = sqlDB.insert(tableName, null, values);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        notifyFeedWithUnreadChange(mUriMatcher.match(uri));
        // The returned URI is built on the URI of the table the row went into.
        return Uri.parse(uri + "/" + id);
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; the database file is opened when getWritableDatabase() is first
        // called by a query or write.
        mDbHelper = new MyDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        // Every case that reaches the shared query below sets its own table, and the unread-count
        // case returns before using the builder at all.
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Set the table
        queryBuilder.setTables("rssitem");
        Cursor cursor;
        switch (mUriMatcher.match(uri)) {
            case ALL_RSS_ITEMS:
            case ALL_RSS_ITEMS_NO_NOTIFICATION:
                queryBuilder.setTables("rssitem");
                break;
            case SINGLE_RSS_ITEM:
                queryBuilder.setTables("rssitem");
                String id = uri.getPathSegments().get(1);
                // appendWhere goes into the builder's WHERE and the caller's selection is ANDed
                // with it, so rssitems/7 queried with "starred = 1" returns item 7 only if it is
                // starred.
                queryBuilder.appendWhere("_id" + "=" + id);
                break;
            case ALL_RSS_FEEDS:
                queryBuilder.setTables(RssFeedDb.SQLITE_TABLE);
                break;
            case SINGLE_RSS_FEED:
                queryBuilder.setTables(RssFeedDb.SQLITE_TABLE);
                id = uri.getPathSegments().get(1);
                queryBuilder.appendWhere(RssFeedDb.COLUMN_ID + "=" + id);
                break;
            case ALL_RSS_FEEDS_WITH_UNREAD:
                // "All" row, "Starred" row, then every other feed, each with its count
                String rawQuery =
                        "select * from (select 1 as sort_order, f._id, f.name, f.latest_pubdate, "
                                + "(select count(*) from rssitem i where i.read = 0) as count_unread "
                                + "from rssfeed f where f._id = 0 UNION ALL "
                                + "select 2 as sort_order, -1 as _id, 'Starred' as name, null as latest_pubdate, "
                                + "(select count(*) from rssitem i where i.starred = 1) as count_unread UNION ALL "
                                + "select 3 as sort_order, f._id, f.name, f.latest_pubdate, "
                                + "(select count(*) from rssitem i where i.feed_id = f._id and i.read = 0) as count_unread "
                                + "from rssfeed f where f._id <> 0) order by sort_order, name, _id";
                // This branch ignores projection, selection, selectionArgs and sortOrder. Rows
                // come out by sort_order: 1 for the feed with _id 0, counting unread items across
                // all feeds; 2 for the Starred row with _id -1, counting starred items read or
                // not; 3 for every other feed, counting its own unread items; ties sort by name,
                // then _id.
                cursor = db.rawQuery(rawQuery, null);
                // make sure to register the ContentResolver
                if (getContext() != null) {
                    // The counts refresh because notifyFeedWithUnreadChange notifies this URI
                    // after every item or feed write.
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            case ALL_WEBSITES:
                queryBuilder.setTables("website");
                break;
            case SINGLE_WEBSITE:
                queryBuilder.setTables("website");
                id = uri.getPathSegments().get(1);
                queryBuilder.appendWhere("_id" + "=" + id);
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        // The two nulls mean no GROUP BY and no HAVING; a null sortOrder leaves row order to
        // SQLite.
        cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // make sure to register the ContentResolver
        if (mUriMatcher.match(uri) != ALL_RSS_ITEMS_NO_NOTIFICATION) {
            // Cursors for rssitemsnonotification stay unregistered, so they get no notifications
            // for item writes.
            if (getContext() != null) {
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = mDbHelper.getWritableDatabase();
        String tableName;
        int uriType = mUriMatcher.match(uri);
        // The WHERE clause is built the same way as in delete(); for websites/3 with no selection
        // it is just "_id=3".
        switch (uriType) {
            case ALL_RSS_ITEMS:
                tableName = "rssitem";
                break;
            case SINGLE_RSS_ITEM:
                tableName = "rssitem";
                String id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection
                        + ")" : "");
                break;
            case ALL_RSS_FEEDS:
                tableName = RssFeedDb.SQLITE_TABLE;
                break;
            case SINGLE_RSS_FEED:
                tableName = RssFeedDb.SQLITE_TABLE;
                id = uri.getPathSegments().get(1);
                selection = RssFeedDb.COLUMN_ID + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                        : "");
                break;
            case ALL_WEBSITES:
                tableName = "website";
                break;
            case SINGLE_WEBSITE:
                tableName = "website";
                id = uri.getPathSegments().get(1);
                selection = "_id" + "=" + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ")"
                        : "");
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        // Returns how many rows SQLite changed; observers are notified even when that is zero.
        int rowsUpdated = sqlDB.update(tableName, values, selection, selectionArgs);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        notifyFeedWithUnreadChange(mUriMatcher.match(uri));
        return rowsUpdated;
    }
}
