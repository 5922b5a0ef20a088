/*
 * Opens a training school's page from a backend row and presses the share panel's buttons, then
 * checks the favourite rows, toasts and launched screens. tap opens the panel again for each press
 * and returns it, and find walks the panel's view tree for a button with the given text. The seed
 * holds 14 favourites: 13 of member 1 and 1 of member 2. After the first collect, member 1 has 14
 * rows and member 2 has 2 after tom's.
 */
package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.abord.SchoolActivity;
import com.galsavel.soyo.util.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The share panel of a detail screen (a training school's page): "收藏" and "首页". */
public class ShareCollectTest extends AppTestCase {

	@Test
	public void collectStoresTheFavouriteOnceForEachMember() {
		signIn("lily");
		SchoolActivity school = openSchool(4, 21);
		tap(school, "收藏");
		Dialog progress = ShadowDialog.getLatestDialog();
		waitForToast("收藏成功");
		assertFalse(progress.isShowing());
		// Member 1 already has seeded favourites, so the newly stored one is taken as the last row
		// returned.
		List<JSONObject> mine = backend.store.where("favourite", "mid", 1);
		JSONObject stored = mine.get(mine.size() - 1);
		assertEquals(7, stored.getIntValue("position"));
		assertEquals(21, stored.getIntValue("oid"));
		assertEquals("达州博文钢琴社", stored.getString("title"));
		assertEquals("training/community.png", stored.getString("icon"));

		tap(school, "收藏");
		waitForToast("您已收藏过了");
		// Still 14 (13 seeded plus the one just added): a duplicate collect stores nothing.
		assertEquals(14, backend.store.where("favourite", "mid", 1).size());

		// The member is switched without reopening the page, so the same screen must read whoever
		// is signed in at the moment of the tap.
		signIn("tom");
		tap(school, "收藏");
		waitForToast("收藏成功");
		assertEquals(2, backend.store.where("favourite", "mid", 2).size());
	}

	@Test
	public void signedOutCollectOpensLoginAndHomeOpensTheMainScreen() {
		SchoolActivity school = openSchool(1, 3);
		Dialog panel = tap(school, "收藏");
		// The panel closes before the login screen is opened.
		assertFalse(panel.isShowing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		panel = tap(school, "首页");
		assertFalse(panel.isShowing());
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
		// The seeded total of 14 is unchanged: a signed-out collect stores nothing.
		assertEquals(14, backend.store.table("favourite").size());
	}

	/** A school's page with the intent the training list gives. */
	private static SchoolActivity openSchool(int type, int id) {
		// The school travels as the row's JSON string, as the training list passes it.
		Intent intent = new Intent().putExtra("type", type)
				.putExtra("school", backend.store.byId("trainSchool", id).toJSONString());
		return start(SchoolActivity.class, intent);
	}

	/** Opens the share panel and taps its button of that label; returns the panel. */
	private static Dialog tap(SchoolActivity screen, String label) {
		screen.findViewById(R.id.btn_share).performClick();
		Dialog panel = ShadowDialog.getLatestDialog();
		// A panel that fails to open fails here, not later as a null button.
		assertTrue(panel.isShowing());
		Button button = find(panel.getWindow().getDecorView(), label);
		assertTrue("no " + label, button != null);
		button.performClick();
		return panel;
	}

	/**
	 * A depth-first search in child order: returns the first Button whose text equals the label,
	 * or null when none matches.
	 */
	private static Button find(View view, String label) {
		if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
