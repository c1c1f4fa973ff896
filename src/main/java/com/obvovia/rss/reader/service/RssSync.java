/*
 * Synchronises RSS feeds into the content provider. updateRss loads the selected feeds and parses
 * each one, then inserts items whose guid is not yet stored for that feed and records each feed's
 * latest publication date. When that is done it posts a notification and prunes old articles. The
 * public flags mNewArticles and mSyncAllFeeds are written during updateRss and read by the caller
 * afterwards, so one instance serves one run. The broadcast action NOTIFICATION is resolved once
 * by reflection, with a fixed fallback string.
 */
package com.obvovia.rss.reader.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.obvovia.rss.reader.PreferenceHandler;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.rss.parser.RssHandlerPullGoogleFeed;
import com.obvovia.rss.reader.util.NotificationUtils;
import com.news.mma.R;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Used for syncing rss feeds.
 */
public class RssSync {

    public static final String RESULT = "result";
    /**
     * Evaluated once when the class loads; RssSyncService uses it as its broadcast action.
     */
    public static final String NOTIFICATION = initNotification();
    private static final String LOG_KEY = RssSync.class.toString();

    /**
     * Set only when a bulk insert actually happens, so it can be false even though the local count
     * used for the notification is above zero.
     */
    public boolean mNewArticles = false;
    public static final String NEW_ARTICLES = "new_articles";
    public boolean mSyncAllFeeds = true;

    /**
     * Dates are written and compared as text in this fixed-width pattern, so text order matches
     * time order for values stored in the same pattern.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private void cleanup(final Context context) {
        // delete articles older than the configured number of weeks

        // only clean up if the last cleanup was more than a day ago
        Calendar calendar = Calendar.getInstance();
        // The calendar now holds the time one day ago, the threshold for the once-a-day check.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        if (PreferenceHandler.getCleanupDateFromPref(null, context).before(calendar.getTime())) {
            // Retention is counted in weeks. A value of 0 or less skips the delete and also leaves
            // the cleanup date untouched, so the check repeats on every sync.
            int weeks = PreferenceHandler.getCleanupFromPref(null, context);
            // 0 means keep articles forever
            if (weeks > 0) {
                // This undoes the one-day shift to get back to now, then goes back 7 days per
                // week: with weeks = 2 the cut-off is 14 days before now.
                calendar.add(Calendar.DAY_OF_MONTH, +1);
                calendar.add(Calendar.DAY_OF_MONTH, -7*weeks);
                String cleanupDate = sdf.format(calendar.getTime());
                String selection = "pub_date < ?";
                String[] selectionArgs = {cleanupDate};
                context.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM, selection, selectionArgs);
                // Recorded only after a delete, so the next cleanup waits at least a day.
                PreferenceHandler.setCleanupDateInPref(null, context, System.currentTimeMillis());
            }
        }
    }

    /**
     * Get reference to MyRssSyncServiceNotification.
     * @return its NOTIFICATION field if it exists, otherwise "com.obvovia.rss.reader.service.receiver"
     */
    private static String initNotification() {
        String notification = "com.obvovia.rss.reader.service.receiver";

        // Any of the caught lookup failures, such as the class or field being absent or
        // inaccessible, leaves the fallback action in place.
        try {
            ClassLoader classLoader = MyContentProvider.class.getClassLoader();
            Class aClass = classLoader.loadClass("com.obvovia.rss.reader.MyRssSyncServiceNotification");

            Field f = aClass.getDeclaredField("NOTIFICATION");
            // get(null) reads the field without an instance, so NOTIFICATION must be static on
            // that class.
            notification = f.get(null).toString();
        } catch ( ClassNotFoundException | NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
        }

        return notification;
    }

