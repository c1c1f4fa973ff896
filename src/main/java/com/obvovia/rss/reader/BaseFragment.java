package com.obvovia.rss.reader;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's androidx fragments; keeps the hosting activity in mActivity from attach on.
 */
public class BaseFragment extends Fragment {

    protected Activity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Read after super.onAttach. This class never clears it on detach.
        mActivity = getActivity();
    }
}
