/*
 * Shows a paged list of readings for the type chosen in a spinner, with keyword search,
 * pull-to-refresh and loading of further pages on scroll, and opens an audio or video player for
 * the tapped item. Types load first in a background task that also caches the type and reading
 * JSON in preferences. Once the handler fills the spinner, selecting a type triggers onRefresh,
 * which starts a reader task with the page or keyword URL. Each background task reports back
 * through the main-thread handler with a message code. The handler merges rows into the shared
 * readers list, rebuilds the adapter and hides the loading indicators. Without a network, both
 * tasks read the cached JSON instead.
 */
package com.galsavel.soyo.activity.sound;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.VipActivity;
import com.galsavel.soyo.domain.ReadType;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.FlashUtil;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 朗读
 */
public class ReadListActiviy extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, Handler.Callback {
	/**
	 * Message codes for successful loads; failures use the bare codes 0, 2, 3 and 4, decoded in
	 * handleMessage.
	 */
	private static final int LOAD_READER_FINISH = 15;
	private static final int LOAD_TYPE_FINISH = 1000;
	private Handler handler;
	private String loadUrl, pageUrl, keywordUrl;
	private SharedPreferences preferences;
	private LinearLayout queryLayout;
	private Spinner spinAreas;
	private EditText keyword;
	private PullToRefreshListView readListView;
	private List<Reader> readers;
	private ReaderItemAdpater adapter;
	private List<ReadType> types;
	/**
	 * One-based page of the paged request; scroll paging raises it and a failed load lowers it
	 * again.
	 */
	protected int page = 1;
	// 配置每页显示数量
	protected int pageNumber = 0;
	/** 总数量 */
	public int totalCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_actualarea, R.string.soundRead);
		readers = new ArrayList<Reader>();
		pageNumber = Util.getPageNumber();
		loadUrl = Util.getUrl(R.string.url_book_findAllTypeAndBook);
		pageUrl = Util.getUrl(R.string.url_book_findTypeAndBookByPage);
		keywordUrl = Util.getUrl(R.string.url_book_findByKeyWord);
		// Private store named after this class; it holds the "type" and "reader" JSON caches used
		// when offline.
		preferences = getSharedPreferences(getClass().getName(), MODE_PRIVATE);
		LinearLayout functionLayout = (LinearLayout) findViewById(R.id.flashLayout);
		FlashUtil utils = new FlashUtil();
		functionLayout.addView(utils.getFlashView(7));

		queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
		queryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Util.getBitMapWidthAndHeight(R.drawable.query_bg)[1]));
		queryLayout.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.query_bg));

		spinAreas = (Spinner) findViewById(R.id.areas);
		spinAreas.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.spiner_bg, R.drawable.spiner_bg_1));

		keyword = (EditText) findViewById(R.id.keyWord);
		keyword.setHint(R.string.sound_hint);
		// Search stays disabled until iniType sees a non-empty type list, because the reader task
		// looks up types at the spinner's position.
		keyword.setEnabled(false);
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the search action is handled; returning false leaves the editor's default
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (JStringUtils.isNotEmpty(keyword.getText().toString())) {
						onRefresh(readListView);
					} else {
						Util.showToast(getString(R.string.keyword_empty));
					}
				}
				return false;
			}
		});

		readListView = (PullToRefreshListView) findViewById(R.id.parkList);
		readListView.setOnRefreshListener(this);
		// Pulls in either direction call onRefresh, which ignores the direction except for
		// logging, so both reload the current page or keyword.
		readListView.setMode(PullToRefreshBase.Mode.BOTH);

		// Created in onCreate, so handleMessage runs on the main thread for messages sent from the
		// tasks.
		handler = new Handler(this);

		// The indicators stay visible until handleMessage hides them; the scroll listener treats a
		// visible gifView as a load in progress.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		// Readers are not requested here; the first reader load comes from the spinner selection
		// made after types arrive.
		new LoadTypeThread().execute();
	}

	/**
	 * Fetches one page, or one keyword result, of readers for the selected type, or filters the
	 * offline cache.
	 */
	class LoadReaderThread extends AsyncTask<Void, Void, Void> {
		String url, keyWord;

		public LoadReaderThread(String url, String keyWord) {
			super();
			this.url = url;
			this.keyWord = keyWord;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// The rows are parsed into this list and handed to the main thread with LOAD_READER_FINISH.
			List<Reader> rows = new ArrayList<Reader>();
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// Uses the id of the type at the spinner's current position.
				param.put("typeId", String.valueOf(types.get(spinAreas.getSelectedItemPosition()).getId()));
				// Keyword requests carry no paging fields; paged requests send page and pageNumber
				// instead.
				if (JStringUtils.isNotEmpty(keyWord)) {
					param.put("keyWord", keyWord);
				} else {
					param.put("pageNum", String.valueOf(page));
					param.put("numPerPage", String.valueOf(pageNumber));
				}
				ResultVo resultVo = Util.getRemoteInfo(url, param);
				if (resultVo != null) {
					// A status of 0 is reported like empty data, as code 3.
					if (resultVo.getStatus() != 0) {
						if (JStringUtils.isNotEmpty(resultVo.getDataStr())) {
							// A keyword response is a bare array; each bookType holds type JSON
							// and is replaced by that type's name.
							if (JStringUtils.isNotEmpty(keyWord)) {
								try {
									List<Reader> list = JSON.parseArray(resultVo.getDataStr(), Reader.class);
									if (list != null && !list.isEmpty()) {
										for (Reader r : list) {
											ReadType readType = JSON.parseObject(r.getBookType(), ReadType.class);
											r.setBookType(readType.getName());
											rows.add(r);
										}
									}
									handler.obtainMessage(LOAD_READER_FINISH, rows).sendToTarget();
								} catch (Exception e) {
									e.printStackTrace();
									handler.sendEmptyMessage(4);
								}
							} else {
								// A paged response wraps PageData under "bookData"; its total
								// count drives scroll paging. Here bookType is kept, and the
								// parsed type is attached with setReadType.
								String readerStr = JSON.parseObject(resultVo.getDataStr()).get("bookData").toString();
								if (JStringUtils.isNotEmpty(readerStr)) {

									try {
										PageData datas = JSON.parseObject(readerStr, PageData.class);
										totalCount = datas.getTotalCount();
										if (JStringUtils.isNotEmpty(datas.getResult())) {
											List<Reader> list = JSON.parseArray(datas.getResult(), Reader.class);
											if (list != null && !list.isEmpty()) {
												for (Reader r : list) {
													ReadType readType = JSON.parseObject(r.getBookType(), ReadType.class);
													r.setReadType(readType);
													rows.add(r);
												}
											}
										}
										handler.obtainMessage(LOAD_READER_FINISH, rows).sendToTarget();
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									}
								} else {
									handler.sendEmptyMessage(3);
								}
							}
						} else {
							handler.sendEmptyMessage(3);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				// The offline path uses the reading list cached by the type task, keeps only rows
				// of the selected type, and ignores keyword, page and totalCount.
				String readerStr = preferences.getString("reader", "");
				if (JStringUtils.isNotEmpty(readerStr)) {
					List<Reader> list = JSON.parseArray(readerStr, Reader.class);
					if (list != null && !list.isEmpty()) {
						for (Reader r : list) {
							ReadType readType = JSON.parseObject(r.getBookType(), ReadType.class);
							r.setBookType(readType.getName());
							if (readType.getId() == types.get(spinAreas.getSelectedItemPosition()).getId()) {
								rows.add(r);
							}
						}
					}
					handler.obtainMessage(LOAD_READER_FINISH, rows).sendToTarget();
				} else {
					handler.sendEmptyMessage(0);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after every outcome, so the pull animation always ends.
			readListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Entry point for pull gestures, search, spinner changes, scroll paging and the reload button.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		Log.d("ReadList", readListView.getCurrentMode().toString());
		String keyWord = keyword.getText().toString();
		// With no keyword the current page is fetched without clearing the list, and handleMessage
		// merges it in by id.
		if (JStringUtils.isEmpty(keyWord)) {
			new LoadReaderThread(pageUrl, null).execute();
		} else {
			// Keyword results replace the list on every search, while paged loads append to it. They
			// are not paged, so the paged total no longer holds.
			readers.clear();
			if (adapter != null) adapter.notifyDataSetChanged();
			totalCount = 0;
			new LoadReaderThread(keywordUrl, keyWord).execute();
		}
	}

	/**
	 * Loads the type list and reading list in one request, caches both, then reports
	 * LOAD_TYPE_FINISH.
	 */
	class LoadTypeThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				ResultVo resultVo = Util.getRemoteInfo(loadUrl, null);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0) {
						if (JStringUtils.isNotEmpty(resultVo.getDataStr())) {
							try {
								String typeStr = JSON.parseObject(resultVo.getDataStr()).get("typeData").toString();
								// With blank type data, types stays unchanged but LOAD_TYPE_FINISH
								// is still sent; iniType tolerates a null list.
								if (JStringUtils.isNotBlank(typeStr)) {
									types = JSON.parseArray(typeStr, ReadType.class);
									// Both the "type" and "reader" caches are rewritten on each
									// successful online load.
									preferences.edit().putString("type", typeStr).commit();
									preferences.edit().putString("reader", JSON.parseObject(resultVo.getDataStr()).getString("bookData")).commit();
								}

								handler.sendEmptyMessage(LOAD_TYPE_FINISH);
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						} else {
							handler.sendEmptyMessage(3);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				String typeStr = preferences.getString("type", "");
				if (JStringUtils.isNotEmpty(typeStr)) {
					types = JSON.parseArray(typeStr, ReadType.class);
					handler.sendEmptyMessage(LOAD_TYPE_FINISH);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
			return null;
		}
	}

	/**
	 * Returns true at the first listed reader with the same id; for an empty list it returns
	 * false.
	 */
	public boolean exist(Reader r, List<Reader> list) {
		boolean flag = false;
		for (Reader reader : list) {
			if (reader.getId() == r.getId()) {
				flag = true;
				break;
			}
		}
		return flag;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// 0 means no offline cache, 2 no response, 3 a zero status or empty data, and 4 a parse
		// failure. Every message, success or not, ends the loading state below, and a failed load
		// leaves its page to be asked for again.
		if (msg.what != LOAD_READER_FINISH && msg.what != LOAD_TYPE_FINISH && page > 1) page--;
		switch (msg.what) {
		case LOAD_TYPE_FINISH:
			iniType();
			break;
		case LOAD_READER_FINISH:
			// Rows whose id is already listed are skipped, so reloading the same page never
			// duplicates entries. They are merged here, on the main thread, with the list the
			// adapter shows.
			for (Reader r : (List<Reader>) msg.obj) {
				if (!exist(r, readers)) {
					readers.add(r);
				}
			}
			// The adapter is rebuilt over the merged list on every successful reader load.
			setListView();
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 0:
			Util.showToast("本地没有缓存数据,请连接网络");
			break;
		case 4:
			Util.showToast(getString(R.string.parse_error));
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		}
		// Hiding gifView here is what lets the scroll listener request the next page.
		moreLayout.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Binds a fresh adapter to the shared readers list, reinstalls the paging scroll listener, and
	 * scrolls paged results to the current page.
	 */
	private void setListView() {
		ListView listView = readListView.getRefreshableView();
		listView.setAdapter(null);
		adapter = new ReaderItemAdpater(this, readers);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// When scrolling stops on the last row, the server reports more rows than are
					// held and no load runs (the loading indicator shows while one does), the next
					// page is requested and appended.
					if (view.getLastVisiblePosition() == view.getCount() - 1 && gifView.getVisibility() != View.VISIBLE) {
						// After a keyword search totalCount is 0, so scrolling never pages keyword
						// results.
						if (totalCount > readers.size()) {
							page++;
							onRefresh(readListView);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		if (JStringUtils.isEmpty(keyword.getText().toString())) {
			// Jumps to the first row of the page just loaded, so page 3 with 10 rows per page
			// selects position 20. Keyword results are not paged, so they skip this.
			listView.setSelection((page - 1) * pageNumber);
		}
	}

	/**
	 * Renders one reading row, using a holder kept in the view's tag so recycled rows skip the
	 * lookups.
	 */
	class ReaderItemAdpater extends SimpleBaseAdapter<Reader> {
		/**
		 * The icon size comes from the topic_icon drawable; one LayoutParams instance is shared by
		 * every row's icon.
		 */
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.topic_icon);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(wh[0], wh[1]);

		protected ReaderItemAdpater(Context c, List<Reader> datas) {
			super(c, datas);
			p.leftMargin = 5;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Reader reader = datas.get(position);
			View view = convertView;
			Holder holder;
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.reader_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.icon.setLayoutParams(p);
				// The placeholder is set only when a row is inflated; LoadImageThread loads the
				// remote icon at the wh size into the same view.
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.default_pic));
				holder.readVip = (ImageView) view.findViewById(R.id.readVip);
				holder.readVip.setImageBitmap(Util.getBitmap(R.drawable.read_vip));
				holder.title = (TextView) view.findViewById(R.id.name);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.source = (TextView) view.findViewById(R.id.source);
				holder.right = (ImageView) view.findViewById(R.id.right);
				view.setTag(holder);
			}
			if (JStringUtils.isNotEmpty(reader.getIcon())) {
				new LoadImageThread(holder.icon, reader.getIcon(), wh[0], wh[1]).execute();
			} 
			// Level 2 and above marks a VIP reading, matching the click rule that needs a user
			// level above 1.
			if(reader.getLevel() >= 2){
				holder.readVip.setVisibility(View.VISIBLE);
			}else{
				holder.readVip.setVisibility(View.GONE);
			}
			holder.title.setText(reader.getName());
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			// createtime is epoch milliseconds, shown in the device's default locale.
			calendar.setTimeInMillis(reader.getCreatetime());
			holder.time.setText("发布时间:\t" + sf.format(calendar.getTime()));
			holder.source.setText("来\t源:\t" + reader.getSource());
			holder.right.setImageBitmap(Util.getBitmap(R.drawable.sound_right));

			// The empty background step only defers the height calculation to a later main-thread
			// callback.
			new UpdateLineThread(view, holder).execute();
			// A new listener is bound on each call, so a recycled row acts on the reader it now
			// shows.
			view.setOnClickListener(new ReaderItemClick(reader));
			return view;
		}

	}

	class Holder {
		ImageView icon, readVip, right;
		TextView title, time, source;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// With no types yet, the button reloads types; otherwise it reloads readers for the
			// current type and keyword.
			if (types == null || types.isEmpty()) {
				gifView.setVisibility(View.VISIBLE);
				btnShare.setVisibility(View.GONE);
				new LoadTypeThread().execute();
			} else {
				onRefresh(readListView);
			}
			break;
		}

	}
	/**
	 * Gates playback by level. Below 1 is free and 1 needs a login. Higher levels need a user
	 * level above 1: for example, a level-2 reading tapped by a level-1 user opens VipActivity,
	 * and with no user it opens LoginActivity.
	 */
	class ReaderItemClick implements View.OnClickListener{
		Reader reader;
		public ReaderItemClick(Reader reader) {
			this.reader = reader;
		}
		@Override
		public void onClick(View v) {
			User user = Util.getLoginUser();
			if (reader.getLevel() < 1) {
				play(reader);
			} else if (reader.getLevel() == 1) {
				if (user != null) {
					play(reader);
				} else {
					Intent intent = new Intent(currentActivity, LoginActivity.class);
					startActivity(intent);
				}
			} else {
				if (user != null && user.getLevels() > 1) {
					play(reader);
				} else if (user != null && user.getLevels() < 2) {
					Intent intent = new Intent(currentActivity, VipActivity.class);
					startActivity(intent);
				} else if (user == null) {
					Intent intent = new Intent(currentActivity, LoginActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	/**
	 * Reuses this activity's own intent, so its existing extras go along with the "readers" JSON.
	 * Type 2 opens the video player and any other type opens the audio player with type-1 rows.
	 */
	public void play(Reader reader) {
		Intent intent = getIntent();
		if (reader.getType() == 2) {
			List<Reader> readers = getTypeReader(2);
			// Moves the tapped reading to the front, so with rows a, b, c of the same type,
			// tapping c sends c, a, b.
			readers.remove(reader);
			readers.add(0, reader);
			intent.putExtra("readers", JSON.toJSONString(readers));
			intent.setClass(currentActivity, ReadVideoPlayActivity.class);
		} else {
			List<Reader> readers = getTypeReader(1);
			readers.remove(reader);
			readers.add(0, reader);
			intent.putExtra("readers", JSON.toJSONString(readers));
			intent.setClass(currentActivity, ReadAudioPlayActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Builds a new list, so reordering for playback leaves the shared readers list untouched.
	 */
	List<Reader> getTypeReader(int type) {
		List<Reader> list = new ArrayList<Reader>();
		for (Reader r : readers) {
			if (r.getType() == type)
				list.add(r);
		}
		return list;
	}

	private void iniType() {
		if (types != null && !types.isEmpty()) {
			keyword.setEnabled(true);
		}
		// This local adapter feeds the spinner and hides the list adapter field of the same name
		// within this method.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sp_item);
		if (types != null) {
			for (ReadType type : types) {
				adapter.add(type.getName());
			}
			adapter.setDropDownViewResource(R.layout.sp_dropdown_item);
			// Setting the adapter makes the spinner report its initial selection, which fires
			// onItemSelected and starts the first reader load.
			spinAreas.setAdapter(adapter);
			spinAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					// A type change starts over from an empty list at page 1.
					readers.clear();
					if (adapter != null) adapter.notifyDataSetChanged();
					page = 1;
					onRefresh(readListView);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}
	}

	/**
	 * Sets a row's height to the larger of its stacked text heights and its icon height, plus 30
	 * pixels.
	 */
	class UpdateLineThread extends AsyncTask<Void, Void, Void> {
		Holder holder;
		View convertView;

		public UpdateLineThread(View convertView, Holder holder) {
			super();
			this.convertView = convertView;
			this.holder = holder;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Example: text heights 40, 30 and 30 sum to 100, which beats an 80-pixel icon, so the
			// row becomes 130 high.
			int count = holder.title.getHeight() + holder.time.getHeight() + holder.source.getHeight();
			if (count < holder.icon.getHeight()) {
				count = holder.icon.getHeight();
			}
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, count + 30);
			convertView.setLayoutParams(params);
		}

	}
}
