/*
 * Lists events in one of three modes chosen by intent extras: all, recommend or mine. Each
 * onRefresh shows the loading views and starts LoadActivityThread, which picks the URL by mode and
 * posts the parsed rows to handleMessage. handleMessage merges the rows into activitList (all) or
 * replaces its content (other modes), then initAdpater sets or refreshes the adapter. Only the all
 * mode pages: a scroll listener, the worker and the handler share page and total to request,
 * record and roll back pages. Tapping a row opens EventInfoActivity with that event as JSON.
 */
package com.galsavel.soyo.activity.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.ActivityInfo;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class EventListActivity extends BaseActivity implements Handler.Callback,PullToRefreshBase.OnRefreshListener<ListView> {

	private Handler handler;
	private String queryUrl;
	private String recommendUrl;
	private String mineUrl;
	private PullToRefreshListView pullToRefreshListView;
	/**
	 * The adapter holds this list by reference, so it is filled in place on the main thread and
	 * never reassigned after onCreate.
	 */
	private List<ActivityInfo> activitList;
	private Bundle b;
	/**
	 * The 1-based page of the all mode. The scroll listener raises it before a load, and a failed
	 * load lowers it again.
	 */
	private int page = 1;
	/**
	 * The server's total count from the last page, written by the worker thread and read by the
	 * scroll listener.
	 */
	private int total;
	private int pageNumber;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.currentActivity=this;
		putActivity();
		pageNumber = Util.getPageNumber();
		queryUrl=Util.getUrl(R.string.url_event_query);
		mineUrl=Util.getUrl(R.string.url_part_mypart);
		recommendUrl=Util.getUrl(R.string.url_part_recommend);
		pullToRefreshListView = new PullToRefreshListView(this);
		pullToRefreshListView.setOnRefreshListener(this);
		b = getIntent().getExtras();
		// The modes are checked in the order recommend, mine, all, and only all gets scroll
		// paging.
		if (b.getBoolean("recommend")) {
			addView(pullToRefreshListView, getString(R.string.event_recomment));
		}else if (b.getBoolean("mine")) {
			addView(pullToRefreshListView, getString(R.string.my_event));
		}else if (b.getBoolean("all")) {
			addView(pullToRefreshListView,getString(R.string.event));
			pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// load the next page when scrolling stops at the last item and more remain
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE&& view.getLastVisiblePosition() == view.getCount() - 1) {
						// Another page is requested only while fewer items are loaded than the
						// server total and no load is running (its loading view shows). For
						// example, with a total of 25 and 10 per page, 20 loaded items trigger
						// page 3, and at 25 loading stops.
						if (total > activitList.size() && gifView.getVisibility() != View.VISIBLE) {
							page++;
							onRefresh(pullToRefreshListView);
						}
					}

				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {

				}
			});
		}
		
		// The list and handler must exist before the first onRefresh, which the worker and
		// handleMessage depend on.
		activitList = new ArrayList<ActivityInfo>();
		handler= new Handler(this);
		onRefresh(pullToRefreshListView);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 2:
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 1:
			// The worker's rows: "all" merges its page into the list the adapter shows, skipping
			// ids already loaded; the other modes replace the list's content.
			List<ActivityInfo> list = (List<ActivityInfo>) msg.obj;
			if (b.getBoolean("all")) {
				if (list!=null&&!list.isEmpty()) {
					for (ActivityInfo e : list) {
						if (!exist(e)) {
							activitList.add(e);
						}
					}
				}
			}else {
				activitList.clear();
				activitList.addAll(list);
			}
			initAdpater();
			break;
		case 3:
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:
			Util.showToast(getString(R.string.parse_error));
			break;
		}
		// A failed load gives its page back, so the next scroll asks for it again.
		if (msg.what != 1 && page > 1) {
			page--;
		}
		// Every outcome undoes what onRefresh showed, and hiding gifView lets the scroll listener
		// request the next page.
		gifView.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		return false;
	}
	
	/**
	 * The first call sets the adapter. The pull-to-refresh list wraps it in a
	 * HeaderViewListAdapter, so later calls unwrap it and notify the change.
	 */
	private void initAdpater() {
		ListView list = pullToRefreshListView.getRefreshableView();
		if (list.getAdapter() != null) {

			HeaderViewListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter());
			BaseAdapter a = (BaseAdapter) adapter.getWrappedAdapter();
			a.notifyDataSetChanged();
		} else {
			list.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			list.setDividerHeight(5);
			list.setCacheColorHint(getResources().getColor(R.color.transparent));
			list.setAdapter(new ActivityAdpater(this, activitList));
		}
		if (b.getBoolean("all")) {
			// Jumps to the first row of the newest page: page 3 with 10 per page selects position
			// 20.
			list.setSelection((page-1) * pageNumber);
		}
	}
	
	class ActivityAdpater extends SimpleBaseAdapter<ActivityInfo>{

		/**
		 * Every row image takes the flash drawable's height, and the same width is passed as the
		 * target size for loading.
		 */
		int[] wh= Util.getBitMapWidthAndHeight(R.drawable.flash);
		FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, wh[1]);

		protected ActivityAdpater(Context c, List<ActivityInfo> datas) {
			super(c, datas);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActivityInfo info = datas.get(position);
			Holder holder = null;
			View view = convertView;
			if (view != null) {
				holder = (Holder) view.getTag();
			}else {
				holder= new Holder();
				holder.id = info.getId();
				view = LayoutInflater.from(c).inflate(R.layout.activity_list_item, null);
				holder.image = (ImageView) view.findViewById(R.id.activityImage);
				holder.overdImage =(ImageView) view.findViewById(R.id.overdImage);
				holder.image.setLayoutParams(imageParams);
				holder.info = (TextView) view.findViewById(R.id.activityInfo);
				view.setTag(holder);
			}
			if (JStringUtils.isNotEmpty(info.getTitle())) {
				holder.info.setText(info.getTitle());
			}
			long m = new Date().getTime();
			// The ended marker shows when the end time is not after now.
			if (info.getEndTime()>m) {
				holder.overdImage.setVisibility(View.INVISIBLE);
			}else{
				holder.overdImage.setVisibility(View.VISIBLE);
			}
			// Set on every bind, so a recycled row does not keep the former event's picture.
			holder.image.setImageBitmap(Util.getBitmap(R.drawable.default_pic));
			// The tag records the picture URL this row is now bound to.
			holder.image.setTag(info.getSliderPic());
			// Skips both an empty value and the literal text "null".
			if (JStringUtils.isNotEmpty(info.getSliderPic())&&!"null".equals(info.getSliderPic())) {
				new LoadImageThread(holder.image, info.getSliderPic(),wh[0],wh[1]).execute();
			}
			holder.image=(ImageView) view.findViewById(R.id.activityImage);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The current intent keeps this activity's mode flag, so EventInfoActivity can
					// pick its title from it.
					Intent intent = getIntent();
					intent.putExtra("activityInfo", JSON.toJSONString(info));
					intent.setClass(currentActivity, EventInfoActivity.class);
					startActivity(intent);
				}
			});
			return view;
		}
	}
	
	class Holder{
		ImageView image;
		TextView info;
		Integer id;
		ImageView overdImage;
	}
	/**
	 * Builds the request for the current mode off the main thread and hands the parsed rows to the
	 * handler as message 1.
	 */
	class LoadActivityThread extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> map = new HashMap<String, String>();
				ResultVo vo=null;
				if (b.getBoolean("all")) {
					// The all mode sends the page and page size, the recommend mode sends no
					// parameters, and the mine mode sends the logged-in user's id.
					map.put("pageNum", String.valueOf(page));
					map.put("numPerPage", String.valueOf(pageNumber));
					vo = Util.getRemoteInfo(queryUrl, map);
				}else if (b.getBoolean("recommend")) {
					vo = Util.getRemoteInfo(recommendUrl, map);
				}else if (b.getBoolean("mine")) {
					// The mine mode requires a logged-in user.
					User u= Util.getLoginUser();
					map.put("mId", String.valueOf(u.getId()));
					vo= Util.getRemoteInfo(mineUrl, map);
				}
				if (vo != null) {
					// As in the detail screen, a non-zero status with non-empty data counts as
					// success.
					if (vo.getStatus()!=0&&JStringUtils.isNotEmpty(vo.getDataStr())) {
						if (b.getBoolean("all")) {
							PageData pageData= JSON.parseObject(vo.getDataStr(), PageData .class);
							if (pageData!=null) {
								// The page goes to the main thread, which merges it into the
								// list the adapter reads.
								total = pageData.getTotalCount();
								List<ActivityInfo> list = null;
								if (JStringUtils.isNotEmpty(pageData.getResult())) {
									list = JSON.parseArray(pageData.getResult(), ActivityInfo.class);
								}
								// The list is null when the page's result is empty, and the all
								// branch of handleMessage then adds nothing.
								handler.obtainMessage(1, list).sendToTarget();
							}else {
								handler.sendEmptyMessage(4);
							}
						}else if (b.getBoolean("mine")) {
							// These modes hand over the whole list, which replaces the shown one.
							handler.obtainMessage(1, JSON.parseArray(vo.getDataStr(), ActivityInfo.class)).sendToTarget();
						}else if (b.getBoolean("recommend")) {
							handler.obtainMessage(1, JSON.parseArray(vo.getDataStr(), ActivityInfo.class)).sendToTarget();
						}
					}else {
						handler.sendEmptyMessage(3);
					}
				}else {
					handler.sendEmptyMessage(2);
				}
			}else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Ends the pull animation after each load, whichever message was sent.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A visible gifView marks a load in progress, and the scroll listener checks it to avoid
		// starting a second one.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadActivityThread().execute();
	}
	
	/**
	 * A linear scan by id, used to drop duplicates when pages overlap, so merging a page of n rows
	 * costs n scans of the list.
	 */
	public boolean exist(ActivityInfo info){
		boolean b =false;
		for (ActivityInfo e : activitList) {
			if (e.getId() == info.getId()) {
				b=true;
				break;
			}
		}
		return b;
	}
}
