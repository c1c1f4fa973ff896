/*
 * A swipe-to-refresh container that stops intercepting a touch stream once the finger has moved
 * sideways past the system touch slop, so horizontally scrolling children keep the gesture, while
 * vertical pulls still reach the refresh logic in the base class.
 */
package com.obvovia.rss.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class CustomSwipeToRefresh extends SwipeRefreshLayout {
    private int mTouchSlop ;
    private float mInitialDownX;

    public CustomSwipeToRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The touch slop is the distance in pixels, scaled for this device, a finger may drift
        // before the movement counts as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The start X is taken on each down event and read by every later move event of
                // the same gesture.
                MotionEvent copy = MotionEvent.obtain(ev);
                mInitialDownX = copy.getX();
                copy.recycle();
                break;

            case MotionEvent.ACTION_MOVE:
                float eventX = ev.getX();
                float xDiff = Math.abs(eventX - mInitialDownX);

                // let horizontal drags pass to the children instead of starting a refresh
                if (xDiff > mTouchSlop) {
                    return false;
                }
        }

        // Down events, small moves and all other actions are left to the base class's own refresh
        // handling.
        return super.onInterceptTouchEvent(ev);
    }
}
