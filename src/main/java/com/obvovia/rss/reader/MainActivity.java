/*
 * Runs the main screen: a list fragment for one feed in the center, a feed drawer on the left and
 * a website drawer on the right, tied to the toolbar by an ActionBarDrawerToggle. onCreate picks
 * the starting feed id from preferences, sets the title from that id, then shows the list
 * fragment. Later picks from the drawer go through onFeedItemSelected the same way. Preference
 * changes are only flagged in onSharedPreferenceChanged. The flags are acted on in onResume, which
 * rebuilds the list, and in onActivityResult for the settings screen, which changes the theme.
 * Syncing starts RssSyncService, and only while the process is in the foreground.
 */
package com.obvovia.rss.reader;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.snackbar.Snackbar;
import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.handler.AdConsentHandler;
import com.obvovia.rss.reader.opml.handler.ExportDataHandler;
import com.obvovia.rss.reader.opml.handler.ImportDataHandler;
import com.obvovia.rss.reader.server.params.ServerParametersIntentService;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.service.alarmmanager.AlarmManagerHelper;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class MainActivity extends AppCompatActivity implements
DrawerFeedsFragment.Callbacks, SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code for SettingsActivity; when it returns, onActivityResult applies any theme
     * change flagged while it was open.
     */
    public static final int RESULT_SETTINGS_ACTIVITY = 2;
    /**
     * Request code for the notification permission; onRequestPermissionsResult stores the answer
     * as the notification preference.
     */
    public static final int REQUEST_NOTIFICATION = 101;
    /**
     * Set when a list display preference changes; onResume clears it and rebuilds MainFragment
     * with the current mFeedId.
     */
    private boolean mPrefChangedRestartFragment = false;
    private DrawerLayout mDrawerLayout;
    private int mDrawerState;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Feed shown in the list. It starts at 0, and setFeedTitle treats -1 as the starred list; any
     * other value is looked up as a feed row.
     */
    private long mFeedId;
    private AdConsentHandler mAdConsentHandler;
    private FrameLayout mAdContainerView;
    /**
     * Set when the theme preference key changes; it is applied only once the settings screen
     * returns.
     */
    private boolean mChangeTheme = false;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 0;
    private static String[] PERMISSIONS_WRITE_EXTERNAL_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Sends each result on by its request code. super is called last for every code, so fragments
     * still get results they started.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 is the document picker started from the import choice in
        // exportImportFeedsDialog. The URI is read only on RESULT_OK.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                ImportDataHandler imp = new ImportDataHandler(this, uri);
                imp.importData();
            }
        } else if (requestCode == RESULT_SETTINGS_ACTIVITY) {
            // The flag is cleared before the theme change, so a later return from settings without
            // a new theme change does not restart again.
            if (mChangeTheme) {
                mChangeTheme = false;
                ThemeUtils.changeToTheme(this);
            }
        } else if (requestCode == DetailActivity.REQUEST_CODE) {
            // Tell observers of the item and feed lists to reload
            getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_ITEM, null);
            getContentResolver().notifyChange(MyContentProvider.CONTENT_URI_RSS_FEED_WITH_UNREAD, null);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle must see configuration changes so the drawer indicator matches the new
        // layout.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, because views inflated afterwards take their
        // attributes from it.
        ThemeUtils.onActivityCreateSetTheme(this, false);
        setContentView(R.layout.main_activity);
        mAdConsentHandler = new AdConsentHandler();
        // Only the consent info is set up here; the consent dialog itself is shown from onResume.
        mAdConsentHandler.setupConsentInfo((MainActivity) this);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        /* Clear any notifications */
        cancelNotification(1);

        // On API 33 and above this asks for POST_NOTIFICATIONS when notifications are enabled in
        // preferences and the permission is missing.
        requestNotificationPermission();

        mFeedId = 0;
        // Start mode 1 opens the first feed with unread items, any other nonzero mode reopens the
        // saved feed, and mode 0 keeps feed 0.
        int defaultFeedMode = PreferenceHandler.getDefaultFeedFromPref(null, this);
        if (defaultFeedMode == 1) {
            // The unread count is a correlated subquery, so the selection can filter on its alias;
            // _id > 0 leaves out ids 0 and below, such as -1.
            String[] projection = {"_id", "(select count(*) from rssitem i where i.feed_id = rssfeed._id and i.read = 0) as unread"};
            String sel = "_id > 0 AND unread > 0";
            // LIMIT 1 is appended to the sort clause, so at most one row comes back: the first
            // feed by name, then by id, with unread items. With no such row, mFeedId stays 0.
            Cursor cursor = getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, projection, sel, null, "name, _id LIMIT 1");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mFeedId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                }
                cursor.close();
            }
        } else if (defaultFeedMode != 0) {
            mFeedId = PreferenceHandler.getStartWithFeedFromPref(null, this);
        }

        // The title must be set after mFeedId is final, because it is looked up from mFeedId.
        setFeedTitle();

        MainFragment listFragment = MainFragment.newInstance(mFeedId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, listFragment).commit();

        // Set up the Drawer
        mDrawerLayout = findViewById(R.id.drawer_layout);
        // Each drawer state change is stored, and the options menu is rebuilt through
        // invalidateOptionsMenu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                mDrawerState = newState;
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        DrawerFeedsFragment drawerFragment = DrawerFeedsFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_left_container, drawerFragment).commit();

        DrawerWebsitesFragment website_fragment = DrawerWebsitesFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.drawer_right_container, website_fragment).commit();

        // When isBoxingApp returns true, the end drawer holding the website fragment is locked
        // closed, so it cannot be swiped open.
        if (((RssReaderApplication) getApplication()).isBoxingApp()) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        }

        // Only on a fresh start, not on a recreation with saved state. The refresh flag is reset,
        // then the sync at start and the server parameter fetch run, unless the start came from a
        // theme switch carrying the changeTheme extra.
        if (savedInstanceState == null) {
            PreferenceHandler.setRefreshInPref(null, this, false);
            if (!getIntent().getBooleanExtra("changeTheme", false)) {
                syncAtStart();
                ServerParametersIntentService.getParametersFromServer(this);
            }
        }

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is registered here and unregistered in onDestroy.
        sharedPref.registerOnSharedPreferenceChangeListener(this);

        // initialSetup runs on every create, including recreations, and handles the first run and
        // upgrades to stored version code 2.
        initialSetup();
        if (PreferenceHandler.isStartWithLeftDrawerOpenSet(sharedPref, this)) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onFeedItemSelected(long feedItemId, boolean close_drawer) {
        // A drawer pick saves the feed as the next start feed, resets the title and swaps in a new
        // list fragment for that feed.
        mFeedId = feedItemId;
        setFeedTitle();
        if (close_drawer)
            mDrawerLayout.closeDrawers();

        PreferenceHandler.setStartWithFeedPref(null, this, mFeedId);

        MainFragment listFragment = MainFragment.newInstance(mFeedId);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, listFragment).commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Back first closes whichever drawer is open and consumes the key; if this check
            // throws, the key falls through to the default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && (mDrawerLayout.isDrawerOpen(Gravity.START) || mDrawerLayout.isDrawerOpen(Gravity.END))) {
                mDrawerLayout.closeDrawers();
                return true;
            }
        } catch (Exception e) {
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings is started for a result so that onActivityResult can apply a pending theme
        // change when it returns.
        if (item.getItemId() == R.id.menu_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), RESULT_SETTINGS_ACTIVITY);
        } else if (item.getItemId() == R.id.menu_feedback) {
            // create mail intent
            Intent feedback_intent = new Intent(Intent.ACTION_SENDTO,
                    Uri.fromParts("mailto", getApplicationContext().getString(R.string.feedback_mail_address), null));
            feedback_intent.putExtra(Intent.EXTRA_SUBJECT, getApplicationContext().getString(R.string.feedback_subject));
            startActivity(feedback_intent);
        } else if (item.getItemId() == R.id.menu_export_import_feeds) {
            exportImportFeedsDialog();
        } else if (item.getItemId() == R.id.menu_switch_theme) {
            // Switches between the dark and default theme values and restarts at once, unlike a
            // theme change made in settings, which waits for onActivityResult.
            PreferenceHandler.setTheme(null, this, ThemeUtils.isDefaultTheme() ? getResources().getString(R.string.theme_dark_value) : getResources().getString(R.string.theme_default_value));
            ThemeUtils.changeToTheme(this, true);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Paired with onResume, which sets the same visibility flag back to true.
        PreferenceHandler.setAppVisibleInPref(null, this, false);
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The icon and title of the show-read item mirror the show-read preference each time the
        // menu is prepared.
        if (PreferenceHandler.isShowReadSet(null, this)) {
            menu.findItem(R.id.menu_show_read).setIcon(R.drawable.ic_radio_button_on_white_24dp);
            menu.findItem(R.id.menu_show_read).setTitle(R.string.show_all_articles);
        } else {
            menu.findItem(R.id.menu_show_read).setIcon(R.drawable.ic_radio_button_off_white_24dp);
            menu.findItem(R.id.menu_show_read).setTitle(R.string.unread_articles_only);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            // A grant needs exactly one result. An empty array, as from a cancelled request,
            // counts as denied.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(mDrawerLayout, R.string.permission_available_write_external_storage, Snackbar.LENGTH_SHORT).show();
            } else {
                Snackbar.make(mDrawerLayout, R.string.permissions_not_granted, Snackbar.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_NOTIFICATION) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The notification preference follows the user's answer, so a denial turns
                // notifications off in preferences.
                PreferenceHandler.setNotificationPref(null, this, true);
            } else {
                PreferenceHandler.setNotificationPref(null, this, false);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        PreferenceHandler.setAppVisibleInPref(null, this, true);
        // Asks for ad consent (or the paid version) while it is missing; buttons wait 5 seconds.
        mAdConsentHandler.showCustomConsentDialogIfRequired(this, 5000);
        // The flag is cleared before the rebuild, so the list is recreated once per batch of
        // display changes.
        if (mPrefChangedRestartFragment) {
            mPrefChangedRestartFragment = false;
            MainFragment listFragment = MainFragment.newInstance(mFeedId);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, listFragment).commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Sync keys reschedule the recurring alarm at once, while list display keys only set a
        // flag for onResume. The theme check stands apart, so it runs whatever the first branch
        // did.
        if (key.equals("sync") || key.equals("sync_frequency")) {
            AlarmManagerHelper.setRecurringAlarm(this);
        } else if (key.equals("show_images_in_list") || key.equals(getString(R.string.preference_key_only_title))) {
            mPrefChangedRestartFragment = true;
        }

        if (key.equals(getString(R.string.preference_key_theme))) {
            mChangeTheme = true;
        }
    }

    @Override
    protected void onStop() {

        // With cache clearing enabled, image memory and disk caches are emptied each time the
        // activity stops, and any exception is ignored.
        if (PreferenceHandler.isClearCacheEnabled(null, this)) {
            try {
                ImageLoader.getInstance().clearMemoryCache();
                ImageLoader.getInstance().clearDiskCache();
            } catch (Exception e) {
            }
        }

        super.onStop();
    }

    public void goAddFeed(View view) {
        startActivity(new Intent(this, SearchFeedsActivity.class));
    }

    public void goAddWebsite(View view) {
        startActivity(new Intent(this, EditWebsiteActivity.class));
    }

    private void exportImportFeedsDialog() {
        final String[] items = {getString(R.string.export_opml), getString(R.string.import_opml)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.choose_export_import_opml));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Item 0 exports only if the storage permission is already granted. Otherwise it
                // just asks, and the user must pick export again after granting.
                if (item == 0) {
                    // Get permissions to create a file
                    int permission = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        requestWriteExternalStoragePermissions();
                    } else {
                        ExportDataHandler exp = new ExportDataHandler(MainActivity.this);
                        exp.exportData();
                    }
                } else if (item == 1) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("*/*");
                    // Request code 10 sends the picked file to ImportDataHandler in
                    // onActivityResult.
                    startActivityForResult(intent, 10);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void cancelNotification(int notification_id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(notification_id);
        }
    }

    private void initialSetup() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The first run marks itself done, schedules the sync alarm and stores version code 2. A
        // later run with any other stored code syncs unless the start mode is 1, reschedules and
        // stores 2, so this upgrade step runs once.
        if (PreferenceHandler.isFirstTimeUsingAppSet(sharedPref, this)) {
            PreferenceHandler.setFirstTimeUsingAppInPref(sharedPref, this, false);
            AlarmManagerHelper.setRecurringAlarm(this);
            PreferenceHandler.setVersionCode(sharedPref, this, 2);
        } else {
            if (PreferenceHandler.getVersionCode(sharedPref, this) != 2) {
                int sync_start = PreferenceHandler.getSyncAtStartFromPref(null, this);
                if (sync_start != 1)
                    syncRss();
                AlarmManagerHelper.setRecurringAlarm(this);
                PreferenceHandler.setVersionCode(sharedPref, this, 2);
            }
            // On Android 12 and above, this runs once, and only while sync is not -1: the dialog
            // shows if exact alarms are not allowed. The once flag is cleared even when they are
            // allowed.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                if (PreferenceHandler.showExactAlarmDisabledDialogFirstTime(null, this)) {
                    if (PreferenceHandler.getSyncFromPref(null, this) != -1) {
                        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                        if (!alarmManager.canScheduleExactAlarms()) {
                            AlarmManagerHelper.exactAlarmDisabledDialog(this, false);
                        }
                        PreferenceHandler.setShowExactAlarmDisabledDialogFirstTime(null, this, false);
                    }
                }
            }
        }
    }

    private boolean isAppInForeground() {
        // getMyMemoryState fills the passed object with this process's importance, which is then
        // compared to the foreground level.
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    private boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }
        // Only an active Wi-Fi network that is connected counts; with no ConnectivityManager or no
        // active network, the result is false.
        boolean isWiFi = activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        if (isWiFi)
            return activeNetwork.isConnected();

        return false;
    }

    private void requestNotificationPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (PreferenceHandler.isNotificationSet(null, this)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                            REQUEST_NOTIFICATION);
                }
            }
        }
    }

    /**
     * Requests the necessary permissions to write to external storage of the device
     */
    private void requestWriteExternalStoragePermissions() {
        // When a rationale is due, an indefinite snackbar explains it, and the request is made
        // only after OK is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Snackbar.make(mDrawerLayout, R.string.permission_write_external_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS_WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            }).show();
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS_WRITE_EXTERNAL_STORAGE, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    private void setFeedTitle() {
        String feedTitle = "";
        // -1 is the starred list; other ids query the feed row by appended id. A missing row or
        // name column leaves the title empty.
        if (mFeedId == -1L) {
            feedTitle = getString(R.string.starred_title);
        } else {
            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(mFeedId));
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex("name");
                    if (nameIndex >= 0) {
                        feedTitle = cursor.getString(nameIndex);
                    }
                }
                cursor.close();
            }
        }

        setTitle(feedTitle);
    }

    private void syncAtStart() {
        // Mode 1 syncs at start and mode 2 only on Wi-Fi; other values skip it, and syncRss still
        // checks the foreground state.
        int sync_start = PreferenceHandler.getSyncAtStartFromPref(null, this);
        if (sync_start == 1)
            syncRss();
        else if (sync_start == 2 && isWifiConnected())
            syncRss();
    }

    private void syncRss() {
        // Outside the foreground, nothing happens: no refresh flag and no service start.
        if (isAppInForeground()) {
            PreferenceHandler.setRefreshInPref(null, this, true);
            Intent intent = new Intent(this, RssSyncService.class);
            startService(intent);
        }
    }
}
