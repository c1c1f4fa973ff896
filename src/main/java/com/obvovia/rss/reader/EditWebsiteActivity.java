package com.obvovia.rss.reader;

import android.content.ContentValues;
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
import com.obvovia.rss.reader.db.WebsiteDb;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Adds a website to the right drawer, or edits the website given by the long extra "_id".
 */
public class EditWebsiteActivity extends AppCompatActivity {

    private EditText mNameView;
    private EditText mUrlView;
    /**
     * Row id of the edited website; null while adding a new one.
     */
    private Long mId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Theme
        ThemeUtils.onActivityCreateSetTheme(this, false);

        setContentView(R.layout.edit_website_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNameView = findViewById(R.id.edit_website_name);
        mUrlView = findViewById(R.id.edit_website_url);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")) {
            mId = extras.getLong("_id");
            setTitle(R.string.edit_website);

            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_WEBSITE, String.valueOf(mId));
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    mNameView.setText(cursor.getString(cursor.getColumnIndexOrThrow(WebsiteDb.COLUMN_NAME)));
                    mUrlView.setText(cursor.getString(cursor.getColumnIndexOrThrow(WebsiteDb.COLUMN_URL)));
                }
                cursor.close();
            }
        } else {
            setTitle(R.string.add_website);
        }

        Button saveButton = findViewById(R.id.edit_website_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveWebsite();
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

    private void saveWebsite() {
        ContentValues values = new ContentValues();
        values.put(WebsiteDb.COLUMN_NAME, mNameView.getText().toString().trim());
        values.put(WebsiteDb.COLUMN_URL, mUrlView.getText().toString().trim());

        if (mId != null) {
            Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_WEBSITE, String.valueOf(mId));
            getContentResolver().update(uri, values, null, null);
        } else {
            getContentResolver().insert(MyContentProvider.CONTENT_URI_WEBSITE, values);
        }

        finish();
    }
}
