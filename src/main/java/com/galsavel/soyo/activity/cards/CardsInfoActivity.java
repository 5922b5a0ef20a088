/*
 * Shows one card record that arrives as JSON under the "records" extra: a title chosen by its
 * actype, an image loaded at screen width, and HTML content in a WebView whose text size the zoom
 * controls step through five levels. A pull on the scroll view or a press of the share button
 * shows the progress views and runs LoadNoticeInfoThread, which fetches the record again by id off
 * the main thread. The task reports through handler with a message code, and handleMessage, on the
 * main thread, redraws or shows a toast and then hides the progress views. The records field is
 * shared: the task replaces it and setContent reads it.
 */
package com.galsavel.soyo.activity.cards;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.CardRecords;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

public class CardsInfoActivity extends BaseActivity implements
		OnRefreshListener<ScrollView>, Callback {

	private PullToRefreshScrollView pullToRefreshScrollView;
	private TextView noticeTitle, noticeBrief;
	private WebView noticeContent;
	private ImageView noticeImage;
	private Handler handler;
	private String recordUrl;
	private CardRecords records;
	/**
	 * Text-size step from 1 (SMALLEST) to 5 (LARGEST); the zoom buttons move it one step at a time
	 * and keep it in that range.
	 */
	private int fontSize;
	private ZoomControls controls;
	private WebSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		recordUrl = Util.getUrl(R.string.url_cards_findById);
		// The launching intent must carry extras holding a "records" JSON string; setContent draws
		// nothing while records is null.
		String recordStr = getIntent().getExtras().getString("records");
		records = JSON.parseObject(recordStr, CardRecords.class);
		addView(R.layout.activity_topic, getString(R.string.my_cards));
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.topicLayout);
		pullToRefreshScrollView.setOnRefreshListener(this);
		noticeTitle = (TextView) findViewById(R.id.topicTitle);
		noticeBrief = (TextView) findViewById(R.id.comment_bief);
		noticeContent = (WebView) findViewById(R.id.topicContent);
		noticeImage = (ImageView) findViewById(R.id.topicIcon);
		// Full-width image with a small margin on the top and both sides.
		LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		p.topMargin = 5;
		p.leftMargin = 10;
		p.rightMargin = 10;
		noticeImage.setLayoutParams(p);
		settings = noticeContent.getSettings();

		settings.setSupportZoom(true);
		settings.setTextSize(WebSettings.TextSize.LARGER);
		// Default zoom follows screen density: low density gets CLOSE, medium gets MEDIUM, and
		// high or any other density gets FAR.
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
			break;
		}
		// Turns the current text size into a step; since LARGER was set just above, fontSize
		// normally starts at 4.
		if (settings.getTextSize() == WebSettings.TextSize.SMALLEST) {
			fontSize = 1;
		} else if (settings.getTextSize() == WebSettings.TextSize.SMALLER) {
			fontSize = 2;
		} else if (settings.getTextSize() == WebSettings.TextSize.NORMAL) {
			fontSize = 3;
		} else if (settings.getTextSize() == WebSettings.TextSize.LARGER) {
			fontSize = 4;
		} else if (settings.getTextSize() == WebSettings.TextSize.LARGEST) {
			fontSize = 5;
		}
		controls = (ZoomControls) findViewById(R.id.zoomControls);
		controls.setOnZoomInClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Raises the step and clamps it at 5, so a press at 5 stays at 5 and sets LARGEST
				// again.
				fontSize++;
				if (fontSize > 5) {
					fontSize = 5;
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
				default:
					break;
				}
			}
		});
		controls.setOnZoomOutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Lowers the step and clamps it at 1, so a press at 1 keeps SMALLEST.
				fontSize--;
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
				default:
					break;
				}
			}
		});

		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		findViewById(R.id.commentLayout).setVisibility(View.GONE);
		// Messages from the background task reach handleMessage on the thread that built this
		// handler, the main thread, so views may be changed there.
		handler = new Handler(this);
		// Progress views and the share button start hidden; handleMessage shows the share button
		// once a refresh has finished.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.GONE);
		setContent();
	}

	private void setContent() {
		SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
				Locale.getDefault());
		if (records != null) {
			// Titles exist only for actype 1, 0 and 3; any other value leaves the title as the
			// layout set it.
			if (records.getActype() == 1) {
				noticeTitle.setText("入校通知");
			} else if (records.getActype() == 0) {
				noticeTitle.setText("离校通知");
			} else if (records.getActype() == 3) {
				noticeTitle.setText("校园通知/公告");
			}
			if (JStringUtils.isNotEmpty(records.getImage())) {
				// The image is requested at screen width for both of its sizes.
				new LoadImageThread(noticeImage, records.getImage(),
						metrics.widthPixels, metrics.widthPixels).execute();
			}
			if (JStringUtils.isNotEmpty(records.getContent())) {
				// Content is shown as UTF-8 HTML with a null base URL, so relative links in it
				// have no page to resolve against.
				noticeContent.loadDataWithBaseURL(null, records.getContent(),
						"text/html", "utf-8", null);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Progress shows and share hides until handleMessage reports the outcome.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadNoticeInfoThread().execute();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes come from LoadNoticeInfoThread: 0 no network, 1 record reloaded, 2 no response, 3
		// status 0 or empty data, 4 data that does not parse.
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
			Util.showToast(getString(R.string.parse_error));
			break;
		default:
			break;
		}
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		// Returning false lets the Handler's own handleMessage run next, which does nothing for a
		// plain Handler.
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// The share button reloads the record instead of sharing it.
			onRefresh(pullToRefreshScrollView);
			break;

		default:
			break;
		}
	}

	class LoadNoticeInfoThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// The record is fetched again by its id; the reply counts only with a non-zero
				// status and non-empty data.
				param.put("id", records.getId() + "");
				ResultVo resultVo = Util.getRemoteInfo(recordUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						try {
							// records is written here on the background thread and read by
							// setContent after message 1 reaches the main thread.
							records = JSON.parseObject(resultVo.getDataStr(),
									CardRecords.class);
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(4);
						}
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
			// Runs on the main thread after doInBackground, so the pull indicator stops after the
			// message has been queued, whatever the outcome.
			pullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
