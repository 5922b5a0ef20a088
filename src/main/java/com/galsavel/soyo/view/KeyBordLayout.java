/*
 * Remembers the height from the first onSizeChanged call as the source height. It passes every
 * size change, that first one included, to an optional listener. Callers can compare later heights
 * with getSourceHeight.
 */
package com.galsavel.soyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class KeyBordLayout extends RelativeLayout {

	private int sourceHeight;
	private OnSizechangeListener onSizeChangeListener;
	/**
	 * Set once and never cleared, so sourceHeight stays the first height this instance received.
	 */
	private boolean init;

	public interface OnSizechangeListener {
		void sizeChange(int w, int h, int oldw, int oldh);
	}

	public interface onKeyBordChangeListener {
		void onKeyBodyChage(int height);
	}

	public KeyBordLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KeyBordLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeyBordLayout(Context context) {
		super(context);
	}

	/**
	 * 设置监听器
	 * 
	 * @param listener
	 */
	public void setOnSizeChangeListener(OnSizechangeListener listener) {
		this.onSizeChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (!init) {
			sourceHeight = h;
			init = true;
		}
		// The listener runs only after the superclass has handled the change.
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChangeListener != null) {
			onSizeChangeListener.sizeChange(w, h, oldw, oldh);
		}
	}

	public int getSourceHeight() {
		return sourceHeight;
	}

}
