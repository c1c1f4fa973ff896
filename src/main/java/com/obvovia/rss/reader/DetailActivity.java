/*
 * Shows a list of RSS items one per page in a swipeable pager and can show a full-screen ad when
 * the screen closes. onCreate reads the query (selection, arguments, sort) and the start item from
 * the intent, then starts a background task. That task loads the matching item ids and settles the
 * start position in shared fields, which onPostExecute then reads on the UI thread to build the
 * adapter. A page-change listener loads, marks read and resumes each newly shown fragment and
 * pauses the one left behind. The back key first goes to the current fragment.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.server.params.ServerParametersHandler;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DetailActivity extends AppCompatActivity {

    public static final int URL_LOADER = 3;
    public static final int REQUEST_CODE =  1;

    /**
     * Stays null until the asynchronous load succeeds and is reset to null on failure, so closing
     * the screen before an ad arrives shows nothing.
     */
    private InterstitialAd mInterstitialAd;

    private long mStartWithItemId;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mSort;
    private int mPosition;
    private ArrayList<Long> mItemIds;
    private ViewPager mViewPager;
    private CursorPagerAdapter<DetailFragment> mCursorPagerAdapter;

    /**
     * Does nothing without a loaded ad. When the ad appears, the show time is stored through the
     * server-parameter handler.
     */
    private void displayInterstitial() {
        if (mInterstitialAd != null) {
            mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    ServerParametersHandler.setInterstitialAdShowedDate(null, System.currentTimeMillis(), DetailActivity.this);
                }
            });
            mInterstitialAd.show(DetailActivity.this);
        }
    }

    @Override
    public void finish() {
        // The ad is shown on the way out, before the base class finishes the activity.
        displayInterstitial();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be applied before setContentView, because the layout takes its styles at
        // inflation.
        ThemeUtils.onActivityCreateSetTheme(this, false);

        setContentView(R.layout.detail_activity);

        // Toolbar
        final Toolbar toolbar = this.findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        RssReaderApplication app = (RssReaderApplication)getApplication();
        boolean paidVersion = app.isPaidVersion();
        // Free installs always qualify for ads, and paid ones only when the preferences allow it.
        // Either way the server parameters decide whether an interstitial is requested at all.
        if(!paidVersion || PreferenceHandler.canRequestAds(null, this)) {
            if(ServerParametersHandler.showInterstitial(this)) {

                AdRequest adRequest = new AdRequest.Builder().build();

                InterstitialAd.load(this, getString(R.string.admob_id_interstitial), adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // Handle the error
                                mInterstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd interstitialAd) {
                                mInterstitialAd = interstitialAd;
                            }
                        });
            }
        }

        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // A missing id or position becomes -1. Selection, arguments and sort go to the query
        // unchanged and may be null.
        mStartWithItemId = getIntent().getLongExtra("_id", -1);
        mSelection = getIntent().getStringExtra("selection");
        mSelectionArgs = getIntent().getStringArrayExtra("selectionArgs");
        mSort = getIntent().getStringExtra("sort");
        mPosition = getIntent().getIntExtra("position", -1);

        mViewPager = findViewById(R.id.pager);
        // The query runs on the thread pool so the UI thread is not blocked. The empty string
        // argument is not read.
        new GetRssItemListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detailmenu, menu);
        return true;
    }

    /**
     * Creates a new fragment for each page by reflection and passes it the item id. It keeps a map
     * from position to fragment so the listener and the back key can reach the live pages.
     */
    public class CursorPagerAdapter<F extends Fragment> extends FragmentStatePagerAdapter {

        private List<Long> itemIds;
        private final Class<F> fragmentClass;

        @SuppressLint("UseSparseArrays")
        private HashMap<Integer, Fragment> mPageReferenceMap = new HashMap<>();

        public CursorPagerAdapter(FragmentManager fm, Class<F> fragmentClass, List<Long> itemIds) {
            super(fm);
            this.fragmentClass = fragmentClass;
            this.itemIds = itemIds;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            mPageReferenceMap.remove(position);
        }

        @Override
        public int getCount() {
            return itemIds == null ? 0 : itemIds.size();
        }


        public Fragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public F getItem(int position) {

            if (itemIds == null) return null;

            F fragment;
            try {
                // The fragment class needs a public no-argument constructor. Any failure is
                // rethrown unchecked.
                fragment = fragmentClass.newInstance();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }

            Bundle arguments = new Bundle();
            long itemId = itemIds.get(position);
            arguments.putString("_id", String.valueOf(itemId));
            fragment.setArguments(arguments);
            mPageReferenceMap.put(position, fragment);
            return fragment;
        }

    }

    private class GetRssItemListTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // This runs off the UI thread and replaces the id list. The list is only handed to the
            // pager in onPostExecute.
            mItemIds = new ArrayList<>();
            // Only the _id column is fetched, in the intent's sort order, through the URI variant
            // without notification.
            Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_ITEM_NO_NOTIFICATION,
                    new String[]{"_id"}, mSelection, mSelectionArgs, mSort);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    int index = cursor.getColumnIndex("_id");
                    if(index >= 0) {
                        long itemId = cursor.getLong(index);
                        mItemIds.add(itemId);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // look the start item up by id when the given position does not point to it
            if (mPosition < 0 || mPosition >= mItemIds.size() || mItemIds.get(mPosition) != mStartWithItemId) {
                // For example, with ids [7, 9, 12], position 1 and start id 12, entry 1 holds 9,
                // so the loop finds 12 and sets the position to 2. If the id is absent, the given
                // position stays, possibly -1.
                for (Long itemId : mItemIds) {
                    if (itemId == mStartWithItemId) {
                        mPosition = mItemIds.indexOf(itemId);
                        break;
                    }
                }
            }

            return "OK";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // This runs on the UI thread after the background work, so the filled id list is safe
            // to pass to the adapter.
            mCursorPagerAdapter = new DetailActivity.CursorPagerAdapter<>(getSupportFragmentManager(), DetailFragment.class, mItemIds);
            mViewPager.setAdapter(mCursorPagerAdapter);

            mViewPager.addOnPageChangeListener(pageChangeListener);
            // The posted call runs later on the UI thread, after the pager has had a chance to
            // create its pages. It fires the listener for the shown page even when setCurrentItem
            // picks page 0, which raises no change, or fires before the fragment exists.
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    pageChangeListener.onPageSelected(mViewPager.getCurrentItem());
                }
            });
            // Without animation the pager jumps straight to the start page.
            mViewPager.setCurrentItem(mPosition, false);
        }
    }


    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // Starts at 0, matching the pager's first page before any selection.
        private int previousFragmentPosition;

        @Override
        public void onPageSelected(int position) {

            DetailFragment newDetailFragment = (DetailFragment) mCursorPagerAdapter.getFragment(position);
            // The step is skipped while the page's fragment is not yet created or its item has not
            // been read.
            if (newDetailFragment != null && newDetailFragment.getRssItem() != null) {

                //load the fragment if not already loaded
                if (!newDetailFragment.isLoaded()) {
                    newDetailFragment.loadArticle();

                    RssItemDb.updateRead(DetailActivity.this, newDetailFragment.getRssItem().getDbId(), true);
                }
                newDetailFragment.resume();

                setTitle(newDetailFragment.getRssItem().getFeedName());

                // The subtitle is 1-based, so position 2 of 5 pages shows "3/5".
                int index = position+1;
                if(getSupportActionBar() != null) {
                    getSupportActionBar().setSubtitle(index + "/" + mCursorPagerAdapter.getCount());
                }
            }

            //pause the previous fragment
            if (previousFragmentPosition != position) {
                DetailFragment previousFragment = (DetailFragment) mCursorPagerAdapter.getFragment(previousFragmentPosition);
                if (previousFragment != null) {
                    previousFragment.pause();
                }
            }

            // The position is stored even when the new fragment was missing, so the next change
            // pauses the right page.
            previousFragmentPosition = position;

        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            try {
                // The fragment may consume back, for example for its own navigation. Until the
                // task finishes the adapter is null, and the resulting exception is caught so the
                // key gets default handling.
                int currentPosition = mViewPager.getCurrentItem();
                DetailFragment currentFragment = (DetailFragment) mCursorPagerAdapter.getFragment(currentPosition);
                if (currentFragment != null) {
                    if(currentFragment.goBack()) {
                        return true;
                    }
                }
            } catch(Exception ex) {
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // The app-visible flag is cleared before pausing and set again after resuming.
        PreferenceHandler.setAppVisibleInPref(null, this, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceHandler.setAppVisibleInPref(null, this, true);
    }
}
