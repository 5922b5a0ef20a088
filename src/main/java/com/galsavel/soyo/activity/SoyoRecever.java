/*
 * Reacts to package broadcasts about this app only: a removal clears the notice id and the saved
 * login user, and a replacement copies the AutoUpadte value stored as local_back into local.
 */
package com.galsavel.soyo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.util.AutoUpadte;
import com.galsavel.soyo.util.Util;

/**
 * 系统广播接受
 */
public class SoyoRecever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// only broadcasts about this app's own package
		if (!context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
			// For package broadcasts the data is a package URI whose scheme-specific part is the
			// package name, so broadcasts about other packages stop here.
			return;
		}
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			// 删除最大id
			context.getSharedPreferences(NoticeListActivity.class.getName(),
					Context.MODE_PRIVATE).edit().remove("maxNoticId").commit();

			Util.removeLoginUser();
		}

		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			SharedPreferences sh = context.getSharedPreferences(
					AutoUpadte.class.getName(), Context.MODE_PRIVATE);
			// An empty string is copied when local_back was never written.
			String newLocal=sh.getString("local_back", "");
			sh.edit().putString("local",newLocal).commit();
			Log.d("this", newLocal+"in Receiver");
		}
	}

}
