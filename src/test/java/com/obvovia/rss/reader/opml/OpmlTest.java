/*
 * Drives feed export and import through the main activity's menu. setUp makes AsyncTask work run
 * inline, so each menu action finishes before the assertions. choose() picks item 0 (export) or 1
 * (import) from the dialog, and snack() reads the current snackbar text. feeds() lists every feed
 * except _id 0 as "name|url" sorted by name, so runs can be compared as lists. Imports go through
 * a GET_CONTENT pick whose result the test supplies, from a temp file or the exported content URI.
 */
package com.obvovia.rss.reader.opml;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import com.news.mma.R;
import com.obvovia.rss.reader.MainActivity;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpmlTest {
    private static final String PERM = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private MainActivity main;

    @Before
    public void setUp() {
        // Running AsyncTask work on the calling thread makes export and import finish
        // synchronously.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services the activity started at launch, so they do not mix with this test's
        // own checks.
        shadowOf(main.getApplication()).clearStartedServices();
    }

    private void choose(int item) {
        shadowOf(main).clickMenuItem(R.id.menu_export_import_feeds);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(getMainLooper()).idle();
    }

    private String snack() {
        shadowOf(getMainLooper()).idle();
        return ((TextView) main.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    private void addFeed(String name, String url) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("url", url);
        main.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, v);
    }

    private List<String> feeds() {
        List<String> rows = new ArrayList<>();
        // Feed 0 is left out by the filter, which keeps its row out of the comparisons.
        Cursor c = main.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED, null, "_id > 0", null, "name");
        while (c.moveToNext()) {
            rows.add(c.getString(c.getColumnIndex("name")) + "|" + c.getString(c.getColumnIndex("url")));
        }
        c.close();
        return rows;
    }

    private void importUri(Uri uri) {
        choose(1);
        // Import must first ask the system to pick a file with ACTION_GET_CONTENT; the test then
        // returns the URI as the pick result.
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(getMainLooper()).idle();
    }

    private void importText(String text) throws Exception {
        File f = File.createTempFile("feeds", ".opml");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        importUri(Uri.fromFile(f));
    }

    @Test
    public void exportAsksForPermissionAndReportsAnswer() {
        // With a rationale due, export shows an explanation snackbar first and requests nothing
        // until its action is tapped.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(PERM, true);
        Object before = shadowOf(main).getLastRequestedPermission();
        choose(0);
        assertEquals(main.getString(R.string.permission_write_external_storage_rationale), snack());
        assertSame(before, shadowOf(main).getLastRequestedPermission());
        main.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Request code 0 is what onRequestPermissionsResult is then called with, for both the
        // denied and the granted answer.
        assertArrayEquals(new String[]{PERM}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(0, new String[]{PERM}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.permissions_not_granted), snack());
        main.onRequestPermissionsResult(0, new String[]{PERM}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(main.getString(R.string.permission_available_write_external_storage), snack());
    }

    @Test
    public void exportWritesSharesAndImportsBackTheSameFeeds() throws Exception {
        shadowOf(main.getApplication()).grantPermissions(PERM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        addFeed("Ring", "http://a.test/ring.xml");
        // The ampersands in both the name and the query string check that export escapes XML and
        // import restores it.
        addFeed("Gym & Co", "http://b.test/gym.xml?x=1&y=2");
        List<String> before = feeds();
        choose(0);
        // Export writes NewsReaderFeeds.opml into the app's external Downloads folder and names
        // that path in the toast.
        File file = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "NewsReaderFeeds.opml");
        assertEquals(main.getString(R.string.feeds_exported) + " " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The started activity is a chooser that wraps the ACTION_SEND intent carrying the file.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.greenstreamapps.boxingnews.provider", uri.getAuthority());
        // The content URI from the app's file provider must serve exactly the bytes on disk.
        assertArrayEquals(Files.readAllBytes(file.toPath()), main.getContentResolver().openInputStream(uri).readAllBytes());

        // Removing every feed except 0 before re-importing shows the imported file alone restores
        // the same list.
        main.getContentResolver().delete(MyContentProvider.CONTENT_URI_RSS_FEED, "_id > 0", null);
        importUri(uri);
        assertEquals(main.getString(R.string.feeds_imported), ShadowToast.getTextOfLatestToast());
        assertEquals(before, feeds());
    }

    @Test
    public void importAddsNestedOutlinesOnceAndRejectsNonOpml() throws Exception {
        addFeed("Mine", "http://a.test/a.xml");
        // "Sport" is a folder with no xmlUrl; A repeats Mine's URL; B has only a title attribute;
        // C sits at top level.
        String doc = "<?xml version=\"1.0\"?><opml version=\"1.0\"><head/><body>"
                + "<outline text=\"Sport\"><outline text=\"A\" xmlUrl=\"http://a.test/a.xml\"/>"
                + "<outline title=\"B\" type=\"rss\" xmlUrl=\"http://b.test/b.xml\"/></outline>"
                + "<outline text=\"C\" xmlUrl=\"http://c.test/c.xml\"/></body></opml>";
        importText(doc);
        assertEquals(main.getString(R.string.feeds_imported), ShadowToast.getTextOfLatestToast());
        // A is skipped because its URL already exists (Mine keeps its name), B takes its name from
        // title, and the folder adds no feed.
        List<String> expected = List.of("B|http://b.test/b.xml", "C|http://c.test/c.xml", "Mine|http://a.test/a.xml");
        assertEquals(expected, feeds());
        // Importing the same file again adds nothing, because every URL is already present.
        importText(doc);
        assertEquals(expected, feeds());

        // Text that is not OPML gives the failure toast and leaves the feeds untouched.
        importText("this is not an OPML file");
        assertEquals(main.getString(R.string.import_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(expected, feeds());
    }
}
