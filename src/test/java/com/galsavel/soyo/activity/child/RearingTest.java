/*
 * Robolectric tests of the child-rearing screens: the category list, the question list of a
 * sub-category and a single question. Categories fill a Spinner, and picking one loads its
 * sub-categories into a pull-to-refresh list. A sub-category row opens a paged question list with
 * keyword search, and a question row opens RearTopicActivity. Helpers reach the inner ListView,
 * read row texts from R.id.parkname, trigger search through the editor action and imitate scrolls.
 * Some of them read the private handler or mOnScrollListener by reflection, so that loads and
 * scroll states happen in a set order.
 */
package com.galsavel.soyo.activity.child;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.MainActivity;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RearingTest extends AppTestCase {

	@Test
	public void categoriesFillSpinnerAndListSubCategoriesAndSearch() {
		// The main screen starts an activity on its own; the extra nextStarted drops that intent,
		// so the next one read is the tile's.
		MainActivity main = start(MainActivity.class, null);
		nextStarted();
		// The rearing tile is the third child of the first tile row, and its image is what takes
		// the click.
		ViewGroup tiles = (ViewGroup) main.findViewById(R.id.fucntionlayout);
		((ViewGroup) tiles.getChildAt(0)).getChildAt(2).findViewById(R.id.itemImage).performClick();
		Intent intent = nextStarted();
		assertEquals(RearlistActivity.class.getName(), intent.getComponent().getClassName());
		RearlistActivity rear = start(RearlistActivity.class, intent);
		final Spinner types = (Spinner) rear.findViewById(R.id.areas);
		// Categories arrive asynchronously, and the first one's sub-categories load without any
		// selection.
		waitFor("categories", () -> types.getCount() == 2);
		assertEquals("饮食营养", types.getItemAtPosition(0));
		waitFor("sub-categories", () -> names(rear).equals(asList("辅食添加", "挑食偏食", "补钙补锌")));
		types.setSelection(1);
		waitFor("other category", () -> names(rear).equals(asList("睡眠习惯", "入园适应")));
		search(rear, "入园");
		// Search results are laid out when the screen's handler queues LOAD_DETAIL_TYPE_FINISH, so
		// the list shows only the single match.
		layOutWhenQueued(ReflectionHelpers.getField(rear, "handler"), RearlistActivity.LOAD_DETAIL_TYPE_FINISH, list(rear));
		waitFor("search", () -> names(rear).equals(asList("入园适应")));
		search(rear, "");
		// An empty keyword is refused on the spot, so toastText is read without waiting.
		assertEquals(rear.getString(R.string.keyword_empty), toastText());
	}

	@Test
	public void subCategoryListsQuestionsByPagesAndSearches() {
		RearTopicListActivity topics = openSubCategory(1);
		assertEquals("挑食偏食", ((TextView) topics.findViewById(R.id.reardetailType)).getText().toString());
		// Page one of sub-category 1 holds 10 questions. The failed next page below leaves the
		// list at 10, and the retry brings it to 12.
		waitFor("first page", () -> names(topics).size() == 10);
		assertEquals("孩子吃饭含在嘴里不咽怎么办", names(topics).get(0));
		Handler handler = ReflectionHelpers.getField(topics, "handler");
		setOnline(false); // a next page that fails is asked for again
		stopAtEnd(list(topics));
		waitForToast(topics.getString(R.string.network_error));
		setOnline(true);
		// This time the end is reached by a real touch drag instead of setSelection, which covers
		// the drag path of the same end-of-list load.
		scrollToEnd(list(topics));
		layOutWhenQueued(handler, 1, list(topics));
		waitFor("second page", () -> names(topics).size() == 12);
		assertEquals("孩子不爱吃青菜怎么办", names(topics).get(11));
		search(topics, "鸡蛋");
		layOutWhenQueued(handler, 1, list(topics));
		waitFor("search", () -> names(topics).equals(asList("孩子不吃鸡蛋怎么办")));
		stopAtEnd(list(topics)); // the search has no further page
		assertEquals(View.GONE, topics.findViewById(R.id.loadView).getVisibility());
		// Clearing the search and tapping R.id.btn_share brings the listing back from page 1, and
		// its first question is the one that headed it before.
		search(topics, "");
		topics.findViewById(R.id.btn_share).performClick();
		waitFor("listing from page 1", () -> names(topics).size() == 10 && names(topics).get(0).equals("孩子吃饭含在嘴里不咽怎么办"));
	}

	@Test
	public void questionShowsPictureAnswerDateZoomsAndReloads() {
		RearTopicListActivity topics = openSubCategory(1);
		waitFor("first page", () -> names(topics).size() == 10);
		row(list(topics), 0).performClick();
		Intent intent = nextStarted();
		RearTopicActivity topic = start(RearTopicActivity.class, intent);
		assertEquals("孩子吃饭含在嘴里不咽怎么办", ((TextView) topic.findViewById(R.id.topicTitle)).getText().toString());
		// The expected date is 1400000000000 plus 11 days, formatted in the default locale as the
		// screen does, and it follows a tab after the label.
		String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(1400000000000L + 11 * 86400000L));
		assertEquals("时间\t" + day, ((TextView) topic.findViewById(R.id.comment_bief)).getText().toString());
		final WebView content = (WebView) topic.findViewById(R.id.topicContent);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("孩子吃饭含在嘴里不咽"));
		final ImageView icon = (ImageView) topic.findViewById(R.id.topicIcon);
		waitFor("picture", () -> icon.getDrawable() != null);

		WebSettings settings = content.getSettings();
		zoom(topic, "zoomIn").performClick();
		zoom(topic, "zoomIn").performClick();
		assertEquals(TextSize.LARGEST, settings.getTextSize());
		zoom(topic, "zoomOut").performClick();
		zoom(topic, "zoomOut").performClick();
		assertEquals(TextSize.NORMAL, settings.getTextSize());

		// Changing the stored reply of question 12 means the reload check below can only pass if
		// the pull fetched the question again.
		backend.store.byId("rearTopic", 12).put("reply", "<p>先让孩子饿一饿再吃饭。</p>");
		pull(topic.findViewById(R.id.topicLayout));
		waitFor("reload", () -> shadowOf(content).getLastLoadDataWithBaseURL().data.contains("饿一饿"));
	}

	@Test
	public void secondCityHasItsOwnCategories() {
		// defaultcityid in LoginActivity's preferences selects the city whose categories the
		// screen asks for.
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit().putString("defaultcityid", "2").commit();
		RearlistActivity rear = start(RearlistActivity.class, new Intent(app, RearlistActivity.class));
		final Spinner types = (Spinner) rear.findViewById(R.id.areas);
		waitFor("categories", () -> types.getCount() == 2);
		assertEquals("早期教育", types.getItemAtPosition(0));
		waitFor("sub-categories", () -> names(rear).equals(asList("语言启蒙", "绘本阅读")));
	}

	/** A favourite carries only the id: the question is fetched; one gone since is reported on reload. */
	@Test
	public void questionByIdIsFetchedAndGoneOneIsReported() {
		Intent intent = new Intent(app, RearTopicActivity.class).putExtra("favFlag", true).putExtra("topicId", 13);
		RearTopicActivity topic = start(RearTopicActivity.class, intent);
		final TextView title = (TextView) topic.findViewById(R.id.topicTitle);
		waitFor("fetched", () -> "宝宝几个月开始添加辅食".equals(title.getText().toString()));
		// Once the question is gone, a pull reports get_data_error and keeps the title that was
		// already shown.
		backend.store.table("rearTopic").remove(backend.store.byId("rearTopic", 13));
		pull(topic.findViewById(R.id.topicLayout));
		waitForToast(topic.getString(R.string.get_data_error));
		assertEquals("宝宝几个月开始添加辅食", title.getText().toString());
		// gone before it opens: share still opens the panel
		ShadowToast.reset();
		// The toasts were reset just above, so this wait needs a fresh toast from the second start
		// and is not satisfied by the earlier one.
		RearTopicActivity gone = start(RearTopicActivity.class, intent);
		waitForToast(topic.getString(R.string.get_data_error));
		gone.findViewById(R.id.btn_share).performClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Categories that failed to load are fetched by a pull of the list. */
	@Test
	public void pullAfterFailedCategoriesFetchesThem() {
		// Starting offline makes the category load fail. The pull afterwards must fetch the
		// categories as well as the sub-categories.
		setOnline(false);
		RearlistActivity rear = start(RearlistActivity.class, new Intent(app, RearlistActivity.class));
		waitForToast(rear.getString(R.string.network_error));
		setOnline(true);
		pull(rear.findViewById(R.id.parkList));
		waitFor("sub-categories", () -> names(rear).equals(asList("辅食添加", "挑食偏食", "补钙补锌")));
	}

	/** Shows the list's end and stops there, as a scroll does. */
	private static void stopAtEnd(ListView list) {
		// Selecting the second-to-last position lets layout bring the last one into view. The idle
		// state is then sent straight to the list's private scroll listener, just as the end of a
		// scroll would send it.
		list.setSelection(list.getCount() - 2);
		waitFor("end", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static View zoom(android.app.Activity a, String button) {
		// The zoom buttons are found inside R.id.zoomControls by the platform's "zoomIn" and
		// "zoomOut" ids.
		return a.findViewById(R.id.zoomControls).findViewById(Resources.getSystem().getIdentifier(button, "id", "android"));
	}

	private RearTopicListActivity openSubCategory(int position) {
		RearlistActivity rear = start(RearlistActivity.class, new Intent(app, RearlistActivity.class));
		// The click waits until the first category's three sub-categories are listed, and position
		// indexes among them.
		waitFor("sub-categories", () -> names(rear).size() == 3);
		row(list(rear), position).performClick();
		return start(RearTopicListActivity.class, nextStarted());
	}

	private static ListView list(android.app.Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.parkList)).getRefreshableView();
	}

	/** The texts of the rows the list shows. */
	private static List<String> names(android.app.Activity a) {
		ListView list = list(a);
		List<String> names = new ArrayList<String>();
		if (list.getAdapter() != null) {
			// the adapter's own count: the list's may lag behind a cleared list
			for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
				names.add(((TextView) row(list, i).findViewById(R.id.parkname)).getText().toString());
			}
		}
		return names;
	}

	private static void search(android.app.Activity a, String keyWord) {
		EditText key = (EditText) a.findViewById(R.id.keyWord);
		key.setText(keyWord);
		// Firing IME_ACTION_SEARCH stands in for the keyboard's search key.
		key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** Drags the list up slowly until its end shows, then lets go. */
	private static void scrollToEnd(ListView list) {
		long t = SystemClock.uptimeMillis();
		// The drag starts 5 px above the list's bottom edge.
		float x = list.getWidth() / 2, y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Twenty moves, 500 ms apart, each go a tenth of the height further up. At i = 20 the
		// finger sits two list heights above the start. Lifting at t + 11000 comes 1 s after the
		// last move, which was at t + 10000.
		for (int i = 1; i <= 20; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 500, MotionEvent.ACTION_MOVE, x, y - i * list.getHeight() / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 11000, MotionEvent.ACTION_UP, x, y - 2 * list.getHeight(), 0));
	}
}
