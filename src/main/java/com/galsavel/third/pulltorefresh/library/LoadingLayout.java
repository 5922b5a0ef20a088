/*
 * Builds the pull-to-refresh indicator in code: a horizontal row of progress wheel, icon, and a
 * vertical pair of label and last-updated line. A state of pull, release or refreshing picks the
 * label and decides whether the wheel or the icon shows. Every label or drawable setter re-applies
 * the current state, so the change is visible at once. The caller drives the states through the
 * package-private pullToRefresh, releaseToRefresh and refreshing.
 */
package com.galsavel.third.pulltorefresh.library;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The indicator at one end of a {@link PullToRefreshBase}, built in code: an icon (while pulling) or
 * a progress wheel (while refreshing) beside a label and an optional last-updated line.
 */
public class LoadingLayout extends LinearLayout implements ILoadingLayout {

	/**
	 * States only select label text and visibility; there is no transition check, so calls in any
	 * order are accepted.
	 */
	private static final int STATE_PULL = 0;
	private static final int STATE_RELEASE = 1;
	private static final int STATE_REFRESHING = 2;

	private final ProgressBar mProgress;
	private final ImageView mImage;
	private final TextView mLabel;
	private final TextView mSubLabel;

	private CharSequence mPullLabel;
	private CharSequence mReleaseLabel;
	private CharSequence mRefreshingLabel;
	private int mState = STATE_PULL;

	public LoadingLayout(Context context, PullToRefreshBase.Mode mode) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		// Padding of 10 dp in pixels: at density 1.5 this is round(15.0) = 15 px, at 2.0 it is 20
		// px. The same value is the left margin before the texts.
		int pad = Math.round(10 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);

		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setIndeterminate(true);
		addView(mProgress, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mImage = new ImageView(context);
		addView(mImage, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		mLabel = new TextView(context);
		texts.addView(mLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		mSubLabel = new TextView(context);
		// Hidden until setLastUpdatedLabel gives non-empty text.
		mSubLabel.setVisibility(GONE);
		texts.addView(mSubLabel, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.leftMargin = pad;
		addView(texts, lp);

		// Only PULL_FROM_END gets the pull-up text; every other mode, null included, gets the
		// pull-down text.
		mPullLabel = mode == PullToRefreshBase.Mode.PULL_FROM_END ? "上拉加载" : "下拉刷新";
		mReleaseLabel = "松开刷新";
		mRefreshingLabel = "正在加载...";
		// Sets the first label and visibilities; without it the label would stay empty until the
		// first state change.
		pullToRefresh();
	}

	/** The user is pulling, not yet far enough. */
	void pullToRefresh() {
		setState(STATE_PULL);
	}

	/** The user has pulled far enough: letting go refreshes. */
	void releaseToRefresh() {
		setState(STATE_RELEASE);
	}

	/** Refreshing: the progress wheel and the refreshing label. */
	void refreshing() {
		setState(STATE_REFRESHING);
	}

	private void setState(int state) {
		mState = state;
		mLabel.setText(state == STATE_PULL ? mPullLabel : state == STATE_RELEASE ? mReleaseLabel : mRefreshingLabel);
		boolean refreshing = state == STATE_REFRESHING;
		mProgress.setVisibility(refreshing ? VISIBLE : GONE);
		// The icon shows only when a drawable is set and the state is not refreshing, so with no
		// drawable nothing stands beside the label in pull and release.
		mImage.setVisibility(!refreshing && mImage.getDrawable() != null ? VISIBLE : GONE);
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		mSubLabel.setText(label);
		// null and empty both hide the line.
		mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		mImage.setImageDrawable(drawable);
		// Re-running the current state shows or hides the icon for the new drawable.
		setState(mState);
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		setState(mState);
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		setState(mState);
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		setState(mState);
	}

	@Override
	public void setTextTypeface(Typeface typeface) {
		mLabel.setTypeface(typeface);
		mSubLabel.setTypeface(typeface);
	}
}
