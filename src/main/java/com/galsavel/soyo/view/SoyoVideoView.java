/*
 * Subclass of the platform VideoView that adds no behaviour; its three constructors pass straight
 * to the superclass, so it can be built in code or from a layout.
 */
package com.galsavel.soyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * The audio player's video view; it behaves as the platform VideoView.
 */
public class SoyoVideoView extends VideoView {

	public SoyoVideoView(Context context) {
		super(context);
	}

	public SoyoVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SoyoVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
