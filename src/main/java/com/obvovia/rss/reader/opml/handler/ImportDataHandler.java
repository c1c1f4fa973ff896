/*
 * Reads an OPML document from a content URI and adds each outline whose feed URL is not already
 * stored to the feed table through the content provider. importData starts ImportTask only when a
 * URI was given; with a null URI nothing happens and no message is shown. onPreExecute shows a
 * cancellable progress dialog. doInBackground opens the stream and calls parse, which loads the
 * stored URLs and then inserts the new ones. onPostExecute dismisses the dialog and shows a
 * success or failure toast.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.opml.parser.OpmlElement;
import com.obvovia.rss.reader.opml.parser.OpmlReader;
import com.news.mma.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ImportDataHandler
{
    private ImportTask mImportTask;
    private ProgressDialog mProgress;
    private Context mContext;
    private Uri mUri;

    /**
     * data may be null, in which case importData returns without doing anything.
     */
    public ImportDataHandler(Context context, Uri data)
    {
        mContext = context;
        mUri = data;
    }

    public void importData()
    {
        if (mUri != null)
        {
            mImportTask = new ImportTask();
            mImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class ImportTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String retValue;

            try
            {
                // If the URI cannot be opened, a FileNotFoundException is thrown; it is an
                // IOException, so it ends as "ERROR" like a parse failure.
                InputStream stream = mContext.getContentResolver().openInputStream(mUri);
                parse(stream);
                retValue = "OK";
            }
            catch (IOException | XmlPullParserException e)
            {
                e.printStackTrace();
                retValue = "ERROR";
            }

            return retValue;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (mProgress != null)
                mProgress.dismiss();

            if (result.equals("OK"))
                Toast.makeText(mContext, R.string.feeds_imported, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(mContext, R.string.import_failed, Toast.LENGTH_SHORT).show();
        }

        private void parse(final InputStream opml) throws IOException, XmlPullParserException
        {
            // The stored URLs are loaded once so each element is checked in memory. contains scans
            // the list, so each check grows with the number of feeds.
            List<String> existingUrls = new ArrayList<>();
            Cursor cursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED,
                    null,
                    null,
                    null,
                    "name");
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider returns no
                // "url" column. That exception is not caught in doInBackground.
                String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                existingUrls.add(url);
                cursor.moveToNext();
            }

            cursor.close();

            // The reader decodes the stream with the platform default charset.
            InputStreamReader reader = new InputStreamReader(opml);
            OpmlReader opmlReader = new OpmlReader();
            List<OpmlElement> elements = opmlReader.readDocument(reader);

            for (OpmlElement element : elements)
            {
                ContentValues values = new ContentValues();
                // The list is updated after an insert, so an URL that appears twice in the same
                // document is inserted once.
                if (!existingUrls.contains(element.getXmlUrl()))
                {
                    values.put("name", element.getText());
                    values.put("url", element.getXmlUrl());

                    // Each new feed is a separate provider insert, so rows added before a later
                    // parse error stay in the table even though "ERROR" is reported.
                    mContext.getContentResolver().insert(MyContentProvider.CONTENT_URI_RSS_FEED, values);
                    existingUrls.add(element.getXmlUrl());
                }
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            mProgress = new ProgressDialog(mContext);
            mProgress.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling interrupts the worker, but inserts already made are kept;
                    // onCancelled then runs instead of onPostExecute, so no toast is shown.
                    mImportTask.cancel(true);
                }
            });

            mProgress.setMessage(mContext.getString(R.string.importing));
            mProgress.setCancelable(true);
            mProgress.setIndeterminate(true);
            mProgress.show();
        }
    }
}
