/*
 * Covers the live video path. A level 2 member taps the main screen's first tile, and
 * ActualAreaActivity lists kindergartens by area with paging and keyword search. A tap logs into
 * the video platform and opens ParkClassActivity's cameras, and a camera opens PlayActivity. The
 * video state lives in static fields of SoyoApplication, which the @Before hook zeroes so one
 * test's ids do not carry into the next; the platform is reached through SoyoApplication.getJni.
 * started skips intents of other classes, and scrollToEnd sends real touch events so the list's
 * own scroll listener decides when to fetch.
 */
package com.galsavel.soyo.activity.actual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.MainActivity;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.activity.VipActivity;
import com.galsavel.soyo.domain.Park;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;
import com.huamaitel.api.HMJniInterface;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Live class video: kindergartens by area and keyword, the video platform login, cameras, playback. */
public class LiveVideoTest extends AppTestCase {

	@Before
	public void clearVideoState() {
		// Static fields keep their values from test to test in the same JVM, so they are reset
		// before each test.
		SoyoApplication.serverId = 0;
		SoyoApplication.treeId = 0;
		SoyoApplication.mUserId = 0;
		SoyoApplication.mVideoHandle = 0;
	}

	@Test
	public void areasFillSpinnerAndScrollingToTheEndLoadsTheNextPage() {
		ActualAreaActivity areas = openAreas();
		Spinner spinner = (Spinner) areas.findViewById(R.id.areas);
		// Three areas; the first is selected and its parks are listed.
		assertEquals(3, spinner.getAdapter().getCount());
		assertEquals("通川区", spinner.getAdapter().getItem(0));
		assertEquals("通川区阳光幼儿园", names(areas).get(0));

		// a next page that fails is asked for again by the next scroll
		setOnline(false);
		// Offline, the next-page request fails with the network error toast.
		scrollToEnd(parkList(areas));
		waitForToast(areas.getString(R.string.network_error));
		setOnline(true);
		scrollToEnd(parkList(areas));
		// 12 = the first page's 10 plus the 2 remaining parks of the area.
		waitFor("second page", () -> names(areas).size() == 12);
		assertEquals("通川区博雅幼儿园", names(areas).get(11));
		// all 12 held: another scroll to the end asks for nothing more
		scrollToEnd(parkList(areas));
		// Half a second of idling gives any unwanted request time to show up in the count.
		ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
		assertEquals(12, names(areas).size());

		spinner.setSelection(1);
		// Choosing another area replaces the list with that area's two parks.
		waitFor("area 2", () -> names(areas).equals(list("达川区实验幼儿园", "达川区阳光幼儿园")));
	}

