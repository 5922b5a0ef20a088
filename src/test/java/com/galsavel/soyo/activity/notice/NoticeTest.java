/*
 * Drives the notice list screen in its three kinds (notices, FAQs and my events) and the notice
 * detail screen. The tests check titles, paging, filtering by member level and city, and what a
 * tapped row or banner starts. Each test signs a member in and opens NoticeListActivity with a
 * layout id as its type. It waits for the first page through list, then pages with nextPage and
 * checks the merged rows. nextPage makes the footer stop itself, then hands the screen's handler,
 * a message code and the list to layOutWhenQueued.
 */
package com.galsavel.soyo.activity.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.MainActivity;
import com.galsavel.soyo.activity.event.EventInfoActivity;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class NoticeTest extends ListScreenCase {

	@Test
	public void publicNoticesPageForTheMembersLevelAndOpen() {
		signIn("lily");
		NoticeListActivity notices = open(R.id.noticeLayout);
		assertEquals("公告信息", text(notices, R.id.title));
		ListView list = list(notices);
		// The first page holds ten rows; the next page adds two, giving the twelve awaited below.
		assertEquals(10, rows(list));
		assertEquals("达州秋季招生简章", rowText(list, 0, R.id.name));
		// notice 14 is for VIP members only: the highest id Lily sees is 13
		assertEquals(13, app.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE).getInt("maxNoticId", 0));
		// Each list kind is paged with its own message code: 1 here, 5 for FAQs.
		nextPage(notices, list, 1);
		waitFor("page 2", () -> rows(list) == 12);
		assertEquals("达州春季开园通知", rowText(list, 11, R.id.name));

		row(list, 0).performClick();
		// A row's click only starts an intent, so the detail screen is built from the captured
		// one.
		NoticeInfoActivity info = start(NoticeInfoActivity.class, nextStarted());
		assertEquals("达州秋季招生简章", text(info, R.id.topicTitle));
		// The label and date are separated by a tab, matched exactly.
		assertEquals("发布时间:\t2014-03-14", text(info, R.id.comment_bief));
		assertTrue(html(info, R.id.topicContent).contains("秋季招生简章的详细内容"));
	}

	@Test
	public void ordinaryMemberSeesOnlyPublicNoticesAndEachCityItsOwn() {
		signIn("tom");
		ListView list = list(open(R.id.noticeLayout));
		assertEquals(9, rows(list));
		assertFalse(titles(list).contains("达州暑期托管说明"));
		// The new city affects only screens opened afterwards, so a fresh list is opened.
		chooseCity(2);
		assertEquals("[宜宾体检通知, 宜宾家长会安排, 宜宾开园通知]", titles(list(open(R.id.noticeLayout))).toString());
	}

	@Test
	public void faqListsPagedAndOpens() {
		signIn("lily");
		NoticeListActivity faqs = open(R.id.faqLayout);
		assertEquals("常见问题", text(faqs, R.id.title));
		ListView list = list(faqs);
		assertEquals("如何修改手机号？", rowText(list, 0, R.id.name));
		nextPage(faqs, list, 5);
		waitFor("page 2", () -> rows(list) == 12);

		row(list, 11).performClick();
		NoticeInfoActivity info = start(NoticeInfoActivity.class, nextStarted());
		assertEquals("常见问题", text(info, R.id.title));
		assertEquals("如何注册账号？", text(info, R.id.topicTitle));
		assertTrue(html(info, R.id.topicContent).contains("达州解答：如何注册账号"));
		// a pull has nothing to reload here and ends at once
		PullToRefreshScrollView view = ReflectionHelpers.getField(info, "pullToRefreshScrollView");
		pull(view);
		assertFalse((Boolean) ReflectionHelpers.getField(view, "mRefreshing"));
	}

	@Test
	public void myEventsShowTheirApprovalAndOpen() {
		signIn("lily");
		NoticeListActivity mine = open(R.id.eventLayout);
		assertEquals("我的活动", text(mine, R.id.title));
		ListView list = list(mine);
		assertEquals("[[通过]达州春游踏青, [未通过]达州亲子瑜伽]", titles(list).toString());
		JSONObject signup = new JSONObject();
		signup.put("eventId", 2);
		signup.put("mId", 1);
		// A signup for event 2 by member 1, written straight to the store, is what makes a third
		// event appear after the reload.
		backend.store.insert("signup", signup);
		mine.findViewById(R.id.btn_share).performClick();
		// The reload's rows are awaited on message code 6 of the screen's handler.
		layOutWhenQueued(ReflectionHelpers.getField(mine, "handler"), 6, list);
		waitFor("reload", () -> rows(list) == 3);
		assertEquals("[未通过]达州亲子手工", rowText(list, 2, R.id.name));

		row(list, 1).performClick();
		Intent intent = nextStarted();
		// The extra marks the event screen as opened from the member's own list, which sets its
		// title.
		assertTrue(intent.getBooleanExtra("mine", false));
		EventInfoActivity event = start(EventInfoActivity.class, intent);
		assertEquals("我的活动", text(event, R.id.title));
		// The expected date is formatted from event 9's stored beginTime, so it matches whatever
		// value and zone are in use.
		assertEquals(date(backend.store.byId("event", 9).getLongValue("beginTime"), "yyyy-MM-dd"), text(event, R.id.activityDate));
	}

	@Test
	public void bannerTapOpensItsTitleAndContent() {
		MainActivity main = start(MainActivity.class, null);
		ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor("banner", () -> banner.getChildCount() == 2);
		// MainActivity starts its splash first; taking that intent here lets the next nextStarted
		// return the banner's.
		nextStarted(); // the splash
		banner.getChildAt(0).performClick();
		Intent intent = nextStarted();
		assertEquals(100001, intent.getIntExtra("type", 0));
		NoticeInfoActivity info = start(NoticeInfoActivity.class, intent);
		assertEquals("达州横幅0-1", text(info, R.id.title));
		assertEquals("<p>达州横幅0-1的内容</p>", html(info, R.id.topicContent));
	}

	/** The list as My Home opens it. */
	private static NoticeListActivity open(int type) {
		// The layout id itself is passed as the type extra, so the screen tells its modes apart by
		// these resource ids.
		return start(NoticeListActivity.class, new Intent().putExtra("type", type));
	}

	/** Scrolls to the footer and stops; the rows the screen's worker sends are laid out before they are merged. */
	private static void nextPage(NoticeListActivity screen, ListView list, int what) {
		row(list, list.getCount() - 2);
		waitFor("footer", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// stopping there twice asks for one page
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// Page must be exactly 2: neither stop may be ignored, and both together must not load two
		// pages.
		assertEquals(2, (int) ReflectionHelpers.getField(screen, "page"));
		layOutWhenQueued(ReflectionHelpers.getField(screen, "handler"), what, list);
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		// Reads every row through rows and rowText, so it only makes sense after list has waited
		// for layout.
		for (int i = 0; i < rows(list); i++) {
			titles.add(rowText(list, i, R.id.name));
		}
		return titles;
	}
}
