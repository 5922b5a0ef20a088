/*
 * Helpers shared by the notice, cards, event and feedback tests. They find a screen's
 * pull-to-refresh list by reflection and wait for its rows. They read the HTML last loaded into a
 * WebView through its shadow, format dates in the default locale, and drive a list to its footer
 * before firing an idle scroll state. They also store a default city in the login screen's
 * preferences. Callers use list before any row helper, because it blocks until the first load has
 * laid out rows.
 */
package com.galsavel.soyo.activity.notice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;

import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Helpers of the notice, cards, event and feedback tests: the screens' lists, web texts, dates and city. */
public abstract class ListScreenCase extends AppTestCase {

	/** The screen's pull-to-refresh list once its first load is shown. */
	protected static ListView list(Activity activity) {
		PullToRefreshListView view = ReflectionHelpers.getField(activity, "pullToRefreshListView");
		ListView list = view.getRefreshableView();
		// Both conditions are needed: an adapter can be set before any row view exists, and
		// callers read rows right after this returns.
		waitFor("list", () -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	protected static String html(Activity activity, int id) {
		// Only data given to loadDataWithBaseURL shows here; a page loaded any other way would
		// not.
		return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	protected static String date(long ms, String pattern) {
		// Uses the default locale and time zone, so expected text follows the machine's settings
		// rather than a fixed zone.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(ms));
	}

	/** Scrolls to the footer and stops; the replacement answers the load only once the main looper has run what the stop asked for. */
	protected static void scrollToEndAndStop(ListView list) {
		// the footer can't be selected: the last row brings it into view
		row(list, list.getCount() - 2);
		// The footer sits at getCount() - 1, so seeing that position means the list has reached
		// its end.
		waitFor("footer", () -> list.getLastVisiblePosition() == list.getCount() - 1);
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(list, "mOnScrollListener");
		// The store's monitor is held across the idle call, so it is released only after the main
		// looper has run the stop's work.
		synchronized (backend.store) {
			listener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected void chooseCity(int city) {
		// commit writes synchronously, so a screen opened next reads the new city.
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("defaultcityid", String.valueOf(city)).commit();
	}
}
