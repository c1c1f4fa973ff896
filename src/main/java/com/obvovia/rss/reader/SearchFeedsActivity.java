package com.obvovia.rss.reader;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Hosts the feed search; a chosen result or the manual button leads on to EditFeedActivity.
 */
public class SearchFeedsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Theme
        ThemeUtils.onActivityCreateSetTheme(this, false);

        // The layout must contain R.id.container for the fragment.
        setContentView(R.layout.search_feeds_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // On re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            // Uses the framework fragment manager, not the support one, so
            // SearchFeedsFragment.newInstance has to return a framework fragment.
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, SearchFeedsFragment.newInstance())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen. It does not navigate to a parent activity.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
