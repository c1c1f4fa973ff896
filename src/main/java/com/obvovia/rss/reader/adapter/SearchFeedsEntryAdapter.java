/*
 * Shows feed search results, filling each row's title, URL and snippet text from the
 * SearchFeedsEntry at that position. getView reuses recycled rows and keeps their TextViews in a
 * holder stored as the row's tag, so findViewById runs only when a row is first inflated.
 */
package com.obvovia.rss.reader.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.news.mma.R;

import java.util.ArrayList;
import java.util.List;

public class SearchFeedsEntryAdapter extends ArrayAdapter<SearchFeedsEntry> {
	private int mLayoutResourceId;
	private Context mContext;
	private List<SearchFeedsEntry> mSearchList = new ArrayList<SearchFeedsEntry>();
	
	public SearchFeedsEntryAdapter(Context context, int layoutResourceId, List<SearchFeedsEntry> aSearchList) {
        super(context, layoutResourceId, aSearchList);
        mLayoutResourceId = layoutResourceId;
        mContext = context;
        // The same list is handed to ArrayAdapter, so positions in getView stay within the
        // superclass's count.
        mSearchList = aSearchList;
    }
	
    @Override
	public View getView(final int position, View view, ViewGroup parent) {
		View row = view;
		SearchFeedsEntryHolder holder;
		if (row == null) {
			// The context must be an Activity, because its layout inflater is used.
			LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
			row = inflater.inflate(mLayoutResourceId, parent, false);

			holder = new SearchFeedsEntryHolder();

			holder.feedTitleView = row.findViewById(R.id.feed_title);
			holder.feedUrlView = row.findViewById(R.id.feed_url);
			holder.feedContentSnippetView = row.findViewById(R.id.feed_content_snippet);

			row.setTag(holder);
		} else {
			holder = (SearchFeedsEntryHolder) row.getTag();
		}

		SearchFeedsEntry feed = mSearchList.get(position);

		holder.feedTitleView.setText(feed.getTitle());
		holder.feedUrlView.setText(feed.getUrl());
		holder.feedContentSnippetView.setText(feed.getContentSnippet());
        return row;
	}
	
	static class SearchFeedsEntryHolder {
		TextView feedTitleView;
        TextView feedUrlView;
        TextView feedContentSnippetView;
	}
	
	    
}
