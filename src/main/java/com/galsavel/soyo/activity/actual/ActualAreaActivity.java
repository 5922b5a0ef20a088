/*
 * Lists kindergartens ("parks") for a chosen area, either paged or filtered by a search keyword,
 * and logs in to a video server when the user's own school is tapped. onCreate starts
 * LoadAreasThread; its LOAD_AREA_FINISH message makes initView fill the area spinner, and
 * selecting an area resets paging and calls onRefresh, which starts a LoadParkThread. The worker
 * tasks and the login thread report only through handler messages, so the shared lists, page
 * counters and views change in handleMessage on the main thread. A successful login opens
 * ParkClassActivity with the park as JSON and finishes this activity.
 */
package com.galsavel.soyo.activity.actual;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.huamaitel.api.HMDefines;
import com.huamaitel.api.HMJniInterface;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.domain.Areas;
import com.galsavel.soyo.domain.Park;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as both the pull-to-refresh listener and the Handler.Callback, so results from every worker
 * task and from the login thread arrive in handleMessage.
 */
@SuppressLint("HandlerLeak")
public class ActualAreaActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, Handler.Callback {
	private ProgressDialog loginProcessDialog;
	/**
	 * The login codes are far above the failure codes 0 to 4 and the load codes 15 and 16, so they
	 * never trigger the page rollback at the top of handleMessage.
	 */
	private static final int EVENT_LOGIN_SUCCESS = 10001;
	private static final int EVENT_LOGIN_FAIL = 100002;
	private LinearLayout functionLayout;
	private LinearLayout queryLayout;
	private User user;
	private Spinner spinAreas;
	private PullToRefreshListView parkList;
	private EditText keyword;
	private String pageUrl;
	private String areasUrl;
	private String keyUrl;
	/**
	 * Total number of parks the server reported in the last paged response, compared with
	 * parks.size() to decide whether scrolling to the end fetches another page.
	 */
	private int parkCount;
	private Handler handler;
	private List<Areas> areas;
	private List<Park> parks;
	/**
	 * One-based page number sent as pageNum: raised by a scroll to the end, reset to 1 on a new
	 * area selection, and lowered again when a load fails.
	 */
	private int page = 1;
	/**
	 * Page size from Util, sent as numPerPage and also used by addParkItem to work out where the
	 * newest page starts.
	 */
	private int pageNumber = 0;
	/**
	 * Message codes the load tasks send on success, kept distinct from the failure codes 0, 2, 3
	 * and 4.
	 */
	public static final int LOAD_PARK_FINISH = 15;
	public static final int LOAD_AREA_FINISH = 16;

