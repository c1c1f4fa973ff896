/*
 * Shows one stored feed article in a WebView, either by loading its web page or by building a
 * themed HTML page from its stored content. onCreate reads the item from the content provider by
 * the "_id" argument, and onCreateView sets up the WebView, progress bar and chrome client that
 * later loads use. The options menu lets the user open the link in a browser, reload, share or
 * toggle the starred flag, which is written back to the provider. An inner chrome client shows
 * full-screen custom views over the window and restores the UI state and scroll position
 * afterwards.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.lifecycle.viewmodel.CreationExtras;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssItemDb;
import com.obvovia.rss.reader.rss.domain.RssItem;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.obvovia.rss.reader.util.HtmlUtils;
import com.obvovia.rss.reader.youtube.YoutubeUtils;
import com.news.mma.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

@SuppressLint("SetJavaScriptEnabled")
public class DetailFragment extends BaseFragment {

    /**
     * Null until onCreate finds a provider row for mItemId; several paths check it, but the
     * browser, share and direct-load paths rely on catching exceptions instead.
     */
    private RssItem mItem;
    private WebView mWebView;
    /**
     * Renders the publication time as day, abbreviated English month and 24-hour time, whatever
     * the device locale.
     */
    private DateFormat dateTimeShortFormat = new SimpleDateFormat("dd MMM, HH:mm", Locale.ENGLISH);
    private BodyWebChromeClient mWebChromeClient;
    /**
     * Full-screen view supplied by the page; non-null only while it is attached to the decor view,
     * which onStop uses to decide whether to hide it.
     */
    private View mCustomView;
    /**
     * System UI flags saved before going full screen, so onHideCustomView can restore them
     * exactly.
     */
    private int mOriginalSystemUiVisibility;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    private SharedPreferences prefs;
    private ProgressBar mProgress;
    /**
     * Set after a load is started, including when there is no item to show.
     */
    private boolean mLoaded = false;
    /**
     * Row id from the "_id" argument, or 0 when there are no arguments; used both to read the item
     * and to write the starred flag.
     */
    private long mItemId;

    /**
     * Returns empty extras, so view models created through this fragment get no arguments or saved
     * state by default.
     */
    @Override
    public CreationExtras getDefaultViewModelCreationExtras() {
        return CreationExtras.Empty.INSTANCE;
    }

    public RssItem getRssItem() {
        return this.mItem;
    }

    /**
     * Returns true only when the WebView consumed the back step from its own history. Any
     * exception, such as the view not being created yet, yields false so the caller handles back
     * itself.
     */
    public boolean goBack() {
        try {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    public boolean isLoaded() {
        return this.mLoaded;
    }

    /**
     * The preference decides between loading the live page at the item link and rendering the
     * stored content in place.
     */
    public void loadArticle() {
        if (PreferenceHandler.loadWebsiteDirectly(null, this.mActivity)) {
            mWebView.loadUrl(mItem.getLink());
        } else {
            loadArticleLocally();
        }
    }

    public void loadArticleLocally() {

        // Resets the bar before the new page reports progress through BodyWebChromeClient.
        mProgress.setProgress(0);

        // With no item the page is left unchanged but still marked loaded, so callers do not wait
        // on it.
        if (mItem == null) {
            this.mLoaded = true;
            return;
        }

        // Falls back from full content to description to an empty string, so the page always has a
        // content block.
        String content = mItem.getContent();
        if (content == null) {
            content = mItem.getDescription();
        }
        if (content == null) {
            content = "";
        }

        content = YoutubeUtils.fixEmbeddedVideoSource(content);
        content = HtmlUtils.stripUnhandledTags(content);

        StringBuilder html = new StringBuilder();

        html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
        // The base tag makes relative links and images in the feed content resolve against the
        // article link; the link is HTML-encoded because it sits inside an attribute.
        html.append("<base href=\"").append(TextUtils.htmlEncode(String.valueOf(mItem.getLink()))).append("\">");
        html.append("<link href='https://fonts.googleapis.com/css?family=Titillium Web' rel='stylesheet'>");
        html.append("<style type=\"text/css\"> ");
        html.append("body {");
        html.append("font-family: 'Titillium Web';");
        html.append("font-size: 17px;");
        html.append("margin:0;padding:0;line-height:1.5em;");

        html.append(ThemeUtils.isDefaultTheme() ? "color:#333333;" : "color:#ffffff;");
        // substring(3) drops the leading '#' and two more characters of the color resource string,
        // so a value such as #ff202020 gives background-color:#202020.
        html.append("background-color:#").append(getResources().getString(ThemeUtils.windowBackground).substring(3)).append(";");
        html.append("}");

        html.append("h1 {display:block;width:100%;margin:0px;padding: 0 0 10px 0;font-size:1.2em;line-height:1.1em;}");
        html.append("br {clear:both}");
        html.append("blockquote {margin:0px;padding:10px;border-width:1px;border-color:#D4E4E4;}");
        html.append("li {margin-bottom:10%}table {max-width:88%;}video {max-width:100%}");
        html.append("embed {max-width:100%;background:#E4E4E4;}");
        html.append("a {color:#1E83CB;text-decoration:none; }");
        html.append("img {border:0;max-width:100%;width:auto;height:auto;}");

        html.append("body h1 a.title {");
        html.append(ThemeUtils.isDefaultTheme() ? "color:#464646 !important;" : "color:#ffffff !important;");
        html.append("}");

        html.append("#main {margin:20px 15px} ");

        html.append("iframe{max-width: 100%; width: 100vw; height: 56.25vw; !important}");
        html.append("#item_head {border-bottom:1px solid #999;color:#7B8285;}");
        html.append("#item_head .author {font-size:.8em;color:#7B8285;}");

        html.append("#item_sub {display:block;margin: 5px 0 20px 0;font-size:.8em;color:#7B8285;line-height:1em;}");
        html.append("#item_sub .favicon {padding-left:20px;background-position:0 center;background-repeat:no-repeat}");
        html.append("#item_sub .subscription {color:#1E83CB;float:left;}");
        html.append("#item_sub .time {float:right;}");

        html.append("#item_content {padding-top:5px; display:block;clear:both;}");
        html.append("#item_content img {float:left;margin-top:10px;margin-right:5px;margin-bottom:15px}");

        html.append(".visual {margin-bottom:10px;clear:both}.visual img {width:100%} ");
        html.append("figure {margin:0px;max-width:100%} div {max-width:100%}");
        html.append("#item_trailer {padding-bottom:40px}");

        html.append("p.button {padding:12px 30px;font-size:.9em;color:#7B8285;text-align:center;border: 1px solid lightgrey;border-radius: 5px;}");

        html.append("</style></head>");
        // The body and main div are written with an empty class and a stray quote; the CSS relies
        // only on the #main id.
        html.append("<body class=\"").append("\">");
        html.append("<div id=\"main\"").append("\">");

        html.append("<div id=\"item_head\">");
        // The title and link are HTML-encoded, but the article content added below is inserted as
        // HTML after the two utility passes.
        html.append("<h1><a class=\"title\" href=\"").append(TextUtils.htmlEncode(String.valueOf(mItem.getLink()))).append("\">").append(TextUtils.htmlEncode(String.valueOf(mItem.getTitle()))).append("</a></h1>");
        html.append("</div>");

        String strSub;

        // Without a publication date the time span stays empty but the sub-header block is still
        // emitted.
        if (mItem.getPubDate() != null) {
            strSub = dateTimeShortFormat.format(mItem.getPubDate());
        } else {
            strSub = "";
        }

        html.append("<div id=\"item_sub\">");
        html.append("<span class=\"time\">").append(strSub).append("</span>");
        html.append("</div>");

        html.append("<div id=\"item_content\">").append(content).append("</div>");

        html.append("<p><div id=\"item_trailer\"></div></p>");

        // Reads the shared preferences set up in onCreateView, so this method must run after the
        // view exists.
        if (PreferenceHandler.isVisitWebsiteButtonEnabled(prefs, this.mActivity)) {
            html.append("<a href=\"").append(TextUtils.htmlEncode(String.valueOf(mItem.getLink()))).append("\">");
            html.append("<p class=\"button\">").append(getString(R.string.visit_website)).append("</p></a>");
        }

        html.append("</body></html>");

        String finalData = html.toString();
        // loadData would treat a raw '#' as the start of a URL fragment
        finalData = finalData.replace("#", "%23");
        // Passing a null encoding means the data is read as percent-encoded text, which is why '#'
        // was escaped just before.
        mWebView.loadData(finalData, "text/html; charset=UTF-8", null);
        this.mLoaded = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed so the star, share, reload and browser items reach onPrepareOptionsMenu and
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        String id = null;

        if (getArguments() != null) {
            id = getArguments().getString("_id");
        }

        // Long.parseLong throws on a non-numeric id; with no id the query uses row 0.
        mItemId = id == null ? 0 : Long.parseLong(id);
        Uri data = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(mItemId));
        Cursor cursor = this.mActivity.getContentResolver().query(data, null, null, null, null);

        if (cursor != null) {
            // An empty cursor leaves mItem null, which the local loader and star toggle check for.
            if (cursor.moveToFirst()) {
                mItem = RssItemDb.cursorToRssItem(cursor);
            }
            cursor.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.detail_fragment, container, false);
        mWebView = view.findViewById(R.id.wvDisplay);
        // Alpha 1 out of 255 makes the WebView background almost fully transparent, so the window
        // background shows until the page paints.
        mWebView.setBackgroundColor(Color.argb(1, 255, 255, 255));

        prefs = PreferenceManager.getDefaultSharedPreferences(this.mActivity);

        WebSettings webViewSettings = mWebView.getSettings();
        // JavaScript is on so embedded players and scripted content in articles can run.
        webViewSettings.setJavaScriptEnabled(true);

        mProgress = view.findViewById(R.id.web_view_progress_bar);

        mWebView.setWebViewClient(new WebViewClient());
        mWebChromeClient = new BodyWebChromeClient();
        mWebView.setWebChromeClient(mWebChromeClient);

        webViewSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webViewSettings.setSupportZoom(true);
        webViewSettings.setBuiltInZoomControls(true);
        webViewSettings.setDisplayZoomControls(false);

        // Asks the activity to rebuild the menu so onPrepareOptionsMenu sets the star icon from
        // the item loaded in onCreate.
        this.mActivity.invalidateOptionsMenu();

        return view;
    }

    @Override
    public void onDestroy() {
        // Tears the WebView down by stopping loads, replacing the page with empty content and
        // clearing cache and history; failures are ignored so super.onDestroy still runs.
        try {
            mWebView.stopLoading();
            mWebView.loadData("", "text/html", "utf-8");
            mWebView.clearCache(true);
            mWebView.clearHistory();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the home branch returns here; every other branch also passes the item on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            this.mActivity.onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.menu_browser) {
            try {
                // The link is also placed in a "url" extra; a null link or no handling activity
                // ends in the toast.
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mItem.getLink()));
                intent.putExtra("url", mItem.getLink());
                startActivity(intent);
            } catch (Exception ignored) {
                Toast.makeText(this.mActivity, getString(R.string.link_not_available), Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.menu_reload) {

            if (mWebView != null) {
                mWebView.reload();
            }
        } else if (item.getItemId() == R.id.share) {
            try {
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mItem.getTitle());
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mItem.getLink());
                Intent chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share));
                startActivity(chooserIntent);
            } catch (Exception ignored) {
                Toast.makeText(this.mActivity, getString(R.string.link_not_available), Toast.LENGTH_LONG).show();
            }
        } else if (item.getItemId() == R.id.detail_menu_star) {
            // Flips the flag on the in-memory item first, updates icon and title to match, then
            // writes starred as 1 or 0 to the provider row for mItemId.
            if (mItem != null) {
                int iconResId;
                int textResId;

                if (mItem.isStarred()) {
                    mItem.setStarred(false);
                    iconResId = R.drawable.ic_star_outline_white_24dp;
                    textResId = R.string.unstarred;
                } else {
                    mItem.setStarred(true);
                    iconResId = R.drawable.ic_star_white_24dp;
                    textResId = R.string.starred;
                }

                item.setIcon(iconResId);
                item.setTitle(textResId);

                Toast.makeText(this.mActivity, getString(R.string.article_is) + (mItem.isStarred() ? getString(R.string.starred) : getString(R.string.unstarred)), Toast.LENGTH_SHORT).show();

                Uri data = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_ITEM, String.valueOf(mItemId));
                ContentValues values = new ContentValues();
                values.put("starred", mItem.isStarred() ? 1 : 0);
                this.mActivity.getContentResolver().update(data, values, null, null);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        int iconResId;
        int textResId;
        MenuItem item = menu.findItem(R.id.detail_menu_star);

        // Unstarred is shown whenever the item is missing, matching the toggle's starting state.
        if (mItem != null && mItem.isStarred()) {
            iconResId = R.drawable.ic_star_white_24dp;
            textResId = R.string.starred;
        } else {
            iconResId = R.drawable.ic_star_outline_white_24dp;
            textResId = R.string.unstarred;
        }

        item.setIcon(iconResId);
        item.setTitle(textResId);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onStop() {
        try {
            // Leaves full-screen mode before the fragment stops, so the custom view is not left on
            // the activity window.
            if (mCustomView != null) {
                mWebChromeClient.onHideCustomView();
            }
            mWebView.clearCache(true);
            mWebView.clearHistory();
        } catch (Exception ignored) {
        }

        super.onStop();
    }

    /**
     * Let the host pause and resume WebView work such as media playback alongside its own
     * lifecycle.
     */
    public void pause() {
        mWebView.onPause();
    }

    public void resume() {
        mWebView.onResume();
    }

    /**
     * Moves page-requested custom views, such as full-screen video, onto the activity's decor view
     * and back, using the fragment's shared custom view fields.
     */
    private class BodyWebChromeClient extends WebChromeClient {

        /**
         * Scroll offset taken on entering full screen and restored after leaving it.
         */
        private int savedWebViewPosition;

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            ((FrameLayout) mActivity.getWindow().getDecorView()).removeView(mCustomView);
            mCustomView = null;
            mActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            // Call the saved callback to tell the browser it can release the
            // 'custom view' objects.
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
            // A null value restores the WebView's default user agent after the custom one set on
            // entry.
            mWebView.getSettings().setUserAgentString(null);

            // The 300 ms delay gives the WebView time to lay out again before scrolling back to
            // the saved offset.
            mWebView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mWebView.scrollTo(0, savedWebViewPosition);
                }
            }, 300);
        }

        @Override
        public void onProgressChanged(WebView webView, int newProgress) {

            if (mProgress.getVisibility() == ProgressBar.GONE) {
                mProgress.setVisibility(ProgressBar.VISIBLE);
            }

            mProgress.setProgress(newProgress);

            // Values of 100 hide the bar; the next progress report shows it again.
            if (newProgress > 99) {
                mProgress.setVisibility(ProgressBar.GONE);
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);

            // A second request while a view is already shown hides the current one and does not
            // show the new view.
            if (mCustomView != null) {
                onHideCustomView();
                return;
            }

            String customUserAgent = "mgk";
            mWebView.getSettings().setUserAgentString(customUserAgent);

            // Scroll position, current UI flags and callback are saved before the UI is changed,
            // because onHideCustomView restores from them.
            savedWebViewPosition = mWebView.getScrollY();

            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            mCustomView = view;
            mOriginalSystemUiVisibility = mActivity.getWindow().getDecorView().getSystemUiVisibility();
            mCustomViewCallback = callback;
            ((FrameLayout) mActivity.getWindow().getDecorView()).addView(mCustomView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Immersive full-screen flags hide the status and navigation bars while the custom
            // view covers the window.
            mActivity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
