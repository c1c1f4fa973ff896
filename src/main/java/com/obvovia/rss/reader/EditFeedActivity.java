package com.obvovia.rss.reader;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.service.RssSyncService;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Adds a feed (name and url may come prefilled from the search as extras "name" and "url"), or
 * edits the feed given by the long extra "_id".
 */
public class EditFeedActivity extends AppCompatActivity {

    private EditText mNameView;
    private EditText mUrlView;
    /**
     * Row id of the edited feed; null while adding a new feed.
     */
    private Long mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Theme
        ThemeUtils.onActivityCreateSetTheme(this, false);

        setContentView(R.layout.edit_feed_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNameView = findViewById(R.id.edit_feed_name);
        mUrlView = findViewById(R.id.edit_feed_url);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")) {
            mId = extras.getLong("_id");
            setTitle(R.string.edit_feed);

            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(mId));
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mNameView.setText(cursor.getString(cursor.getColumnIndexOrThrow(RssFeedDb.COLUMN_NAME)));
                    mUrlView.setText(cursor.getString(cursor.getColumnIndexOrThrow(RssFeedDb.COLUMN_URL)));
                }
                cursor.close();
            }
        } else {
            setTitle(R.string.add_feed);
            if (extras != null) {
                mNameView.setText(extras.getString("name"));
                mUrlView.setText(extras.getString("url"));
            }
        }

        Button saveButton = findViewById(R.id.edit_feed_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveFeed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the feed and closes the screen. A new feed is synced right away on its own: the
     * sync service takes its row id as the String extra "_id".
     */
    private void saveFeed() {
        ContentValues values = new ContentValues();
        values.put(RssFeedDb.COLUMN_NAME, mNameView.getText().toString().trim());
        values.put(RssFeedDb.COLUMN_URL, mUrlView.getText().toString().trim());

        if (mId != null) {
            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_RSS_FEED, String.valueOf(mId));
            getContentResolver().update(uri, values, null, null);
        } else {
            // The provider returns the new row id as the last path segment.
            Uri newUri = getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, values);
            Intent intent = new Intent(this, RssSyncService.class);
            intent.putExtra("_id", newUri.getLastPathSegment());
            startService(intent);
        }

        finish();
    }
}
