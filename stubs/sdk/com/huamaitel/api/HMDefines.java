/*
 * Plain stand-in for the Huamai video SDK's com.huamaitel.api.HMDefines, written for this project.
 * Only the structures the app uses.
 */
package com.huamaitel.api;

public class HMDefines {

	/** 平台服务器登录信息 */
	public static class LoginServerInfo {
		public String ip;
		public int port;
		public String user;
		public String password;
		public String model;
		public String version;
	}

	/** 平台用户信息 */
	public static class UserInfo {
		/** 非0表示使用转发服务 */
		public int useTransferService;
	}

	/** 通道信息 */
	public static class ChannelInfo {
		/** 通道在设备上的序号 */
		public int index;
	}

	/** 设备信息 */
	public static class DeviceInfo {
		public String name;
		public int channelCount;
	}

	/** 通道能力集 */
	public static class ChannelCapacity {
	}
}
