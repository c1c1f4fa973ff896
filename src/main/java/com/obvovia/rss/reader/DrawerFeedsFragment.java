/*
 * Shows the drawer's feed list with unread counts and last-update times, and lets the user open,
 * sync, edit, mark or delete feeds. A CursorLoader runs the feeds-with-unread query and hands each
 * cursor to a SimpleCursorAdapter, whose CustomViewBinder formats the title and date columns.
 * Long-pressing a row opens a bottom sheet whose actions open dialogs, start EditFeedActivity, or
 * run AsyncTasks that write through the content resolver or RssItemDb. Pull-to-refresh starts the
 * sync service and sets a refresh flag in preferences. The spinner is kept in step with the sync
 * by a broadcast receiver, registered in onResume and removed in onPause, and by that flag, which
 * onResume reads.
 */
package com.obvovia.rss.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.news.mma.R;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

/**
 * Lifecycle order matters here: onAttach checks the host for Callbacks, onCreateView creates the
 * swipe layout the receiver and syncRss use, and onActivityCreated builds the list on the view
 * that already exists.
 */
public class DrawerFeedsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Only this id is answered by onCreateLoader; initLoader in onActivityCreated passes the same
     * value.
     */
    private static final int URL_LOADER = 1;

    private SimpleCursorAdapter mAdapter;
    /**
     * Starts as the no-op instance, so a selection reported before onAttach or after onDetach is
     * ignored instead of throwing on null.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    private SwipeRefreshLayout mSwipeLayout;

    public static interface Callbacks {
        void onFeedItemSelected(long id, boolean fromUser);
    }

    /**
     * Shared no-op target that onDetach swaps back in, so mCallbacks is never null.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onFeedItemSelected(long id, boolean fromUser) {}
    };

    /**
     * Reacts to sync-status broadcasts: RESULT_OK stops the spinner and the other recognised code
     * starts it; any other code, or an intent without extras, changes nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int resultCode = extras.getInt("result");
                if (resultCode == Activity.RESULT_OK) {
                    // The swipe layout exists only after onCreateView, so a broadcast arriving
                    // earlier is dropped.
                    if (mSwipeLayout == null)
                        return;
                    mSwipeLayout.setRefreshing(false);
                } else if (resultCode == 11) {
                    // Sync has started
                    if (mSwipeLayout == null)
                        return;
                    mSwipeLayout.setRefreshing(true);
                }
            }
        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Any other loader id yields null, which gives the LoaderManager no loader to run.
        if (id == URL_LOADER) {
            return new CursorLoader(getActivity(),
                    MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null, null, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor hands the new cursor to the adapter without closing the old one, because the
        // loader owns and closes its cursors.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Asks before deleting articles; dbId 0 is the "All articles" row and wipes every article, any
     * other id only that feed's articles.
     */
    private void deleteAllArticlesDialog(final long dbId) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.delete_articles) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "0" is for deleting all articles
                        if (dbId == 0) {
                            // A null selection and null arguments match every row of the item
                            // table.
                            new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM, null, null);
                        } else {
                            // The feed id is passed as a bound argument and not concatenated into
                            // the where clause.
                            new DbDeleteTask().execute(MyContentProvider.CONTENT_URI_RSS_ITEM,
                                    "feed_id = ?",
                                    new String[]{String.valueOf(dbId)});
                        }
                    }
                });
        // The empty handler only closes the dialog; nothing is deleted.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    /**
     * Confirms deleting one feed. On yes it deletes the feed and its articles in the background
     * and then, on the calling thread, clears the "start with" preference if it names this feed.
     */
    private void deleteDialog(final long id) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.delete_feed) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete feed items and feed
                        new DbDeleteFeedAndItemsTask().execute(id);
                        // Remove from Shared Preferences if it's the Start With feed
                        Long prefStartFeed = PreferenceHandler.getStartWithFeedFromPref(null, getActivity());
                        // Compares the unboxed preference value with the deleted id; for example,
                        // a stored 7 and a deleted id of 7 reset the preference to 0.
                        if (prefStartFeed.longValue() == id) {
                            // 0 is the "All articles" value, and the following callback tells the
                            // host to show it, with fromUser false because the host chose it, not
                            // the user.
                            PreferenceHandler.setStartWithFeedPref(null, getActivity(), 0L);
                            // Show all feed if the preference page is also currently opened
                            mCallbacks.onFeedItemSelected(0, false);
                        }
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    static DrawerFeedsFragment newInstance() {
        DrawerFeedsFragment f = new DrawerFeedsFragment();
        return f;
    }

    /**
     * Custom binding for the title and last-updated views; other mapped columns, such as
     * count_unread, fall back to the adapter's default text binding.
     */
    private class CustomViewBinder implements SimpleCursorAdapter.ViewBinder {

        SimpleDateFormat df;
        DateFormat dateTimeShortFormat;

        private CustomViewBinder() {
            // df reads stored dates in "yyyy-MM-dd HH:mm:ss" form and dateTimeShortFormat writes
            // them back as "dd MMM, HH:mm"; Locale.ENGLISH keeps the parsing and the month names
            // the same on every device locale.
            df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            if (view.getId() == R.id.feed_title) {
                String feedName = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                ((TextView) view).setText(feedName);
            } else if (view.getId() == R.id.feed_last_updated) {
                // Handle "All articles" item
                TextView textView = (TextView) view;
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                // Rows with an id of 0 or below, such as "All articles", have no feed date, so the
                // line is cleared and removed from the layout.
                if (id <= 0) {
                    textView.setText("");
                    textView.setVisibility(View.GONE);
                } else {
                    // Rows are recycled, so visibility is set back to VISIBLE for rows that an
                    // "All articles" row previously hid.
                    textView.setVisibility(View.VISIBLE);
                    String s = getString(R.string.last_updated) + ": ";
                    String latestPubDate = cursor.getString(cursor.getColumnIndexOrThrow("latest_pubdate"));
                    // With a null date only the "Last updated: " prefix is shown.
                    if (latestPubDate != null) {
                        try {
                            Date d = df.parse(latestPubDate);
                            latestPubDate = dateTimeShortFormat.format(d);
                        } catch (ParseException e) {
                            // If parsing fails, latestPubDate keeps the raw stored string, which
                            // is shown unformatted.
                            Log.e("DATE PARSING", "Error parsing date..");
                        }
                        s += latestPubDate;
                        textView.setText(s);
                    } else {
                        textView.setText(s);
                    }
                }
                // true tells the adapter this view is bound, so it does not also write the raw
                // column text.
                return true;
            }

            // false lets SimpleCursorAdapter apply its default binding to the remaining views.
            return false;
        }
    }

    /**
     * Deletes rows in the background; params are, in order, the Uri, the where clause and the
     * selection arguments, and the last two may be null.
     */
    private class DbDeleteTask extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            try {
                Uri uri = (Uri) params[0];
                String where = (String) params[1];
                String[] selectionArgs = (String[]) params[2];
                getActivity().getContentResolver().delete(uri, where, selectionArgs);
                // The result is a string flag that onPostExecute reads on the main thread, where a
                // Toast can be shown.
                return "OK";
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.failed_delete, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Removes one feed and its articles; the single Long parameter is the feed id.
     */
    private class DbDeleteFeedAndItemsTask extends AsyncTask<Long, Integer, String> {
        @Override
        protected String doInBackground(Long... params) {
            try {
                String[] selectionArgs = new String[]{String.valueOf(params[0])};
                Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, selectionArgs[0]);
                // The feed row is deleted through its id Uri first; if that throws, the item
                // delete below is skipped and the task reports ERROR.
                getActivity().getContentResolver().delete(uri, null, null);                                     // Delete feed
                getActivity().getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_ITEM,               // Delete items of feed
                        "feed_id = ?", selectionArgs);
                return "OK";
            } catch (Exception e) {
                return "ERROR";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("ERROR")) {
                Toast.makeText(getActivity(), R.string.failed_delete_feed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks every article of one feed as read or unread; params are, in order, the boolean mark,
     * the long feed id and a cut-off string that the menu always passes as null.
     */
    private class DbUpdateFeedReadTask extends AsyncTask<Object, Object, Boolean[]> {
        @Override
        protected Boolean[] doInBackground(Object... params) {
            boolean markAsRead = (boolean) params[0];
            long feedId = (long) params[1];
            String cutOffage = (String) params[2];
            try {
                RssItemDb.updateFeedRead(getActivity(), markAsRead, feedId, cutOffage, null);
                // Returns both the outcome and the requested mark, so onPostExecute can pick the
                // matching failure message.
                return new Boolean[]{true, markAsRead};
            } catch (Exception ignored) { }
            return new Boolean[]{false, markAsRead};
        }

        @Override
        protected void onPostExecute(Boolean[] resultAndMarkAsRead) {
            super.onPostExecute(resultAndMarkAsRead);
            if (!resultAndMarkAsRead[0]) {
                // markAsRead true gives the "failed to mark read" message, false the "failed to
                // mark unread" one.
                String toastText = resultAndMarkAsRead[1] ?
                        getString(R.string.failed_mark_read) :
                        getString(R.string.failed_mark_unread);
                Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Long-press opens a bottom sheet of per-feed actions; each action dismisses the sheet after
     * it starts its work.
     */
    private void setLongclickListener() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {

                // Don't add click for "All imported and selected articles" menu
                if (id == -1) return true;

                // Get views
                final View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_feed_longclick, null);
                // The sheet is built fresh on each long-press and captures that row's id for its
                // listeners.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(dialogView);
                TextView deleteFeed = dialogView.findViewById(R.id.delete_feed);
                TextView editFeed = dialogView.findViewById(R.id.edit_feed);
                TextView markAllRead = dialogView.findViewById(R.id.mark_all_read);
                TextView markAllUnread = dialogView.findViewById(R.id.mark_all_unread);
                TextView deleteAllArticles = dialogView.findViewById(R.id.delete_all_articles);
                // Dark theme swaps in light-on-dark icons; the light theme keeps the icons from
                // the layout.
                if (ThemeUtils.isDarkTheme()) {
                    deleteFeed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode, 0, 0, 0);
                    editFeed.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit_dark_mode, 0, 0, 0);
                    markAllRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_read_all_dark_mode, 0, 0, 0);
                    markAllUnread.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_all_unread_dark_mode, 0, 0, 0);
                    deleteAllArticles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_all_dark_mode, 0, 0, 0);
                }

                // Hide "Delete" and "Edit" item if it's "All articles"
                if (id == 0) {
                    // "All articles" is not a stored feed, so only the mark and delete-articles
                    // actions stay.
                    deleteFeed.setVisibility(View.GONE);
                    editFeed.setVisibility(View.GONE);
                }

                // Set listeners
                deleteFeed.setOnClickListener(v -> {
                    deleteDialog(id);
                    bottomSheetDialog.dismiss();
                });
                editFeed.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), EditFeedActivity.class);
                    // EditFeedActivity receives the feed's row id under the "_id" key.
                    intent.putExtra("_id", id);
                    startActivity(intent);
                    bottomSheetDialog.dismiss();
                });
                markAllRead.setOnClickListener(v -> {
                    // A null cut-off is passed for both mark actions.
                    new DbUpdateFeedReadTask().execute(true, id, null);
                    bottomSheetDialog.dismiss();
                });
                markAllUnread.setOnClickListener(v -> {
                    new DbUpdateFeedReadTask().execute(false, id, null);
                    bottomSheetDialog.dismiss();
                });
                deleteAllArticles.setOnClickListener(v -> {
                    deleteAllArticlesDialog(id);
                    bottomSheetDialog.dismiss();
                });
                bottomSheetDialog.show();

                return true;
            }
        });
    }

    /**
     * Shows the spinner if needed, records in preferences that a refresh is running, then starts
     * the sync service; onResume reads this flag to restore the spinner.
     */
    private void syncRss() {
        if (!mSwipeLayout.isRefreshing())
            mSwipeLayout.setRefreshing(true);
        PreferenceHandler.setRefreshInPref(null, this.getActivity(), true);
        getActivity().startService(new Intent(getActivity(), RssSyncService.class));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any adapter first, because the header must be added before an adapter is set.
        this.setListAdapter(null);

        // Add "All imported and selected articles item
        View drawerHeaderLeft = getActivity().getLayoutInflater().inflate(R.layout.drawer_header_left, getListView(), false);
        // The header is added as not selectable, so taps on it do not reach onListItemClick.
        getListView().addHeaderView(drawerHeaderLeft, null, false);

        // Show item actions on longclick
        setLongclickListener();

        // Map cursor columns to the item views
        final String[] from = new String[]{"count_unread", "name", "latest_pubdate"};
        // Positions in to match from: unread count, feed name, latest publication date.
        final int[] to = new int[]{R.id.feed_unread, R.id.feed_title, R.id.feed_last_updated};

        // Starts without a cursor; onLoadFinished supplies the first one.
        mAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.drawer_feeds_fragment_item, null,
                from, to, 0);
        mAdapter.setViewBinder(new CustomViewBinder());
        setListAdapter(mAdapter);
        // initLoader reuses an existing loader with this id, for example after a configuration
        // change, and otherwise creates one through onCreateLoader.
        getLoaderManager().initLoader(URL_LOADER, null, this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Activities containing this fragment must implement its callbacks.
        if (!(getActivity() instanceof Callbacks)) {
            // Failing here, in onAttach, reports a host without Callbacks right away and not at
            // its first tap.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Keeps the swipe layout reference used by the receiver, syncRss and onResume.
        View view = inflater.inflate(R.layout.drawer_feeds_fragment, null);
        mSwipeLayout = view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primaryColor);

        // Fixes the Swipe Progress Spinner to be visible
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        // Pushes the spinner 50dp down; on a screen with density 2.0 that is 100 pixels.
        mSwipeLayout.setProgressViewOffset(false, 0, height);

        return view;
    }

    @Override
    public void onDetach() {
        // Clears the reference to the old host so callbacks after detaching go to the no-op
        // instance.
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The row id is the feed's _id, including 0 for "All articles"; fromUser true marks a
        // selection the user made.
        mCallbacks.onFeedItemSelected(id, true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is registered only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onRefresh() {
        syncRss();
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Intent filter for sync status broadcasts
        IntentFilter filter = new IntentFilter(RssSync.NOTIFICATION);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app.
        ContextCompat.registerReceiver(this.getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        if (mSwipeLayout != null) {
            // Broadcasts sent while paused were missed, so the stored refresh flag sets the
            // spinner to match; the isRefreshing checks skip calls that would change nothing.
            if (PreferenceHandler.isRefreshSet(prefs, this.getActivity())) {
                if (mSwipeLayout.isRefreshing())
                    return;
                mSwipeLayout.setRefreshing(true);
            } else {
                if (!mSwipeLayout.isRefreshing())
                    return;
                mSwipeLayout.setRefreshing(false);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
