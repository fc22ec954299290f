/*
 * Stand-in for Android-PullToRefresh's PullToRefreshAdapterViewBase
 * (com.handmark.pulltorefresh.library): passes the adapter, the item click listener and the empty
 * view to the inner list or grid; the empty view is moved into the wrapper. Written from the app's
 * callers.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	/**
	 * Moves the view from where the caller put it into this wrapper, beside the inner list, so it shows
	 * only while this wrapper does; the inner list shows or hides it.
	 */
	public void setEmptyView(View emptyView) {
		// The library lays the empty view over the list in a frame. Here the empty view is a
		// weighted sibling below the list and takes the list's space while AdapterView hides the
		// empty list.
		if (emptyView.getParent() != null) {
			((ViewGroup) emptyView.getParent()).removeView(emptyView);
		}
		// addViewInLayout, as addView puts children into the refreshable view
		addViewInLayout(emptyView, indexOfChild(getRefreshableView()) + 1,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		requestLayout();
		getRefreshableView().setEmptyView(emptyView);
	}
}
