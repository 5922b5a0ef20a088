/*
 * Shows a paged, pull-to-refresh list of topics of one kind, chosen by the intent extra "type" (1
 * or any other value), beneath a flash view. Each load runs LoadTopicThread, which posts the page,
 * page size and a descending createtime order to the query URL. It then parses the PageData JSON,
 * stores the total count and sends the page's list, or an error code, to handleMessage.
 * handleMessage appends topics whose id is not yet held, rebuilds the adapter, scrolls to the new
 * page and arms a scroll listener that requests the next page. The loading gif doubles as the busy
 * flag: onRefresh shows it and handleMessage hides it. Tapping a row opens TopicActivity with the
 * topic as JSON.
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
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.HotTopic;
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
 * 热点专题界面
 * 
 *
 */
public class HotTopicActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>, android.os.Handler.Callback {
	/**
	 * 热点专题
	 */
	private PullToRefreshListView topicList;
	/**
	 * 刷新的页码
	 */
	private int page = 1;
	/**
	 * 每页加载的条数
	 */
	private int pageNumber;
	/**
	 * 大类型 1 热点专题 其他 教育杂谈
	 */
	private int bigType;
	/**
	 * 专题总数量
	 */
	public int total;
	/**
	 * 专题信息集合
	 */
	public List<HotTopic> topics;
	/**
	 * 查询专题的地址
	 */
	private String queryURl;
	/**
	 * 消息处理器
	 */
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
        Bundle bund = this.getIntent().getExtras();
		// When the intent carries no "type", the extras default to type 1.
		bigType = bund.getInt("type", 1);
		
		if (bigType == 1) {
			addView(R.layout.activity_hot, R.string.hotTopic);
		} else {
			addView(R.layout.activity_hot, R.string.edutionTalk);
		}
		this.queryURl = Util.getUrl(R.string.url_hot_findByPage);
		this.pageNumber = Util.getPageNumber();
		LinearLayout functionLayout = (LinearLayout) this
				.findViewById(R.id.flashLayout);
		if (bigType == 1) {
			functionLayout.addView(new FlashUtil().getFlashView(9));
		} else {
			functionLayout.addView(new FlashUtil().getFlashView(10));
		}
		this.topicList = (PullToRefreshListView) this
				.findViewById(R.id.topicList);
		this.topicList.setOnRefreshListener(this);
		handler = new Handler(this);
		topics = new ArrayList<HotTopic>();
		// The first load, for page 1, starts at once.
		onRefresh(topicList);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// The page's topics are merged here, on the main thread, before the adapter is set.
			List<HotTopic> list = (List<HotTopic>) msg.obj;
			if (list != null && (!list.isEmpty())) {
				for (HotTopic topic : list) {
					if (!exist(topic)) {
						topics.add(topic);
					}
				}
			}
			// A new adapter over the same topics list is set on every successful load.
			ListView refreshableView = this.topicList.getRefreshableView();
			refreshableView.setCacheColorHint(getResources().getColor(
					R.color.transparent));
			refreshableView.setAdapter(new HotTopicItemAdpater(this, topics));
			// A new adapter resets scrolling, so this jumps to the first row of the latest page;
			// with page 3 and pageNumber 10 that is position 20.
			refreshableView.setSelection((page - 1) * pageNumber);
			// The listener is replaced on every successful load. It reads total and topics when
			// scrolling stops.
			refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
						// The next page loads only when scrolling stops on the last row, fewer
						// than total topics are held and no load is running.
						if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
							if (topics.size() < total && gifView.getVisibility() != View.VISIBLE) {
								page += 1;
								onRefresh(topicList);
							}
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {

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
		default:
			break;
		}
		// Every code, success or failure, ends the busy state here; this re-enables scroll paging
		// and shows the refresh button again.
		this.gifView.setVisibility(View.GONE);
		this.moreLayout.setVisibility(View.GONE);
		this.btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	/**
	 * 适配器
	 * 
	 *
	 */
	class HotTopicItemAdpater extends SimpleBaseAdapter<HotTopic> {
		/**
		 * The icon drawable's size is read once per adapter. It sets the icon's layout params and
		 * is also the target size passed to LoadImageThread.
		 */
		int wh[] = Util.getBitMapWidthAndHeight(R.drawable.topic_icon);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wh[0], wh[1]);

