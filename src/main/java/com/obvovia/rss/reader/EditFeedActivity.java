package com.obvovia.rss.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.service.RssSyncService;
import com.news.mma.R;

/**
 * Adds a feed (name and url may come prefilled from the search as extras "name" and "url"), or
 * edits the feed given by the long extra "_id".
 */
public class EditFeedActivity extends EditNameUrlActivity {

    public EditFeedActivity() {
        super(R.layout.edit_feed_activity, R.id.edit_feed_name, R.id.edit_feed_url, R.id.edit_feed_save,
                R.string.add_feed, R.string.edit_feed, MyContentProvider.CONTENT_URI_RSS_FEED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Only in add mode. With an "_id" the base class has already filled the fields from the
        // row, and the extras must not overwrite them.
        if (extras != null && !extras.containsKey("_id")) {
            // A missing extra gives null, which leaves the field empty.
            mNameView.setText(extras.getString("name"));
            mUrlView.setText(extras.getString("url"));
        }
    }

    /**
     * A new feed is synced right away on its own: the sync service takes its row id as the String
     * extra "_id" (the provider returns it as the uri's last path segment).
     */
    @Override
    protected void onInserted(Uri newUri) {
        Intent intent = new Intent(this, RssSyncService.class);
        intent.putExtra("_id", newUri.getLastPathSegment());
        startService(intent);
    }
}
