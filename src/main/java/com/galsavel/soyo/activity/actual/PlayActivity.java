/*
 * Opens a live video stream for the node, channel and stream given in the intent. onCreate starts
 * a worker thread that logs in and starts real play through the JNI interface, then posts the
 * outcome to handleMessage on the main thread. On success, the login id, video handle and device
 * info go into static fields of SoyoApplication, which other code shares. closeVideo stops play,
 * logs out and clears those fields. It runs from onDestroy, or at once if the page is already
 * finishing when the result arrives.
 */
package com.galsavel.soyo.activity.actual;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.huamaitel.api.HMDefines;
import com.huamaitel.api.HMJniInterface;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.VideoView;

/**
 * 实时视频页面
 * 
 * intent 携带 nodeId（设备节点）, channel（通道）, video_stream（码流）.
 * 登录设备并打开实时视频，句柄保存在 SoyoApplication；关闭时停止视频并登出设备.
 */
@SuppressLint("HandlerLeak")
public class PlayActivity extends BaseActivity implements Handler.Callback {
	private final static int EVENT_PLAY_SUCCESS = 0x0064;
	private final static int EVENT_PLAY_FAIL = 0x0065;
	private VideoView videoView;
	private Handler handler;
	private int nodeId;
	private int channel;
	private int videoStream;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.play_activity, R.string.actual);
		btnShare.setVisibility(View.GONE);
		gifView.setVisibility(View.VISIBLE);
		videoView = (VideoView) findViewById(R.id.id_play_view);
		// A missing extra reads as 0, as do channel and video stream below.
		nodeId = getIntent().getIntExtra(SoyoApplication.NODE_ID, 0);
		channel = getIntent().getIntExtra(SoyoApplication.CHANNEL, 0);
		videoStream = getIntent().getIntExtra(SoyoApplication.VIDEO_STREAM, 0);
		// The handler binds to the looper of the thread running onCreate, the main thread, so
		// handleMessage runs on the UI thread even though the worker sends the messages.
		handler = new Handler(this);
		// 登录设备、打开视频在线程中进行，结果交给handler
		new Thread() {
			public void run() {
				HMJniInterface jni = SoyoApplication.getJni();
				StringBuilder error = new StringBuilder();
				Message m = new Message();
				int userId = jni.login(nodeId, error);
				if (userId == 0) {
					m.what = EVENT_PLAY_FAIL;
					m.obj = error.toString();
					handler.sendMessage(m);
					return;
				}
				HMDefines.DeviceInfo info = jni.getDeviceInfo(userId);
				int videoHandle = jni.startRealPlay(userId, channel, videoStream, error);
				if (videoHandle == 0) {
					// No success message follows this failure, so the login just made is undone
					// here; closeVideo would never see this userId.
					jni.logout(userId);
					m.what = EVENT_PLAY_FAIL;
					m.obj = error.toString();
					handler.sendMessage(m);
					return;
				}
				m.what = EVENT_PLAY_SUCCESS;
				m.arg1 = userId;
				m.arg2 = videoHandle;
				m.obj = info;
				handler.sendMessage(m);
			}
		}.start();
	}

	@Override
	public boolean handleMessage(Message msg) {
		gifView.setVisibility(View.GONE);
		switch (msg.what) {
		case EVENT_PLAY_SUCCESS:
			SoyoApplication.mUserId = msg.arg1;
			SoyoApplication.mVideoHandle = msg.arg2;
			SoyoApplication.mDeviceInfo = (HMDefines.DeviceInfo) msg.obj;
			// 页面已关闭时，刚打开的视频立即关闭
			if (isFinishing()) {
				// onDestroy may already have run closeVideo before this result arrived, so the
				// handles just stored are released here rather than left open.
				closeVideo();
			} else if (SoyoApplication.mDeviceInfo != null) {
				title.setText(SoyoApplication.mDeviceInfo.name);
			}
			break;
		case EVENT_PLAY_FAIL:
			Util.showToast("视频连接失败 " + msg.obj);
			finish();
			break;
		default:
			break;
		}
		// Returning false lets Handler.handleMessage run as well, which does nothing for this
		// plain Handler.
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		videoView.onResume();
	}

	@Override
	protected void onPause() {
		videoView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeVideo();
	}

	/**
	 * 停止视频，登出设备
	 */
	private void closeVideo() {
		HMJniInterface jni = SoyoApplication.getJni();
		// Each id is checked against 0 and reset to 0, so a second call releases nothing twice;
		// play is stopped before the logout.
		if (0 != SoyoApplication.mVideoHandle) {
			jni.stopRealPlay(SoyoApplication.mVideoHandle);
			SoyoApplication.mVideoHandle = 0;
		}
		if (0 != SoyoApplication.mUserId) {
			jni.logout(SoyoApplication.mUserId);
			SoyoApplication.mUserId = 0;
		}
		SoyoApplication.mDeviceInfo = null;
	}
}
