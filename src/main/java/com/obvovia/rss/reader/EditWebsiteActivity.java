package com.obvovia.rss.reader;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.news.mma.R;

/**
 * Adds a website to the right drawer, or edits the website given by the long extra "_id".
 */
public class EditWebsiteActivity extends EditNameUrlActivity {

    /**
     * Same flow as feeds but on the website table. onInserted is not overridden, so no sync starts
     * after an insert.
     */
    public EditWebsiteActivity() {
        super(R.layout.edit_website_activity, R.id.edit_website_name, R.id.edit_website_url, R.id.edit_website_save,
                R.string.add_website, R.string.edit_website, MyContentProvider.CONTENT_URI_WEBSITE);
    }
}
