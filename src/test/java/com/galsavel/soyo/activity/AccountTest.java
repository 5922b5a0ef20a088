/*
 * Drives the login, registration and settings screens against the test backend. It checks both
 * what the screens show and what the backend store holds afterwards. Each test starts activities
 * and clicks their views, then waits for a toast or a store change, since requests are answered
 * off the main thread. sendSms reads the SMS code back from the store's sms rows rather than from
 * any screen.
 */
package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.domain.FlashImage;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Log in, platform log in and binding, register, settings. */
public class AccountTest extends AppTestCase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}


	/** Sends the SMS code from the screen and returns the code the gateway kept for the phone. */
	private String sendSms(RegisterActivity reg, String phone) {
		type(reg, R.id.phone, phone);
		reg.findViewById(R.id.btn_sendsms).performClick();
		waitForToast("验证码已发送");
		// Takes the code of the first sms row stored for this phone.
		return backend.store.where("sms", "phone", phone).get(0).getString("code");
	}

	@Test
	public void logInByAccountOpensTheAskedScreenAndRemembersThePassword() {
		// With loginPosition 3, a successful login leads to MyHomeActivity, as checked a few lines
		// below.
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("loginPosition", 3));
		type(login, R.id.account, "lily");
		type(login, R.id.pwd, "123456");
		login.findViewById(R.id.remenber).performClick();
		login.findViewById(R.id.btn_share).performClick();
		waitFor("login", login::isFinishing);
		assertEquals("莉莉妈妈", Util.getLoginUser().getName());
		assertEquals(MyHomeActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A fresh login screen reads back the saved account, password and tick.
		LoginActivity again = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		assertEquals("lily", text(again, R.id.account));
		assertEquals("123456", text(again, R.id.pwd));
		assertTrue(((CheckBox) again.findViewById(R.id.remenber)).isChecked());

		// a login with the box cleared forgets the password
		again.findViewById(R.id.remenber).performClick();
		again.findViewById(R.id.btn_share).performClick();
		waitFor("login", again::isFinishing);
		LoginActivity third = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		// Unticking the box before the second login leaves the third screen with an empty password
		// and no tick.
		assertEquals("", text(third, R.id.pwd));
		assertFalse(((CheckBox) third.findViewById(R.id.remenber)).isChecked());
	}

	@Test
	public void wrongPasswordAndEmptyAccountAreRefused() {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		type(login, R.id.account, "lily");
		type(login, R.id.pwd, "654321");
		login.findViewById(R.id.btn_share).performClick();
		waitForToast("登录失败");
		assertNull(Util.getLoginUser());
		assertFalse(login.isFinishing());
		// An empty account is refused on the screen itself, so the toast is read at once without
		// waiting.
		type(login, R.id.account, "");
		login.findViewById(R.id.btn_share).performClick();
		assertEquals(login.getString(R.string.account_empty), toastText());
	}

	@Test
	public void platformLoginIsRefusedUntilSettingsBindTheId() {
		platformLogin(R.id.tvWeibo, R.id.sinaLayout, R.id.sina, "SinaWeibo", "sinaid");
		platformLogin(R.id.tvQq, R.id.tencentLayout, R.id.tencet, "QZone", "tenid");
	}

	private void platformLogin(int button, int row, int rowText, String platform, final String field) {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(button).performClick();
		waitForToast("请注册平台账号之后绑定登陆");
		// Reads the identity that the refused platform login stored for this platform; the binding
		// step must copy it to the member.
		final String id = app.getSharedPreferences("sharesdk_" + platform, Context.MODE_PRIVATE).getString("identity", null);

		signIn("lily");
		final SetActivity set = start(SetActivity.class, new Intent(app, SetActivity.class));
		// With the user signed in, settings shows the platform as authorized. Tapping its text
		// unbinds it, and tapping its row binds it again.
		assertTrue(text(set, rowText).startsWith("已授权"));
		set.findViewById(rowText).performClick();
		waitFor("unbound", () -> text(set, rowText).equals("未绑定"));
		set.findViewById(row).performClick();
		// Member 1 is the signed-in user, and the bound identity must land in the given field of
		// that row.
		waitFor("bound", () -> id.equals(backend.store.byId("member", 1).getString(field)) && text(set, rowText).startsWith("已授权"));

		set.findViewById(R.id.exit).performClick();
		assertNull(Util.getLoginUser());
		// Exiting signs out and starts the login screen, where the platform login now succeeds
		// because the identity is bound.
		LoginActivity again = start(LoginActivity.class, nextStarted());
		again.findViewById(button).performClick();
		waitFor("platform login", again::isFinishing);
		assertEquals("lily", Util.getLoginUser().getAccount());
	}

	@Test
	public void registerWithTheSmsCode() {
		LoginActivity login = start(LoginActivity.class, new Intent(app, LoginActivity.class));
		login.findViewById(R.id.register).performClick();
		RegisterActivity reg = start(RegisterActivity.class, nextStarted());
		type(reg, R.id.account, "mary");
		String code = sendSms(reg, "13900000009");
		type(reg, R.id.pwd, "abc123");
		type(reg, R.id.configpwd, "abc124");
		type(reg, R.id.smscode, code);
		reg.findViewById(R.id.btn_share).performClick();
		// Mismatched passwords are refused on the screen, so the toast is read at once without
		// waiting.
		assertEquals(reg.getString(R.string.pwd_not_equal), toastText());

		type(reg, R.id.configpwd, "abc123");
		// Builds a wrong code by swapping the first digit: 123456 becomes 223456, and 234567
		// becomes 134567.
		type(reg, R.id.smscode, (code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
		// The click, the queued tick and the idle all run while the store's monitor is held, and
		// the dialog must still be showing at the end.
		synchronized (backend.store) {
			reg.findViewById(R.id.btn_share).performClick();
			// a countdown tick while the request runs leaves its dialog up
			reg.handler.obtainMessage(100, 30).sendToTarget();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
		}
		waitForToast("注册失败");
		// The refused registration stores no member.
		assertTrue(backend.store.where("member", "account", "mary").isEmpty());

		type(reg, R.id.smscode, code);
		reg.findViewById(R.id.btn_share).performClick();
		waitForToast("注册成功");
		assertEquals("abc123", backend.store.where("member", "account", "mary").get(0).getString("pwd"));
		// Two seconds of main looper time let the screen's delayed finish run.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(reg.isFinishing());
	}

	@Test
	public void chosenCityServesItsOwnData() {
		SetActivity set = start(SetActivity.class, new Intent(app, SetActivity.class));
		assertEquals("达州市", text(set, R.id.city));
		set.findViewById(R.id.cityLayout).performClick();
		// Item 1 of the city dialog picks the second city, whose URLs then use port 8081.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("city", () -> text(set, R.id.city).equals("宜宾市"));
		assertTrue(Util.getUrl(R.string.url_flash).contains(":8081/"));

		MainActivity main = start(MainActivity.class, null);
		nextStarted();
		final ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor("banner", () -> banner.getChildCount() > 0);
		banner.getChildAt(0).performClick();
		// The banner click passes the shown picture as JSON in the flash extra, and its title must
		// match the chosen city.
		FlashImage shown = JSON.parseObject(nextStarted().getStringExtra("flash"), FlashImage.class);
		assertTrue(shown.getTitle(), shown.getTitle().startsWith("宜宾"));
	}

	@Test
	public void clearCacheAndModifyPasswordFromSettings() {
		signIn("lily");
		// Seeds a value, so the cleared preferences can be seen to be empty afterwards.
		app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).edit().putInt("maxNoticId", 5).commit();
		SetActivity set = start(SetActivity.class, new Intent(app, SetActivity.class));
		set.findViewById(R.id.clearLayout).performClick();
		assertEquals("缓存已清除", toastText());
		assertTrue(app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).getAll().isEmpty());

		set.findViewById(R.id.modifyLayout).performClick();
		RegisterActivity modify = start(RegisterActivity.class, nextStarted());
		// Opened from settings, the registration screen hides the account field and changes the
		// password.
		assertEquals(View.GONE, modify.findViewById(R.id.account).getVisibility());
		String code = sendSms(modify, "13800000011");
		type(modify, R.id.smscode, code);
		type(modify, R.id.pwd, "newpwd");
		type(modify, R.id.configpwd, "newpwd");
		modify.findViewById(R.id.btn_share).performClick();
		waitForToast("修改成功");
		assertEquals("newpwd", backend.store.byId("member", 1).getString("pwd"));
		// The change also stores, on member 1, the phone the code was sent to.
		assertEquals("13800000011", backend.store.byId("member", 1).getString("phone"));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		// After the change the user is signed out and the login screen is started.
		assertNull(Util.getLoginUser());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
	}
}
