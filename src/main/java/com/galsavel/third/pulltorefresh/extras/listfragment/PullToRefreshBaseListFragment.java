/*
 * Swaps the ListView that ListFragment creates for a pull-to-refresh view built by the subclass.
 * onCreateView finds the default list and removes it from its parent. It then inserts the new view
 * at the same index with the same layout parameters, so the surrounding layout looks unchanged.
 */
package com.galsavel.third.pulltorefresh.extras.listfragment;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;

/**
 * A ListFragment whose list is the refreshable view of the pull-to-refresh view that
 * {@link #onCreatePullToRefreshListView} builds: it takes the place of the fragment's own ListView.
 */
public abstract class PullToRefreshBaseListFragment<T extends PullToRefreshBase<? extends AbsListView>> extends ListFragment {

	private T mPullToRefreshListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = super.onCreateView(inflater, container, savedInstanceState);

		// super.onCreateView must return a layout containing android.R.id.list, or list is null
		// and the next line throws.
		View list = layout.findViewById(android.R.id.list);
		ViewGroup parent = (ViewGroup) list.getParent();
		// The index is kept so the replacement sits where the old list did among its siblings.
		int index = parent.indexOfChild(list);
		parent.removeViewAt(index);

		// Called on every onCreateView; a null return throws on the next line.
		mPullToRefreshListView = onCreatePullToRefreshListView(inflater, savedInstanceState);
		// ListFragment finds its list by this id.
		mPullToRefreshListView.getRefreshableView().setId(android.R.id.list);
		parent.addView(mPullToRefreshListView, index, list.getLayoutParams());
		return layout;
	}

	/** The pull-to-refresh view holding the fragment's list. */
	public final T getPullToRefreshListView() {
		// null until onCreateView has run.
		return mPullToRefreshListView;
	}

	/** Builds the pull-to-refresh view whose refreshable view becomes the fragment's list. */
	protected abstract T onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState);
}
