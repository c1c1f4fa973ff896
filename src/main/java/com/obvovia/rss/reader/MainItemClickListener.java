package com.obvovia.rss.reader;

import android.view.View;

import com.google.android.material.bottomsheet.a_2;

/**
 * Forwards a click to MainFragment.t with the fragment, id, position and sheet captured when it
 * was built.
 */
public final class MainItemClickListener implements View.OnClickListener {
    public final MainFragment fragment;
    public final long id;
    public final int position;
    public final a_2 sheet;

    public MainItemClickListener(MainFragment fragment, long id, int position, a_2 sheet) {
        this.fragment = fragment;
        this.id = id;
        this.position = position;
        this.sheet = sheet;
    }

    @Override
    public final void onClick(View view) {
        MainFragment.t(this.fragment, this.id, this.position, this.sheet, view);
    }
}
