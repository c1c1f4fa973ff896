/*
 * Shows the article list for one feed, for all feeds or for starred articles, backed by a
 * CursorLoader whose query is rebuilt from the feed id, the show-read preference, a read cutoff
 * date and the search text. Taps open the detail screen with the same query. Long presses, swipes
 * and menu items mark, star or delete articles through RssItemDb, the content provider or
 * background tasks, and the mark-read task restarts the loader when it is done. Pull-to-refresh
 * starts RssSyncService, and a broadcast receiver registered between onResume and onPause turns
 * the refresh spinner on and off from the service's results. In the free version, banner ads are
 * loaded one after another and handed to the adapter before the list is reloaded.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obvovia.rss.reader.adapter.FeedCursorAdapter;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.obvovia.rss.reader.service.RssSync;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.GlobalConstants;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements the loader, refresh, search and adapter click callbacks itself, so each of those
 * components calls back into this one instance and shares its fields, mainly mFeedId,
 * mCursorFilter and mReadDate.
 */
public class MainFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener,
        SearchView.OnQueryTextListener, FeedCursorAdapter.ItemClickListener {

    /**
     * Set in onCreate and set again to the current time after each mark-read task finishes.
     */
    private Date mReadDate; // articles read after this date stay listed while read articles are hidden
    /**
     * Id of the only loader this fragment runs; onCreateLoader returns null for any other id.
     */
    private static final int URL_LOADER = 0;
    private FeedCursorAdapter mFeedAdapter;
    private RecyclerView mRecyclerView;
    private TextView mEmptyListView;
    private CustomSwipeToRefresh mSwipeLayout;
    /**
     * Selected feed: -1 for starred articles, 0 for all feeds, otherwise the feed row id. It stays
     * 0 when no "_id" argument is given, and it can change when mark-all-read jumps to the next
     * feed.
     */
    private long mFeedId;
    /**
     * Formats the cutoff dates for the mark-all-read options; the fixed English locale keeps the
     * digits and layout the same on every device.
     */
    public static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
    /**
     * Current search text, or null when the search box is empty; read by the loader query and by
     * the mark-read task.
     */
    private String mCursorFilter;
    private SearchView mSearchView;
    /**
     * mSelection and mSelectionArgs keep the last built query so a tapped article can pass it on
     * to DetailActivity.
     */
    private String mSelection;
    /**
     * Newest articles first, with ties broken by ascending id; the LIMIT inside the sort clause
     * caps the list at 500 rows.
     */
    private String mSort = "pub_date DESC, _id ASC LIMIT 500";
    private String[] mSelectionArgs;
    /**
     * AdViews that loaded successfully, in load order; handed to the adapter and paused, resumed
     * and destroyed with the fragment.
     */
    public List<AdView> mBannerAds = new ArrayList<>();

    /**
     * Builds the WHERE clause and its arguments from the feed, the show-read preference and the
     * search text, then stores both in the fields so onClick can reuse them. For feed 5 with read
     * articles hidden, the result is "feed_id = ? and (read = 0 or (read = 1 and read_updated_date
     * > ?))" with the arguments "5" and the formatted mReadDate.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        if (id == URL_LOADER) {
            boolean showRead = PreferenceHandler.isShowReadSet(null, mActivity);
            mSelection = null;
            mSelectionArgs = null;
            List<String> argsSelection = new ArrayList<>();

            // selected feed: -1 = starred articles, 0 = all feeds
            if (mFeedId == -1L) {
                mSelection = "starred = ?";
                argsSelection.add(String.valueOf(1));
            } else if (mFeedId == 0L) {
                mSelection = "1 = 1";
            } else {
                mSelection = "feed_id = ?";
                argsSelection.add(String.valueOf(mFeedId));
            }

            // Read articles are hidden unless they were marked read after mReadDate, so an article
            // read during this visit stays on screen; the starred view always shows read articles.
            if (!showRead && mFeedId != -1L) {
                if (mSelection != null) {
                    mSelection = mSelection + " and ";
                } else {
                    mSelection = "";
                }
                mSelection = mSelection + "(read = 0";
                mSelection = mSelection + " or (read = 1";
                mSelection = mSelection + " and read_updated_date > ?))";
                argsSelection.add(RssItemDb.sdf.get().format(mReadDate));
            }

            // The same pattern is bound twice so that a match in either the description or the
            // title keeps the row.
            if (mCursorFilter != null && mCursorFilter.length() > 0)  {
                mSelection = mSelection + " AND (description like ? OR title like ?)";

                argsSelection.add("%" + mCursorFilter + "%");
                argsSelection.add("%" + mCursorFilter + "%");
            }

            // Only the all-feeds case with read articles shown and no search reaches this point
            // with no arguments; the "1 = 1" placeholder is then dropped and the provider is
            // queried without a selection.
            if (argsSelection.size() > 0) {
                mSelectionArgs = new String[argsSelection.size()];
                mSelectionArgs = argsSelection.toArray(mSelectionArgs);
            } else {
                mSelection = null;
                mSelectionArgs = null;
            }

            return new CursorLoader(mActivity,  MyContentProvider.CONTENT_URI_RSS_ITEM,  null,
                    mSelection, mSelectionArgs, mSort);
        }
        return null;
    }

    /**
     * Swaps in the new cursor and shows the empty-list text when the adapter reports no items.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        mFeedAdapter.swapCursor(data);
        if (mFeedAdapter.getItemCount() == 0) {
            mEmptyListView.setVisibility(View.VISIBLE);
        } else {
            mEmptyListView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes the cursor from the adapter once the loader resets, so the list no longer reads from
     * it.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        mFeedAdapter.swapCursor(null);
    }

    /**
     * Asks for confirmation, then empties both the in-memory and the on-disk image caches of the
     * shared ImageLoader; the negative button only closes the dialog.
     */
    private void clearCacheDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(getString(R.string.clear_cache) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                (dialog, which) -> {
                    ImageLoader.getInstance().clearMemoryCache();
                    ImageLoader.getInstance().clearDiskCache();
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                (dialog, which) -> {
                });
        alertDialog.show();
    }

    /**
     * Deletes all articles of the current view after confirmation, using the same feed selection
     * as the loader: no filter for all feeds, starred = 1 for the starred view, or the feed id
     * otherwise. The deletion runs in DbDeleteTask, off the main thread.
     */
    private void deleteDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).create();
        alertDialog.setMessage(getString(R.string.delete_all_articles) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                (dialog, which) -> {
                    if (mFeedId == 0L) {
                        Object[] vals = {MyContentProvider.CONTENT_URI_RSS_ITEM, null, null};
                        new DbDeleteTask().execute(vals);
                    } else if (mFeedId == -1L) {
                        Object[] vals = {MyContentProvider.CONTENT_URI_RSS_ITEM, "starred = ?", new String[] {String.valueOf(1)}};
                        new DbDeleteTask().execute(vals);
                    } else {
                        Object[] vals = {MyContentProvider.CONTENT_URI_RSS_ITEM, "feed_id = ?", new String[] {String.valueOf(mFeedId)}};
                        new DbDeleteTask().execute(vals);
                    }

                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                (dialog, which) -> {
                });
        alertDialog.show();
    }

    /**
     * Loads one banner ad per call and chains to the next index from both the success and the
     * failure callback, so requests run one at a time and a failure does not stop the chain. With
     * three positions, indices 1 to 3 each request an ad, and index 4 hands mBannerAds to the
     * adapter and reloads the list so the ads can be placed.
     */
    private void loadBannerAd(int index) {

        if (index > GlobalConstants.BANNER_AD_POSITIONS.length) {
            mFeedAdapter.setBannerAds(mBannerAds);
            getLoaderManager().restartLoader(URL_LOADER, null, this);
            return;
        }

        AdView adView = new AdView(mActivity);
        adView.setAdUnitId(getString(R.string.admob_id_banner_list));
        adView.setAdSize(AdSize.BANNER);

        adView.setAdListener( new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Only ads that loaded are kept, so mBannerAds can hold fewer ads than there are
                // positions.
                mBannerAds.add(adView);
                loadBannerAd(index + 1);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                Log.e("MainActivity",
                        "The previous banner ad failed to load with error: " +
                                String.format(
                                        Locale.ENGLISH,
                                        "domain: %s, code: %d, message: %s",
                                        error.getDomain(),
                                        error.getCode(),
                                        error.getMessage()) +
                                ". Attempting to" +
                                " load the next banner ad in the items list.");
                loadBannerAd(index + 1);
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Either shows a bottom sheet offering all articles, articles older than one day or articles
     * older than one week, or, when the confirmation preference is off, marks everything at once.
     */
    private void markAllRead() {
        boolean showDialog = PreferenceHandler.isMarkAllReadConfirmDialogEnabled(null, mActivity);
        if (showDialog) { // show a dialog asking users if all, only older than 1 day or older than 1 week articles should be marked as read
            View view = getLayoutInflater().inflate(R.layout.bottom_sheet_mark_all_read, null);
            BottomSheetDialog sheet = new BottomSheetDialog(mActivity);
            sheet.setContentView(view);

            TextView allArticles = view.findViewById(R.id.all_articles);
            TextView olderThanOneDay = view.findViewById(R.id.older_than_one_day);
            TextView olderThanOneWeek = view.findViewById(R.id.older_than_one_week);

            if (ThemeUtils.isDarkTheme()) {
                allArticles.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_mark_read_all_dark_mode, 0, 0, 0);
                olderThanOneDay.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_1d_dark_mode, 0, 0, 0);
                olderThanOneWeek.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_7d_dark_mode, 0, 0, 0);
            }

            allArticles.setOnClickListener(v -> {
                markAllReadAndGotoNextFeed(null);
                sheet.dismiss();
            });
            olderThanOneDay.setOnClickListener(v -> {
                // The cutoff is the current time moved back one calendar day and formatted with
                // sdf; the one-week option below does the same with seven days.
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                cal.setTime(new Date());
                cal.add(Calendar.DATE, -1);
                markAllReadAndGotoNextFeed(sdf.format(cal.getTime()));
                sheet.dismiss();
            });
            olderThanOneWeek.setOnClickListener(v -> {
                Calendar cal = Calendar.getInstance(Locale.ENGLISH);
                cal.setTime(new Date());
                cal.add(Calendar.DATE, -7);
                markAllReadAndGotoNextFeed(sdf.format(cal.getTime()));
                sheet.dismiss();
            });

            sheet.show();
        } else { // no dialog enabled -> mark all articles as read
            markAllReadAndGotoNextFeed(null);
        }
    }

    /**
     * Runs DbUpdateFeedReadTask with string parameters: "true" to mark read, the cutoff date or
     * null for no cutoff, and whether to jump to the next feed afterwards, as the preference says.
     */
    private void markAllReadAndGotoNextFeed(String beforeDate) {
        boolean gotoNextFeed = PreferenceHandler.showNextFeed(null, mActivity);
        new DbUpdateFeedReadTask().execute(new String[]{"true", beforeDate, Boolean.toString(gotoNextFeed)});
    }

    /**
     * Creates the fragment with the feed id stored under "_id", the key that onCreate reads back.
     */
    static MainFragment newInstance(long feedId) {

        MainFragment f = new MainFragment();

        Bundle args = new Bundle();
        args.putLong("_id", feedId);
        f.setArguments(args);
        return f;
    }

    /**
     * Rebuilds the query from the current fields; used after a search change.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(URL_LOADER, null, this);
    }

    /**
     * Builds the swipe callback and its ItemTouchHelper; onResume attaches the helper to the list
     * only when the swipe preference is on.
     */
    private void setupSwipeAction() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only article rows can be swiped; any other view holder type reports no swipe
                // directions.
                if (viewHolder instanceof FeedCursorAdapter.FeedItemHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
                return 0;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Dragging is not supported: the callback was built with no drag directions and
                // never accepts a move.
                return false;
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                // Draws the label and icon behind the row as it slides: left shows mark-as-read
                // and right shows delete, matching the branches in onSwiped.
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(mActivity,
                                R.color.transparent))
                        .addSwipeLeftActionIcon(R.drawable.ic_action_mark_read_all)
                        .addSwipeLeftLabel(getString(R.string.mark_as_read))
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(mActivity,
                                R.color.transparent))
                        .addSwipeRightActionIcon(R.drawable.ic_action_delete)
                        .addSwipeRightLabel(getString(R.string.delete))
                        .create()
                        .decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

                if (viewHolder instanceof FeedCursorAdapter.FeedItemHolder) {
                    // Maps the swiped row's adapter position to the article's row id through the
                    // adapter.
                    int position = viewHolder.getBindingAdapterPosition();
                    long itemId = mFeedAdapter.getItemId(position);

                    if (direction == ItemTouchHelper.LEFT) {
                        RssItemDb.updateRead(mActivity, itemId, true);
                    } else if (direction == ItemTouchHelper.RIGHT) {
                        // deleting item
                        Uri delUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM,
                                String.valueOf(itemId));
                        // Deletes the single item through its id appended to the item URI; this
                        // runs on the main thread.
                        mActivity.getContentResolver().delete(delUri, null, null);
                    }
                }
            }
        };

        mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
    }

    /**
     * Shows the spinner and records in preferences that a refresh is running, so onResume can
     * restore the spinner when the screen returns. Then it starts RssSyncService.
     */
    private void syncRss() {

        if (!mSwipeLayout.isRefreshing()) {
            mSwipeLayout.setRefreshing(true);
        }

        PreferenceHandler.setRefreshInPref(null, mActivity, true);
        // Start fetching the articles
        Intent intent = new Intent(mActivity, RssSyncService.class);
        mActivity.startService(intent);
    }


    /**
     * Runs only when the preference allows ad requests, and restarts the chain at index 1.
     */
    protected void loadBannerAds() {
        if (PreferenceHandler.canRequestAds(null, getActivity())) {
            // Released and cleared before reloading so repeated calls do not pile up AdViews.
            for (AdView adView : mBannerAds) {
                adView.destroy();
            }
            mBannerAds.clear();
            loadBannerAd(1);
        }

    }

    /**
     * Creates the adapter with no cursor until the loader delivers one, builds the swipe helper
     * that onResume later attaches, and starts the loader. Free-version users also get the ad
     * chain, which restarts the loader once it finishes.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFeedAdapter = new FeedCursorAdapter(mActivity, null);
        mRecyclerView.setAdapter(mFeedAdapter);

        setupSwipeAction();

        mFeedAdapter.setClickListener(this);
        getLoaderManager().initLoader(URL_LOADER, null, this);

        if (!((RssReaderApplication) mActivity.getApplication()).isPaidVersion()) {
            loadBannerAds();
        }
    }

    /**
     * The adapter's last position acts as the mark-all-read entry instead of an article. Any other
     * position opens DetailActivity with the article id plus the selection, arguments, sort and
     * the cursor row the adapter maps the list position to, so the detail screen can rebuild the
     * same list and step through it. A position the cursor cannot reach is ignored.
     */
    @SuppressLint("Range")
    @Override
    public void onClick(View view, final int position) {

        if (position == mFeedAdapter.getItemCount() - 1) {
            markAllRead();
        } else {
            try {
                Cursor cursor = mFeedAdapter.getItem(position);
                long itemId = cursor.getLong(cursor.getColumnIndex("_id"));

                // Starting single item activity
                Intent i = new Intent(mActivity, DetailActivity.class);
                i.putExtra("_id", itemId);
                i.putExtra("selection", mSelection);
                i.putExtra("selectionArgs", mSelectionArgs);
                i.putExtra("sort", mSort);
                i.putExtra("position", mFeedAdapter.getCursorPosition(position));
                getActivity().startActivityForResult(i, DetailActivity.REQUEST_CODE);
            } catch (CursorIndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Reads the feed id from the arguments, keeping 0 (all feeds) when none is given, and starts
     * the read cutoff at creation time.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("_id")) {
            mFeedId = getArguments().getLong("_id");
        }

        setHasOptionsMenu(true);

        mReadDate = new Date();
    }

    /**
     * Does nothing when the fragment is not attached. It wires the search view to this fragment
     * and hides the show-read and mark-all-read items while search is expanded, restoring them on
     * collapse; returning true from both callbacks lets the expansion and the collapse go ahead.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!isAdded()) return;

        MenuItem searchItem = menu.findItem(R.id.action_search);
        mSearchView = (SearchView) searchItem.getActionView();

        mSearchView.setQueryHint(getResources().getString(R.string.search));
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        // Lets the expanded search box take the full toolbar width instead of its default maximum.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Show read article button
                MenuItem readIcon = menu.findItem(R.id.menu_show_read);
                readIcon.setVisible(true);

                // Show mark all as read button
                MenuItem item = menu.findItem(R.id.menu_mark_all_read);
                item.setVisible(true);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Hide read article button
                MenuItem readIcon = menu.findItem(R.id.menu_show_read);
                readIcon.setVisible(false);

                // Hide mark all as read button
                MenuItem item = menu.findItem(R.id.menu_mark_all_read);
                item.setVisible(false);

                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Inflates the layout, finds the list, empty text and swipe container, and wires
     * pull-to-refresh to onRefresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.main_fragment, container, false);
        mEmptyListView = rootView.findViewById(R.id.empty_list);
        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mSwipeLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeResources(R.color.primaryColor);
        // Converts 24 dp to pixels for this screen, for example 48 px at a density of 2; the
        // spinner then travels from the top down to that offset.
        int targetHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f,
                getResources().getDisplayMetrics());
        mSwipeLayout.setProgressViewOffset(false, 0, targetHeight);

        return rootView;
    }

    /**
     * Destroys every AdView before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        for (AdView adView : mBannerAds) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Reads the pressed article's read, starred and pub_date values once, then offers a bottom
     * sheet whose actions use those captured values; the labels change to unstar or unread when
     * the article is already starred or read.
     */
    @SuppressLint("Range")
    @Override
    public void onLongClick(View view, final int position) {
        Cursor cursor = mFeedAdapter.getItem(position);
        int read = cursor.getInt(cursor.getColumnIndex("read"));
        final int starred = cursor.getInt(cursor.getColumnIndex("starred"));
        final String pubDate = cursor.getString(cursor.getColumnIndex("pub_date"));

        View sheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_article_longclick, null);
        BottomSheetDialog sheet = new BottomSheetDialog(mActivity);
        sheet.setContentView(sheetView);

        final long itemId;

        TextView markStarred = sheetView.findViewById(R.id.mark_starred);
        TextView markRead = sheetView.findViewById(R.id.mark_read);
        TextView markReadUntilHere = sheetView.findViewById(R.id.mark_read_until_here);
        TextView delete = sheetView.findViewById(R.id.delete);
        TextView deleteUntilHere = sheetView.findViewById(R.id.delete_until_here);
        TextView deleteAll = sheetView.findViewById(R.id.delete_all_articles);

        if (ThemeUtils.isDarkTheme()) {
            markStarred.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_star_dark_mode, 0, 0, 0);
            markRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_check_dark_mode, 0, 0, 0);
            markReadUntilHere.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_arrow_down_dark_mode, 0, 0, 0);
            delete.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode, 0, 0, 0);
            deleteUntilHere.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_until_here_dark_mode, 0, 0, 0);
            deleteAll.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_all_dark_mode, 0, 0, 0);
        }


        markStarred.setText(getString(starred == 1 ? R.string.mark_unstarred : R.string.mark_starred));
        if (read == 1) {
            markRead.setText(getString(R.string.mark_unread));
        }

        // In the starred view both until-here actions are hidden; otherwise deleteUntilHere would
        // add feed_id = -1 to its clause.
        if (mFeedId == -1L) {
            markReadUntilHere.setVisibility(View.GONE);
            deleteUntilHere.setVisibility(View.GONE);
        }

        itemId = cursor.getInt(cursor.getColumnIndex("_id"));

        // Each toggle starts from the state read when the sheet opened: starring an unstarred
        // article (starred != 1) sets the flag, otherwise it clears it.
        markStarred.setOnClickListener(v -> {
            RssItemDb.updateStarred(mActivity, itemId, starred != 1);
            sheet.dismiss();
        });

        markRead.setOnClickListener(v -> {
            RssItemDb.updateRead(mActivity,itemId, read != 1);
            sheet.dismiss();
        });

        // Marks articles read through the same task as mark-all-read, with this article's publish
        // date as the cutoff and without jumping to another feed.
        markReadUntilHere.setOnClickListener(v -> {
            new DbUpdateFeedReadTask().execute(new String[]{"true", pubDate, "false"});
            sheet.dismiss();
        });

        delete.setOnClickListener(v -> {
            Uri delUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(itemId));
            mActivity.getContentResolver().delete(delUri, null, null);
            sheet.dismiss();
        });

        // Builds the delete clause from the current feed and this article's publish date. For feed
        // 5 it becomes "feed_id = ? and pub_date <= ?" with the arguments "5" and the date,
        // removing this article and every article of that feed published at or before it. In the
        // all-feeds view only the date condition remains.
        deleteUntilHere.setOnClickListener(v -> {
            List<String> args = new ArrayList<>();
            String where = "";
            if (mFeedId != 0L) {
                args.add(String.valueOf(mFeedId));
                where = "feed_id = ? and ";
            }
            if (pubDate != null) {
                where = where + "pub_date <= ?" ;
                args.add(pubDate);
            }

            String[] vals = new String[args.size()];
            vals = args.toArray(vals);
            Object[] rssVals = {MyContentProvider.CONTENT_URI_RSS_ITEM, where, vals};
            new DbDeleteTask().execute(rssVals);
            sheet.dismiss();
        });

        // Opens the confirmation dialog for deleting the whole current view and closes this sheet.
        deleteAll.setOnClickListener(v -> {
            deleteDialog();
            sheet.dismiss();
        });
        sheet.show();
    }

    /**
     * Handles the menu items and passes every item on to the superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.actionbar_refresh) {
            syncRss();
        } else if (item.getItemId() == R.id.menu_show_read) {
            // Flips the stored show-read preference, updates the item's title and icon to the new
            // state, and restarts the loader so the query adds or drops the read condition.
            boolean showRead = !PreferenceHandler.isShowReadSet(null, mActivity);
            PreferenceHandler.setShowReadInPref(null, mActivity, showRead);

            int resId;
            if (showRead) {
                resId = R.string.show_all_articles;
                item.setIcon(R.drawable.ic_radio_button_on_white_24dp);
            } else {
                resId = R.string.unread_articles_only;
                item.setIcon(R.drawable.ic_radio_button_off_white_24dp);
            }

            item.setTitle(resId);
            Toast.makeText(mActivity, resId, Toast.LENGTH_SHORT).show();

            getLoaderManager().restartLoader(URL_LOADER,null,this);
        } else if (item.getItemId() == R.id.menu_mark_all_read) {
            markAllRead();
        } else if (item.getItemId() == R.id.menu_clear_cache) {
            clearCacheDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the sync receiver registered in onResume. The two calls must stay paired,
     * because Android rejects unregistering a receiver that is not registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(receiver);
        for (AdView adView : mBannerAds) {
            adView.pause();
        }
    }
    /**
     * Empty text sets the filter to null so the loader leaves out the LIKE clause; every change
     * restarts the loader, so the list follows each keystroke.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        mCursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        restartLoader();
        return true;
    }
    /**
     * Only hides the keyboard. Returning false leaves the default submit handling to the
     * SearchView; the filtering already happened in onQueryTextChange.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hide soft keyboard after query text submitted
        InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Receives RssSync.NOTIFICATION broadcasts from the sync service. It turns the refresh spinner
     * off when a sync finishes and on when one starts, and shows a toast when new articles
     * arrived; broadcasts without extras are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle resultData = intent.getExtras();
            if (resultData == null) {
                return;
            }
            int resultCode = resultData.getInt("result");
            // RESULT_OK means the sync finished and 11 means it started. Any other code is
            // ignored.
            if (resultCode == Activity.RESULT_OK) { // sync finished
                boolean newArticles = resultData.getBoolean("new_articles");

                if (newArticles) {
                    Toast.makeText(mActivity, getString(R.string.new_articles_added), Toast.LENGTH_SHORT).show();
                }
                // The spinner is only touched when the swipe layout exists.
                if (mSwipeLayout == null) {
                    return;
                }
                mSwipeLayout.setRefreshing(false);
            } else if (resultCode == 11) { // sync started
                if (mSwipeLayout == null) {
                    return;
                }
                mSwipeLayout.setRefreshing(true);
            }
        }
    };

    /**
     * Pull-to-refresh gesture; starts the same sync as the refresh menu item.
     */
    @Override
    public void onRefresh() {
        syncRss();
    }
    /**
     * Resumes the ads, registers the sync receiver so it does not take broadcasts from other apps,
     * and matches the spinner to the refresh flag that syncRss stores, so a sync still running
     * when the screen returns shows its spinner again.
     */
    @Override
    public void onResume() {
        super.onResume();

        for (AdView adView : mBannerAds) {
            adView.resume();
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        ContextCompat.registerReceiver(
                mActivity, receiver,
                new IntentFilter(RssSync.NOTIFICATION),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        if (mSwipeLayout != null) {
            if (PreferenceHandler.isRefreshSet(sharedPref, mActivity)) {
                if (!mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(true);
                }
            } else {
                if (mSwipeLayout.isRefreshing()) {
                    mSwipeLayout.setRefreshing(false);
                }
            }
        }

        // The swipe gestures follow the preference each time the screen resumes; attaching to null
        // detaches the helper from any list.
        if (PreferenceHandler.isSwipeActionFromPrefActivated(sharedPref, mActivity)) {
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        } else {
            mItemTouchHelper.attachToRecyclerView(null);
        }
    }

    /**
     * Created in setupSwipeAction during onActivityCreated; onResume relies on it existing.
     */
    ItemTouchHelper mItemTouchHelper;

    /**
     * Marks articles read in the background and, when asked, finds the next feed to show. Its
     * parameters are strings: the read flag, an optional cutoff date and the go-to-next-feed flag.
     * The result holds two flags: whether the update succeeded and whether a next feed was found.
     */
    private class DbUpdateFeedReadTask extends AsyncTask<String, Integer, Boolean[]> {

        /**
         * The next feed, found in doInBackground and read in onPostExecute; it stays null when
         * there is none.
         */
        RssFeed rssFeed = null;
        @SuppressLint("Range")
        @Override
        protected Boolean[] doInBackground(String... params) {
            boolean feedFound = false;
            try {
                boolean read = params[0].equalsIgnoreCase("true");
                String date = params[1];
                boolean gotoNextFeed = params[2] != null && params[2].equalsIgnoreCase("true");

                // Passes the current feed, the cutoff and the current search text to
                // RssItemDb.updateFeedRead.
                RssItemDb.updateFeedRead(mActivity,read, mFeedId, date, mCursorFilter);

                // Only a real feed (id above 0) can move on; the all-feeds and starred views stay
                // where they are.
                if (gotoNextFeed && mFeedId > 0L) {

                    // find next feed to go to
                    String[] columns = {"_id", "url", "name", "latest_pubdate",
                            "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread" };
                    Uri rssUri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED,
                        String.valueOf(mFeedId));
                    Cursor cursor = mActivity.getContentResolver().query(rssUri, null,null,null,null);
                    String curName = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            curName = cursor.getString(cursor.getColumnIndex("name"));
                        }
                        cursor.close();
                    }

                    // Picks the first feed whose name sorts after the current one and still has
                    // unread articles, ordered by name and then id; the unread count is a subquery
                    // column selected under the alias used in the WHERE clause. Feeds before the
                    // current one in name order are not considered, so from the last feed by name
                    // no jump happens.
                    if (curName != null) {
                        String where = "name > ? AND unread > 0";
                        String[] argsSelection = {curName};
                        cursor = mActivity.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, columns, where, argsSelection, "name, _id LIMIT 1");

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                rssFeed = RssFeedDb.cursorToRssFeed(cursor);
                            }
                            cursor.close();
                        }

                        if (rssFeed != null) {
                            feedFound = true;
                        }
                    }
                }
            } catch (Exception ignored) {
                // Any failure returns {false, false}, which leads to the failure toast and no feed
                // change.
                return new Boolean[]{false, false};
            }
            return new Boolean[]{true, feedFound};
        }

        /**
         * Sets mReadDate to now first, so articles marked read by this task fall before the cutoff
         * and drop out of the reloaded list when read articles are hidden. A found feed becomes
         * the current one: it sets the title and is stored as the start feed. Either way the
         * loader is restarted.
         */
        @Override
        protected void onPostExecute(Boolean[] result) {
            super.onPostExecute(result);
            mReadDate = new Date();
            if (result[1]) { // next feeds with unread articles exist
                // Display new feed
                mActivity.setTitle(rssFeed.getName());
                mFeedId = rssFeed.getId();
                PreferenceHandler.setStartWithFeedPref(null, mActivity, mFeedId);
                restartLoader();
            } else { // no next feed to go to
                getLoaderManager().restartLoader(URL_LOADER,null,MainFragment.this);
            }
            if (!result[0]) {
                Toast.makeText(mActivity, R.string.failed_mark_read, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Delete rss items in background
     */
    private class DbDeleteTask extends AsyncTask<Object, Integer, String> {

        /**
         * Expects the URI, the WHERE clause and its argument array, in that order. A wrong type or
         * a provider failure returns "ERROR", which onPostExecute shows as a toast.
         */
        @Override
        protected String doInBackground(Object... params) {
            try {
                Uri uri = (Uri) params[0];
                String where = (String) params[1];
                String[] whereArgs = (String[]) params[2];

                mActivity.getContentResolver().delete(uri, where, whereArgs);
            } catch (Exception e) {
                return "ERROR";
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (result.equals("ERROR")) {
                Toast.makeText(mActivity, R.string.failed_delete, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
