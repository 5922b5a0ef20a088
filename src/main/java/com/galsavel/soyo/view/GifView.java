/*
 * Image view that sets the loading_imp drawable as soon as it is built.
 */
package com.galsavel.soyo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galsavel.soyo.R;

/**
 * The loading mark of the base layout: shows the loading_imp image.
 */
public class GifView extends ImageView {

	/**
	 * Only this constructor exists, so an AttributeSet must be given, as layout inflation does.
	 */
	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.loading_imp);
	}

}
