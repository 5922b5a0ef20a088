/*
 * Lists the logged-in user's card records of one noticeType, page by page, in a pull-to-refresh
 * list. LoadCardsThread asks the server for the page held in page, stores the reported total, and
 * sends the parsed records to handleMessage. That method merges them into cards by id and sets a
 * new adapter. Scrolling to the last row while total is above the number held raises page and
 * loads again, and a failed load lowers it back. Tapping a row opens CardsInfoActivity with that
 * record as JSON.
 */
package com.galsavel.soyo.activity.cards;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.CardRecords;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CardsListActivity extends BaseActivity implements
		OnRefreshListener<ListView>, Callback {

	private Handler handler;
	private PullToRefreshListView pullToRefreshListView;
	private String noticeType, cardsListUrl;
	private List<CardRecords> cards;
	/**
	 * page is the 1-based page to request, pageNumber the page size and total the count the server
	 * last reported; total starts at 0, so no scroll load happens before a first page arrives.
	 */
	private int page = 1, pageNumber, total;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		pullToRefreshListView = new PullToRefreshListView(this);
		// The launching intent must hold a noticeType extra; it is sent with every page request.
		noticeType = getIntent().getExtras().getString("noticeType");
		addView(pullToRefreshListView, getString(R.string.my_cards));
		pullToRefreshListView.setOnRefreshListener(this);
		handler = new Handler(this);
		cardsListUrl = Util.getUrl(R.string.url_cards_list);
		pageNumber = Util.getPageNumber();
		cards = new ArrayList<CardRecords>();
		pullToRefreshListView.getRefreshableView().setOnScrollListener(
				new OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Loads the next page once the list rests with its last row visible and
						// the server reports more records than are held. Example: if
						// Util.getPageNumber() gives 10 and total is 25, then after pages 1 and 2
						// cards holds 20, so stopping at the end asks for page 3; after that 25
						// are held and scrolling loads nothing more.
						if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() == view
										.getCount() - 1
								&& total > cards.size()
										) {
							page++;
							onRefresh(pullToRefreshListView);
						}
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

					}
				});
		// First load, page 1.
		onRefresh(pullToRefreshListView);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// A pull or the share button also lands here without resetting page, so it reloads the
		// last page asked for, for example page 3 after two scroll loads; records already held are
		// replaced by id, not doubled.
		btnShare.setVisibility(View.GONE);
		moreLayout.setVisibility(View.VISIBLE);
		gifView.setVisibility(View.VISIBLE);
		new LoadCardsThread().execute();
	}

	/**
	 * Puts n in place of the held record with the same id, at the same position, and returns true;
	 * returns false and leaves cards unchanged when no id matches. It returns right after the
	 * swap, so the loop never continues over the changed list.
	 */
	public boolean existCards(CardRecords n) {
		for (CardRecords record : cards) {
			if (n.getId() == record.getId()) {
				int index = cards.indexOf(record);
				cards.remove(index);
				cards.add(index, n);
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0, 2, 3 and 4 are failures: the page number that a scroll to the end raised goes
		// back, so the next scroll asks for that page again.
		if (msg.what != 1 && page > 1) {
			page--;
		}
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			if (msg.obj != null) {
				// Known ids overwrite their old entry in place and new ones go to the end, so the
				// order follows arrival; a null list, from a page with no results, only redraws.
				for (CardRecords n : (List<CardRecords>) msg.obj) {
					if (!existCards(n)) {
						cards.add(n);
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
			// Codes 5 and 6 only redraw; LoadCardsThread sends neither of them.
			setAdpater(R.id.faqLayout);
			break;
		case 6:
			setAdpater(R.id.emailLayout);
			break;
		}
		btnShare.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		return false;
	}

	/**
	 * The argument is ignored; each call sets a fresh adapter over the shared cards list, with no
	 * divider between rows.
	 */
	private void setAdpater(@SuppressWarnings("unused") int type) {
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.transparent)));
		listView.setDividerHeight(0);
		listView.setAdapter(new CardsCaItemApdate(this, cards));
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

	class CardsCaItemApdate extends SimpleBaseAdapter<CardRecords> {

		SimpleDateFormat sm;

		int height;

		protected CardsCaItemApdate(Context c, List<CardRecords> datas) {
			super(c, datas);
			// One formatter per adapter, used only from getView on the main thread.
			sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			// Row height is the second value that Util.getBitMapWidthAndHeight gives for the list
			// background drawable.
			height = Util.getBitMapWidthAndHeight(R.drawable.list)[1];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CardRecords record = datas.get(position);
			Holder holder;
			View view = convertView;
			// A recycled row brings its Holder back through the tag; only a new row is inflated
			// and styled with the normal and pressed backgrounds and the right-hand arrow icon.
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.notic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
						R.drawable.list, R.drawable.list_1));
				view.setLayoutParams(new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, height));
				holder.noticeTitle = (TextView) view.findViewById(R.id.name);
				holder.noticeTitle.setCompoundDrawablesWithIntrinsicBounds(
						null, null, Util
								.getBitmapDrawable(R.drawable.list_right_1),
						null);
				holder.noticeTitle.setCompoundDrawablePadding(5);
				view.setTag(holder);
			}

			Calendar calendar = Calendar.getInstance();
			// itime is read as epoch milliseconds and shown in the device's default time zone.
			calendar.setTimeInMillis(record.getItime());
			String time = sm.format(calendar.getTime());
			// The label prefix follows actype with the same three codes as CardsInfoActivity,
			// followed by the time.
			if (record.getActype() == 1) {
				holder.noticeTitle.setText("[入校通知]" + time);
			} else if (record.getActype() == 0) {
				holder.noticeTitle.setText("[离校通知]" + time);
			} else if (record.getActype() == 3) {
				holder.noticeTitle.setText("[校园通知/公告]" + time);
			}
			view.setOnClickListener(new View.OnClickListener() {

				@SuppressWarnings("static-access")
				@Override
				public void onClick(View v) {
					// Reuses this activity's own launch intent, so its extras, noticeType among
					// them, go along with the records JSON that CardsInfoActivity reads.
					Intent intent = getIntent();
					intent.putExtra("records", JSON.toJSONString(record));
					intent.setClass(currentActivity, CardsInfoActivity.class);
					startActivity(intent);
				}
			});
			return view;
		}
	}

	class Holder {
		TextView noticeTitle;
	}

	class LoadCardsThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// A logged-in user is required; its id is sent as mid.
				User user = Util.getLoginUser();
				param.put("mid", user.getId() + "");
				param.put("noticeType", noticeType);
				param.put("pageNum", page + "");
				param.put("numPerPage", pageNumber + "");
				ResultVo resultVo = Util.getRemoteInfo(cardsListUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						try {
							PageData pageData = JSON.parseObject(
									resultVo.getDataStr(), PageData.class);
							if (pageData != null) {
								// total is taken from every parsed page, even one without results,
								// and it drives the scroll check.
								total = pageData.getTotalCount();
								List<CardRecords> list = null;
								if (JStringUtils.isNotEmpty(pageData.getResult())) {
									list = JSON.parseArray(
											pageData.getResult(), CardRecords.class);
								}
								// Sent even when no records came back, so the list is still
								// redrawn; the records join the list in handleMessage.
								handler.obtainMessage(1, list).sendToTarget();
							} else {
								// A reply that parses to null counts as a parse error, code 4.
								handler.sendEmptyMessage(4);
							}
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

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground, so the pull indicator stops whatever
			// code was sent.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

}
