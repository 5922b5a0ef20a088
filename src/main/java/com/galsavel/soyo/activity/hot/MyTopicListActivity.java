/*
 * Shows the logged-in user's own topics in a pull-to-refresh list and lets the user select several
 * of them and send their ids in one request. A refresh runs LoadMyTopicThread in the background,
 * which posts a coded message to the shared Handler. handleMessage then merges fetched topics into
 * the topics list on the main thread and rebinds HotTopicItemAdpater, or shows an error toast. The
 * flag field switches rows between normal and checkbox mode and the edit button toggles it.
 * Checked rows collect in deleteTopicIds, which the request sends as comma-separated ids before
 * code 6 clears the selection and reloads.
 */
package com.galsavel.soyo.activity.hot;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.MainActivity;
import com.galsavel.soyo.activity.MyFavouriteActivity;
import com.galsavel.soyo.activity.MyHomeActivity;
import com.galsavel.soyo.activity.SetActivity;
import com.galsavel.soyo.domain.HotTopic;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyTopicListActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ListView>,Handler.Callback{
	private PullToRefreshListView topicList;
	private User user;
	private Handler handler;
	/**
	 * Filled only on the main thread in handleMessage; every adapter created here binds to this
	 * same list instance.
	 */
	private List<HotTopic> topics;
	private String queryURl;
	/**
	 * MODIFY_FLAG (0) is the normal mode and DELETE_FLAG (1) is the checkbox mode.
	 */
	private int flag;
	private static final int MODIFY_FLAG=0;
	private static final int DELETE_FLAG=1;
	/**
	 * Keyed by topic id; it is null until the edit button first switches to checkbox mode, and
	 * each switch starts a fresh, empty one.
	 */
	private SparseArray<HotTopic> deleteTopicIds;
	private String deleteUrl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity=this;
		putActivity();
		user=Util.getLoginUser();
		queryURl=Util.getUrl(R.string.url_topic_myTopic);
		deleteUrl=Util.getUrl(R.string.url_topic_setreplayunshow);
		addView(R.layout.activity_hot,R.string.my_topic);
		
		findViewById(R.id.flashLayout).setVisibility(View.GONE);
		topicList=(PullToRefreshListView) findViewById(R.id.topicList);
		topicList.setOnRefreshListener(this);
		// Handler and topics are set before the first refresh because the background task posts to
		// handler and message 1 appends to topics.
		handler=new Handler(this);
		topics=new ArrayList<HotTopic>();
		onRefresh(topicList);
		// onRefresh has just hidden this button; handleMessage shows it again once the load
		// reports back.
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_edit, R.drawable.btn_edit_1));
		btnShare.setText("编辑");
	}

	
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		// The loading indicators stay visible until handleMessage hides them after any result
		// code.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadMyTopicThread().execute();
	}
	
	class LoadMyTopicThread extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			
			// Each outcome maps to one message code: 0 no network, 2 no reply, 3 failed status or
			// empty data, 4 unparsable data, 1 the parsed list.
			if (Util.getNetwork()) {
				HashMap<String, String> param=new HashMap<String, String>();
				param.put("mid",user.getId()+"");
				ResultVo resultVo=Util.getRemoteInfo(queryURl, param);
				if (resultVo!=null) {
					// Any nonzero status counts as success here, whereas the id request below
					// accepts only status 1.
					if (resultVo.getStatus()!=0&&JStringUtils.isNotEmpty(resultVo.getDataStr())) {
						List<HotTopic> list=null;
						try {
							list=JSON.parseArray(resultVo.getDataStr(), HotTopic.class);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						if (list!=null) {
							// The topics are merged on the main thread, in handleMessage.
							handler.obtainMessage(1, list).sendToTarget();
						}else{
							handler.sendEmptyMessage(4);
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
			// Runs on the main thread after doInBackground returns, so the pull-to-refresh header
			// closes whatever code was posted.
			topicList.onRefreshComplete();
			super.onPostExecute(result);
		}
		
	}
	
	

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			// Merging keeps order: a fetched topic whose id is already listed replaces that entry
			// in place, and new ids are appended. With ids 1,2 listed and 2,3 fetched, the list
			// becomes 1, new 2, 3.
			for (HotTopic hotTopic : (List<HotTopic>) msg.obj) {
				if (!exist(hotTopic)) {
					topics.add(hotTopic);
				}
			}
			ListView lv=topicList.getRefreshableView();
			lv.setCacheColorHint(getResources().getColor(R.color.transparent));
			// A new adapter is set on each load instead of notifying the old one.
			lv.setAdapter(new HotTopicItemAdpater(this, topics));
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
	  	case 6:
	  		Util.showToast(getString(R.string.delete_favourite_success));
	  		// On success the selection is emptied, rows return to normal mode and the list is
	  		// cleared before reloading from the server.
	  		deleteTopicIds.clear();
			flag = MODIFY_FLAG;
			topics.clear();
			new LoadMyTopicThread().execute();
			// The empty list is shown until the reload's message 1 binds the fresh topics.
			topicList.getRefreshableView().setAdapter(new HotTopicItemAdpater(this, topics));
	  		break;
		default:
			break;
		}
		// These run for every code, including error toasts and code 6, which has just started
		// another load.
		gifView.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	
	class HotTopicItemAdpater extends SimpleBaseAdapter<HotTopic>{
		private int[] wh;
		private RelativeLayout.LayoutParams p;
		int w;
		protected HotTopicItemAdpater(Context c, List<HotTopic> datas) {
			super(c, datas);
			
			// wh holds the icon drawable's width and height; images are loaded at this size and
			// the icon is placed right of the checkbox.
			wh = Util.getBitMapWidthAndHeight(R.drawable.topic_icon);
			p=new RelativeLayout.LayoutParams(wh[0],wh[1]);
			p.leftMargin=5;
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			p.addRule(RelativeLayout.RIGHT_OF,R.id.topic_item_check);
			// Only the check drawable's width is used, so every row's checkbox gets the same
			// width.
			w=Util.getBitMapWidthAndHeight(R.drawable.check)[0];
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			final HotTopic topic=datas.get(position);
			View view=convertView;
			Holder holder;
			// A recycled row reuses the view lookups stored in its tag.
			if (view!=null) {
				holder=(Holder) view.getTag();
			}else{
				holder=new Holder();
				view=LayoutInflater.from(c).inflate(R.layout.topic_item, null);
				view.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list, R.drawable.list_1));
				holder.icon=(ImageView) view.findViewById(R.id.icon);
				holder.icon.setLayoutParams(p);
				holder.title=(TextView) view.findViewById(R.id.title);
				holder.brief=(TextView) view.findViewById(R.id.brief);
				holder.readAll=(TextView) view.findViewById(R.id.readAll);
				holder.right=(ImageView) view.findViewById(R.id.right);
				holder.check=(CheckBox) view.findViewById(R.id.topic_item_check);
				holder.check.setWidth(w);
				holder.check.setButtonDrawable(SoyoSelector.getStatusDrawables(R.drawable.check, R.drawable.checked));
				view.setTag(holder);
			}
			// Every bind resets what a recycled row showed before.
			holder.icon.setImageBitmap(Util.getBitmap(R.drawable.default_pic));
			Log.d("tst", flag+"");
			// The row's checkbox and arrow swap visibility with the mode; any other flag value
			// leaves them as they were.
			if(flag==MODIFY_FLAG){
				holder.check.setVisibility(View.GONE);
				holder.right.setVisibility(View.VISIBLE);
			}else if(flag==DELETE_FLAG){
				holder.check.setVisibility(View.VISIBLE);
				holder.right.setVisibility(View.GONE);
			}
			
			if (JStringUtils.isNotEmpty(topic.getPic())) {
				// The placeholder stays until this background load sets the picture.
				new LoadImageThread(holder.icon, topic.getPic(), wh[0], wh[1]).execute();
			}
			if (JStringUtils.isNotBlank(topic.getTitle())) {
				holder.title.setText(topic.getTitle());
			}else{
				holder.title.setText("");
			}
			
			if (JStringUtils.isNotBlank(topic.getContent())) {
				String content=Html.fromHtml(topic.getContent()).toString();
				// Text over 80 characters is cut to its first 40 plus "..."; a 100-character text
				// shows 40 characters and the dots, while one of 80 or fewer shows whole.
				if (content.length()>80) {
					content=content.substring(0,40)+"...";
				}
				holder.brief.setText(content);
			}else{
				holder.brief.setText("");
			}

			// track the topics selected for deletion
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked){
						// Because the map is keyed by id, a topic is stored at most once however
						// often its box is toggled.
						if(deleteTopicIds.indexOfKey(topic.getId())<0){
							deleteTopicIds.put(topic.getId(), topic);
						}
					}else{
						if(deleteTopicIds.indexOfKey(topic.getId())>=0){
							deleteTopicIds.remove(topic.getId());
						}
					}
				}
			});
			// Set after the row's own listener, so the box shows whether this topic is checked.
			holder.check.setChecked(deleteTopicIds!=null&&deleteTopicIds.indexOfKey(topic.getId())>=0);
			
			view.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Reusing the activity's own intent carries its existing extras along with the
					// topic JSON, title and type.
					Intent intent=getIntent();
					intent.putExtra("topic", JSON.toJSONString(topic));
					intent.putExtra("title", getString(R.string.my_topic));
					intent.putExtra("type", topic.getType());
					intent.setClass(currentActivity, TopicActivity.class);
					startActivity(intent);
				}
			});
			
			// A sizing task is queued for each bind, so a recycled row is resized again for its
			// new content.
			new UpdateLineThread(view, holder).execute();
			return view;
		}
	}
	
	
	// sizes the row to fit its text or icon once it has been laid out
	class UpdateLineThread extends AsyncTask<Void, Void, Void>{
		View convertView;
		Holder holder;
		public UpdateLineThread(View convertView,Holder holder){
			this.convertView=convertView;
			this.holder=holder;
		}
		@Override
		protected Void doInBackground(Void... params) {
			// The background step does nothing; it only defers onPostExecute to a later pass on
			// the main thread than getView.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Row height is the larger of the three text views' heights and the icon height, plus
			// 30. Text of 40+60+20=120 with a 90 icon gives 150.
			int count=holder.title.getHeight()+holder.brief.getHeight()+holder.readAll.getHeight();
			if(count<holder.icon.getHeight()){
				count=holder.icon.getHeight();
			}
			
			AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					count+30);
			convertView.setLayoutParams(params);
			
		}
	}
	
	
	class Holder{
		TextView brief;
		ImageView icon,right;
		TextView title;
		TextView readAll;
		CheckBox check;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent=new Intent();
		switch(v.getId()){
		case R.id.btn_back:
			// Back first leaves checkbox mode and restores the edit button; only in normal mode
			// does it close the screen.
			if(flag==DELETE_FLAG){
				flag=MODIFY_FLAG;
				btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_edit, R.drawable.btn_edit_1));
				btnShare.setText("编辑");
				topicList.getRefreshableView().setAdapter(new HotTopicItemAdpater(this, topics));;
			}else{
				finish();
			}
			break;
		case R.id.btn_index:
			intent.setClass(currentActivity, MainActivity.class);
			startActivity(intent);
			break;
		case R.id.btn_setting:
			startActivity(new Intent(currentActivity,SetActivity.class));
			break;
		case R.id.btn_share:
			if(flag==MODIFY_FLAG){
				flag=DELETE_FLAG;
				// Entering checkbox mode always starts with no rows selected.
				deleteTopicIds=new SparseArray<HotTopic>();
				btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.btn_delete, R.drawable.btn_delete_1));
				btnShare.setText("删除");
				topicList.getRefreshableView().setAdapter(new HotTopicItemAdpater(this, topics));;
			}else if(flag==DELETE_FLAG){
				
				// With nothing selected, pressing the button again does nothing.
				if(deleteTopicIds.size()>0){
					new Thread(new Runnable(){

						@Override
						public void run() {
							StringBuffer sb=new StringBuffer();
							int k=deleteTopicIds.size();
							// SparseArray keys come back in ascending order, so ids 12 and 5 are
							// sent as "5,12"; the trailing comma is then removed.
							for (int i = 0; i < k; i++) {
								sb.append(deleteTopicIds.keyAt(i)).append(",");
							}
							if(sb.length()>0){
								sb.deleteCharAt(sb.length()-1);
							}
							
							if(Util.getNetwork()){
								HashMap<String, String> param=new HashMap<String, String>();
								param.put("ids", sb.toString());
								param.put("mid", String.valueOf(Util.getLoginUser().getId()));
								ResultVo resultVo=Util.getRemoteInfo(deleteUrl, param);
								if(resultVo!=null){
									// Results reuse handleMessage codes: 6 success, 3 refused, 2
									// no reply, 0 no network.
									if(resultVo.getStatus()==1){
										handler.sendEmptyMessage(6);
									}else{
										handler.sendEmptyMessage(3);
									}
								}else{
									handler.sendEmptyMessage(2);
								}
							}else{
								handler.sendEmptyMessage(0);
							}
						}
					}).start();
				}
			}
			break;
		case R.id.btn_myfavorite:
			// Favourites and home open directly when logged in; otherwise the login screen is
			// opened with a position extra of 2 or 3.
			User user=Util.getLoginUser();
			if (user!=null) {
				intent.setClass(currentActivity, MyFavouriteActivity.class);
			}else{
				intent.putExtra("loginPosition",2);
				intent.setClass(currentActivity, LoginActivity.class);
			}
			startActivity(intent);
			break;
		case R.id.btn_myhome:
			User u=Util.getLoginUser();
			if (u!=null) {
				intent.setClass(currentActivity, MyHomeActivity.class);
			}else{
				intent.putExtra("loginPosition",3);
				intent.setClass(currentActivity, LoginActivity.class);
			}
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
	// replaces a topic already in the list with the same id; returns whether one was found
	private boolean exist(HotTopic topic) {
		for (HotTopic t : topics) {
			// Returning right after swapping the entry keeps the loop from going on over the list
			// it just changed.
			if(t.getId()==topic.getId()){
				int index = topics.indexOf(t);
				topics.remove(index);
				topics.add(index, topic);
				return true;
			}
		}
		return false;
	}
}
