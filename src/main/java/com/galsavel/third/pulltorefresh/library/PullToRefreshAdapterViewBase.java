/*
 * Decides when a wrapped list or grid may be pulled: the base class asks isReadyForPullStart and
 * isReadyForPullEnd, and each answers from the adapter and the positions of the visible children.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * A {@link PullToRefreshBase} around a list or grid: ready at the start when the first item is fully
 * shown, at the end when the last item (before any footer) is fully shown, and always when empty.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

	public PullToRefreshAdapterViewBase(Context context) {
		super(context);
	}

	public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the scroll listener of the refreshable view. */
	public final void setOnScrollListener(OnScrollListener listener) {
		getRefreshableView().setOnScrollListener(listener);
	}

	@Override
	protected boolean isReadyForPullStart() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		// No adapter or no items counts as ready at both ends, so an empty list can always be
		// pulled.
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (view.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = view.getChildAt(0);
		// With the first item on screen, it is ready only if that item's top is not above the top
		// padding, so the item is fully shown.
		return first == null || first.getTop() >= view.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		T view = getRefreshableView();
		Adapter adapter = view.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		int lastItem = view.getCount() - 1;
		if (view instanceof ListView) {
			// getCount includes footers, so they are subtracted: 21 rows with 1 footer give
			// lastItem = 20 - 1 = 19.
			lastItem -= ((ListView) view).getFooterViewsCount();
		}
		if (view.getLastVisiblePosition() < lastItem) {
			return false;
		}
		// getChildAt takes an index among the visible children, so the adapter position is shifted
		// by the first visible one: with first visible 12, item 19 is child 7.
		View last = view.getChildAt(lastItem - view.getFirstVisiblePosition());
		return last != null && last.getBottom() <= view.getHeight() - view.getPaddingBottom();
	}
}
