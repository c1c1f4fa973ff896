/*
 * Writes every stored feed as an OPML document to a file in the app's external Downloads
 * directory, then offers that file through a share chooser. exportData checks that storage is
 * mounted and starts ExportTask on the thread pool. onPreExecute shows a cancellable progress
 * dialog on the UI thread. doInBackground queries the feed table, builds RssFeed objects, renders
 * them with OpmlWriter and writes the file. onPostExecute reports the result. The task is kept in
 * a field so the dialog's cancel listener can reach it, and mFile passes the written file from the
 * background step to onPostExecute.
 */
package com.obvovia.rss.reader.opml.handler;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.db.RssFeedDb;
import com.obvovia.rss.reader.opml.parser.OpmlWriter;
import com.obvovia.rss.reader.rss.domain.RssFeed;
import com.news.mma.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

public class ExportDataHandler
{
    private ExportTask mExportTask;
    private ProgressDialog mProgress;
    private Context mContext;
    /**
     * Assigned on the background thread in doInBackground and read in onPostExecute; AsyncTask
     * runs the second after the first, so the value set there is the one shared.
     */
    private File mFile;

    public ExportDataHandler(Context context)
    {
        mContext = context;
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWritable()
    {
        // Only MEDIA_MOUNTED counts as writable, so read-only or removed storage returns false and
        // exportData shows a toast instead of starting the task.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public void exportData()
    {
        if (isExternalStorageWritable())
        {
            mExportTask = new ExportTask();
            // With THREAD_POOL_EXECUTOR this task can run alongside other AsyncTasks instead of
            // waiting on the default serial queue.
            mExportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else
            Toast.makeText(mContext, mContext.getString(R.string.external_storage_not_available), Toast.LENGTH_SHORT).show();
    }

    private class ExportTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            String retValue;

            try
            {
                // The background thread waits one second before querying. If it is interrupted,
                // for example by cancel(true) from the dialog, the trace is printed and the export
                // still goes on.
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            List<RssFeed> feeds = new ArrayList<>();
            // Rows come back sorted by name, so feeds appear in that order in the OPML. On an
            // empty table, isAfterLast is true at once and an OPML document with no feeds is
            // written.
            Cursor cursor = mContext.getContentResolver().query(MyContentProvider.CONTENT_URI_RSS_FEED,
                    null,
                    null,
                    null,
                    "name");
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                RssFeed feed = RssFeedDb.cursorToRssFeed(cursor);
                feeds.add(feed);
                cursor.moveToNext();
            }

            cursor.close();

            OpmlWriter writer = new OpmlWriter();
            File path = mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            // The file name is the resource text followed by "Feeds.opml". A later export writes
            // to the same path and replaces the earlier file.
            mFile = new File(path, mContext.getString(R.string.filename_opml) + "Feeds.opml");

            try (FileOutputStream outputStream = new FileOutputStream(mFile))
            {
                // The whole document is built in memory first, then getBytes() encodes it with the
                // platform default charset.
                StringWriter stringWriter = new StringWriter();
                writer.writeDocument(feeds, stringWriter);
                outputStream.write(stringWriter.toString().getBytes());

                retValue = "OK";
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // The partial file is removed. Only IOException is caught here; a failure in the
                // query or the writer that is not an IOException is not turned into "ERROR".
                retValue = "ERROR";
                mFile.delete();
            }

            return retValue;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            if (mProgress != null)
                mProgress.dismiss();

            // The result is matched by exact string, so only the literal "OK" from doInBackground
            // takes the success branch.
            if (result.equals("OK"))
            {
                Toast.makeText(mContext, mContext.getString(R.string.feeds_exported) + " " + mFile.getAbsoluteFile(), Toast.LENGTH_LONG).show();

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/xml");

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    uri = FileProvider.getUriForFile(mContext, "com.greenstreamapps.boxingnews.provider", mFile);
                else
                    uri = Uri.fromFile(mFile);

                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // This flag lets the app chosen in the chooser read the content URI without
                // holding storage permission itself.
                sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getString(R.string.export_chooser_title)));
            }
            else
                Toast.makeText(mContext, R.string.export_failed, Toast.LENGTH_SHORT).show();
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
                    // cancel(true) interrupts the worker. AsyncTask then calls onCancelled instead
                    // of onPostExecute, so no toast and no chooser appear.
                    mExportTask.cancel(true);
                }
            });

            mProgress.setMessage(mContext.getString(R.string.exporting));
            mProgress.setCancelable(true);
            mProgress.setIndeterminate(true);
            mProgress.show();
        }
    }
}
