/*
 * Plain stand-in for ShareSDK's cn.sharesdk.framework.utils.UIHandler, written for this project.
 * Posts the message to the main looper and hands it to the callback there.
 */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

	public static boolean sendMessage(Message msg, final Handler.Callback callback) {
		final Message m = Message.obtain(msg);
		return new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				callback.handleMessage(m);
			}
		});
	}

	public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
		Message msg = new Message();
		msg.what = what;
		return sendMessage(msg, callback);
	}
}
