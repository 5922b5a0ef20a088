package com.galsavel.soyo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.cards.CardsListActivity;
import com.galsavel.soyo.activity.event.EventListActivity;
import com.galsavel.soyo.activity.feedback.FeedBackActivity;
import com.galsavel.soyo.activity.hot.MyTopicListActivity;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.activity.psychology.ReplayActivity;
import com.galsavel.soyo.domain.SpaceCount;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MyHomeActivity extends BaseActivity implements Handler.Callback {
	private ImageView userHead, imageVIP;
	private ImageView imageEvent, imageNotice;
	private TextView accountName;
	private TextView publicCount;
	private TextView eventCount, cardsCount, schoolNoticCount;
	private TextView regeditDate;
	private TextView myTopicCount;
	private TextView myEventCount;
	private TextView myQuestionCount;
	private RelativeLayout eventLayout, topicLayout, schoolNoticLayout;
	private RelativeLayout cardsLayout;
	private RelativeLayout feedbackLayout, questionLayout;
	private User user;
	private String spaceUrl;
	private Handler handler;
	private SpaceCount spaceCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_myhome, R.string.my_home);

		footLayout.setVisibility(View.VISIBLE);
		user = Util.getLoginUser();
		userHead = (ImageView) findViewById(R.id.accountImage);
		accountName = (TextView) findViewById(R.id.account);
		spaceUrl = Util.getUrl(R.string.url_space_myspace);
		handler = new Handler(this);
		btnShare.setVisibility(View.GONE);
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.my_head_bg);
		userHead.setLayoutParams(new FrameLayout.LayoutParams(wh[0], wh[1]));
		wh = Util.getBitMapWidthAndHeight(R.drawable.list);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, wh[1]);
		topicLayout = (RelativeLayout) findViewById(R.id.topicLayout);
		topicLayout.setBackgroundDrawable(SoyoSelector
				.getStatusDrawables(R.drawable.list, R.drawable.list_1));
		topicLayout.setLayoutParams(params);

		eventLayout = (RelativeLayout) findViewById(R.id.eventLayout);
		eventLayout.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.list, R.drawable.list_1));
		eventLayout.setLayoutParams(params);

		questionLayout = (RelativeLayout) findViewById(R.id.questionLayout);
		questionLayout.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.list, R.drawable.list_1));
		questionLayout.setLayoutParams(params);
		feedbackLayout = (RelativeLayout) findViewById(R.id.feedbackLayout);
		feedbackLayout.setBackgroundDrawable(SoyoSelector
				.getStatusDrawables(R.drawable.list, R.drawable.list_1));
		feedbackLayout.setLayoutParams(params);

		cardsLayout = (RelativeLayout) findViewById(R.id.cardsLayout);
		cardsLayout.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.list, R.drawable.list_1));
		cardsLayout.setLayoutParams(params);
		
		schoolNoticLayout = (RelativeLayout) findViewById(R.id.schoolNoticLayout);
		schoolNoticLayout.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.list, R.drawable.list_1));
		schoolNoticLayout.setLayoutParams(params);
		
		publicCount = (TextView) findViewById(R.id.public_count);
		eventCount = (TextView) findViewById(R.id.activity_count);
		regeditDate = (TextView) findViewById(R.id.regedit_date);
		myTopicCount = (TextView) findViewById(R.id.myTopicCount);
		myEventCount = (TextView) findViewById(R.id.myeventCount);
		myQuestionCount = (TextView) findViewById(R.id.myquestionCount);
		cardsCount = (TextView) findViewById(R.id.myCardsCount);
		schoolNoticCount = (TextView) findViewById(R.id.schoolNoticCount);

		imageVIP = (ImageView) findViewById(R.id.vip);
		imageVIP.setImageBitmap(Util.getBitmap(R.drawable.vip));
		btnMyHome.setBackgroundDrawable(Util
				.getBitmapDrawable(R.drawable.myhome_1));
		btnMyHome.setOnClickListener(null);
		imageNotice = (ImageView) findViewById(R.id.icon_public);
		imageEvent = (ImageView) findViewById(R.id.icon_activity);
		publicCount.setVisibility(View.GONE);
		eventCount.setVisibility(View.GONE);
		myTopicCount.setVisibility(View.GONE);
		myEventCount.setVisibility(View.GONE);
		myQuestionCount.setVisibility(View.GONE);
		cardsCount.setVisibility(View.GONE);
		schoolNoticCount.setVisibility(View.GONE);
		findViewById(R.id.myTopic_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		findViewById(R.id.myevent_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		findViewById(R.id.myquestion_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		findViewById(R.id.myfeedback_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		findViewById(R.id.myCards_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		findViewById(R.id.schoolNotic_right).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.list_right_1));
		getRemoteView();
	}

	// Loads the space counters in the background; results go to handleMessage
	// (0: no network, 2: no response, 3: request failed, 4: data loaded).
	void getRemoteView() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (Util.getNetwork()) {
					HashMap<String, String> param = new HashMap<String,String>();
					param.put("mid",
							String.valueOf(user.getId()));
					int maxNoticeId = currentActivity.getSharedPreferences(
							NoticeListActivity.class.getName(),
							Context.MODE_PRIVATE).getInt("maxNoticId", 0);
					param.put("maxNoticeId", String.valueOf(maxNoticeId));
					
					int maxTopicid = currentActivity.getSharedPreferences(
							NoticeListActivity.class.getName(),
							Context.MODE_PRIVATE).getInt("maxTopicid", 0);
					param.put("maxTRId",
							String.valueOf(maxTopicid));
					int maxQuestionid = currentActivity.getSharedPreferences(
							NoticeListActivity.class.getName(),
							Context.MODE_PRIVATE).getInt("maxQuestionid", 0);
					param.put("maxFaqId", String.valueOf(maxQuestionid));
					int maxCardsId = currentActivity.getSharedPreferences(
							NoticeListActivity.class.getName(),
							Context.MODE_PRIVATE).getInt("maxCardsId", 0);
					param.put("maxCardsId", String.valueOf(maxCardsId));
					int maxSchoolNoticId = currentActivity.getSharedPreferences(
							NoticeListActivity.class.getName(),
							Context.MODE_PRIVATE).getInt("maxSchoolNoticId", 0);
					param.put("maxSchoolNoticId", String.valueOf(maxSchoolNoticId));
					ResultVo resultVo = Util.getRemoteInfo(spaceUrl, param);

					if (resultVo != null) {
						if (resultVo.getStatus() == 1
								&& JStringUtils.isNotEmpty(resultVo
										.getDataStr())) {
							spaceCount = JSON.parseObject(
									resultVo.getDataStr(), SpaceCount.class);
							handler.sendEmptyMessage(4);
						} else {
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

	@Override
	public boolean handleMessage(Message msg) {
		Bitmap bitmap;
		int[] wh;
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			wh = Util.getBitMapWidthAndHeight(R.drawable.my_head_bg);
			bitmap = Util.getRemoteImage(
					Util.getImageUrl(spaceCount.getHeadPic()), wh[0], wh[1]);
			if (bitmap != null) {
				userHead.setImageBitmap(Util.GetRoundedCornerBitmap(bitmap));
			}
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:
			setContent();
			break;
		}
		return false;
	}

	private void setContent() {
		if (spaceCount != null) {
			if (JStringUtils.isNotEmpty(spaceCount.getName())) {
				accountName.setText(spaceCount.getName());
			}
			if (spaceCount.getLevel() < 2) {
				((TextView)findViewById(R.id.vip_level)).setText("普通用户");
				imageVIP.setVisibility(View.INVISIBLE);
			}else {
				((TextView)findViewById(R.id.vip_level)).setText("VIP用户");
				imageVIP.setVisibility(View.VISIBLE);
			}
			if (spaceCount.getNoticeCount() > 0) {
				publicCount.setVisibility(View.VISIBLE);
				publicCount.setText(String.valueOf(spaceCount.getNoticeCount()));
			} else {
				publicCount.setVisibility(View.GONE);
				imageNotice.setPadding(0, 5, 0, 0);
			}
			if (spaceCount.getPartyCount() > 0) {
				eventCount.setVisibility(View.VISIBLE);
				eventCount.setText(String.valueOf(spaceCount.getPartyCount()));
			} else {
				eventCount.setVisibility(View.GONE);
				imageEvent.setPadding(0, 5, 0, 0);
			}
			if (spaceCount.getMyTopicCount() > 0) {
				myTopicCount.setVisibility(View.VISIBLE);
				myTopicCount
						.setText(String.valueOf(spaceCount.getMyTopicCount()));
			}
			if (spaceCount.getMyPartyCount() > 0) {
				myEventCount.setVisibility(View.VISIBLE);
				myEventCount
						.setText(String.valueOf(spaceCount.getMyPartyCount()));
			}
			if (spaceCount.getMyQuestionCount() > 0) {
				myQuestionCount.setVisibility(View.VISIBLE);
				myQuestionCount.setText(String.valueOf(spaceCount.getMyQuestionCount()));
			}
			if (spaceCount.getMyCardsCount() > 0) {
				cardsCount.setVisibility(View.VISIBLE);
				cardsCount.setText(String.valueOf(spaceCount.getMyCardsCount()));
			}
			if (spaceCount.getMySchoolNoticCount() > 0) {
				schoolNoticCount.setVisibility(View.VISIBLE);
				schoolNoticCount.setText(String.valueOf(spaceCount.getMySchoolNoticCount()));
			}
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(spaceCount.getCreateTime());
			regeditDate.setText(new SimpleDateFormat("yyyy-MM-dd", Locale
					.getDefault()).format(calendar.getTime()));
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.noticeLayout:
			intent.setClass(this, NoticeListActivity.class);
			intent.putExtra("type", R.id.noticeLayout);
			startActivity(intent);
			break;
		case R.id.recommendEventLayout:
			intent.setClass(this, EventListActivity.class);
			intent.putExtra("recommend", true);
			startActivity(intent);
			break;
		case R.id.faqLayout:
			intent.setClass(this, NoticeListActivity.class);
			intent.putExtra("type", R.id.faqLayout);
			startActivity(intent);
			break;
		case R.id.topicLayout:
			if (spaceCount != null && spaceCount.getMaxTopicid() > 0) {
				currentActivity.getSharedPreferences(
						NoticeListActivity.class.getName(),
						Context.MODE_PRIVATE)
						.edit()
						.putInt("maxTopicid", spaceCount.getMaxTopicid())
						.commit();
			}
			myTopicCount.setVisibility(View.GONE);
			intent.setClass(this, MyTopicListActivity.class);
			startActivity(intent);
			break;
		case R.id.schoolNoticLayout:
			if (spaceCount != null && spaceCount.getMaxSchoolNoticId() > 0) {
				currentActivity.getSharedPreferences(
						NoticeListActivity.class.getName(),
						Context.MODE_PRIVATE)
						.edit()
						.putInt("maxSchoolNoticId", spaceCount.getMaxSchoolNoticId())
						.commit();
			}
			schoolNoticCount.setVisibility(View.GONE);
			intent.setClass(this, CardsListActivity.class);
			intent.putExtra("noticeType", "1");
			startActivity(intent);
			break;
		case R.id.cardsLayout:
			if (spaceCount != null && spaceCount.getMaxCardsid() > 0) {
				currentActivity.getSharedPreferences(
						NoticeListActivity.class.getName(),
						Context.MODE_PRIVATE)
						.edit()
						.putInt("maxCardsId", spaceCount.getMaxCardsid())
						.commit();
			}
			cardsCount.setVisibility(View.GONE);
			intent.setClass(this, CardsListActivity.class);
			intent.putExtra("noticeType", "0");
			startActivity(intent);
			break;
		case R.id.eventLayout:
			intent.setClass(this, NoticeListActivity.class);
			intent.putExtra("type", R.id.eventLayout);
			startActivity(intent);
			break;
		case R.id.questionLayout:
			if (spaceCount != null && spaceCount.getMaxQuestionid() > 0) {
				currentActivity.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE)
						.edit().putInt("maxQuestionid", spaceCount.getMaxQuestionid())
						.commit();
			}
			myQuestionCount.setVisibility(View.GONE);
			intent.setClass(this, ReplayActivity.class);
			intent.putExtra("mine", true);
			startActivity(intent);
			break;
		case R.id.feedbackLayout:
			intent.setClass(this, FeedBackActivity.class);
			startActivity(intent);
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getRemoteView();
	}
}
