/*
 * Plain stand-in for Getui's com.igexin.sdk.PushManager, written for this project.
 * No push service: initialize gives this device a client id, generated once and kept in
 * SharedPreferences "getui_push" (key "clientid"); getClientid answers it.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

	private static PushManager instance;

	public static synchronized PushManager getInstance() {
		if (instance == null) {
			instance = new PushManager();
		}
		return instance;
	}

	public void initialize(Context context) {
		getClientid(context);
	}

	/**
	 * Never null here, as the id is made locally; Getui's returns null until the device registers.
	 */
	public synchronized String getClientid(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("getui_push",
				Context.MODE_PRIVATE);
		String clientid = preferences.getString("clientid", null);
		if (clientid == null) {
			clientid = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString("clientid", clientid).commit();
		}
		return clientid;
	}
}
