/*
 * Shows one of three server-backed lists (notices, FAQs or the user's events), chosen once from
 * the "type" extra of the launching intent. onRefresh starts the AsyncTask for that type, which
 * fetches and parses on a background thread and posts a Message to the activity's Handler.
 * handleMessage then merges the rows into the matching list by id, installs a fresh adapter and
 * hides the loading views. The shared page and total fields drive paging: stopping the scroll at
 * the last row raises page and calls onRefresh again. Tapping a row opens a detail screen with the
 * item serialized as JSON in the intent.
 */
package com.galsavel.soyo.activity.notice;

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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.event.EventInfoActivity;
import com.galsavel.soyo.domain.ActivityInfo;
import com.galsavel.soyo.domain.Notice;
import com.galsavel.soyo.domain.SystemFaq;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NoticeListActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, Handler.Callback {
	/**
	 * Rows for each mode build up across loads and are never cleared here; each adapter wraps one
	 * of these list objects directly.
	 */
	private List<ActivityInfo> events;
	// Notice
	private List<Notice> notices;
	// SystemFaq
	private List<SystemFaq> faqs;
	private PullToRefreshListView pullToRefreshListView;
	// Handler
	private Handler handler;
	private User user;
	private String noticeListUrl;
	private String faqListUrl;
	private String eventListUrl;
	/**
	 * Page size sent as numPerPage, read once from Util in onCreate.
	 */
	private int pageNumber;
	/**
	 * Highest notice id seen by this instance, starting at 0; each rise is written to private
	 * preferences under the key "maxNoticId".
	 */
	private int maxNoticeId;
	/**
	 * One of the layout ids noticeLayout, faqLayout or eventLayout; it selects the title, the
	 * loader and the list checked for paging.
	 */
	private int type;
	/** 当前翻页 **/
	private int page = 1;
	/** 分页总条数 **/
	private int total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		pullToRefreshListView = new PullToRefreshListView(this);
		user = Util.getLoginUser();
		// The launching intent must carry extras; a missing "type" key gives 0, which matches none
		// of the three ids, so no title view is added and onRefresh starts no loader.
		type = getIntent().getExtras().getInt("type");
		if (type == R.id.noticeLayout) {
			addView(pullToRefreshListView, getString(R.string.public_msg));
		}
		if (type == R.id.faqLayout) {
			addView(pullToRefreshListView, getString(R.string.faq));
		}
		if (type == R.id.eventLayout) {
			addView(pullToRefreshListView, getString(R.string.my_event));
		}
		pullToRefreshListView.setOnRefreshListener(this);
		// Built on the main thread, so messages posted by the background tasks are handled there,
		// where the lists and views can be touched.
		handler = new Handler(this);
		noticeListUrl = Util.getUrl(R.string.url_notice_list);
		faqListUrl = Util.getUrl(R.string.url_faq_list);
		eventListUrl = Util.getUrl(R.string.url_part_mypart);
		pageNumber = Util.getPageNumber();
		notices = new ArrayList<Notice>();
		faqs = new ArrayList<SystemFaq>();
		events = new ArrayList<ActivityInfo>();
		pullToRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Paging only happens when scrolling stops with the last row visible, no
						// load is running and the server's total is larger than what is already
						// loaded.
						switch (scrollState) {
						case SCROLL_STATE_IDLE:
							// load the next page once the list is scrolled to the end
							if (view.getLastVisiblePosition() == view
									.getCount() - 1 && gifView.getVisibility() != View.VISIBLE) {
								if (type == R.id.noticeLayout) {
									if (total > notices.size()) {
										page += 1;
										onRefresh(pullToRefreshListView);
									}
								} else if (type == R.id.faqLayout) {
									if (total > faqs.size()) {
										page += 1;
										onRefresh(pullToRefreshListView);
									}
								} else if (type == R.id.eventLayout) {
									if (total > events.size()) {
										page += 1;
										onRefresh(pullToRefreshListView);
									}
								}
							}
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
					}
				});
		// The first load uses page 1 and must follow the list setup, because handleMessage merges
		// into those lists.
		onRefresh(pullToRefreshListView);

	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// handleMessage reverses these three visibility changes after every message, whether it
		// reports success or an error.
		btnShare.setVisibility(View.GONE);
		moreLayout.setVisibility(View.VISIBLE);
		gifView.setVisibility(View.VISIBLE);
		if (type == R.id.noticeLayout) {
			new LoadNoticeThread().execute();
		} else if (type == R.id.faqLayout) {
			new LoadFaqThread().execute();

		} else if (type == R.id.eventLayout) {
			new LoadEventThread().execute();
		}

	}

	/**
	 * Linear search by id. On a match it swaps the stored entry for the newer copy at the same
	 * index and returns true, so the caller does not append it. Only the first matching entry is
	 * replaced.
	 */
	public boolean existEvent(ActivityInfo n) {
		for (ActivityInfo event : events) {
			if (n.getId() == event.getId()) {
				int index = events.indexOf(event);
				events.remove(index);
				events.add(index, n);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same in-place replacement by id as existEvent, for FAQ entries.
	 */
	public boolean existFaq(SystemFaq n) {
		for (SystemFaq faq : faqs) {
			if (n.getId() == faq.getId()) {
				int index = faqs.indexOf(faq);
				faqs.remove(index);
				faqs.add(index, n);
				return true;
			}
		}
		return false;
	}

	/**
	 * Same in-place replacement by id as existEvent, for notices.
	 */
	public boolean exist(Notice n) {
		for (Notice notice : notices) {
			if (n.getId() == notice.getId()) {
				int index = notices.indexOf(notice);
				notices.remove(index);
				notices.add(index, n);
				return true;
			}
		}
		return false;
	}

	/**
	 * Codes: 0 no network, 2 no response, 3 zero status or empty data, 4 page data failed to
	 * parse; 1, 5 and 6 carry parsed notices, FAQs and events. Returning false also lets the
	 * Handler's own handleMessage run.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// A null obj means the page held no rows; the adapter is still rebuilt.
			if (msg.obj != null) {
				for (Notice n : (List<Notice>) msg.obj) {
					if (!exist(n)) {
						notices.add(n);
					}
				}
			}
			setAdpater(R.id.noticeLayout);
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
		case 5:
			if (msg.obj != null) {
				for (SystemFaq n : (List<SystemFaq>) msg.obj) {
					if (!existFaq(n)) {
						faqs.add(n);
					}
				}
			}
			setAdpater(R.id.faqLayout);
			break;
		case 6:
			if (msg.obj != null) {
				for (ActivityInfo n : (List<ActivityInfo>) msg.obj) {
					if (!existEvent(n)) {
						events.add(n);
					}
				}
			}
			// Passes emailLayout rather than the type field; setAdpater maps that id to the events
			// adapter.
			setAdpater(R.id.emailLayout);
			break;
		}
		btnShare.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		return false;
	}

	/**
	 * A new adapter is set on every successful load; it wraps the same list object that
	 * handleMessage merges each load's rows into.
	 */
	private void setAdpater(int type) {
		// The transparent divider with zero height is applied again on each call.
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
		listView.setDividerHeight(0);
		if (type == R.id.noticeLayout) {
			listView.setAdapter(new NoticeItemApdate(this, notices));
		} else if (type == R.id.faqLayout) {
			listView.setAdapter(new FaqItemApdate(this, faqs));
		} else if (type == R.id.emailLayout) {
			listView.setAdapter(new EventItemApdate(this, events));
		}
	}

	/**
	 * Reads page, pageNumber and the user's level from the outer fields on the background thread,
	 * then posts exactly one message per run.
	 */
	class LoadNoticeThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pageNum", page + "");
				param.put("level", user.getLevels() + "");
				param.put("numPerPage", pageNumber + "");
				ResultVo resultVo = Util.getRemoteInfo(noticeListUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						PageData pageData = JSON.parseObject(
								resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							// Written from the background thread and read by the scroll listener
							// on the main thread.
							total = pageData.getTotalCount();
							List<Notice> list = null;
							if (JStringUtils.isNotEmpty(pageData
									.getResult())) {
								list = JSON.parseArray(
										pageData.getResult(), Notice.class);
								if (list != null && !list.isEmpty()) {
									for (Notice n : list) {
										// Each id above the running maximum triggers its own
										// commit. Example: ids 3, 7, 5 starting from 0 commit at 3
										// and at 7, leaving 7 stored.
										if (n.getId() > maxNoticeId) {
											maxNoticeId = n.getId();
											getSharedPreferences(
													NoticeListActivity.class
															.getName(),
													Context.MODE_PRIVATE)
													.edit()
													.putInt("maxNoticId",
															maxNoticeId)
													.commit();
										}
									}
								}
							}
							// The rows are merged on the main thread, in handleMessage.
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

		/**
		 * Runs on the main thread after doInBackground and ends the pull-to-refresh animation
		 * whatever the outcome.
		 */
		@Override
		protected void onPostExecute(Void result) {
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Same flow as the notice loader, but without the level parameter or the stored maximum id.
	 */
	class LoadFaqThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("pageNum", page + "");
				param.put("numPerPage", pageNumber + "");
				ResultVo resultVo = Util.getRemoteInfo(faqListUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						PageData pageData = JSON.parseObject(
								resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							// Shares the same total field as the notice loader, because only one
							// mode is active per activity.
							NoticeListActivity.this.total = pageData
									.getTotalCount();
							List<SystemFaq> list = null;
							if (JStringUtils.isNotEmpty(pageData
									.getResult())) {
								list = JSON.parseArray(
										pageData.getResult(),
										SystemFaq.class);
							}
							handler.obtainMessage(5, list).sendToTarget();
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
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Not paged: it sends only the member id and parses the data as a plain array without
	 * PageData, so it never posts code 4 and never writes total.
	 */
	class LoadEventThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// Reads the logged-in user again instead of using the field set in onCreate.
				User user = Util.getLoginUser();
				param.put("mId", user.getId() + "");
				ResultVo resultVo = Util.getRemoteInfo(eventListUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						List<ActivityInfo> list = JSON.parseArray(
								resultVo.getDataStr(), ActivityInfo.class);
						handler.obtainMessage(6, list).sendToTarget();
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
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	/**
	 * Shared by all three adapters, which inflate the same row layout and fill only its one
	 * TextView.
	 */
	class Holder {
		TextView noticeTitle;
	}

	/**
	 * The share button reloads the current page instead of going back to page 1.
	 */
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
	 * Row height is the second element of the list drawable's size, taken once per adapter
	 * instance, so once per setAdpater call.
	 */
	class NoticeItemApdate extends SimpleBaseAdapter<Notice> {
		int height = Util.getBitMapWidthAndHeight(R.drawable.list)[1];

		protected NoticeItemApdate(Context c, List<Notice> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Notice notice = datas.get(position);
			View view = convertView;
			Holder holder;
			// A recycled row already holds its Holder in the tag; only new rows are inflated and
			// styled.
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.notic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, height));
				holder.noticeTitle = (TextView) view.findViewById(R.id.name);
				holder.noticeTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getBitmapDrawable(R.drawable.list_right_1), null);
				holder.noticeTitle.setCompoundDrawablePadding(5);
				view.setTag(holder);
			}
			holder.noticeTitle.setText(notice.getTitle());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Reuses the intent that started this activity, so its extras, "type"
					// included, go to the detail screen along with the new key.
					Intent intent = getIntent();
					intent.setClass(c, NoticeInfoActivity.class);
					intent.putExtra("notice", JSON.toJSONString(notice));
					startActivity(intent);
				}
			});
			return view;
		}
	}

	/**
	 * Same row handling as the notice adapter, showing the question and passing the item under
	 * "faq".
	 */
	class FaqItemApdate extends SimpleBaseAdapter<SystemFaq> {
		int height = Util.getBitMapWidthAndHeight(R.drawable.list)[1];

		protected FaqItemApdate(Context c, List<SystemFaq> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SystemFaq faq = datas.get(position);
			View view = convertView;
			Holder holder;
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.notic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, height));
				holder.noticeTitle = (TextView) view.findViewById(R.id.name);
				holder.noticeTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getBitmapDrawable(R.drawable.list_right_1), null);
				holder.noticeTitle.setCompoundDrawablePadding(5);
				view.setTag(holder);
			}
			holder.noticeTitle.setText(faq.getQuestion());
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = getIntent();
					intent.setClass(c, NoticeInfoActivity.class);
					intent.putExtra("faq", JSON.toJSONString(faq));
					startActivity(intent);
				}
			});
			return view;
		}
	}

	/**
	 * Same row handling, with a status prefix on the title and the item passed under
	 * "activityInfo" together with "mine" set to true.
	 */
	class EventItemApdate extends SimpleBaseAdapter<ActivityInfo> {
		int height = Util.getBitMapWidthAndHeight(R.drawable.list)[1];

		protected EventItemApdate(Context c, List<ActivityInfo> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ActivityInfo event = datas.get(position);
			View view = convertView;
			Holder holder;
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.notic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				view.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.FILL_PARENT, height));
				holder.noticeTitle = (TextView) view.findViewById(R.id.name);
				holder.noticeTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getBitmapDrawable(R.drawable.list_right_1), null);
				holder.noticeTitle.setCompoundDrawablePadding(5);
				view.setTag(holder);
			}
			// The null check comes before the comparison so a missing value is not unboxed; only 1
			// gets the first prefix, and null or any other value gets the second.
			if (event.getIsauth() != null && event.getIsauth() == 1) {
				holder.noticeTitle.setText("[通过]" + event.getTitle());
			} else {
				holder.noticeTitle.setText("[未通过]" + event.getTitle());
			}
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = getIntent();
					intent.putExtra("activityInfo", JSON.toJSONString(event));
					intent.putExtra("mine", true);
					// Uses the stored currentActivity as the context, where the other adapters use
					// the adapter's own context.
					intent.setClass(currentActivity, EventInfoActivity.class);
					startActivity(intent);
				}
			});
			return view;
		}
	}

}
