/*
 * Tests the reading list, with its type spinner, keyword search, paging and offline stored copies.
 * It also tests the audio and video players the list opens, covering access by member level,
 * timers, sharing and the download of played media. A Before step deletes the app's local files,
 * so each test starts with no stored books or media. Helpers open the list and wait for its rows,
 * tap a row and capture the intent it starts, and drag the list to its end. prepare fakes a
 * prepared MediaPlayer so the players' prepared callbacks run. The ImplicitServiceIntents shadow
 * lets the download service start by its action alone in the tests that use it.
 */
package com.galsavel.soyo.activity.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.VipActivity;
import com.galsavel.soyo.backend.Backend;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.util.AppTestCase;
import com.galsavel.soyo.util.DownLoadService;
import com.galsavel.soyo.util.FileHelper;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadingTest extends AppTestCase {

	@Before
	public void noLocalCopies() {
		// The offline and download tests depend on this: with nothing stored, the list has nothing
		// to show offline, and a media file is found locally only after a download.
		FileHelper.deleteFile(FileHelper.APPLICATION_PATH);
	}

	@Test
	public void typesFillTheSpinnerAndATypeListsItsBooksByPage() {
		ReadListActiviy list = open();
		Spinner types = (Spinner) list.findViewById(R.id.areas);
		// Two types for the default city; the books of the spinner's first entry load when the
		// screen opens.
		assertEquals(2, types.getAdapter().getCount());
		assertEquals("有声故事", types.getAdapter().getItem(0));
		assertEquals(10, names(list).size());
		assertEquals("小熊过河", names(list).get(0));
		View row = rows(list).getChildAt(0);
		// Row height is set after the first layout, so the test waits for it to pass 30 pixels
		// instead of reading it at once.
		waitFor("row fitted to its lines", () -> row.getLayoutParams().height > 30);

		scrollToEnd(list);
		// the page's rows reach the list with the task's message, not before
		layOutWhenQueued(ReflectionHelpers.getField(list, "handler"), 15, rows(list));
		waitFor("second page", () -> names(list).size() == 12);
		assertEquals("小蝌蚪找妈妈", names(list).get(11));

		// Selecting the second type replaces the list with that type's three videos.
		types.setSelection(1);
		waitFor("videos", () -> names(list).equals(Arrays.asList("数字儿歌", "认识颜色", "刷牙歌")));
	}

	@Test
	public void keywordSearchListsMatchesOfTheTypeAndAnEmptyKeywordWarns() {
		ReadListActiviy list = open();
		EditText keyword = (EditText) list.findViewById(R.id.keyWord);
		// A search with an empty field must only show the warning toast.
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitForToast(list.getString(R.string.keyword_empty));

		keyword.setText("过河");
		keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// the list, emptied for the matches, lays out before they come
		ReflectionHelpers.callInstanceMethod(rows(list), "layoutChildren");
		waitFor("matches", () -> names(list).equals(Arrays.asList("小熊过河", "小马过河")));
		// the matches are all there is: resting at their end asks for no page
		scrollToEnd(list);
		assertEquals(1, list.page);
	}

	@Test
	public void secondCityListsItsOwnTypesAndBooks() {
		app.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE).edit()
				.putString("defaultcityid", "2").commit();
		ReadListActiviy list = open();
		assertEquals("睡前故事", ((Spinner) list.findViewById(R.id.areas)).getAdapter().getItem(0));
		assertEquals(Arrays.asList("月亮船", "小星星的梦", "晚安小兔"), names(list));
	}

	@Test
	public void offlineTheListShowsTheStoredBooksOfTheChosenType() {
		setOnline(false);
		start(ReadListActiviy.class, new Intent());
		waitForToast("本地没有缓存数据,请连接网络");

		setOnline(true);
		// One online open stores every type's books: offline, the first type shows all twelve
		// without paging, and the second type shows its three videos.
		open();
		setOnline(false);
		ReadListActiviy offline = open();
		assertEquals(12, names(offline).size());
		((Spinner) offline.findViewById(R.id.areas)).setSelection(1);
		waitFor("stored videos", () -> names(offline).equals(Arrays.asList("数字儿歌", "认识颜色", "刷牙歌")));
	}

	@Test
	public void freeAudioBookPlaysAndPreviousNextMoveThroughTheList() {
		ReadListActiviy list = open();
		// The copy of the started intent returned by tap is used to start the player.
		ReadAudioPlayActivity player = start(ReadAudioPlayActivity.class, tap(list, 0, ReadAudioPlayActivity.class));
		assertEquals("小熊过河", text(player, R.id.readerName));
		assertEquals("有声故事", text(player, R.id.typeName));
		assertEquals("http://localhost:8080/files/reading/b01.mp3", uri(player));
		// The picture is downloaded to IMAGE_PATH in the background, so the test waits for the
		// file.
		waitFor("picture", () -> new File(FileHelper.IMAGE_PATH + "p01.png").isFile());

		player.findViewById(R.id.next).performClick();
		assertEquals("龟兔赛跑", text(player, R.id.readerName));
		assertEquals("http://localhost:8080/files/reading/b02.mp3", uri(player));
		player.findViewById(R.id.pre).performClick();
		// From the second book, one press goes back to the first, and the next must not move past
		// the start.
		player.findViewById(R.id.pre).performClick();
		assertEquals("小熊过河", text(player, R.id.readerName));
	}

	@Test
	public void levelOneAsksToLogInAndLevelTwoNeedsVip() {
		ReadListActiviy list = open();
		// Row 1 needs level one, so while signed out it opens the login screen; row 2 opens the
		// VIP screen until the member's level is raised.
		tap(list, 1, LoginActivity.class);
		signIn("lily");
		// The first entry of the readers extra is the tapped book.
		assertEquals("龟兔赛跑", readers(tap(list, 1, ReadAudioPlayActivity.class)).get(0).getName());
		tap(list, 2, VipActivity.class);
		raiseLevel("lily", 2);
		assertEquals("三只小猪", readers(tap(list, 2, ReadAudioPlayActivity.class)).get(0).getName());
	}

	@Test
	@Config(shadows = ImplicitServiceIntents.class)
	public void videoBookPlaysStopsAndShares() throws Exception {
		ReadListActiviy list = open();
		((Spinner) list.findViewById(R.id.areas)).setSelection(1);
		waitFor("videos", () -> names(list).size() == 3);
		// The controller is kept so the test can later pause, stop, resume and destroy the player.
		ActivityController<ReadVideoPlayActivity> screen = Robolectric.buildActivity(ReadVideoPlayActivity.class, tap(list, 0, ReadVideoPlayActivity.class)).setup();
		ReadVideoPlayActivity player = screen.get();
		assertEquals("http://localhost:8080/files/reading/b13.mp4", uri(player));
		View play = player.findViewById(R.id.play), stop = player.findViewById(R.id.stop);

		play.performClick();
		// States are read from the shadow's record of requests, since nothing really plays.
		assertEquals(ShadowVideoView.START, shadowOf(video(player)).getCurrentVideoState());
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, stop.getVisibility());
		prepare(player);
		// The id given is the text where this player shows its current time.
		awayAndBack(screen, R.id.time_current);
		stop.performClick();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video(player)).getCurrentVideoState());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, stop.getVisibility());

		player.findViewById(R.id.videoshare).performClick();
		// Sharing shows a dialog titled with the book's name.
		Dialog panel = ShadowDialog.getLatestDialog();
		assertTrue(panel.isShowing());
		assertEquals("数字儿歌", shadowOf(panel).getTitle().toString());
		screen.destroy();
		// Destroying the screen must cancel its update timer, and assertStopped checks that by
		// scheduling on it.
		assertStopped(ReflectionHelpers.getField(player, "timer"));
	}

	@Test
	@Config(shadows = ImplicitServiceIntents.class)
	public void audioPlaysOnAfterAPauseRestartsAfterItsEndAndStopsItsTimers() throws Exception {
		ActivityController<ReadAudioPlayActivity> screen = Robolectric.buildActivity(ReadAudioPlayActivity.class, tap(open(), 0, ReadAudioPlayActivity.class)).setup();
		ReadAudioPlayActivity player = screen.get();
		prepare(player);
		awayAndBack(screen, R.id.currentTime);
		// the track ends; a press on play starts it again
		video(player).pause();
		shadowOf(video(player)).getOnCompletionListener().onCompletion(null);
		player.findViewById(R.id.play).performClick();
		assertTrue("plays again", video(player).isPlaying());
		// the next track prepared stops the first one's timer, and closing stops the last
		Timer first = ReflectionHelpers.getField(player, "timer");
		prepare(player);
		assertStopped(first);
		screen.destroy();
		assertStopped(ReflectionHelpers.getField(player, "timer"));
	}

	/**
	 * Played 3 s, the app leaves the front for longer than a tick of the update timer and comes
	 * back: the player plays on from there, and its time shows it again.
	 */
	private static void awayAndBack(ActivityController<?> screen, int currentTime) throws InterruptedException {
		VideoView video = video(screen.get());
		// 3000 ms is three seconds into the five-second track that prepare reports.
		video.seekTo(3000);
		screen.pause().stop();
		// the screen's surface is gone: the platform's view reports 0 from now on
		video.seekTo(0);
		// The sleep lets the timer tick while the view reports 0; the position check after
		// resuming shows that this tick did not replace the kept place.
		Thread.sleep(1100);
		screen.start().resume();
		assertTrue("plays on after a pause", video.isPlaying());
		assertEquals("from where it stopped", 3000, video.getCurrentPosition());
		// it plays on to 4 s, and the time shows it
		video.seekTo(4000);
		// 4000 ms shows as 00:04 in minutes and seconds.
		waitFor("the time ticks again", () -> "00:04".equals(text(screen.get(), currentTime)));
	}

	/** A stopped timer takes no more tasks. */
	private static void assertStopped(Timer timer) {
		// Timer.schedule throws IllegalStateException once the timer has been cancelled or its
		// thread has ended, and a fresh task rules out the other causes.
		assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
			public void run() {
			}
		}, 0));
	}

	@Test
	@Config(shadows = ImplicitServiceIntents.class)
	public void preparedPlaybackDownloadsTheMediaAndTheNextPlayUsesIt() throws Exception {
		Intent toPlayer = tap(open(), 0, ReadAudioPlayActivity.class);
		ReadAudioPlayActivity player = start(ReadAudioPlayActivity.class, toPlayer);
		prepare(player);
		// Playing a prepared remote track starts the download service for its URL.
		assertTrue(video(player).isPlaying());
		Intent down = shadowOf(app).getNextStartedService();
		assertEquals(DownLoadService.ACTION, down.getAction());
		assertEquals("http://localhost:8080/files/reading/b01.mp3", down.getStringExtra("url"));

		// The service is run by hand from the captured intent, with flags 0 and start id 1.
		Robolectric.buildService(DownLoadService.class, down).create().startCommand(0, 1);
		waitForToast("下载完成");
		// The server's file and the stored copy must match byte for byte.
		assertArrayEquals(Files.readAllBytes(new File(Backend.HOME, "files/reading/b01.mp3").toPath()),
				Files.readAllBytes(new File(FileHelper.MEDIA_PATH + "b01.mp3").toPath()));

		ReadAudioPlayActivity again = start(ReadAudioPlayActivity.class, toPlayer);
		// With a local copy present, the same intent now plays from the file path.
		assertEquals("file://" + FileHelper.MEDIA_PATH + "b01.mp3", uri(again));
		prepare(again);
		// A second prepare must queue no service intent.
		assertNull("no second download", shadowOf(app).getNextStartedService());
	}

	/**
	 * Robolectric refuses a service intent without component or package whatever the target; the app
	 * targets 17, where the platform starts DownLoadService by its action.
	 */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ImplicitServiceIntents extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent service) {
		}
	}

	/** Opens the list as the main screen's "read" tile does, once the first type's books show. */
	private static ReadListActiviy open() {
		ReadListActiviy list = start(ReadListActiviy.class, new Intent());
		// Ready once the list has an adapter and at least one laid-out row.
		waitFor("books", () -> rows(list).getAdapter() != null && rows(list).getChildCount() > 0);
		return list;
	}

	private static ListView rows(Activity list) {
		return ((PullToRefreshListView) list.findViewById(R.id.parkList)).getRefreshableView();
	}

	private static List<String> names(Activity list) {
		List<String> names = new ArrayList<String>();
		ListView rows = rows(list);
		// Checking the adapter in the loop condition gives an empty list before a load; only
		// Reader items are counted, so a footer or other item is skipped.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) instanceof Reader) {
				names.add(((Reader) rows.getAdapter().getItem(i)).getName());
			}
		}
		return names;
	}

	/** Taps a book's row; returns the screen it started, which must be of the given class. */
	private Intent tap(Activity list, int position, Class<?> expected) {
		ListView rows = rows(list);
		// setSelection lays the row out later, so the test waits until it is visible, then clicks
		// the child at its offset from the first visible position.
		rows.setSelection(position);
		waitFor("row " + position, () -> position <= rows.getLastVisiblePosition());
		rows.getChildAt(position - rows.getFirstVisiblePosition()).performClick();
		Intent started = nextStarted();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		// The copy leaves the recorded intent untouched when the caller reuses the one returned.
		return new Intent(started);
	}

	/** Drags the list to its end and lets it rest there. */
	private static void scrollToEnd(Activity list) {
		ListView rows = rows(list);
		// as on a finger's first touch, the window enters touch mode (no kept selection)
		ReflectionHelpers.callInstanceMethod(rows.getViewRootImpl(), "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, true));
		waitFor("end", () -> {
			// Scrolls 100 pixels per poll until the last item, the footer, is visible.
			rows.scrollListBy(100);
			return rows.getLastVisiblePosition() == rows.getCount() - 1;
		});
		AbsListView.OnScrollListener listener = ReflectionHelpers.getField(rows, "mOnScrollListener");
		// Only the idle state is reported, as when a drag ends and the list comes to rest.
		listener.onScrollStateChanged(rows, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static List<Reader> readers(Intent toPlayer) {
		// The readers extra holds a JSON array of Reader objects.
		return JSON.parseArray(toPlayer.getStringExtra("readers"), Reader.class);
	}

	private static VideoView video(Activity player) {
		return (VideoView) player.findViewById(R.id.videoPlay);
	}

	private static String uri(Activity player) {
		return shadowOf(video(player)).getVideoURIString();
	}


	/** The player reports the media prepared (a 5 s track, with a picture for the video player). */
	private static void prepare(Activity player) throws Exception {
		DataSource track = DataSource.toDataSource("track");
		// Registering the source with a 5000 ms duration lets the shadowed prepare succeed for the
		// string "track".
		ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The subclass gives a fixed 320 by 240 video size, so the video player has nonzero
		// dimensions to fit.
		MediaPlayer mp = new MediaPlayer() {
			@Override
			public int getVideoWidth() {
				return 320;
			}

			@Override
			public int getVideoHeight() {
				return 240;
			}
		};
		mp.setDataSource("track");
		mp.prepare();
		// The duration on the VideoView's shadow matches the 5000 ms given to the media player.
		shadowOf(video(player)).setDuration(5000);
		// Calls the listener the screen registered, as the platform does once preparing ends.
		shadowOf(video(player)).getOnPreparedListener().onPrepared(mp);
	}
}
