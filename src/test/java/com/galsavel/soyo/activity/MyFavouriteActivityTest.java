/*
 * Signs in, opens the favourites screen from the main screen's footer and tests its list against
 * the backend store's favourite rows. The seeded account has 13 favourites, shown 10 per page, and
 * the table holds one more row belonging to another account, 14 in all. The list is the ListView
 * inside the screen's PullToRefreshListView, read by reflection. Paging is driven by calling the
 * list's scroll listener directly. loadAfterLayout holds the store's monitor while the main looper
 * idles.
 */
package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.abord.SchoolActivity;
import com.galsavel.soyo.activity.child.RearTopicActivity;
import com.galsavel.soyo.activity.event.EventInfoActivity;
import com.galsavel.soyo.activity.hot.TopicActivity;
import com.galsavel.soyo.activity.hot.TopicCommentActivity;
import com.galsavel.soyo.activity.sound.ReadAudioPlayActivity;
import com.galsavel.soyo.activity.sound.ReadVideoPlayActivity;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** Lily's favourites: the list by page, each kind opening its screen, edit and delete. */
public class MyFavouriteActivityTest extends AppTestCase {

	@Test
	public void listShowsNewestFirstWithKindAndDateAndScrollingLoadsPageTwo() {
		ListView list = list(open());
		// Page 1 holds 10 rows, newest first.
		assertEquals(10, rows(list));
		assertEquals("达州星光电脑学校", text(row(list, 0), R.id.title));
		assertEquals("所在位置:\t就业培训", text(row(list, 0), R.id.position));
		assertEquals("达州春游踏青", text(row(list, 9), R.id.title));
		assertEquals("所在位置:\t活动策划", text(row(list, 9), R.id.position));
		assertEquals("发布时间:\t2014-03-02", text(row(list, 9), R.id.date));

		loadPageTwo(list);
		// Row 12 is the 13th and last favourite, loaded with page 2.
		assertEquals("达州蓝天计算机学院", text(row(list, 12), R.id.title));
		// Tom's favourite is not Lily's: 13 in all, so the end asks for nothing more.
		loadPageTwo(list);
	}

	@Test
	public void secondScrollWhilePageTwoLoadsAsksNothingAndItsRowsComeWithTheMessage() {
		MyFavouriteActivity fav = open();
		ListView list = list(fav);
		// Scrolls to the end as loadPageTwo does; the listener is then called twice by hand.
		waitFor("end", () -> {
			list.setSelection(rows(list) - 1);
			return list.getLastVisiblePosition() == list.getCount() - 1;
		});
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The page counter stays at 2, so the second idle event asked for no third page.
		assertEquals(2, (int) ReflectionHelpers.getField(fav, "page"));
		layOutWhenQueued(ReflectionHelpers.getField(fav, "handler"), 1, list);
		waitFor("page 2", () -> rows(list) == 13);
	}

	@Test
	public void deletingOnPageTwoReloadsFromPageOne() throws InterruptedException {
		MyFavouriteActivity fav = open();
		ListView list = list(fav);
		loadPageTwo(list);
		// The same button enters edit mode here and later deletes the ticked rows.
		fav.findViewById(R.id.btn_share).performClick();
		waitFor("check boxes", () -> row(list, 12).findViewById(R.id.item_check).getVisibility() == View.VISIBLE);
		row(list, 12).findViewById(R.id.item_check).performClick();
		// Fourteen rows minus the one ticked leaves 13 in the store.
		deleteTicked(fav, 13);
		// After a delete the list reloads from page 1, so only 10 rows show and the first
		// favourite is back at the top.
		waitFor("reload", () -> rows(list) == 10 && "达州星光电脑学校".equals(text(row(list, 0), R.id.title)));
	}

