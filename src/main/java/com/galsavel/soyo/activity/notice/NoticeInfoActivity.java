/*
 * Shows one piece of content (a flash image, a notice or a FAQ entry) in a WebView, with the
 * intent's "type" extra choosing which JSON extra is parsed and which title is used. onCreate
 * wires up the views, the zoom density and the font-size zoom buttons, then calls setContent to
 * fill the title, the date line and the HTML body. For notices only, a pull-to-refresh or the
 * share button starts LoadNoticeInfoThread, which fetches the notice by id off the UI thread. It
 * reports back through handler message codes that handleMessage turns into a redraw or a toast.
 */
package com.galsavel.soyo.activity.notice;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.FlashImage;
import com.galsavel.soyo.domain.Notice;
import com.galsavel.soyo.domain.SystemFaq;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * The activity is its own refresh listener and Handler callback, so background results come back
 * through handleMessage on the thread that built the handler.
 */
public class NoticeInfoActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ScrollView>, Handler.Callback {
	private PullToRefreshScrollView pullToRefreshScrollView;

	private TextView noticeTitle;
	private TextView noticeBrief;
	private WebView noticeContent;

	private WebSettings settings;
	private Handler handler;
	/**
	 * Holds 100001 for a flash image, or the view id R.id.noticeLayout or R.id.faqLayout; only the
	 * matching one of image, notice or faq is parsed.
	 */
	private int type;
	private Notice notice;
	private FlashImage image;
	private SystemFaq faq;
	
	/**
	 * Mirrors the WebView text-size step; the zoom listeners keep it within 1..5.
	 */
	private int fontSize;
	private ZoomControls controls;
	/**
	 * Resolved once in onCreate and read by LoadNoticeInfoThread.
	 */
	private String noticUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();

		noticUrl = Util.getUrl(R.string.url_notice_findById);
		
		Bundle bundle = getIntent().getExtras();
		type = bundle.getInt("type");

