/*
 * A single screen handles both creating an account and changing the logged-in user's password and
 * phone; a "modifyFlag" extra picks the mode. Clicks check the form, build a parameter map and
 * start a background thread for the remote call. That thread reports its outcome to the
 * main-thread Handler as a numeric message code. The Handler shows a toast for each code and
 * closes the screen after a success. Sending an SMS code also starts a 60-second countdown whose
 * ticks relabel the send button and finally re-enable it.
 */
package com.galsavel.soyo.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsavel.soyo.R;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.Util;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class RegisterActivity extends BaseActivity {
	private EditText account;
	private EditText pwd;
	private EditText mobile;
	private EditText smscode;
	private EditText configPwd;
	private Button btn_sendsms;
	private User user;
	private ImageView footerbg;

	private String registerUrl;
	private String modifyUrl;
	private String sendSmsUrl;
	// 是否修改
	private boolean modify;
	private ProgressDialog dialog;

	/**
	 * Workers post these codes: 0 means no network, 2 means a null result from the server call,
	 * 3/4 are modify failure/success, 5/6 are register failure/success, and 7/8 are SMS
	 * success/failure. Code 100 is a countdown tick with the seconds left in obj. The Handler is
	 * built with the default constructor while the activity is created, so every message runs on
	 * the main thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// a countdown tick is no request's result: the dialog stays up
			if (dialog != null && msg.what != 100) {
				dialog.dismiss();
			}
			switch (msg.what) {
			case 8:// 发送短信失败
				Util.showToast(getString(R.string.sendsms_error));
				break;
			case 7:// 发送短信成功
				Util.showToast(getString(R.string.sendsms_success));
				break;
			case 6:// 注册成功
				Util.showToast(getString(R.string.register_success));
				// finish() is posted 2000 ms later rather than called at once, so the screen stays
				// open while the toast shows.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 2000);
				break;
			case 5:// 注册失败
				Util.showToast(getString(R.string.register_failer));
				break;
			case 4:// 修改成功
				Util.showToast(getString(R.string.modify_success));
				// After a successful change, the stored login user is removed and the login screen
				// is opened, so the user must sign in again.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						Util.showToast(getString(R.string.reLogin));
						Util.removeLoginUser();
						Intent intent = new Intent(currentActivity,
								LoginActivity.class);
						startActivity(intent);
						finish();
					}
				}, 2000);
				break;
			case 3:// 修改失败
				Util.showToast(getString(R.string.modify_failer));
				break;
			case 2:// 联系服务器失败
				Util.showToast(getString(R.string.to_host_error));
				break;
			case 0:// 没有网络
				Util.showToast(getString(R.string.network_error));
				break;
			case 100:
				// obj holds the boxed int from the countdown thread. Because that thread
				// decrements before sending, the first tick is 59 and shows "已发送(59)". The last
				// tick is 0, which takes the else branch and restores the button.
				int s = Integer.parseInt(msg.obj.toString());
				if (s > 0) {
					String text = "已发送(" + s + ")";
					btn_sendsms.setText(text);
				} else {
					btn_sendsms.setEnabled(true);
					btn_sendsms.setText(R.string.sendsms_btn_send);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_register, R.string.register_title);
		titleLayout
				.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.login_top_bg));
		title.setTextColor(getResources().getColor(R.color.textColor));
		Util.setWidthAndHeight(btnBack, R.drawable.calcel);
		btnBack.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.calcel, R.drawable.calcel_1));
		btnBack.setText("取消");
		// The inherited share button is restyled as the submit button. Its clicks arrive in
		// onClick under R.id.btn_share.
		Util.setWidthAndHeight(btnShare, R.drawable.btn_submit);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_submit, R.drawable.btn_submit_1));
		btnShare.setText("提交");

		Util.setWidthAndHeight(btnBack, R.drawable.calcel);
		btnBack.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.calcel, R.drawable.calcel_1));
		btnBack.setText("取消");
		// 发送短信
		btn_sendsms = (Button) findViewById(R.id.btn_sendsms);
		Util.setWidthAndHeight(btn_sendsms, R.drawable.btn_comment_send_1);
		btn_sendsms.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_comment_send_1, R.drawable.btn_comment_send));
		btn_sendsms.setOnClickListener(this);

		account = (EditText) findViewById(R.id.account);
		account.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.account), null, null, null);
		mobile = (EditText) findViewById(R.id.phone);
		mobile.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.phone), null, null, null);
		smscode = (EditText) findViewById(R.id.smscode);
		smscode.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.phone), null, null, null);
		pwd = (EditText) findViewById(R.id.pwd);
		pwd.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.pwd), null, null, null);
		configPwd = (EditText) findViewById(R.id.configpwd);
		configPwd.setCompoundDrawablesWithIntrinsicBounds(
				Util.getBitmapDrawable(R.drawable.pwd), null, null, null);

		footerbg = (ImageView) findViewById(R.id.footer_bg);
		// wh[1] is the bitmap's height, so the footer is as tall as the image and as wide as the
		// parent.
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.login_bg);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, wh[1]);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footerbg.setLayoutParams(p);
		footerbg.setImageBitmap(Util.getBitmap(R.drawable.login_bg));
		footerbg.setVisibility(View.GONE);

		// 带有modifyFlag时为修改信息
		Bundle bundle = getIntent().getExtras();
		// With no extras, or with the flag false, the screen stays in register mode. Modify mode
		// hides the account field and loads the logged-in user, whose id is later sent as "mid".
		if (bundle != null) {
			if (bundle.getBoolean("modifyFlag")) {
				account.setVisibility(View.GONE);
				user = Util.getLoginUser();
				title.setText(R.string.modifyinfo);
				modify = true;
			}
		}
	}

	/**
	 * Submit dispatches on the mode chosen in onCreate. The SMS button has its own path.
	 */
	public void onClick(View view) {
		super.onClick(view);
		switch (view.getId()) {
		case R.id.btn_sendsms:// 发送短信
			sendSms();
			break;
		case R.id.btn_share:
			if (modify) {
				modify();
			} else {
				register();
			}
			break;
		}
	}

	private void sendSms() {
		final String mobileStr = mobile.getText().toString();
		// Only emptiness is checked here; the number is sent to the server as typed.
		if (TextUtils.isEmpty(mobileStr)) {
			Util.showToast(getString(R.string.mobile_empty));
		} else {
			// 防止频繁发送短信
			new Thread(new Runnable() {
				int s = 60;

				public void run() {
					while (s > 0) {
						s--;
						Message m = new Message();
						m.what = 100;
						m.obj = s;
						handler.sendMessage(m);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}).start();
			// Disabling now, on the main thread, ignores repeat taps until the final tick
			// re-enables the button.
			btn_sendsms.setEnabled(false);
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("phone", mobileStr);
			sendSmsUrl = Util.getUrl(R.string.url_sendsms);
			new Thread(new Runnable() {
				public void run() {
					// status 1 maps to code 7, any other status to 8, a null result to 2, and no
					// network to 0. No progress dialog is shown for this request.
					if (Util.getNetwork()) {
						ResultVo resultVo = Util.getRemoteInfo(sendSmsUrl, map);
						if (resultVo != null) {
							if (resultVo.getStatus() == 1) {// 发送短信成功
								handler.sendEmptyMessage(7);
							} else {// 发送失败
								handler.sendEmptyMessage(8);
							}
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}

	private void modify() {
		String pwdStr = pwd.getText().toString();
		String mobileStr = mobile.getText().toString();
		String configPwdStr = configPwd.getText().toString();
		String sms = smscode.getText().toString();
		// The checks run in order (phone, SMS code, password, confirmation, then equality), and
		// only the first failure is shown. The account field is hidden in this mode, so it is not
		// checked.
		if (TextUtils.isEmpty(mobileStr)) {
			Util.showToast(getString(R.string.mobile_empty));
		} else if (TextUtils.isEmpty(sms)) {
			Util.showToast(getString(R.string.sms_empty));
		} else if (TextUtils.isEmpty(pwdStr)) {
			Util.showToast(getString(R.string.pwd_empty));
		} else if (TextUtils.isEmpty(configPwdStr)) {
			Util.showToast(getString(R.string.configpwd_empty));
		} else if (!pwdStr.equals(configPwdStr)) {
			Util.showToast(getString(R.string.pwd_not_equal));
		} else {
			final HashMap<String, String> map = new HashMap<String, String>();
			// user is only set in modify mode, which is the only path that reaches this method.
			// Appending "" turns the id into a string for the map.
			map.put("mid", user.getId() + "");
			map.put("pwd", pwdStr);
			map.put("phone", mobileStr);
			map.put("code", sms);
			modifyUrl = Util.getUrl(R.string.url_modify);
			// The dialog is shown on the main thread before the worker starts. The Handler
			// dismisses it when any result code other than 100 arrives.
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在提交修改信息");

			new Thread(new Runnable() {
				public void run() {
					if (Util.getNetwork()) {
						ResultVo resultVo = Util.getRemoteInfo(modifyUrl, map);
						if (resultVo != null) {
							if (resultVo.getStatus() == 1) {// 修改成功
								handler.sendEmptyMessage(4);
							} else {// 修改失败
								handler.sendEmptyMessage(3);
							}
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
		}
	}

	private void register() {
		String accountStr = account.getText().toString();
		String pwdStr = pwd.getText().toString();
		String mobileStr = mobile.getText().toString();
		String configPwdStr = configPwd.getText().toString();
		String sms = smscode.getText().toString();
		// The order differs from modify(): the account is checked first, and the SMS code is
		// checked before the phone.
		if (TextUtils.isEmpty(accountStr)) {
			Util.showToast(getString(R.string.account_empty));
		} else if (TextUtils.isEmpty(sms)) {
			Util.showToast(getString(R.string.sms_empty));
		} else if (TextUtils.isEmpty(mobileStr)) {
			Util.showToast(getString(R.string.mobile_empty));
		} else if (TextUtils.isEmpty(pwdStr)) {
			Util.showToast(getString(R.string.pwd_empty));
		} else if (TextUtils.isEmpty(configPwdStr)) {
			Util.showToast(getString(R.string.configpwd_empty));
		} else if (!pwdStr.equals(configPwdStr)) {
			Util.showToast(getString(R.string.pwd_not_equal));
		} else {
			// The keys match modify() except that "account" replaces "mid".
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("account", accountStr);
			map.put("pwd", pwdStr);
			map.put("phone", mobileStr);
			map.put("code", sms);
			registerUrl = Util.getUrl(R.string.url_register);
			dialog = ProgressDialog.show(RegisterActivity.this, "", "正在提交注册信息");
			new Thread(new Runnable() {
				public void run() {
					if (Util.getNetwork()) {
						ResultVo resultVo = Util.getRemoteInfo(registerUrl, map);
						if (resultVo != null) {
							if (resultVo.getStatus() == 1) {
								handler.sendEmptyMessage(6);
							} else {
								handler.sendEmptyMessage(5);
							}
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}).start();
			// The send button's label is cleared as soon as the request starts. If a countdown is
			// still running, its next tick writes the label again.
			btn_sendsms.setText("");
		}
	}
}
