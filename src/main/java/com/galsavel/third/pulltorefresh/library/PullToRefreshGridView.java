/*
 * Wraps a GridView for pull-to-refresh. The superclass calls createRefreshableView to build the
 * grid, and setAdapter hands the adapter straight to that grid.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * Pull-to-refresh around a {@link GridView}.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

	public PullToRefreshGridView(Context context) {
		super(context);
	}

	/** Sets the adapter of the grid. */
	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}
}
