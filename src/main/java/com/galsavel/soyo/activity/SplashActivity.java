/*
 * Shows a full-window splash image built in code and closes itself after a fixed delay.
 */
package com.galsavel.soyo.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galsavel.soyo.R;

/**
 * 启动页
 */
public class SplashActivity extends Activity {

	/**
	 * Delay in milliseconds before goMain runs, so 3000 means three seconds.
	 */
	private long SPLASH_DELAY_MILLIS = 3000;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout fills the window while the image keeps its own size inside it.
		RelativeLayout layout = new RelativeLayout(getApplicationContext());
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(lps);
		ImageView imgView = new ImageView(getApplicationContext());
		RelativeLayout.LayoutParams ivlps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		imgView.setLayoutParams(ivlps);
		imgView.setBackgroundResource(R.drawable.splash);
		layout.addView(imgView);

		setContentView(layout);

		// The posted Runnable is not tied to the activity's lifecycle, so it still fires after the
		// delay even if the screen was left sooner.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 进入主界面
				goMain();
			}
		}, SPLASH_DELAY_MILLIS);
	}

	/**
	 * 进入首页
	 */
	private void goMain() {
		// goMain only finishes this activity and starts no other screen itself.
		finish();
	}
}
