/*
 * Launches the app's launcher activity through Robolectric and prints what its main screen holds.
 * That is the app name and the activity, the visible tile labels, the banner's picture count with
 * its source address, and the footer buttons' labels. It waits for the banner adapter to hold
 * pictures before reading anything.
 */
package com.galsavel.soyo;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.util.Util;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start, not a test (surefire leaves it out; the README runs it): the launcher activity from the
 * manifest, built as Android does against the backend replacement, and what its main screen shows.
 */
public class StartApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		// The package manager resolves the launcher intent from the manifest, so the class started
		// is the one a device would start.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the activity through create, start and resume before any view is read.
		android.app.Activity main = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class), launch)
				.setup().get();
		final ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() > 0);
		Thread.sleep(1000);
		waitFor("banner pictures", () -> true);
		System.out.println("== " + main.getString(R.string.app_name) + ": " + launch.getComponent().getShortClassName());
		StringBuilder tiles = new StringBuilder("tiles:");
		ViewGroup rows = (ViewGroup) main.findViewById(R.id.fucntionlayout);
		// The tiles are nested rows, and only cells whose label is visible are printed.
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView label = (TextView) row.getChildAt(j).findViewById(R.id.itemContent);
				if (label.getVisibility() == View.VISIBLE) {
					tiles.append(" [").append(label.getText()).append(']');
				}
			}
		}
		System.out.println(tiles);
		System.out.println("banner: " + banner.getAdapter().getCount() + " pictures from " + Util.getImageUrl("flash/"));
		StringBuilder footer = new StringBuilder("footer:");
		ViewGroup foot = (ViewGroup) main.findViewById(R.id.baseFootLayout);
		for (int i = 0; i < foot.getChildCount(); i++) {
			// Every child of the footer layout is read as a Button.
			footer.append(" [").append(((Button) foot.getChildAt(i)).getText()).append(']');
		}
		System.out.println(footer);
	}
}