    private void notify(final Context context, int count) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Nothing is shown while the app is visible or when notifications are turned off in
        // preferences.
        if (count > 0) {
            if (!PreferenceHandler.isAppVisible(prefs, context)) {
                if (PreferenceHandler.isNotificationSet(prefs, context)) {

                    NotificationUtils utils = new NotificationUtils(context);
                    NotificationCompat.Builder builder = utils.getNotification(context.getText(R.string.app_name).toString(), context.getText(R.string.updates).toString() + " (" + count + ")");

                    // notificationId is a unique int for each notification that you must define
                    int notificationId = 1;

                    // The fixed id makes each sync replace the previous notification instead of
                    // stacking a new one.
                    utils.getManager().notify(notificationId, builder.build());
                }
            }
        }
    }

    /**
     * Sync rss feed(s).*
     *
     * @param context the application's context.
     * @param feedId identifier to identify which feed to sync, or sync all feeds if null or empty.
     */
    public void updateRss(final Context context, final String feedId) {
        String selection = null;
        String selectionArgs[] = null;

        // With no feed id, every feed whose _id is not 0 is selected; otherwise only the named
        // feed is selected, and the run no longer counts as a full sync.
        if (feedId == null || feedId.isEmpty()) {
              selection = "_id <> ?";
              selectionArgs = new String[] {"0"};
        } else {
              mSyncAllFeeds = false;

              selection = "_id = ?";
              selectionArgs = new String[] {feedId};
        }

        // Feeds are read fully into a list and the cursor is closed before any network work
        // starts; a null cursor yields an empty list.
        Cursor cursor = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null,
                selection,
                selectionArgs,
                "name");
        List<RssFeed> rssFeedList = new ArrayList<>();
        if (cursor != null) {
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                RssFeed rssFeed = RssFeedDb.cursorToRssFeed(cursor);
                rssFeedList.add(rssFeed);
                cursor.moveToNext();
            }
            cursor.close();
        }

        int newArticles = 0;

        Date now = new Date();
        // Pub dates up to one hour ahead of the device clock still count as a feed's latest date.
        now.setTime(System.currentTimeMillis() + 60 * 60 * 1000);

        for (RssFeed rssFeed : rssFeedList) {
            RssHandlerPullGoogleFeed rssParser = new RssHandlerPullGoogleFeed(rssFeed);
            try {
                // A feed that fails to parse is logged and skipped, so the remaining feeds still
                // sync.
                rssParser.parseFeed();
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            List<ContentValues> rssItemDbList = new ArrayList<>();

            for (RssItem rssItem : rssParser.getRssItemList()) {
                String existingGuid = null;
                String[] projection = {"guid"};
                // Duplicates are detected per feed by guid; existingGuid stays null when no row
                // matches.
                selection = "feed_id = ? AND guid = ?";
                selectionArgs = new String[]{String.valueOf(rssItem.getFeedId()), rssItem.getGuid()};
                Cursor cursorRssItem = context.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM, projection,
                        selection,
                        selectionArgs,
                        null);

                if (cursorRssItem != null) {
                    if (cursorRssItem.moveToFirst()) {
                        existingGuid = cursorRssItem.getString(cursorRssItem.getColumnIndex("guid"));
                    }
                    cursorRssItem.close();
                }

                // Tracks the newest pub date within the one-hour limit across every parsed item,
                // whether it is new or already stored.
                if ((rssFeed.getLatestPubDate() == null  || rssFeed.getLatestPubDate().before(rssItem.getPubDate())) && rssItem.getPubDate().before(now)) {
                    rssFeed.setLatestPubDate(rssItem.getPubDate());
                }

                if (existingGuid == null) {
                    ContentValues contentValues = RssItemDb.toContentValues(rssItem);
                    rssItemDbList.add(contentValues);
                    // Counted even if the insert below is skipped because the feed was deleted, so
                    // the notification total can exceed what was stored.
                    newArticles++;
                }
            }

            if (rssItemDbList.size() > 0) {
                // only insert the items if the feed still exists
                Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(rssFeed.getId()));
                Cursor cursorRssFeed = context.getContentResolver().query(uri, null, null, null, null);

                if (cursorRssFeed != null) {
                    if (cursorRssFeed.moveToFirst()) {
                        mNewArticles = true;
                        ContentValues[] contentValues = new ContentValues[rssItemDbList.size()];
                        context.getContentResolver().bulkInsert(MyContentProvider.CONTENT_URI_RSS_ITEM, rssItemDbList.toArray(contentValues));
                    }
                    cursorRssFeed.close();
                }
            }

            if (rssFeed.getLatestPubDate() != null) {
                try {
                    Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(rssFeed.getId()));
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("latest_pubdate", sdf.format(rssFeed.getLatestPubDate()));
                    // A failure to update latest_pubdate is ignored, so it does not stop the
                    // remaining feeds.
                    context.getContentResolver().update(uri, contentValues, null, null);
                } catch (Exception ignored) {

                }
            }
        }

        if (newArticles > 0) {
            notify(context, newArticles);
        }

        // Runs after every sync; its own daily check decides whether anything is deleted.
        cleanup(context);
    }
}
