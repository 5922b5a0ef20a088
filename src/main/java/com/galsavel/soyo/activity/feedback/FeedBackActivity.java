/*
 * Sends the feedback text typed on this screen to the feedback-save URL, along with the logged-in
 * user's id. The share button, relabelled as submit, does one of three things: it sends a user who
 * is not logged in to LoginActivity, shows a toast when the text is empty, or opens a progress
 * dialog and starts FeedSubmintThread. The background task reports its outcome to the Handler as a
 * code from 0 to 3. handleMessage then closes the dialog and shows the matching toast on the main
 * thread.
 */
package com.galsavel.soyo.activity.feedback;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;

import java.util.HashMap;

/**
 * 意见反馈界面
 * 
 *
 */
public class FeedBackActivity extends BaseActivity implements
		android.os.Handler.Callback {
	private String submitUrl;
	private Handler handler;
	private User user;
	private ProgressDialog waitDailog;
	private EditText feedComment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		// The URL is resolved once here and read later by the background task.
		this.submitUrl = Util.getUrl(R.string.url_feedback_save);
		addView(R.layout.activity_feedback, R.string.feedback);
		Util.setWidthAndHeight(this.btnShare, R.drawable.btn_submit);
		this.btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_submit, R.drawable.btn_submit_1));
		this.btnShare.setText("提交");
		
		this.feedComment = (EditText) findViewById(R.id.feedComment);
		// The Handler is built on the main thread, so handleMessage runs there even though the
		// codes are sent from doInBackground.
		handler = new Handler(this);
		user = Util.getLoginUser();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// 意见提交
			if (this.user != null) {
				// 评论信息
				String feedStr = this.feedComment.getText().toString();
				if (JStringUtils.isNotEmpty(feedStr)) {
					// The dialog is kept in a field because handleMessage dismisses it when the
					// task reports back.
					waitDailog = ProgressDialog.show(this, "", "正在提交你的反馈意见和建议,请稍后");
					new FeedSubmintThread().execute(feedStr);
				} else {
					Util.showToast(getString(R.string.feedComment_empty));
				}
			}else{
				Intent intent=new Intent(this,LoginActivity.class);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The dialog is closed first for every code, including unknown ones.
		waitDailog.dismiss();
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			Util.showToast(getString(R.string.feedComment_success));
			// Only success clears the input, so the text stays in place for a retry after any
			// failure.
			this.feedComment.setText("");
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(getString(R.string.feedComment_failer));
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * 提交反馈意见的线程
	 * 
	 *
	 */
	class FeedSubmintThread extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			// The codes are 0 for no network, 2 for no response, 3 when the server returns status
			// 0, and 1 for any other status.
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
                // The id is read from the activity's user field, which onResume may have replaced.
                param.put("mid", ""+user.getId());
				param.put("content", params[0]);
				ResultVo resultVo = Util.getRemoteInfo(submitUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0) {
						handler.sendEmptyMessage(1);
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}
	}
	@Override
	protected void onResume() {
		// The user is re-read on every resume, so returning from LoginActivity lets the next click
		// submit.
		this.user = Util.getLoginUser();
		super.onResume();
	}
}
