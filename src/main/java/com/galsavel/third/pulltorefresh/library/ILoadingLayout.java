/*
 * Setter contract for a pull-to-refresh loading indicator: its pull, release, refreshing and
 * last-updated labels, its drawable and its text typeface.
 */
package com.galsavel.third.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public interface ILoadingLayout {

	void setLastUpdatedLabel(CharSequence label);

	void setLoadingDrawable(Drawable drawable);

	void setPullLabel(CharSequence pullLabel);

	void setRefreshingLabel(CharSequence refreshingLabel);

	void setReleaseLabel(CharSequence releaseLabel);
	/**
	 * 设置字体类型
	 * @param typeface
	 */
	void setTextTypeface(Typeface typeface);
}
