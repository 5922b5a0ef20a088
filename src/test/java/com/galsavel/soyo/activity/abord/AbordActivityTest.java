/*
 * Opens the training kinds' screen with a "type" extra and reads its state back. It reads the
 * spinner of types, the ViewPager of PullToRefreshGridView pages held in the private field views,
 * and those grids' adapters. open returns only after page 0 has rows, so every test starts after
 * the first load. names gives an empty list for a page with no grid or no adapter, which lets
 * waitFor poll pages not built yet. SchoolActivityTest reuses open, grid and names.
 */
package com.galsavel.soyo.activity.abord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.TrainSchool;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The training kinds' screen: types, schools nine to a pager page, keyword search. */
public class AbordActivityTest extends AppTestCase {

	/** Opens the kind as its main tile does and waits for the first type's first page. */
	static AbordActivity open(int type) {
		final AbordActivity abord = start(AbordActivity.class, new Intent().putExtra("type", type));
		waitFor("first page", () -> !names(abord, 0).isEmpty());
		return abord;
	}

	/** The grid of a pager page, or null. */
	static PullToRefreshGridView grid(AbordActivity abord, int page) {
		// Read by reflection: renaming the field breaks these helpers when they run, not when they
		// compile.
		List<PullToRefreshGridView> views = ReflectionHelpers.getField(abord, "views");
		// A page past the end gives null rather than an IndexOutOfBoundsException.
		return page < views.size() ? views.get(page) : null;
	}

	/** Names of the schools the page's grid shows. */
	static List<String> names(AbordActivity abord, int page) {
		List<String> names = new ArrayList<String>();
		PullToRefreshGridView grid = grid(abord, page);
		ListAdapter adapter = grid == null ? null : grid.getRefreshableView().getAdapter();
		// The null check sits in the loop condition, so a missing adapter yields an empty list.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((TrainSchool) adapter.getItem(i)).getName());
		}
		return names;
	}

	private static List<String> types(AbordActivity abord) {
		Spinner spinner = (Spinner) abord.findViewById(R.id.areas);
		List<String> types = new ArrayList<String>();
		for (int i = 0; i < spinner.getCount(); i++) {
			types.add((String) spinner.getItemAtPosition(i));
		}
		return types;
	}

	@Test
	public void kindListsTypesAndSchoolsNineToAPageAndSwipeLoadsTheNext() {
		final AbordActivity abord = open(1);
		assertEquals("就业培训", ((TextView) abord.findViewById(R.id.title)).getText().toString());
		assertEquals(Arrays.asList("计算机", "会计"), types(abord));
		List<String> first = names(abord, 0);
		// Nine per page: the first type has 11 schools in this city, so there are 9 on page 0 and
		// 2 on page 1, and two page indicators.
		assertEquals(9, first.size());
		assertEquals("达州星光电脑学校", first.get(0));
		assertEquals(2, ((ViewGroup) abord.findViewById(R.id.schoolcoinLayout)).getChildCount());
		// Page 1 stays empty until it is swiped to: pages load on demand.
		assertTrue(names(abord, 1).isEmpty());

		ViewPager pager = (ViewPager) abord.findViewById(R.id.schoolviewPager);
		pager.beginFakeDrag();
		// A drag of 80% of the width to the left passes the page threshold, so the pager settles
		// on page 1.
		pager.fakeDragBy(-pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		waitFor("second page", () -> !names(abord, 1).isEmpty());
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Arrays.asList("达州博雅信息学院", "达州金桥计算机学校"), names(abord, 1));
		// No toast means the second page's load reported no error.
		assertNull(toastText());
	}

	@Test
	public void otherCityAndOtherTypeListTheirOwnSchools() {
		// The default city is read from LoginActivity's preferences; "2" makes the screen list
		// that city's schools.
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("defaultcityid", "2").commit();
		final AbordActivity abord = open(3);
		assertEquals(Arrays.asList("韩语", "法语"), types(abord));
		assertEquals(Arrays.asList("宜宾远航韩语学校", "宜宾博文韩语学校"), names(abord, 0));

		((Spinner) abord.findViewById(R.id.areas)).setSelection(1);
		// Also waiting for a name from the second type keeps the check from passing on the old
		// list.
		waitFor("second type", () -> !names(abord, 0).isEmpty() && names(abord, 0).get(0).contains("法语"));
		assertEquals(Arrays.asList("宜宾博文法语学校"), names(abord, 0));
	}

	@Test
	public void keywordListsMatchingSchoolsAndEmptyKeywordWarns() {
		final AbordActivity abord = open(1);
		EditText keyword = (EditText) abord.findViewById(R.id.keyWord);
		assertEquals(abord.getString(R.string.job_hint), keyword.getHint().toString());
		keyword.setText("星光");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// the page's grid drops the rows of the list the search empties
		GridView grid = grid(abord, 0).getRefreshableView();
		// The grid is laid out when LOAD_SCHOOL_FINISH is queued on the screen's private handler,
		// so the zero child count below shows the emptied list, before the matches arrive.
		layOutWhenQueued(ReflectionHelpers.getField(abord, "handler"), AbordActivity.LOAD_SCHOOL_FINISH, grid);
		assertEquals(0, grid.getChildCount());
		waitFor("matches", () -> names(abord, 0).size() == 2);
		assertEquals(Arrays.asList("达州星光电脑学校", "达州星光网络学院"), names(abord, 0));

		keyword.setText("");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An empty keyword is rejected with a toast at once; no search is run.
		assertEquals(abord.getString(R.string.keyword_empty), toastText());
	}

	@Test
	public void aTypeWithMorePagesGetsTheirGridsAndLoadsItsOwnPages() {
		// The 19 schools added here, plus the one seeded school of the second type that the
		// asserted pages imply, make 20. At nine per page that is 9, 9 and 2, so 3 pages, with
		// 会计学校17 and 会计学校18 alone on the last.
		for (int i = 0; i < 19; i++) {
			JSONObject school = new JSONObject();
			school.put("city", 1);
			school.put("type", 1);
			school.put("typeId", 2);
			school.put("id", 900 + i);
			school.put("name", "会计学校" + i);
			backend.store.table("trainSchool").add(school);
		}
		final AbordActivity abord = open(1);
		ViewPager pager = (ViewPager) abord.findViewById(R.id.schoolviewPager);
		// Loading the first type's second page first means the type switch must replace grids that
		// already hold rows.
		pager.setCurrentItem(1);
		waitFor("second page", () -> names(abord, 1).size() == 2);
		pager.setCurrentItem(0);
		((Spinner) abord.findViewById(R.id.areas)).setSelection(1);
		waitFor("second type", () -> names(abord, 0).contains("会计学校0"));
		// The first type needed 2 pages; the pager grows to 3 for the second type.
		assertEquals(3, pager.getAdapter().getCount());

		pager.setCurrentItem(1);
		waitFor("its second page", () -> names(abord, 1).contains("会计学校8"));
		pager.setCurrentItem(2);
		waitFor("its third page", () -> names(abord, 2).equals(Arrays.asList("会计学校17", "会计学校18")));
		// no load failed (a load that touched the pager off the main thread reported a parse error)
		assertNull(toastText());
	}
}
