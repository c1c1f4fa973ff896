/*
 * Shows one web page in a WebView inside the app, with progress, zoom and a menu. onCreate reads
 * the "url" and "name" extras, sets up the view and loads the URL, unless saved WebView state is
 * restored from a recreated instance. The Back key walks the WebView's own history first. Leaving
 * through Back or Home clears the history and cache. onPause and onResume set the app-visible flag
 * in PreferenceHandler.
 */
package com.obvovia.rss.reader;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

public class WebViewActivity extends AppCompatActivity {

	/**
	 * mUrl keeps the URL from the starting intent; "open in browser" uses it, while sharing uses
	 * the WebView's current URL.
	 */
	private WebView mWebView;
	private ProgressBar mProgress;
	private String mUrl;

	/**
	 * clearCache(true) also removes disk files; exceptions are ignored so that leaving the screen
	 * is never blocked.
	 */
	private void clearCache() {
		try {
			mWebView.clearHistory();
			mWebView.clearCache(true);
		} catch (Exception ignored) {
		}
	}

	private void hideZoomButtons() {
		// Pinch zoom stays on through the built-in controls, but the on-screen zoom buttons are
		// hidden.
		mWebView.getSettings().setDisplayZoomControls(false);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the Theme
		ThemeUtils.onActivityCreateSetTheme(this, false);

		setContentView(R.layout.website_webview_activity);

		Toolbar toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mUrl = getIntent().getStringExtra("url");
		String newsItemTitle = getIntent().getStringExtra("name");

		// The title is the "name" extra, which can be null if the intent does not carry it.
		getSupportActionBar().setTitle(newsItemTitle);

		mWebView = findViewById(R.id.wvDisplay);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With a plain WebViewClient set, links clicked in the page load inside this WebView
		// instead of being handed to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mProgress = findViewById(R.id.web_view_progress_bar);
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Each update shows the bar again if it was hidden; for example, progress 40 sets
				// the bar to 40, and progress 100 hides it because it is above 99.
				if (mProgress.getVisibility() == View.GONE) {
					mProgress.setVisibility(View.VISIBLE);
				}
				mProgress.setProgress(progress);
				if (progress > 99) {
					mProgress.setVisibility(View.GONE);
				}
			}
		});
		// Pages always come from the network, never from the WebView cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setUseWideViewPort(true);
		// Together with the wide viewport, this zooms out so the page's full width fits on the
		// screen.
		webSettings.setLoadWithOverviewMode(true);
		// zoom
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		hideZoomButtons();

		// Loads on first creation; after re-creation the saved page state is restored instead.
		if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
			// restoreState returns null when the bundle holds no usable state, and the URL is then
			// loaded from scratch.
			mWebView.loadUrl(mUrl);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward list in the bundle so onCreate can restore it.
		mWebView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.websitemenu, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			// Back steps through the page history first; only when there is no history is the
			// cache cleared and the key passed to the default handling.
			if ((keyCode == KeyEvent.KEYCODE_BACK) && this.mWebView.canGoBack()) {
				this.mWebView.goBack();
				return true;
			} else {
				clearCache();
			}
		} catch (Exception ignored) {
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The action bar's Up arrow and the menu's home item both clear the cache and close the
		// activity.
		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_home) {
			// Respond to the action bar's Up/Home button
			clearCache();
			finish();
			return true;
		} else if (item.getItemId() == R.id.menu_browser) {
			try {
				Intent browser = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(mUrl));
				startActivity(browser);
			} catch (Exception e) {
				Toast.makeText(WebViewActivity.this, getString(R.string.link_not_available), Toast.LENGTH_LONG).show();
			}
		} else if (item.getItemId() == R.id.menu_reload) {
			if (mWebView != null) {
				mWebView.reload();
			}
		} else if (item.getItemId() == R.id.share) {
			// Shares the page currently shown, which may differ from mUrl after navigation;
			// nothing happens before a URL is loaded.
			if ((mWebView != null) && (mWebView.getUrl() != null)) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				sendIntent.putExtra(Intent.EXTRA_TEXT, mWebView.getUrl());
				startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
			}
		}

		// Items other than home fall through here, so the result is whatever the superclass
		// returns.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Set app not visible
		PreferenceHandler.setAppVisibleInPref(null, this, false);
		// The visible flag is cleared before super.onPause here, and set after super.onResume
		// below.
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Set app visible
		PreferenceHandler.setAppVisibleInPref(null, this, true);
	}

}
