/*
 * Shows one topic and lets the user comment on it or share it. The topic comes either as JSON in
 * the launching intent's "topic" extra or, when "favFlag" is set, as an id only; in that case it
 * is fetched by RefreshThread before anything is shown. The comment thread and RefreshThread post
 * integer codes to a Handler built on this activity, and handleMessage turns each code into a
 * toast or a content refresh. The shared hotTopic field is read by every display, comment and
 * share path. The comment button either sends the typed text or opens TopicCommentActivity,
 * depending on whether the keyboard is judged open.
 */
package com.galsavel.soyo.activity.hot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.HotTopic;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.KeyBordLayout;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Acts as its own Handler callback for background results and as the pull-to-refresh listener of
 * topicLayout.
 */
public class TopicActivity extends BaseActivity implements Callback,OnRefreshListener<ScrollView>{
	private ZoomControls controls;
	private TextView topicTitle,commentBrief;
	private WebView topicContent,introContent;
	private ImageView topicIcon;
	private Button commentcount;
	private EditText comment;
	/**
	 * Holds the "type" extra, defaulting to 1. A value of 1 picks the hotTopic header title and
	 * share type "8"; any other value picks edutionTalk and "9".
	 */
	private int bigType;
	/**
	 * Ranges 1 to 5, mapping SMALLEST through LARGEST; the zoom buttons move it one step and clamp
	 * it at both ends.
	 */
	private int fontSize;
	/**
	 * Set by the size-change listener and read by onClick to choose between sending a comment and
	 * opening the comment list.
	 */
	private boolean showKeybord;
	private WebSettings settings;
	private KeyBordLayout parentLayout;
	private HotTopic hotTopic;
	private TextView introTitle;
	private String commentUrl,refreshUrl;
	private PullToRefreshScrollView topicLayout;
	private Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity=this;
		putActivity();
		Bundle b=getIntent().getExtras();
		bigType=b.getInt("type",1);
		if(bigType==1){
			addView(R.layout.activity_topic, R.string.hotTopic);
		}else{
			addView(R.layout.activity_topic, R.string.edutionTalk);
		}
		commentUrl=Util.getUrl(R.string.url_hot_replyTopic);
		refreshUrl=Util.getUrl(R.string.url_hot_findById);
		if(JStringUtils.isNotEmpty(b.getString("title"))){
			title.setText(b.getString("title"));
		}
		Util.setWidthAndHeight(btnShare, R.drawable.btn_share);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_share, R.drawable.btn_share_1));
		btnShare.setText("分享");
		topicTitle=(TextView) findViewById(R.id.topicTitle);
		commentBrief=(TextView) findViewById(R.id.comment_bief);
		topicContent=(WebView) findViewById(R.id.topicContent);
		introTitle=(TextView) findViewById(R.id.intro_tile);
		introContent=(WebView) findViewById(R.id.intro_content);
		settings=topicContent.getSettings();
		settings.setSupportZoom(true);
		settings.setTextSize(WebSettings.TextSize.LARGER);
		// Low density gets CLOSE and medium gets MEDIUM; high and every other density fall to FAR.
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
		default: //all other densities
			settings.setDefaultZoom(ZoomDensity.FAR);
		}
		// Derives the starting step from the text size set just above. Since that was LARGER,
		// fontSize starts at 4.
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
		topicIcon=(ImageView) findViewById(R.id.topicIcon);
		LinearLayout.LayoutParams ps=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ps.topMargin=5;
		ps.leftMargin=10;
		ps.rightMargin=10;
		topicIcon.setLayoutParams(ps);
		commentcount=(Button) findViewById(R.id.count);
		Util.setWidthAndHeight(commentcount, R.drawable.btn_comment_send);
		commentcount.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_comment_send, R.drawable.btn_comment_send_1));
		commentcount.setOnClickListener(this);
		parentLayout=(KeyBordLayout) findViewById(R.id.parentLayout);
		comment=(EditText) findViewById(R.id.comment);
		Util.setWidthAndHeight(comment, R.drawable.btn_comment_send);
		// Restores text typed before a login detour, if any.
		comment.setText(getIntent().getExtras().getString("comment"));
		controls=(ZoomControls) findViewById(R.id.zoomControls);
		controls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, from 4 one press gives 5 and LARGEST; another press stays at 5 with
				// no visible change.
				fontSize++;
				if (fontSize > 5) {
					fontSize = 5;
				}
				switch (fontSize) {
				case 1:
					settings.setTextSize(TextSize.SMALLEST);
					break;
				case 2:
					settings.setTextSize(TextSize.SMALLER);
					break;
				case 3:
					settings.setTextSize(TextSize.NORMAL);
					break;
				case 4:
					settings.setTextSize(TextSize.LARGER);
					break;
				case 5:
					settings.setTextSize(TextSize.LARGEST);
					break;
				}
			}
		});
		
		controls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For example, from 2 one press gives 1 and SMALLEST; further presses stay at 1.
				fontSize--;
				if (fontSize < 1) {
					fontSize = 1;
				}
				switch (fontSize) {
				case 1:
					settings.setTextSize(TextSize.SMALLEST);
					break;
				case 2:
					settings.setTextSize(TextSize.SMALLER);
					break;
				case 3:
					settings.setTextSize(TextSize.NORMAL);
					break;
				case 4:
					settings.setTextSize(TextSize.LARGER);
					break;
				case 5:

					settings.setTextSize(TextSize.LARGEST);
					break;
				}
			}
		});
		// Toggles the soft keyboard when a restored comment is present, so the user can continue
		// typing.
		if (JStringUtils.isNotEmpty(comment.getText().toString())) {
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		}
		parentLayout.setOnSizeChangeListener(new KeyBordLayout.OnSizechangeListener() {
			@Override
			public void sizeChange(int w, int h, int ow, int oh) {
				// A shrinking height is taken as the keyboard opening, which turns the button into
				// the send action; growing back restores the "(count)评论" label.
				if(h<oh){
					commentcount.setText("发送");
					showKeybord=true;
				}else{
					commentcount.setText("("+hotTopic.getApplycount()+")评论");
					showKeybord=false;
				}
			}
		});
		handler=new Handler(this);
		topicLayout=(PullToRefreshScrollView) findViewById(R.id.topicLayout);
		topicLayout.setOnRefreshListener(this);
		// With favFlag only the id is known, so onRefresh fetches the full topic and setContent
		// runs later from message 4.
		if(b.getBoolean("favFlag")){
			this.hotTopic=new HotTopic();
			this.hotTopic.setId(b.getInt("topicId"));
			onRefresh(this.topicLayout);
		}else{
			this.hotTopic=JSON.parseObject(b.getString("topic"),HotTopic.class);
			setContent();
		}
	}
	
	/**
	 * Fills the views from hotTopic and does nothing if it is null. Each optional field is skipped
	 * when empty, so views keep their layout defaults.
	 */
	private void setContent() {
		if(this.hotTopic!=null){
			if(JStringUtils.isNotEmpty(hotTopic.getTitle())){
				topicTitle.setText(hotTopic.getTitle());
			}
			if(JStringUtils.isNotEmpty(hotTopic.getContent())){
				topicContent.loadDataWithBaseURL(null, hotTopic.getContent(), "text/html", "utf-8", null);
			}
			if(JStringUtils.isNotEmpty(hotTopic.getPic())){
				Log.d("Topic", " W"+metrics.widthPixels);
				// Passes the screen width as both size arguments of LoadImageThread.
				new LoadImageThread(topicIcon,hotTopic.getPic(),metrics.widthPixels,metrics.widthPixels).execute();
			}
			// createtime is epoch milliseconds, shown as yyyy-MM-dd in the default locale.
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault());
			Calendar cale=Calendar.getInstance();
			cale.setTimeInMillis(hotTopic.getCreatetime());
			String createuser=hotTopic.getCreateuser();
			// A blank creator is shown as a fixed administrator label.
			if(JStringUtils.isBlank(createuser)){
				createuser="管理员";
			}
			commentBrief.setText("发布人:\t"+createuser+"\t\t\t时间:\t"+sdf.format(cale.getTime()));
			commentcount.setText("("+hotTopic.getApplycount()+")评论");
			// Without an intro, both the intro title and its WebView are removed from the layout.
			if(JStringUtils.isNotEmpty(hotTopic.getIntro())){
				introTitle.setText("导语");
				introContent.loadDataWithBaseURL(null, hotTopic.getIntro(), "text/html", "utf-8", null);
			}else{
				introTitle.setVisibility(View.GONE);
				introContent.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes 1 and 3 come from sendComment, 4 to 6 from RefreshThread, and 0 and 2 from both.
		// Code 0 means no network and 2 means a null remote result.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		switch (msg.what) {
		case 4:
			// Writes the fetched topic back into the launching intent, so later onClick calls
			// forward the full topic rather than the id-only one.
			getIntent().putExtra("topic", JSON.toJSONString(hotTopic));
			setContent();
			break;
		case 1:
			Util.showToast(getString(R.string.comment_success));
			comment.setText("");
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(getString(R.string.comment_failer));
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 5:
			Util.showToast(getString(R.string.parse_error));
			break;
		case 6:
			Util.showToast(getString(R.string.get_data_error));
			break;
		}
		// Runs for every code, ending the loading state that onRefresh started; returning false
		// leaves the message to the Handler's own handling.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
	@Override
	public void onClick(View view) {
		super.onClick(view);
		Intent intent=getIntent();
		switch (view.getId()) {
		case R.id.count:
			// While the keyboard is open the button sends; otherwise it forwards this same intent
			// to the comment list.
			if(showKeybord){
				sendComment();
			}else{
				// The topic goes along even before it has loaded; then only its id is known.
				intent.putExtra("topic", JSON.toJSONString(hotTopic));
				intent.setClass(this, TopicCommentActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.btn_share:
			HashMap<String,String> datas=new HashMap<String,String>();
			datas.put("id", hotTopic.getId()+"");
			if(bigType==1){
				datas.put("type", "8");
			}else{
				datas.put("type", "9");
			}
			datas.put("title", hotTopic.getTitle());
			datas.put("imageUrl", Util.getImageUrl(hotTopic.getPic()));
			// Strips the HTML content to plain text. Text over 140 characters keeps its first 139;
			// a 200-character body becomes 139.
			String intor=Html.fromHtml(JStringUtils.isNotEmpty(hotTopic.getContent())?hotTopic.getContent():"").toString();
			if(intor.length()>140){
				intor=intor.substring(0, 139);
			}
			datas.put("content", intor);
			datas.put("url", Util.getImageUrl(""));
			showShare(false, datas);
			break;
		}
		
	}

	private void sendComment() {
		// Empty text only shows a toast; nothing is sent and no login is asked for.
		final String commentStr=comment.getText().toString();
		if(JStringUtils.isEmpty(commentStr)){
			Util.showToast(getString(R.string.comment_empty));
		}else{
			final User user=Util.getLoginUser();
			// Without a logged-in user the text goes to the login path below instead of the
			// network.
			if(user!=null){
				final HashMap<String,String> param=new HashMap<String,String>();
				param.put("mid", user.getId()+"");
				param.put("topicId", this.hotTopic.getId()+"");
				param.put("content", commentStr);
				// The request runs off the main thread. Results reach the UI only through handler
				// codes: 1 for status 1, 3 for any other status, 2 for a null result and 0 for no
				// network.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(Util.getNetwork()){
							ResultVo vo=Util.getRemoteInfo(commentUrl,param);
							if(vo!=null){
								if(vo.getStatus()==1){
									handler.sendEmptyMessage(1);
								}else{
									handler.sendEmptyMessage(3);
								}
							}else{
								handler.sendEmptyMessage(2);
							}
						}else{
							handler.sendEmptyMessage(0);
						}
					}
				}).start();
			}else{
				// The typed text is stored under "comment", the extra that onCreate copies back
				// into the input field; LoginActivity reopens this topic for loginPosition 12.
				// This activity then closes.
				Intent intent=this.getIntent();
				intent.putExtra("comment", commentStr);
				intent.putExtra("loginPosition", 12);
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	}
	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// Hides sharing and shows the loading views until handleMessage reverses this on the first
		// posted code.
		btnShare.setVisibility(View.GONE);
		moreLayout.setVisibility(View.VISIBLE);
		gifView.setVisibility(View.VISIBLE);
		new RefreshThread().execute();
	}
	/**
	 * Fetches the topic by hotTopic's id on a background thread. Each outcome posts exactly one
	 * handler code.
	 */
	class RefreshThread extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			if(Util.getNetwork()){
				HashMap<String,String> param=new HashMap<String,String>();
				param.put("id", hotTopic.getId()+"");
				ResultVo vo=Util.getRemoteInfo(refreshUrl, param);
				if(vo!=null){
					// Status 0 or an empty data string posts 6.
					if(vo.getStatus()!=0){
						if(JStringUtils.isNotEmpty(vo.getDataStr())){
							try {
								// Replaces hotTopic from the background thread; message 4 then
								// makes the UI read it on the main thread. A parse exception posts
								// 5 and keeps the old object.
								hotTopic=JSON.parseObject(vo.getDataStr(),HotTopic.class);
								handler.sendEmptyMessage(4);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(5);
							}
						}else{
							handler.sendEmptyMessage(6);
						}
					}else{
						handler.sendEmptyMessage(6);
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
			// Stops the pull-to-refresh indicator whatever code was posted, because onPostExecute
			// runs on the main thread after doInBackground.
			topicLayout.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
}
