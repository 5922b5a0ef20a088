/*
 * Exercises the counsellor list, a counsellor's profile and the replies screen. The replies screen
 * shows either one counsellor's questions or the signed-in member's own. Helpers find the first
 * ListView by walking the view tree, unwrap the HeaderViewListAdapter to count rows without the
 * footer, and send a real touch drag to the end of the list to ask for paging. Profile and replies
 * screens are started with the counsellor's stored JSON, read from backend.store, so tests change
 * the store and check what the screens show. showKeyboard shortens the root KeyBordLayout, and the
 * commit button submits only in that state; otherwise it opens replies.
 */
package com.galsavel.soyo.activity.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.view.KeyBordLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class CounselTest extends AppTestCase {

	/** The first ListView on the screen. */
	private static ListView list(View view) {
		// Depth-first in child index order, so the first ListView met is returned, or null if
		// there is none.
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = list(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The rows the list's adapter holds (the loading footer left out), once a load has set one. */
	private static Adapter rows(Activity screen) {
		ListView list = list(screen.getWindow().getDecorView());
		// Before a load the adapter is null and null is returned; after it, the adapter must be a
		// HeaderViewListAdapter, and unwrapping leaves the footer out of getCount.
		return list.getAdapter() == null ? null : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private static void waitForRows(final Activity screen, final int count) {
		// A null adapter counts as not ready; rows is looked up again on each poll because a load
		// may replace the adapter.
		waitFor(count + " rows", () -> rows(screen) != null && rows(screen).getCount() == count);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Drags the list up past its end and lets it settle there (which asks for the next page). */
	private static void scrollToEnd(Activity screen) {
		ListView list = list(screen.getWindow().getDecorView());
		// the last row (the loading footer can't be selected), laid out at a phone's size
		list.setSelection(list.getCount() - 2);
		// Measuring and laying out at 480 by 800 gives the list real child views for the selection
		// and the drag to work on.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		long down = SystemClock.uptimeMillis();
		// Twelve events one second apart: a down at y 700, ten moves each 40 pixels higher, and an
		// up at y 260, a drag of 440 pixels upward.
		for (int i = 0; i <= 11; i++) {
			MotionEvent event = MotionEvent.obtain(down, down + i * 1000, i == 0 ? MotionEvent.ACTION_DOWN
					: i == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 240, 700 - i * 40, 0);
			list.dispatchTouchEvent(event);
			// obtain takes events from a shared pool, so each one is recycled after dispatch.
			event.recycle();
		}
	}

	/** The soft keyboard shows: the screen's layout gets shorter. */
	private static void showKeyboard(Activity screen) {
		KeyBordLayout layout = (KeyBordLayout) screen.findViewById(R.id.parentLayout);
		// Only the bottom edge moves, up by 200 pixels, so the layout sees the smaller height a
		// keyboard would cause.
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom() - 200);
	}

	/** The profile of a counsellor, opened as the list's row opens it. */
	private PsychologyerActivity profile(int cid) {
		Intent intent = new Intent(app, PsychologyerActivity.class);
		// The extra is the store's row as JSON at this moment; later store edits reach the screen
		// only through a reload.
		intent.putExtra("psychologyer", backend.store.byId("counselor", cid).toJSONString());
		return start(PsychologyerActivity.class, intent);
	}

	/** The replies of the first counsellor, opened as the profile opens them. */
	private ReplayActivity replies() {
		Intent intent = new Intent(app, ReplayActivity.class);
		intent.putExtra("psychologyer", backend.store.byId("counselor", 1).toJSONString());
		return start(ReplayActivity.class, intent);
	}

	/** My questions, opened as My Home opens it. */
	private ReplayActivity myQuestions() {
		Intent intent = new Intent(app, ReplayActivity.class);
		// With mine set and no counsellor extra, the screen lists the signed-in member's own
		// questions.
		intent.putExtra("mine", true);
		return start(ReplayActivity.class, intent);
	}

	@Test
	public void listPagesAndRowOpensProfile() {
		PsychologyerListActivity screen = start(PsychologyerListActivity.class, new Intent(app, PsychologyerListActivity.class));
		// Ten rows on the first page, twelve after the drag loads the second.
		waitForRows(screen, 10);
		ListView list = list(screen.getWindow().getDecorView());
		scrollToEnd(screen);
		// the page's rows reach the list with the task's message, not before
		layOutWhenQueued(ReflectionHelpers.getField(screen, "handler"), 1, list);
		waitForRows(screen, 12);
		// A first visible position above 0 shows that merging the page kept the scroll place
		// instead of jumping to the top.
		waitFor("place kept", () -> list.getFirstVisiblePosition() > 0);
		// getView with no convert view builds a fresh row from the adapter, apart from whatever
		// the list has laid out.
		View row = rows(screen).getView(0, null, list);
		assertEquals("咨询师 : 王静老师", text(row, R.id.psyName));
		assertEquals("来源  : 达州市心理咨询中心", text(row, R.id.psyResource));
		row.performClick();
		Intent opened = nextStarted();
		assertEquals(PsychologyerActivity.class.getName(), opened.getComponent().getClassName());

		PsychologyerActivity profile = start(PsychologyerActivity.class, opened);
		assertEquals("\t王静老师", text(profile.getWindow().getDecorView(), R.id.psy_name));
		assertEquals("\t0818-20001111", text(profile.getWindow().getDecorView(), R.id.psy_phone));
		assertEquals("\t100037", text(profile.getWindow().getDecorView(), R.id.psy_qq));
		assertEquals("\t亲子沟通", text(profile.getWindow().getDecorView(), R.id.psy_export));
		assertTrue(text(profile.getWindow().getDecorView(), R.id.psy_intro).contains("从业3年"));
		// the refresh button reloads the profile from the server
		backend.store.byId("counselor", 1).put("phone", "0818-22223333");
		// The phone changed in the store must appear after the click, so the button has to fetch
		// the profile again.
		profile.findViewById(R.id.btn_share).performClick();
		waitFor("reloaded phone", () -> text(profile.getWindow().getDecorView(), R.id.psy_phone).equals("\t0818-22223333"));
	}

	@Test
	public void otherCityListsItsOwnCounsellors() {
		// Mode 0 is MODE_PRIVATE; city 2 has eleven counsellors, ten on the first page and one on
		// the second.
		app.getSharedPreferences(LoginActivity.class.getName(), 0).edit().putString("defaultcityid", "2").commit();
		PsychologyerListActivity screen = start(PsychologyerListActivity.class, new Intent(app, PsychologyerListActivity.class));
		waitForRows(screen, 10);
		assertEquals("咨询师 : 胡静老师", text(rows(screen).getView(0, null, null), R.id.psyName));
		scrollToEnd(screen);
		// The second page of this city holds a single row.
		waitForRows(screen, 11);
	}

	@Test
	public void noPageIsSkippedAfterAFailedLoadOrASecondStopWhileLoading() {
		PsychologyerListActivity screen = start(PsychologyerListActivity.class, new Intent(app, PsychologyerListActivity.class));
		waitForRows(screen, 10);
		// page 2 fails offline; back online, the list rests at its end twice while page 2 loads
		setOnline(false);
		scrollToEnd(screen);
		waitForToast(screen.getString(R.string.network_error));
		setOnline(true);
		scrollToEnd(screen);
		// This drag comes while page 2 is still loading and must not count as another page.
		scrollToEnd(screen);
		waitForRows(screen, 12);
		// The failed attempt must not have advanced the page, so page 2 is the only page loaded
		// after the first.
		assertEquals(2, (int) ReflectionHelpers.getField(screen, "page"));
	}

	@Test
	public void askingWhileSignedInStoresTheQuestion() {
		signIn("lily");
		PsychologyerActivity profile = profile(3);
		final EditText question = (EditText) profile.findViewById(R.id.question);
		showKeyboard(profile);
		// With the keyboard shown, the button reads as commit; an empty question is refused with a
		// toast alone.
		assertEquals(profile.getString(R.string.psy_commit), ((TextView) profile.findViewById(R.id.psycomit)).getText().toString());
		profile.findViewById(R.id.psycomit).performClick();
		assertEquals(profile.getString(R.string.question_empty), toastText());

		question.setText("孩子怕黑怎么办？");
		// showKeyboard comes before each submit, because the button only sends while the layout is
		// shortened.
		showKeyboard(profile);
		profile.findViewById(R.id.psycomit).performClick();
		waitForToast(profile.getString(R.string.question_success));
		// A successful submit clears the text field.
		assertEquals("", question.getText().toString());
		List<JSONObject> stored = backend.store.where("question", "message", "孩子怕黑怎么办？");
		assertEquals(1, stored.size());
		// The stored row carries member id 1 and the profile's counsellor id 3, and has no answer
		// yet.
		assertEquals(1, stored.get(0).getIntValue("mid"));
		assertEquals(3, stored.get(0).getIntValue("cid"));
		assertNull(stored.get(0).getString("answer"));

		ReplayActivity mine = myQuestions();
		// Seven rows: the new question first, then the member's earlier ones.
		waitForRows(mine, 7);
		View row = rows(mine).getView(0, null, null);
		assertEquals("莉莉妈妈:\t孩子怕黑怎么办？", text(row, R.id.question));
		assertEquals("未回复,请稍后...", text(row, R.id.answer));

		// a counsellor gone meanwhile: the server's message shows
		backend.store.table("counselor").remove(backend.store.byId("counselor", 3));
		question.setText("还在吗？");
		showKeyboard(profile);
		profile.findViewById(R.id.psycomit).performClick();
		waitForToast("咨询师不存在");
		// The rejected question leaves nothing in the store.
		assertTrue(backend.store.where("question", "message", "还在吗？").isEmpty());
	}

	@Test
	public void commitButtonOpensRepliesOrLogin() {
		PsychologyerActivity profile = profile(1);
		// keyboard hidden: the button opens the counsellor's replies
		profile.findViewById(R.id.psycomit).performClick();
		Intent replies = nextStarted();
		assertEquals(ReplayActivity.class.getName(), replies.getComponent().getClassName());
		assertTrue(replies.getStringExtra("psychologyer").contains("王静老师"));
		// signed out, asking opens the login screen and sends nothing
		int questions = backend.store.table("question").size();
		((EditText) profile.findViewById(R.id.question)).setText("孩子爱咬人？");
		showKeyboard(profile);
		profile.findViewById(R.id.psycomit).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(questions, backend.store.table("question").size());
	}

	@Test
	public void repliesArePagedWithAnsweredAndUnansweredRows() {
		ReplayActivity screen = replies();
		waitForRows(screen, 10);
		// newest first: question 12 (unanswered), then 11 (answered by the counsellor)
		View unanswered = rows(screen).getView(0, null, null);
		assertEquals("汤姆爸爸:\t孩子第12次不愿去幼儿园，怎么办？", text(unanswered, R.id.question));
		assertEquals("未回复,请稍后...", text(unanswered, R.id.answer));
		assertEquals("", text(unanswered, R.id.answerName));
		View answered = rows(screen).getView(1, null, null);
		assertTrue(text(answered, R.id.answer).endsWith("建议多陪伴孩子，耐心倾听第11个问题中孩子的想法。"));
		assertEquals("王静老师", text(answered, R.id.answerName));
		// The pattern checks the form of the timestamp between its fixed words, not its value.
		assertTrue(text(answered, R.id.answerDate).matches("于\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d最后回复"));
		ListView list = list(screen.getWindow().getDecorView());
		scrollToEnd(screen);
		layOutWhenQueued(ReflectionHelpers.getField(screen, "handler"), 1, list);
		waitForRows(screen, 12);
		waitFor("place kept", () -> list.getFirstVisiblePosition() > 0);
		// Row 11 is question 1 after paging, so the rows run from 12 down to 1 across both pages.
		assertEquals("莉莉妈妈:\t孩子第1次不愿去幼儿园，怎么办？", text(rows(screen).getView(11, null, null), R.id.question));
	}

	@Test
	public void anUnansweredRowReusingAnAnsweredRowsViewShowsNoAnswerer() {
		ReplayActivity screen = replies();
		waitForRows(screen, 10);
		// The answered row built for position 1 is reused as the convert view for position 0, so
		// getView must clear the answerer and date the row would otherwise keep.
		View row = rows(screen).getView(0, rows(screen).getView(1, null, null), null);
		assertEquals("未回复,请稍后...", text(row, R.id.answer));
		assertEquals("", text(row, R.id.answerName));
		assertEquals("", text(row, R.id.answerDate));
	}

	@Test
	public void longPressHidesMyQuestion() {
		signIn("lily");
		ReplayActivity screen = myQuestions();
		// lily's questions to this city's counsellors, the hidden one left out
		waitForRows(screen, 6);
		View row = rows(screen).getView(0, null, null);
		assertEquals("莉莉妈妈:\t孩子挑食怎么引导？", text(row, R.id.question));
		assertEquals("李明老师", text(rows(screen).getView(1, null, null), R.id.answerName));
		row.performLongClick();
		// the delete's reply handled alone, before the reload's: the emptied list lays out
		Handler handler = ReflectionHelpers.getField(screen, "handler");
		ListView list = list(screen.getWindow().getDecorView());
		layOutWhenQueued(handler, 6, list);
		// runOneTask stops as soon as code 6 is drained, leaving anything queued after it unrun.
		while (handler.hasMessages(6)) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Called by reflection so the list lays out the emptied adapter before the reload's rows
		// arrive.
		ReflectionHelpers.callInstanceMethod(list, "layoutChildren");
		waitForToast("删除成功");
		waitForRows(screen, 5);
		// The question stays in the store with hidden set to 1 rather than being removed.
		assertEquals(1, backend.store.byId("question", 14).getIntValue("hidden"));
		for (int i = 0; i < 5; i++) {
			// None of the five remaining rows may be the hidden question.
			assertTrue(!text(rows(screen).getView(i, null, null), R.id.question).contains("挑食"));
		}
	}
}
