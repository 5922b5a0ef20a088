/*
 * Reads screen size and density from the default display through the application context, sorts
 * the density into DpiType buckets, and converts between dp and px.
 */
package com.galsavel.soyo.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.galsavel.soyo.activity.SoyoApplication;

public class DisplayHelper {
	
	public static int getWidth() {
		DisplayMetrics metrics = getMetrics();
		return metrics.widthPixels;
	}

	public static int getHeight() {
		DisplayMetrics metrics = getMetrics();
		return metrics.heightPixels;
	}

	public static float getDensity() {
		DisplayMetrics metrics = getMetrics();
		return metrics.density;
	}

	public static int getDpi() {
		DisplayMetrics metrics = getMetrics();
		return metrics.densityDpi;
	}

	/**
	 * 获取设备的DPI类型
	 */
	public static DpiType getDpiType() {
		// Boundaries are inclusive on the upper side: 160 gives M, 161 gives H, and 480 gives XXH.
		// The branches cover every int, so the result is never null.
		DpiType type = null;
		int dpi = getDpi();
		if (dpi <= 120) {
			type = DpiType.L;
		} else if (dpi > 120 && dpi <= 160) {
			type = DpiType.M;
		} else if (dpi > 160 && dpi <= 240) {
			type = DpiType.H;
		} else if (dpi > 240 && dpi <= 320) {
			type = DpiType.XH;
		} else if (dpi > 320) {
			type = DpiType.XXH;
		}
		return type;
	}

	/**
	 * 屏幕密度的类型
	 *
	 */
	public static enum DpiType {

		/**
		 * index orders the buckets from lowest to highest density; lower and upper give the letter
		 * forms in each case.
		 */
		L(0, "l", "L"), M(1, "m", "M"), H(2, "h", "H"), XH(3, "xh", "XH"), XXH(4, "xxh", "XXH");
		private int index;
		private String lower;
		private String upper;

		private DpiType(int index, String lower, String upper) {
			this.index = index;
			this.lower = lower;
			this.upper = upper;
		}

		public int getIndex() {
			return index;
		}

		public String getLower() {
			return lower;
		}

		public String getUpper() {
			return upper;
		}

	}

	/**
	 * Makes a new DisplayMetrics on each call, so values follow the current display state.
	 */
	private static DisplayMetrics getMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) SoyoApplication.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		d.getMetrics(metrics);
		return metrics;
	}

	// 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	public static int dip2px(float dpValue) {
		final float scale = SoyoApplication.getContext().getResources()
				.getDisplayMetrics().density;
		// Adding 0.5 rounds positive results to the nearest whole number: 3 dp at density 1.5
		// gives 4.5 + 0.5, so 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	// 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	public static int px2dip(float pxValue) {
		final float scale = SoyoApplication.getContext().getResources()
				.getDisplayMetrics().density;
		// For example, 5 px at density 1.5 gives 3.33 + 0.5, which truncates to 3 dp.
		return (int) (pxValue / scale + 0.5f);
	}
}
