/*
 * Shows the drawer's list of saved websites sorted by name and opens a tapped site in an external
 * browser or in WebViewActivity, depending on a preference. A CursorLoader queries the website
 * table and hands each cursor to a SimpleCursorAdapter that shows only the name column. The
 * adapter's cursor is replaced on each load and cleared on reset. Long-pressing a row opens a
 * bottom sheet offering delete, which goes through a confirmation dialog, or edit, which starts
 * EditWebsiteActivity with the row id.
 */
package com.obvovia.rss.reader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.obvovia.rss.reader.db.MyContentProvider;
import com.obvovia.rss.reader.theme.ThemeUtils;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.news.mma.R;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

public class DrawerWebsitesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The loader id that onCreateLoader answers and that initLoader in onActivityCreated requests.
     */
    private static final int URL_LOADER = 2;

    private SimpleCursorAdapter mAdapter;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == URL_LOADER) {
            // A null projection returns all columns, so onListItemClick can read url as well as
            // name; rows are sorted by name.
            return new CursorLoader(getActivity(),
                    MyContentProvider.CONTENT_URI_WEBSITE, null, null, null, "name");
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor leaves the old cursor open, because the loader owns and closes it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    /**
     * Confirms deleting one website; on yes the row is deleted right away inside the click
     * handler, through its id Uri.
     */
    private void deleteDialog(final long id) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setMessage(getString(R.string.delete_website) + "?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.yes),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The id is appended as a path segment, so the selection and arguments
                        // stay null.
                        Uri uri = Uri.withAppendedPath(MyContentProvider.CONTENT_URI_WEBSITE, String.valueOf(id));
                        getActivity().getContentResolver().delete(uri, null, null);
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        alertDialog.show();
    }

    static DrawerWebsitesFragment newInstance() {
        DrawerWebsitesFragment f = new DrawerWebsitesFragment();
        return f;
    }

    /**
     * Long-press opens a bottom sheet for the pressed row; both actions use the id captured here
     * and then dismiss the sheet.
     */
    private void setLongclickListener() {
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, final long id) {
                // Get views
                final View dialogView = getLayoutInflater().inflate(R.layout.bottom_sheet_website_drawer, null);
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(getActivity());
                bottomSheetDialog.setContentView(dialogView);
                TextView deleteWebsite = dialogView.findViewById(R.id.delete_website);
                TextView editWebsite = dialogView.findViewById(R.id.edit_website);
                // Dark theme swaps in light-on-dark icons for both actions.
                if (ThemeUtils.isDarkTheme()) {
                    deleteWebsite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete_dark_mode, 0, 0, 0);
                    editWebsite.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_edit_dark_mode, 0, 0, 0);
                }

                // Set listeners
                deleteWebsite.setOnClickListener(v -> {
                    deleteDialog(id);
                    bottomSheetDialog.dismiss();
                });
                editWebsite.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), EditWebsiteActivity.class);
                    // EditWebsiteActivity receives the website's row id under the "_id" key.
                    intent.putExtra("_id", id);
                    startActivity(intent);
                    bottomSheetDialog.dismiss();
                });
                bottomSheetDialog.show();
                return true;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Clears any adapter so the header can be added before the adapter is set.
        this.setListAdapter(null);

        // Add header view
        View drawerHeaderRight = getActivity().getLayoutInflater().inflate(R.layout.drawer_header_right, getListView(), false);
        // Added as not selectable, so taps on the header never reach onListItemClick.
        getListView().addHeaderView(drawerHeaderRight, null, false);

        // Show item actions on longclick
        setLongclickListener();

        // Map cursor columns to the item views
        final String[] from = new String[]{"name"};
        // Only the name column is bound; url is read from the cursor on click.
        final int[] to = new int[]{R.id.website_title};

        mAdapter = new SimpleCursorAdapter(this.getActivity(), R.layout.drawer_websites_fragment_item, null,
                from, to, 0);
        getListView().setAdapter(mAdapter);
        // Creates the loader through onCreateLoader, or reuses an existing one with the same id.
        getLoaderManager().initLoader(URL_LOADER, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.drawer_websites_fragment, null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The position counts the header, and getItemAtPosition maps it through the list's header
        // wrapper to the cursor, which is returned moved to that row.
        Cursor c = (Cursor) listView.getItemAtPosition(position);
        String url = c.getString(c.getColumnIndex("url"));
        String title = c.getString(c.getColumnIndex("name"));

        // A set preference sends the URL to whatever app handles ACTION_VIEW for it; otherwise the
        // in-app WebViewActivity gets the url and name.
        if (PreferenceHandler.isExternalBrowserSet(null,
                getActivity())) {
            Intent intent;
            intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
            intent.putExtra("url", url);
            try {
                // startActivity throws if no app can handle the URL, and that case shows a Toast
                // instead of crashing.
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), R.string.error_external_browser, Toast.LENGTH_LONG).show();
            }

        } else {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("name", title);
            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
