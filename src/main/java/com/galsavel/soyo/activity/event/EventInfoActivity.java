/*
 * Shows one event's details and a sign-up form. In onCreate the event comes either as a JSON
 * extra, which setContent renders at once, or, when favFlag is set, as a bare id that
 * LoadActivityThread fetches from the server. Background work replaces the shared activityInfo and
 * reports through the Handler by message code, and code 1 makes setContent run on the main thread.
 * Submitting checks both inputs and sends a user who is not logged in to LoginActivity; otherwise
 * a plain thread posts the sign-up. The share button builds a map from the same activityInfo for
 * showShare.
 */
package com.galsavel.soyo.activity.event;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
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
import com.galsavel.soyo.domain.ActivityInfo;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.DisplayHelper;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class EventInfoActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ScrollView>,Handler.Callback {

	private PullToRefreshScrollView pullToRefreshScrollView;
	
	private ImageView activityImage;
	private TextView activityDate;
	private TextView activityCount;
	private TextView activityRemain;
	private TextView activityEnd;
	private WebView activityIntro;
	private Button btnSubmit;
	private EditText name;
	private EditText phone;
	/**
	 * The endpoint that fetches one event by id; submitUrl is the endpoint that posts a sign-up.
	 */
	private String eventUrl;
	/**
	 * The event being shown. It is parsed from the extra or starts as an id-only stub, and the
	 * loader thread replaces it when a fetch succeeds; setContent, sign-up and share all read it.
	 */
	private ActivityInfo activityInfo;
	private Handler handler;
	private String submitUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		this.currentActivity= this;
		putActivity();
		eventUrl = Util.getUrl(R.string.url_event_findById);
		submitUrl= Util.getUrl(R.string.url_event_joinToParty);
		// The title follows the list mode in the extras, checked in the order recommend, mine,
		// all.
		if (b.getBoolean("recommend")) {
			addView(R.layout.activity_event_info, R.string.event_recomment);
		}else if (b.getBoolean("mine")) {
			addView(R.layout.activity_event_info, R.string.my_event);
		}else if (b.getBoolean("all")) {
			addView(R.layout.activity_event_info, R.string.event);
		}
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_share,R.drawable.btn_share_1));
		btnShare.setText("分享");
		pullToRefreshScrollView =(PullToRefreshScrollView) findViewById(R.id.parentLayout);
		pullToRefreshScrollView.setOnRefreshListener(this);
		activityImage = (ImageView) findViewById(R.id.activityImage);
		Util.getBitMapWidthAndHeight(R.drawable.flash);
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		activityImage.setLayoutParams(imageParams);
		activityIntro = (WebView) findViewById(R.id.activityInfo);
		activityDate = (TextView) findViewById(R.id.activityDate);
		activityCount = (TextView) findViewById(R.id.activityCount);
		activityRemain = (TextView) findViewById(R.id.activityRemain);
		activityEnd = (TextView) findViewById(R.id.activityendDate);
		btnSubmit = (Button) findViewById(R.id.submit);
		btnSubmit.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_event_submit,R.drawable.btn_event_submit_1));
		btnSubmit.setOnClickListener(this);
		// wht[1] is the submit drawable's height, so both inputs get the same height as the
		// button.
		int[] wht = Util.getBitMapWidthAndHeight(R.drawable.btn_event_submit);
		
		name = (EditText) findViewById(R.id.name);
		name.setHeight(wht[1]);
		phone = (EditText) findViewById(R.id.phoneNum);
		phone.setHeight(wht[1]);
		handler = new Handler(this);
		// With favFlag only the id is known, so a stub holds it and the refresh fetches the rest;
		// setContent then runs when message 1 arrives.
		if (b.getBoolean("favFlag")) {
			activityInfo = new ActivityInfo();
			activityInfo.setId(b.getInt("eventId"));
			onRefresh(pullToRefreshScrollView);
		}else{
			activityInfo = JSON.parseObject(b.getString("activityInfo"), ActivityInfo.class);
			setContent();
        }
	}

	/**
	 * Fills every view from activityInfo and does nothing when it is null. It runs on the main
	 * thread, either from onCreate or from message 1.
	 */
	private void setContent() {
		if (activityInfo != null) {
			if (JStringUtils.isNotEmpty(activityInfo.getIntro())) {
				activityIntro.loadDataWithBaseURL(null, activityInfo.getIntro(), "text/html", "utf-8", null);
			}
			if (JStringUtils.isNotEmpty(activityInfo.getPic())) {
				Util.getBitMapWidthAndHeight(R.drawable.flash);
				new LoadImageThread(activityImage, activityInfo.getPic(),DisplayHelper.getWidth(),0).execute();
			}
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// Begin and sign-up end times are epoch milliseconds, shown as yyyy-MM-dd in the
			// device locale.
			calendar.setTimeInMillis(activityInfo.getBeginTime());
			activityDate.setText(sdf.format(calendar.getTime()));
			calendar.setTimeInMillis(activityInfo.getSignUpEndTime());
			activityEnd.setText(sdf.format(calendar.getTime()));
			activityCount.setText(activityInfo.getCount()+"人");
			// Remaining places are count minus alreadyCount: 30 places with 12 taken show "18人".
			activityRemain.setText((activityInfo.getCount()-(activityInfo.getAlreadyCount()))+"人");
			Calendar c = Calendar.getInstance();
			// hide the sign-up form once sign-up has closed or the event is full
			if ((activityInfo.getSignUpEndTime()) < c.getTimeInMillis() || activityInfo.getAlreadyCount() >= activityInfo.getCount()) {
				name.setVisibility(View.GONE);
				phone.setVisibility(View.GONE);
				btnSubmit.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 1:
			setContent();
			break;
		case 5:
			Util.showToast(getString(R.string.event_join_success));
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:
			// The server's reason the sign-up was refused.
			Util.showToast((String) msg.obj);
			break;
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Fetches the event by its id off the main thread. It assigns activityInfo in the background,
	 * then posts 1 so the views are filled on the main thread.
	 */
	class LoadActivityThread extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("id", String.valueOf(activityInfo.getId()));
				ResultVo vo = Util.getRemoteInfo(eventUrl, map);
				if (vo != null) {
					// Any non-zero status with non-empty data counts as success here.
					if (vo.getStatus()!=0&&JStringUtils.isNotEmpty(vo.getDataStr())) {
						activityInfo = JSON.parseObject(vo.getDataStr(), ActivityInfo.class);
						handler.sendEmptyMessage(1);
					}else {
						handler.sendEmptyMessage(3);
					}
				}else {
					handler.sendEmptyMessage(2);
				}
			}else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Ends the pull-to-refresh animation whatever the outcome, because results and errors
			// travel separately as messages.
			pullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
		
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Each pull starts a new fetch, and onCreate calls this directly for the favFlag case.
		new LoadActivityThread().execute();
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own buttons first; this switch then handles submit and share.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.submit:
			if (JStringUtils.isEmpty(name.getText().toString())) {
				Util.showToast("请输入姓名");
				break;
			}else if (JStringUtils.isEmpty(phone.getText().toString())) {
				Util.showToast("请输入电话");
				break;
			}
			// The login check comes only after both fields pass, so an empty field never leads to
			// the login screen.
			final User user=Util.getLoginUser();
			// Reuses this activity's intent with all its extras, adding loginPosition 11 and
			// retargeting it at LoginActivity.
			Intent intent = getIntent();
			if (user==null) {
				intent.putExtra("loginPosition", 11);
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}else {
				// Posts the event id, the user's id, the phone and the name from a plain thread,
				// and reports back through the same handler codes.
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message msg = new Message();
						if (Util.getNetwork()) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("id",String.valueOf(activityInfo.getId()));
							map.put("mId",String.valueOf(user.getId()));
							map.put("phone",phone.getText().toString());
							map.put("name",name.getText().toString());
							ResultVo vo = Util.getRemoteInfo(submitUrl, map);
							if (vo != null) {
								// Only status 1 counts as joined. Any other status shows the
								// server's message through code 4.
								if (vo.getStatus()==1) {
									handler.sendEmptyMessage(5);
								}else{
									msg.obj=vo.getMsg();
									msg.what =4;
									handler.sendMessage(msg);
								}
							}else {
								handler.sendEmptyMessage(2);
							}
						}else {
							handler.sendEmptyMessage(0);
						}
					}
				}).start();
			}
			break;
		case R.id.btn_share:
			HashMap<String, String> d= new HashMap<String, String>();
			d.put("id", String.valueOf(activityInfo.getId()));
			d.put("type", "10");
			d.put("title",activityInfo.getTitle());
			// An event not loaded (yet) has no picture or intro: the panel's defaults stand in.
			d.put("imageUrl", Util.getImageUrl(activityInfo.getPic()));
			// The intro HTML becomes plain text, and text longer than 140 characters keeps its
			// first 139: a 200-character intro shares 139.
			String c = Html.fromHtml(activityInfo.getIntro() == null ? "" : activityInfo.getIntro()).toString();
			if (c.length()>140) {
				c=c.substring(0, 139);
			}
			d.put("content", c);
			d.put("url", Util.getImageUrl(""));
			showShare(false, d);
			break;
		}
	}
	
}
