/*
 * Checks the app's main screen: its tiles, banner and footer, and the splash screen it opens. It
 * also checks the version check and its update dialog, the footer's routes for a signed-out user,
 * and the back key. The last check is that a destroyed screen leaves the application's activity
 * list. The version cases edit the backend store's version row before starting the screen.
 */
package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsavel.soyo.R;
import com.galsavel.soyo.util.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTestCase {

	@Test
	public void mainScreenShowsTilesBannerAndFooter() {
		MainActivity main = start(MainActivity.class, null);
		List<String> labels = new ArrayList<String>();
		ViewGroup tiles = (ViewGroup) main.findViewById(R.id.fucntionlayout);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) tiles.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView label = (TextView) row.getChildAt(j).findViewById(R.id.itemContent);
				if (label.getVisibility() == View.VISIBLE) {
					labels.add(label.getText().toString());
				}
			}
		}
		// Ten visible labels across all rows, with the first and last checked by text.
		assertEquals(10, labels.size());
		assertEquals("视频直播", labels.get(0));
		assertEquals("意见反馈", labels.get(9));
		final ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.baseFootLayout).getVisibility());

		// The main screen starts the splash screen, which finishes itself after three seconds of
		// main looper time.
		Intent splash = nextStarted();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		SplashActivity shown = start(SplashActivity.class, splash);
		assertFalse(shown.isFinishing());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(shown.isFinishing());
	}

	@Test
	public void newerVersionOffersDownloadThatFailsTheSignatureCheck() {
		// With code 2 in the store's version row, the check offers an update, and the row's
		// description must appear in the dialog.
		backend.store.table("version").get(0).put("code", 2);
		backend.store.table("version").get(0).put("description", "新增视频直播");
		start(MainActivity.class, null);
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("新增视频直播"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("安装包校验失败");

		// a package path without a folder is taken as the file's name (none is served at the files' root)
		backend.store.table("version").get(0).put("path", "soyo.apk");
		start(MainActivity.class, null);
		// Waits for the second start's dialog, told apart from the first one by identity.
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("下载过程中出现异常");
	}

	@Test
	public void sameVersionAsksNothing() throws InterruptedException {
		start(MainActivity.class, null);
		// the check runs on its own thread and leaves no mark when the versions are equal
		Thread.sleep(500);
		// The idle runs anything the check posted back to the main thread before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void footerSendsSignedOutUserToLogin() {
		MainActivity main = start(MainActivity.class, null);
		// Drops the splash intent, so the next intent read is the footer's.
		nextStarted();
		main.findViewById(R.id.btn_myfavorite).performClick();
		Intent login = nextStarted();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Each footer button passes its own loginPosition: 2 for favourites and 3 for home, while
		// settings opens directly.
		assertEquals(2, login.getIntExtra("loginPosition", 0));
		main.findViewById(R.id.btn_myhome).performClick();
		assertEquals(3, nextStarted().getIntExtra("loginPosition", 0));
		main.findViewById(R.id.btn_setting).performClick();
		assertEquals(SetActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void destroyedScreenLeavesTheActivityList() {
		ActivityController<SetActivity> set = Robolectric.buildActivity(SetActivity.class, new Intent(app, SetActivity.class)).setup();
		// The application's static activities list is read by reflection.
		List<BaseActivity> open = ReflectionHelpers.getStaticField(SoyoApplication.class, "activities");
		assertTrue(open.contains(set.get()));
		set.destroy();
		assertFalse(open.contains(set.get()));
	}

	@Test
	public void backOnceShowsExitHint() {
		MainActivity main = start(MainActivity.class, null);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.morexit), toastText());
		// A single back press only shows the hint, and the screen stays open.
		assertFalse(main.isFinishing());
	}
}
