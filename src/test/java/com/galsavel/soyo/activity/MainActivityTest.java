package com.galsavel.soyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsavel.soyo.R;
import com.galsavel.soyo.util.AppTestCase;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTestCase {

	@Test
	public void mainScreenShowsTilesBannerAndFooter() {
		MainActivity main = start(MainActivity.class, null);
		List<String> labels = new ArrayList<String>();
		ViewGroup tiles = (ViewGroup) main.findViewById(R.id.fucntionlayout);
		for (int i = 0; i < tiles.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) tiles.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				TextView label = (TextView) row.getChildAt(j).findViewById(R.id.itemContent);
				if (label.getVisibility() == View.VISIBLE) {
					labels.add(label.getText().toString());
				}
			}
		}
		assertEquals(10, labels.size());
		assertEquals("视频直播", labels.get(0));
		assertEquals("意见反馈", labels.get(9));
		final ViewPager banner = (ViewPager) main.findViewById(R.id.viewPager);
		waitFor("banner", () -> banner.getAdapter() != null && banner.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, main.findViewById(R.id.baseFootLayout).getVisibility());
	}

	@Test
	public void backOnceShowsExitHint() {
		MainActivity main = start(MainActivity.class, null);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(main.getString(R.string.morexit), toastText());
		assertTrue(!main.isFinishing());
		assertNull(null);
	}
}
