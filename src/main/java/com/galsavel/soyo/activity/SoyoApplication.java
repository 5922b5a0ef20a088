/*
 * Holds process-wide state: the application Context, a list of open activities, a lazily built
 * HMJniInterface, and static handles and IDs shared by other classes. Android runs onCreate before
 * any activity, so the list and Context are set up first. It then clears the cached login user
 * and, when no city code has been saved yet, tries to read the device location and hands the
 * coordinates to Util.initCity.
 */
package com.galsavel.soyo.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.huamaitel.api.HMDefines;
import com.huamaitel.api.HMJniInterface;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.util.FileHelper;
import com.galsavel.soyo.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局对象
 */
public class SoyoApplication extends Application {

	/**
	 * Activities are added when created and removed when destroyed; exit() finishes each one.
	 */
	private static ArrayList<BaseActivity> activities;

	public static final String TAG = "SoyoApplication";

	public static final String SERVER_ADDR = "www.media.example";//服务器地址WEB地址
	public static final int SERVER_PORT = 80;//服务器端口WEB端口

	public static final String CHANNEL = "channel";// 通道ID
	public static final String VIDEO_STREAM = "video_stream";// 视频流
	public static final String NODE_ID = "nodeId";//当前通道关联节点

	/**
	 * These fields are static, so their values are shared by every class and last as long as the
	 * process.
	 */
	public static int mUserId = 0;
	public static int mVideoHandle = 0;
	public static int mAudioHandle = 0;
	public static int mTalkHandle = 0;
	public static int mAlarmHandle = 0;
	public static int mRecordHandle = 0;
	public static byte[] mCapputureHandle = null;
	public static int mLanSearchHandle = 0;
	public static HMDefines.DeviceInfo mDeviceInfo = null;//用于监控
	public static HMDefines.ChannelCapacity[] mChannelCapacity = null;//能力集

	public static int serverId=0;//服务器ID
	public static int treeId=0;//树ID
	public static int userId=0;//用户ID
	public static int curNodeChannel = 0; //当前节点通道数量
	public static int curNodeHandle = 0;//当前节点句柄
	public static HMDefines.DeviceInfo deviceInfo=null;//设备信息，里面包含设备名称等
	public static List<Integer> rootList;

	/**
	 * Built on the first getJni() call and reused afterwards.
	 */
	private static HMJniInterface jni = null;
	private static Context context;

	public static String mCapturePath = "";
	public static String mLoginServerError = "";
	public static boolean mIsUserLogin = true;//记录是否开始接入服务器
	
	public String mRecordPath = "";

	public void onCreate() {
		super.onCreate();
		
		rootList = new ArrayList<Integer>();
		// Stored so getContext() can return the application context to code that has no Activity
		// at hand.
		context = getApplicationContext();
		// 初始化文件
		FileHelper.init();
		// 初始化Activity缓存
		activities = new ArrayList<BaseActivity>();
		// 取出上次登录用户
		User user = Util.getLoginUser();
		
		// 清除缓存的登录用户
		if (user != null && user.getAccount() != null && user.getId() != 0)
			Util.user = null;
		
		// 第一次进入发现定位
		SharedPreferences preferences = context.getSharedPreferences(
				LoginActivity.class.getName(), MODE_PRIVATE);
		// 获取城市ID
		String initCity = preferences.getString("defaultcityid", "0");
		// "0" is the default when no city code was ever saved; SetActivity writes codes from "1"
		// upward, so the location lookup runs only until a city has been chosen.
		if (initCity.equals("0")) {
			// 定位
			final LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// With GPS enabled only the last known GPS fix is read; no updates are requested in
			// this branch.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Location location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location == null) {

				} else {
					double lat = location.getLatitude();
					double lng = location.getLongitude();
				}
			} else {

				// 定义监听
				LocationListener locationListener = new LocationListener() {
					// 位置发生改变的时候调用
					@Override
					public void onLocationChanged(Location location) {
						// The listener unregisters itself on its first update, making the request
						// one-shot.
						locationManager.removeUpdates(this);
					}

					// 当状态改变的时候调用
					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {

					}

					// 当位置提供者可用时调用
					@Override
					public void onProviderEnabled(String provider) {

					}

					// 当位置提供者不可用时调用
					@Override
					public void onProviderDisabled(String provider) {

					}
				};
				// 设置监听
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 1000, 0,
						locationListener);
				// 获取位置
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// Without a cached network fix nothing more happens here; the registered listener
				// receives the next update.
				if (location == null) {

				} else {
					final double lat = location.getLatitude();// 纬度
					final double lng = location.getLongitude();// 经度
					// Util.initCity runs on a separate thread with the cached coordinates.
					Thread initCity_th = new Thread(new Runnable() {

						@Override
						public void run() {
							Util.initCity(lat, lng);
						}
					});
					initCity_th.start();
				}

			}
		}
	}

	public static HMJniInterface getJni() {
		// The first caller builds the instance and every later call returns that same one.
		if (jni == null) {
			// 初始化JNI基础类
			jni = new HMJniInterface();
		}

		return jni;
	}

	public static Context getContext() {
		return context;
	}

	// 将activity放入容器中
	public static void putActivity(BaseActivity activity) {
		// activities is created only in onCreate, so activities can register once the application
		// exists.
		activities.add(activity);
	}

	// 将activity移出容器
	public static void removeActivity(BaseActivity activity) {
		activities.remove(activity);
	}

	// 结束所有活动
	public static void exit() {
		// Each registered activity is finished here; removal from the list is left to
		// removeActivity.
		for (BaseActivity activity : activities) {
			activity.finish();
		}
	}

}
