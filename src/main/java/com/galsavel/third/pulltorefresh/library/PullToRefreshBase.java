/*
 * Wraps a view T between a header and a footer loading view in a vertical LinearLayout and turns a
 * vertical drag off an end of T into a pull. onInterceptTouchEvent leaves a gesture to T until
 * startDragIfPulled decides it is a pull. From then on onTouchEvent passes each move to pullEvent,
 * and on release it either starts a refresh or resets. mIsBeingDragged, mRefreshing and
 * mCurrentMode are shared by these steps: a refresh lasts until onRefreshComplete, and no new pull
 * starts meanwhile. Subclasses supply T and the two ready checks.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * A vertical container of a header loading view, the refreshable view T and a footer loading view.
 * When T is at its start (or end, as the mode allows) and the user pulls it further, the loading
 * view of that end grows with the pull; letting go past the threshold shows it refreshing and calls
 * the listener once, until {@link #onRefreshComplete()}.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The ends that may be pulled; also the end being refreshed. */
	public static enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		/**
		 * True for PULL_FROM_START and BOTH.
		 */
		boolean permitsPullFromStart() {
			return this != PULL_FROM_END;
		}

		/**
		 * True for PULL_FROM_END and BOTH.
		 */
		boolean permitsPullFromEnd() {
			return this != PULL_FROM_START;
		}
	}

	/** Called when the user's pull starts a refresh. */
	public static interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** The finger moves this many times the distance the loading view grows. */
	private static final float FRICTION = 2.0f;
	/** The pull (after friction) that refreshes on release, in dp. */
	private static final int REFRESH_DISTANCE_DP = 50;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;
	private final LoadingLayout mFooterLayout;
	/**
	 * The finger must travel more than this many pixels before a move can count as a pull.
	 */
	private final int mTouchSlop;
	/**
	 * REFRESH_DISTANCE_DP in pixels: at density 2.0 this is 100, so with FRICTION 2 the finger
	 * must travel 200 px past its start.
	 */
	private final int mRefreshDistance;

	private Mode mMode = Mode.PULL_FROM_START;
	/**
	 * Always a single end, never BOTH; it is picked when a drag starts and read by onRefreshing.
	 */
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	private boolean mIsBeingDragged;
	private boolean mReleaseToRefresh;
	/**
	 * The pull length is measured from mInitialMotionY, while the slop test measures from
	 * mLastMotionY.
	 */
	private float mInitialMotionX, mInitialMotionY, mLastMotionY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mRefreshDistance = Math.round(REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);

		mHeaderLayout = new LoadingLayout(context, Mode.PULL_FROM_START);
		mFooterLayout = new LoadingLayout(context, Mode.PULL_FROM_END);
		// The XML attributes (divider, fillViewport...) reach T too; its id and visibility stay the wrapper's.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(NO_ID);
		mRefreshableView.setVisibility(VISIBLE);

		// Children go in through addViewInternal because addView is overridden to send them into
		// T; the order here puts the header above T and T above the footer.
		addViewInternal(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// A height of 0 with weight 1 lets T take whatever height the two loading views leave.
		addViewInternal(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addViewInternal(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mHeaderLayout.setVisibility(GONE);
		mFooterLayout.setVisibility(GONE);
	}

	/** Builds the refreshable view. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether T shows its first content, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** Whether T shows its last content, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void setMode(Mode mode) {
		mMode = mode;
		// The current end follows the new mode only when idle, so a running pull or refresh keeps
		// the end it began on; BOTH starts out as PULL_FROM_START.
		if (!mRefreshing && !mIsBeingDragged) {
			mCurrentMode = mode == Mode.BOTH ? Mode.PULL_FROM_START : mode;
		}
	}

	/** The end being pulled or refreshed now (or last). */
	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	/** Ends a refresh: hides the loading view, and the next pull refreshes again. */
	public final void onRefreshComplete() {
		// Guarded, so a second call, or a call with no refresh running, does nothing.
		if (mRefreshing) {
			mRefreshing = false;
			onReset();
		}
	}

	/** Children added from XML (or by callers) go into the refreshable view. */
	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// The other addView overloads of ViewGroup end up in this one, so every child added to the
		// wrapper lands in T or throws.
		if (mRefreshableView instanceof ViewGroup) {
			((ViewGroup) mRefreshableView).addView(child, index, params);
		} else {
			throw new UnsupportedOperationException("The refreshable view is not a ViewGroup");
		}
	}

	private void addViewInternal(View child, ViewGroup.LayoutParams params) {
		// Index -1 appends after the children already added.
		super.addView(child, -1, params);
	}

	protected LoadingLayout getFooterLayout() {
		return mFooterLayout;
	}

	/** Shows the loading view of the current end refreshing. */
	protected void onRefreshing() {
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
		layout.refreshing();
		// WRAP_CONTENT undoes the pixel height that pullEvent set during the drag.
		setLoadingHeight(layout, LayoutParams.WRAP_CONTENT);
		layout.setVisibility(VISIBLE);
	}

	/** Hides both loading views. */
	protected void onReset() {
		for (LoadingLayout layout : new LoadingLayout[] { mHeaderLayout, mFooterLayout }) {
			layout.setVisibility(GONE);
			// Puts each view back in its pull state, so a later drag does not start from the
			// refreshing or release look.
			layout.pullToRefresh();
			setLoadingHeight(layout, LayoutParams.WRAP_CONTENT);
		}
	}

	private static void setLoadingHeight(LoadingLayout layout, int height) {
		ViewGroup.LayoutParams lp = layout.getLayoutParams();
		// The params are reassigned only when the height changes, which spares a relayout on moves
		// of equal length; null params leave the view untouched.
		if (lp != null && lp.height != height) {
			lp.height = height;
			layout.setLayoutParams(lp);
		}
	}

	private boolean isReadyForPull() {
		// True when some permitted end is at its limit; it only decides whether to accept a down
		// event that no child took.
		return (mMode.permitsPullFromStart() && isReadyForPullStart())
				|| (mMode.permitsPullFromEnd() && isReadyForPullEnd());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialMotionX = event.getX();
			mInitialMotionY = mLastMotionY = event.getY();
			// A new gesture clears any drag state left by the previous one.
			mIsBeingDragged = false;
			// Down is never intercepted, so T receives the gesture and can scroll normally.
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event);
			}
			// Returning true takes the rest of the gesture away from T, so later moves reach
			// onTouchEvent.
			return mIsBeingDragged;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			return false;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: follow it if a pull may start.
			if (!mRefreshing && isReadyForPull()) {
				mInitialMotionX = event.getX();
				mInitialMotionY = mLastMotionY = event.getY();
				// Returning true is what makes the later moves of this gesture arrive here.
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event);
			} else {
				mLastMotionY = event.getY();
				pullEvent();
			}
			return mIsBeingDragged;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				// Only a real ACTION_UP past the threshold, with a listener set, refreshes; a
				// cancelled gesture or a short pull resets.
				boolean refresh = mReleaseToRefresh && mOnRefreshListener != null
						&& event.getActionMasked() == MotionEvent.ACTION_UP;
				mReleaseToRefresh = false;
				if (refresh) {
					// The state is set and the loading view shown before the listener runs, so the
					// listener may call onRefreshComplete at once.
					mRefreshing = true;
					onRefreshing();
					mOnRefreshListener.onRefresh(this);
				} else {
					onReset();
				}
				return true;
			}
			return false;
		}
		return mIsBeingDragged;
	}

	/** Starts a drag when the finger has moved past the slop, mostly vertically, off an end that may be pulled. */
	private void startDragIfPulled(MotionEvent event) {
		if (mRefreshing) {
			return;
		}
		// Example with a slop of 16 px: a move 20 px down and 5 px sideways starts a drag, but 20
		// down and 25 sideways does not, and neither does 12 down.
		float dy = event.getY() - mLastMotionY;
		float dx = event.getX() - mInitialMotionX;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		// A move down may only pull the start and a move up only the end, and each needs its ready
		// check to pass.
		if (dy > 0 && mMode.permitsPullFromStart() && isReadyForPullStart()) {
			mCurrentMode = Mode.PULL_FROM_START;
		} else if (dy < 0 && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
			mCurrentMode = Mode.PULL_FROM_END;
		} else {
			return;
		}
		mIsBeingDragged = true;
		mLastMotionY = event.getY();
		if (getParent() != null) {
			// Keeps an ancestor, such as an enclosing scroller, from taking this gesture now that
			// it is a pull.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		(mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout).setVisibility(VISIBLE);
		// The first resize already counts the slop distance, since pullEvent measures from the
		// down position.
		pullEvent();
	}

	/** Sizes the loading view of the pulled end to the pull, and tells whether letting go refreshes. */
	private void pullEvent() {
		float diff = mCurrentMode == Mode.PULL_FROM_START ? mLastMotionY - mInitialMotionY : mInitialMotionY - mLastMotionY;
		// Example: a finger 130 px below the start gives 130 / 2 = 65 px, while moving back above
		// the start gives a negative diff, which is clamped to 0.
		int distance = Math.max(0, Math.round(diff / FRICTION));
		LoadingLayout layout = mCurrentMode == Mode.PULL_FROM_START ? mHeaderLayout : mFooterLayout;
		setLoadingHeight(layout, distance);
		// With a 100 px threshold, 65 px keeps the pull look and 100 px or more shows the release
		// look; this flag decides what the release does in onTouchEvent.
		mReleaseToRefresh = distance >= mRefreshDistance;
		if (mReleaseToRefresh) {
			layout.releaseToRefresh();
		} else {
			layout.pullToRefresh();
		}
	}
}
