/*
 * Shows the logged-in user's favourites in a pull-to-refresh list, loading them a page at a time
 * from the server and letting the user mark entries and delete them. LoadFavouriteThread fetches
 * one page in the background and posts either the rows or an error code to handleMessage on the
 * main thread, which merges the rows into the shared favourites list and rebuilds the
 * FavouriteItemAdpater. The flag field switches the title-bar button between edit and delete
 * modes; in delete mode the adapter shows checkboxes that fill deleteFavIds, and its keys are sent
 * as a comma-separated id list to the delete URL. Tapping a row opens a detail screen chosen by
 * the favourite's position code; code 6 first fetches media info and then opens a player. The
 * loading flag and the server total stop the scroll listener from starting overlapping loads or
 * asking for pages past the end.
 */
package com.galsavel.soyo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.abord.SchoolActivity;
import com.galsavel.soyo.activity.child.RearTopicActivity;
import com.galsavel.soyo.activity.event.EventInfoActivity;
import com.galsavel.soyo.activity.hot.TopicActivity;
import com.galsavel.soyo.activity.sound.ReadAudioPlayActivity;
import com.galsavel.soyo.activity.sound.ReadVideoPlayActivity;
import com.galsavel.soyo.domain.Favourite;
import com.galsavel.soyo.domain.ReadType;
import com.galsavel.soyo.domain.Reader;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.PageData;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

//收藏列表页面
public class MyFavouriteActivity extends BaseActivity implements PullToRefreshBase.OnRefreshListener<ListView>, Handler.Callback{

