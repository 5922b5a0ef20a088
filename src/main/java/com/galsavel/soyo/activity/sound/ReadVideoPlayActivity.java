/*
 * Plays a list of videos passed in as a JSON string extra "readers", starting with the first item,
 * and lets the user step through the list with previous and next buttons. play() shows a wait
 * dialog and sets the video URI, using a local copy under FileHelper.MEDIA_PATH when one exists
 * and a remote URL otherwise. onPrepared closes the dialog, starts playback and restarts a
 * one-second Timer. On each tick, UpdateTimeThread samples the position and buffer percentage on
 * the timer thread and posts message 4, and handleMessage draws the time labels and SeekBar on the
 * main thread. onPause and onResume keep `playing` and `currentPosition` so playback picks up
 * where it stopped.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.util.FileHelper;
import com.galsavel.soyo.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 功    能:视频播放
 */
public class ReadVideoPlayActivity extends BaseActivity implements Handler.Callback, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

	//视频播放
	private VideoView videoView;
	//播放时间SeekBar
	private SeekBar progress;
	//停止按钮
	private ImageButton btnStop;
	//播放按钮
	private ImageButton btnPlay;
	//当前时间
	private TextView currentTime;
	//总时间
	private TextView time;
	//更新视频时间
	private Timer timer;
	/**
	 * Runs handleMessage on the main thread for the timer's message 4, and also runs the delayed
	 * runnables that hide the controls.
	 */
	private Handler handler;
	//当前播放位置
	private int currentPosition;
	/** Whether the video played when the screen paused, so onResume plays it on. */
	private boolean playing;
	//等待提示框
	private ProgressDialog waitDialog;
	//缓冲大小
	public int percentage;
	/**
	 * Parsed from the "readers" extra in onCreate; indexPlay always stays between 0 and its last
	 * index.
	 */
	public List<Reader> readers;
	//当前播放位置
	private int indexPlay;
	//当前播放数据
	private Reader reader;
	//视频分享
	private ImageButton videoShare;
	
	/**
	 * Wires the views and listeners first and parses the list last, so play() only runs once every
	 * listener is in place.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_read_video_play,null);
		handler = new Handler(this);
		videoView = (VideoView) findViewById(R.id.videoPlay);
		videoView.requestFocus();
		videoView.setOnPreparedListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnErrorListener(this);
		progress = (SeekBar) findViewById(R.id.progress);
		btnStop = (ImageButton) findViewById(R.id.stop);
		btnStop.setOnClickListener(this);
		btnPlay = (ImageButton) findViewById(R.id.play);
		btnPlay.setOnClickListener(this);
		currentTime = (TextView) findViewById(R.id.time_current);
		currentTime.setText("00:00");
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.pre).setOnClickListener(this);
		time = (TextView) findViewById(R.id.time);
		time.setText("00:00");
		timer = new Timer();
		// The controls stay hidden until a touch or the end of a video shows them.
		findViewById(R.id.playLayout).setVisibility(View.GONE);
		videoShare = (ImageButton) findViewById(R.id.videoshare);
		videoShare.setImageDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_share, R.drawable.btn_share_1));
		videoShare.setOnClickListener(this);
		progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				 // When a drag ends, the video seeks to the bar's fraction of the duration and
				 // starts, even if it was paused; progress 50 of max 100 on a 200000 ms video
				 // seeks to 100000 ms.
				 if (videoView.isPlaying()) {
	                   videoView.pause();
	               }
	               //获取当前进度条的比例
	               int toposition = (int) (((float) seekBar.getProgress() / seekBar.getMax()) * videoView.getDuration());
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
		// Playback starts only when the list holds at least one item; indexPlay is still 0 here,
		// so the first item plays.
		readers=JSON.parseArray(getIntent().getExtras().getString("readers"), Reader.class);
		if (readers != null && !readers.isEmpty()) {
			reader = readers.get(indexPlay);
			play();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch that reaches the activity shows the controls for another 10 s.
		show();
		return super.onTouchEvent(event);
	}
	
	private void show(){
		findViewById(R.id.playLayout).setVisibility(View.VISIBLE);
		// Each call queues its own hide; earlier hides stay queued, so the controls hide 10000 ms
		// after the oldest show that is still pending.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				currentActivity.findViewById(R.id.playLayout).setVisibility(View.GONE);
			}}, 10000);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		// Sent by UpdateTimeThread; with currentPosition 30000, max 100 and duration 120000, the
		// bar moves to 30000*100/120000 = 25.
		case 4:
			currentTime.setText(Util.stringForTime(currentPosition));
			int nowpercent=currentPosition*progress.getMax()/videoView.getDuration();
			progress.setProgress(nowpercent);
			time.setText(Util.stringForTime(videoView.getDuration()));
			progress.setSecondaryProgress(percentage);
			break;
		default:
			break;
		}
		// Returning false lets Handler also run its own handleMessage after this one.
		return false;
	}

	private void play(){
		// The dialog closes in onError, or in onPrepared once the video has a nonzero size.
		waitDialog = ProgressDialog.show(this, "","亲,正在努力加载...");
		if (videoView != null && videoView.isPlaying()) {
			videoView.pause();
		}
		reader = readers.get(indexPlay);
		String mediaName=Util.getMediaName(reader.getUri());
		Uri uri;
		// A local file whose name comes from Util.getMediaName is preferred; otherwise the stream
		// comes from Util.getImageUrl(uri, true).
		if (FileHelper.isExistAtSDcard(FileHelper.MEDIA_PATH+mediaName)) {
			uri=Uri.fromFile(new File(FileHelper.MEDIA_PATH+mediaName));
		}else{
			uri=Uri.parse(Util.getImageUrl(reader.getUri(),true));
		}
		videoView.setVideoURI(uri);
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds to the start and shows the play button and controls; the update timer keeps
		// ticking.
		videoView.seekTo(0);
		btnStop.setVisibility(View.GONE);
		btnPlay.setVisibility(View.VISIBLE);
		findViewById(R.id.playLayout).setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning false leaves further error handling to VideoView.
		waitDialog.dismiss();
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// A duration of 0 or less counts as a failed load, so the screen shows a toast and closes;
		// a zero width or height leaves the dialog up and playback unstarted.
		if (mp.getDuration() >0 ) {
			int w=mp.getVideoWidth();
			int h=mp.getVideoHeight();
			if ( w != 0 && h != 0) {
				videoView.getHolder().setFixedSize(w,h);
				videoView.getHolder().setKeepScreenOn(true);
				waitDialog.dismiss();
				videoView.start();
				btnStop.setVisibility(View.VISIBLE);
				btnPlay.setVisibility(View.GONE);
				// Ticks at once, then every 1000 ms, on a new timer; the previous item's timer stops.
				timer.cancel();
				timer = new Timer();
				timer.schedule(new UpdateTimeThread(), 0, 1000);
				// Only when no copy exists under MEDIA_PATH, the "com.galsavel.down" service is given
				// the same URL play() streams from.
				if (!FileHelper.isExistAtSDcard(FileHelper.MEDIA_PATH+ Util.getMediaName(reader.getUri()))) {
					Intent intent = new Intent("com.galsavel.down");
					intent.putExtra("url", Util.getImageUrl(reader.getUri(), true));
					startService(intent);
				}
			}
		}else{
			Util.showToast("加载失败...,请重试");
			finish();
		}
	}

	/**
	 * Runs on the Timer's own thread, so it only reads the view and posts message 4; all widget
	 * changes happen in handleMessage.
	 */
	class UpdateTimeThread extends TimerTask {
		@Override
		public void run() {
			currentPosition = videoView.getCurrentPosition();
			percentage= videoView.getBufferPercentage();
			handler.sendEmptyMessage(4);
		}
	}

	@Override
	protected void onPause() {
		// Read before pause(), which would make isPlaying false.
		playing = videoView.isPlaying();
		// The update timer stops, so no tick overwrites the position kept here with the 0 the view
		// reports once the screen's surface is gone.
		timer.cancel();
		videoView.pause();
		// Read after pause, so onResume seeks to the exact point where playback stopped.
		currentPosition = videoView.getCurrentPosition();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only a video that was playing when the screen paused starts again; a paused one stays
		// paused.
		if (playing) {
			videoView.seekTo(currentPosition);
			videoView.start();
		}
		// A prepared item ticks again; one whose player went with the surface restarts it in
		// onPrepared.
		if (videoView.getDuration() > 0) {
			timer = new Timer();
			timer.schedule(new UpdateTimeThread(), 0, 1000);
		}
	}

	@Override
	protected void onDestroy() {
		// Stops further ticks, so no message 4 is posted after the screen is gone.
		timer.cancel();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.pre://上一曲
			// Clamped at 0: pressing previous on the first item reloads that item.
			indexPlay--;
			indexPlay = indexPlay >= 0 ? indexPlay : 0 ;
			reader = readers.get(indexPlay);
			play();
			break;
		case R.id.next://下一曲
			indexPlay++;
			// Clamped at the last index: with 3 items, next on index 2 gives 3, which falls back
			// to 2 and reloads that item.
			indexPlay = indexPlay >= readers.size() ? readers.size()-1 : indexPlay ;
			reader = readers.get(indexPlay);
			play();
			break;
		case R.id.play://播放
			videoView.start();
			show();
			btnPlay.setVisibility(View.GONE);
			btnStop.setVisibility(View.VISIBLE);
			break;
		case R.id.videoshare://视频分享
			HashMap<String,String> datas = new HashMap<String, String>();
			datas.put("id", reader.getId()+"");
			datas.put("type","6");
			datas.put("title", reader.getName());
			datas.put("imageUrl", Util.getImageUrl(reader.getIcon(),true));
			String intor=Html.fromHtml(reader.getSource()).toString();
			// Text longer than 140 characters keeps only its first 139.
			if (intor.length()>140) {
				intor=intor.substring(0, 139);
			}
			datas.put("content", intor);
			datas.put("url",  Util.getImageUrl(""));
			showShare(false, datas);
			break;
		case R.id.stop://暂停
			// Pauses rather than resets, so play continues from the same spot.
			videoView.pause();
			show();
			btnStop.setVisibility(View.GONE);
			btnPlay.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
}
