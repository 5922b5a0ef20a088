/*
 * Shows and edits account settings: the stored user's login state, the chosen city, and the QZone
 * and SinaWeibo bindings made through ShareSDK. onCreate sizes the rows and wires the clicks, then
 * setContent fills the labels from Util.getLoginUser() and from each platform's stored
 * credentials; onResume repeats this so changes made on the login or register screens appear on
 * return. Dialog choices, platform callbacks and a background bind request all end as Messages in
 * handleMessage, which redraws labels on demand. handler must be created before setContent
 * installs the click listeners that post to it.
 */
package com.galsavel.soyo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;

import java.util.HashMap;

/**
 * 设置类
 */
public class SetActivity extends BaseActivity implements
		PlatformActionListener, Handler.Callback {

	/**
	 * 界面显示
	 */
	private RelativeLayout accountLayout,phoneLayout, emailLayout, cityLayout,
			tencentLayout, sinalLayout, clearLayout, modifyLayout;
	private ImageView accountRight, mobileRight, emailRight, cityRight,
			modifyRight, txRight, sinaRight;
	private Button exit;
	private TextView account, mobile, email, city, txWb, sinaWb;
	private User user;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		// 设置显示的布局文件
		addView(R.layout.activity_set, R.string.seting);
		footLayout.setVisibility(View.VISIBLE);
		btnSetting.setBackgroundDrawable(Util.getBitmapDrawable(
				R.drawable.set_1));
		// Clearing the listener makes the settings button in the footer do nothing while this
		// screen is showing.
		btnSetting.setOnClickListener(null);
		btnShare.setVisibility(View.GONE);

		/**
		 * 右箭头
		 */
		accountRight = (ImageView) this.findViewById(R.id.accountRight);
		accountRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		mobileRight = (ImageView) this.findViewById(R.id.phoneRight);
		mobileRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		emailRight = (ImageView) this.findViewById(R.id.emailRight);
		emailRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		cityRight = (ImageView) this.findViewById(R.id.cityRight);
		cityRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		modifyRight = (ImageView) this.findViewById(R.id.modifyPwdRight);
		modifyRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		txRight = (ImageView) this.findViewById(R.id.tencetRight);
		txRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		sinaRight = (ImageView) this.findViewById(R.id.sinaRight);
		sinaRight.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
		/**
		 * 获取每个选项的高度
		 */
		int height = Util.getBitMapWidthAndHeight(R.drawable.btn_exit)[1];
		/**
		 * 初始化按钮 退出/登陆
		 */
		exit = (Button) this.findViewById(R.id.exit);
		// The exit/login button takes the btn_exit bitmap height (second entry of the returned
		// width/height pair), and the same height sets every row below so they all match.
		exit.setHeight(height);
		exit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a stored user this acts as logout: the user and the saved maxNoticId in
				// NoticeListActivity's preferences are cleared before the login screen opens;
				// without one it only opens the login screen.
				if (user != null) {
					// 清空本地登录用户
					Util.removeLoginUser();
					// 清空登录保存的最大id
					getSharedPreferences(NoticeListActivity.class.getName(),
							MODE_PRIVATE).edit().remove("maxNoticId").commit();
					// 跳转到登录界面
					Intent intent = new Intent(currentActivity,
							LoginActivity.class);
					startActivity(intent);
				} else {
					// 跳转到登录界面
					Intent intent = new Intent(currentActivity,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});

		/**
		 * 初始化每行的高度
		 */
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
		// One LayoutParams object is shared by all eight rows, so changing p later would change
		// each of them.
		accountLayout = (RelativeLayout) this.findViewById(R.id.accountLayout);
		accountLayout.setLayoutParams(p);
		phoneLayout = (RelativeLayout) this.findViewById(R.id.phoneLayout);
		phoneLayout.setLayoutParams(p);
		emailLayout = (RelativeLayout) this.findViewById(R.id.emailLayout);
		emailLayout.setLayoutParams(p);
		cityLayout = (RelativeLayout) this.findViewById(R.id.cityLayout);
		cityLayout.setLayoutParams(p);
		// Only the city row is routed to this activity's onClick; the other rows get no listener
		// here.
		cityLayout.setOnClickListener(this);
		modifyLayout = (RelativeLayout) this.findViewById(R.id.modifyLayout);
		modifyLayout.setLayoutParams(p);
		tencentLayout = (RelativeLayout) this.findViewById(R.id.tencentLayout);
		tencentLayout.setLayoutParams(p);
		sinalLayout = (RelativeLayout) this.findViewById(R.id.sinaLayout);
		sinalLayout.setLayoutParams(p);
		clearLayout = (RelativeLayout) this.findViewById(R.id.clearLayout);
		clearLayout.setLayoutParams(p);

		/**
		 * 初始化TextView
		 */
		user = Util.getLoginUser();
		// user is loaded before setContent reads it, and onResume reloads it.
		account = (TextView) this.findViewById(R.id.account);
		mobile = (TextView) this.findViewById(R.id.phone);
		email = (TextView) this.findViewById(R.id.email);
		email.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 绑定转网页进行
				Util.showToast("请登录www.portal.example绑定");
			}
		});
		city = (TextView) this.findViewById(R.id.city);
		// selectCity starts from the stored city code; codes 1 and 2 name the two known cities,
		// and any other value leaves the label as laid out.
		selectCity = Util.getCity();
		if(Util.getCity() == 1){
			city.setText("达州市");
			city.setTextAppearance(this, R.style.bingTextStyle);
		}else if(Util.getCity() == 2){
			city.setText("宜宾市");
			city.setTextAppearance(this, R.style.bingTextStyle);
		}
		
		txWb = (TextView) this.findViewById(R.id.tencet);
		sinaWb = (TextView) this.findViewById(R.id.sina);
		// Both handler messages and UIHandler messages sent with this activity as callback arrive
		// in handleMessage below.
		handler = new Handler(this);
		// 设置控件显示内容
		setContent();
	}
	/**
	 * Zero-based index of the last row picked in the city dialog.
	 */
	int selectCity = 0;
	/**
	 * Preselected dialog row, one less than the stored city code: code 2 gives row 1, and code 0
	 * gives -1, which AlertDialog treats as no row checked.
	 */
	int alertCityId = 0;
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// 选择城市
		case R.id.cityLayout:
			final CharSequence[] item = { "达州市", "宜宾市"};
			
			alertCityId = Util.getCity()-1;
			new AlertDialog.Builder(this)
			.setTitle("选择您所在区域")
			.setSingleChoiceItems(item, alertCityId,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// The zero-based row goes out as message 150; handleMessage adds one
							// before saving, so picking the second row (which = 1) stores "2".
							selectCity = which;
							Message m = new Message();
							// 定义消息
							m.what = 150;
							m.obj = selectCity;
							// 设置消息
							handler.sendMessage(m);
							dialog.dismiss();
						}
					}).show();
			
			break;

		default:
			break;
		}
	}

	/**
	 * 设置控件添加内容的具体操作
	 */
	private void setContent() {
		// 根据用户是否登录 设置相应显示
		if (user != null) {
			// Each field is written only when non-empty; an empty field keeps the text and style
			// the label already had.
			if (JStringUtils.isNotEmpty(user.getAccount())) {
				account.setText(user.getAccount());
				account.setTextAppearance(this, R.style.bingTextStyle);
			}
			if (JStringUtils.isNotEmpty(user.getPhone())) {
				mobile.setText(user.getPhone());
				mobile.setTextAppearance(this, R.style.bingTextStyle);
			}
			if (JStringUtils.isNotEmpty(user.getEmail())) {
				email.setText(user.getEmail());
				email.setTextAppearance(this, R.style.bingTextStyle);
			}
			// The button background marks the mode: exit artwork when logged in, login artwork
			// otherwise, each with a pressed state from SoyoSelector.
			exit.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
					R.drawable.btn_exit, R.drawable.btn_exit_1));
		} else {
			account.setText("未绑定");
			account.setTextAppearance(this, R.style.unbingTextStyle);
			mobile.setText("未绑定");
			mobile.setTextAppearance(this, R.style.unbingTextStyle);
			email.setText("未绑定");
			email.setTextAppearance(this, R.style.unbingTextStyle);
			exit.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
					R.drawable.btn_setlogin, R.drawable.btn_setlogin_1));
		}
		// 设置QQ空间绑定关系显示
		final QZone qz = new QZone(this);
		// A platform counts as bound only when its stored credentials are valid and carry a user
		// id; the label then shows the bound user name and becomes a tap-to-unbind control.
		if (qz.isValid() && qz.getDb().getUserId() != null) {
			txWb.setText("已授权" + qz.getDb().getUserName() + "  点击取消绑定");
			txWb.setTextAppearance(this, R.style.bingTextStyle);
			txWb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// After removing the account, message 10 makes handleMessage re-check this
					// platform and redraw its label.
					qz.removeAccount();
					Message m = new Message();
					// 定义消息
					m.what = 10;
					m.obj = qz.getName();
					// 设置消息
					handler.sendMessage(m);
				}
			});
		} else {
			txWb.setText("未绑定");
			txWb.setTextAppearance(this, R.style.unbingTextStyle);
		}
		// 设置新浪微博绑定关系显示
		final SinaWeibo sina = new SinaWeibo(this);
		// Same rule as the QZone label above, applied to SinaWeibo.
		if (sina.isValid() && sina.getDb().getUserId() != null) {
			sinaWb.setText("已授权" + sina.getDb().getUserName() + "  点击取消绑定");
			sinaWb.setTextAppearance(this, R.style.bingTextStyle);
			sinaWb.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sina.removeAccount();
					Message m = new Message();
					// 定义消息
					m.what = 10;
					m.obj = sina.getName();
					// 设置消息
					handler.sendMessage(m);
				}
			});
		} else {
			sinaWb.setText("未绑定");
			sinaWb.setTextAppearance(this, R.style.unbingTextStyle);
		}

	}

	protected void onResume() {
		super.onResume();
		// Reloading user here makes a login or logout done on another screen show when this one
		// returns to the foreground.
		user = Util.getLoginUser();
		setContent();
	}

	/**
	 * 清除缓存
	 * 
	 * @param v
	 *            当前点击的View
	 */
	public void clearCache(View v) {
		Util.clearCache(this);
		Util.showToast(getString(R.string.clearcache_success));
	}

	/**
	 * 修改用户信息
	 * 
	 * @param v
	 *            当前点击的View
	 */
	public void modifyInfo(View v) {
		if (user != null) {
			// The launching Intent is reused with its class swapped, so any extras it already
			// carried go along; modifyFlag true is added for the register screen.
			Intent intent = getIntent();
			intent.setClass(currentActivity, RegisterActivity.class);
			intent.putExtra("modifyFlag", true);
			startActivity(intent);
		} else {
			Intent intent = getIntent();
			intent.setClass(currentActivity, LoginActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 新浪微博授权
	 */
	public void sinaAuth(View v) {
		SinaWeibo sina = new SinaWeibo(this);
		User user = Util.getLoginUser();
		// Authorisation is offered only to a logged-in user; otherwise the tap does nothing.
		if (user != null) {
			authorize(sina);
		}

	}

	/**
	 * QQ空间授权
	 */
	public void tencentAuth(View v) {
		QZone qz = new QZone(this);
		User user = Util.getLoginUser();
		// Same login requirement as sinaAuth.
		if (user != null) {
			authorize(qz);
		}

	}

	// 取消授权
	private void logoutBanding(Platform plat) {
		// Stored credentials are removed only when they are valid and hold a non-empty user id.
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				plat.removeAccount();
			}
		}
	}

	// 授权
	private void authorize(Platform plat) {
		// A platform that already holds a valid user id skips the remote flow: MSG_USERID_FOUND is
		// posted (handleMessage has no case for it) and login posts MSG_LOGIN.
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				login(plat.getName(), userId, null);
				return;
			}
		}
		// Otherwise this activity becomes the listener and showUser(null) starts authorisation
		// plus a user-info request, whose outcome arrives in onComplete, onCancel or onError with
		// ACTION_USER_INFOR.
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	private void login(String plat, String userId,
			HashMap<String, Object> userInfo) {
		// Posts MSG_LOGIN with the platform name to handleMessage through UIHandler, which shows
		// the success toast.
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		// Only ACTION_USER_INFOR is handled; callbacks for any other action are ignored.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}

	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		// On success the binding is reported to the server: the form carries mid (the logged-in
		// user's id) plus tenid or sinaid, sent to the URL for that platform.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("mid", String.valueOf(Util.getLoginUser().getId()));
			String setUrl = null;
			String pName = null;
			if (platform.getName().equals(QZone.NAME)) {
				map.put("tenid", platform.getDb().getUserId());
				setUrl = Util.getUrl(R.string.url_settencentid);
				pName = QZone.NAME;

			} else if (platform.getName().equals(SinaWeibo.NAME)) {
				map.put("sinaid", platform.getDb().getUserId());
				setUrl = Util.getUrl(R.string.url_setsinaid);
				pName = SinaWeibo.NAME;
			}

			// Final copies are needed because the anonymous Runnable can only capture final
			// locals.
			final String setUrl_f = setUrl;
			final String pName_f = pName;
			// The request runs on its own thread and always ends with one message to handler
			// carrying the platform name: 10 when the server status is 1, and 11 for no network,
			// no URL, no response or any other status.
			Thread setUserId_th = new Thread(new Runnable() {

				@Override
				public void run() {
					Message m = new Message();
					// 设置标志
					m.obj = pName_f;
					// 判断网络
					if (!Util.getNetwork() || setUrl_f == null) {
						// 错误消息
						m.what = 11;
						handler.sendMessage(m);
						return;
					} else {
						ResultVo resultVo = Util.getRemoteInfo(setUrl_f, map);

						if (resultVo == null) {
							// 错误消息
							m.what = 11;
							handler.sendMessage(m);
							return;
						}

						if (resultVo.getStatus() == 1) {
							// 成功消息
							m.what = 10;
							handler.sendMessage(m);
						} else {
							// 错误消息
							m.what = 11;
							handler.sendMessage(m);
						}
					}
				}
			});
			setUserId_th.start();

			// login runs right after the thread starts, so the MSG_LOGIN toast does not wait for
			// the server's answer.
			login(platform.getName(), platform.getDb().getUserId(), res);
		}

	}

	@Override
	public void onError(Platform platform, int action, Throwable error) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}

	}

	/**
	 * Created in onCreate with this activity as its Callback.
	 */
	Handler handler;

	// 定义常量
	private static final int MSG_USERID_FOUND = 1;
	/**
	 * Codes 1 to 5 come from ShareSDK callbacks through UIHandler; 10, 11 and 150 are sent through
	 * handler.
	 */
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	/**
	 * Returns false in every case, so the delivering Handler's own handleMessage also runs after
	 * this one.
	 */
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_AUTH_CANCEL: {
			// 授权取消
			Util.showToast("授权取消");
		}
			break;
		case MSG_AUTH_ERROR: {
			// 授权错误
			Util.showToast("授权错误");
		}
			break;
		case MSG_AUTH_COMPLETE: {
			// 授权成功
			Util.showToast("授权成功");
		}
			break;
		case MSG_LOGIN: {
			// 登陆
			Util.showToast("授权成功");
		}
			break;
		case 10: {
			// 成功信息
			// 判断是哪个平台
			if (msg.obj.toString().equals(QZone.NAME)) {
				final QZone qz = new QZone(this);
				if (qz.isValid() && qz.getDb().getUserId() != null) {
					txWb.setText("已授权" + qz.getDb().getUserName() + "  点击取消绑定");
					txWb.setTextAppearance(this, R.style.bingTextStyle);
					txWb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							qz.removeAccount();
							Message m = new Message();
							// 定义消息
							m.what = 10;
							m.obj = qz.getName();
							// 设置消息
							handler.sendMessage(m);
						}
					});
				} else {
					txWb.setText("未绑定");
					txWb.setTextAppearance(this, R.style.unbingTextStyle);
				}
			}
			if (msg.obj.toString().equals(SinaWeibo.NAME)) {
				// 设置新浪微博绑定关系显示
				final SinaWeibo sina = new SinaWeibo(this);
				if (sina.isValid() && sina.getDb().getUserId() != null) {
					sinaWb.setText("已授权" + sina.getDb().getUserName()
							+ "  点击取消绑定");
					sinaWb.setTextAppearance(this, R.style.bingTextStyle);
					sinaWb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							sina.removeAccount();
							Message m = new Message();
							// 定义消息
							m.what = 10;
							m.obj = sina.getName();
							// 设置消息
							handler.sendMessage(m);
						}
					});
				} else {
					sinaWb.setText("未绑定");
					sinaWb.setTextAppearance(this, R.style.unbingTextStyle);
				}
			}
		}
			break;
		case 11: {
			// 错误信息
			Util.showToast("授权错误");
			// A failed server bind also wipes the platform's local credentials, undoing the
			// authorisation from showUser; the label itself is not redrawn here.
			if (msg.obj.toString().equals(QZone.NAME)) {
				QZone qz = new QZone(this);
				qz.getDb().removeAccount();
			}
			if (msg.obj.toString().equals(SinaWeibo.NAME)) {
				SinaWeibo sina = new SinaWeibo(this);
				sina.getDb().removeAccount();
			}
		}
			break;
		case 150:{
			// obj carries the zero-based dialog row; parsing its string form and adding one gives
			// the stored code, so row 0 becomes "1".
			Integer selectCityIndex = Integer.parseInt(msg.obj.toString());
			int realIndex = selectCityIndex+1;
			SharedPreferences preferences = getSharedPreferences(LoginActivity.class.getName(),
		    		  MODE_PRIVATE);
			// Saved under defaultcityid in LoginActivity's preferences, the key
			// SoyoApplication.onCreate checks for "0"; the label is then rebuilt from
			// Util.getCity().
			preferences.edit().putString("defaultcityid", String.valueOf(realIndex)).commit();
					
			if(Util.getCity() == 1){
				city.setText("达州市");
				city.setTextAppearance(this, R.style.bingTextStyle);
			}else if(Util.getCity() == 2){
				city.setText("宜宾市");
				city.setTextAppearance(this, R.style.bingTextStyle);
			}
		}
			break;
		}
		return false;
	}
}