	@Test
	public void eachKindOpensItsScreen() {
		ListView list = list(open());
		// Rows 0 to 3 all open the school screen and differ in their extras, with type running
		// from 1 to 4.
		SchoolActivity school = start(SchoolActivity.class, tap(list, 0, SchoolActivity.class, "schoolId", 1, "type", 1));
		waitFor("school", () -> "达州星光电脑学校".equals(text(school.getWindow().getDecorView(), R.id.schoolnamebttom)));
		tap(list, 1, SchoolActivity.class, "schoolId", 13, "type", 2);
		tap(list, 2, SchoolActivity.class, "schoolId", 16, "type", 3);
		tap(list, 3, SchoolActivity.class, "schoolId", 19, "type", 4);

		RearTopicActivity rear = start(RearTopicActivity.class, tap(list, 4, RearTopicActivity.class, "topicId", 1));
		waitFor("question", () -> "孩子不爱吃青菜怎么办".equals(text(rear, R.id.topicTitle)));

		Intent audio = tap(list, 5, ReadAudioPlayActivity.class);
		// Audio and video favourites pass the book as a JSON array in the readers extra.
		Reader book = JSON.parseArray(audio.getStringExtra("readers"), Reader.class).get(0);
		assertEquals("有声故事", book.getBookType());
		assertEquals("小熊过河", text(start(ReadAudioPlayActivity.class, audio), R.id.readerName));
		Intent video = tap(list, 6, ReadVideoPlayActivity.class);
		assertEquals("数字儿歌", JSON.parseArray(video.getStringExtra("readers"), Reader.class).get(0).getName());

		TopicActivity topic = start(TopicActivity.class, tap(list, 7, TopicActivity.class, "topicId", 11, "type", 1));
		waitFor("topic", () -> "孩子看电视要限时吗".equals(text(topic, R.id.topicTitle)));
		// Tapping the comment count opens the comment list, whose ListView sits inside a
		// PullToRefreshListView.
		topic.findViewById(R.id.count).performClick();
		TopicCommentActivity comments = start(TopicCommentActivity.class, nextStarted());
		assertEquals("孩子看电视要限时吗", text(comments, R.id.topicTitle));
		ListView commentList = ((PullToRefreshListView) comments.findViewById(R.id.commentList)).getRefreshableView();
		waitFor("comments", () -> commentList.getAdapter() != null && rows(commentList) == 2);
		tap(list, 8, TopicActivity.class, "topicId", 14, "type", 2);

		EventInfoActivity event = start(EventInfoActivity.class, tap(list, 9, EventInfoActivity.class, "eventId", 1));
		assertEquals(event.getString(R.string.event), text(event, R.id.title));
		WebView intro = (WebView) event.findViewById(R.id.activityInfo);
		// The event page loads its text into the WebView as data, which the shadow reads back.
		waitFor("event", () -> shadowOf(intro).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(intro).getLastLoadDataWithBaseURL().data.contains("达州春游踏青"));
	}

	@Test
	public void editModeTicksAndDeletesThemBackLeavesEditMode() throws InterruptedException {
		MyFavouriteActivity fav = open();
		ListView list = list(fav);
		fav.findViewById(R.id.btn_share).performClick();
		waitFor("check boxes", () -> row(list, 0).findViewById(R.id.item_check).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.icon_right).getVisibility());
		// In edit mode back only leaves edit mode, and the screen keeps running.
		fav.findViewById(R.id.btn_back).performClick();
		assertFalse(fav.isFinishing());
		waitFor("normal mode", () -> row(list, 0).findViewById(R.id.item_check).getVisibility() == View.GONE);

