/*
 * Plain stand-in for ShareSDK's cn.sharesdk.framework.Platform, written for this project.
 * showUser signs in with this device's local id for the platform (kept in PlatformDb) and
 * reports it to the listener on the main thread; removeAccount forgets the sign-in.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

	public static final int ACTION_USER_INFOR = 8;

	private final PlatformDb db;
	private PlatformActionListener listener;

	public Platform(Context context) {
		db = new PlatformDb(context, getName());
	}

	public abstract String getName();

	public PlatformDb getDb() {
		return db;
	}

	public boolean isValid() {
		return db.isValid();
	}

	public void removeAccount() {
		db.removeAccount();
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	/** 本地登录，与是否使用SSO无关 */
	public void SSOSetting(boolean disable) {
	}

	/** 授权并获取用户信息，结果在主线程回调 ACTION_USER_INFOR */
	public void showUser(String account) {
		// The account argument goes unused here, whereas ShareSDK's showUser uses it to name whose
		// profile to fetch, with null meaning the signed-in user.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				db.authorize();
				if (listener != null) {
					HashMap<String, Object> res = new HashMap<String, Object>();
					res.put("id", db.getUserId());
					res.put("nickname", db.getUserName());
					listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}
}
