/*
 * Tests the pull-to-refresh list inside a plain Robolectric activity. Each test gives it an
 * ArrayAdapter, measures and lays it out at a fixed 480 by 800, then drags it with synthetic touch
 * events. The listener only records the current mode at each onRefresh, so each test reads how
 * many refreshes a drag started and from which end. Every drag is followed by another layout pass,
 * so the header's visibility reflects the new state before it is asserted.
 */
package com.galsavel.third.pulltorefresh.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.galsavel.third.pulltorefresh.extras.listfragment.PullToRefreshListFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Pulls a laid-out PullToRefreshListView with touch events and checks when the listener is called.
 */
@RunWith(RobolectricTestRunner.class)
public class PullToRefreshTest {

	private Activity activity;
	private PullToRefreshListView view;
	/** The current mode seen by each onRefresh call. */
	private final List<PullToRefreshBase.Mode> calls = new ArrayList<PullToRefreshBase.Mode>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		view = new PullToRefreshListView(activity);
		view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// getCurrentMode at callback time tells which end the pull came from; JUnit makes
				// a new instance per test, so calls starts empty each time.
				calls.add(refreshView.getCurrentMode());
			}
		});
	}

	private void showItems(int count) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			items.add("item " + i);
		}
		view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		layOut();
	}

	private void layOut() {
		// Without a measure and layout the list has no children and can't tell whether it sits at
		// its start or end; 480 by 800 matches the drag coordinates the tests use.
		view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** A drag from fromY to toY in ten steps, then release. */
	private void pull(float fromY, float toY) {
		long down = SystemClock.uptimeMillis();
		send(down, MotionEvent.ACTION_DOWN, fromY);
		for (int i = 1; i <= 10; i++) {
			// Steps of a tenth of the distance: 100 to 700 moves through 160, 220, and so on up to
			// 700.
			send(down, MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 10);
		}
		send(down, MotionEvent.ACTION_UP, toY);
		layOut();
	}

	private void send(long down, int action, float y) {
		// x 240 is the middle of the 480 px width; every event carries the same down time, so
		// together they form one gesture.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 240, y, 0);
		view.dispatchTouchEvent(event);
		// The event goes back to MotionEvent's pool once the dispatch has returned.
		event.recycle();
	}

	@Test
	public void pullAtStartRefreshesOnceUntilComplete() {
		showItems(3);
		// Child 0 is taken as the header; it must be visible while refreshing and gone after
		// onRefreshComplete.
		View header = view.getChildAt(0);

		pull(100, 700);
		assertEquals(1, calls.size());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, calls.get(0));
		assertEquals(View.VISIBLE, header.getVisibility());

		pull(100, 700);
		assertEquals("no second call while refreshing", 1, calls.size());

		view.onRefreshComplete();
		assertEquals(View.GONE, header.getVisibility());
		pull(100, 700);
		// onRefreshComplete ends the refreshing state, so the same drag starts a second refresh.
		assertEquals(2, calls.size());
	}

	@Test
	public void shortPullOrPullAwayFromStartDoesNotRefresh() {
		showItems(50);
		// A 60 px pull (100 to 160) ends without a refresh and leaves the header gone.
		pull(100, 160);
		assertEquals(0, calls.size());
		assertEquals(View.GONE, view.getChildAt(0).getVisibility());

		// With row 20 selected the list is away from its start, so even a 600 px pull must not
		// refresh.
		view.getRefreshableView().setSelection(20);
		layOut();
		pull(100, 700);
		assertEquals(0, calls.size());
	}

	@Test
	public void pullAtEndRefreshesOnlyInModeBoth() {
		showItems(3);
		// Three rows fit in 800 px, so the list is at its end as well as its start, and an upward
		// drag pulls from the end.
		pull(700, 100);
		assertEquals("the default mode pulls from the start only", 0, calls.size());

		view.setMode(PullToRefreshBase.Mode.BOTH);
		pull(700, 100);
		assertEquals(1, calls.size());
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, calls.get(0));
		// Once the refresh has started, the view's current mode is still the end it was pulled
		// from.
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, view.getCurrentMode());
	}

	@Test
	public void listFragmentListIsTheRefreshableView() {
		PullToRefreshListFragment fragment = new PullToRefreshListFragment();
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		activity.getFragmentManager().executePendingTransactions();

		PullToRefreshListView ptr = fragment.getPullToRefreshListView();
		assertSame(ptr.getRefreshableView(), fragment.getListView());
		assertSame(ptr, fragment.getListView().getParent());
		View inside = ptr;
		// Walks up the parents until it reaches the fragment's root or a parent that is not a
		// View; a null then fails the assertSame below.
		while (inside != null && inside != fragment.getView()) {
			inside = inside.getParent() instanceof View ? (View) inside.getParent() : null;
		}
		assertSame("the pull-to-refresh view is in the fragment's view", fragment.getView(), inside);
	}
}
