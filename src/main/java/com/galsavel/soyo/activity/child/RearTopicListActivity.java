/*
 * Lists the parenting topics of one sub-category, read from the "smallType" extra, either page by
 * page or by keyword search. onRefresh chooses the endpoint and starts LoadTopicListThread, which
 * fetches in the background and passes the rows to the Handler. handleMessage then merges them
 * into topics on the main thread and rebuilds the adapter. The page counter is shared by the
 * scroll listener, the background task and the handler, and the loading view's visibility serves
 * as the flag for a load in progress. Tapping a row opens RearTopicActivity with that topic as
 * JSON.
 */
package com.galsavel.soyo.activity.child;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.RearDetaillType;
import com.galsavel.soyo.domain.RearTopic;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RearTopicListActivity extends BaseActivity implements Callback,
		OnRefreshListener<ListView> {

	private TextView detailTypeName;
	private EditText keyword;
	private RearDetaillType detaillType;
	private List<RearTopic> topics;

	private PullToRefreshListView pullToRefreshListView;
	private Handler handler;
	/**
	 * Rows per page; sent as numPerPage and used to scroll to the newest page after a load.
	 */
	private int numberPage;
	private String topicURL;
	private String keyURl;

	/**
	 * Row count the server reports for the plain listing; set to 0 after a search so scrolling
	 * asks for nothing more.
	 */
	private int total;
	/**
	 * One-based page number; the scroll listener raises it, a search resets it to 1, and a failed
	 * load lowers it again.
	 */
	private int page=1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		Bundle extras = getIntent().getExtras();
		topicURL=Util.getUrl(R.string.url_pareage_topic_list);
		keyURl=Util.getUrl(R.string.url_pareage_findParentingByKeyWord);
		numberPage = Util.getPageNumber();
		topics=new ArrayList<RearTopic>();
		detaillType = JSON.parseObject(extras.getString("smallType"),
				RearDetaillType.class);
		addView(R.layout.activity_rear_topic_list, R.string.rear_child);
		findViewById(R.id.queryLayout).setBackgroundDrawable(
				Util.getBitmapDrawable(R.drawable.query_bg));
		
		// wh[1] is the height of the spinner background image, given to the keyword box and the
		// type label so they match it.
		int[] wh=Util.getBitMapWidthAndHeight(R.drawable.spiner_bg);
		
		keyword=(EditText) findViewById(R.id.keyWord);
		keyword.setHeight(wh[1]);
		keyword.setHint(R.string.rear_child);
		// The search key refreshes only with a non-empty keyword; returning false leaves the
		// editor's default handling in place.
		keyword.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if(actionId==EditorInfo.IME_ACTION_SEARCH){
					if(JStringUtils.isNotEmpty(keyword.getText().toString())){
						onRefresh(pullToRefreshListView);
					}else{
						Util.showToast(getString(R.string.keyword_empty));
					}
				}
				return false;
			}
		});
		detailTypeName=(TextView) findViewById(R.id.reardetailType);
		detailTypeName.setHeight(wh[1]);
		detailTypeName.setText(detaillType.getName());
		
		pullToRefreshListView = (PullToRefreshListView) findViewById(R.id.parkList);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
	            switch (scrollState) {
	            case OnScrollListener.SCROLL_STATE_IDLE:
						// Loads the next page only when scrolling stops on the last row, the
						// server reports more rows than are held and no load is running (its
						// loading view shows). E.g. total 25 with 10 loaded moves to page 2.
						if (view.getLastVisiblePosition()==view.getCount()-1) {
							if(total>topics.size()&&gifView.getVisibility()!=View.VISIBLE){
								page+=1;		
								onRefresh(pullToRefreshListView);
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

		handler = new Handler(this);
		// First load: page 1 of the plain listing, because the keyword box starts empty.
		onRefresh(pullToRefreshListView);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// In this screen the share button acts as a manual refresh.
			onRefresh(pullToRefreshListView);
			break;
		}
	}
	
	/**
	 * Looks for a held topic with the same id. If found, the new object replaces it at the same
	 * index and true is returned right away, ending the loop just after the list changed. For
	 * example, id 7 arriving again on page 2 updates its row instead of adding a second one.
	 */
	public boolean exist(RearTopic t){
		for (RearTopic tc : topics) {
			if(tc.getId()==t.getId()){
				int index=topics.indexOf(tc);
				topics.remove(index);
				topics.add(index,t);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		
		// The visible loading view stops the scroll listener from starting a second load, and
		// hiding the refresh button stops repeat taps until handleMessage restores them.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		
		String keyWordStr=keyword.getText().toString();
		if(JStringUtils.isNotEmpty(keyWordStr)){
			// A keyword search starts again at page 1, whose answer replaces what is held. A further
			// page of the plain listing is merged into it.
			page=1;
			new LoadTopicListThread(keyURl, keyWordStr).execute();
		}else{
			new LoadTopicListThread(topicURL, keyWordStr).execute();
		}
	}
	
	class LoadTopicListThread extends AsyncTask<Void, Void, Void>{
		String url;
		String keyWordStr;
		public LoadTopicListThread(String url,String keyWordStr) {
			this.url=url;
			this.keyWordStr=keyWordStr;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if(Util.getNetwork()){
				HashMap<String,String> param=new HashMap<String,String>();
				// The listing sends the category, page and page size. A search sends the keyword
				// and category with no paging.
				if(JStringUtils.isEmpty(keyWordStr)){
					param.put("pareSortId", detaillType.getId()+"");
					param.put("pageNum",page+"");
					param.put("numPerPage", numberPage+"");
				}else{
					param.put("keyWord", keyWordStr);
					param.put("sortId", detaillType.getId()+"");
				}
				ResultVo resultVo=Util.getRemoteInfo(url, param);
				if(resultVo!=null){
					if(resultVo.getStatus()!=0&&JStringUtils.isNotEmpty(resultVo.getDataStr())){
								if(JStringUtils.isEmpty(keyWordStr)){
									try {
										PageData pageData=JSON.parseObject(resultVo.getDataStr(),PageData.class);
										List<RearTopic> list=null;
										if(pageData!=null){
											// Written on the background thread; the scroll
											// listener on the main thread reads it later.
											total=pageData.getTotalCount();
											if(JStringUtils.isNotEmpty(pageData.getResult())){
												list=JSON.parseArray(pageData.getResult(),RearTopic.class);
											}
										}
										// The rows are merged on the main thread, where the adapter
										// reads the list.
										handler.obtainMessage(1, list).sendToTarget();
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									}
								}else{
									try {
										// Search results come unpaged, as page 1, and replace the
										// list; there is no further page to ask for.
										total=0;
										handler.obtainMessage(1, JSON.parseArray(resultVo.getDataStr(),
												RearTopic.class)).sendToTarget();
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									}
								}
					}else{
						handler.sendEmptyMessage(3);
					}
				}else{
					handler.sendEmptyMessage(2);
				}
			}else{
				handler.sendEmptyMessage(0);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Stops the pull indicator; the handler restores the loading views and the button.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		}
	}


	/**
	 * Every code, success or failure, falls through to hide the loading views, which lets the
	 * scroll listener start another load.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// Page 1 replaces what is held; a further page is merged into it.
			if(page==1){
				topics.clear();
			}
			// msg.obj is the list from the task and may be null when the page had no result field;
			// then nothing is added and the view is still rebuilt.
			List<RearTopic> list=(List<RearTopic>) msg.obj;
			if(list!=null){
				for (RearTopic t: list) {
					if(!exist(t)){
						topics.add(t);
					}
				}
			}
			setTopicContent();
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
		}
		// A failed load gives its page back, so the next scroll asks for it again.
		if(msg.what!=1&&page>1){
			page-=1;
		}
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
	
	/**
	 * A new adapter is set on each load, then the list jumps to the first row of the latest page:
	 * page 3 with 10 per page selects position 20.
	 */
	private void setTopicContent() {
		ListView list=pullToRefreshListView.getRefreshableView();
		list.setAdapter(new RearTopicItemAdpater(this,topics));
		list.setSelection((page-1)*numberPage);
	}
	
	class RearTopicItemAdpater extends SimpleBaseAdapter<RearTopic>{

		protected RearTopicItemAdpater(Context c, List<RearTopic> datas) {
			super(c, datas);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Final, so the click listener below opens the topic of this row.
			final RearTopic topic = datas.get(position);
			Holder holder;
			// A recycled row keeps its Holder in the tag, so only the text is reset; the icons
			// were set once when the row was inflated.
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(c).inflate(R.layout.park_item, null);
				convertView.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
						R.drawable.list, R.drawable.list_1));
				
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.rear_icon_1));
				holder.parkName = (TextView) convertView
						.findViewById(R.id.parkname);
				holder.Right = (ImageView) convertView.findViewById(R.id.right);
				holder.Right.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
				convertView.setTag(holder);
			}
			
			if(JStringUtils.isNotEmpty(topic.getQuestion())){
				holder.parkName.setText(topic.getQuestion());
			}else{
				holder.parkName.setText("");
			}

			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reuses this screen's own intent, so its extras such as smallType travel
					// along with the added topic.
					Intent intent=getIntent();
					intent.setClass(c, RearTopicActivity.class);
					intent.putExtra("topic", JSON.toJSONString(topic));
					startActivity(intent);
				}
			});
			return convertView;
		}
	}

	class Holder {
		ImageView icon;
		TextView parkName;
		ImageView Right;
	}
}
