/*
 * Robolectric tests of the website list in MainActivity's right drawer and of WebViewActivity.
 * Websites are added either straight through the content provider or through EditWebsiteActivity,
 * and the list refreshes asynchronously, so until polls the main looper until the expected state
 * appears. The list holds one more row than the website table, so sites start at position 1. The
 * WebView tests check the title, the loaded URL, the menu actions, back navigation and recreation.
 */
package com.obvovia.rss.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.news.mma.R;
import com.obvovia.rss.reader.db.MyContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WebsitesTest {
    private MainActivity main;
    private ListView list;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.getApplication()).clearStartedServices();
        list = main.findViewById(R.id.drawer_right_container).findViewById(android.R.id.list);
    }

    /**
     * The loop runs up to 500 rounds of idling the looper and sleeping 10 ms, about five seconds,
     * and stops as soon as the condition holds. The sleep lets work on other threads progress. A
     * condition that never holds fails the test at the final assertion.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private String row(int pos) {
        Cursor c = (Cursor) list.getItemAtPosition(pos);
        // The row as "name|url", taken from the cursor item at that position.
        return c.getString(c.getColumnIndex("name")) + "|" + c.getString(c.getColumnIndex("url"));
    }

    private int websites() {
        return main.getContentResolver().query(MyContentProvider.CONTENT_URI_WEBSITE, null, null, null, null).getCount();
    }

    /**
     * The site is inserted into the website table directly, and the method returns only once the
     * list shows the table's rows plus the extra row.
     */
    private void addSite(String name, String url) throws InterruptedException {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("url", url);
        main.getContentResolver().insert(MyContentProvider.CONTENT_URI_WEBSITE, v);
        until(() -> list.getCount() == websites() + 1);
    }

    /**
     * A new editor is built from the intent, the name and URL fields are filled in, and save is
     * tapped; a successful save finishes the editor.
     */
    private void save(Intent intent, String name, String url) {
        EditWebsiteActivity e = Robolectric.buildActivity(EditWebsiteActivity.class, intent).setup().get();
        ((EditText) e.findViewById(R.id.edit_website_name)).setText(name);
        ((EditText) e.findViewById(R.id.edit_website_url)).setText(url);
        e.findViewById(R.id.edit_website_save).performClick();
        assertTrue(e.isFinishing());
    }

    @Test
    public void headerButtonAddsWebsiteToDrawer() throws Exception {
        main.findViewById(R.id.add_website_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EditWebsiteActivity.class.getName(), intent.getComponent().getClassName());
        save(intent, "Fight Site", "http://fight.test/");
        // Two rows means the extra row plus the new site, which sits at position 1.
        until(() -> list.getCount() == 2);
        assertEquals("Fight Site|http://fight.test/", row(1));
    }

    @Test
    public void longPressEditsAndDeletesWebsite() throws Exception {
        addSite("Old", "http://old.test/");
        // A long press on a site opens a dialog with edit and delete actions. Edit starts the
        // editor with the row id in the "_id" extra, and the editor opens with the stored name
        // filled in.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.edit_website).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(list.getItemIdAtPosition(1), intent.getLongExtra("_id", -1));
        EditWebsiteActivity e = Robolectric.buildActivity(EditWebsiteActivity.class, intent).setup().get();
        assertEquals("Old", ((EditText) e.findViewById(R.id.edit_website_name)).getText().toString());
        // Saving through a second editor built from the same intent updates the row, and the table
        // must still hold a single site.
        save(intent, "New", "http://new.test/");
        until(() -> row(1).equals("New|http://new.test/"));
        assertEquals(1, websites());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
        // Delete asks for confirmation. After OK the table is empty, and the list falls back to
        // its single extra row.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_website).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, websites());
        until(() -> list.getCount() == 1);
    }

    @Test
    public void tapOpensWebViewOrExternalBrowser() throws Exception {
        addSite("Site", "http://site.test/");
        shadowOf(list).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://site.test/", intent.getStringExtra("url"));
        assertEquals("Site", intent.getStringExtra("name"));

        // commit writes the setting synchronously, so the next tap opens the system browser with
        // an ACTION_VIEW intent instead.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("external_browser_checkbox", true).commit();
        shadowOf(list).performItemClick(1);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://site.test/", intent.getDataString());
    }

    @Test
    public void webViewMenuAndBack() {
        Intent start = new Intent(main, WebViewActivity.class).putExtra("url", "http://site.test/").putExtra("name", "Site");
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, start).setup().get();
        assertEquals("Site", a.getSupportActionBar().getTitle());
        WebView web = a.findViewById(R.id.wvDisplay);
        assertEquals("http://site.test/", shadowOf(web).getLastLoadedUrl());
        // Loading a second page makes the current URL differ from the starting one. The browser
        // item opens the starting URL, while share sends the current page.
        web.loadUrl("http://site.test/page");

        shadowOf(a).clickMenuItem(R.id.menu_reload);
        assertEquals(1, shadowOf(web).getReloadInvocations());
        shadowOf(a).clickMenuItem(R.id.menu_browser);
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://site.test/", browser.getDataString());
        shadowOf(a).clickMenuItem(R.id.share);
        // The intent that share starts carries an inner intent in EXTRA_INTENT, and that inner
        // intent's text is the page URL.
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://site.test/page", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(web).pushEntryToHistory("http://site.test/");
        shadowOf(web).pushEntryToHistory("http://site.test/page");
        // With history to go back to, Back navigates the WebView instead of finishing. The home
        // item then finishes the activity and clears the history.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(a).clickMenuItem(R.id.menu_home);
        assertTrue(a.isFinishing());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
    }

    @Test
    public void webViewKeepsItsPageWhenRecreated() {
        Intent start = new Intent(main, WebViewActivity.class).putExtra("url", "http://site.test/").putExtra("name", "Site");
        ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, start).setup();
        c.recreate();
        // After recreation the activity loads its starting URL again from the intent.
        assertEquals("http://site.test/", ((WebView) c.get().findViewById(R.id.wvDisplay)).getUrl());
    }
}
