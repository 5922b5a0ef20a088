/*
 * Signs a user in, either with an account and password typed into the form or through Sina Weibo
 * or QZone authorization, then routes them on. A password login posts the form to the login URL on
 * a LoginThread, and an SDK login authorizes through ShareSDK and posts the platform user id from
 * loginBySdk's own thread. Every result comes back as a Message to handleMessage on the UI thread,
 * which drops the progress dialog, saves credentials, and picks the next screen from the
 * "loginPosition" extra. The SharedPreferences store is shared by the UI and both worker threads,
 * and the worker threads write "loginedUser" to it before reporting success.
 */
package com.galsavel.soyo.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.igexin.sdk.PushManager;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.actual.ActualAreaActivity;
import com.galsavel.soyo.activity.event.EventInfoActivity;
import com.galsavel.soyo.activity.hot.TopicActivity;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.Util;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class LoginActivity extends BaseActivity implements Handler.Callback,
		PlatformActionListener {

	private EditText account;
	private EditText pwd;
	private TextView register;
	private CheckBox remenber;
	private ProgressDialog dialog;
	private String loginUrl;
	private ImageView logoView,footerbg;
	/**
	 * Private store named after this class. It holds "account", "pwd", "remenber" and, once a
	 * server login succeeds, "loginedUser".
	 */
	private SharedPreferences preferences;
	/**
	 * Built in onCreate on the main thread, so replies from LoginThread and loginBySdk's thread
	 * run handleMessage on the UI thread.
	 */
	private Handler handler;
	private TextView tvWeibo, tvQq;

	/**
	 * Codes 1 to 5 belong to the ShareSDK authorization flow and come in through UIHandler. The
	 * literal codes 100 to 103 come from the two login threads, and handleMessage checks both sets
	 * on every message.
	 */
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_ERROR = 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_USERID_FOUND = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_login, R.string.login);
		titleLayout.setBackgroundDrawable(Util
				.getBitmapDrawable(R.drawable.login_top_bg));
		title.setTextColor(getResources().getColor(R.color.textColor));

		logoView = (ImageView) findViewById(R.id.logo);
		// The logo is sized to its own bitmap, centred, and given a 20 pixel top margin, because
		// LayoutParams take pixels.
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.logo2);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wh[0], wh[1]);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.topMargin = 20;
		logoView.setLayoutParams(p);
		logoView.setImageBitmap(Util.getBitmap(R.drawable.logo2));
		
		footerbg=(ImageView)findViewById(R.id.footer_bg);
		wh=Util.getBitMapWidthAndHeight(R.drawable.login_bg);
		// The footer image fills the width and uses the bitmap's own height, pinned to the bottom
		// of the parent.
		p=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, wh[1]);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerbg.setLayoutParams(p);
		footerbg.setImageBitmap(Util.getBitmap(R.drawable.login_bg));
		
		Util.setWidthAndHeight(btnBack, R.drawable.calcel);
		btnBack.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.calcel, R.drawable.calcel_1));
		btnBack.setText("取消");

		Util.setWidthAndHeight(btnShare, R.drawable.login);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.login, R.drawable.login_1));
		btnShare.setText("登录");

		// The fields are refilled from the last saved values, so a remembered user only has to
		// press login.
		preferences = getSharedPreferences(getClass().getName(),
				Context.MODE_PRIVATE);
		account = (EditText) findViewById(R.id.account);
		account.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.account), null, null, null);
		account.setText(preferences.getString("account", ""));

		pwd = (EditText) findViewById(R.id.pwd);
		pwd.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.pwd), null, null, null);
		pwd.setText(preferences.getString("pwd", ""));

		remenber = (CheckBox) findViewById(R.id.remenber);
		remenber.setButtonDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.check, R.drawable.checked));
		// Left padding equal to the check bitmap's width keeps the label clear of the custom
		// button drawable.
		remenber.setPadding(Util.getBitmap(R.drawable.check).getWidth(), 0, 0,
				0);
		remenber.setChecked(preferences.getBoolean("remenber", false));

		register = (TextView) findViewById(R.id.register);
		register.setText(Html.fromHtml("<u>" + getString(R.string.free_register)
				+ "</U>"));
		register.setOnClickListener(this);

		tvWeibo = (TextView) findViewById(R.id.tvWeibo);
		tvWeibo.setOnClickListener(this);

		tvQq = (TextView) findViewById(R.id.tvQq);
		tvQq.setOnClickListener(this);

		// Returning false leaves the touch unconsumed, so the click listener on register still
		// fires after the colour change.
		register.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					register.setTextColor(getResources().getColor(R.color.gold));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					register.setTextColor(getResources().getColor(
							R.color.textColor));
				}
				return false;
			}
		});

		handler = new Handler(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		case R.id.tvWeibo:
			SinaWeibo sina = new SinaWeibo(this);
			authorize(sina);
			break;
		case R.id.tvQq:
			QZone qz = new QZone(this);
			authorize(qz);
			break;
		// btnShare is the title bar button labelled as the login button in onCreate.
		case R.id.btn_share:// 登陆
			login();
			break;
		default:
			break;
		}
	}

	/**
	 * Only runs once checkInfoComplent passes. Cancelling the dialog only hides it: LoginThread
	 * keeps running and its reply is still handled.
	 */
	private void login() {// 执行登陆操作
		String accountStr = account.getText().toString(), pwdStr = pwd
				.getText().toString();
		if (checkInfoComplent(accountStr, pwdStr)) {
			loginUrl = Util.getUrl(R.string.url_login);
			dialog = ProgressDialog.show(this, "",
					getString(R.string.login_wait));
			dialog.setCancelable(true);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("account", accountStr);
			map.put("pwd", pwdStr);
			// The same "platform" and "gtclient" values are sent by loginBySdk, with gtclient
			// being the push client id from PushManager.
			map.put("platform", "1");
			map.put("gtclient", PushManager.getInstance().getClientid(
					getApplicationContext()));
			new LoginThread(loginUrl, map).start();
		}
	}

	/**
	 * Checks run in order and stop at the first failure, so an empty account and an empty password
	 * show only the account toast. The network is checked last.
	 */
	private boolean checkInfoComplent(String accountStr, String pwdStr) {// 判断信息是否完善
		boolean result = false;
		if (TextUtils.isEmpty(accountStr)) {
			Util.showToast(getString(R.string.account_empty));
		} else if (TextUtils.isEmpty(pwdStr)) {
			Util.showToast(getString(R.string.pwd_empty));
		} else if (!Util.getNetwork()) {
			Util.showToast(getString(R.string.network_error));
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The dialog is dismissed for every message, the authorization codes included, even when
		// no password login is running.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (msg.what == 101) {
			// The account text is saved on every success, SDK logins included. The password and
			// the flag are kept only when the box is ticked, and unticking removes the saved
			// password.
			preferences.edit()
					.putString("account", account.getText().toString())
					.commit();
			if (remenber.isChecked()) {
				preferences.edit()
						.putString("pwd", pwd.getText().toString()).commit();
				preferences.edit().putBoolean("remenber", true).commit();
			} else {
				preferences.edit().remove("pwd").putBoolean("remenber", false).commit();
			}
			// Without extras the activity just finishes and returns to its caller. With extras,
			// getInt gives 0 when "loginPosition" is absent, so 0 falls to the default,
			// MyHomeActivity.
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				Intent intent = new Intent();
				switch (bundle.getInt("loginPosition")) {
				case 1:
					// where the video tile sends this member: live video from level 2, else VIP
					intent.setClass(this.currentActivity, Util.getLoginUser().getLevels() >= 2 ? ActualAreaActivity.class : VipActivity.class);
					break;
				case 2:
					intent.setClass(this.currentActivity, MyFavouriteActivity.class);
					break;
				case 3:
					intent.setClass(this.currentActivity, MyHomeActivity.class);
					break;
				// Cases 11 and 12 forward the whole incoming bundle, so the target gets the same
				// extras it would have received without the login detour.
				case 11:
					intent.setClass(this.currentActivity, EventInfoActivity.class);
					intent.putExtras(bundle);
					break;
				case 12:
					intent.setClass(this.currentActivity, TopicActivity.class);
					intent.putExtras(bundle);
					break;
				default:
					intent.setClass(this.currentActivity, MyHomeActivity.class);
					break;
				}
				this.startActivity(intent);
			}
			this.finish();
		} else if (msg.what == 100) {
			Util.showToast(getString(R.string.login_failer));
		} else if (msg.what == 102) {
			Util.showToast(getString(R.string.network_error));
		} else if (msg.what == 103) {
			Util.showToast("请注册平台账号之后绑定登陆");
		}

		// This switch runs even after the result codes above, but 100 to 103 match none of its
		// cases.
		switch (msg.what) {
		case MSG_USERID_FOUND:// 是否已经有用户ID
			break;
		case MSG_LOGIN:// 平台名放在msg.obj
			// msg.obj carries only the platform name set by login(String, String, HashMap), and
			// loginBySdk reads the user id from that platform's stored db.
			loginBySdk(msg.obj.toString());
			Util.showToast("授权成功");
			break;
		case MSG_AUTH_CANCEL:// 取消授权
			Util.showToast("授权取消");
			break;
		case MSG_AUTH_ERROR:// 授权错误
			Util.showToast("授权错误");
			break;
		case MSG_AUTH_COMPLETE:
			break;
		}
		return false;
	}

	/**
	 * A platform that is already valid and has a stored user id skips SDK authorization and goes
	 * straight to login. Otherwise showUser asks for the user's info, and the result comes back
	 * through onComplete, onError or onCancel with action ACTION_USER_INFOR.
	 */
	private void authorize(Platform plat) {
		// 判断指定平台是否已经完成授权
		if (plat.isValid()) {
			String userId = plat.getDb().getUserId();
			if (!TextUtils.isEmpty(userId)) {
				UIHandler.sendEmptyMessage(MSG_USERID_FOUND, this);
				login(plat.getName(), userId, null);
				return;
			}
		}
		plat.setPlatformActionListener(this);
		plat.SSOSetting(true);
		plat.showUser(null);
	}

	/**
	 * Only the platform name is put into the MSG_LOGIN message, which UIHandler delivers to
	 * handleMessage with this activity as the callback.
	 */
	private void login(String plat, String userId,
			HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = plat;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> res) {
		Util.showToast("授权完成" + platform.getName());
		// Only the user-info action leads to a server login. Other actions show the toast and stop
		// there.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), platform.getDb().getUserId(), res);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
	}

	/**
	 * The request map is chosen by platform name: QZone sends "tenid" and SinaWeibo sends
	 * "sinaid". Any other name leaves setUrl null, and the thread then reports 100 without calling
	 * the server.
	 */
	private void loginBySdk(final String platform) {
		final HashMap<String, String> map = new HashMap<String, String>();
		String tempurl = null;
		if (platform.equals(QZone.NAME)) {
			map.put("tenid", new QZone(this).getDb().getUserId());
			map.put("platform", "1");
			map.put("gtclient", PushManager.getInstance().getClientid(
					getApplicationContext()));
			tempurl = Util.getUrl(R.string.url_login_tencent);
		} else if (platform.equals(SinaWeibo.NAME)) {
			map.put("sinaid", new SinaWeibo(this).getDb().getUserId());
			map.put("platform", "1");
			map.put("gtclient", PushManager.getInstance().getClientid(
					getApplicationContext()));
			tempurl = Util.getUrl(R.string.url_login_sina);
		}
		final String setUrl = tempurl;
		final String pName = platform;
		new Thread(new Runnable() {

			@Override
			public void run() {
				Message m = new Message();
				m.obj = pName;
				if (!Util.getNetwork() || setUrl == null) {
					m.what = 100;
					handler.sendMessage(m);
				} else {
					ResultVo resultVo = Util.getRemoteInfo(setUrl, map);
					if (resultVo != null) {
						// Status 1 maps to 101 and any other status to 103, which prompts the user
						// to register before binding. A null result maps to 100.
						if (resultVo.getStatus() == 1) {
							m.what = 101;
							if (!TextUtils.isEmpty(resultVo.getDataStr())) {
								preferences.edit()
										.putString("loginedUser",
												resultVo.getDataStr())
										.commit();
							}
							handler.sendMessage(m);
						} else {
							m.what = 103;
							handler.sendMessage(m);
						}
					} else {
						m.what = 100;
						handler.sendMessage(m);
					}
				}
			}
		}).start();
	}

	/**
	 * Runs the password login off the UI thread and reports its outcome to handler only as a code.
	 */
	class LoginThread extends Thread {

		String loginUrl;
		HashMap<String, String> map;

		public LoginThread(String loginUrl, HashMap<String, String> map) {
			super();
			this.loginUrl = loginUrl;
			this.map = map;
		}

		@Override
		public void run() {
			ResultVo resultVo = Util.getRemoteInfo(loginUrl, map);
			// Status 1 stores the returned data as "loginedUser" before 101 is sent, so it is
			// saved before handleMessage finishes the activity. Status 0 gives 102, shown as a
			// network error, and a null result or any other status gives 100.
			if (resultVo != null && resultVo.getStatus() == 1) {
				if (!TextUtils.isEmpty(resultVo.getDataStr())) {
					preferences.edit()
							.putString("loginedUser", resultVo.getDataStr())
							.commit();
				}
				handler.sendEmptyMessage(101);
			} else if (resultVo != null && resultVo.getStatus() == 0) {
				handler.sendEmptyMessage(102);
			} else {
				handler.sendEmptyMessage(100);
			}
		}
	}
}
