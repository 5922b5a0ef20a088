/*
 * Plain stand-in for ShareSDK's cn.sharesdk.framework.PlatformDb, written for this project.
 * Keeps one platform's sign-in in SharedPreferences named "sharesdk_<platform name>":
 * "identity" is the local user id of this device on that platform, generated once and kept;
 * "userId" / "userName" are present only while the platform is authorized.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PlatformDb {

	private final SharedPreferences preferences;
	private final String platformName;

	public PlatformDb(Context context, String platformName) {
		this.platformName = platformName;
		preferences = context.getSharedPreferences("sharesdk_" + platformName,
				Context.MODE_PRIVATE);
	}

	/** 已授权时的用户ID，未授权为null */
	public String getUserId() {
		return preferences.getString("userId", null);
	}

	public String getUserName() {
		return preferences.getString("userName", null);
	}

	/** 取消授权 */
	public void removeAccount() {
		preferences.edit().remove("userId").remove("userName").commit();
	}

	boolean isValid() {
		return getUserId() != null;
	}

	/** 授权：用本机在该平台的ID登录 */
	void authorize() {
		// No sign-in takes place: the user id is a random id made once per device and platform and
		// reused, whereas ShareSDK gets it from the platform's own authorization.
		String identity = preferences.getString("identity", null);
		if (identity == null) {
			identity = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("identity", identity).commit();
		}
		preferences.edit().putString("userId", identity)
				.putString("userName", platformName + "_" + identity.substring(0, 6))
				.commit();
	}
}
