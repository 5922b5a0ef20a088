/*
 * Builds StateListDrawable selectors for buttons, with a hover image for the pressed, focused,
 * selected or checked states and a normal image otherwise. The two methods differ only in how Util
 * loads each image: as a bitmap resource or as an XML drawable.
 */
package com.galsavel.soyo.listener;

import android.graphics.drawable.StateListDrawable;

import com.galsavel.soyo.util.Util;

public class SoyoSelector {

	/**
	 * 获得按钮状态
	 * 当使用图片资源定义的样式时
	 */
	public static StateListDrawable getStatusDrawables(int normalId, int hoverId) {
		// StateListDrawable uses the first entry whose states all match, in the order added, so
		// the hover entries must come before the enabled-only entry or they would never be chosen.
		StateListDrawable drawable = new StateListDrawable();
		//按下
		drawable.addState(new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled }, Util.getBitmapDrawable(hoverId));
		//获取焦点
		drawable.addState(new int[] { android.R.attr.state_focused,
						android.R.attr.state_enabled }, Util.getBitmapDrawable(hoverId));
		//选中
		drawable.addState(new int[] {android.R.attr.state_selected, 
					android.R.attr.state_enabled }, Util.getBitmapDrawable(hoverId));
		//被单击后发生改变
		drawable.addState(new int[] { android.R.attr.state_checked, 
					android.R.attr.state_enabled }, Util.getBitmapDrawable(hoverId));
		// Catches enabled views that are in none of the four states above.
		drawable.addState(new int[] { android.R.attr.state_enabled },
						Util.getBitmapDrawable(normalId));
		// An empty state set matches any state, so disabled views also fall back to the normal
		// image.
		drawable.addState(new int[] {}, Util.getBitmapDrawable(normalId));
		return drawable;
	}
	
	/**
	 * 获得按钮状态
	 * 当使用xml定义的样式时
	 */
	public static StateListDrawable getStatusXmlDrawables(int normalId, int hoverId) {
		StateListDrawable drawable = new StateListDrawable();
		//按下
		drawable.addState(new int[] { android.R.attr.state_pressed,
						android.R.attr.state_enabled }, Util.getXmlDrawable(hoverId));
		//获取焦点
		drawable.addState(new int[] { android.R.attr.state_focused,
						android.R.attr.state_enabled }, Util.getXmlDrawable(hoverId));
		//选中
		drawable.addState(new int[] {android.R.attr.state_selected, 
					android.R.attr.state_enabled }, Util.getXmlDrawable(hoverId));
		//被单击后发生改变
		drawable.addState(new int[] { android.R.attr.state_checked, 
					android.R.attr.state_enabled }, Util.getXmlDrawable(hoverId));
		// No empty-set entry follows, so only enabled states have an image here.
		drawable.addState(new int[] { android.R.attr.state_enabled },
						Util.getXmlDrawable(normalId));
		return drawable;
	}
	
}
