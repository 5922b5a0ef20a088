/*
 * Wraps the system WifiManager to switch Wi-Fi on or off and read connection details. Connection
 * info is captured in the constructor and refreshed only by getWifiInfo. The IP, gateway and mask
 * getters read fresh DHCP data on each call.
 */
package com.galsavel.third.huamai;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

public class WifiAdmin {
	// 定义WifiManager对象
	private WifiManager mWifiManager = null;
	// 定义WifiInfo对象
	private WifiInfo mWifiInfo = null;

	// 构造器
	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		getWifiInfo();
	}

	// 获取wifi连接信息
	public void getWifiInfo() {
		// Later calls that use mWifiInfo see only this snapshot until this method runs again.
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	// 打开wifi
	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	// 关闭wifi
	public void CloseWifi() {
		if (mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(false);
		}
	}

	// 得到本机的IP地址
	public String GetIPAddress() {
		// formatIpAddress turns the packed int into dotted-quad text.
		return Formatter
				.formatIpAddress(mWifiManager.getDhcpInfo().ipAddress);
	}

	// 得到网关
	public String GetGateway() {
		return Formatter.formatIpAddress(mWifiManager.getDhcpInfo()
				.gateway);
	}

	// 得到子网掩码
	public String GetMask() {
		return Formatter.formatIpAddress(mWifiManager.getDhcpInfo()
				.netmask);
	}


	// 得到MAC地址
	public String GetMacAddress() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
	}

	// 得到接入点的SSID，去掉两端的引号
	public String GetSSID() {
		// When the SSID starts with a quote, drops its first and last characters, so the quoted
		// name "home" becomes home. A missing snapshot yields the text NULL.
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.getSSID()
				.startsWith("\"") ? mWifiInfo.getSSID().substring(1,
				mWifiInfo.getSSID().length() - 1) : mWifiInfo.getSSID();
	}
	
	// 得到连接的ID
	public int GetNetworkId() {
		return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
	}

	// 得到WifiInfo的所有信息包
	public String GetWifiInfo() {
		return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
	}


}
