/*
 * Shared base for the top-level screens. onCreate builds a common frame from R.layout.base: a
 * hidden title bar, a content area, a hidden footer of navigation buttons and a loading animation.
 * Subclasses put their content in through addView, which shows the title bar only when given a
 * non-empty title. Footer clicks open the main, favourite, home or settings screens, and send a
 * user who is not logged in to the login screen. Worker threads for the favourite request and the
 * new-message check report back through a Handler built on BaseMessageHandler. The static flags
 * msgChecked and msgHasNew are shared by every instance, so the home button's badge state carries
 * across screens.
 */
package com.galsavel.soyo.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.domain.SpaceCount;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.GifView;

import java.util.HashMap;

/**
 * 一级页面父类. 首页，我的主页，我的收藏，设置.
 * 
 */
public class BaseActivity extends Activity implements OnClickListener{

	/**
	 * Screen metrics from Util, read once in onCreate and available to subclasses.
	 */
	protected DisplayMetrics metrics;
	protected Button btnIndex;
	protected Button btnBack;
	protected Button btnSetting;
	protected Button btnMyFavorite;
	protected Button btnMyHome;
	protected Button btnShare;
	protected LinearLayout titleLayout;
	protected LinearLayout mainLayout;
	protected LinearLayout footLayout;
	protected LinearLayout moreLayout;
	protected TextView title;
	protected GifView gifView;
	protected int functionType = 0;
	
	/**
	 * Created at the end of onCreate on the thread running it; both worker threads post their
	 * results here so view changes run on that thread.
	 */
	private Handler handler;
	/**
	 * Shown while a favourite request runs. BaseMessageHandler dismisses it and clears it to null,
	 * and toasts a result only while it is still set.
	 */
	private ProgressDialog dialog;
	protected Activity currentActivity;
	/**
	 * Static, so every subclass screen sees the same badge state. checkNewMsg sets it and pressing
	 * the home button clears it.
	 */
	public static boolean msgHasNew = false;
	/**
	 * Static guard: once a successful, non-empty response has been parsed, later screens skip the
	 * network query even if no count was positive.
	 */
	public static boolean msgChecked = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so anonymous listeners and threads can refer to the activity rather than to their
		// own this.
		currentActivity = this;
		
		setContentView(R.layout.base);
		
		metrics = Util.getMetrics();
		