		if (type == 100001) {
			image = JSON.parseObject(bundle.getString("flash"),
					FlashImage.class);
			addView(R.layout.activity_topic, image.getTitle());
		} else if (type == R.id.noticeLayout) {
			addView(R.layout.activity_topic, getString(R.string.public_msg));
			notice = JSON
					.parseObject(bundle.getString("notice"), Notice.class);
		} else if (type == R.id.faqLayout) {
			addView(R.layout.activity_topic, getString(R.string.faq));
			faq = JSON
					.parseObject(bundle.getString("faq"), SystemFaq.class);
		}
		 
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.topicLayout);
		pullToRefreshScrollView.setOnRefreshListener(this);

		noticeTitle = (TextView) findViewById(R.id.topicTitle);
		noticeBrief = (TextView) findViewById(R.id.comment_bief);
		noticeContent = (WebView) findViewById(R.id.topicContent);
		// Kept as a field because the zoom listeners change the text size long after onCreate.
		settings = noticeContent.getSettings();
		
		settings.setSupportZoom(true);
		// Setting LARGER here means the mapping below starts fontSize at 4.
		settings.setTextSize(WebSettings.TextSize.LARGER);
		// Only low and medium density zoom closer; high and every other density fall back to FAR.
		switch (metrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			break;
		case DisplayMetrics.DENSITY_HIGH:
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			break;
		default:
			settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		}
		
		// fontSize runs from 1 (smallest) to 5 (largest)
		if (settings.getTextSize().equals(WebSettings.TextSize.SMALLEST))
			fontSize = 1;
		else if (settings.getTextSize().equals(WebSettings.TextSize.SMALLER))
			fontSize = 2;
		else if (settings.getTextSize().equals(WebSettings.TextSize.NORMAL))
			fontSize = 3;
		else if (settings.getTextSize().equals(WebSettings.TextSize.LARGER))
			fontSize = 4;
		else if (settings.getTextSize().equals(WebSettings.TextSize.LARGEST))
			fontSize = 5;
		
		controls = (ZoomControls) findViewById(R.id.zoomControls);
		controls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: from 4, one zoom-in gives 5 (LARGEST); further taps stay at 5 because
				// of the clamp.
				fontSize = fontSize + 1;
				if (fontSize > 5)
					fontSize = 5;

				switch (fontSize) {
				case 1:
					settings.setTextSize(WebSettings.TextSize.SMALLEST);
					break;
				case 2:
					settings.setTextSize(WebSettings.TextSize.SMALLER);
					break;
				case 3:
					settings.setTextSize(WebSettings.TextSize.NORMAL);
					break;
				case 4:
					settings.setTextSize(WebSettings.TextSize.LARGER);
					break;
				case 5:
					settings.setTextSize(WebSettings.TextSize.LARGEST);
					break;
				}
			}
		});
		controls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Example: from 2, one zoom-out gives 1 (SMALLEST); further taps stay at 1.
				fontSize = fontSize - 1;
				if (fontSize < 1) {
					fontSize = 1;
				}
				switch (fontSize) {
				case 1:
					settings.setTextSize(WebSettings.TextSize.SMALLEST);
					break;
				case 2:
					settings.setTextSize(WebSettings.TextSize.SMALLER);
					break;
				case 3:
					settings.setTextSize(WebSettings.TextSize.NORMAL);
					break;
				case 4:
					settings.setTextSize(WebSettings.TextSize.LARGER);
					break;
				case 5:
					settings.setTextSize(WebSettings.TextSize.LARGEST);
					break;
				}
			}
		});
		
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// The comment area of the shared topic layout is hidden for all three types.
		findViewById(R.id.commentLayout).setVisibility(View.GONE);

		// Created here, on the UI thread, before any refresh can start the task that posts to it.
		handler = new Handler(this);
		setContent();
	}

	private void setContent() {
		// Formats the creation time as year-month-day in the device locale.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		if (type == 100001) {

			if (image != null) {
				// A flash image shows only its HTML body; the title and date line are hidden.
				noticeTitle.setVisibility(View.GONE);
				if (JStringUtils.isNotEmpty(image.getContent())) {
					// An empty body skips the load, so the WebView keeps whatever it showed
					// before.
					noticeContent.loadDataWithBaseURL(null, image.getContent(), "text/html", "utf-8", null);
				}
				noticeBrief.setVisibility(View.GONE);
			}
		} else if (type == R.id.noticeLayout) {
			if (notice != null) {
				if (JStringUtils.isNotEmpty(notice.getTitle()))
					noticeTitle.setText(notice.getTitle());

				if (JStringUtils.isNotEmpty(notice.getContent())) {
					noticeContent.loadDataWithBaseURL(null, notice.getContent(), "text/html", "utf-8", null);
				}
				Calendar calendar = Calendar.getInstance();
				// createTime is read as epoch milliseconds.
				calendar.setTimeInMillis(notice.getCreateTime());
				noticeBrief.setText("发布时间:\t"+sf.format(calendar.getTime()));
			}
		} else if (type == R.id.faqLayout) {
			if (faq != null) {
				if (JStringUtils.isNotEmpty(faq.getQuestion()))
					noticeTitle.setText(faq.getQuestion());

				if (JStringUtils.isNotEmpty(faq.getAnswer())) {
					noticeContent.loadDataWithBaseURL(null, faq.getAnswer(), "text/html", "utf-8", null);
				}
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(faq.getCreatetime());
				noticeBrief.setText("发布时间:\t"+sf.format(calendar.getTime()));
			}
		}
	}
	
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Shows the loading views and hides the share button until handleMessage restores them.
		if( type == R.id.noticeLayout ) {
			gifView.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.VISIBLE);
			btnShare.setVisibility(View.GONE);
			
			new LoadNoticeInfoThread().execute();
		} else {
			// Nothing reloads for the other types, so a pull ends at once.
			pullToRefreshScrollView.onRefreshComplete();
		}
	}

	@SuppressWarnings("rawtypes")
	class LoadNoticeInfoThread extends AsyncTask {
		@Override
		protected Object doInBackground(Object... params) {
			if (Util.getNetwork()) {
				
				HashMap<String, String> param = new HashMap<String, String>();
				// The notice's id is the only request parameter; the response replaces the whole
				// notice.
				param.put("id", notice.getId()+"");
				ResultVo resultVo = Util.getRemoteInfo(noticUrl, param);
				if (resultVo != null) {
					// A status of 0 or an empty data string posts 3; a null result posts 2; no
					// network posts 0.
					if (resultVo.getStatus() == 0
							|| !JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						handler.sendEmptyMessage(3);
					} else {
						// The field is replaced before message 1 is sent, so setContent redraws
						// from the fetched notice.
						notice = JSON.parseObject(resultVo.getDataStr(), Notice.class);
						handler.sendEmptyMessage(1);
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
		protected void onPostExecute(Object result) {
			// Runs on the UI thread after doInBackground, ending the pull animation whatever the
			// outcome was.
			pullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The codes are 0 for no network, 1 for fresh data, 2 when the host gave no result and 3
		// for a bad status or empty data.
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
		}

		// Every code, including unknown ones, restores the loading views and the share button.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		// Returning false lets Handler go on to its own handleMessage after this callback.
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// The share button acts as a refresh trigger; for flash images and FAQs this only ends
			// the refresh.
			onRefresh(pullToRefreshScrollView);
			break;
		default:
			break;
		}
	}
}
