/*
 * Records where each touch goes down and, once a later move drifts vertically past the scaled
 * touch slop, asks the parent to stop intercepting, so the rest of the gesture stays with this
 * layout. The normal swipe-refresh interception still runs for every event.
 */
package com.obvovia.rss.reader.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * Swipe-to-refresh layout that stops its parent from intercepting touch events
 * once a vertical move goes past the touch slop.
 */
public class DrawerSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Y of the most recent ACTION_DOWN, and the reference point for each following move.
     */
    private float mInitialDownY;
    private int mTouchSlop;

    public DrawerSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mInitialDownY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // The distance is absolute, so upward drags count too; with a slop of 8 px, a move
                // from 100 to 109 disallows parent interception, while 100 to 107 does not.
                if (Math.abs(ev.getY() - mInitialDownY) > mTouchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }

        return super.onInterceptTouchEvent(ev);
    }
}
