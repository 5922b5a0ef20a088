/*
 * Builds the home screen: a logo, a flash view, and a three-by-four grid of feature buttons, each
 * of which opens a section of the app. When it is created it also starts the update check, the
 * native library, ShareSDK and push, then shows the splash screen on top. The cached logged-in
 * user is reloaded on every resume, so the video tile can send a guest to LoginActivity and a
 * member to live video or the VIP page by level. Back must be pressed twice within two seconds to
 * exit, and destroying this activity shuts down the SDKs and ends the process.
 */
package com.galsavel.soyo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.framework.ShareSDK;

import com.igexin.sdk.PushManager;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.abord.AbordActivity;
import com.galsavel.soyo.activity.actual.ActualAreaActivity;
import com.galsavel.soyo.activity.child.RearlistActivity;
import com.galsavel.soyo.activity.event.EventListActivity;
import com.galsavel.soyo.activity.feedback.FeedBackActivity;
import com.galsavel.soyo.activity.psychology.PsychologyerListActivity;
import com.galsavel.soyo.activity.sound.ReadListActiviy;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.util.AutoUpadte;
import com.galsavel.soyo.util.FileHelper;
import com.galsavel.soyo.util.FlashUtil;
import com.galsavel.soyo.util.Util;

public class MainActivity extends BaseActivity {

