/*
 * A concrete list fragment that gives its base class a PullToRefreshExpandableListView, built in
 * code from the host activity.
 */
package com.galsavel.third.pulltorefresh.extras.listfragment;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.galsavel.third.pulltorefresh.library.PullToRefreshExpandableListView;

public class PullToRefreshExpandableListFragment extends PullToRefreshBaseListFragment<PullToRefreshExpandableListView> {

	@Override
	protected PullToRefreshExpandableListView onCreatePullToRefreshListView(LayoutInflater inflater,
			Bundle savedInstanceState) {

		// The inflater and saved state are not used here.
		return new PullToRefreshExpandableListView(getActivity());
	}

}
