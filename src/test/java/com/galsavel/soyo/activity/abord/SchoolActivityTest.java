/*
 * Reaches a school's page the way a user does: open the kind, tap a cell of the first page's grid,
 * take the intent SchoolActivity was started with, and start it. The tests then read the labels
 * and the three row containers firstLayout, middleLayout and lastLayout through each row's
 * middle_text. Row taps raise an AlertDialog, and press idles the main looper so the dialog's
 * click is delivered before anything is checked. The reload tests change the backend store's rows
 * in place, then pull the page.
 */
package com.galsavel.soyo.activity.abord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsavel.soyo.R;
import com.galsavel.soyo.util.AppTestCase;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A training school's page: what it shows, the call after asking, the pull that reloads it. */
public class SchoolActivityTest extends AppTestCase {

	/** The page as a tap on the school in the first page of the kind's grid opens it. */
	private SchoolActivity openFromGrid(int type, int position) {
		AbordActivity abord = AbordActivityTest.open(type);
		// getChildAt needs the grid laid out with that cell shown; a position not on screen gives
		// null.
		AbordActivityTest.grid(abord, 0).getRefreshableView().getChildAt(position).performClick();
		Intent intent = nextStarted();
		assertEquals(SchoolActivity.class.getName(), intent.getComponent().getClassName());
		// nextStarted gives only the intent, and starting it is what builds the page.
		return start(SchoolActivity.class, intent);
	}

	private static String text(SchoolActivity school, int id) {
		return text(school.getWindow().getDecorView(), id);
	}

	private static String text(View parent, int id) {
		// The text is trimmed, so surrounding whitespace in a label does not affect the checks.
		return ((TextView) parent.findViewById(id)).getText().toString().trim();
	}

	/** The texts of the rows in one of the row containers. */
	private static List<String> rows(SchoolActivity school, int layoutId) {
		ViewGroup layout = (ViewGroup) school.findViewById(layoutId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			rows.add(text(layout.getChildAt(i), R.id.middle_text));
		}
		return rows;
	}

	/** Taps a dialog button (the dialog hands the click on through the main looper). */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Without idling, the click stays queued and the check for a started activity would run
		// before it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The row is always looked up in firstLayout, the phone rows.
	 */
	private static AlertDialog tapRow(SchoolActivity school, int row, int viewId) {
		((ViewGroup) school.findViewById(R.id.firstLayout)).getChildAt(row).findViewById(viewId).performClick();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tappedSchoolShowsItsPageAndPhoneRowDialsAfterAsking() {
		final SchoolActivity school = openFromGrid(1, 1);
		assertEquals("达州蓝天计算机学院", text(school, R.id.schoolnamebttom));
		assertEquals("达州蓝天计算机学院，专注计算机培训5年。", text(school, R.id.school_intro));
		assertEquals("计算机基础班、计算机提高班", text(school, R.id.lessons_set));
		assertEquals("每年5月、9月开班，学制5个月", text(school, R.id.train_time));
		assertEquals("2000元/期", text(school, R.id.train_fee));
		// With a site, the phones fill the first container, the address the middle and the site
		// the last. The next test shows the address moving to last when there is no site.
		assertEquals(Arrays.asList("0818-2200002", "13900002222"), rows(school, R.id.firstLayout));
		assertEquals(Arrays.asList("达州市通川路12号"), rows(school, R.id.middleLayout));
		assertEquals(Arrays.asList("www.school2.example"), rows(school, R.id.lastLayout));
		waitFor("picture", () -> ((ImageView) school.findViewById(R.id.school_image)).getDrawable() != null);

		AlertDialog ask = tapRow(school, 1, R.id.middle_text);
		// Declining the prompt must start nothing.
		press(ask, DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(app).getNextStartedActivity());

		ask = tapRow(school, 0, R.id.middle_first);
		// The middle_first view of row 0 dials the first number, after a prompt that names it.
		assertEquals("请求拨打电话:0818-2200002", shadowOf(ask).getMessage().toString());
		press(ask, DialogInterface.BUTTON_POSITIVE);
		Intent call = nextStarted();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:0818-2200002", call.getDataString());
	}

	@Test
	public void schoolWithoutSiteShowsItsAddressLast() {
		SchoolActivity school = openFromGrid(1, 2);
		assertEquals(Arrays.asList("0818-2200003"), rows(school, R.id.firstLayout));
		assertEquals(Arrays.<String>asList(), rows(school, R.id.middleLayout));
		assertEquals(Arrays.asList("达州市西外路13号"), rows(school, R.id.lastLayout));
	}

	@Test
	public void pullReloadsTheSchoolAndARefusalKeepsThePage() {
		final SchoolActivity school = openFromGrid(1, 0);
		// The stored row is changed in place; the test relies on the next load reading the changed
		// fee.
		backend.store.byId("trainSchool", 1).put("trainingFee", "2500元/期");
		pull(school.findViewById(R.id.schoolLayout));
		waitFor("reload", () -> "2500元/期".equals(text(school, R.id.train_fee)));
		// Still one phone row after the reload: the rows are rebuilt, not appended.
		assertEquals(Arrays.asList("0818-2200001"), rows(school, R.id.firstLayout));

		// With the row gone the reload fails. The page keeps the fee it already showed and keeps
		// its share button.
		backend.store.table("trainSchool").remove(backend.store.byId("trainSchool", 1));
		pull(school.findViewById(R.id.schoolLayout));
		waitForToast(school.getString(R.string.get_data_error));
		assertEquals("2500元/期", text(school, R.id.train_fee));
		assertEquals(View.VISIBLE, school.findViewById(R.id.btn_share).getVisibility());
	}

	@Test
	public void aFavouriteWhoseSchoolIsGoneOffersNoShare() {
		SchoolActivity school = start(SchoolActivity.class,
				new Intent().putExtra("type", 1).putExtra("schoolId", 999).putExtra("favFlag", true));
		waitForToast(school.getString(R.string.get_data_error));
		assertEquals(View.GONE, school.findViewById(R.id.btn_share).getVisibility());
	}
}
