/*
 * Robolectric tests of the event list and the event detail with its sign-up form, checked against
 * the backend's "event" and "signup" tables. open starts EventListActivity with a boolean "all" or
 * "recommend" extra, and a row click starts EventInfoActivity from the intent that nextStarted
 * returns. signUp fills the name and phone fields and taps submit. The tests then check the
 * toasts, the stored sign-up rows and the alreadyCount that the server keeps or refuses to change.
 * Signed-out sign-up goes through LoginActivity and comes back to the event.
 */
package com.galsavel.soyo.activity.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.notice.ListScreenCase;
import com.galsavel.soyo.util.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class EventTest extends ListScreenCase {

	@Test
	public void eventsListPagedAndMarkThePastOnes() {
		// Event 1 loses its picture, so the last check can see a recycled row fall back to
		// default_pic.
		backend.store.byId("event", 1).put("sliderPic", "");
		EventListActivity events = open("all");
		assertEquals("精彩活动", text(events, R.id.title));
		ListView list = list(events);
		assertEquals(10, rows(list));
		assertEquals("达州亲子阅读节", rowText(list, 0, R.id.activityInfo));
		// The overdImage marker is hidden on the newest event in row 0 and shown on row 9.
		assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.overdImage).getVisibility());
		assertEquals(View.VISIBLE, row(list, 9).findViewById(R.id.overdImage).getVisibility());
		synchronized (backend.store) { // stopping at the end again while page 2 loads asks for nothing more
			scrollToEndAndStop(list);
			scrollToEndAndStop(list);
		}
		layOutWhenQueued(ReflectionHelpers.getField(events, "handler"), 1, list);
		waitFor("page 2", () -> rows(list) == 13);
		// page stays at 2 after two stops at the end, so only one extra page was requested. Page 2
		// adds three rows, which brings the list to 13.
		assertEquals(2, (int) ReflectionHelpers.getField(events, "page"));
		assertEquals("达州春游踏青", rowText(list, 12, R.id.activityInfo));
		// a recycled row of an event without a picture shows the default one
		Bitmap shown = ((BitmapDrawable) ((ImageView) row(list, 12).findViewById(R.id.activityImage)).getDrawable()).getBitmap();
		assertTrue(shown.sameAs(Util.getBitmap(R.drawable.default_pic)));
	}

	@Test
	public void recommendedEventOpensWithDatesCountsAndIntro() {
		EventListActivity events = open("recommend");
		ListView list = list(events);
		assertEquals(3, rows(list));
		// Marking event 12 as recommended and calling onRefresh directly grows the recommended
		// list from 3 rows to 4.
		backend.store.byId("event", 12).put("isRecommend", 1);
		events.onRefresh(null);
		waitFor("refreshed", () -> rows(list) == 4);
		row(list, 0).performClick();
		EventInfoActivity event = start(EventInfoActivity.class, nextStarted());
		assertEquals("推荐活动", text(event, R.id.title));
		JSONObject seeded = backend.store.byId("event", 13);
		assertEquals(date(seeded.getLongValue("beginTime"), "yyyy-MM-dd"), text(event, R.id.activityDate));
		assertEquals(date(seeded.getLongValue("signUpEndTime"), "yyyy-MM-dd"), text(event, R.id.activityendDate));
		// 30 places with alreadyCount 12 leave 18 remaining.
		assertEquals("30人", text(event, R.id.activityCount));
		assertEquals("18人", text(event, R.id.activityRemain));
		assertTrue(html(event, R.id.activityInfo).contains("达州亲子阅读节：欢迎家长带孩子参加"));
		assertEquals(View.VISIBLE, event.findViewById(R.id.submit).getVisibility());
	}

	@Test
	public void signingUpStoresTheSignUpAndAnEmptyNameIsRefused() {
		signIn("lily");
		EventInfoActivity event = openNewest();
		// An empty name is refused before anything is sent; the same form with a name then
		// succeeds.
		signUp(event, "", "13800000001");
		waitForToast("请输入姓名");
		signUp(event, "莉莉妈妈", "13800000001");
		waitForToast("报名成功");
		// The seed holds four sign-ups, so the new one gets id 5. Event 13's alreadyCount rises
		// from 12 to 13.
		JSONObject signup = backend.store.byId("signup", 5);
		assertEquals(13, signup.getIntValue("eventId"));
		assertEquals(1, signup.getIntValue("mId"));
		assertEquals(0, signup.getIntValue("isauth"));
		assertEquals(13, backend.store.byId("event", 13).getIntValue("alreadyCount"));
	}

	@Test
	public void signedOutSignUpLogsInAndComesBackToTheEvent() {
		signUp(openNewest(), "莉莉妈妈", "13800000001");
		Intent toLogin = nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// loginPosition 11 is the value the login screen gets back from this event screen, and the
		// intent built from it reopens the event.
		assertEquals(11, toLogin.getIntExtra("loginPosition", 0));
		EventInfoActivity back = start(EventInfoActivity.class, logInAsLily(toLogin));
		assertEquals("精彩活动", text(back, R.id.title));
		assertEquals("18人", text(back, R.id.activityRemain));
	}

	@Test
	public void closedOrFullEventsHideTheFormAndTheServerRefusesLateSignUps() {
		ListView list = list(open("all"));
		// Rows 1 and 2 hide R.id.submit, while row 0, the newest event, shows it.
		for (int position : new int[] { 1, 2 }) { // sign-up closed; full
			row(list, position).performClick();
			assertEquals(View.GONE, start(EventInfoActivity.class, nextStarted()).findViewById(R.id.submit).getVisibility());
		}

		signIn("lily");
		EventInfoActivity event = openNewest();
		JSONObject seeded = backend.store.byId("event", 13);
		// alreadyCount 30 equals the 30 places, so the server refuses the sign-up as full.
		seeded.put("alreadyCount", 30);
		signUp(event, "莉莉妈妈", "13800000001");
		waitForToast("报名人数已满");
		seeded.put("alreadyCount", 12);
		// A sign-up end one second in the past is refused as closed, even though places are free
		// again.
		seeded.put("signUpEndTime", System.currentTimeMillis() - 1000);
		ShadowToast.reset();
		signUp(event, "莉莉妈妈", "13800000001");
		waitForToast("报名已截止");
		// Neither refused sign-up was stored: the table still has its four seeded rows and the
		// count stays at 12.
		assertEquals(4, backend.store.table("signup").size());
		assertEquals(12, seeded.getIntValue("alreadyCount"));
	}

	@Test
	public void eventGoneBeforeItOpensIsReportedAndStillShares() {
		// The id 99 is not among the seeded events, so loading the event fails. The share button
		// must still open its dialog.
		EventInfoActivity event = start(EventInfoActivity.class, new Intent().putExtra("all", true).putExtra("favFlag", true).putExtra("eventId", 99));
		waitForToast(event.getString(R.string.get_data_error));
		event.findViewById(R.id.btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The list as the main tile ("all") or My Home ("recommend") opens it. */
	private static EventListActivity open(String mode) {
		// The mode is passed as the name of a boolean extra, not as its value.
		return start(EventListActivity.class, new Intent().putExtra(mode, true));
	}

	/** The newest event of city 1 (sign-up open), opened from the events list. */
	private EventInfoActivity openNewest() {
		row(list(open("all")), 0).performClick();
		return start(EventInfoActivity.class, nextStarted());
	}

	private static void signUp(Activity event, String name, String phone) {
		((EditText) event.findViewById(R.id.name)).setText(name);
		((EditText) event.findViewById(R.id.phoneNum)).setText(phone);
		event.findViewById(R.id.submit).performClick();
	}
}
