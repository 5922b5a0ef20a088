/*
 * Drives My Home, the settings screen's footer, the VIP form and the package receiver against the
 * in-memory backend store, then checks views, started intents, toasts, stored rows and shared
 * preferences. The @Before hook empties the counted tables and signs lily in, so every count comes
 * from rows the test adds with add. Screens start with start, and asynchronous loads are awaited
 * with waitFor or waitForToast. nextStarted takes the launched screens in the order they were
 * started, so clicks and reads must keep the same order.
 */
package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.cards.CardsListActivity;
import com.galsavel.soyo.activity.event.EventListActivity;
import com.galsavel.soyo.activity.feedback.FeedBackActivity;
import com.galsavel.soyo.activity.hot.MyTopicListActivity;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.activity.psychology.ReplayActivity;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.util.AutoUpadte;
import com.galsavel.soyo.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** My Home and its counts, the footer's new-item mark, the VIP application, the package receiver. */
public class MyHomeTest extends AppTestCase {

	/** Only this test's items count: the tables My Home counts start empty. */
	@Before
	public void emptyCountedTables() {
		// If one of these tables kept rows from the seed data, the exact count strings asserted
		// below would no longer match.
		for (String table : new String[] { "notice", "event", "comment", "question", "cards", "signup" }) {
			backend.store.table(table).clear();
		}
		// Every test here runs as lily; a test that needs a higher level raises it itself with
		// raiseLevel.
		signIn("lily");
	}

	/**
	 * Reads the fields as alternating name and value: add("cards", "mid", 1, "noticeType", "0")
	 * stores {mid:1, noticeType:"0"}. An odd number of arguments reads past the end of the array
	 * and throws, and a name that is not a String fails the cast.
	 */
	private void add(String table, Object... fields) {
		JSONObject row = new JSONObject();
		for (int i = 0; i < fields.length; i += 2) {
			row.put((String) fields[i], fields[i + 1]);
		}
		backend.store.insert(table, row);
	}

	/**
	 * Throws ClassCastException, failing the test, if the view is not a TextView.
	 */
	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void myHomeShowsCountsAndOpensEachRow() {
		// The rows are set so that each count differs from its table's size. Three notices give a
		// public count of 1, so the test expects the rows in another city or level to be left out.
		// Four cards give 2 for mid 1 with noticeType "0" and 1 for noticeType "1"; the card of
		// mid 2 is not counted.
		add("notice", "city", 1, "level", 0);
		add("notice", "city", 1, "level", 2);
		add("notice", "city", 2, "level", 0);
		add("event", "city", 1, "isRecommend", 1);
		add("cards", "mid", 1, "noticeType", "0");
		add("cards", "mid", 1, "noticeType", "0");
		add("cards", "mid", 2, "noticeType", "0");
		add("cards", "mid", 1, "noticeType", "1");
		add("signup", "mId", 1);
		final MyHomeActivity home = start(MyHomeActivity.class, new Intent(app, MyHomeActivity.class));
		// The level label is what this waits on for the counts to arrive, and its text is also
		// lily's starting level.
		waitFor("counts", () -> "普通用户".equals(text(home.findViewById(R.id.vip_level))));
		assertEquals("莉莉妈妈", text(home.findViewById(R.id.account)));
		// Formatting in the default locale keeps this check valid in whatever locale the test
		// runs.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(1388534400000L)),
				text(home.findViewById(R.id.regedit_date)));
		// These are parallel arrays: counts[i] is the text expected in the view ids[i].
		int[] ids = { R.id.public_count, R.id.activity_count, R.id.myCardsCount, R.id.schoolNoticCount, R.id.myeventCount };
		String[] counts = { "1", "1", "2", "1", "1" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(View.VISIBLE, home.findViewById(ids[i]).getVisibility());
			assertEquals(counts[i], text(home.findViewById(ids[i])));
		}
		// No topic rows were added, and the test expects the topic count hidden rather than shown
		// as zero.
		assertEquals(View.GONE, home.findViewById(R.id.myTopicCount).getVisibility());
		// INVISIBLE for a level 1 member, in contrast with the VISIBLE checked after raiseLevel
		// below.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.vip).getVisibility());

		// Each entry is {layout to click, expected screen, extra key or null, expected extra
		// value}; a null key skips the extra check. Three entries open NoticeListActivity and
		// differ only by the clicked layout's id, passed as "type".
		Object[][] rows = { { R.id.noticeLayout, NoticeListActivity.class, "type", R.id.noticeLayout },
				{ R.id.recommendEventLayout, EventListActivity.class, "recommend", true },
				{ R.id.faqLayout, NoticeListActivity.class, "type", R.id.faqLayout },
				{ R.id.topicLayout, MyTopicListActivity.class, null, null },
				{ R.id.schoolNoticLayout, CardsListActivity.class, "noticeType", "1" },
				{ R.id.cardsLayout, CardsListActivity.class, "noticeType", "0" },
				{ R.id.eventLayout, NoticeListActivity.class, "type", R.id.eventLayout },
				{ R.id.questionLayout, ReplayActivity.class, "mine", true },
				{ R.id.feedbackLayout, FeedBackActivity.class, null, null } };
		for (Object[] row : rows) {
			home.findViewById((Integer) row[0]).performClick();
			// Each click must start exactly one screen; otherwise every later entry is compared
			// with the wrong intent.
			Intent opened = nextStarted();
			assertEquals(((Class<?>) row[1]).getName(), opened.getComponent().getClassName());
			if (row[2] != null) {
				assertEquals(row[3], opened.getExtras().get((String) row[2]));
			}
		}
		// Opening the cards row is expected to clear the cards count it showed as 2.
		assertEquals(View.GONE, home.findViewById(R.id.myCardsCount).getVisibility());