	@Test
	public void keywordSearchListsMatchesAndAnEmptyKeywordWarns() {
		ActualAreaActivity areas = openAreas();
		EditText keyword = (EditText) areas.findViewById(R.id.keyWord);
		// The keyword field is still empty here, so the search is refused and the 10 listed parks
		// stay.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForToast(areas.getString(R.string.keyword_empty));
		assertEquals(10, names(areas).size());

		keyword.setText("阳光");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The list is laid out when LOAD_PARK_FINISH is queued, so rows built from the old list do
		// not linger into the checks below.
		layOutWhenQueued(ReflectionHelpers.getField(areas, "handler"), ActualAreaActivity.LOAD_PARK_FINISH, parkList(areas));
		waitFor("matches", () -> names(areas).equals(list("通川区阳光幼儿园", "通川区阳光双语幼儿园")));
		// fewer matches than the area's parks: the end of the list asks for no next page
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(parkList(areas), "mOnScrollListener");
		scroll.onScrollStateChanged(parkList(areas), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(View.GONE, areas.findViewById(R.id.moreLayout).getVisibility());
	}

	@Test
	public void aKeywordWithNoMatchEmptiesTheListAndEndsTheLoading() {
		ActualAreaActivity areas = openAreas();
		EditText keyword = (EditText) areas.findViewById(R.id.keyWord);
		keyword.setText("海洋");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// The test takes the share button coming back as the sign that the search has ended; the
		// load view must then be hidden.
		waitFor("search ends", () -> areas.findViewById(R.id.btn_share).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, areas.findViewById(R.id.loadView).getVisibility());
		// Any children left in the list show no kindergarten name, so none of the earlier rows
		// remain.
		for (int i = 0; i < parkList(areas).getChildCount(); i++) {
			assertNull(rowName(parkList(areas).getChildAt(i)));
		}
	}

	@Test
	public void ownKindergartenLogsIntoThePlatformAndListsCamerasOthersAreRefused() {
		ActualAreaActivity areas = openAreas();
		row(areas, "通川区红星幼儿园").performClick();
		// A park that is not the member's own is refused with a toast and does not log in.
		waitForToast(areas.getString(R.string.parkNoRight));

		row(areas, "通川区阳光幼儿园").performClick();
		// The area screen finishes once the platform login succeeds, so its finishing is waited on
		// as the sign of login.
		waitFor("platform login", areas::isFinishing);
		Intent intent = started(ParkClassActivity.class);
		assertEquals(1, JSON.parseObject(intent.getStringExtra("park"), Park.class).getId());
		// Built through a controller so the lifecycle can be driven to destroy below.
		ActivityController<ParkClassActivity> cameras = Robolectric.buildActivity(ParkClassActivity.class, intent).setup();
		ParkClassActivity park = cameras.get();
		assertEquals("通川区阳光幼儿园", text(park, R.id.parkname));
		assertEquals("地址 : 朝阳东路12号", text(park, R.id.parkaddress));
		assertEquals("电话 : 0818-2100001", text(park, R.id.parkPhone));
		ListView devices = (ListView) park.findViewById(R.id.deviceList);
		// Four cameras; rows 0 and 3 are checked by their names.
		assertEquals(4, devices.getAdapter().getCount());
		assertEquals("大一班", rowName(devices.getAdapter().getView(0, null, devices)));
		assertEquals("操场", rowName(devices.getAdapter().getView(3, null, devices)));

		// leaving releases the tree and the platform connection, and forgets their ids
		cameras.pause().stop().destroy();
		// Both ids are zeroed after destroy.
		assertEquals(0, SoyoApplication.treeId);
		assertEquals(0, SoyoApplication.serverId);
	}

	@Test
	public void emptyPlatformCredentialsShowTheLoginError() {
		// An empty platform password makes the login stop with an error toast; the area screen
		// stays open.
		backend.store.where("member", "account", "lily").get(0).put("sbbpwd", "");
		ActualAreaActivity areas = openAreas();
		row(areas, "通川区阳光幼儿园").performClick();
		waitForToast("用户名或密码为空");
		assertFalse(areas.isFinishing());
		// Drains every started intent; none may be the camera screen.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;) {
			assertFalse(i.getComponent().getClassName().equals(ParkClassActivity.class.getName()));
		}
	}

	@Test
	public void levelOneMemberIsSentToVip() {
		signIn("lily");
		tapVideoTile();
		// A level 1 member is sent to the VIP screen instead of the park list.
		started(VipActivity.class);
	}

	@Test
	public void theTilesLoginDetourKeepsTheLevelCheck() {
		assertEquals(VipActivity.class.getName(), logInThroughTile());
		// Signing out makes the next tap go through the login screen again; the member is raised
		// to level 2 in the store before that login.
		Util.removeLoginUser();
		backend.store.where("member", "account", "lily").get(0).put("levels", 2);
		assertEquals(ActualAreaActivity.class.getName(), logInThroughTile());
	}

	@Test
	public void cameraPlaysItsVideoAndLeavingStopsItAndLogsOut() {
		ParkClassActivity park = openCameras();
		ListView devices = (ListView) park.findViewById(R.id.deviceList);
		devices.getAdapter().getView(1, null, devices).performClick();
		// no Wi-Fi: playback waits for the user's consent
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dialog's click is posted, so the looper is idled before the started intent is read.
		ShadowLooper.idleMainLooper();
		Intent intent = started(PlayActivity.class);
		assertEquals(0, intent.getIntExtra(SoyoApplication.CHANNEL, -1));

		ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class, intent).setup();
		// The handle turns non-zero once playback has started.
		waitFor("video", () -> SoyoApplication.mVideoHandle != 0);
		assertEquals("中一班", ((TextView) play.get().findViewById(R.id.title)).getText().toString());
		int video = SoyoApplication.mVideoHandle;
		int login = SoyoApplication.mUserId;

