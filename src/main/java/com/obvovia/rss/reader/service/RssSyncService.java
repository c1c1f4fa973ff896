/*
 * An Android service that runs one feed sync per start request on a background AsyncTask and
 * reports progress through broadcasts. Before the work starts it broadcasts result code 11 to
 * signal a refresh in progress. Afterwards it copies the RssSync flags, clears the refresh
 * preference, broadcasts RESULT_OK with a new-articles flag, and stops itself.
 */
package com.obvovia.rss.reader.service;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.obvovia.rss.reader.PreferenceHandler;

/**
 * Used for syncing rss feeds.
 */
public class RssSyncService extends Service {
    private static final String LOG_KEY = RssSyncService.class.toString();
    private boolean mNewArticles = false;
    private boolean mSyncAllFeeds = true;

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.i(LOG_KEY, "Rss Service started");
        String feedId = null;

        // A null intent lands in the catch, leaving feedId null so every feed is synced.
        try {
            if (intent.getExtras() != null) {
                feedId = intent.getExtras().getString("_id");
            }
        }
        catch (NullPointerException ignored) {}

        // start a task and pass the feedId to the task
        new RssTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, feedId);

        // service should not be restarted, if it's killed by android
        return START_NOT_STICKY;
    }

    private void publishResult() {

        PreferenceHandler.setRefreshInPref(null, this, false);

        Intent result = new Intent(RssSync.NOTIFICATION);
        // setPackage limits delivery to receivers inside this app.
        result.setPackage(getPackageName());
        result.putExtra(RssSync.RESULT, Activity.RESULT_OK);
        // True only for a full sync that inserted at least one item; single-feed syncs never
        // report new articles.
        result.putExtra(RssSync.NEW_ARTICLES, mNewArticles && mSyncAllFeeds);
        sendBroadcast(result);
    }

    private void publishRefresh() {
        Intent result = new Intent(RssSync.NOTIFICATION);
        result.setPackage(getPackageName());
        result.putExtra(RssSync.RESULT, 11);
        sendBroadcast(result);
    }

    private class RssTask extends AsyncTask<Object, Void, String> {

        @Override
        protected void onPreExecute() {
            // notify that sync is in progress
            publishRefresh();
        }

        @Override
        protected String doInBackground(Object... params) {
            // params[0] is the feed id passed to executeOnExecutor, which may be null.
            String feedId = (String)params[0];
            RssSync rssSync = new RssSync();
            rssSync.updateRss(RssSyncService.this, feedId);
            // Written on the background thread and read later by publishResult, which runs from
            // onPostExecute on the main thread.
            mNewArticles = rssSync.mNewArticles;
            mSyncAllFeeds = rssSync.mSyncAllFeeds;
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(LOG_KEY, "RssSyncJobService Stopped");
            publishResult();
            // Runs after publishResult, so the result broadcast goes out before the service stops.
            RssSyncService.this.stopSelf();
        }
    }
}