		// A new My Home is started because the first instance has already drawn lily's old level.
		raiseLevel("lily", 2);
		final MyHomeActivity vip = start(MyHomeActivity.class, new Intent(app, MyHomeActivity.class));
		waitFor("VIP label", () -> "VIP用户".equals(text(vip.findViewById(R.id.vip_level))));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.vip).getVisibility());
	}

	/** Colour of the footer's my-home button as drawn now. */
	private static int homeMark(BaseActivity a) {
		// Compares only pixel (0,0) of the bitmap the button's background draws now. getCurrent
		// picks the drawable for the current state, and the cast requires that drawable to be a
		// BitmapDrawable.
		return ((BitmapDrawable) a.findViewById(R.id.btn_myhome).getBackground().getCurrent()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void footerMarksNewItemsUntilMyHomeIsOpened() {
		// One new card for lily is enough to raise the mark.
		add("cards", "mid", 1, "noticeType", "0");
		final SetActivity set = start(SetActivity.class, new Intent(app, SetActivity.class));
		// The expected colour comes from the home_0 drawable itself, so the test does not depend
		// on the image's colours.
		int marked = Util.getBitmap(R.drawable.home_0).getPixel(0, 0);
		waitFor("new-item mark", () -> homeMark(set) == marked);
		set.findViewById(R.id.btn_myhome).performClick();
		assertEquals(MyHomeActivity.class.getName(), nextStarted().getComponent().getClassName());
		// MyHomeActivity was never actually started, only requested by the click, so the tap on
		// the footer button is what clears the mark seen here with no wait.
		SetActivity later = start(SetActivity.class, new Intent(app, SetActivity.class));
		assertEquals(Util.getBitmap(R.drawable.home).getPixel(0, 0), homeMark(later));
	}

	@Test
	public void footerStaysPlainWithoutNewItems() {
		start(SetActivity.class, new Intent(app, SetActivity.class));
		// msgChecked and msgHasNew are static on BaseActivity. Waiting for the check to finish
		// keeps the false below from being read before the check runs.
		waitFor("check", () -> BaseActivity.msgChecked);
		assertFalse(BaseActivity.msgHasNew);
	}

	@Test
	public void vipApplicationSendsTheForm() {
		VipActivity vip = start(VipActivity.class, new Intent(app, VipActivity.class));
		vip.findViewById(R.id.vip_commit).performClick();
		Dialog form = ShadowDialog.getLatestDialog();
		form.findViewById(R.id.vip_submit).performClick();
		// Read with no wait: the empty name is rejected before any request is sent.
		assertEquals("姓名不能为空", toastText());
		((EditText) form.findViewById(R.id.name)).setText("莉莉");
		((EditText) form.findViewById(R.id.phone)).setText("13800000001");
		((EditText) form.findViewById(R.id.remark)).setText("大一班");
		form.findViewById(R.id.vip_submit).performClick();
		// Submission completes asynchronously, so the test waits for its toast before checking the
		// dialog and the stored row.
		waitForToast("已经提交申请");
		assertFalse(form.isShowing());
		// The apply table is expected to hold only this submission, so its first row is the one
		// just sent.
		JSONObject apply = backend.store.table("apply").get(0);
		assertEquals("莉莉", apply.getString("name"));
		assertEquals("13800000001", apply.getString("phone"));
		assertEquals("大一班", apply.getString("remark"));
		// mid 1 is the signed-in member's id, the same mid whose cards were counted as lily's
		// above.
		assertEquals(1, apply.getIntValue("mid"));
	}

	/** Robolectric registers manifest receivers without their data scheme, so sendBroadcast skips a
	 *  "package:" intent: the package manager resolves it from the manifest as the system would. */
	private void broadcast(String action, String pkg) throws Exception {
		Intent intent = new Intent(action, Uri.parse("package:" + pkg));
		List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Zero or several resolved receivers fail here instead of delivering the broadcast to the
		// wrong one. The class is created by reflection, so it needs a public no-argument
		// constructor.
		assertEquals(1, found.size());
		((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(app, intent);
	}

	@Test
	public void packageBroadcastsClearLoginAndSwapUpdateRecord() throws Exception {
		// Seeds a stored notice id and an update record under their classes' preference files, so
		// the broadcasts' effects can be seen.
		app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).edit().putInt("maxNoticId", 7).commit();
		app.getSharedPreferences(AutoUpadte.class.getName(), Context.MODE_PRIVATE).edit().putString("local_back", "v2").commit();
		// Broadcasts about another package must change nothing: the login, maxNoticId and the
		// missing "local" key are all checked to stay as they were.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.other.app");
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.other.app");
		assertEquals("lily", Util.getLoginUser().getAccount());
		assertEquals(7, app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).getInt("maxNoticId", 0));
		assertFalse(app.getSharedPreferences(AutoUpadte.class.getName(), Context.MODE_PRIVATE).contains("local"));
		// Removing this app's own package signs the member out and drops maxNoticId. "local_back"
		// is expected to survive, because the later replacement reads it.
		broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.galsavel.soyo");
		assertNull(Util.getLoginUser());
		assertFalse(app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).contains("maxNoticId"));
		// Replacing the app's own package copies "local_back" into "local".
		broadcast(Intent.ACTION_PACKAGE_REPLACED, "com.galsavel.soyo");
		assertEquals("v2", app.getSharedPreferences(AutoUpadte.class.getName(), Context.MODE_PRIVATE).getString("local", null));
	}
}
