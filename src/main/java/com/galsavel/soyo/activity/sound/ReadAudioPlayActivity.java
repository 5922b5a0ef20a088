/*
 * Plays a list of audio tracks through a video view, with previous, next, play/pause, seek and
 * share controls; the tracks arrive as JSON in the launching intent's "readers" extra. play()
 * loads the track at indexPlay, preferring a local file, and shows a wait dialog that onPrepared
 * or onError dismisses. onPrepared starts playback and a one-second timer whose task samples
 * position and buffering off the UI thread and posts message 4. handleMessage turns that message
 * into time labels and seek bar progress. pauseFlag holds the user's play/pause choice, which
 * onResume honours, while onPause, onResume and onDestroy stop and restart the timer.
 */
package com.galsavel.soyo.activity.sound;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.util.FileHelper;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.SoyoVideoView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ReadAudioPlayActivity extends BaseActivity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, Handler.Callback {
	private SoyoVideoView videoView;
	private ImageView audioImage;
	private Button btnPre, btnNext;
	private RelativeLayout controllLayout;
	private SeekBar progress;
	private RelativeLayout playLayout;
	private ImageView btnplay;
	private TextView currentTime, time, typeName, readerName;
	private Timer timer;
	private Reader reader;
	private ProgressDialog waitDialog;
	private List<Reader> readers;
	/**
	 * Index into readers of the current track; starts at 0 and is clamped into range by the
	 * previous and next buttons.
	 */
	private int indexPlay;
	/**
	 * Playback position in milliseconds, written by the timer task and onPause and read by
	 * handleMessage and onResume.
	 */
	private int currentPosition;
	public Handler handler;
	/**
	 * Buffer percentage from the last timer tick, shown as the seek bar's secondary progress.
	 */
	public int percentage;
	/**
	 * False while playing or about to play; true once the user pauses or a track completes.
	 */
	public boolean pauseFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		handler = new Handler(this);
		addView(R.layout.activity_read_audio_play, R.string.sound_hint);
		Util.setWidthAndHeight(btnShare, R.drawable.btn_share);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_share, R.drawable.btn_share_1));
		btnShare.setText("分享");
		// The artwork gets the screen height minus the control background's height, so the two
		// fill the screen together; e.g. 1280 px screen and 300 px background leave 980 px.
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.audio_play_bg);
		audioImage = (ImageView) findViewById(R.id.audioImage);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels - wh[1]);
		audioImage.setLayoutParams(p);
		audioImage.setImageBitmap(Util.getBitmap(R.drawable.audio_bg));
		controllLayout = (RelativeLayout) findViewById(R.id.controllLayout);
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, wh[1]);
		controllLayout.setLayoutParams(p2);
		btnPre = (Button) findViewById(R.id.pre);
		btnPre.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_pre, R.drawable.btn_pre_1));
		btnPre.setOnClickListener(this);
		btnNext = (Button) findViewById(R.id.next);
		btnNext.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_next, R.drawable.btn_next_1));
		btnNext.setOnClickListener(this);
		progress = (SeekBar) findViewById(R.id.progress);
		// Unspecified measure specs give the seek bar's own height before any layout pass, used to
		// lift the play button above it.
		int w = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		progress.measure(w, h);
		int height = progress.getMeasuredHeight();
		wh = Util.getBitMapWidthAndHeight(R.drawable.play_bg);
		playLayout = (RelativeLayout) findViewById(R.id.playLayout);
		LinearLayout.LayoutParams p3 = new LinearLayout.LayoutParams(wh[0],
				wh[1]);
		p3.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		p3.bottomMargin = progress.getBottom() + height + 20;
		playLayout.setLayoutParams(p3);
		btnplay = (ImageView) findViewById(R.id.play);
		btnplay.setOnClickListener(this);
		btnplay.setImageDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_play, R.drawable.btn_play_1));
		currentTime = (TextView) findViewById(R.id.currentTime);
		currentTime.setText("00:00");
		time = (TextView) findViewById(R.id.time);
		time.setText("00:00");
		typeName = (TextView) findViewById(R.id.typeName);
		readerName = (TextView) findViewById(R.id.readerName);
		timer = new Timer();
		videoView = (SoyoVideoView) findViewById(R.id.videoPlay);
		videoView.requestFocus();
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		// getExtras() must be non-null here; if the list is null or empty, play() is never called
		// and no dialog or track is set up.
		readers = JSON.parseArray(getIntent().getExtras().getString("readers"),
				Reader.class);
		if (readers != null && !readers.isEmpty()) {
			play();
		}
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (videoView.isPlaying()) {
					videoView.pause();
				}
				// Float division keeps the fraction: progress 250 of max 1000 on a 200000 ms track
				// seeks to 50000 ms, where integer division would give 0.
				int toposition = (int) (((float) seekBar.getProgress() / seekBar
						.getMax()) * videoView.getDuration());
				videoView.seekTo(toposition);
				videoView.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

			}
		});

	}

	private void play() {
		// A new dialog is shown for every load and stays until onPrepared or onError dismisses it.
		waitDialog = ProgressDialog.show(this, "", "亲,正在努力加载...");
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
		reader = readers.get(indexPlay);
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.audio_bg);
		if (JStringUtils.isNotEmpty(reader.getPicture())) {
			new LoadImageThread(audioImage, reader.getPicture(), wh[0], wh[1],
					true).execute();
		}
		if (reader.getReadType() != null) {
			typeName.setText(reader.getReadType().getName());
		}
		readerName.setText(reader.getName());
		Log.d("Test", reader.getUri());
		String mediaName = Util.getMediaName(reader.getUri());
		Uri uri;
		// prefer the locally downloaded copy when present
		if (FileHelper
				.isExistAtSDcard(FileHelper.MEDIA_PATH + mediaName)) {
			// A local file is used when present; otherwise the remote URL built from the reader's
			// uri is streamed.
			uri = Uri.fromFile(new File(FileHelper.MEDIA_PATH
					+ mediaName));
		} else {
			uri = Uri.parse(Util.getImageUrl(reader.getUri(), true));
		}

		videoView.setVideoURI(uri);
	}

	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		// Returning false leaves the error unhandled by this listener.
		waitDialog.dismiss();
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		videoView.seekTo(0);
		// Stopped at the end: the next press on play starts the track again.
		pauseFlag = true;
		btnplay.setImageDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_play, R.drawable.btn_play_1));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A duration of zero or less counts as a failed load: a toast is shown and the activity
		// closes.
		if (mp.getDuration() > 0) {
			videoView.getHolder().setKeepScreenOn(true);
			waitDialog.dismiss();
			videoView.start();
			time.setText(Util.stringForTime(videoView.getDuration()));
			btnplay.setImageDrawable(SoyoSelector.getStatusDrawables(
					R.drawable.btn_pause, R.drawable.btn_pause_1));
			// Each prepared track ticks on a new timer; the previous track's timer stops.
			timer.cancel();
			timer = new Timer();
			timer.schedule(new UpdateTimeThread(), 0, 1000);
			// start the download service when no local copy exists yet
			if (!FileHelper.isExistAtSDcard(FileHelper.MEDIA_PATH
					+ Util.getMediaName(reader.getUri()))) {
				// The download service gets the same remote URL that play() streams from when no
				// local copy exists.
				Intent intent = new Intent("com.galsavel.down");
				intent.putExtra("url",
						Util.getImageUrl(reader.getUri(), true));
				startService(intent);
			}

		} else {
			Util.showToast("加载失败...,请重试");
			finish();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 4:
			currentTime.setText(Util.stringForTime(currentPosition));
			// Multiplying before dividing keeps precision: position 30000 ms, max 1000, duration
			// 120000 ms gives progress 250.
			int nowpercent = currentPosition * progress.getMax()
					/ videoView.getDuration();
			progress.setProgress(nowpercent);
			time.setText(Util.stringForTime(videoView.getDuration()));
			progress.setSecondaryProgress(percentage);
			break;
		default:
			break;

		}
		return false;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.pre:
			indexPlay--;
			// Pressing previous on the first track keeps index 0 and reloads that track.
			indexPlay = indexPlay >= 0 ? indexPlay : 0;
			reader = readers.get(indexPlay);
			play();
			break;
		case R.id.next:
			indexPlay++;
			// Next clamps at the last index; with three tracks, index 2 becomes 3 and is clamped
			// back to 2, so the last track reloads.
			indexPlay = indexPlay >= readers.size() ? readers.size() - 1
					: indexPlay;
			reader = readers.get(indexPlay);
			play();
			break;
		case R.id.play:
			// While pauseFlag is false, a press pauses; otherwise it starts playback, also
			// resuming from the start after completion.
			if (!pauseFlag) {
				videoView.pause();
				pauseFlag = true;
				btnplay.setImageDrawable(SoyoSelector.getStatusDrawables(
						R.drawable.btn_play, R.drawable.btn_play_1));
			} else {
				videoView.start();
				pauseFlag = false;
				btnplay.setImageDrawable(SoyoSelector.getStatusDrawables(
						R.drawable.btn_pause, R.drawable.btn_pause_1));
			}
			break;
		case R.id.btn_share:
			HashMap<String, String> datas = new HashMap<String, String>();
			datas.put("id", reader.getId() + "");
			// Share payload for the current track: the intro text is the HTML source rendered to
			// plain text.
			datas.put("type", "6");
			datas.put("title", reader.getName());
			datas.put("imageUrl", Util.getImageUrl(reader.getIcon(), true));
			String intor = Html.fromHtml(reader.getSource()).toString();
			if (intor.length() > 140) {
				// Text longer than 140 characters is cut to its first 139, e.g. 200 characters
				// become 139.
				intor = intor.substring(0, 139);
			}
			datas.put("content", intor);
			datas.put("url", Util.getImageUrl(""));
			showShare(false, datas);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the Timer's background thread: it only reads from the player and posts message 4,
	 * leaving view updates to handleMessage on the handler's thread.
	 */
	class UpdateTimeThread extends TimerTask {
		public void run() {
			currentPosition = videoView.getCurrentPosition();
			percentage = videoView.getBufferPercentage();
			handler.sendEmptyMessage(4);
		}
	};

	@Override
	protected void onPause() {
		// The update timer stops, so no tick overwrites the position kept here with the 0 the view
		// reports once the screen's surface is gone.
		timer.cancel();
		videoView.pause();
		// Saved so onResume can seek back here.
		currentPosition = videoView.getCurrentPosition();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onPause paused the player; it plays on from there unless the user had paused it.
		if (!pauseFlag) {
			videoView.seekTo(currentPosition);
			videoView.start();
		}
		// A prepared track ticks again; one whose player went with the surface restarts it in
		// onPrepared.
		if (videoView.getDuration() > 0) {
			timer = new Timer();
			timer.schedule(new UpdateTimeThread(), 0, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the last scheduled timer so no tick runs after the activity is gone.
		timer.cancel();
		super.onDestroy();
	}
}
