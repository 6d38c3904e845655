/*
 * Stand-in for AndroidSwipeLayout's SwipeItemRecyclerMangerImpl (see RecyclerSwipeAdapter): keeps
 * which rows are open; with no swipe gesture here none ever is.
 */
package com.daimajia.swipe.implments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.Set;

public class SwipeItemRecyclerMangerImpl {

    protected RecyclerView.Adapter mAdapter;
    private final Set<Integer> openPositions = new HashSet<>();

    public SwipeItemRecyclerMangerImpl(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    public void bindView(View view, int position) {
    }

    public void closeAllItems() {
        openPositions.clear();
    }
}
