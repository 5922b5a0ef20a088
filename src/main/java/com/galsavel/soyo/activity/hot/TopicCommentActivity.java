/*
 * Shows one topic's comments in a pull-to-refresh list that loads page by page from the server,
 * and lets a logged-in user post a new comment. onCreate reads the topic from the intent, builds
 * the header and input bar, then calls onRefresh, which starts LoadCommentsThread to fetch the
 * page numbered by page. That task answers only through handler messages, and handleMessage merges
 * the results into commentList, rebuilds the adapter and installs a scroll listener that raises
 * page and loads again. sendComment posts on its own thread and reports through the same handler.
 * The fields page, totalCount, loading and commentList are shared between these steps.
 */
package com.galsavel.soyo.activity.hot;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.domain.HotTopic;
import com.galsavel.soyo.domain.TopicComment;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.soyo.view.KeyBordLayout;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity is its own Handler.Callback, so every background result, whether a load or a send,
 * ends in handleMessage on the main thread.
 */
public class TopicCommentActivity extends BaseActivity implements Handler.Callback,
		PullToRefreshBase.OnRefreshListener<ListView> {

	/**
	 * View holder kept in each row's tag, so a recycled row skips the findViewById calls.
	 */
	class Holder {
		TextView userName;
		TextView time;
		TextView comment;
	}

	/**
	 * Runs one page request: pageNum is page and numPerPage is pageNumber, so with 10 per page,
	 * page 2 asks for comments 11 to 20.
	 */
	class LoadCommentsThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			// Without a network, message 0 only shows a toast.
			if (Util.getNetwork()) {
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", String.valueOf(hotTopic.getId()));
				param.put("pageNum", String.valueOf(page));
				param.put("numPerPage", String.valueOf(pageNumber));
				ResultVo resultVo = Util.getRemoteInfo(commentListUrl, param);
				if (resultVo != null) {
					// Any nonzero status with non-empty data counts as success; status 0 or empty
					// data sends message 3.
					if (resultVo.getStatus() != 0
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						PageData pageData = JSON.parseObject(
								resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							// totalCount is stored before the list is parsed, so the scroll
							// listener's limit is updated even when message 4 follows.
							totalCount = pageData.getTotalCount();
							List<TopicComment> list = JSON.parseArray(
									pageData.getResult(), TopicComment.class);
							if (list != null) {
								// The page's comments are merged on the main thread, in handleMessage.
								handler.obtainMessage(1, list).sendToTarget();
							} else {
								handler.sendEmptyMessage(4);
							}
						} else {
							handler.sendEmptyMessage(4);
						}
					} else {
						handler.sendEmptyMessage(3);
					}
				} else {
					// A null result means no reply from the host and is reported as message 2.
					handler.sendEmptyMessage(2);
				}
			} else {
				handler.sendEmptyMessage(0);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after doInBackground; clearing loading here is what lets the
			// scroll listener start the next page, and onRefreshComplete ends the pull indicator.
			loading = false;
			commentListView.onRefreshComplete();
			super.onPostExecute(result);
		}

	}

	class TopicCommentItemAdpater extends SimpleBaseAdapter<TopicComment> {

		protected TopicCommentItemAdpater(Context c, List<TopicComment> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// datas is the commentList passed in by handleMessage, so positions index the merged
			// list directly.
			TopicComment topicComment = datas.get(position);
			Holder holder = new Holder();
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(c).inflate(
						R.layout.topic_comment_item, null);
				convertView.setBackgroundDrawable(Util
						.getBitmapDrawable(R.drawable.list));
				holder.userName = (TextView) convertView
						.findViewById(R.id.userName);
				holder.time = (TextView) convertView
						.findViewById(R.id.commentTime);
				holder.comment = (TextView) convertView
						.findViewById(R.id.comment);
				convertView.setTag(holder);
			}
			// The name line is the comment's source plus the account when a source is present, and
			// the site-local prefix plus the account otherwise.
			if (JStringUtils.isNotEmpty(topicComment.getSource())) {
				holder.userName.setText(topicComment.getSource() + "网友:"
						+ topicComment.getAccount());
			} else {
				holder.userName.setText("本站网友:" + topicComment.getAccount());
			}
			// createtime is read as epoch milliseconds and shown to the second, followed by a
			// suffix.
			Date date = new Date(topicComment.getCreatetime());
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.getDefault());
			String timeStr = sf.format(date) + " 发表";
			holder.time.setText(timeStr);
			// Comment content is rendered as HTML, so markup from the server shows as formatting,
			// not as text.
			holder.comment.setText(Html.fromHtml(topicComment.getContent()));
			return convertView;
		}

	}

	private HotTopic hotTopic;
	private EditText comment;
	private Button commentcount;
	private KeyBordLayout parentLayout;
	/**
	 * Set by the size-change listener; the send button posts only while this is true.
	 */
	protected boolean showKeybord;
	private TextView topicTitle;
	private TextView commentBrief;
	private PullToRefreshListView commentListView;
	/**
	 * From the "type" extra, defaulting to 1; only 1 picks the hot-topic title, and any other
	 * value picks the other one.
	 */
	private int bigType;
	private String commentUrl;
	private String commentListUrl;
	private Handler handler;
	private List<TopicComment> commentList;
	/**
	 * Page numbers start at 1, so (page - 1) * pageNumber is the index where the current page
	 * begins.
	 */
	private int page = 1;
	public int totalCount;
	private int pageNumber;
	/** True from onRefresh until the load's task has ended. */
	private boolean loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		Bundle bundle = getIntent().getExtras();
		// The "type", "title" and "topic" extras are read from this bundle; "topic" carries the
		// HotTopic as JSON.
		bigType = bundle.getInt("type", 1);
		if (bigType == 1) {
			addView(R.layout.activity_comment, R.string.hotTopic);
		} else {
			addView(R.layout.activity_comment, R.string.edutionTalk);
		}
		pageNumber = Util.getPageNumber();
		commentUrl = Util.getUrl(R.string.url_hot_replyTopic);
		commentListUrl = Util.getUrl(R.string.url_hot_findTopicReplyByPage);
		if (JStringUtils.isNotEmpty(bundle.getString("title"))) {
			title.setText(bundle.getString("title"));
		}
		parentLayout = (KeyBordLayout) findViewById(R.id.parentLayout);
		findViewById(R.id.seperoter).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.topic_comment_seperater));
		((ImageView) findViewById(R.id.icon)).setImageBitmap(Util
				.getBitmap(R.drawable.top_comment_icon));
		commentcount = ((Button) findViewById(R.id.count));
		Util.setWidthAndHeight(commentcount, R.drawable.btn_comment_send);
		commentcount.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_comment_send, R.drawable.btn_comment_send_1));
		commentcount.setOnClickListener(this);
		topicTitle = (TextView) findViewById(R.id.topicTitle);
		// The title takes three quarters of the screen width, e.g. 1080 pixels gives 810.
		topicTitle.setWidth(metrics.widthPixels * 3 / 4);
		commentBrief = (TextView) findViewById(R.id.comment_bief);
		hotTopic = JSON.parseObject(bundle.getString("topic"), HotTopic.class);
		if (hotTopic != null) {
			if (JStringUtils.isNotEmpty(hotTopic.getTitle())) {
				topicTitle.setText(hotTopic.getTitle());
			}
			SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(hotTopic.getCreatetime());
			// The brief shows the topic's date (day only) and its applycount as the comment count.
			commentBrief.setText("时间\t" + sf.format(calendar.getTime()) + "\t("
					+ hotTopic.getApplycount() + ")" + "评论");
		}
		parentLayout.setOnSizeChangeListener(new KeyBordLayout.OnSizechangeListener() {

			@Override
			public void sizeChange(int w, int h, int oldw, int oldh) {
				// A shrinking layout height is taken as the soft keyboard opening: the button
				// becomes a send button and sending is enabled; any other change shows the count
				// again.
				if (h < oldh) {
					commentcount.setText("发送");
					showKeybord = true;
				} else {
					commentcount.setText("(" + hotTopic.getApplycount() + ")"
							+ "评论\t");
					showKeybord = false;
				}

			}

		});
		commentListView = (PullToRefreshListView) findViewById(R.id.commentList);
		commentListView.setOnRefreshListener(this);
		comment = (EditText) findViewById(R.id.comment);
		// Index 1 of the returned pair is the height, so the input box matches the send button's
		// bitmap height.
		comment.setHeight(Util.getBitMapWidthAndHeight(R.drawable.btn_comment_send)[1]);
		handler = new Handler(this);
		// The list must exist before the first load, because the loader and exist() both read it.
		commentList = new ArrayList<TopicComment>();
		// The first load uses page 1.
		onRefresh(commentListView);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.count:
			// While the keyboard is closed, the button only shows the count and a tap does
			// nothing.
			if (showKeybord) {
				sendComment();
			}
			break;
		case R.id.btn_share:
			// The share button reloads the current page, not page 1.
			onRefresh(commentListView);
			break;
		default:
			break;
		}
	}

	private void sendComment() {
		final String commentStr = comment.getText().toString();
		// An empty input gives a toast and sends nothing.
		if (JStringUtils.isEmpty(commentStr)) {
			Util.showToast(getString(R.string.comment_empty));
		} else {
			User user = Util.getLoginUser();
			if (user != null) {
				final Map<String, String> param = new HashMap<String, String>();
				param.put("mid", String.valueOf(user.getId()));
				param.put("topicId", String.valueOf(hotTopic.getId()));
				param.put("content", commentStr);
				// The post runs off the main thread; status 1 becomes message 16 (success) and any
				// other status becomes message 15 (failure).
				new Thread(new Runnable() {

					@Override
					public void run() {
						if (Util.getNetwork()) {
							ResultVo resultVo = Util.getRemoteInfo(
									commentUrl, param);
							if (resultVo != null) {
								if (resultVo.getStatus() == 1) {
									handler.sendEmptyMessage(16);
								} else {
									handler.sendEmptyMessage(15);
								}
							} else {
								handler.sendEmptyMessage(2);
							}
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}).start();
			} else {
				// Without a login, this activity's own intent is reused, so the typed text and the
				// original topic extras both reach LoginActivity.
				Intent intent = getIntent();
				intent.putExtra("comment", commentStr);
				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Shows the progress views and hides the share button until handleMessage restores them.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		// loading is set before the task starts, so a scroll event during the request cannot start
		// a second load.
		loading = true;
		new LoadCommentsThread().execute();
	}

	/**
	 * Matches by id and replaces the old entry at the same index, so a refreshed comment keeps its
	 * place instead of being added twice.
	 */
	public boolean exist(TopicComment c) {
		for (TopicComment tc : commentList) {
			if (c.getId() == tc.getId()) {
				int index = commentList.indexOf(tc);
				commentList.remove(index);
				commentList.add(index, c);
				// Returning right after the change keeps the for-each loop from iterating a list
				// that was just modified.
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleMessage(Message msg) {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// msg.obj holds the page's list from LoadCommentsThread; new ids are added at the end,
			// and known ids are replaced in place by exist.
			for (TopicComment c : (List<TopicComment>) msg.obj) {
				if (!exist(c)) {
					commentList.add(c);
				}
			}
			ListView listView = commentListView.getRefreshableView();
			// A new adapter is built on each page, so the list is redrawn from the start and then
			// repositioned below.
			listView.setAdapter(new TopicCommentItemAdpater(this, commentList));
			listView.setCacheColorHint(getResources().getColor(
					R.color.transparent));
			// Jumps to the first row of the page just loaded, e.g. page 3 with 10 per page selects
			// row 20.
			listView.setSelection((page - 1) * pageNumber);
			// The scroll listener is replaced on every successful load, so one listener is ever
			// active.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Loads the next page only while fewer comments are held than the server's
					// totalCount and no load is running. page is raised before the load, so the
					// request asks for the new page.
					if (commentList.size() < totalCount && !loading) {
						page++;
						moreLayout.setVisibility(View.VISIBLE);
						onRefresh(commentListView);
					}
				}
			});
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
		case 15:
			Util.showToast(getString(R.string.comment_failer));
			// The input method is toggled after a send result to close the keyboard that opened
			// for typing.
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 16:
			Util.showToast(getString(R.string.comment_success));
			// Only a successful send clears the input; after a failure the text stays so it can be
			// resent.
			comment.setText("");
			inputMethodManager.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		default:
			break;
		}
		// Every message, errors and send results included, hides the progress views and brings
		// back the share button.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
}
