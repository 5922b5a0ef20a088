/*
 * Wraps a ScrollView for pull-to-refresh. A pull from the start needs the scroll at the top, and a
 * pull from the end needs it at the bottom of the first child.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Pull-to-refresh around a {@link ScrollView}; the child given in XML goes into the ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		return new ScrollView(context, attrs);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return getRefreshableView().getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ScrollView view = getRefreshableView();
		View child = view.getChildAt(0);
		// Example: a child 1500 px tall in a 1000 px view is at its end from scrollY 500; a child
		// shorter than the view always passes, and with no child the check never passes.
		return child != null && view.getScrollY() >= child.getHeight() - view.getHeight();
	}
}
