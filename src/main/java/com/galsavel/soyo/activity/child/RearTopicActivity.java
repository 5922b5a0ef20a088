/*
 * Shows one parenting topic: its question, picture, HTML reply and creation date. The topic
 * arrives one of two ways. Either it comes whole as JSON in the "topic" extra and is shown at
 * once, or, when "favFlag" is set, only its id is known and LoadTopicThread fetches it in the
 * background. That task reports through the Handler with a code, and handleMessage on the main
 * thread calls setContent on success or shows a toast. The zoom controls step a shared fontSize
 * through the five WebView text sizes, and the share button builds its data from whatever
 * rearTopic holds at that moment.
 */
package com.galsavel.soyo.activity.child;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.RearTopic;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class RearTopicActivity extends BaseActivity implements Callback, OnRefreshListener<ScrollView>{

	PullToRefreshScrollView pullToRefreshScrollView;
	RearTopic rearTopic;
	Handler handler;
	ImageView topicIcon;
	private TextView topicTitle;
	
	private WebView topicContent;
	private TextView topicBiref;
	
	private ZoomControls controls;
	/**
	 * Index 1 to 5 for SMALLEST to LARGEST text size; the zoom listeners keep it between those
	 * bounds and in step with the WebView settings.
	 */
	private int fontSize;
	private WebSettings settings;
	
	/**
	 * Endpoint that returns one topic by id; LoadTopicThread reads it.
	 */
	String topicUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity=this;
		putActivity();
		addView(R.layout.activity_topic,R.string.rear_child);
		
		topicUrl=Util.getUrl(R.string.url_pareage_topic);
		
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_share, R.drawable.btn_share_1));
		btnShare.setText("分享");
		
		
		pullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.topicLayout);
		pullToRefreshScrollView.setOnRefreshListener(this);
		
		// A height of 0 leaves the comment area at the bottom taking no space on this screen.
		LayoutParams p1=new LayoutParams(LayoutParams.FILL_PARENT, 0);
		p1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		findViewById(R.id.commentLayout).setLayoutParams(p1);
		handler=new Handler(this);
		
		topicTitle = (TextView) findViewById(R.id.topicTitle);
		
		topicIcon= (ImageView) findViewById(R.id.topicIcon);

		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		p.topMargin=5;
		p.leftMargin=10;
		p.rightMargin=10;
		topicIcon.setLayoutParams(p);
		
		topicContent = (WebView) findViewById(R.id.topicContent);
		settings=topicContent.getSettings();
		settings.setSupportZoom(true);
		settings.setTextSize(TextSize.LARGER);
		// Picks the default zoom from screen density; any density not listed is treated like high
		// density (FAR).
		switch (metrics.densityDpi) {  

		case DisplayMetrics.DENSITY_LOW:  

			settings.setDefaultZoom(ZoomDensity.CLOSE);  

			break;  

		case DisplayMetrics.DENSITY_MEDIUM:  

			settings.setDefaultZoom(ZoomDensity.MEDIUM);  

			break;  

		case DisplayMetrics.DENSITY_HIGH:  

			settings.setDefaultZoom(ZoomDensity.FAR);  

			break;  

		default:  

			settings.setDefaultZoom(ZoomDensity.FAR); 

			break;  

		}  
		// Reads back the size just set, so with LARGER above fontSize starts at 4 and one zoom-in
		// reaches LARGEST.
		if(settings.getTextSize()==TextSize.SMALLEST){
			fontSize=1;
		}else if(settings.getTextSize()==TextSize.SMALLER){
			fontSize=2;
		}else if(settings.getTextSize()==TextSize.NORMAL){
			fontSize=3;
		}else if(settings.getTextSize()==TextSize.LARGER){
			fontSize=4;
		}else if(settings.getTextSize()==TextSize.LARGEST){
			fontSize=5;
		}
		settings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);  

		
		topicBiref = (TextView) findViewById(R.id.comment_bief);
		
		Bundle bundle= getIntent().getExtras();
		// With favFlag, a blank topic carrying only the id is fetched; its fields stay empty until
		// the handler's code 1 calls setContent.
		if(bundle.getBoolean("favFlag")){
			rearTopic=new RearTopic();
			rearTopic.setId(bundle.getInt("topicId"));
			onRefresh(pullToRefreshScrollView);
		}else{
			rearTopic=JSON.parseObject(bundle.getString("topic"),RearTopic.class);
			setContent();
		}
		
		controls=(ZoomControls) findViewById(R.id.zoomControls);
		// Zoom in raises fontSize and clamps it at 5, so pressing at LARGEST leaves it unchanged;
		// zoom out below does the same at 1.
		controls.setOnZoomInClickListener(new OnClickListener() {
			public void onClick(View v) {
				fontSize+=1;
				if(fontSize>5){
					fontSize=5;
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
		
		controls.setOnZoomOutClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				fontSize-=1;
				if(fontSize<1){
					fontSize=1;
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
	}
	
	
	/**
	 * Copies rearTopic into the views. The title, picture and reply are each set only when
	 * non-empty, so on a refresh an empty field leaves the old view content. The date is always
	 * written, from getCreatetime milliseconds as yyyy-MM-dd.
	 */
	void setContent(){
		if(rearTopic!=null){
			if(JStringUtils.isNotEmpty(rearTopic.getQuestion())){
				topicTitle.setText(rearTopic.getQuestion());
			}
			
			if(JStringUtils.isNotEmpty(rearTopic.getPicture())){
				// The picture loads in its own task, with the screen width passed for both width
				// and height arguments.
				new LoadImageThread(topicIcon,  rearTopic.getPicture(),
						metrics.widthPixels,
						metrics.widthPixels).execute();
			}
			
			if(JStringUtils.isNotEmpty(rearTopic.getReply())){
				// The reply is HTML and is shown as a page with no base URL.
				topicContent.loadDataWithBaseURL(null,
						rearTopic.getReply(), "text/html", "utf-8", null);
			}
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			Calendar calendar=Calendar.getInstance();
			calendar.setTimeInMillis(rearTopic.getCreatetime());
			topicBiref.setText("时间	"+sf.format(calendar.getTime()));
		}
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			HashMap<String, String> datas=new HashMap<String, String>();
			datas.put("id", rearTopic.getId()+"");
			datas.put("type", "5");
			datas.put("title", rearTopic.getQuestion());
			// A topic not loaded (yet) has no picture or reply: the panel's defaults stand in.
			datas.put("imageUrl", Util.getImageUrl(rearTopic.getPicture(), true));
			// Turns the reply's HTML into plain text, with a null reply treated as empty; text
			// over 140 characters keeps its first 139.
			String intor=Html.fromHtml(rearTopic.getReply()==null ? "" : rearTopic.getReply()).toString();
			if(intor.length()>140){
				intor=intor.substring(0, 139);
			}
			datas.put("content", intor);
			datas.put("url", Util.getImageUrl(""));
			showShare(false, datas);
			break;
		}
	}
	
	@Override
	public void onRefresh(
			PullToRefreshBase<ScrollView> refreshView) {
		// Each pull starts a fresh task; it replaces rearTopic only when the fetch and parse
		// succeed.
		new LoadTopicThread().execute();
	}
	

	/**
	 * Fetches the topic by id off the main thread. It sends code 0 with no network, 2 with no
	 * result, 3 when status is 0 or the data is empty, 4 when parsing throws, and 1 after
	 * rearTopic has been replaced.
	 */
	class LoadTopicThread extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			if(Util.getNetwork()){
				HashMap<String,String> param=new HashMap<String,String>();
				param.put("id", rearTopic.getId()+"");
				ResultVo resultVo=Util.getRemoteInfo(topicUrl, param);
				if(resultVo!=null){
					if(resultVo.getStatus()!=0&&JStringUtils.isNotEmpty(resultVo.getDataStr())){
						try {
							rearTopic=JSON.parseObject(resultVo.getDataStr(),RearTopic.class);
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(4);
						}
					}else{
						handler.sendEmptyMessage(3);
					}
				}else{
					handler.sendEmptyMessage(2);
				}
			}else{
				handler.sendEmptyMessage(0);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Ends the pull indicator whatever the outcome; the handler deals with the result
			// separately.
			pullToRefreshScrollView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}


	/**
	 * Runs on the main thread, where the Handler was created, so setContent may touch views here.
	 */
	@Override
	public boolean handleMessage(Message msg) {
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
		}
		return false;
	}
}
