/*
 * Fixed app ID and secret strings kept as compile-time constants, which are inlined into any class
 * that reads them.
 */
package com.galsavel.third.baidu;

public class BaiduConfig {

	public final static String WX_APPID = "YOUR_WX_APPID";
	public final static String BAIDU_APPID = "YOUR_BAIDU_APPID";
	public final static String BAIDU_SECRET = "YOUR_BAIDU_SECRET";

}
