/*
 * Draws straight border lines over an EditText's own rendering. The color, stroke width and choice
 * of sides are read once, in the constructor, from the BoderTextView styleable. onDraw lets the
 * superclass paint first, then picks a set of lines by the showDirect value and strokes them with
 * one shared Paint. Codes 1 to 11 select one, two or three sides; any other value, including the
 * default 0, draws all four.
 */
package com.galsavel.soyo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

import com.galsavel.soyo.R;

public class BoderEditText extends EditText {
	/**
	 * Codes matched against the showDirect attribute in onDraw's switch.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int TOP = 3;
	public static final int BOTTOM = 4;
	public static final int LEFTTOP = 5;
	public static final int RIGHTTOP = 6;
	public static final int LEFTBOTTOM = 7;
	public static final int RIGHTBOTTOM = 8;
	public static final int TOPBOTTOM = 9;
	public static final int LEFTRIGHT = 10;
	public static final int LEFTRIGHTBOTTOM = 11;

	private int boderColor;
	private int boderDirect;
	private int boderWidth;
	/**
	 * Built once in the constructor; no shown method changes its color or width afterwards.
	 */
	private Paint paint;

	public BoderEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.BoderTextView);
		// With the default transparent color the lines are still drawn but stay invisible.
		boderColor = array.getColor(R.styleable.BoderTextView_boderColor, Color.TRANSPARENT);
		// Pixel width, defaulting to 1 when the attribute is absent.
		boderWidth = array.getDimensionPixelOffset(R.styleable.BoderTextView_boderWidth, 1);
		boderDirect = array.getInt(R.styleable.BoderTextView_showDirect, 0);
		paint = new Paint();
		paint.setColor(boderColor);
		paint.setStrokeWidth(boderWidth);
		array.recycle();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Calling super first puts the border on top of the text and background.
		super.onDraw(canvas);
		int width = getWidth();
		int hight = getHeight();
		// Half the stroke width, so a line centered at this offset lies wholly inside the view:
		// with boderWidth 4, centerPoint is 2 and the stroke spans 0 to 4.
		float centerPoint = boderWidth / 2.0f;
		switch (boderDirect) {
		case LEFT:
			canvas.drawLine(centerPoint, 0.0f, centerPoint, hight, paint);
			break;
		case RIGHT:
			// With width 100 and boderWidth 2 this line sits at x = 99 and covers pixels 98 to
			// 100.
			canvas.drawLine(width - centerPoint, 0.0f, width - centerPoint,
					hight, paint);
			break;
		case TOP:
			canvas.drawLine(0.0f, centerPoint, width, centerPoint, paint);
			break;
		case BOTTOM:
			canvas.drawLine(0.0f, hight - centerPoint, width, hight
					- centerPoint, paint);
			break;
		case LEFTTOP:
			// The vertical line starts at centerPoint, not 0, so it meets the top line at the
			// corner.
			canvas.drawLine(centerPoint, centerPoint, centerPoint, hight, paint);
			canvas.drawLine(0, centerPoint, width, centerPoint, paint);
			break;
		case RIGHTTOP:
			canvas.drawLine(0, centerPoint, width, centerPoint, paint);
			canvas.drawLine(width - centerPoint, centerPoint, width
					- centerPoint, hight, paint);
			break;
		case LEFTBOTTOM:
			canvas.drawLine(centerPoint, centerPoint, centerPoint, hight
					- centerPoint, paint);
			canvas.drawLine(centerPoint, hight - centerPoint, width, hight
					- centerPoint, paint);
			break;
		case RIGHTBOTTOM:
			canvas.drawLine(width - centerPoint, 0.0f, width - centerPoint,
					hight, paint);
			canvas.drawLine(0, hight - centerPoint, width - centerPoint, hight
					- centerPoint, paint);
			break;
		case TOPBOTTOM:
			canvas.drawLine(0.0f, centerPoint, width, centerPoint, paint);
			canvas.drawLine(0, hight - centerPoint, width, hight - centerPoint,
					paint);
			break;
		case LEFTRIGHT:
			canvas.drawLine(centerPoint, 0, centerPoint, hight, paint);
			canvas.drawLine(width - centerPoint, 0, width - centerPoint, hight,
					paint);
			break;
		case LEFTRIGHTBOTTOM:

			canvas.drawLine(centerPoint, 0, centerPoint, hight - centerPoint,
					paint);
			canvas.drawLine(width - centerPoint, 0, width - centerPoint, hight
					- centerPoint, paint);
			canvas.drawLine(0, hight - centerPoint, width, hight - centerPoint,
					paint);
			break;
		// Reached for 0 and for any unrecognized code, drawing the full box.
		default:
			canvas.drawLine(0.0f, centerPoint, width, centerPoint, paint);
			canvas.drawLine(centerPoint, centerPoint, centerPoint, hight
					- centerPoint, paint);
			canvas.drawLine(width - centerPoint, centerPoint, width
					- centerPoint, hight - centerPoint, paint);
			canvas.drawLine(0.0f, hight - centerPoint, width, hight
					- centerPoint, paint);
			break;
		}
	}

}
