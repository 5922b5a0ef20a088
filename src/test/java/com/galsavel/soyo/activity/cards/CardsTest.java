/*
 * Robolectric tests of the card-record list and its detail screen, run against the test backend's
 * seeded "cards" table. Each test signs in and starts CardsListActivity through open, passing the
 * noticeType extra the list is filtered by. It then compares row texts with the type label plus
 * the record's itime formatted with TIME. The paging test first adds eight records, so the list
 * spans two pages, and then checks that a failed load of the next page is asked for again.
 */
package com.galsavel.soyo.activity.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.notice.ListScreenCase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class CardsTest extends ListScreenCase {

	/**
	 * Pattern used to format a record's itime, so that expected row texts match the label prefix
	 * followed by the formatted time.
	 */
	private static final String TIME = "yyyy-MM-dd HH:mm:ss";

	@Test
	public void cardRecordsListTheMembersEntriesAndLeavesNewestFirst() {
		signIn("lily");
		CardsListActivity cards = open("0");
		assertEquals("刷卡记录", text(cards, R.id.title));
		ListView list = list(cards);
		// Type "0" gives four rows for lily. Row 0 carries record 4 and row 3 carries record 1,
		// which is the newest-first order the test name asserts.
		assertEquals(4, rows(list));
		assertEquals("[离校通知]" + date(backend.store.byId("cards", 4).getLongValue("itime"), TIME), rowText(list, 0, R.id.name));
		assertEquals("[入校通知]" + date(backend.store.byId("cards", 1).getLongValue("itime"), TIME), rowText(list, 3, R.id.name));
	}

	@Test
	public void theEndOfTheListLoadsTheNextPageAndAFailedOneAgain() {
		// The eight added records belong to member 1, and their itime falls by 1 ms each from
		// 1400000000000. The four seeded rows plus these eight make 12 rows in all: 10 on page one
		// and 2 on page two. Record 107, at 1400000000000 - 7, is the oldest, so it ends up last,
		// at row 11.
		for (int i = 0; i < 8; i++) {
			JSONObject card = new JSONObject();
			card.put("id", 100 + i);
			card.put("mid", 1);
			card.put("noticeType", "0");
			card.put("actype", 1);
			card.put("itime", 1400000000000L - i);
			backend.store.table("cards").add(card);
		}
		signIn("lily");
		CardsListActivity cards = open("0");
		ListView list = list(cards);
		assertEquals(10, rows(list));

		// While offline the end-of-list load fails with the network-error toast. Once back online,
		// the same stop at the end must request the page again.
		setOnline(false);
		scrollToEndAndStop(list);
		waitForToast(cards.getString(R.string.network_error));
		setOnline(true);
		scrollToEndAndStop(list);
		layOutWhenQueued(ReflectionHelpers.getField(cards, "handler"), 1, list);
		waitFor("second page", () -> rows(list) == 12);
		assertEquals("[入校通知]" + date(1400000000000L - 7, TIME), rowText(list, 11, R.id.name));
	}

	@Test
	public void schoolNoticeOpensWithItsPictureAndContent() {
		signIn("lily");
		// Type "1" lists two rows, and row 1 is the seeded record 5.
		ListView list = list(open("1"));
		assertEquals(2, rows(list));
		assertEquals("[校园通知/公告]" + date(backend.store.byId("cards", 5).getLongValue("itime"), TIME), rowText(list, 1, R.id.name));

		row(list, 1).performClick();
		CardsInfoActivity info = start(CardsInfoActivity.class, nextStarted());
		assertEquals("校园通知/公告", text(info, R.id.topicTitle));
		assertTrue(html(info, R.id.topicContent).contains("家长开放日"));
		ImageView picture = (ImageView) info.findViewById(R.id.topicIcon);
		// The picture arrives after the screen opens, so the test polls for it instead of
		// asserting at once.
		waitFor("picture", () -> picture.getDrawable() != null);
	}

	/** The list as My Home opens it. */
	private static CardsListActivity open(String noticeType) {
		return start(CardsListActivity.class, new Intent().putExtra("noticeType", noticeType));
	}
}
