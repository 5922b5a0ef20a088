/*
 * Gives Robolectric tests a backend replacement and helpers that drive the app's screens. setUpApp
 * runs before each test. It starts the Backend on first use and keeps it in a static field for all
 * later tests. It also resets the store and clears the app's static user and message flags so no
 * test sees another's state. The helpers wait by idling the main looper (waitFor) or by polling a
 * handler's queue (layOutWhenQueued), fake touches and network loss, read list rows and toasts,
 * and sign members in through the SharedPreferences file named after LoginActivity.
 */
package com.galsavel.soyo.util;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.backend.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the backend replacement runs in-process for the whole run and goes back to its
 * seed before each test; the app's static state is pointed at the test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/**
	 * Static so one server, bound to its ports, serves every test in the JVM; a second start would
	 * try to bind the same ports again.
	 */
	protected static Backend backend;
	protected Application app;
	private NetworkInfo online;

	@Before
	public void setUpApp() throws IOException {
		if (backend == null) {
			backend = new Backend().start();
		}
		backend.store.reset();
		app = RuntimeEnvironment.getApplication();
		// Util takes the application context once when it loads; each test has a new application.
		Util.context = app;
		// Static state outlives a test within one JVM, so the signed-in user and both message
		// flags are cleared here.
		Util.user = null;
		BaseActivity.msgChecked = false;
		BaseActivity.msgHasNew = false;
		// Set before FileHelper.init so that init sees mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileHelper.init();
	}

	/** Idles the main looper until the condition holds (background threads post back to it), at most 10 s. */
	protected static void waitFor(String what, Callable<Boolean> condition) {
		// The condition is checked after each idle and before the deadline assert, so a condition
		// that is already true returns at once. Between tries the thread sleeps 20 ms so
		// background threads can post to the main looper.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Only exceptions from the condition or the sleep land here; the timeout's
			// AssertionError is an Error, so it passes through with its own message.
			throw new AssertionError(e);
		}
	}

	/**
	 * Waits, without running the main looper, until the screen's handler holds the message that its worker
	 * thread sends when a load is done, then lays the list's rows out as a scroll or the next frame may: a list
	 * that the worker changed behind its adapter's back throws here.
	 */
	protected static void layOutWhenQueued(Handler handler, int what, View list) {
		long end = System.currentTimeMillis() + 10000;
		try {
			// hasMessages only looks at the queue, and the main looper is never idled here, so the
			// message stays unhandled while the rows are laid out.
			while (!handler.hasMessages(what)) {
				assertTrue("timed out waiting for message " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
			}
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// layoutChildren is protected on ListView, hence the reflective call.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
	}

	/** Takes the device's network away (false) or gives it back (true). */
	protected void setOnline(boolean on) {
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The first call keeps the device's active network info and later calls reuse it, so
		// setOnline(false) then setOnline(true) restores that same object instead of leaving null.
		online = online == null ? network.getActiveNetworkInfo() : online;
		shadowOf(network).setActiveNetworkInfo(on ? online : null);
	}

	/** Pulls the view down from its top and lets go. */
	protected static void pull(View v) {
		long t = SystemClock.uptimeMillis();
		// Down at y 10, moves to 60 and then 400, up at 400: a 390 px drag spread over 300 ms of
		// event time, all sent at once.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, 60, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10, 400, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10, 400, 0));
	}

	protected static View row(ListView list, int position) {
		// setSelection only asks for the scroll, hence the wait until the position is among the
		// visible rows.
		list.setSelection(position);
		waitFor("row " + position, () -> position >= list.getFirstVisiblePosition() && position <= list.getLastVisiblePosition());
		// Children are indexed from the first visible row: position 7 with row 5 first on screen
		// is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	protected static String rowText(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	/** Data rows, without the loading footer the pull-to-refresh list adds. */
	protected static int rows(ListView list) {
		// The adapter's count includes footers: 10 data rows plus the loading footer give 11 - 1 =
		// 10.
		return list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Text of the latest toast (Util.showToast uses its own view). */
	protected static String toastText() {
		Toast toast = ShadowToast.getLatestToast();
		// Null when no toast was shown; the text is read from the custom view's toastText, not
		// from the standard toast message.
		return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toastText)).getText().toString();
	}

	protected static void waitForToast(final String text) {
		waitFor("toast " + text, () -> text.equals(toastText()));
	}

	/** Signs a seeded member in as LoginActivity stores it (the member's data from the replacement). */
	protected void signIn(String account) {
		// The account must be in the seed or inserted earlier, else get(0) throws. The whole row
		// is written, pwd included, and commit writes it before returning.
		JSONObject member = backend.store.where("member", "account", account).get(0);
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("loginedUser", member.toJSONString()).commit();
		// Cleared after the stored login changes, as in setUpApp.
		Util.user = null;
	}

	/** Logs in as lily on the login screen that intent opens; the next screen the login starts. */
	protected Intent logInAsLily(Intent toLogin) {
		LoginActivity login = start(LoginActivity.class, toLogin);
		((EditText) login.findViewById(R.id.account)).setText("lily");
		((EditText) login.findViewById(R.id.pwd)).setText("123456");
		// The test relies on the click on btn_share to start the login; success is read as the
		// screen finishing, and the intent it started is then taken off the queue.
		login.findViewById(R.id.btn_share).performClick();
		waitFor("login", login::isFinishing);
		return nextStarted();
	}

	/** The test's own call: raises a member's level on the replacement (and in the stored login). */
	protected void raiseLevel(String account, int level) {
		// The store row is changed in place, then signIn copies that changed row into the stored
		// login, so the app and the replacement agree on the new level.
		backend.store.where("member", "account", account).get(0).put("levels", level);
		signIn(account);
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup takes the activity through create, start and resume and makes it visible before it
		// is returned.
		return controller.setup().get();
	}

	/** The next activity the app started, or fails. */
	protected Intent nextStarted() {
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
		// a later one.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return intent;
	}
}
