/*
 * Opens the app's SQLite database under a fixed file name and version. On first creation, or when
 * the version goes up, it passes the same database to the item, feed and website table classes in
 * that order, with the context for the calls that need it.
 */
package com.obvovia.rss.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private Context mContext;

    private static final String DATABASE_NAME = "mmanews.db";

    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored and new versions on
     * the next open.
     */
    private static final int DATABASE_VERSION = 7;

    MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        RssItemDb.onCreate(database, mContext);
        RssFeedDb.onCreate(database, mContext);
        WebsiteDb.onCreate(database, mContext);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        RssItemDb.onUpgrade(database, oldVersion, newVersion);
        RssFeedDb.onUpgrade(database, oldVersion, newVersion, mContext);
        WebsiteDb.onUpgrade(database, oldVersion, newVersion);
    }
}
