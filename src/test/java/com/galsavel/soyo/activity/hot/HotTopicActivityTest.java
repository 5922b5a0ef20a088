/*
 * Robolectric tests of the hot-topic and education-talk lists, a topic's detail, its comments and
 * the user's own topic list, against the backend's "topic" and "comment" tables. list waits for a
 * screen's first load before returning its inner ListView. scrollToEndAndStop drives a scroll to
 * the footer and sets up layout for the rows the screen's handler delivers. On the topic screen
 * R.id.count does two jobs. It sends the comment when the layout is shrunk by the raised keyboard
 * and opens the comment list otherwise, so send raises the keyboard and the comment-list checks
 * lower it first. MyTopicListActivity switches into a tick mode with btn_share, and a second
 * btn_share deletes the ticked topics.
 */
package com.galsavel.soyo.activity.hot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.HotTopic;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class HotTopicActivityTest extends AppTestCase {

	@Test
	public void hotTopicsAndEducationTalkListTheirOwnTopicsPagedAndPullReloads() {
		// Type 1 gives the hot-topic list of the default city.
		HotTopicActivity hot = openList(1);
		assertEquals("热门话题", text(hot, R.id.title));
		ListView list = list(hot, R.id.topicList);
		assertEquals("暑假带娃去哪儿", rowText(list, 0, R.id.title));

		// The new topic has city 1, type 1 and the current time. After the pull it shows up at row
		// 10 of 11.
		JSONObject fresh = new JSONObject();
		fresh.put("city", 1);
		fresh.put("type", 1);
		fresh.put("title", "新学期开学准备");
		fresh.put("createtime", System.currentTimeMillis());
		backend.store.insert("topic", fresh);
		pull((PullToRefreshListView) hot.findViewById(R.id.topicList));
		waitFor("reload", () -> rows(list) == 11);
		assertEquals("新学期开学准备", rowText(list, 10, R.id.title));

		// The footer stop loads page 2, which brings the rows from 11 to 13.
		scrollToEndAndStop(hot, list);
		waitFor("page 2", () -> rows(list) == 13);
		assertEquals("孩子挑食怎么办", rowText(list, 12, R.id.title));
		// a row recycled for a topic without logo, title or text keeps nothing of the previous one
		HotTopicActivity.HotTopicItemAdpater adapter = hot.new HotTopicItemAdpater(hot, Arrays.asList(hot.topics.get(0), new HotTopic()));
		// The first getView builds a row for a full topic, and the second reuses it for an empty
		// HotTopic. The title and brief must come back empty instead of keeping the first topic's
		// text.
		View reused = adapter.getView(1, adapter.getView(0, null, list), list);
		assertEquals("", ((TextView) reused.findViewById(R.id.title)).getText().toString());
		assertEquals("", ((TextView) reused.findViewById(R.id.brief)).getText().toString());

		// City 2 holds the two education-talk topics asked for with type 2.
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("defaultcityid", "2").commit();
		HotTopicActivity talk = openList(2);
		assertEquals("教育漫谈", text(talk, R.id.title));
		ListView talks = list(talk, R.id.topicList);
		assertEquals(2, rows(talks));
		assertEquals("游戏中的学习", rowText(talks, 0, R.id.title));
	}

	@Test
	public void topicShowsItsDetailAndZoomChangesTextSize() {
		TopicActivity topic = openTopic();
		assertEquals("暑假带娃去哪儿", text(topic, R.id.topicTitle));
		// The pattern allows any run of whitespace between the labels, so the check does not
		// depend on exact spacing.
		assertTrue(text(topic, R.id.comment_bief).matches("发布人:\\s+编辑部\\s+时间:\\s+2014-07-13"));
		assertEquals("(12)评论", text(topic, R.id.count));
		WebView content = (WebView) topic.findViewById(R.id.topicContent);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("暑假带娃去哪儿"));
		ImageView pic = (ImageView) topic.findViewById(R.id.topicIcon);
		waitFor("picture", () -> pic.getDrawable() != null);

		ViewGroup zoom = (ViewGroup) topic.findViewById(R.id.zoomControls);
		// One click on child 1 sets LARGEST, and two clicks on child 0 bring the text back to
		// NORMAL.
		zoom.getChildAt(1).performClick();
		assertEquals(WebSettings.TextSize.LARGEST, content.getSettings().getTextSize());
		zoom.getChildAt(0).performClick();
		zoom.getChildAt(0).performClick();
		assertEquals(WebSettings.TextSize.NORMAL, content.getSettings().getTextSize());
	}

	@Test
	public void topicOpenedByIdIsFilledFromTheServer() {
		Intent intent = new Intent(app, TopicActivity.class);
		intent.putExtra("favFlag", true);
		intent.putExtra("topicId", 14);
		intent.putExtra("type", 2);
		TopicActivity topic;
		TopicCommentActivity comments;
		synchronized (backend.store) {
			topic = start(TopicActivity.class, intent);
			// the comments, asked for before the topic has loaded
			topic.findViewById(R.id.count).performClick();
			comments = start(TopicCommentActivity.class, nextStarted());
		}
		waitFor("topic", () -> "兴趣班该不该报".equals(text(topic, R.id.topicTitle)));
		assertEquals("教育漫谈", text(topic, R.id.title));
		// Topic 14 has one comment, and the comment list opened before the topic loaded still
		// shows it, written by lily.
		assertEquals("(1)评论", text(topic, R.id.count));
		assertEquals("本站网友:lily", rowText(list(comments, R.id.commentList), 0, R.id.userName));
	}

	@Test
	public void topicNoLongerOnTheServerEndsItsLoadAndStillShares() {
		Intent intent = new Intent(app, TopicActivity.class);
		intent.putExtra("favFlag", true);
		intent.putExtra("topicId", 99);
		TopicActivity topic = start(TopicActivity.class, intent);
		waitForToast("获取数据失败");
		// A failed load still leaves share visible and working.
		assertEquals(View.VISIBLE, topic.findViewById(R.id.btn_share).getVisibility());
		topic.findViewById(R.id.btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signedInCommentIsStoredAndShownInTheCommentList() {
		signIn("lily");
		TopicActivity topic = openTopic();
		// An empty comment is refused with a toast before anything is sent.
		send(topic, "");
		waitForToast("请输入评论内容");
		send(topic, "我家也是这样安排的");
		waitForToast("评论成功");
		List<JSONObject> mine = backend.store.where("comment", "mid", 1);
		assertEquals("我家也是这样安排的", mine.get(mine.size() - 1).getString("content"));
		// The topic showed 12 comments before, so storing this one raises applycount to 13.
		assertEquals(13, backend.store.byId("topic", 12).getIntValue("applycount"));

		// The keyboard is lowered first; otherwise the R.id.count tap would send again instead of
		// opening the comments.
		keyboard(topic, false);
		topic.findViewById(R.id.count).performClick();
		TopicCommentActivity comments = start(TopicCommentActivity.class, nextStarted());
		ListView list = list(comments, R.id.commentList);
		assertEquals("本站网友:lily", rowText(list, 0, R.id.userName));
		assertEquals("我家也是这样安排的", rowText(list, 0, R.id.comment));
	}

	@Test
	public void signedOutCommentLogsInAndComesBackToTheTopicWithTheComment() {
		TopicActivity topic = openTopic();
		send(topic, "先写好再登录");
		Intent toLogin = nextStarted();
		assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
		// A signed-out send finishes the topic and opens login without storing the comment, so
		// topic 12 keeps its 12 comments.
		assertTrue(topic.isFinishing());
		assertEquals(12, backend.store.where("comment", "topicId", 12).size());
		TopicActivity back = start(TopicActivity.class, logInAsLily(toLogin));
		waitFor("topic", () -> "暑假带娃去哪儿".equals(text(back, R.id.topicTitle)));
		// The text typed before logging in is back in the field after returning.
		assertEquals("先写好再登录", ((EditText) back.findViewById(R.id.comment)).getText().toString());
	}

	@Test
	public void commentListPagesThroughTheTopicsComments() {
		signIn("tom");
		TopicActivity topic = openTopic();
		topic.findViewById(R.id.count).performClick();
		TopicCommentActivity comments = start(TopicCommentActivity.class, nextStarted());
		assertTrue(text(comments, R.id.comment_bief).endsWith("(12)评论"));
		ListView list = list(comments, R.id.commentList);
		assertEquals(10, rows(list));
		assertEquals("本站网友:tom", rowText(list, 1, R.id.userName));
		assertEquals("新浪微博网友:微博家长", rowText(list, 0, R.id.userName));
		// The test waits until the first load is no longer marked as running, so the stop at the
		// end is taken as a request for page 2.
		waitFor("load ended", () -> !(Boolean) ReflectionHelpers.getField(comments, "loading"));
		scrollToEndAndStop(comments, list);
		// page becomes 2 as soon as the stop is made, while its two rows arrive later.
		assertEquals(2, (int) ReflectionHelpers.getField(comments, "page"));
		waitFor("page 2", () -> rows(list) == 12);
		assertEquals("第1楼：说得很有道理，收藏了。", rowText(list, 11, R.id.comment));

		send(comments, "谢谢分享");
		waitForToast("评论成功");
		// The comment sent from the list screen is stored, so topic 12 now has 13 comments.
		assertEquals(13, backend.store.where("comment", "topicId", 12).size());
	}

	@Test
	public void myTopicsListsCommentedTopicsAndHidesTheTickedOnes() {
		signIn("lily");
		MyTopicListActivity mine = start(MyTopicListActivity.class, new Intent());
		ListView list = list(mine, R.id.topicList);
		assertEquals(3, rows(list));
		assertEquals("兴趣班该不该报", rowText(list, 0, R.id.title));

		// btn_share shows the tick boxes, and btn_back leaves tick mode without finishing the
		// screen.
		mine.findViewById(R.id.btn_share).performClick();
		waitFor("check boxes", () -> row(list, 0).findViewById(R.id.topic_item_check).getVisibility() == View.VISIBLE);
		mine.findViewById(R.id.btn_back).performClick();
		assertFalse(mine.isFinishing());
		waitFor("normal mode", () -> row(list, 0).findViewById(R.id.topic_item_check).getVisibility() == View.GONE);

		mine.findViewById(R.id.btn_share).performClick();
		waitFor("check boxes", () -> row(list, 0).findViewById(R.id.topic_item_check).getVisibility() == View.VISIBLE);
		row(list, 1).findViewById(R.id.topic_item_check).performClick();
		// a row recycled for another topic shows that topic's own tick
		View reused = list.getAdapter().getView(1, null, list);
		// getView of position 1 with no recycled row shows that row's tick. Reusing the same view
		// for position 2 clears it, since topic 2 is not ticked.
		assertTrue(((CheckBox) reused.findViewById(R.id.topic_item_check)).isChecked());
		list.getAdapter().getView(2, reused, list);
		assertFalse(((CheckBox) reused.findViewById(R.id.topic_item_check)).isChecked());
		row(list, 2).findViewById(R.id.topic_item_check).performClick();
		// A second btn_share deletes rows 1 and 2, leaving one row.
		mine.findViewById(R.id.btn_share).performClick();
		waitForToast("删除成功");
		waitFor("reload", () -> rows(list) == 1);
		assertEquals("兴趣班该不该报", rowText(list, 0, R.id.title));
		// Tom's comment on a topic Lily hid keeps it among his topics.
		assertEquals(0, backend.store.byId("comment", 14).getIntValue("unshow"));

		// a topic newly commented on joins the list on refresh
		JSONObject comment = new JSONObject();
		// A fresh comment by member 1 on topic 12 makes that topic lily's again. onRefresh, called
		// directly, lists it as the second row.
		comment.put("topicId", 12);
		comment.put("mid", 1);
		backend.store.insert("comment", comment);
		mine.onRefresh(null);
		layOutWhenQueued(ReflectionHelpers.getField(mine, "handler"), 1, list);
		waitFor("refresh", () -> rows(list) == 2);
		assertEquals("暑假带娃去哪儿", rowText(list, 1, R.id.title));
	}

	private HotTopicActivity openList(int type) {
		Intent intent = new Intent(app, HotTopicActivity.class);
		intent.putExtra("type", type);
		HotTopicActivity hot = start(HotTopicActivity.class, intent);
		// The result is discarded; the call only waits for the first load before the list is
		// returned.
		list(hot, R.id.topicList);
		return hot;
	}

	/** The newest hot topic of city 1, opened from its row. */
	private TopicActivity openTopic() {
		HotTopicActivity hot = openList(1);
		row(list(hot, R.id.topicList), 0).performClick();
		return start(TopicActivity.class, nextStarted());
	}

	/** The list of a screen once its first load is shown. */
	private static ListView list(Activity activity, int id) {
		ListView list = ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
		waitFor("list", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	/** Scrolls down to the footer and stops there; the rows the screen's worker sends are laid out before they are merged. */
	private static void scrollToEndAndStop(Activity screen, ListView list) {
		// At most 50 half-height scrolls run, and they stop once the last position, the footer, is
		// visible.
		for (int i = 0; i < 50 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.scrollListBy(list.getHeight() / 2);
		}
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The touch-scroll state followed by idle, sent straight to the private listener, matches
		// the end of a real drag.
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		layOutWhenQueued(ReflectionHelpers.getField(screen, "handler"), 1, list);
	}

	/** The soft keyboard opening (or closing) shrinks (or restores) the screen's layout. */
	private static void keyboard(Activity activity, boolean up) {
		View layout = activity.findViewById(R.id.parentLayout);
		// The bottom moves up by 200 px when the keyboard is raised and down by 200 px when it is
		// lowered.
		layout.layout(layout.getLeft(), layout.getTop(), layout.getRight(), layout.getBottom() + (up ? -200 : 200));
	}

	/** Types the comment and taps send with the keyboard up. */
	private static void send(Activity activity, String comment) {
		View parent = activity.findViewById(R.id.parentLayout);
		((EditText) parent.findViewById(R.id.comment)).setText(comment);
		keyboard(activity, true);
		activity.findViewById(R.id.count).performClick();
	}
}