		//初始化Title
		titleLayout = (LinearLayout) findViewById(R.id.baseTitleLayout);
		title = (TextView) findViewById(R.id.title);
		title.setTextAppearance(this, R.style.loginTitleStyle);
		titleLayout.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.top_bg_0));
		// The title bar stays hidden until addView receives a non-empty title.
		titleLayout.setVisibility(View.GONE);

		//初始化Main
		mainLayout = (LinearLayout) findViewById(R.id.baseMainLayout);
		
		moreLayout = (LinearLayout) findViewById(R.id.moreLayout);
		moreLayout.setVisibility(View.GONE);
		//初始化Foot
		footLayout = (LinearLayout) findViewById(R.id.baseFootLayout);
		
		// Index 1 is the bitmap height, so the footer is exactly as tall as foot_bg and pinned to
		// the bottom of the parent.
		int[] btnFoot = Util.getBitMapWidthAndHeight(R.drawable.foot_bg);
		RelativeLayout.LayoutParams footParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, btnFoot[1]);
        footParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		footLayout.setLayoutParams(footParam);
		footLayout.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.foot_bg));
		// The footer is hidden here; a screen that needs it must make it visible itself.
		footLayout.setVisibility(View.GONE);
		
		btnBack = (Button)findViewById(R.id.btn_back);
		Util.setWidthAndHeight(btnBack, R.drawable.btn_back);
		btnBack.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_back, R.drawable.btn_back_1));
		btnBack.setOnClickListener(this);
		
		btnShare = (Button)findViewById(R.id.btn_share);
		Util.setWidthAndHeight(btnShare, R.drawable.btn_refresh);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_refresh, R.drawable.btn_refresh_1));
		btnShare.setOnClickListener(this);		
		
		btnIndex = (Button)findViewById(R.id.btn_index);
		btnIndex.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.index, R.drawable.index_1));
		Util.setWidthAndHeight(btnIndex, R.drawable.index);
		btnIndex.setOnClickListener(this);
		
		btnMyFavorite = (Button)findViewById(R.id.btn_myfavorite);
		Util.setWidthAndHeight(btnMyFavorite, R.drawable.fav);
		btnMyFavorite.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.fav, R.drawable.fav_1));
		btnMyFavorite.setOnClickListener(this);

		btnMyHome = (Button)findViewById(R.id.btn_myhome);
		Util.setWidthAndHeight(btnMyHome, R.drawable.home);
		btnMyHome.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.home, R.drawable.home_1));
		btnMyHome.setOnClickListener(this);
		
		
		btnSetting = (Button)findViewById(R.id.btn_setting);
		Util.setWidthAndHeight(btnSetting, R.drawable.set);
		btnSetting.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.set, R.drawable.set_1));
		btnSetting.setOnClickListener(this);
		
		gifView = (GifView) findViewById(R.id.loadView);
		
		// The loading animation takes the width and height of the loading_imp bitmap, with a
		// 20-pixel right margin.
		int[] btnLoad = Util.getBitMapWidthAndHeight(R.drawable.loading_imp);
		LinearLayout.LayoutParams loadParam = new LinearLayout.LayoutParams(btnLoad[0], btnLoad[1]);
		loadParam.rightMargin = 20;

		gifView.setLayoutParams(loadParam);
		// The handler must exist before checkNewMsg, whose thread sends the badge message through
		// it.
		handler = new Handler(new BaseMessageHandler());
		checkNewMsg();
	}

	/**
	 * 添加页面内容及标题.
	 * @param resId 布局资源
	 * @param titleId 标题字符串资源
	 */
	public void addView(int resId,int titleId){
		addView(resId,getString(titleId));
	}
	public void addView(int resId,String title){
		// Inflated without a parent; addView(View,String) then supplies fill-parent layout params.
		View view = LayoutInflater.from(this).inflate(resId, null);
		addView(view,title);
	}
	
	public void addView(View view,String title){
		// Each call appends another child to mainLayout, so repeated calls stack views rather than
		// replace them.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT);
		mainLayout.addView(view,param);
		// For an empty or null title, the title bar keeps its current visibility and text.
		if (null != title && !TextUtils.isEmpty(title)) {
			titleLayout.setVisibility(View.VISIBLE);
			this.title.setText(title);
		}
		
	}
	/**
	 * This replaces the whole base layout, so the views bound in onCreate are no longer on screen.
	 */
	public void setView(int resId){
		setContentView(resId);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The home key is consumed with no action and the back key finishes the screen, both
		// returning false. Every other key goes to default handling.
		switch (keyCode) {
		 case KeyEvent.KEYCODE_HOME:
			 break;
		case KeyEvent.KEYCODE_BACK:
			finish();
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}
		return false;
	}
	

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_index:
			intent.setClass(currentActivity, MainActivity.class);
			startActivity(intent);
			break;
		// Without a logged-in user, the login screen opens with loginPosition 2 instead; the home
		// button below uses 3.
		case R.id.btn_myfavorite:			
			if(Util.getLoginUser()!= null){
				intent.setClass(currentActivity ,MyFavouriteActivity.class);
			}else{
				intent.putExtra("loginPosition", 2);
				intent.setClass(currentActivity ,LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btn_myhome:
			if(Util.getLoginUser()!= null){
				intent.setClass(currentActivity,MyHomeActivity.class);
			}else{
				intent.putExtra("loginPosition", 3);
				intent.setClass(currentActivity,LoginActivity.class);
			}
			startActivity(intent);
			// Only the flag is cleared here. The button image changes back the next time
			// checkNewMsg runs in a new screen's onCreate.
			msgHasNew = false;
			break;
		case R.id.btn_setting:
			startActivity(new Intent(currentActivity, SetActivity.class));
			break;	
		case R.id.btn_back:
			finish();
			break;
		default:
			break;
		}
	}


	
	/**
	 * Registers this screen with SoyoApplication. onCreate does not call it, but onDestroy always
	 * removes the screen.
	 */
	public void putActivity(){
		SoyoApplication.putActivity(this);
	}

	@Override
	protected void onDestroy() {
		SoyoApplication.removeActivity(this);
		super.onDestroy();
	}
	
	/**
	 * 分享.
	 *  
	 */
	protected void showShare(boolean silent,final HashMap<String,String> datas) {
		// The share text comes from datas: "title", "content" and "imageUrl" each fall back to a
		// fixed default when absent. "id" and "type" are used only by the favourite entry.
		final OnekeyShare oks = new OnekeyShare();
		 // address是接收人地址，仅在信息和邮件使用，否则可以不提供  
        oks.setAddress("12345678901");   
        // title标题，在印象笔记、邮箱、信息、微信（包括好友、朋友圈和收藏） 
        // 、易信（包括好友、朋友圈和收藏）、人人网和QQ空间使用  
        oks.setTitle(datas.get("title") == null ? "来自示例教育分享"  : datas.get("title"));
        // titleUrl是标题的网络链接，仅在人人网和QQ空间使用 
        oks.setTitleUrl("http://www.edu-share.example");
        // text是分享文本，所有平台都需要这个字段   
        oks.setText(datas.get("content") == null ? "来自示例教育分享"  : datas.get("content"));  
        oks.setUrl(datas.get("imageUrl") == null ? "http://www.edu-share.example"  : datas.get("imageUrl")); 
        // comment是我对这条分享的评论，仅在人人网和QQ空间使用  
        oks.setComment("来自示例教育分享");
        // site是分享此内容的网站名称，仅在QQ空间使用 
        oks.setSite(this.getApplicationContext()
				.getString(R.string.app_name));  
        // siteUrl是分享此内容的网站地址，仅在QQ空间使用  
        oks.setSiteUrl("http://www.edu-share.example");
        // silent is passed straight through to OnekeyShare.
        oks.setSilent(silent);
        Bitmap homeLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_index);
        OnClickListener homeListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(currentActivity, MainActivity.class);
				startActivity(intent);
				oks.finish();
			}
		};
		// Each custom entry closes the panel through oks.finish(). The home entry does so after
		// starting MainActivity.
		oks.setCustomerLogo(homeLogo, "首页", homeListener);
		
		Bitmap favouriteLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_fav);
        OnClickListener favouriteListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The panel is closed first. A logged-in user gets a worker-thread request;
				// otherwise the login screen opens, without a loginPosition extra.
				oks.finish();
				final User user = Util.getLoginUser();
				if(user !=null){
					dialog = ProgressDialog.show(currentActivity, "", "正在收藏,请稍后");
					new Thread(new Runnable() {								
						public void run() {
							// Codes: what 5 when status is 1. Otherwise what 6, carrying the
							// server's non-blank message, a generic failure text, or the
							// network-error string. The handler treats 5 and 6 the same and toasts
							// msg.obj.
							Message msg = new Message();
							if(Util.getNetwork()){
								HashMap<String, String> param = new HashMap<String, String>();
								// The request sends the member id and the item's id and type, read
								// from datas.
								param.put("mid", user.getId()+"");
								param.put("oid", datas.get("id"));
								param.put("type", datas.get("type"));
								ResultVo resultVo = Util.getRemoteInfo(Util.getUrl(R.string.url_collect), param);
								if(resultVo != null){
									if(resultVo.getStatus() == 1){
										msg.what = 5;
										msg.obj = "收藏成功";										
										handler.sendMessage(msg);
									}else{
										msg.what = 6;
										msg.obj = JStringUtils.isNotBlank(resultVo.getMsg() ) ? resultVo.getMsg() : "收藏失败";
										handler.sendMessage(msg);
									}
								}else{
									msg.what = 6;
									msg.obj = "收藏失败";
									handler.sendMessage(msg);
								}
							}else{
								msg.what = 6;
								msg.obj =getApplicationContext().getString(R.string.network_error);
								handler.sendMessage(msg);
							}
						}
					}).start();
				}else{
					Intent intent = new Intent();
					intent.setClass(currentActivity, LoginActivity.class);
					startActivity(intent);
				}
			}
		};
		oks.setCustomerLogo(favouriteLogo, "收藏", favouriteListener);
        oks.show(getApplicationContext());  
	}

	
	public class BaseMessageHandler implements Callback{

		@Override
		public boolean handleMessage(Message msg) {
			// 10086 is the badge message from checkNewMsg, and switches the home button to the
			// home_0 image. Any other code is a favourite result.
			if(msg.what ==  10086){
				Util.setWidthAndHeight(btnMyHome, R.drawable.home_0);
				btnMyHome.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.home_0, R.drawable.home_1));	
			}else{
				// If the dialog is already null, the result is dropped without a toast.
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
					Util.showToast(msg.obj.toString());
				}
			}			
			// Returning false also lets the Handler's own handleMessage run after this callback.
			return false;
		}		
	}
	
	private void checkNewMsg(){		
		// The query runs only when no earlier response marked the check done, and only with a
		// network and a logged-in user whose id is above 0.
		if(!msgChecked){
			new Thread(new Runnable() {								
				public void run() {
					if(Util.getNetwork() && Util.getLoginUser() != null && Util.getLoginUser().getId() > 0){
						HashMap<String,String> param = new HashMap<String, String>();
						param.put("mid", Util.getLoginUser().getId()+"");
						// Four stored maximum ids are read from preferences named after
						// NoticeListActivity, each defaulting to 0. They are sent as maxNoticeId,
						// maxTRId, maxFaqId and maxCardsId, whose names differ from the preference
						// keys.
						int maxNoticId = currentActivity.getSharedPreferences(NoticeListActivity.class.getName(),Context.MODE_PRIVATE).getInt("maxNoticId", 0);
		                param.put("maxNoticeId", maxNoticId+"");
		                int maxTopicid = currentActivity.getSharedPreferences(NoticeListActivity.class.getName(),Context.MODE_PRIVATE).getInt("maxTopicid", 0);
		                param.put("maxTRId", maxTopicid+"");
		                int maxQuestionid = currentActivity.getSharedPreferences(NoticeListActivity.class.getName(),Context.MODE_PRIVATE).getInt("maxQuestionid", 0);
		                param.put("maxFaqId", maxQuestionid+"");
		                int maxCardsId = currentActivity.getSharedPreferences(NoticeListActivity.class.getName(),Context.MODE_PRIVATE).getInt("maxCardsId", 0);
		                param.put("maxCardsId",maxCardsId+"");
		                ResultVo resultVo = Util.getRemoteInfo(Util.getUrl(R.string.url_space_myspace), param);
						if(resultVo != null){
							if(resultVo.getStatus() == 1){
								if(JStringUtils.isNotEmpty(resultVo.getDataStr())){
									SpaceCount spaceCount = JSON.parseObject(resultVo.getDataStr(), SpaceCount.class);
									// The check is marked done before the counts are tested, so an
									// all-zero response also stops later checks.
									msgChecked = true;
									// Any one of the six counts above zero sets msgHasNew and
									// posts 10086 to change the home button image.
									if(spaceCount.getNoticeCount() > 0 
						        			||spaceCount.getPartyCount() > 0
						        			||spaceCount.getMyTopicCount() > 0
						        			||spaceCount.getMyPartyCount() > 0
						        			||spaceCount.getMyQuestionCount() > 0
						        			||spaceCount.getMyCardsCount() > 0
						        			){
										msgHasNew = true;
										Message msg = new Message();
										msg.what = 10086;
										handler.sendMessage(msg);
									}
								}
							}
						}
					}
				}
			}).start();
		}
		// This runs at once on the calling thread, so it reflects the flag from earlier checks. A
		// check started just now updates the button later through the handler.
		if(msgHasNew){
			Util.setWidthAndHeight(btnMyHome, R.drawable.home_0);
			btnMyHome.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.home_0, R.drawable.home_1));	
		}else{
			Util.setWidthAndHeight(btnMyHome, R.drawable.home);
			btnMyHome.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.home, R.drawable.home_1));	
		}
	}
	
}