	private PullToRefreshListView pullToRefreshListView;
	private String favouriteUrl;
	private String mediaUrl;
	private int total;
	private Handler handler;
	private List<Favourite> favourites;
	private int page = 1;
	private int numberpage;
	private User user;
	private String deleteUrl;
	private Reader reader;
	/**
	 * MODIFY_FLAG is browse mode, where rows show a right arrow; DELETE_FLAG shows checkboxes
	 * instead. flag starts at 0, so the screen opens in MODIFY_FLAG.
	 */
	private static final int MODIFY_FLAG = 0,DELETE_FLAG = 1; 
	private int flag;
	/**
	 * Keyed by favourite id, so a row checked twice is stored once. onRefresh replaces it with a
	 * new array, so each refresh drops all marks.
	 */
	private SparseArray<Favourite>  deleteFavIds;
	// true while a LoadFavouriteThread runs
	private boolean loading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		putActivity();
		pullToRefreshListView = new PullToRefreshListView(this);
		favouriteUrl = Util.getUrl(R.string.url_favourite_list);
		mediaUrl = Util.getUrl(R.string.url_book_mediaUrl);
		deleteUrl = Util.getUrl(R.string.url_favourite_delete);
		handler = new Handler(this);
		numberpage = Util.getPageNumber();
		user = Util.getLoginUser();
		addView(pullToRefreshListView, getString(R.string.my_favourite));
		footLayout.setVisibility(View.VISIBLE);
		btnMyFavorite.setBackgroundDrawable(Util.getBitmapDrawable(R.drawable.fav_1));
		// The favourites footer button is shown in its selected state and given no listener,
		// because this screen is already open.
		btnMyFavorite.setOnClickListener(null);
		favourites = new ArrayList<Favourite>();
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_edit, R.drawable.btn_edit_1));
		btnShare.setText("编辑");
		// Loads the first page before the listener is attached. It also creates deleteFavIds,
		// which onClick and the adapter need to be non-null.
		onRefresh(pullToRefreshListView);
		pullToRefreshListView.setOnRefreshListener(this);
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The next page is requested only when scrolling stops on the last row, no load
				// runs and the server total exceeds what is loaded.
				if (scrollState == SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() == view.getCount() - 1) {
					// For example, with total 25 and a page size of 10, page 1 leaves 10 rows, so
					// page becomes 2. After page 3 all 25 rows are loaded, and scrolling no longer
					// asks for more.
					if (!loading && total > favourites.size()) {
						page++;
						moreLayout.setVisibility(View.VISIBLE);
						onRefresh(pullToRefreshListView);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
		case R.id.btn_share: // 编辑
			// The first tap enters delete mode. A new adapter is set so that every row redraws
			// with its checkbox.
			if (flag == MODIFY_FLAG) {
				flag = DELETE_FLAG;
				btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_delete, R.drawable.btn_delete_1));
				btnShare.setText("删除");
				pullToRefreshListView.getRefreshableView().setAdapter(new FavouriteItemAdpater(MyFavouriteActivity.this, favourites));
			} else if (flag == DELETE_FLAG && deleteFavIds.size() > 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						StringBuffer sb = new StringBuffer();
						int k = deleteFavIds.size();
						
						// SparseArray keys come out in ascending order, and the trailing comma is
						// removed afterwards: ids 40 and 12 become "12,40".
						for (int i=0; i<k; i++) {
							sb.append(deleteFavIds.keyAt(i)).append(",");
						}
						if (sb.length()>0) {
							sb.deleteCharAt(sb.length()-1);
						}
						if (Util.getNetwork()) {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("ids", sb.toString());
							ResultVo resultVo = Util.getRemoteInfo(deleteUrl, param);
							if (resultVo != null) {
								// Status 1 posts message 6, which reloads the list; any other
								// status posts 7; a null result posts 2; no network posts 0.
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
				}).start();
			}
			break;
		case R.id.btn_back: // 返回
			// Back in delete mode leaves delete mode instead of closing the screen. The checked
			// ids stay in deleteFavIds and show checked again if edit is tapped.
			if (flag == DELETE_FLAG) {
				flag = MODIFY_FLAG;
				btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_edit, R.drawable.btn_edit_1));
				btnShare.setText("编辑");
				pullToRefreshListView.getRefreshableView().setAdapter(new FavouriteItemAdpater(MyFavouriteActivity.this, favourites));
			} else {
				finish();
			}
			break;
		case R.id.btn_index: // 首页
			intent.setClass(currentActivity, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_setting: // 设置
			intent = new Intent(currentActivity, SetActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_myhome: // 我的家园
			if (Util.getLoginUser() != null) {
				intent.setClass(currentActivity, MyHomeActivity.class);
			} else {
				intent.putExtra("loginPosition", 3);
				intent.setClass(currentActivity, LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btn_myfavorite: // 我的收藏
			if (Util.getLoginUser() != null) {
				intent.setClass(currentActivity, MyFavouriteActivity.class);
			} else {
				intent.putExtra("loginPosition", 2);
				intent.setClass(currentActivity, LoginActivity.class);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	//检查是否存在favourite,存在则替换
	public boolean exist(Favourite f) {
		// Replaces the first entry with the same id by f at the same index and returns true, so a
		// page fetched again updates its rows in place without reordering. The loop ends right
		// after the change, so iteration never continues over the modified list.
		for (Favourite fv : favourites) {
			if (fv.getId() == f.getId()) {
				int index = favourites.indexOf(fv);
				favourites.remove(index);
				favourites.add(index, f);
				return true;
			}
		}
		return false;
	}

	//处理消息
	@Override
	public boolean handleMessage(Message msg) {
		// What arrives here: 0 means no network, 1 a loaded page, 2 no result from the host, 3 a
		// zero status or empty data, 4 page data that did not parse, 5 media info that is ready, 6
		// a successful delete and 7 a failed delete.
		switch (msg.what) {
			case 0:
				Util.showToast(getString(R.string.network_error));
				break;
			case 1:
				// the rows of the page the worker loaded, merged here on the main thread
				if (msg.obj != null) {
					for (Favourite f : (List<Favourite>) msg.obj) {
						if (!exist(f)) {
							favourites.add(f);
						}
					}
				}
				setContent();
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
				Intent intent = new Intent();
				List<Reader> readers = new ArrayList<Reader>();
				readers.add(reader);
				intent.putExtra("readers", JSON.toJSONString(readers));
				// Type 2 opens the video player. Any other type, or a null reader, opens the audio
				// player. Either way the player receives a one-element JSON list.
				if (reader != null && reader.getType() == 2) {
					intent.setClass(currentActivity, ReadVideoPlayActivity.class);
				} else {
					intent.setClass(currentActivity, ReadAudioPlayActivity.class);
				}
				startActivity(intent);
				break;
			case 6:
				Util.showToast(getString(R.string.delete_favourite_success));
				deleteFavIds.clear();
				flag = MODIFY_FLAG;
				// The list is emptied before the reload so deleted items cannot survive the merge
				// in exist(); the reload starts again from the first page.
				favourites.clear();
				page = 1;
				// loading is set just as onRefresh sets it, so the scroll listener cannot start a
				// second load while this reload runs.
				loading = true;
				new LoadFavouriteThread().execute();
				// The adapter is set on the emptied list so that the deleted rows disappear at
				// once, before message 1 fills the list again.
				pullToRefreshListView.getRefreshableView().setAdapter(new FavouriteItemAdpater(MyFavouriteActivity.this, favourites));
				break;
			case 7:
				Util.showToast(getString(R.string.delete_favourite_failer));
				break;
			default:
				break;
		}
		// Whatever the message, the spinner and the "more" footer are hidden and the edit button
		// is shown again. Returning false also lets the Handler's own handleMessage run.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
	
	private void setContent() {
		ListView listView = pullToRefreshListView.getRefreshableView();
		listView.setAdapter(new FavouriteItemAdpater(MyFavouriteActivity.this, favourites));
		// Scrolls to the first row of the page just loaded. With page 3 and a page size of 10 this
		// is position 20; for page 1 it is the top.
		listView.setSelection((page-1)*numberpage);
	}


	//加载我的收藏,线程
	class LoadFavouriteThread extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Runs on a background thread. total is written directly from here, while the rows
			// reach the main thread only through a message.
			if(Util.getNetwork()) {
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("mid", user.getId()+"");
				param.put("pageNum", page+"");
				param.put("numPerPage", numberpage+"");
				ResultVo resultVo = Util.getRemoteInfo(favouriteUrl, param);
				if (resultVo != null) {
					if (resultVo.getStatus() != 0 && JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						PageData pageData = JSON.parseObject(resultVo.getDataStr(), PageData.class);
						if (pageData != null) {
							total = pageData.getTotalCount();
							List<Favourite> list = null;
							// An empty result string leaves list null, and the handler then skips
							// the merge.
							if (JStringUtils.isNotEmpty(pageData.getResult())) {
								list = JSON.parseArray(pageData.getResult(), Favourite.class);
							}
							// Sent even if the result list is empty, so the adapter is still
							// rebuilt; the handler merges the rows into the shown list.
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
			// Runs on the main thread whether or not the load succeeded. It ends the pull
			// animation and clears loading so that scrolling can request the next page.
			pullToRefreshListView.onRefreshComplete();
			loading = false;
			super.onPostExecute(result);
		}
	}
	
	
	//我的收藏列表,适配器
	class FavouriteItemAdpater extends SimpleBaseAdapter<Favourite> {
		/**
		 * Built for each adapter instance. wh, the size of the topic icon, sets the size of every
		 * row icon and is the target size passed to LoadImageThread; w is the width of the check
		 * drawable.
		 */
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.topic_icon);
		int w = Util.getBitMapWidthAndHeight(R.drawable.check)[0];
		/**
		 * One LayoutParams object is shared by all row icons of this adapter. It places each icon
		 * to the right of the checkbox, centred vertically.
		 */
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(wh[0], wh[1]);
		protected FavouriteItemAdpater(Context c, List<Favourite> datas) {
			super(c, datas);
			p.leftMargin=5;
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			p.addRule(RelativeLayout.RIGHT_OF, R.id.item_check);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Favourite fv = datas.get(position);
			View view = convertView;
			Holder holder = null;
			// Recycled rows keep their Holder in the view tag, so the child views are looked up
			// only when a row is first inflated.
			if(view != null) {
				holder = (Holder) view.getTag();
			}else{
				holder = new Holder();
				view = LayoutInflater.from(c).inflate(R.layout.favourite_item, null); 
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				holder.layout=(LinearLayout)view.findViewById(R.id.titieLayout);
				holder.check = (CheckBox) view.findViewById(R.id.item_check);
				holder.check.setWidth(w);
				holder.check.setButtonDrawable(SoyoSelector.getStatusDrawables(R.drawable.check, R.drawable.checked));
				holder.icon = (ImageView)view.findViewById(R.id.item_icon);
				holder.icon.setLayoutParams(p);
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.default_pic));
				holder.title = (TextView)view.findViewById(R.id.title);
				holder.position = (TextView)view.findViewById(R.id.position);
				holder.date = (TextView)view.findViewById(R.id.date);
				holder.right = (ImageView) view.findViewById(R.id.icon_right);
				holder.right.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
				view.setTag(holder);
			}
			// flag is read each time a row is bound. A mode switch sets a new adapter, so every
			// visible row rebinds.
			if (flag == MODIFY_FLAG) {
				holder.check.setVisibility(View.GONE);
				holder.right.setVisibility(View.VISIBLE);
			} else if (flag == DELETE_FLAG) {
				holder.check.setVisibility(View.VISIBLE);
				holder.right.setVisibility(View.GONE);
			}
			if(JStringUtils.isNotEmpty(fv.getIcon())) {
				// Loads the image asynchronously on each bind. If the icon is empty, the ImageView
				// keeps whatever bitmap it already holds.
				new LoadImageThread(holder.icon, fv.getIcon(), wh[0], wh[1]).execute();
			}
			if (JStringUtils.isNotBlank(fv.getTitle())) {
				holder.title.setText(fv.getTitle());
			}
			// getOiddate is passed to Date as epoch milliseconds and shown as yyyy-MM-dd.
			holder.date.setText("发布时间:\t"+sf.format(new Date(fv.getOiddate())));
			holder.position.setText("所在位置:\t"+MyFavouriteActivity.this.getPosition(fv.getPosition()));
			view.setOnClickListener((new FavItemClick(fv)));
			// Keeps deleteFavIds in step with the checkbox. The index checks make repeated
			// checking or unchecking harmless.
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						if (deleteFavIds.indexOfKey(fv.getId()) < 0) {
							deleteFavIds.put(fv.getId(), fv);
						}
					} else {
						if (deleteFavIds.indexOfKey(fv.getId()) >= 0) {
							deleteFavIds.remove(fv.getId());
						}
					}
				}
			});
			// after the listener is set, so the recycled checkbox shows this row's state
			holder.check.setChecked(deleteFavIds.indexOfKey(fv.getId()) >= 0);
			return view;
		}	
	}
	
	class FavItemClick implements View.OnClickListener{
		Favourite fv;
		public FavItemClick(Favourite fv) {
			this.fv = fv;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// Codes 1, 2, 3 and 7 open SchoolActivity with types 3, 2, 1 and 4. Code 5 opens
			// RearTopicActivity, 8 and 9 open TopicActivity with types 1 and 2, and 10 opens
			// EventInfoActivity. Code 6 fetches media first. Code 4 and any other value do
			// nothing.
			switch (fv.getPosition()) {
			case 1:
				intent.putExtra("type", 3);
				intent.putExtra("schoolId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, SchoolActivity.class);
				startActivity(intent);
				break;
			case 2:
				intent.putExtra("type", 2);
				intent.putExtra("schoolId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, SchoolActivity.class);
				startActivity(intent);
				break;
			case 3:
				intent.putExtra("type", 1);
				intent.putExtra("schoolId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, SchoolActivity.class);
				startActivity(intent);
				break;
			case 5: //育儿问答
				intent.putExtra("topicId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, RearTopicActivity.class);
				startActivity(intent);
				break;
			case 6:
				// Runs on a plain thread. The parsed Reader is stored in the activity field, and
				// message 5 reads it on the main thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (Util.getNetwork()) {
							HashMap<String, String> param = new HashMap<String, String>();
							param.put("id", fv.getOid() + "");
							ResultVo resultVo = Util.getRemoteInfo(mediaUrl, param);
							if (resultVo != null) {
								if (resultVo.getStatus() != 0 && JStringUtils.isNotEmpty(resultVo.getDataStr())) {
									reader = JSON.parseObject(resultVo.getDataStr(), Reader.class);
									// bookType arrives as a JSON object string and is replaced by
									// that object's name before it is passed to the player.
									ReadType readType = JSON.parseObject(reader.getBookType(), ReadType.class);
									reader.setBookType(readType.getName());
									handler.sendEmptyMessage(5);
								} else {
									handler.sendEmptyMessage(3);
								}
							} else {
								handler.sendEmptyMessage(2);
							}
						} else {
							handler.sendEmptyMessage(0);
						}
					}
				}).start();
				break;
			case 7:
				intent.putExtra("type", 4);
				intent.putExtra("schoolId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, SchoolActivity.class);
				startActivity(intent);
				break;
			case 8:
				intent.putExtra("topicId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.putExtra("type", 1);
				intent.setClass(currentActivity, TopicActivity.class);
				startActivity(intent);
				break;
			case 9:
				intent.putExtra("topicId", fv.getOid());
				intent.putExtra("type", 2);
				intent.putExtra("favFlag", true);
				intent.setClass(currentActivity, TopicActivity.class);
				startActivity(intent);
				break;
			case 10:
				intent.putExtra("eventId", fv.getOid());
				intent.putExtra("favFlag", true);
				intent.putExtra("all", true);
				intent.setClass(currentActivity, EventInfoActivity.class);
				startActivity(intent);
			default:
				break;
			}
		}
	}

	//刷新列表
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// Does not reset page, so a pull reloads the page last requested; exist() then replaces
		// rows with matching ids in place.
		deleteFavIds = new SparseArray<Favourite>();
		gifView.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		loading = true;
		new LoadFavouriteThread().execute();
		
	}
	//收藏位置
	public String getPosition(int position) {
		// Uses the same position codes as FavItemClick. Any code outside 1 to 10 shows "未知".
		String typeStr = "未知";
		switch (position) {
		case 1:
			typeStr = "外语培训";
			break;
		case 2:
			typeStr = "出国留学";
			break;
		case 3:
			typeStr = "就业培训";
			break;
		case 4:
			typeStr = "心理咨询";
			break;
		case 5:
			typeStr = "育儿问答";
			break;
		case 6:
			typeStr = "有声读物";
			break;
		case 7:
			typeStr = "学习社区";
			break;
		case 8:
			typeStr = "热点话题";
			break;
		case 9:
			typeStr = "教育访谈";
			break;
		case 10:
			typeStr = "活动策划";
			break;
		default:
			break;
		}
		return typeStr;
	}
	
	//列表view
	class Holder{
		LinearLayout layout;
		CheckBox check;
		ImageView icon;
		TextView title;
		TextView position;
		TextView date;
		ImageView right;
	}
}
