/*
 * Shows one counsellor's details and lets the user refresh them or send a question. The counsellor
 * arrives as JSON in the intent and is drawn by setContent. A pull or the share button starts
 * LoadPsychologyThread, which fetches the record by id off the UI thread and reports through
 * numbered handler messages. handleMessage then redraws the fields or shows a toast, and always
 * hides the loading indicator. The commit flag follows the keyboard-driven resizes of
 * KeyBordLayout and decides whether the send button posts a question through commit() or opens
 * ReplayActivity.
 */
package com.galsavel.soyo.activity.psychology;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.Psychologyer;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.KeyBordLayout;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.util.HashMap;

/**
 * 心理咨询师
 */

public class PsychologyerActivity extends BaseActivity implements
		Handler.Callback,PullToRefreshBase.OnRefreshListener<ScrollView> {

	private String psyUrl;
	private Psychologyer psychologyer;
	private Handler handler;
	private PullToRefreshScrollView pullToRefreshScrollView;
	private TextView psyIntro, psyExport, psyQQ, psyPhone, psyResource,
			psyName;
	private EditText question;
	private ImageView psyImage;
	private KeyBordLayout bordLayout;
	/**
	 * Starts false, so until a resize happens the send button opens the replies screen instead of
	 * posting.
	 */
	private boolean commit;
	private Button btnCommit;
	/**
	 * Set in onClick just before commit(); the sending thread reads its id for the "uid"
	 * parameter.
	 */
	private User user;
	private String submitUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_psychologyer, R.string.psychology);
		psyUrl = Util.getUrl(R.string.url_psychology_findById);
		submitUrl = Util.getUrl(R.string.url_psychology_sendMessage);
		// The caller must put the counsellor as a JSON string under "psychologyer"; its id is the
		// "cid" that every later request sends.
		psychologyer = JSON.parseObject(getIntent().getExtras().getString(
				"psychologyer"), Psychologyer.class);
		btnCommit = (Button) findViewById(R.id.psycomit);
		Util.setWidthAndHeight(btnCommit, R.drawable.btn_comment_send);
		btnCommit.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_comment_send, R.drawable.btn_comment_send_1));
		btnCommit.setOnClickListener(this);
		question = (EditText) findViewById(R.id.question);
		Util.setWidthAndHeight(question, R.drawable.btn_comment_send);
		psyImage = (ImageView) findViewById(R.id.psyImage);
		psyName = (TextView) findViewById(R.id.psy_name);
		psyResource = (TextView) findViewById(R.id.psy_resource);
		psyPhone = (TextView) findViewById(R.id.psy_phone);
		psyQQ = (TextView) findViewById(R.id.psy_qq);
		psyExport = (TextView) findViewById(R.id.psy_export);
		psyIntro = (TextView) findViewById(R.id.psy_intro);
		bordLayout = (KeyBordLayout) findViewById(R.id.parentLayout);
		bordLayout.setOnSizeChangeListener(new KeyBordLayout.OnSizechangeListener() {
			
			@Override
			public void sizeChange(int w, int h, int oldw, int oldh) {
				// Keyboard hidden: show "reply"; keyboard shown: show "commit"
				if(oldh<h) {
					btnCommit.setText(R.string.psy_replay);
					commit = false;
				} else {
					commit = true;
					btnCommit.setText(R.string.psy_commit);
				}
			}
		});
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.psychologyLayout);
		pullToRefreshScrollView.setOnRefreshListener(this);
		handler = new Handler(this);
		setContent();
	}
	
	/**
	 * Each field is written only when its value is not blank, so a blank value in a refreshed
	 * record leaves the old text on screen. Expert and intro are parsed as HTML, and
	 * TextUtils.concat keeps their spans after the leading tab.
	 */
	private void setContent() {
		if(psychologyer!=null) {
			if(JStringUtils.isNotBlank(psychologyer.getImage())) {
				int[] wh = Util.getBitMapWidthAndHeight(R.drawable.flash);;
				// The image fills the width and takes its height from the flash drawable; the
				// bitmap loads asynchronously at that size.
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,wh[1]);
				p.topMargin=1;
				psyImage.setLayoutParams(p);
				new LoadImageThread(psyImage, psychologyer.getImage(), wh[0], wh[1]).execute();;
			}
			if(JStringUtils.isNotBlank(psychologyer.getName()))psyName.setText("\t"+psychologyer.getName());
			if(JStringUtils.isNotBlank(psychologyer.getResource()))psyResource.setText("\t"+psychologyer.getResource());
			if(JStringUtils.isNotBlank(psychologyer.getPhone()))psyPhone.setText("\t"+psychologyer.getPhone());
			if(JStringUtils.isNotBlank(psychologyer.getQq()))psyQQ.setText("\t"+psychologyer.getQq());
			if(JStringUtils.isNotBlank(psychologyer.getExpert()))psyExport.setText(TextUtils.concat("\t", Html.fromHtml(psychologyer.getExpert())));
			if(JStringUtils.isNotBlank(psychologyer.getIntro()))psyIntro.setText(TextUtils.concat("\t", Html.fromHtml(psychologyer.getIntro())));
		}
	}

	/**
	 * Codes are: 0 no network, 1 record loaded, 2 no response, 3 zero status or empty data, 4
	 * question accepted, 5 question refused with the server's message in obj. Every code, unknown
	 * ones included, falls through to hiding the loading views. Returning false lets the Handler
	 * run its own handleMessage as well.
	 */
	@Override
	public boolean handleMessage(Message msg) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			setContent();
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:
			Util.showToast(getString(R.string.question_success));
			question.setText("");
			// toggleSoftInput flips the keyboard's current state rather than only hiding it.
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 5:
			Util.showToast(msg.obj.toString());
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		}
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// The loading views shown here stay up until handleMessage hides them, whatever result
		// code the task sends.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadPsychologyThread().execute();
	}

	/**
	 * The field is replaced on the background thread before code 1 is sent, so setContent on the UI
	 * thread reads the new object. onPostExecute ends the pull animation on every outcome.
	 */
	class LoadPsychologyThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("cid", String.valueOf(psychologyer.getId()));
				ResultVo resultVo = Util.getRemoteInfo(psyUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo
									.getDataStr())) {
						// Replaces the whole object, so a later question or reply screen uses the
						// refreshed data.
						psychologyer = JSON.parseObject(resultVo.getDataStr(), Psychologyer.class);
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

		@Override
		protected void onPostExecute(Void result) {
			pullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			onRefresh(pullToRefreshScrollView);
			break;
		case R.id.psycomit:
			// In commit mode a logged-out user is sent to LoginActivity and the typed text stays
			// in the box.
			if(commit) {
				if (question.getText() != null) {
					user = Util.getLoginUser();
					if(user!=null) commit(); else {
						Intent intent = new Intent(this,LoginActivity.class);
						startActivity(intent);
					}
				}else {Util.showToast("请输入您要咨询的问题");}
			} else {
				Intent intent = new Intent(this,ReplayActivity.class);
				// Reply mode passes the current object back through JSON, in the same extra name
				// that onCreate reads.
				intent.putExtra("psychologyer", JSON.toJSONString(psychologyer));
				startActivity(intent);
			}
			
			break;
		default: break;
		}
	}
	
	/**
	 * The text is read on the UI thread before the worker starts; empty text shows a toast and no
	 * request is made. A nonzero status sends code 4, which clears the box; status 0 sends code 5
	 * with the server's message.
	 */
	private void commit() {
		final String questionStr = question.getText().toString();
		if (JStringUtils.isNotEmpty(questionStr)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (Util.getNetwork()) {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("cid", String.valueOf(psychologyer.getId()));
						param.put("uid", String.valueOf(user.getId()));
						param.put("message", questionStr);
						ResultVo resultVo = Util.getRemoteInfo(submitUrl, param);
						if (resultVo != null) {
							if (resultVo.getStatus() != 0) {
								handler.sendEmptyMessage(4);
							} else {
								Message msg = new Message();
								msg.what = 5;
								msg.obj = resultVo.getMsg();
								handler.sendMessage(msg);
							}
						} else {
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
				}
			}).start();;
		} else {
			Util.showToast(getString(R.string.question_empty));
		}
	}

}
