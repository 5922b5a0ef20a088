/*
 * Shows a list of detail entries for the type picked in a spinner, fetched page by page from
 * remote URLs, with keyword search and pull-to-refresh. LoadTypeThread fetches the types first,
 * and iniType fills the spinner, whose selection calls onRefresh, which starts LoadSmallType for a
 * page or a search. Both tasks parse the answer on a background thread and post a message code to
 * handleMessage, which shows an error toast or merges the entries into smallTypes and rebuilds the
 * adapter. The page counter, total and the loading view's visibility are shared between these
 * steps and the scroll listener, which asks for the next page. Tapping an entry opens
 * RearTopicListActivity with that entry as JSON.
 */
package com.galsavel.soyo.activity.child;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.RearDetaillType;
import com.galsavel.soyo.domain.RearType;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.FlashUtil;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RearlistActivity extends BaseActivity implements Handler.Callback,PullToRefreshBase.OnRefreshListener<ListView>{
	private List<RearType> rearTypes;
	/**
	 * Entries shown in the list. The same object is handed to every adapter, and it is changed
	 * only on the main thread in handleMessage.
	 */
	private List<RearDetaillType> smallTypes;
	private Handler handler;
	private PullToRefreshListView pullToRefreshListView;
	private LinearLayout queryLayout;
	private Spinner spinAreas;
	private EditText keyword;
	private String typeUrl;
	private String pageUrl;
	private int numPerPage;
	/**
	 * Count of entries the server reports for the current type. A search sets it to 0, so
	 * scrolling asks for no more pages.
	 */
	private int total;
	private String keyWordUrl;
	/**
	 * 1-based page to request next. The scroll listener raises it, a new type or search sets it
	 * back to 1, and a failed load lowers it again.
	 */
	private int page = 1;
	@Override
	public boolean handleMessage(Message msg) {
		// Codes 0, 2, 3 and 4 come from the load tasks' failure paths and only show a toast.
		switch (msg.what) {
		case 0: // no network
			Util.showToast(getString(R.string.network_error));
			break;
		case 2: // host unreachable
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3: // bad or empty data
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4: // parse failure
			Util.showToast(getString(R.string.parse_error));
			break;
		case LOAD_DETAIL_TYPE_FINISH:
			// Page 1 replaces what is held; a further page is merged into it.
			if (page == 1) {
				smallTypes.clear();
			}
			List<RearDetaillType> list = (List<RearDetaillType>) msg.obj;
			if (list != null) {
				for (RearDetaillType smallType : list) {
					if (!isExist(smallType)) {
						smallTypes.add(smallType);
					}
				}
			}
			setListContent();
			break;
		case LOAD_TYPE_FINISH:
			iniType();
			break;
		default:
			break;
		}
		// A failed load gives its page back, so the next scroll asks for it again.
		if (msg.what != LOAD_DETAIL_TYPE_FINISH && msg.what != LOAD_TYPE_FINISH && page > 1) {
			page--;
		}
		// Every message ends a load, so the loading views are hidden and the reload button is
		// shown again. The scroll listener checks this visibility to know whether a load is
		// running.
		moreLayout.setVisibility(View.GONE);
		gifView.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
	private void setListContent(){
		ListView mListView = pullToRefreshListView.getRefreshableView();
		mListView.setAdapter(new RearItemAdpater(this, smallTypes));
		// A new adapter is set each time, which jumps the list to the top, so it scrolls to where
		// the newest page begins: with page 3 and 10 per page, position 20.
		mListView.setSelection((page-1)*numPerPage);
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			// The share button serves as a reload: without types there is nothing to query, so the
			// types are fetched first.
			if (rearTypes == null || rearTypes.isEmpty()) {
				new LoadTypeThread().execute();
			}else {
				onRefresh(pullToRefreshListView);
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		// Three endpoints: the type list, a page of entries for one type, and a keyword search
		// within one type.
		typeUrl = Util.getUrl(R.string.url_pareage_type);
		pageUrl = Util.getUrl(R.string.url_pareage_detail);
		keyWordUrl = Util.getUrl(R.string.url_pareage_findParSoreByKeyWord);
		numPerPage = Util.getPageNumber();
		
		addView(R.layout.activity_actualarea,R.string.rear_child);
		// Created before any load, so handleMessage and the scroll listener can use it at once.
		smallTypes = new ArrayList<RearDetaillType>();
		LinearLayout functionLayout = (LinearLayout) this.findViewById(R.id.flashLayout);
		FlashUtil flashUtil = new FlashUtil();
		functionLayout.addView(flashUtil.getFlashView(6));
		
		queryLayout = (LinearLayout) this.findViewById(R.id.queryLayout);
		queryLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getBitMapWidthAndHeight(R.drawable.query_bg)[1]));
		queryLayout.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.query_bg));
		spinAreas = (Spinner) this.findViewById(R.id.areas);
		spinAreas.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.spiner_bg, R.drawable.spiner_bg_1));
		
		keyword = (EditText) this.findViewById(R.id.keyWord);
		keyword.setHint(R.string.rear_child);
		// Search stays off until types arrive, since the query needs a selected type; iniType
		// enables it.
		keyword.setEnabled(false);
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action starts a query; returning false leaves the key
				// to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (JStringUtils.isNotEmpty(keyword.getText().toString())) {
						onRefresh(pullToRefreshListView);
					}else {
						Util.showToast(getString(R.string.keyword_empty));
					}
				}
				return false;
			}
		});
		handler = new Handler(this);
		pullToRefreshListView = (PullToRefreshListView) this.findViewById(R.id.parkList);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// load the next page once the list is scrolled to its end, more items remain and no
				// load is running (its loading view shows)
				if (scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
						&& view.getLastVisiblePosition() == view.getCount() - 1 && total > smallTypes.size()
						&& gifView.getVisibility() != View.VISIBLE) {
					page++;
					moreLayout.setVisibility(View.VISIBLE);
					onRefresh(pullToRefreshListView);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
            }
		});
		// The loading view shows during the first type fetch, which also keeps the scroll listener
		// from starting a page load.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadTypeThread().execute();
	}
	/**
	 * Runs on the main thread once the types are parsed. Setting the adapter makes the spinner
	 * report its first selection, which starts the first page load through onItemSelected.
	 */
	private void iniType(){
		if (rearTypes != null && ! rearTypes.isEmpty()) {
			keyword.setEnabled(true);
		}
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this, R.layout.sp_item);
		for (RearType rearType : rearTypes) {
			typeAdapter.add(rearType.getName());
		}
		typeAdapter.setDropDownViewResource(R.layout.sp_dropdown_item);
		spinAreas.setAdapter(typeAdapter);
		spinAreas.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// A new type starts over at page 1, whose answer replaces the list, so entries of
				// the former type do not mix in.
				page = 1;
				onRefresh(pullToRefreshListView);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	/**
	 * Binds each entry to a recycled row; the Holder kept in the row's tag saves repeated view
	 * lookups.
	 */
	class RearItemAdpater extends SimpleBaseAdapter<RearDetaillType>{
		protected RearItemAdpater(Context c, List<RearDetaillType> datas) {
			super(c, datas);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final RearDetaillType detaillType = datas.get(position);
			Holder holder;
			// The fixed icons are set only when a row is inflated, since a recycled row already
			// has them.
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			}else {
				holder = new Holder();
				convertView = LayoutInflater.from(c).inflate(R.layout.park_item, null);
				convertView.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.rear_icon));
				holder.parkName = (TextView) convertView.findViewById(R.id.parkname);
				holder.Right = (ImageView) convertView.findViewById(R.id.right);
				holder.Right.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
				convertView.setTag(holder);
			}
			if (JStringUtils.isNotEmpty(detaillType.getName())) {
				holder.parkName.setText(detaillType.getName());
			}
			// A new listener is set on every bind, so a recycled row opens the entry it now shows.
			convertView.setOnClickListener(new DetailItemClick(c, detaillType));
			return convertView;
		}
	}
	class DetailItemClick implements View.OnClickListener{
		Context c;
		RearDetaillType detaillType;
		public DetailItemClick(Context c,RearDetaillType detaillType) {
			this.c = c;
			this.detaillType = detaillType;
		}
		@Override
		public void onClick(View v) {
			// The intent this activity was started with is reused, so its extras pass on to the
			// topic list along with the chosen entry.
			Intent intent = getIntent();
			intent.putExtra("smallType", JSON.toJSONString(detaillType));
			intent.setClass(c, RearTopicListActivity.class);
			startActivity(intent);
		}
	}
	class Holder{
		ImageView icon;
		TextView parkName;
		ImageView Right;
	}
	/**
	 * Message codes for finished loads, kept apart from the failure codes 0, 2, 3 and 4.
	 */
	public static final int LOAD_DETAIL_TYPE_FINISH = 15;
	public static final int LOAD_TYPE_FINISH = 16;
	/**
	 * Fetches one page of entries for the type selected in the spinner, or all matches when a
	 * keyword is given.
	 */
	class LoadSmallType extends AsyncTask<Void, Void, Void>{
		private String url;
		private String keyWord;
		public LoadSmallType(String url,String keyWord) {
			this.url = url;
			this.keyWord = keyWord;
		}
		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				// The spinner position indexes rearTypes because iniType added the names in list
				// order.
				param.put("pareageId", rearTypes.get(spinAreas.getSelectedItemPosition()).getId()+"");
				if (JStringUtils.isEmpty(keyWord)) {
					param.put("pageNum", page+"");
					param.put("numPerPage", numPerPage+"");
				}else {
					param.put("keyWord", keyWord);
				}
				ResultVo resultVo = Util.getRemoteInfo(url,param);
				if (resultVo!=null) {
					// A nonzero status with nonempty data counts as success; anything else posts
					// code 3.
					if (resultVo.getStatus() != 0 && JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						if (JStringUtils.isEmpty(keyWord)) {
							try {
								PageData pageData = JSON.parseObject(resultVo.getDataStr(),PageData.class);
								List<RearDetaillType> smallTypes = null;
								if (pageData!=null) {
									// The scroll listener compares total with the list size to
									// decide whether more pages remain.
									total = pageData.getTotalCount();
									smallTypes = JSON.parseArray(pageData.getResult(),RearDetaillType.class);
								}
								// The entries are merged on the main thread, where the adapter reads
								// the list.
								handler.obtainMessage(LOAD_DETAIL_TYPE_FINISH, smallTypes).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
						}else {
							try {
								// Search results come as a plain array, not wrapped in page data,
								// so there is no further page to ask for.
								List<RearDetaillType> smallTypes = JSON.parseArray(resultVo.getDataStr(),RearDetaillType.class);
								total = 0;
								handler.obtainMessage(LOAD_DETAIL_TYPE_FINISH, smallTypes).sendToTarget();
							} catch (Exception e) {
								e.printStackTrace();
								handler.sendEmptyMessage(4);
							}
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
			// Runs on the main thread after every outcome, so a pull gesture always ends.
			pullToRefreshListView.onRefreshComplete();
			super.onPostExecute(result);
		};
	}
	/**
	 * Fetches the type list. rearTypes is assigned before LOAD_TYPE_FINISH is posted, so iniType
	 * sees the new list.
	 */
	class LoadTypeThread extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				ResultVo resultVo = Util.getRemoteInfo(typeUrl,null);
				if (resultVo!=null) {
					if (resultVo.getStatus() != 0 && JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						try {
							rearTypes = JSON.parseArray(resultVo.getDataStr(),RearType.class);
							handler.sendEmptyMessage(LOAD_TYPE_FINISH);
						} catch (Exception e) {
							e.printStackTrace();
							handler.sendEmptyMessage(4);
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
	}
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The loading views are shown before a task starts, and handleMessage hides them when the
		// task's message arrives.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		String keyWord = keyword.getText().toString();
		// With no types yet there is no selected type to query, so the types are fetched first
		// (and a pull ends at once). A search starts again at page 1, whose answer replaces the
		// list. A plain refresh keeps the list and merges the page into it.
		if (rearTypes == null || rearTypes.isEmpty()) {
			pullToRefreshListView.onRefreshComplete();
			new LoadTypeThread().execute();
		}else if (JStringUtils.isNotEmpty(keyWord)) {
			page = 1;
			new LoadSmallType(keyWordUrl,keyWord).execute();
		}else {
			new LoadSmallType(pageUrl,keyWord).execute();
		}
	}
	// replaces an already listed item with the same id; returns whether one was found
	private boolean isExist(RearDetaillType smallType){
		// Returning right after the remove and add keeps the loop from going on over the changed
		// list, which would fail. For example, a held list with ids 1,2,3 and a page-2 answer of
		// 3,4 gives 1,2,3,4: 3 is replaced in place and 4 is appended.
		for (RearDetaillType listedType : smallTypes) {
			if (listedType.getId() == smallType.getId()) {
				int index = smallTypes.indexOf(listedType);
				smallTypes.remove(index);
				smallTypes.add(index, smallType);
				return true;
			}
		}
		return false;
	}
}
