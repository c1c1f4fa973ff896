/*
 * Drives an add-or-edit form for one row of a content-provider table. onCreate applies the theme,
 * inflates the subclass's layout, and picks edit mode when the intent carries "_id". In edit mode
 * it loads that row into the two fields; otherwise it shows the add title with empty fields.
 * save() writes the trimmed fields, either updating the row by id or inserting a new one and
 * passing its uri to onInserted, and then closes the screen.
 */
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

import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.news.mma.R;

/**
 * Adds a row with a name and a url through MyContentProvider, or edits the row given by the long
 * extra "_id". EditFeedActivity and EditWebsiteActivity name their layout, views, titles and
 * table.
 */
abstract class EditNameUrlActivity extends AppCompatActivity {

    /**
     * Layout and view ids and the two title strings all come from the subclass constructor and
     * never change afterwards.
     */
    private final int mLayout;
    private final int mNameId;
    private final int mUrlId;
    private final int mSaveId;
    private final int mAddTitle;
    private final int mEditTitle;
    /**
     * Table uri; a single row is addressed by appending its id, e.g. the table uri plus "/7".
     */
    private final Uri mContentUri;

    protected EditText mNameView;
    protected EditText mUrlView;
    /**
     * Row id of the edited row; null while adding a new one.
     */
    private Long mId;

    EditNameUrlActivity(int layout, int nameId, int urlId, int saveId, int addTitle, int editTitle, Uri contentUri) {
        mLayout = layout;
        mNameId = nameId;
        mUrlId = urlId;
        mSaveId = saveId;
        mAddTitle = addTitle;
        mEditTitle = editTitle;
        mContentUri = contentUri;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the Theme
        ThemeUtils.onActivityCreateSetTheme(this, false);

        // Inflated only after the theme has been set above, so the views are built with it.
        setContentView(mLayout);

        // The toolbar is optional; a layout without R.id.toolbar keeps the default action bar, if
        // there is one.
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mNameView = findViewById(mNameId);
        mUrlView = findViewById(mUrlId);

        Bundle extras = getIntent().getExtras();
        // The mere presence of "_id" selects edit mode; the extra is read as a long.
        if (extras != null && extras.containsKey("_id")) {
            mId = extras.getLong("_id");
            setTitle(mEditTitle);

            Uri uri = Uri.withAppendedPath(mContentUri, String.valueOf(mId));
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                // If no row matches the id, both fields stay empty.
                if (cursor.moveToFirst()) {
                    mNameView.setText(cursor.getString(cursor.getColumnIndexOrThrow(RssFeedDb.COLUMN_NAME)));
                    mUrlView.setText(cursor.getString(cursor.getColumnIndexOrThrow(RssFeedDb.COLUMN_URL)));
                }
                // The cursor is closed as soon as both columns have been copied into the views.
                cursor.close();
            }
        } else {
            setTitle(mAddTitle);
        }

        Button saveButton = findViewById(mSaveId);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up simply closes this screen, the same as Back.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        // The feed and website tables name these columns alike.
        ContentValues values = new ContentValues();
        // Surrounding spaces are trimmed from both fields before storing; empty values are not
        // rejected here.
        values.put(RssFeedDb.COLUMN_NAME, mNameView.getText().toString().trim());
        values.put(RssFeedDb.COLUMN_URL, mUrlView.getText().toString().trim());

        // mId is set only in onCreate's edit branch, so it alone decides between update and
        // insert.
        if (mId != null) {
            Uri uri = Uri.withAppendedPath(mContentUri, String.valueOf(mId));
            getContentResolver().update(uri, values, null, null);
        } else {
            // The uri returned by insert goes to the hook unchecked.
            onInserted(getContentResolver().insert(mContentUri, values));
        }

        // The screen closes after either path, with no confirmation.
        finish();
    }

    /**
     * Called with the new row's uri after an insert.
     */
    protected void onInserted(Uri newUri) {
    }
}
