package com.obvovia.rss.reader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView adapter over the rows of a Cursor. Subclasses may place extra rows (ads) between
 * the cursor rows by overriding getCursorPosition and isAdPosition.
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private Context mContext;
    private Cursor mCursor;
    private boolean mDataValid;
    /**
     * Index of "_id", or -1 without a cursor. The constructor accepts a missing column as -1,
     * while swapCursor throws instead.
     */
    private int mRowIdColumn;
    private DataSetObserver mDataSetObserver;

    public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
        mContext = context;
        mCursor = cursor;
        mDataValid = cursor != null;
        mRowIdColumn = mDataValid ? mCursor.getColumnIndex("_id") : -1;
        mDataSetObserver = new NotifyingDataSetObserver();
        if (mCursor != null) {
            // Registered so that cursor change and invalidate events refresh the list.
            mCursor.registerDataSetObserver(mDataSetObserver);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public Cursor getCursor() {
        return mCursor;
    }

    /**
     * Number of cursor rows.
     */
    @Override
    public int getItemCount() {
        // Zero after the cursor is invalidated or swapped out for null.
        if (mDataValid && mCursor != null) {
            return mCursor.getCount();
        }
        return 0;
    }

    /**
     * The row _id of the cursor row shown at this list position.
     */
    @Override
    public long getItemId(int position) {
        // 0 stands for no id: invalid data, no cursor, or a row the cursor cannot move to.
        if (mDataValid && mCursor != null && mCursor.moveToPosition(getCursorPosition(position))) {
            return mCursor.getLong(mRowIdColumn);
        }
        return 0;
    }

    /**
     * Maps a list position to a cursor row; without extra rows they are the same.
     */
    public int getCursorPosition(int position) {
        return position;
    }

    /**
     * True for list positions that show no cursor row.
     */
    public boolean isAdPosition(int position) {
        return false;
    }

    public abstract void onBindViewHolder(VH viewHolder, Cursor cursor, int position);

    @Override
    public void onBindViewHolder(VH viewHolder, int position) {
        // For ad positions the cursor stays where it was, so the subclass must not read it for
        // them. The list position is passed on unchanged.
        if (!isAdPosition(position)) {
            mCursor.moveToPosition(getCursorPosition(position));
        }
        onBindViewHolder(viewHolder, mCursor, position);
    }

    /**
     * Swaps in a new Cursor and returns the old one, which is not closed.
     */
    public Cursor swapCursor(Cursor newCursor) {
        // The same cursor returns null rather than itself, so a caller closing the result never
        // closes the live cursor.
        if (newCursor == mCursor) {
            return null;
        }
        final Cursor oldCursor = mCursor;
        if (oldCursor != null && mDataSetObserver != null) {
            // Unregistered first, so later changes to the old cursor no longer reach this adapter.
            oldCursor.unregisterDataSetObserver(mDataSetObserver);
        }
        mCursor = newCursor;
        if (mCursor != null) {
            if (mDataSetObserver != null) {
                mCursor.registerDataSetObserver(mDataSetObserver);
            }
            // Throws if the new cursor has no "_id" column.
            mRowIdColumn = newCursor.getColumnIndexOrThrow("_id");
            mDataValid = true;
        } else {
            mRowIdColumn = -1;
            mDataValid = false;
        }
        notifyDataSetChanged();
        return oldCursor;
    }

    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Marks the data valid again, for example after a requery.
            mDataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            mDataValid = false;
            notifyDataSetChanged();
        }
    }
}