	// 初始化控件和变量
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity=this;
		putActivity();
		addView(R.layout.activity_actualarea, R.string.actual);
		user = Util.getLoginUser();
		areasUrl = Util.getUrl(R.string.url_areas);
		pageUrl = Util.getUrl(R.string.url_findSchoolByArea);
		keyUrl = Util.getUrl(R.string.url_findSchoolByKeyWord);
		pageNumber = Util.getPageNumber();
		functionLayout = (LinearLayout) findViewById(R.id.flashLayout);
		functionLayout.addView(new FlashUtil().getFlashView(1));
		queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
		queryLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				Util.getBitMapWidthAndHeight(R.drawable.query_bg)[1]));
		queryLayout.setBackgroundDrawable(Util
				.getBitmapDrawable(R.drawable.query_bg));
		spinAreas = (Spinner) findViewById(R.id.areas);
		spinAreas.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.spiner_bg, R.drawable.spiner_bg_1));
		keyword = (EditText) findViewById(R.id.keyWord);
		// Kept disabled until initView has a non-empty area list, because a park search reads
		// areas at the spinner's selected position.
		keyword.setEnabled(false);
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The search action searches only with non-empty text. Returning false leaves the
				// editor's own handling of the action in place.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if(JStringUtils.isNotEmpty(keyword.getText().toString()))
					{
						onRefresh(parkList);
					}
					else
					{
						Util.showToast(getString(R.string.keyword_empty));
					}
				}
				return false;
			}
		});
		parkList = (PullToRefreshListView) findViewById(R.id.parkList);
		parkList.setOnRefreshListener(this);
		parkList.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view
										.getCount() - 1) {
							// parkCount is the server total from the last paged response, so
							// another page is requested only while fewer parks are held than the
							// server reported. It is never set by keyword search, so keyword
							// results (unpaged) ask for no next page.
							if (parkCount > parks.size() && JStringUtils.isEmpty(keyword.getText().toString())) {
								page = page + 1;
								moreLayout.setVisibility(View.VISIBLE);
								onRefresh(parkList);
							}
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {

					}
				});
		// The adapter reads this same list by position, so handleMessage and existInParks change
		// what the rows show.
		parks = new ArrayList<Park>();
		// Built with this activity as its callback on the thread that runs onCreate, so worker
		// threads can post results back to the UI thread.
		handler = new Handler(this);
		// The loading indicators shown here stay up until handleMessage hides them for whatever
		// message the area load sends.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadAreasThread().execute();
	}

	// 区域下拉选框填充
	void initView() {
		// The keyword box is enabled only when at least one area arrived. An empty list leaves the
		// spinner empty and search off.
		if (areas != null && !areas.isEmpty()) {
			keyword.setEnabled(true);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.sp_item);
		for (Areas area : areas) {
			adapter.add(area.getName());
		}
		adapter.setDropDownViewResource(R.layout.sp_dropdown_item);
		spinAreas.setAdapter(adapter);
		// A Spinner also reports its initial selection, so the first area's parks load once the
		// adapter is set.
		spinAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A new area starts over: the list is emptied and shown empty, and page 1 is
				// requested.
				parks.clear();
				page = 1;
				addParkItem();
				onRefresh(parkList);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	// 幼儿园数据刷新
	void addParkItem() {
		// The adapter is rebuilt over parks each time rather than notified of changes.
		parkList.getRefreshableView().setAdapter(null);
		parkList.getRefreshableView().setAdapter(
				new ParkItemAdpater(this, parks));
		if(JStringUtils.isEmpty(keyword.getText().toString()))
		{
			// In paged mode it jumps to the first row of the newest page, for example page 3 with
			// pageNumber 10 selects row 20. Keyword results stay at the top.
			parkList.getRefreshableView().setSelection((page-1)*pageNumber);
		}
	}

	// 判断幼儿园是否已在列表中，存在则替换
	public boolean existInParks(Park p) {
		// Matches by getId. A park already in the list is replaced at the same index so rows keep
		// their order, and true tells the caller not to append it again.
		for (Park park : parks) {
			if (park.getId()==(p.getId())) {
				int index=parks.indexOf(park);
				parks.remove(index);
				parks.add(index, p);
				return true;
			}
		}
		return false;
	}

	// 监听事件
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The reload button shows only while idle. It refetches parks if areas are loaded,
		// otherwise it retries the area load.
		case R.id.btn_share:
			if (areas != null && !areas.isEmpty()) {
				onRefresh(parkList);
			} else {
				new LoadAreasThread().execute();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 下拉刷新数据监听
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull-down in paged mode asks again for the current page, and existInParks replaces the
		// parks already held. A keyword search clears the list first because its results are not
		// paged.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		String keyWord = keyword.getText().toString();
		if (JStringUtils.isEmpty(keyWord)) {
			new LoadParkThread(pageUrl, null).execute();
		} else {
			parks.clear();
			addParkItem();
			new LoadParkThread(keyUrl, keyWord).execute();
		}
	}

	/**
	 * 下拉刷新数据Hander
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0 to 4 are failures: the page number that a scroll to the end raised goes back, so
		// the next scroll asks for that page again.
		if (msg.what <= 4 && page > 1) {
			page = page - 1;
		}
		switch (msg.what) {
		case LOAD_PARK_FINISH:
			// the task hands its parks over; they join the list here, on the main thread
			if (msg.obj != null) {
				for (Park p : (List<Park>) msg.obj) {
					if (!existInParks(p)) {
						parks.add(p);
					}
				}
			}
			addParkItem();
			break;
		case LOAD_AREA_FINISH:
			initView();
			break;
		case EVENT_LOGIN_SUCCESS:
			closeWaitDoalog();
			Intent intent = new Intent();
			// The park travels as the JSON string built in ParkItemClick, and this activity is
			// then finished.
			intent.putExtra("park", msg.obj.toString());
			intent.setClass(currentActivity, ParkClassActivity.class);
			startActivity(intent);
			currentActivity.finish();
			break;
		case EVENT_LOGIN_FAIL:
			closeWaitDoalog();
			try {
				// Disconnects whatever server id the login thread last stored, ignoring any
				// exception. It then shows the text that connectServer wrote into error.
				SoyoApplication.getJni().disconnectServer(
						SoyoApplication.serverId);
			} catch (Exception e) {

			}
			Util.showToast(error.toString());
			break;
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:
			Util.showToast(getString(R.string.parse_error));
			break;
		default:
			break;
		}
		// Every message, including the login ones, ends the loading state and brings back the
		// reload button.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * 加载区域
	 */
	class LoadAreasThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Reports 0 when there is no network, 2 for no response, 3 for a status other than 1
			// or empty data, and 4 when parsing throws. On success it sets areas before posting
			// LOAD_AREA_FINISH.
			if (Util.getNetwork()) {
				ResultVo resultVo = Util.getRemoteInfo(areasUrl, null);
				if (resultVo != null) {
					if (resultVo.getStatus() == 1
							&& !TextUtils.isEmpty(resultVo.getDataStr())) {
						try {
							areas = JSON.parseArray(resultVo.getDataStr(),
									Areas.class);
							handler.sendEmptyMessage(LOAD_AREA_FINISH);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(4);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}
	}

	/**
	 * 加载幼儿园
	 */
	class LoadParkThread extends AsyncTask<Void, Void, Void> {
		/**
		 * Each task is fixed to one URL. A null keyword means a paged request, otherwise a keyword
		 * search.
		 */
		private String url;
		private String keyWord;

		public LoadParkThread(String url, String keyWord) {
			this.url = url;
			this.keyWord = keyWord;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> map = new HashMap<String, String>();
				// The area id comes from the spinner position, which presumes initView has already
				// filled areas in the same order as the spinner.
				map.put("areaId", areas.get(spinAreas.getSelectedItemPosition())
								.getId() + "");
				map.put("mid", user.getId() + "");
				// Paged requests send pageNum and numPerPage, for example page 2 with pageNumber
				// 10 sends "2" and "10". Keyword requests send keyWord instead.
				if (JStringUtils.isEmpty(keyWord)) {
					map.put("pageNum", page + "");
					map.put("numPerPage", pageNumber + "");
				} else {
					map.put("keyWord", keyWord);
				}
				ResultVo resultVo = Util.getRemoteInfo(url, map);
				if (resultVo != null) {
					if (resultVo.getStatus() == 1
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						// Keyword responses are a plain JSON array of parks, while paged responses
						// wrap one page of results and the total count in a PageData object.
						if (!JStringUtils.isEmpty(keyWord)) {
							try {
								List<Park> list = JSON.parseArray(
										resultVo.getDataStr(), Park.class);
								handler.obtainMessage(LOAD_PARK_FINISH, list).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						} else {
							try {
								PageData pageData = JSON.parseObject(
										resultVo.getDataStr(), PageData.class);
								if (pageData != null) {
									parkCount = pageData.getTotalCount();
									// A total of zero hands over no parks but still sends
									// LOAD_PARK_FINISH, so the list view and progress state are
									// refreshed.
									List<Park> list = null;
									if (parkCount != 0) {
										list = JSON.parseArray(
												pageData.getResult(),
												Park.class);
									}
									handler.obtainMessage(LOAD_PARK_FINISH, list).sendToTarget();
								}
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					handler.sendEmptyMessage(2);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// Runs on the main thread after doInBackground whatever the outcome, so the
			// pull-to-refresh animation always stops.
			parkList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * 幼儿园适配器
	 */
	class ParkItemAdpater extends SimpleBaseAdapter<Park> {
		/**
		 * Icon size comes from the R.drawable.icon bitmap. One LayoutParams (vertically centred,
		 * left aligned, 20 px margin) is shared by every row's icon.
		 */
		int width;
		int height;
		RelativeLayout.LayoutParams p;

		protected ParkItemAdpater(Context c, List<Park> datas) {
			super(c, datas);
			int[] widthAndHeight = Util.getBitMapWidthAndHeight(R.drawable.icon);
			width = widthAndHeight[0];
			height = widthAndHeight[1];
			p = new RelativeLayout.LayoutParams(width, height);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			p.leftMargin = 20;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reads the activity's parks rather than the list given to the constructor.
			// addParkItem passes that same list, so the two agree.
			Park park = parks.get(position);
			Holder holder;
			// Recycled rows reuse the views cached in the Holder tag; new rows are inflated with
			// the default picture.
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(c).inflate(
						R.layout.park_item, null);
				convertView.setBackgroundDrawable(SoyoSelector
						.getStatusDrawables(R.drawable.list,
								R.drawable.list_1));
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon.setImageBitmap(Util
						.getBitmap(R.drawable.default_pic));
				holder.icon.setLayoutParams(p);
				holder.parkName = (TextView) convertView
						.findViewById(R.id.parkname);
				holder.Right = (ImageView) convertView
						.findViewById(R.id.right);
				convertView.setTag(holder);
			}
			if (JStringUtils.isNotEmpty(park.getIcon())) {
				// The icon is fetched asynchronously into this row's ImageView at the bitmap's
				// width and height.
				new LoadImageThread(holder.icon, park.getIcon(), width,
						height).execute();
			}
			if (JStringUtils.isNotEmpty(park.getName())) {
				holder.parkName.setText(park.getName());
			}
			park.setEnable(true);
			// A row is highlighted only when the park's id equals the login user's school id, the
			// same test ParkItemClick applies before logging in.
			if (park.isEnable()&&park.getId()==user
					.getSchoolid()) {
				holder.parkName.setTextColor(getResources().getColor(
						R.color.parkenable));
				holder.Right.setImageBitmap(Util
						.getBitmap(R.drawable.list_right_1));
			} else {
				holder.parkName.setTextColor(getResources().getColor(
						R.color.parkunenable));
				holder.Right.setImageBitmap(Util
						.getBitmap(R.drawable.list_right));
			}
			// A new listener on each bind ties the click to the park now shown in a recycled row.
			convertView.setOnClickListener(new ParkItemClick(c, park));
			return convertView;
		}
	}

	/**
	 * 前往班级界面
	 */
	class ParkItemClick implements View.OnClickListener {
		Park park;
		Context context;
		/**
		 * The login user is read when the listener is created and supplies the school id and the
		 * server credentials.
		 */
		final User user=Util.getLoginUser();

		public ParkItemClick(Context context, Park park) {
			this.park = park;
			this.context = context;
		}

		@Override
		public void onClick(View v) {
			if (park.isEnable()&&park.getId()==user.getSchoolid()) {
				// Serialized before the thread starts and passed back in the success message as
				// the "park" extra.
				final String parkString = JSON.toJSONString(park);
				showWaitDialog("加载中...");
				// The JNI calls block, so they run on a plain thread, and every outcome is
				// reported through handler messages.
				Thread t = new Thread() {
					public void run() {
						try {
							HMJniInterface jni = SoyoApplication.getJni();
							HMDefines.LoginServerInfo info = new HMDefines.LoginServerInfo();
							info.ip = "www.seebaobei.com";
							info.port = 80;
							info.user = user.getSbbuser();
							info.password = user.getSbbpwd();
							info.model = Build.MODEL;
							info.version = Build.VERSION.RELEASE;
							// A fresh builder for each attempt. connectServer writes its error
							// text into it, and the EVENT_LOGIN_FAIL case shows that text.
							error = new StringBuilder();
							int serverId = jni.connectServer(info, error);
							// -1 from connectServer means the connection failed.
							if (serverId != -1){
								// Stored before the later steps so the failure handler can
								// disconnect this id.
								SoyoApplication.serverId = serverId;
								if (jni.getDeviceList(serverId) != 0){
									jni.disconnectServer(serverId);
									handler.sendEmptyMessage(EVENT_LOGIN_FAIL);
									return;
								}
								HMDefines.UserInfo userInfo = jni
										.getUserInfo(serverId);
								if (userInfo == null){
									jni.disconnectServer(serverId);
									handler.sendEmptyMessage(EVENT_LOGIN_FAIL);
									return;
								}
								
								// Transfer info is requested only when the user info enables the
								// transfer service. A failure here returns without disconnecting,
								// leaving that to the EVENT_LOGIN_FAIL handler.
								if (userInfo.useTransferService != 0
										&& jni.getTransferInfo(SoyoApplication.serverId) != 0) {
									handler.sendEmptyMessage(EVENT_LOGIN_FAIL);
									return;
								}
								// The device tree id is kept in SoyoApplication next to serverId.
								SoyoApplication.treeId = jni
										.getTree(serverId);
								Message m = new Message();
								m.what = EVENT_LOGIN_SUCCESS;
								m.obj = parkString;
								handler.sendMessage(m);
							}else{
								handler.sendEmptyMessage(EVENT_LOGIN_FAIL);
							}
						} catch (Exception e) {
							// Any exception from the JNI calls is reported as an ordinary login
							// failure.
							handler.sendEmptyMessage(EVENT_LOGIN_FAIL);
						}

					}
				};
				t.start();
			} else {
				Util.showToast(getString(R.string.parkNoRight));
			}
		}
	}

	/**
	 * Written by the login thread and read in handleMessage to show the reason for a failed login.
	 */
	StringBuilder error = new StringBuilder();

	/**
	 * Row views cached in each row's tag so recycled rows skip findViewById.
	 */
	class Holder {
		ImageView icon;
		TextView parkName;
		ImageView Right;
	}

	private void showWaitDialog(String str) {
		loginProcessDialog = ProgressDialog.show(ActualAreaActivity.this, null, str);
		// Back can dismiss the dialog, but the login thread keeps running and its message still
		// arrives.
		loginProcessDialog.setCancelable(true);
	}

	private void closeWaitDoalog() {
		// The null and isShowing checks make a second close harmless, and clearing the field lets
		// the next showWaitDialog start fresh.
		if (loginProcessDialog != null && loginProcessDialog.isShowing()) {
			loginProcessDialog.dismiss();
			loginProcessDialog = null;
		}
	}
}
