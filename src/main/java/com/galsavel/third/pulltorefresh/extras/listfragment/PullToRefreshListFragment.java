/*
 * A concrete list fragment that gives its base class a PullToRefreshListView created from the host
 * activity rather than inflated from a layout.
 */
package com.galsavel.third.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

public class PullToRefreshListFragment extends PullToRefreshBaseListFragment<PullToRefreshListView> {

	@Override
	protected PullToRefreshListView onCreatePullToRefreshListView(LayoutInflater inflater, Bundle savedInstanceState) {

		return new PullToRefreshListView(getActivity());
	}

}
