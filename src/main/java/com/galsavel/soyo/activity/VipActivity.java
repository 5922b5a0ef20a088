/*
 * Shows the VIP benefits screen and lets the user apply for VIP through a managed dialog. Tapping
 * commit opens the dialog. Submitting it checks the name and phone, shows a progress dialog and
 * sends the form with the login user's id from a worker thread. The thread reports back through
 * the Handler with a numeric code, and handleMessage turns that code into a toast on the main
 * thread.
 */
package com.galsavel.soyo.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavel.soyo.R;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;

import java.util.HashMap;

public class VipActivity extends BaseActivity implements Handler.Callback {

	private ImageView icon1;
	private ImageView icon2;
	private ImageView icon3;
	private ImageView icon4;
	private Button commit;
	private EditText name;
	private EditText phone;
	private EditText remark;
	private String applyUrl;
	private ProgressDialog waitDialog;
	private Handler handler;
	private User user;
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_vip, R.string.VIP);

		applyUrl = Util.getUrl(R.string.url_apply);
		btnShare.setVisibility(View.GONE);
		BitmapDrawable drawable = Util.getBitmapDrawable(R.drawable.vip_icon1);
		icon1 = (ImageView) findViewById(R.id.vip_icon1);
		icon1.setImageDrawable(drawable);

		// Icons 2, 3 and 4 all get this same drawable instance.
		drawable = Util.getBitmapDrawable(R.drawable.vip_icon2);
		icon2 = (ImageView) findViewById(R.id.vip_icon2);
		icon2.setImageDrawable(drawable);

		icon3 = (ImageView) findViewById(R.id.vip_icon3);
		icon3.setImageDrawable(drawable);

		icon4 = (ImageView) findViewById(R.id.vip_icon4);
		icon4.setImageDrawable(drawable);

		vipRights = "1、免费查看远程实时视讯<br/>2、免费查看有声读物部分视频、音频<br/>3、免费查看系统发送的及时公告信息";
		vipRight = (TextView) findViewById(R.id.vipRight);
		vipRight.setText(Html.fromHtml(vipRights));

		vipCondition = (TextView) findViewById(R.id.vip_condition);
		// Reuses the vipRights field to hold the condition text.
		vipRights = "请联系您孩子所在幼儿园开通";
		vipCondition.setText(Html.fromHtml(vipRights));

		commit = (Button) findViewById(R.id.vip_commit);
		commit.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_vip, R.drawable.btn_vip_1));
		commit.setOnClickListener(this);

		handler = new Handler(this);
		user = Util.getLoginUser();
	}

	@Override
	protected void onResume() {
		// Re-reads the login user on each resume so the "mid" sent by submit matches the current
		// login.
		user = Util.getLoginUser();
		super.onResume();
	}

	String vipRights;

	private TextView vipCondition;

	private TextView vipRight;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.vip_commit:
			// Dialog id 0 is the only id this class shows or dismisses.
			showDialog(0);
			break;
		case R.id.vip_submit:
			submit();
			break;
		case R.id.vip_cancel:
			dismissDialog(0);
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The codes come from submit's worker thread: 0 means no network, 1 means status 1 was
		// accepted, 2 means a null result, and 3 means any other status.
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			Util.showToast(msg.obj.toString());
			// Only success closes the application form; on failure the typed fields stay for a
			// retry.
			dismissDialog(0);
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(msg.obj.toString());
			break;
		default:
			break;
		}
		// waitDialog is set in submit before the thread starts, so it exists by the time any code
		// arrives.
		waitDialog.dismiss();
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The managed-dialog framework calls this once per id; the content is built in
		// onPrepareDialog.
		dialog = new Dialog(this, R.style.dialog);
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// A fresh layout is inflated on each showing, so name, phone and remark are rebound to
		// new, empty fields.
		View v = LayoutInflater.from(this).inflate(R.layout.apply_dialog, null);
		// Index 1 is used as a height for all three inputs, matching the send button's bitmap.
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.btn_comment_send);
		name = (EditText) v.findViewById(R.id.name);
		name.setHeight(wh[1]);

		phone = (EditText) v.findViewById(R.id.phone);
		phone.setHeight(wh[1]);

		remark = (EditText) v.findViewById(R.id.remark);
		remark.setHeight(wh[1]);

		// Both sides are 80% of the screen width, so a 1080 px wide screen gives an 864 × 864 px
		// dialog.
		dialog.setContentView(v, new ViewGroup.LayoutParams((int) (metrics.widthPixels * 0.8), (int) (metrics.widthPixels * 0.8)));
		v.findViewById(R.id.vip_submit).setBackgroundDrawable(
				SoyoSelector.getStatusDrawables(R.drawable.btn_comment_send,
						R.drawable.btn_comment_send_1));
		v.findViewById(R.id.vip_submit).setOnClickListener(this);

		v.findViewById(R.id.vip_cancel).setBackgroundDrawable(
				SoyoSelector.getStatusDrawables(R.drawable.btn_comment_send,
						R.drawable.btn_comment_send_1));
		v.findViewById(R.id.vip_cancel).setOnClickListener(this);
		dialog.show();
	}

	private void submit() {
		// The text is copied into finals before the thread starts, so the worker never touches the
		// views.
		final String nameStr = name.getText().toString();
		final String phoneStr = phone.getText().toString();
		final String remarkStr = remark.getText().toString();

		// Name is checked before phone, and remark may be empty.
		if (JStringUtils.isEmpty(nameStr)) {
			Util.showToast("姓名不能为空");
		} else if (JStringUtils.isEmpty(phoneStr)) {
			Util.showToast(getString(R.string.mobile_empty));
		} else {
			waitDialog = ProgressDialog.show(this, "", "请稍后,正在提交申请信息");
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (Util.getNetwork()) {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("name", nameStr);
						param.put("phone", phoneStr);
						param.put("remark", remarkStr);
						// Appending "" turns the user id into the string the parameter map needs.
						param.put("mid", user.getId() + "");
						ResultVo resultVo = Util.getRemoteInfo(applyUrl, param);
						if (resultVo != null) {
							Message msg = new Message();
							if (resultVo.getStatus() == 1) {
								msg.what = 1;
								msg.obj = "已经提交申请";
							} else {
								msg.what = 3;
								msg.obj = "提交申请失败,请稍后提交";
							}
							handler.sendMessage(msg);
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
}
