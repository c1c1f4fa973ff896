/*
 * Lets the user search for feeds by keyword and pick a result, or add a feed by hand, to open
 * EditFeedActivity. A search builds a GetFeedListTask that captures the typed text, shows a
 * cancelable progress dialog, calls GoogleFeedHandler.getFeeds off the UI thread and then shows
 * the results on the UI thread. mFeedList is shared state: the task replaces it in the background
 * and updateListView copies it into the adapter afterwards. onDestroy cancels the latest task and
 * dismisses its dialog.
 */
package com.obvovia.rss.reader;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvovia.rss.reader.adapter.SearchFeedsEntry;
import com.obvovia.rss.reader.adapter.SearchFeedsEntryAdapter;
import com.obvovia.rss.reader.handler.GoogleFeedHandler;
import com.news.mma.R;

import java.util.ArrayList;

public class SearchFeedsFragment extends Fragment {
	private SearchFeedsEntryAdapter mAdapter;
	private ArrayList<SearchFeedsEntry> mFeedList;
	private Button mManualButton;
	private Button mSearchButton;
	private EditText mSearchFeedsWordView;
	/**
	 * Holds only the task started last; searchFeeds replaces it without cancelling an earlier one.
	 */
	private GetFeedListTask mGetFeedListTask;
	/**
	 * Created in onPreExecute and dismissed in onPostExecute or onDestroy.
	 */
	private ProgressDialog mProgress;

	/**
	 * A null entry opens an empty edit screen, while a search result passes its title and URL as
	 * the "name" and "url" extras.
	 */
	private void addFeed(SearchFeedsEntry entry) {
		Intent addFeedIntent = new Intent(getActivity(), EditFeedActivity.class);
		if (entry != null) {
			addFeedIntent.putExtra("name", entry.getTitle());
			addFeedIntent.putExtra("url",  entry.getUrl());
		}
		startActivity(addFeedIntent);
	}

	static SearchFeedsFragment newInstance() {
		SearchFeedsFragment searchFeedsFragment = new SearchFeedsFragment();

		return searchFeedsFragment;
	}

	public void hideKeyboard(View view) {
		InputMethodManager inputManager = (InputMethodManager) this.getActivity().
				getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Inflating with a null parent means the root's layout parameters are not resolved against
		// the container.
		View view = inflater.inflate(R.layout.search_feeds_fragment, null);

		mManualButton = view.findViewById(R.id.manual_feed_button);
		mManualButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	addFeed(null);
	        }
		});

		mSearchButton = view.findViewById(R.id.search_feeds_button);
		mSearchButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	searchFeeds();
	        }
		});

		mSearchFeedsWordView = view.findViewById(R.id.search_feeds_word);
		mSearchFeedsWordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Only the search action is handled; returning false lets other editor actions
				// keep their default behaviour.
				if (id == EditorInfo.IME_ACTION_SEARCH) {
					searchFeeds();
					return true;
				}
				return false;
			}
		});

		mFeedList = new ArrayList<>();

		mAdapter = new SearchFeedsEntryAdapter(getActivity(), R.layout.search_feeds_list_item, mFeedList);
		ListView feedListView = view.findViewById(R.id.feed_list);
		feedListView.setAdapter(mAdapter);
		feedListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				addFeed(mAdapter.getItem(position));
			}

		});
		return view;
	}

	@Override
	public void onDestroy() {
        // Cancels a search still running, so it never reports to a fragment without an activity,
        // and dismisses a dialog that may still be showing when the fragment is destroyed.
        if (mGetFeedListTask != null) {
            mGetFeedListTask.cancel(true);
        }
        if (mProgress != null) {
            mProgress.dismiss();
        }
        super.onDestroy();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	protected void searchFeeds() {
		hideKeyboard(mSearchButton);
		mGetFeedListTask = new GetFeedListTask();
        // The argument is unused, since doInBackground reads the text captured in the constructor.
        mGetFeedListTask.execute("");
	}

	public void updateListView() {
		mAdapter.clear();
		mAdapter.addAll(mFeedList);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * AsyncTask in charge of fetching the RSS feeds for the some keywords entered
	 * 
	 *
	 */
	private class GetFeedListTask extends AsyncTask<String, Integer, String> {

	    String searchString;

	    public GetFeedListTask() {
	    	super();
	    	// Reads the view in the constructor, which runs on the UI thread, because
	    	// doInBackground must not touch views.
	    	searchString = mSearchFeedsWordView.getText().toString();
	    }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

		@Override
		protected String doInBackground(String... params) {
			String result = "OK";
	        GoogleFeedHandler feedHandler = new GoogleFeedHandler();
	        try {
	        	// If getFeeds throws, or returns something that is not an ArrayList, the cast
	        	// fails inside the try, mFeedList keeps its previous contents and the result
	        	// becomes "ERROR".
	        	mFeedList = (ArrayList<SearchFeedsEntry>) feedHandler.getFeeds(searchString);
			} catch (Exception e) {
				result = "ERROR";
			}

	        return result;
		}

	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
			// The manual button is shown whenever the list is empty, including after a failed
			// search with no earlier results.
			if ((mFeedList != null) && !mFeedList.isEmpty()) {
				mManualButton.setVisibility(View.GONE);
			} else {
				mManualButton.setVisibility(View.VISIBLE);
			}

			if (mProgress != null) {
				mProgress.dismiss();
			}
			// After an error the toast is shown but the list is still refreshed, so earlier
			// results stay visible.
			if (result.equals("ERROR")) {
				Toast.makeText(getActivity(), R.string.search_feed_error, Toast.LENGTH_LONG).show();
			}
			updateListView();
	    }

	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        mProgress = new ProgressDialog(getActivity());
	        // Cancelling the dialog cancels the task, and a cancelled AsyncTask calls onCancelled
	        // instead of onPostExecute, so the list and the manual button stay as they were.
	        mProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	            	mGetFeedListTask.cancel(true);
	            }
	        });
	        mProgress.setMessage(getString(R.string.finding_feeds));
	        mProgress.setCancelable(true);
	        mProgress.setIndeterminate(true);
	        mProgress.show();
	    }
	}
}