	private ImageView logo;
	private LinearLayout flashLayout, functionLayout;// 两个布局
	private User user;
	private boolean exit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing SD card only shows a toast, and start-up carries on.
		if (!FileHelper.isSDcardMounted()) {
			Util.showToast("请插入SD卡");
		}
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_main, null);
		new AutoUpadte().init(this);

		// 头部LEFT
		btnIndex.setOnClickListener(null);
		btnIndex.setBackgroundDrawable(Util
				.getBitmapDrawable(R.drawable.index_1));
		// 设置底部为显示
		footLayout.setVisibility(View.VISIBLE);

		logo = (ImageView) findViewById(R.id.logo);
		logo.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				Util.getBitMapWidthAndHeight(R.drawable.logo)[1]));
		logo.setImageBitmap(Util.getBitmap(R.drawable.logo));

		flashLayout = (LinearLayout) findViewById(R.id.flashLayout);
		functionLayout = (LinearLayout) findViewById(R.id.fucntionlayout);

		user = Util.getLoginUser();
		flashLayout.addView(new FlashUtil().getFlashView(0));
		initFunction();
		// Native init here is paired with uninit in onDestroy, and ShareSDK.initSDK with stopSDK.
		SoyoApplication.getJni().init();
		ShareSDK.initSDK(this);
		PushManager.getInstance().initialize(this.getApplicationContext());

		PushManager.getInstance()
				.getClientid(this.getApplicationContext());

		Util.getLoginUser();

		// The splash screen starts after the home screen is built, so closing it shows this
		// activity.
		Intent sIntent = new Intent(this, SplashActivity.class);
		sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(sIntent);
	}

	/**
	 * Cell index is i * 4 + j. For example, row 1, column 2 gives 6, which gets the job images and
	 * opens AbordActivity with type 1. The functionType array must have at least 12 entries, or
	 * the text lookup runs out of bounds.
	 */
	private void initFunction() {
		String[] functionType = getResources().getStringArray(
				R.array.functionType);

		// p gives each of the three rows equal height, and p1 gives each of the four cells in a
		// row equal width.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, 0);
		p.gravity = Gravity.CENTER;
		p.weight = 1;

		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT);
		p1.gravity = Gravity.CENTER;
		p1.weight = 1;

		for (int i = 0; i < 3; i++) {
			LinearLayout childLayout = new LinearLayout(this);
			childLayout.setOrientation(LinearLayout.HORIZONTAL);
			functionLayout.addView(childLayout, i, p);
			for (int j = 0; j < 4; j++) {
				View itemView = LayoutInflater.from(this).inflate(
						R.layout.function_item, null);
				Button itemImage = (Button) itemView
						.findViewById(R.id.itemImage);
				// Every button takes its size from the video drawable, so all cells match.
				Util.setWidthAndHeight(itemImage, R.drawable.video);
				TextView itemContent = (TextView) itemView
						.findViewById(R.id.itemContent);
				childLayout.addView(itemView, j, p1);
				switch (i * 4 + j) {
				case 0:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.video,
									R.drawable.video_1));
					break;
				case 1:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.ask,
									R.drawable.ask_1));
					break;
				case 2:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.answer,
									R.drawable.answer_1));
					break;
				case 3:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.read,
									R.drawable.read_1));
					break;
				case 4:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.english,
									R.drawable.english_1));
					break;
				case 5:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.study,
									R.drawable.study_1));
					break;
				case 6:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.job,
									R.drawable.job_1));
					break;
				case 7:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.commuit,
									R.drawable.commuit_1));
					break;
				case 8:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.activity,
									R.drawable.activity_1));
					break;
				case 9:
					itemImage.setBackgroundDrawable(SoyoSelector
							.getStatusDrawables(R.drawable.back,
									R.drawable.back_1));
					break;
				// Cells 10 and 11 hide their button and text, but the item view is still added
				// with weight 1, so the last row keeps four equal columns.
				case 10:
					itemContent.setVisibility(View.GONE);
					itemImage.setVisibility(View.GONE);
					break;
				case 11:
					itemContent.setVisibility(View.GONE);
					itemImage.setVisibility(View.GONE);
					break;
				}
				itemContent.setText(functionType[i * 4 + j]);
				itemImage.setOnClickListener(new ItemClick(i * 4 + j));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshed on each resume, so coming back from LoginActivity lets the video tile see the
		// new user.
		user = Util.getLoginUser();
	}

	/**
	 * Maps a grid cell index to the screen it opens.
	 */
	class ItemClick implements View.OnClickListener {// 实现了OnClickListener的监听类

		int type = -1;

		public ItemClick(int type) {// 构造函数，调用时传入参数
			this.type = type;
		}

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			switch (type) {
			case 0:
				// A guest goes to login with loginPosition 1, which LoginActivity resolves with
				// the same level rule once login succeeds.
				if (user == null) {
					intent.putExtra("loginPosition", 1);
					intent.setClass(MainActivity.this.currentActivity,
							LoginActivity.class);
					break;
				}
				if (user.getLevels() >= 2) {
					intent.setClass(MainActivity.this.currentActivity,
							ActualAreaActivity.class);
					break;
				}
				if (user.getLevels() < 2) {
					intent.setClass(MainActivity.this.currentActivity,
							VipActivity.class);
				}
				break;
			case 1:
				intent.setClass(MainActivity.this.currentActivity,
						PsychologyerListActivity.class);
				break;
			case 2:
				intent.setClass(MainActivity.this.currentActivity,
						RearlistActivity.class);
				break;
			case 3:
				intent.setClass(MainActivity.this.currentActivity,
						ReadListActiviy.class);
				break;
			// Cells 4 to 7 share AbordActivity and differ only by the "type" extra: 3, 2, 1 and 4.
			case 4:
				Log.w("Text", "Start AbordActivity");
				intent.setClass(MainActivity.this.currentActivity,
						AbordActivity.class);
				intent.putExtra("type", 3);
				break;
			case 5:
				intent.setClass(MainActivity.this.currentActivity,
						AbordActivity.class);
				intent.putExtra("type", 2);
				break;
			case 6:
				intent.setClass(MainActivity.this.currentActivity,
						AbordActivity.class);
				intent.putExtra("type", 1);
				break;
			case 7:
				intent.setClass(MainActivity.this.currentActivity,
						AbordActivity.class);
				intent.putExtra("type", 4);
				break;
			case 8:
				intent.setClass(MainActivity.this.currentActivity,
						EventListActivity.class);
				intent.putExtra("all", true);
				break;
			case 9:
				intent.setClass(MainActivity.this.currentActivity,
						FeedBackActivity.class);
				break;
			}
			MainActivity.this.startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		// The SDK stops before super.onDestroy. System.exit then ends the whole process, so no
		// other activity survives this one.
		ShareSDK.stopSDK(this);
		super.onDestroy();
		SoyoApplication.getJni().uninit();
		System.exit(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!exit) {
				Util.showToast(getString(R.string.morexit));
				exit = true;
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						exit = false;
					}
				}, 2000);
			} else {
				SoyoApplication.exit();
			}
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
