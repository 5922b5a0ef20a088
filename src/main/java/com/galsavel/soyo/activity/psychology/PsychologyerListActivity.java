/*
 * Shows a paged list of counsellors under a flash banner and opens PsychologyerActivity for a
 * tapped row. LoadPsychologyer fetches one page off the UI thread and sends its parsed rows to
 * handleMessage as message code 1. Other codes report errors. handleMessage merges the rows into
 * psychologyers by id and rebuilds the adapter. Scrolling to the bottom raises page and loads
 * again, and a pull or the share button reloads the current page. The fields page, total and
 * psychologyers are shared by the scroll listener, the task and the handler.
 */
package com.galsavel.soyo.activity.psychology;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.Psychologyer;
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
 * 心理咨询列表
 */

public class PsychologyerListActivity extends BaseActivity implements
		Handler.Callback, PullToRefreshBase.OnRefreshListener<ListView> {

	private PullToRefreshListView pullToRefreshListView;
	private String queryUrl;
	public Handler handler;
	private List<Psychologyer> psychologyers;
	/**
	 * The page number is 1-based. A pull refresh re-requests the current page, because page is
	 * never reset here; a failed load of a later page steps it back.
	 */
	private int page = 1;
	/**
	 * Rows per page, sent as "numPerPage".
	 */
	private int pageNumber;
	/**
	 * The server's total row count, written by the background task. The scroll listener compares
	 * it with the list size to decide whether more pages remain.
	 */
	private int total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		addView(R.layout.activity_actualarea, R.string.psychology);
		queryUrl = Util.getUrl(R.string.url_psychology_findByPage);
		pageNumber = Util.getPageNumber();
		LinearLayout functionLayout = (LinearLayout) findViewById(R.id.flashLayout);
		functionLayout.addView(new FlashUtil().getFlashView(5));
		findViewById(R.id.queryLayout).setVisibility(View.GONE);
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.parkList);
		pullToRefreshListView.setOnRefreshListener(this);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		p.topMargin = 5;
		pullToRefreshListView.setLayoutParams(p);
		pullToRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
					// Load the next page when scrolled to the bottom, more data remains and no load
					// runs (the loading indicator shows while one does)
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Example: with total 25 and 10 rows per page, after two pages the list
						// holds 20 < 25, so an idle stop on the last row asks for page 3. After
						// that the size is 25 and no further page is requested.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view
										.getCount() - 1
								&& total > psychologyers.size()
								&& gifView.getVisibility() != View.VISIBLE) {
							// If this page fails, handleMessage steps page back, for example from
							// 3 to 2, so the next bottom stop asks for page 3 again.
							page = page + 1;
							onRefresh(pullToRefreshListView);
						}
					}

					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		// The list must exist before the first load, because handleMessage and the scroll listener
		// read it.
		psychologyers = new ArrayList<Psychologyer>();
		handler = new Handler(this);
		onRefresh(pullToRefreshListView);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadPsychologyer().execute();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A failed load leaves its page to be asked for again.
		if (msg.what != 1 && page > 1) page--;
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// The rows the task parsed are merged here, on the main thread, with the list the
			// adapter shows.
			if (msg.obj != null) {
				for (Psychologyer p : (List<Psychologyer>) msg.obj) {
					if (!replaceExist(p)) psychologyers.add(p);
				}
			}
			setAdpater();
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
		moreLayout.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * Every successful load installs a new adapter over the same accumulated list, keeping the row
	 * that was first in view where the user left it.
	 */
	private void setAdpater() {
		ListView listView = pullToRefreshListView.getRefreshableView();
		int first = listView.getFirstVisiblePosition();
		listView.setAdapter(null);
		listView.setAdapter(new PsychologyAdpater(this, psychologyers));
		// Position 0 needs no restore, since a new adapter starts at the top.
		if (first > 0) listView.setSelection(first);
	}
	
	/**
	 * Replaces, at the same index, the first row whose id matches p and returns true. It returns
	 * false when none matches, and the caller then appends. The break matters because the remove
	 * and add change the list's structure, and the loop's iterator would fail on its next step.
	 */
	public boolean replaceExist(Psychologyer p) {
		boolean replace = false;
		for(Psychologyer psychologyer : psychologyers) {
			if(psychologyer.getId()==p.getId()) {
				int index = psychologyers.indexOf(psychologyer);
				psychologyers.remove(index);
				psychologyers.add(index, p);
				replace = true;
				break;
			}
		}
		return replace;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			onRefresh(pullToRefreshListView);
			break;
		default:
			break;
		}
	}

	/**
	 * Sends pageNum and numPerPage to the server. A nonzero status with data is parsed as
	 * PageData, and a null PageData sends code 4. Status 0 or empty data sends 3, no response
	 * sends 2, and no network sends 0. The list stays null when the page's result is empty;
	 * handleMessage then skips the merge.
	 */
	class LoadPsychologyer extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pageNum", String.valueOf(page));
				param.put("numPerPage", String.valueOf(pageNumber));
				ResultVo resultVo = Util.getRemoteInfo(queryUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo
									.getDataStr())) {
						PageData pageData = JSON.parseObject(
								resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							total = pageData.getTotalCount();
							List<Psychologyer> list = null;
							if (JStringUtils
									.isNotEmpty(pageData
											.getResult())) {
								list = JSON.parseArray(pageData
										.getResult(), Psychologyer.class);
							}
							// Code 1 is sent even for an empty page, so the adapter is rebuilt
							// anyway. It carries the parsed rows to the main thread.
							handler.obtainMessage(1, list).sendToTarget();
						} else {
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

		@Override
		protected void onPostExecute(Void result) {
			// Ends the pull animation whatever code was sent.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	class PsychologyAdpater extends SimpleBaseAdapter<Psychologyer> {
		
		/**
		 * Every row's image shares this single LayoutParams, sized to the psychology_image
		 * drawable.
		 */
		private int[] wh = Util.getBitMapWidthAndHeight(R.drawable.psychology_image);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wh[0], wh[1]);

		protected PsychologyAdpater(Context c, List<Psychologyer> datas) {
			super(c, datas);
			// Margin and centering are set once on the shared params, so each row gets them as
			// well.
			p.leftMargin = 5;
			p.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final Psychologyer psychologyer = datas.get(position);
			Holder holder;
			// Recycled rows keep their Holder in the view tag, which avoids repeating the lookups
			// below.
			if(view!=null) {
				holder = (Holder)view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.psychology_item,null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				holder.psyImage = (ImageView)view.findViewById(R.id.psyImage);
				holder.psyImage.setLayoutParams(p);
				holder.psyImage.setImageBitmap(Util.getBitmap(R.drawable.default_pic));
				holder.psyName = (TextView)view.findViewById(R.id.psyName);
				holder.psyResource = (TextView)view.findViewById(R.id.psyResource);
				holder.psyExport = (TextView)view.findViewById(R.id.psyExport);
				holder.right = (ImageView) view.findViewById(R.id.right);
				holder.right.setImageDrawable(SoyoSelector
						.getStatusDrawables(R.drawable.list_right,
								R.drawable.list_right_1));
				view.setTag(holder);
			}
			if(JStringUtils.isNotEmpty(psychologyer.getHeadImage())) {
				// Starts an image load each time the row is bound, sized to the same width and
				// height as the placeholder.
				new LoadImageThread(holder.psyImage, psychologyer.getHeadImage(), wh[0], wh[1]).execute();
			}
			if(JStringUtils.isNotEmpty(psychologyer.getName()))holder.psyName.setText("咨询师 : "+psychologyer.getName());
			if(JStringUtils.isNotEmpty(psychologyer.getResource()))holder.psyResource.setText("来源  : "+psychologyer.getResource());
			if(JStringUtils.isNotEmpty(psychologyer.getExpert()))holder.psyExport.setText("擅长领域  : "+psychologyer.getExpert());
			// Runs on every bind, so each reused row is sized again for its current text.
			new UpdateLineThread(view).execute(holder);
			// Set on each bind so the listener captures this position's counsellor, not the one a
			// recycled view showed before.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(PsychologyerListActivity.this.currentActivity, PsychologyerActivity.class);
					intent.putExtra("psychologyer", JSON.toJSONString(psychologyer));
					PsychologyerListActivity.this.startActivity(intent);
				}
			});
			return view;
		}

	}
	
	// Sizes the list row to the taller of the image and the text block once laid out
	class UpdateLineThread extends AsyncTask<Holder, Holder, Holder> {
		
		View v;

		public UpdateLineThread(View v) {
			super();
			this.v = v;
		}

		/**
		 * Only hands the holder back; the task exists so that onPostExecute runs later on the UI
		 * thread, by which time the row's views may have been measured.
		 */
		@Override
		protected Holder doInBackground(Holder... params) {
			return params[0];
		}

		@Override
		protected void onPostExecute(Holder result) {
			// Example: an image 80 high and texts of 20, 20 and 30 (70 in all) give a row 80 + 10
			// = 90 high.
			int h1 = result.psyImage.getHeight();
			int h2 = result.psyName.getHeight()+result.psyResource.getHeight()+result.psyExport.getHeight();
			if(h1>h2) h2=h1;
			AbsListView.LayoutParams p = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,h2+10);
			v.setLayoutParams(p);
		}
  	}
	
	/**
	 * Caches one row's views in its tag so that getView can refill a recycled row directly.
	 */
	class Holder {
		ImageView psyImage, right;
		TextView psyName,psyResource,psyExport;
	}

}
