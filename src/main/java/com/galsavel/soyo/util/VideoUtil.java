/*
 * Shared static state for a video session on the HMJniInterface native layer: the user id, stream
 * handles, device info, channel capacities and two login result codes, with getJni handing out one
 * lazily created interface instance.
 */
package com.galsavel.soyo.util;

import com.huamaitel.api.HMDefines;
import com.huamaitel.api.HMJniInterface;

public class VideoUtil {
	public static final String TAG = "VideoUtil";

	/**
	 * -1 means no user is logged in.
	 */
	public static int mUserId = -1;
	public static int mVideoHandle = 0;
	public static int mAudioHandle = 0;
	public static int mTalkHandle = 0;
	public static int mAlarmHandle = 0;

	public static HMDefines.DeviceInfo mDeviceInfo=null;
	public static HMDefines.ChannelCapacity[] mChannelCapacity = null;


	
	public static final int LOGIN_FAILER = 0x000f;
	public static final int LOGIN_SUCCESS = 0x0010;
	static private HMJniInterface mJni = null;
	
	static public HMJniInterface getJni()
	{
		if (null == mJni) {
			mJni = new HMJniInterface();
		}
		return mJni;
	}
}
