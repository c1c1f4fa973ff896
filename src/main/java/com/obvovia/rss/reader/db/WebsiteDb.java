package com.obvovia.rss.reader.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Owns the schema of the website table, the sites listed in the right drawer.
 */
public class WebsiteDb {

    public static final String SQLITE_TABLE = "website";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_URL = "url";

    /**
     * "if not exists" lets the same statement run from onCreate and from onUpgrade without failing
     * on an existing table.
     */
    private static final String DATABASE_CREATE = "create table if not exists "
            + SQLITE_TABLE + " ("
            + COLUMN_ID + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_URL + " text not null"
            + ");";

    public static void onCreate(SQLiteDatabase database, Context context) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * A database from before the website table gets it here; the other tables are not touched.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.w(MyDatabaseHelper.class.getName(), "Upgrading database from version "
                + oldVersion + " to " + newVersion);
        // Nothing is dropped or migrated, so an existing website table keeps its rows.
        database.execSQL(DATABASE_CREATE);
    }
}