		// Leaving stops playback and logs out: the handle is zeroed, and the platform returns -1
		// for the old video handle and login id.
		play.pause().stop().destroy();
		HMJniInterface jni = SoyoApplication.getJni();
		assertEquals(0, SoyoApplication.mVideoHandle);
		assertEquals(-1, jni.stopRealPlay(video));
		assertEquals(-1, jni.logout(login));
	}

	@Test
	public void aNodeThatIsNoDeviceFailsAndCloses() {
		openCameras();
		// The tree's root node is passed as the node to play. It is not a device, so PlayActivity
		// shows the failure toast, finishes and clears the login id.
		Intent intent = new Intent().putExtra(SoyoApplication.NODE_ID,
				SoyoApplication.getJni().getRoot(SoyoApplication.treeId));
		PlayActivity play = start(PlayActivity.class, intent);
		waitForToast("视频连接失败 设备不存在");
		assertTrue(play.isFinishing());
		assertEquals(0, SoyoApplication.mUserId);
	}

	private void tapVideoTile() {
		MainActivity main = start(MainActivity.class, null);
		// The first tile of the first row of the main screen's function layout.
		ViewGroup tiles = (ViewGroup) ((ViewGroup) main.findViewById(R.id.fucntionlayout)).getChildAt(0);
		tiles.getChildAt(0).findViewById(R.id.itemImage).performClick();
	}

	/** Signed out, taps the first tile and logs in as lily; the name of the screen the login opens. */
	private String logInThroughTile() {
		tapVideoTile();
		// logInAsLily completes the login and returns the intent the login screen then started.
		return logInAsLily(started(LoginActivity.class)).getComponent().getClassName();
	}

	/** The kindergarten list as a level 2 member reaches it from the main screen's first tile. */
	private ActualAreaActivity openAreas() {
		raiseLevel("lily", 2);
		tapVideoTile();
		// Started with the very intent the tile produced, as the app would start it.
		final ActualAreaActivity areas = start(ActualAreaActivity.class, started(ActualAreaActivity.class));
		waitFor("first page", () -> names(areas).size() == 10);
		return areas;
	}

	private ParkClassActivity openCameras() {
		ActualAreaActivity areas = openAreas();
		row(areas, "通川区阳光幼儿园").performClick();
		waitFor("platform login", areas::isFinishing);
		return start(ParkClassActivity.class, started(ParkClassActivity.class));
	}

	/** The next started activity of that class (the main screen also starts its splash). */
	private Intent started(Class<? extends Activity> type) {
		// Discards intents of other classes until one of the wanted class turns up.
		while (true) {
			Intent intent = nextStarted();
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return intent;
			}
		}
	}

	private static ListView parkList(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.parkList)).getRefreshableView();
	}

	private static List<String> names(Activity a) {
		ListView list = parkList(a);
		List<String> names = new ArrayList<String>();
		// The adapter is checked in the loop condition, and items that are not a Park are skipped.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Park) {
				names.add(((Park) list.getAdapter().getItem(i)).getName());
			}
		}
		return names;
	}

	/** The shown row of that kindergarten. */
	private static View row(Activity a, String name) {
		ListView list = parkList(a);
		// Idling lets pending list updates reach the row views. Only rows currently shown are
		// searched, so a park off screen fails the lookup.
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(rowName(list.getChildAt(i)))) {
				return list.getChildAt(i);
			}
		}
		// Fails with the name that was not found.
		throw new AssertionError("no row " + name);
	}

	private static String rowName(View row) {
		TextView name = (TextView) row.findViewById(R.id.parkname);
		// Null for a view with no parkname, such as a child that is not a park row.
		return name == null ? null : name.getText().toString();
	}


	private static List<String> list(String... names) {
		return java.util.Arrays.asList(names);
	}

	/** A slow finger drag up the list until its end shows, then lifted (the list comes to rest). */
	private static void scrollToEnd(ListView list) {
		ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
		long down = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f;
		// The drag starts 5 pixels above the list's bottom edge.
		float y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		long t = down;
		// 60 moves of 40 pixels, 50 ms apart: 2400 pixels over 3 seconds, slow enough to count as
		// a drag.
		for (int i = 0; i < 60; i++) {
			t += 50;
			y -= 40;
			list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		// A final move at the same spot a second later brings the velocity to zero. The lift then
		// causes no fling, and the list reports idle at rest.
		t += 1000;
		list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_UP, x, y, 0));
	}
}
