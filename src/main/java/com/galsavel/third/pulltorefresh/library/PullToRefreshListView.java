/*
 * Wraps a ListView for pull-to-refresh and adds a second loading view inside the list as its last
 * footer. A refresh from the end shows that in-list footer instead of the wrapper's and scrolls to
 * it, and onReset hides both.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh around a {@link ListView}. The list holds a loading footer (so its adapter is a
 * HeaderViewListAdapter), shown at the end of the list while refreshing from the end.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

	private LoadingLayout mListFooterLayout;

	public PullToRefreshListView(Context context) {
		super(context);
		addListFooter(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		addListFooter(context);
	}

	/**
	 * Runs after the superclass constructor, since the list exists only once that constructor has
	 * created it.
	 */
	private void addListFooter(Context context) {
		FrameLayout frame = new FrameLayout(context);
		mListFooterLayout = new LoadingLayout(context, Mode.PULL_FROM_END);
		mListFooterLayout.setVisibility(GONE);
		frame.addView(mListFooterLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		ListView list = getRefreshableView();
		// The footer is added as not selectable, so it does not take clicks or selection like a
		// data row.
		list.addFooterView(frame, null, false);
		list.setFooterDividersEnabled(false);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		return new ListView(context, attrs);
	}

	@Override
	protected void onRefreshing() {
		if (getCurrentMode() != Mode.PULL_FROM_END) {
			super.onRefreshing();
			return;
		}
		// From the end, the footer inside the list shows instead of the wrapper's.
		getFooterLayout().setVisibility(GONE);
		mListFooterLayout.refreshing();
		mListFooterLayout.setVisibility(VISIBLE);
		ListView list = getRefreshableView();
		// getCount includes the footer, so the last position is the footer itself, and selecting
		// it scrolls it into view.
		list.setSelection(list.getCount() - 1);
	}

	@Override
	protected void onReset() {
		// The superclass hides the wrapper's loading views first; the in-list footer then returns
		// to hidden and to its pull state.
		super.onReset();
		mListFooterLayout.setVisibility(GONE);
		mListFooterLayout.pullToRefresh();
	}
}
