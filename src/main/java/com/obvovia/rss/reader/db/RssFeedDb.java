/*
 * Defines the rssfeed table, fills it from a bundled asset file when the database is created,
 * rewrites stored feed URLs during upgrades depending on the app variant, and turns cursor rows
 * into RssFeed objects or ContentValues. Creation runs the CREATE TABLE and then the seed import
 * inside one transaction. Upgrades only edit existing rows and never change the schema.
 * Publication dates are stored as text in the formatter's pattern and parsed with a formatter per
 * thread.
 */
package com.obvovia.rss.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.obvovia.rss.reader.RssReaderApplication;
import com.obvovia.rss.reader.rss.domain.RssFeed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class RssFeedDb {

    public static final String SQLITE_TABLE = "rssfeed";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";
    public static final String COLUMN_LATEST_PUBDATE = "latest_pubdate";

    /**
     * Not a column of this table: it is the alias the provider's unread-count query gives its
     * computed column.
     */
    public static final String JOIN_COLUMN_COUNT_UNREAD = "count_unread";

    /**
     * The id column is "integer primary key", so it is SQLite's rowid; seeded ids come from the
     * asset file, and latest_pubdate stays null for seeded rows because the seed insert names only
     * id, name and url.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + SQLITE_TABLE + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_URL + " text not null,"
            + COLUMN_LATEST_PUBDATE + " datetime"
            + ");";

    /**
     * One SimpleDateFormat per thread; that class is not thread-safe, so a shared one would let
     * concurrent calls to cursorToRssFeed corrupt parsed dates.
     */
    private static ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(
            () -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH));

    /**
     * Creates a Java {@link RssFeed} object from the current row in a {@link Cursor}
     *
     * @param c The SQLite {@link Cursor} positioned on a row containing the feed columns.
     * @return a {@link RssFeed}
     */
    public static RssFeed cursorToRssFeed(Cursor c) {
        RssFeed feed = new RssFeed();
        // The cursor must include all four columns, because getColumnIndex returns -1 for a
        // missing one and reading index -1 fails.
        feed.setId(c.getLong(c.getColumnIndex(COLUMN_ID)));
        feed.setName(c.getString(c.getColumnIndex(COLUMN_NAME)));
        feed.setUrl(c.getString(c.getColumnIndex(COLUMN_URL)));

        String latestPubDateString = c.getString(c.getColumnIndex(COLUMN_LATEST_PUBDATE));
        // A null date leaves latestPubDate unset; text that doesn't fit the pattern, such as a
        // date without its time part, is logged and also leaves it unset, and the feed is still
        // returned.
        if (latestPubDateString != null) {
            try {
                feed.setLatestPubDate(sdf.get().parse(latestPubDateString));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return feed;
    }

    // Initialising database
    private static void initDB(SQLiteDatabase database, Context context) {
        // The seed inserts commit together, and a SQLException from any row rolls back all of
        // them; an IOException is caught inside the import, so a read failure still commits the
        // rows inserted before it.
        database.beginTransaction();
        try {
            insertDefaultDataWithPreCompile(context, database, "db_init_rss_feeds.sql");
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    // Use precompile statements
    private static void insertDefaultDataWithPreCompile(Context context,
                                                        SQLiteDatabase db,
                                                        String fileName) {
        // One compiled statement is rebound and run for each line, so every seed row reuses the
        // same parsed SQL.
        SQLiteStatement statement = db
                .compileStatement("INSERT INTO rssfeed (_id, name, url)  VALUES (?, ?, ?)");
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));
            String line;
            String tuple[];
            while ((line = reader.readLine()) != null) {
                // Lines starting with "//" are skipped. Any other line, including a blank one, is
                // split on ";;" with limit -1 so empty fields are kept, and it must give at least
                // three fields with a numeric first one: "5;;Name;;url" inserts id 5.
                if (!line.startsWith("//")) {
                    tuple = line.split(";;", -1);
                    statement.bindLong(1, Long.valueOf(tuple[0]));
                    statement.bindString(2, tuple[1]);
                    statement.bindString(3, tuple[2]);
                    statement.execute();
                }
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            statement.close();
        }
    }

    /**
     * The table is created before seeding, since the seed inserts need it.
     */
    public static void onCreate(SQLiteDatabase database, Context context) {
        database.execSQL(DATABASE_CREATE);
        initDB(database, context);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion,
                                 Context context) {
        Log.w(MyDatabaseHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion);

        // The context must be the RssReaderApplication instance, or this cast throws
        // ClassCastException.
        boolean isMmaApp = ((RssReaderApplication) context).isMmaApp();
        if (isMmaApp) {
            // The version checks use <= and are not chained with else, so an upgrade from version
            // 4 runs all three rewrites in order, while one from version 6 runs only the last. The
            // order matters, because the URL set by the first step is what the third step's
            // pattern matches and rewrites again.
            if (oldVersion <= 4) {
                // Replace the mmavalor feed with Bloody Elbow
                try {
                    // Each rewrite swallows its own exception, so one failed statement does not
                    // stop the later ones or the upgrade.
                    database.execSQL("update " + SQLITE_TABLE + " set name = 'Bloody Elbow', "
                            + "url = 'http://feeds.feedburner.com/sportsblogs/bloodyelbow'"
                            + " where url like 'http://mmavalor.com/feed%'");
                } catch (Exception ignored) {
                }
            }
            // Updated MMANews.com URL
            if (oldVersion <= 5) {
                try {
                    // The leading "%" in the LIKE pattern lets the rewrite match either scheme.
                    database.execSQL("update " + SQLITE_TABLE + " set url = 'https://www.mmanews.com/.rss/full/'"
                            + " where url like '%://www.mmanews.com/feed%'");
                } catch (Exception ignored) {
                }
            }
            // Updated BloodyElbow.com URL to new Atom one
            if (oldVersion <= 6) {
                try {
                    database.execSQL("update " + SQLITE_TABLE + " set url = 'https://bloodyelbow.com/feed/atom'"
                            + " where url like '%://feeds.feedburner.com/sportsblogs/bloodyelbow%'");
                } catch (Exception ignored) {
                }
            }
        }
        // Checked separately from the other variant; if neither flag is set, an upgrade changes no
        // rows.
        boolean isScienceApp = ((RssReaderApplication) context).isScienceApp();
        if (isScienceApp) {
            // Move the Live Science feed to its FeedBurner URL
            if (oldVersion <= 4) {

                try {
                    database.execSQL("update " + SQLITE_TABLE + " set "
                            + "url = 'http://feeds.feedburner.com/Livesciencecom'"
                            + " where url like 'http://www.livescience.com/home/feed/site.xml%'");
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Keeps latest_pubdate as raw text instead of parsing it, and, as in cursorToRssFeed, needs
     * all four columns in the cursor.
     */
    public static ContentValues toContentValues(Cursor cursor) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ID, cursor.getLong(cursor.getColumnIndex(COLUMN_ID)));
        values.put(COLUMN_NAME, cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        values.put(COLUMN_URL, cursor.getString(cursor.getColumnIndex(COLUMN_URL)));
        values.put(COLUMN_LATEST_PUBDATE, cursor.getString(cursor.getColumnIndex(COLUMN_LATEST_PUBDATE)));
        return values;
    }
}