		protected HotTopicItemAdpater(Context c, List<HotTopic> datas) {
			super(c, datas);
			p.leftMargin = 5;
			p.addRule(RelativeLayout.CENTER_VERTICAL);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			HotTopic topic = datas.get(position);
			Holder holder;
			if (view != null) {
				holder = (Holder) view.getTag();
			} else {
				view = LayoutInflater.from(c).inflate(R.layout.topic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
						R.drawable.list, R.drawable.list_1));
				holder = new Holder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				// The same LayoutParams object is shared by the icons of all rows.
				holder.icon.setLayoutParams(p);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.brief = (TextView) view.findViewById(R.id.brief);
				holder.readAll = (TextView) view.findViewById(R.id.readAll);
				holder.right = (ImageView) view.findViewById(R.id.right);
				view.setTag(holder);
			}
			// Every bind resets what a recycled row showed before.
			holder.icon.setImageBitmap(Util
					.getBitmap(R.drawable.default_pic));
			// A logo that is empty or the literal text "null" keeps the default picture.
			if (JStringUtils.isNotEmpty(topic.getLogo())&&!"null".equals(topic.getLogo())) {
				new LoadImageThread(holder.icon, topic.getLogo(), wh[0], wh[1])
						.execute();
			}
			if (JStringUtils.isNotBlank(topic.getTitle())) {
				holder.title.setText(topic.getTitle());
			} else {
				holder.title.setText("");
			}
			if (JStringUtils.isNotBlank(topic.getContent())) {
				String content = Html.fromHtml(topic.getContent()).toString();
				String s=content;
				// Text of 80 characters or fewer is shown whole. Longer text is cut to its first
				// 40 characters plus "...", so 100 characters show 40 and then "...".
				if (content.length() > 80) {
					s = content.substring(0, 40) + "...";
				}
				holder.brief.setText(s);
			} else {
				holder.brief.setText("");
			}
			holder.right.setImageBitmap(Util.getBitmap(R.drawable.list_right));
			// The listeners are rebuilt on every bind so that a recycled row opens the topic it
			// now shows.
			holder.readAll.setOnClickListener(new TopicItemClick(topic));
			view.setOnClickListener(new TopicItemClick(topic));
			// The height work happens in onPostExecute, which runs on the main thread after
			// getView has returned.
			new UpdateLineThread(view, holder).execute();
			return view;
		}
	}

	/**
	 * 调整列表item高度的线程
	 * 
	 *
	 */
	class UpdateLineThread extends AsyncTask<Void, Void, Void> {
		View convertView;
		Holder holder;

		public UpdateLineThread(View convertView, Holder holder) {
			this.convertView = convertView;
			this.holder = holder;
		}

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The row height is the sum of the three text heights, raised to the icon's height if
			// that is taller, plus 30. For example, texts of 20, 40 and 15 with an icon of 60 give
			// 75 + 30 = 105.
			int count = holder.title.getHeight() + holder.brief.getHeight()
					+ holder.readAll.getHeight();
			if (count < holder.icon.getHeight()) {
				count = holder.icon.getHeight();
			}
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, count + 30);
			convertView.setLayoutParams(params);
		}
	}

	/**
	 * 列表的item的视图
	 * 
	 *
	 */
	class Holder {
		ImageView icon;
		TextView title;
		TextView brief;
		TextView readAll;
		ImageView right;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// The button reloads the current page; page is not changed here.
			onRefresh(topicList);
			break;
		default:
			break;
		}
	}

	/**
	 * Does not reset page. A pull refresh refetches the current page, and exist() drops topics
	 * already held.
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		this.gifView.setVisibility(View.VISIBLE);
		this.moreLayout.setVisibility(View.VISIBLE);
		this.btnShare.setVisibility(View.GONE);
		new LoadTopicThread().execute();
	}

	/**
	 * Fetches one page on a background thread. Codes: 0 no network, 2 no response, 3 status other
	 * than 1 or no data, 4 PageData parsed to null, 1 success.
	 */
	class LoadTopicThread extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("type", bigType + "");
				// The page and page size are read from the activity's fields at the moment the
				// task runs.
				param.put("pageNum", page + "");
				param.put("numPerPage", pageNumber + "");
				param.put("orderField", "createtime");
				param.put("orderDirection", "desc");
				ResultVo resultVo = Util.getRemoteInfo(queryURl, param);
				if (resultVo != null) {
					if ((resultVo.getStatus() == 1)
							&& JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						PageData pageData = JSON.parseObject(
								resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							// total is updated even when the page holds no topics, and message 1
							// is still sent; it carries the page's topics to the main thread.
							total = pageData.getTotalCount();
							List<HotTopic> list = null;
							if (JStringUtils.isNotEmpty(pageData.getResult())) {

								list = JSON.parseArray(
										pageData.getResult(), HotTopic.class);
							}
							// The list is null when the result string is empty; handleMessage then
							// adds nothing but still rebuilds the adapter.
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
			// The pull indicator is stopped after every run, whatever code was sent.
			topicList.onRefreshComplete();
			super.onPostExecute(result);
		}
	}

	class TopicItemClick implements View.OnClickListener {
		HotTopic topic;

		public TopicItemClick(HotTopic topic) {
			this.topic = topic;
		}

		@Override
		public void onClick(View v) {
			// This reuses the activity's own intent, so its existing extras such as "type" go
			// along with "topic" to TopicActivity.
			Intent intent = getIntent();
			intent.putExtra("topic", JSON.toJSONString(topic));
			intent.setClass(currentActivity, TopicActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * 判断数据是否存在列表中
	 * 
	 * @param tp 要判断的专题
	 * @return 已存在返回true
	 */
	public boolean exist(HotTopic tp) {
		// Each topic is checked by a linear scan comparing getId() values with ==.
		for (HotTopic topic : topics) {
			if (topic.getId() == tp.getId()) {
				return true;
			}
		}
		return false;
	}
}
