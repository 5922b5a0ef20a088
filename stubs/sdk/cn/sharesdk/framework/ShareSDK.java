/*
 * Plain stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK, written for this project.
 * The real SDK loads its platform settings here; the stand-in's platforms need none.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

	/**
	 * Does nothing, unlike ShareSDK's initSDK, which sets up the SDK before any platform is used.
	 */
	public static void initSDK(Context context) {
	}

	public static void stopSDK(Context context) {
	}
}
