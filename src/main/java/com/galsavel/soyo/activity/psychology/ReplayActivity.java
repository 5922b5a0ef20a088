/*
 * Shows a paged list of questions and their replies for one counselor or, when the "mine" extra is
 * set, the logged-in user's own questions, which can be deleted with a long press. onCreate reads
 * the extras, builds the pull-to-refresh list and starts the first load. Each load runs
 * LoadReplyThread, which fetches and parses rows off the main thread and posts a numbered message
 * to handleMessage. handleMessage merges the rows into psyReplies through exist(), rebuilds the
 * adapter and hides the loading views. The page counter is shared: the scroll listener advances
 * it, codes 0, 2 and 3 step it back, and a successful delete resets it to 1.
 */
package com.galsavel.soyo.activity.psychology;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.PsyReply;
import com.galsavel.soyo.domain.Psychologyer;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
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
 * 回复列表
 */
public class ReplayActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, Handler.Callback {
	private PullToRefreshListView pullToRefreshListView;
	private List<PsyReply> psyReplies;
	/**
	 * pageNumber is the page size sent as numPerPage. total is the server's totalCount, written by
	 * the background task and read by the scroll listener; it stays 0 in the "mine" list, so that
	 * list never loads a further page.
	 */
	private int pageNumber, total;
	private String replayUrl;
	public String myQuestionUrl, deleteUrl;
	/**
	 * Intent extras holding the "psychologyer" JSON and the "mine" flag; the task and the adapter
	 * read the flag again on every use.
	 */
	private Bundle bundle;
	private Psychologyer psychologyer;
	private User user;// 我发表的列表
	private Handler handler;
	/**
	 * One-based page number, read by the task when it builds its request.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		pullToRefreshListView = new PullToRefreshListView(this);
		pullToRefreshListView.setOnRefreshListener(this);
		psyReplies = new ArrayList<PsyReply>();
		pageNumber = Util.getPageNumber();
		replayUrl = Util.getUrl(R.string.url_psychology_findReplyByCid);
		myQuestionUrl = Util.getUrl(R.string.url_counselor_myQuestion);
		deleteUrl = Util.getUrl(R.string.url_counselor_setunshown);
		bundle = getIntent().getExtras();
		// The counselor's id becomes the cid parameter of the non-"mine" request.
		psychologyer = JSON.parseObject(bundle.getString("psychologyer"),
				Psychologyer.class);
		if (bundle.getBoolean("mine")) {
			addView(pullToRefreshListView, getString(R.string.my_question));
		} else {
			addView(pullToRefreshListView, getString(R.string.psychology));
		}
		// The handler is created on the main thread, so messages posted from the background task
		// and the delete thread run handleMessage there. It must exist before the first onRefresh
		// below.
		handler = new Handler(this);
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested only when scrolling stops with the last row visible,
				// the server reported more rows than are held and no load runs (the loading
				// indicator shows while one does).
				if (scrollState == SCROLL_STATE_IDLE && gifView.getVisibility() != View.VISIBLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
						if (total > psyReplies.size()) {
							++page;
							onRefresh(pullToRefreshListView);
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		onRefresh(pullToRefreshListView);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message codes: 0 no network, 1 data ready, 2 no server response, 3 status 0 or empty
		// data, 4 parse error, 6 delete succeeded, 7 delete failed. A load that got no data leaves
		// its page to be asked for again.
		if ((msg.what == 0 || msg.what == 2 || msg.what == 3) && page > 1) page--;
		switch (msg.what) {
		case 1:
			// The rows the task parsed are merged here, on the main thread, with the list the
			// adapter shows.
			for (PsyReply psyReply : (List<PsyReply>) msg.obj) {
				if (!exist(psyReply)) {
					psyReplies.add(psyReply);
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
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 6:
			// Delete is offered only in the "mine" list, whose request sends no page, so this
			// reload fetches the user's questions again. Its message 1 can only be handled after
			// this method returns, so the clear below runs before those rows are merged.
			new ReplayActivity.LoadReplyThread().execute();
			psyReplies.clear();
			page = 1;
			setAdpater();
			Util.showToast("删除成功");
			break;
		case 7:
			Util.showToast("删除失败");
			break;
		}
		// Hiding the loading indicator after every message lets the scroll listener ask for the
		// next page again.
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		gifView.setVisibility(View.GONE);
		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	private void setAdpater() {
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setCacheColorHint(getResources().getColor(
				R.color.transparent));
		listView.setDrawingCacheBackgroundColor(getResources().getColor(
				R.color.transparent));
		listView.setDivider(new ColorDrawable(getResources().getColor(
				R.color.transparent)));
		// Transparent cache colour and dividers with a 5-pixel gap between rows.
		listView.setDividerHeight(5);
		// A new adapter is built over the shared psyReplies list after every successful load,
		// keeping the row that was first in view where the user left it.
		int first = listView.getFirstVisiblePosition();
		listView.setAdapter(new ReplyItemAdpater(this, psyReplies));
		// Position 0 needs no restore, because a new adapter already starts at the top.
		if (first > 0) listView.setSelection(first);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// While the indicator is visible, scroll-triggered loads are held back. A pull-to-refresh
		// reloads the current page and not page 1.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new ReplayActivity.LoadReplyThread().execute();
	}

	class LoadReplyThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// The rows are parsed into this list and handed to the main thread with message 1.
				List<PsyReply> rows = new ArrayList<PsyReply>();
				ResultVo resultVo = null;
				param.clear();
				if (bundle.getBoolean("mine")) {
					// The "mine" request sends only the member id and no paging parameters.
					user = Util.getLoginUser();
					param.put("mid", String.valueOf(user.getId()));
					resultVo = Util.getRemoteInfo(myQuestionUrl, param);
				} else {
					param.put("cid", String.valueOf(psychologyer.getId()));
					param.put("pageNum", String.valueOf(page));
					param.put("numPerPage", String.valueOf(pageNumber));
					resultVo = Util.getRemoteInfo(replayUrl, param);
				}
				if (resultVo != null) {
					// A nonzero status with a non-empty data string counts as success; anything
					// else is reported as code 3.
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						if (bundle.getBoolean("mine")) {
							try {
								// For "mine", the data is a plain JSON array of replies.
								List<PsyReply> list = JSON.parseArray(resultVo.getDataStr(), PsyReply.class);
								if (list != null && !list.isEmpty()) {
									for (PsyReply psyReply : list) {
										rows.add(psyReply);
									}
								}
								handler.obtainMessage(1, rows).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						} else {
							try {
								// Otherwise the data is a page wrapper carrying totalCount and a
								// result string that holds the array.
								PageData pageData = JSON.parseObject(
										resultVo.getDataStr(), PageData.class);
								if (pageData != null) {
									total = pageData.getTotalCount();
									if (JStringUtils.isNotEmpty(pageData.getResult())) {
										try {
											List<PsyReply> list = JSON.parseArray(
													pageData.getResult(),PsyReply.class);
											if (list != null && !list.isEmpty()) {
												for (PsyReply psyReply : list) {
													try {
														// Each reply carries the member and counselor as
														// JSON strings, parsed here into the objects the
														// adapter reads. A row whose parse throws is dropped
														// with code 4, and the remaining rows are still
														// sent.
														User u = JSON.parseObject(psyReply.getSysMember(), User.class);
														Psychologyer p = JSON.parseObject(psyReply.getCounselor(), Psychologyer.class);
														psyReply.setUser(u);
														psyReply.setPsychologyer(p);
														rows.add(psyReply);
													} catch (Exception e) {
														handler.sendEmptyMessage(4);
													}
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											handler.sendEmptyMessage(4);
										}
									}
									// Message 1 is sent even with an empty list, so the adapter is
									// still rebuilt and the loading views hidden.
									handler.obtainMessage(1, rows).sendToTarget();
								} else {
									handler.sendEmptyMessage(4);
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
			// Runs on the main thread after doInBackground, ending the pull animation whichever
			// message was posted.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	/**
	 * Replaces a held row that has the same id with the new one at the same index and reports
	 * true, so handleMessage does not append a duplicate. Example: with held ids [5, 8], an
	 * incoming 8 replaces index 1 and an incoming 9 returns false and is appended. The loop
	 * returns right after changing the list, so iteration never continues past the change.
	 */
	public boolean exist(PsyReply psyReply) {
		for (PsyReply n : psyReplies) {
			if (n.getId() == psyReply.getId()) {
				int index = psyReplies.indexOf(n);
				psyReplies.remove(n);
				psyReplies.add(index, psyReply);
				return true;
			}
		}
		return false;
	}