		fav.findViewById(R.id.btn_share).performClick();
		waitFor("check boxes", () -> row(list, 0).findViewById(R.id.item_check).getVisibility() == View.VISIBLE);
		row(list, 0).findViewById(R.id.item_check).performClick();
		row(list, 2).findViewById(R.id.item_check).performClick();
		// The second tap on row 2 clears its tick, so only rows 0 and 3 stay ticked.
		row(list, 2).findViewById(R.id.item_check).performClick();
		row(list, 3).findViewById(R.id.item_check).performClick();
		// rows shown in recycled row views show their own tick
		for (int p = 0; p < 10; p++) {
			// All 10 rows are checked, the ticked and the unticked, so a recycled row view must
			// not carry one row's tick to another.
			assertEquals("row " + p, p == 0 || p == 3, ((CheckBox) row(list, p).findViewById(R.id.item_check)).isChecked());
		}
		// Two ticked rows out of 14 leave 12.
		deleteTicked(fav, 12);
		assertNull(backend.store.byId("favourite", 13));
		assertEquals(12, backend.store.table("favourite").size());
		// With rows 0 and 3 gone, the former rows 1 and 2 head the reloaded page.
		waitFor("reload", () -> rows(list) == 10 && "达州启明美国留学学校".equals(text(row(list, 0), R.id.title)));
		assertEquals("达州弘毅英语学校", text(row(list, 1), R.id.title));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.item_check).getVisibility());
		fav.findViewById(R.id.btn_back).performClick();
		// Outside edit mode back closes the screen.
		assertTrue(fav.isFinishing());
	}

	/** Scrolls to the end of the list, which loads page 2 (13 rows in all). */
	private static void loadPageTwo(ListView list) {
		// the last row, selected until the footer below it shows too
		waitFor("end", () -> {
			list.setSelection(rows(list) - 1);
			// getCount includes the footer, so equality means the footer row is on screen.
			return list.getLastVisiblePosition() == list.getCount() - 1;
		});
		// The listener is taken from the AbsListView field, so the test can report that the scroll
		// went idle; the screen loads the next page there.
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		loadAfterLayout(() -> listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE));
		waitFor("page 2", () -> rows(list) == 13);
	}

	/** Taps 删除 for the ticked rows and waits until the backend keeps that many favourites. */
	private static void deleteTicked(MyFavouriteActivity fav, int kept) throws InterruptedException {
		fav.findViewById(R.id.btn_share).performClick();
		// Once the deletion is stored, the reload it starts waits for the layout of the emptied list.
		long end = System.currentTimeMillis() + 10000;
		// Polls every 10 ms for up to 10 s, and stops early once the store is down to kept rows.
		while (backend.store.table("favourite").size() > kept && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		// The toast wait runs inside loadAfterLayout, so the main looper idles while the store's
		// monitor is held.
		loadAfterLayout(() -> waitForToast(fav.getString(R.string.delete_favourite_success)));
	}

	/** Lily's favourites as the footer opens them. */
	private MyFavouriteActivity open() {
		signIn("lily");
		MainActivity main = start(MainActivity.class, null);
		// Drops the splash intent that the main screen starts.
		nextStarted();
		main.findViewById(R.id.btn_myfavorite).performClick();
		Intent intent = nextStarted();
		assertEquals(MyFavouriteActivity.class.getName(), intent.getComponent().getClassName());
		MyFavouriteActivity fav = start(MyFavouriteActivity.class, intent);
		assertEquals(fav.getString(R.string.my_favourite), text(fav, R.id.title));
		return fav;
	}

	private static ListView list(MyFavouriteActivity fav) {
		PullToRefreshListView view = ReflectionHelpers.getField(fav, "pullToRefreshListView");
		ListView list = view.getRefreshableView();
		// Waits until the list has an adapter and at least one laid-out row.
		waitFor("list", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps a row and checks the screen it starts and the int extras it passes (name, value, ...). */
	private Intent tap(ListView list, int position, Class<?> screen, Object... extras) {
		row(list, position).performClick();
		waitFor("started", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent intent = nextStarted();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Extras come in name and value pairs: with schoolId, 1 the intent's schoolId must be 1,
		// and a missing extra reads as 0.
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals((String) extras[i], extras[i + 1], intent.getIntExtra((String) extras[i], 0));
		}
		return intent;
	}

	/**
	 * Starts a load and lets the layout it asks for run before the reply comes, as a device's slower
	 * reply allows.
	 */
	private static void loadAfterLayout(Runnable start) {
		// The store's monitor is held until the main looper has idled, so whatever the action
		// posted to the main thread runs inside that hold.
		synchronized (backend.store) {
			start.run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
