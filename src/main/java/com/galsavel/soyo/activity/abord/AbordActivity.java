/*
 * Shows a paged grid of training schools for one of four categories passed in the "type" extra,
 * with a spinner of subcategories and a keyword search. onCreate starts LoadTypeThread, and its
 * result reaches handleMessage through the Handler, which fills the spinner in initTypeSelector.
 * Spinner selections, pull-to-refresh, search and the share button all call onRefresh, which
 * starts LoadSchoolThread. That task posts a message code back, and setContent then sizes the
 * pager from totalCount, builds grids and coin indicators, and binds schools to the grid of the
 * current 1-based page. Types must load before any school request, because each request reads the
 * selected type from them.
 */
package com.galsavel.soyo.activity.abord;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.TrainSchool;
import com.galsavel.soyo.domain.TrainType;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.FlashUtil;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.galsavel.third.pulltorefresh.library.PullToRefreshGridView;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AbordActivity extends BaseActivity implements OnRefreshListener<GridView>, Callback {

	private ViewPager viewPager;

	private Spinner spinAreas;
	private EditText keyword;
	private LinearLayout coinLayout;

	
	/**
	 * Number of pager pages. setContent sets it from totalCount, and AbordAdpater.getCount returns
	 * it, so the pager shows this many grids.
	 */
	private int totalPage;
	/**
	 * Schools per page, sent as numPerPage and used to derive totalPage; nine fills the
	 * three-column grid as three rows.
	 */
	private int pageNumber = 9;
	
	/**
	 * One pull-to-refresh grid per page, indexed by page-1. Entries are only ever added, so the
	 * grids are reused when the type changes.
	 */
	private LinkedList<PullToRefreshGridView> views;
	/**
	 * Created in onCreate on the UI thread, so codes sent from the background tasks are handled
	 * there by handleMessage.
	 */
	private Handler handler;

	private LinearLayout queryLayout;

	private String typeUrl;
	private String pageUrl;
	private String keyUrl;

	/**
	 * Values 1 to 4 choose the title, hint and flash view, and the value is sent as the type
	 * parameter in every request.
	 */
	private int bigTypeId;

	public List<TrainSchool> schools;
	public List<TrainType> types;
	/**
	 * Set only by the paged request; the keyword request leaves it unchanged.
	 */
	public int totalCount;

	/**
	 * 1-based current page; views.get(page-1) is its grid.
	 */
	private int page =1;

	/**
	 * Success codes for handleMessage; the tasks use 0, 2, 3 and 4 for errors, which are shown as
	 * toasts.
	 */
	public static final int LOAD_SCHOOL_FINISH=15;
	
	public static final int LOAD_TYPE_FINISH=16;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;

		putActivity();
		
		Bundle b = getIntent().getExtras();
		bigTypeId = b.getInt("type");
		switch (bigTypeId) {
		case 1:
			addView(R.layout.activity_abord, R.string.jobtraining);
			break;
		case 2:
			addView(R.layout.activity_abord, R.string.abordtraining);
			break;
		case 3:
			addView(R.layout.activity_abord, R.string.foreigntraining);
			break;
		case 4:
			addView(R.layout.activity_abord, R.string.studyCommunity);
			break;
		default:

			break;
		}

		LinearLayout functionLayout = (LinearLayout) findViewById(R.id.flashLayout);

		// Three endpoints: subcategory list, paged schools of a type, and schools matching a
		// keyword.
		typeUrl = Util.getUrl(R.string.url_schooltraining_findTypsByType);
		pageUrl = Util.getUrl(R.string.url_schooltraining_findByTypeAndTypeId);
		keyUrl = Util.getUrl(R.string.url_schooltraining_findByKeyWord);

		queryLayout = (LinearLayout) findViewById(R.id.queryLayout);
		// The query bar takes the height of the query_bg bitmap, so its background is drawn at its
		// own height.
		queryLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,Util.getBitMapWidthAndHeight(R.drawable.query_bg)[1]));
		queryLayout.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.query_bg));

		spinAreas = (Spinner) findViewById(R.id.areas);
		spinAreas.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.spiner_bg, R.drawable.spiner_bg_1));
		
		keyword = (EditText) findViewById(R.id.keyWord);
		// Search stays disabled until initTypeSelector has types, because every school request
		// reads the selected type.
		keyword.setEnabled(false);
		keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (JStringUtils.isNotEmpty(keyword.getText().toString())) {
						// A search reloads through the current page's grid only once types and
						// grids exist; returning false leaves the key to default handling.
						if(types != null && !types.isEmpty() && views != null && views.size() != 0)
							onRefresh(views.get(page-1));
					} else {
						Util.showToast(getString(R.string.keyword_empty));
					}
				}
				return false;
			}
		});

		switch (bigTypeId) {
		case 1:
			keyword.setHint(R.string.job_hint);
			functionLayout.addView(new FlashUtil().getFlashView(4));
			break;
		case 2:
			keyword.setHint(R.string.abord_hint);
			functionLayout.addView(new FlashUtil().getFlashView(3));
			break;
		case 3:
			keyword.setHint(R.string.foreign_hint);
			functionLayout.addView(new FlashUtil().getFlashView(2));
			break;
		case 4:
			keyword.setHint(R.string.study_hint);
			functionLayout.addView(new FlashUtil().getFlashView(8));
			break;
		default:
			break;
		}

		viewPager = (ViewPager) findViewById(R.id.schoolviewPager);
		coinLayout = (LinearLayout) findViewById(R.id.schoolcoinLayout);

		views = new LinkedList<PullToRefreshGridView>();
		handler = new Handler(this);

		// First network step; school loading waits for the types it returns.
		new LoadTypeThread().execute();

	}

	/**
	 * Shows the loading indicator, which handleMessage hides on any outcome. An empty keyword
	 * loads the current page from pageUrl; otherwise schools is emptied and the unpaged keyword
	 * request runs. refreshView is never read, so onRefresh(null) is valid.
	 */
	public void onRefresh(PullToRefreshBase<GridView> refreshView) {
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		if (JStringUtils.isEmpty(keyword.getText().toString())) {
			new LoadSchoolThread(pageUrl, null).execute();
		} else {
			if (schools != null)
				schools.clear();
			// the grid that shows the cleared list is told before it lays out again
			for (PullToRefreshGridView v : views)
				if (v.getRefreshableView().getAdapter() != null)
					((SimpleBaseAdapter<?>) v.getRefreshableView().getAdapter()).notifyDataSetChanged();
			new LoadSchoolThread(keyUrl, keyword.getText().toString()).execute();
		}
	}

	/**
	 * Fetches schools off the UI thread and writes schools and totalCount before sending the
	 * finish code, so setContent reads the new values.
	 */
	class LoadSchoolThread extends AsyncTask<Void, Void, Void> {

		private String url;
		private String keyWord;

		public LoadSchoolThread(String url, String keyWord) {
			this.url = url;
			this.keyWord = keyWord;
		}

		@Override
				protected Void doInBackground(Void... params) {
					if (Util.getNetwork()) {
						HashMap<String, String> param = new HashMap<String, String>();
						param.put("type", bigTypeId+"");
						// typeId comes from the spinner's selected position, so types must already
						// be loaded and listed in the spinner in the same order.
						param.put("typeId", types.get(spinAreas.getSelectedItemPosition()).getId()+"");

						// Paged requests send pageNum and numPerPage; keyword requests send only
						// keyWord and get a plain array back.
						if (JStringUtils.isEmpty(keyWord)) {
							param.put("pageNum",page+"");
							param.put("numPerPage", pageNumber+"");
						} else {
							param.put("keyWord", keyWord);
						}

						ResultVo resultVo = Util.getRemoteInfo(url, param);
						if (resultVo != null) {
							if (resultVo.getStatus() == 1 && JStringUtils.isNotEmpty(resultVo.getDataStr())) {
								if (JStringUtils.isNotEmpty(keyWord)) {
									try {
										schools = JSON.parseArray(resultVo.getDataStr(), TrainSchool.class);
										handler.sendEmptyMessage(LOAD_SCHOOL_FINISH);
									} catch (Exception e) {
										e.printStackTrace();
										handler.sendEmptyMessage(4);
									}
								} else {
									try {
									// The paged response wraps a PageData object under
									// "schoolData"; its result holds the school array and its
									// totalCount drives the page count.
									String dataStr = ((Map)JSON.parse(resultVo.getDataStr())).get("schoolData").toString();		
									if (JStringUtils.isNotEmpty(dataStr)) {
										PageData pageData = JSON.parseObject(dataStr, PageData.class);
										if (pageData != null) {
											totalCount = pageData.getTotalCount();
											schools = JSON.parseArray(pageData.getResult(), TrainSchool.class);
										}
										// If PageData parses to null, schools and totalCount keep
										// their earlier values and the finish code is still sent.
										handler.sendEmptyMessage(LOAD_SCHOOL_FINISH);
									} else {
										handler.sendEmptyMessage(3);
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
							// Codes: 2 when no response came, 3 for a status other than 1 or empty
							// data, 4 for a parse failure, 0 without network.
							handler.sendEmptyMessage(2);
						}
					} else {
						handler.sendEmptyMessage(0);
					}
					return null;
				}

		/**
		 * Runs on the UI thread after every outcome and stops the pull-to-refresh animation of the
		 * current page's grid.
		 */
		protected void onPostExecute(Void result) {
			if (views != null && views.size() != 0) {
				views.get(page-1).onRefreshComplete();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Loads the subcategories of bigTypeId; on success handleMessage calls initTypeSelector, with
	 * the same error codes as LoadSchoolThread.
	 */
	class LoadTypeThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			if (Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("type", bigTypeId+"");
				ResultVo resultVo = Util.getRemoteInfo(typeUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() == 1 && JStringUtils.isNotBlank(resultVo.getDataStr())) {
						try {
							types = JSON.parseArray(resultVo.getDataStr(), TrainType.class);
							handler.sendEmptyMessage(LOAD_TYPE_FINISH);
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
	 * Each cell's image gets full width and the height of the park_pic drawable, and images are
	 * loaded at that drawable's size.
	 */
	class SchoolAdpater extends SimpleBaseAdapter<TrainSchool> {

		int width,height;
		LinearLayout.LayoutParams p;
		
		protected SchoolAdpater(Context c, List<TrainSchool> datas) {
			super(c, datas);
			int[] wh = Util.getBitMapWidthAndHeight(R.drawable.park_pic);
			width=wh[0];
			height=wh[1];
			p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TrainSchool school = datas.get(position);
			// The holder kept as the view tag spares another findViewById when a cell is recycled.
			Holder holder;
			if (convertView != null) {
				holder = (Holder) convertView.getTag();
			} else {
				holder = new Holder();
				convertView = LayoutInflater.from(c).inflate(R.layout.abord_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.icon);
				holder.imageView.setLayoutParams(p);
				convertView.setTag(holder);
				convertView.setBackgroundDrawable(SoyoSelector.getStatusXmlDrawables(R.drawable.edit_bg, R.drawable.edit_bg_1));
			}
			// recycled views must open the school of their current position
			convertView.setOnClickListener(new SchoolItemClick(school));
			if (JStringUtils.isNotEmpty(school.getIcon())) {
				// An image load starts on every bind, including when a cell scrolls back into
				// view.
				new LoadImageThread(holder.imageView, school.getIcon(),width,height).execute();
			}
			return convertView;
		}
	}

	class Holder {
		ImageView imageView;
	}

	class SchoolItemClick implements OnClickListener {
		TrainSchool school;

		public SchoolItemClick(TrainSchool school) {
			super();
			this.school = school;
		}

		@Override
		public void onClick(View v) {
			// Reuses the incoming intent, so its "type" extra travels along with the school, which
			// is passed as JSON.
			Intent intent = getIntent();
			intent.putExtra("school", JSON.toJSONString(school));
			intent.setClass(currentActivity, SchoolActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Pages are the prebuilt grids in views and the count is totalPage; setContent creates enough
	 * grids before the adapter is attached.
	 */
	class AbordAdpater extends PagerAdapter {

		public Object instantiateItem(View container, int position) {
			ViewGroup group = (ViewGroup) container;

			// Position p shows views.get(p), matching page = p+1.
			View view = views.get(position);
			
			group.addView(view, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return totalPage;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case LOAD_SCHOOL_FINISH:
			setContent();
			// Lets the pager pick up a totalPage changed by setContent.
			if (viewPager.getAdapter() != null) {
				viewPager.getAdapter().notifyDataSetChanged();
			}
			break;
		case LOAD_TYPE_FINISH:
			initTypeSelector();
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
		
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}

	private void setContent() {
		LinearLayout.LayoutParams p1 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p1.leftMargin = 5;
		// Ceiling division: a totalCount of 20 gives 20/9 = 2 plus 1 for the remainder, so 3
		// pages; 18 gives exactly 2; 0 gives 0, and the pager adapter is removed.
		if (totalCount % pageNumber == 0) {
			totalPage = totalCount / pageNumber;
		} else {
			totalPage = (totalCount / pageNumber) + 1;
		}
		Log.w("Text", totalPage+"");
		// Grids and coin icons are built for the pages that have none yet, so a type with more
		// pages than the ones loaded before gets its grids; existing ones are reused.
		for (int i = views.size(); i < totalPage; i++) {

			ImageView icon = new ImageView(this);
			icon.setScaleType(ScaleType.CENTER);
			// The id equals the zero-based page index, which onPageSelected compares to highlight
			// the matching coin.
			icon.setId(i);
			icon.setImageBitmap(Util.getBitmap(R.drawable.coin));
			// Only the first coin ever created starts highlighted, since the pager opens on the
			// first page.
			if (i == 0)
				icon.setImageBitmap(Util.getBitmap(R.drawable.coin_1));
			coinLayout.addView(icon, p1);

			PullToRefreshGridView gridView = new PullToRefreshGridView(currentActivity);
			
			gridView.setOnRefreshListener(this);
			gridView.getRefreshableView().setNumColumns(3);
			gridView.getRefreshableView().setVerticalSpacing(8);
			gridView.getRefreshableView().setHorizontalSpacing(8);
			
			views.add(gridView);
		}

		if (totalPage > 0) {
			if (viewPager.getAdapter() == null) {
				viewPager.setAdapter(new AbordAdpater());
			}

			// Only the current page's grid receives the fetched list; other pages load when they
			// are selected.
			if (schools != null && !schools.isEmpty()) {
				views.get(page-1).setAdapter(new SchoolAdpater(AbordActivity.this, schools));
			}

			// The listener is replaced on every load.
			viewPager.setOnPageChangeListener(new OnPageChangeListener() {

				public void onPageSelected(int postiton) {
					// Moves page, re-highlights the coin and fetches the page only when its grid
					// has no adapter yet, so revisiting a loaded page does not refetch.
					page=postiton+1;
					for (int i = 0; i < coinLayout.getChildCount(); i++) {
						ImageView v = (ImageView) coinLayout.getChildAt(i);
						v.setImageBitmap(Util.getBitmap(R.drawable.coin));
						if (v.getId() == postiton)
							v.setImageBitmap(Util.getBitmap(R.drawable.coin_1));
					}
					PullToRefreshGridView gridView = views.get(page-1);
					if(gridView != null && gridView.getRefreshableView().getAdapter() == null)
						onRefresh(views.get(postiton));
				}

				public void onPageScrolled(int arg0, float arg1, int arg2) {

				}

				public void onPageScrollStateChanged(int arg0) {

				}
			});
		} else {
			viewPager.setAdapter(null);
		}
	}

	private void initTypeSelector() {
		if (types != null && !types.isEmpty()) {
			keyword.setEnabled(true);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.sp_item);
			for (TrainType t : types) {
				adapter.add(t.getName());
			}
			adapter.setDropDownViewResource(R.layout.sp_dropdown_item);
			spinAreas.setAdapter(adapter);

			// Clears the pager's children and assumes one page until the first school load sets
			// totalPage.
			viewPager.removeAllViews();
			totalPage=1;
			spinAreas.setOnItemSelectedListener(new OnItemSelectedListener() {

				// A new type always restarts at page 1 and is loaded into the first grid; the
				// grids lose the previous type's schools, so each page loads again for this type.
				public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
					page=1;
					// Before the first school load there are no grids yet, so the first selection
					// reaches onRefresh with null.
					if (views != null && views.size()>0){
						for (PullToRefreshGridView v : views)
							v.setAdapter(null);
						onRefresh(views.getFirst());
						if(viewPager!=null&&viewPager.getAdapter()!=null){
							viewPager.getAdapter().notifyDataSetChanged();
						}
						
					}
					else
						onRefresh(null);
				}

				public void onNothingSelected(AdapterView<?> arg0) {

				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_share:
			if(types == null || types.isEmpty()){
				new LoadTypeThread().execute();
			}else{
			if(views != null && views.size() != 0)
				onRefresh(views.get(page-1));}
			break;
		default:
			break;
		}
	}
	
}