	class ReplyItemAdpater extends SimpleBaseAdapter<PsyReply> {
		/**
		 * Formats replyTime, for example "于2020-01-02 03:04:05最后回复".
		 */
		SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());

		protected ReplyItemAdpater(Context c, List<PsyReply> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PsyReply psyReply = datas.get(position);
			View view = convertView;
			Holder holder = null;
			// Recycled rows reuse the views cached in their tag; only new rows are inflated and
			// given the fixed icon.
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.psy_replay_item,null);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.top_comment_icon));
				holder.question = (TextView) view.findViewById(R.id.question);
				holder.aswer = (TextView) view.findViewById(R.id.answer);
				holder.aswerUser = (TextView) view.findViewById(R.id.answerName);
				holder.aswerDate = (TextView) view.findViewById(R.id.answerDate);
				view.setTag(holder);
			}
			// "mine" rows carry the member and counselor names directly, while other rows use the
			// User and Psychologyer objects the task attached.
			if (bundle.getBoolean("mine")) {
				holder.question.setText(Html.fromHtml("<font color='#2B2F78'>"
						+ psyReply.getMemname() + ":</font>\t"+ psyReply.getQuestion()));
			} else {
				holder.question.setText(Html.fromHtml("<font color='#2B2F78'>"
						+ psyReply.getUser().getName() + ":</font>\t"
						+ psyReply.getQuestion()));
			}
			if (JStringUtils.isNotEmpty(psyReply.getReplay())) {
				if (bundle.getBoolean("mine")) {
					holder.aswer.setText(Html.fromHtml(psyReply.getMemname()+ ":\t" + psyReply.getReplay()));
				} else {
					holder.aswer.setText(Html.fromHtml(psyReply.getUser().getName() + ":\t"+ psyReply.getReplay()));
				}
				if (bundle.getBoolean("mine")) {
					holder.aswerUser.setText(psyReply.getCounName());
				} else {
					holder.aswerUser.setText(psyReply.getPsychologyer().getName());
				}
				Calendar calendar = Calendar.getInstance();
				// replyTime is read as epoch milliseconds.
				calendar.setTimeInMillis(psyReply.getReplyTime());
				holder.aswerDate.setText("于" + sm.format(calendar.getTime()) + "最后回复");
			} else {
				// The fields are cleared because a recycled row may still show an earlier reply.
				holder.aswer.setText("未回复,请稍后...");
				holder.aswerUser.setText("");
				holder.aswerDate.setText("");
			}
			if (bundle.getBoolean("mine")) {
				// Any long press starts the delete request at once, on a new thread, with no
				// confirmation.
				view.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new Thread() {
							@Override
							public void run() {
								if (Util.getNetwork()) {
									HashMap<String, String> param = new HashMap<String, String>();
									param.put("mid", String.valueOf(Util
											.getLoginUser().getId()));
									param.put("id", String.valueOf(psyReply
											.getId()));
									ResultVo resultVo = Util.getRemoteInfo(
											deleteUrl, param);
									if (resultVo != null) {
										// Only status 1 counts as a deletion; any other status
										// gives code 7, and no response gives code 2.
										if (resultVo.getStatus() == 1) {
											handler.sendEmptyMessage(6);
										} else {
											handler.sendEmptyMessage(7);
										}
									} else {
										handler.sendEmptyMessage(2);
									}
								} else {
									handler.sendEmptyMessage(0);
								}
							}
						}.start();
						// Returning true consumes the long press, so no click follows it.
						return true;
					}
				});
			}
			return view;
		}
	}

	/**
	 * Caches one row's child views so that getView skips findViewById on recycled rows.
	 */
	class Holder {
		ImageView icon;
		TextView question;
		TextView aswer;
		TextView aswerUser;
		TextView aswerDate;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		// The share button acts as a manual refresh. It reloads the current page, and exist()
		// merges the rows back into place.
		case R.id.btn_share:
			onRefresh(pullToRefreshListView);
			break;
		}

	}
}
