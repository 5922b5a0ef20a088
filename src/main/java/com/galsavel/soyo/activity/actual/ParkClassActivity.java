/*
 * Shows one park or residential compound, taken from the JSON "park" extra, as a header with logo,
 * name, address and phone, above a list of nodes from the video SDK's device tree.
 * SoyoApplication.rootList is used as a stack of the nodes being browsed. startCamar pushes type 2
 * or 3 nodes and lists their children, and back pops them again. For type 1 and type 4 nodes it
 * opens PlayActivity with a node id, channel and stream. Row clicks first check the network and
 * ask before playing without Wi-Fi, and onDestroy releases the tree and server held on
 * SoyoApplication.
 */
package com.galsavel.soyo.activity.actual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.huamaitel.api.HMDefines;
import com.huamaitel.api.HMJniInterface;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.domain.Park;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.SimpleBaseAdapter;
import com.galsavel.soyo.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 停车场 小区设备列表页面
 * 
 * + park 当前停车场,或小区
 * 
 *  启动页面 PlayActivity intent 携带 nodeId, channel, video_stream
 */
public class ParkClassActivity extends BaseActivity implements Handler.Callback{
	/**
	 * Row data for the list: each map holds "type", "id" and "name". The adapter is built on this
	 * same list object, so it is cleared and refilled in place, then notifyDataSetChanged redraws
	 * it.
	 */
	private List<Map<String,Object>> mListData; 
	private ListView devices = null;
	private Park park;
	private Handler handler;
	private TextView parkName;
	private ImageView parkPic;
	private TextView parkAddress;
	private TextView parkPhone;
	/**
	 * Message codes handled in handleMessage alongside the plain codes 0, 2, 3 and 4.
	 */
	private final static int EVENT_LOGIN_SUCCESS =  0x0064;
    private final static int EVENT_LOGIN_FAIL =  0x0065;
    /**
     * Sent as the "video_stream" extra to PlayActivity. This class never changes it from 2.
     */
    private int mVideoStream = 2;
    
    int serverId;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentActivity = this;
		this.putActivity();
		this.addView(R.layout.activity_park_class,R.string.actual);
		handler = new Handler(this);
		// Requires the starting intent to carry a "park" extra holding JSON for a Park. Without
		// extras, getExtras() returns null and this line throws.
		String p = getIntent().getExtras().getString("park");
		park = JSON.parseObject(p, Park.class);
		parkPic = (ImageView)findViewById(R.id.parkImage);
		//停车场图标logo图片，从本地获取宽和高，获取后给imageview设置大小
		int[] wh =Util.getBitMapWidthAndHeight(R.drawable.park_pic);
		//设置logo大小
		LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(wh[0],wh[1]);
		//设置左边距
		p2.leftMargin = 5;
		parkPic.setLayoutParams(p2);
		// Reduces a null or empty icon to "", so the image is only loaded when there is a real
		// path.
		String picPath = JStringUtils.isNotEmpty(park.getIcon()) ? park.getIcon() : "";
		if(JStringUtils.isNotEmpty(picPath)){
			//根据网络地址和设置本地图文件的大小，获取所需要的本地图片
			new LoadImageThread(parkPic, picPath, wh[0], wh[1]).execute();  
		}
		parkName = (TextView)findViewById(R.id.parkname);
		parkName.setText(park.getName());
		parkAddress = (TextView)findViewById(R.id.parkaddress);
		parkAddress.setText("地址 : "+park.getAddress());
		parkPhone = (TextView)findViewById(R.id.parkPhone);
		parkPhone.setText("电话 : "+park.getPhone());
		
		mListData = new ArrayList<Map<String,Object>>();
		HMJniInterface sdk = SoyoApplication.getJni();
		int treeId = SoyoApplication.treeId;
		int rootId = sdk.getRoot(treeId);
		// Resets the navigation stack to just the root. With size 1, onKeyDown leaves back to the
		// default handling.
		SoyoApplication.rootList.clear();
		SoyoApplication.rootList.add(rootId);
		// Fills mListData before the adapter is created, so the first draw already shows the
		// root's children.
		getChildrenByNodeId(rootId);
		devices = (ListView)findViewById(R.id.deviceList);
		devices.setAdapter(new ClassItemAdpater(this, mListData));
		// The share button stays hidden until handleMessage runs, which makes it visible again.
		btnShare.setVisibility(View.GONE);
	}
	//根据nodeid 获取子节点
	private void getChildrenByNodeId(int nodeId){
		// A node id of 0 means no node, so the current rows are left as they are.
		if (0 != nodeId) {
			HMJniInterface sdk = SoyoApplication.getJni();
			mListData.clear();
			int count = sdk.getChildrenCount(nodeId);
			for (int i = 0;i<count;i++){
				int childrenNode = sdk.getChildAt(nodeId, i);
				int nodeType = sdk.getNodeType(childrenNode);
				// Only type 1 children become rows. For example, three children of types 1, 4 and
				// 1 give two rows.
				if(nodeType == 1){
					Map<String,Object> obj = new HashMap<String,Object>();
					obj.put("type",nodeType);
					obj.put("id",childrenNode);
					obj.put("name", sdk.getNodeName(childrenNode));
					mListData.add(obj);
				}
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Zero means no tree or server is held. Both live on SoyoApplication and are released when
		// this page is destroyed; their ids go back to zero so nothing uses or releases them again.
		if (0 != SoyoApplication.treeId) {
			SoyoApplication.getJni().releaseTree(SoyoApplication.treeId);
			SoyoApplication.treeId = 0;
		}
		if (0 != SoyoApplication.serverId) {
			SoyoApplication.getJni().disconnectServer(SoyoApplication.serverId);
			SoyoApplication.serverId = 0;
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Below the root, back pops the current node and reloads its parent. For example, the
		// stack [root, A, B] becomes [root, A] and shows A's children. With only the root left,
		// the default back handling runs.
		if(keyCode==KeyEvent.KEYCODE_BACK && SoyoApplication.rootList.size()!=1){
			int nodeId = SoyoApplication.rootList.get(SoyoApplication.rootList.size()-2);
			SoyoApplication.rootList.remove(SoyoApplication.rootList.size()-1);
			getChildrenByNodeId(nodeId);
			SimpleAdapter adapter = (SimpleAdapter)devices.getAdapter();
			adapter.notifyDataSetChanged();
			result=true;
		}else{
			result= super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Stores the tapped node as SoyoApplication.curNodeHandle, then picks an action by node type.
	 * Types 2 and 3 are pushed onto rootList and their children replace the list. Type 4 is a
	 * channel: the parent node is played at that channel's index. Type 1 is played directly on
	 * channel 0.
	 */
	public void startCamar(Map<String ,Object> pc){
		Integer nodeId =  Integer.parseInt(pc.get("id").toString());
		SoyoApplication.curNodeHandle = nodeId;
		int nodeType =  Integer.parseInt(pc.get("type").toString());
		if(nodeType == 2 || nodeType == 3){
			SoyoApplication.rootList.add(nodeId);
			getChildrenByNodeId(nodeId);
			SimpleAdapter adapter = (SimpleAdapter)devices.getAdapter();
			adapter.notifyDataSetChanged();
		}
		if(nodeType == 4){//通道
			// PlayActivity receives the channel's parent as nodeId and the channel through
			// info.index.
			int nodeDvsId = SoyoApplication.getJni().getParentId(nodeId);//获取父节点
			HMDefines.ChannelInfo info = SoyoApplication.getJni().getChannelInfo(nodeId);
			gotoPlayActivity(nodeDvsId,info.index,mVideoStream);
			
		}else if(nodeType == 1){
			gotoPlayActivity(nodeId, 0, mVideoStream);
		}
		
	}

	private void gotoPlayActivity(int nodeId, int channel,int videoStream) {
		Intent intent = new Intent();
		intent.setClass(this, PlayActivity.class);
		intent.putExtra("nodeId", nodeId);
		intent.putExtra("channel", channel);
		intent.putExtra("video_stream", videoStream);
		// Marks the user as logged in on SoyoApplication before PlayActivity starts.
		SoyoApplication.mIsUserLogin = true;		
		this.startActivity(intent);
	}
	class ClassItemAdpater extends SimpleBaseAdapter<Map<String ,Object>>{

		protected ClassItemAdpater(Context c, List<Map<String, Object>> datas) {
			super(c, datas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// datas is the list passed to the constructor, which here is mListData. A position
			// therefore maps straight to a node row.
			Map<String ,Object> pc = datas.get(position);
			Holder holder = null;
			if(convertView!=null){
				holder = (Holder)convertView.getTag();
			}else{
				// The background selector and icon are the same for every row, so they are set
				// only when a row is inflated, not on reuse.
				convertView = LayoutInflater.from(c).inflate(R.layout.park_item, null);
				convertView.setBackgroundDrawable(SoyoSelector.getStatusDrawables(R.drawable.list,R.drawable.list_1));
				holder = new Holder();
				holder.icon = (ImageView)convertView.findViewById(R.id.icon);
				holder.icon.setImageBitmap(Util.getBitmap(R.drawable.icon));
				holder.parkName = (TextView)convertView.findViewById(R.id.parkname);
				holder.Right = (ImageView)convertView.findViewById(R.id.right);
				convertView.setTag(holder);
			}
			// The colour, name and click listener are set on every bind because rows are recycled.
			// A reused row must show and open its current node, not the one it was created for.
			holder.parkName.setTextColor(ParkClassActivity.this.getResources().getColor(R.color.parkenable));
			holder.parkName.setText(pc.get("name").toString());
			holder.Right.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
			convertView.setOnClickListener(new ItemClick(pc));
			return convertView;
		}
	}
	class Holder{
		ImageView icon;
		TextView parkName;
		ImageView Right;
	}
	class ItemClick implements View.OnClickListener{
		/**
		 * The row's node map, handed to startCamar when the row is tapped.
		 */
		Map<String ,Object> pc;
		
		public ItemClick(Map<String ,Object> map){
			pc = map;
		}

		@Override
		public void onClick(View v) {
			// With no network, only a toast is shown. With a network but no Wi-Fi, a dialog asks
			// first, and only its confirm button calls startCamar. With Wi-Fi connected,
			// startCamar runs at once.
			if(pc!=null){
				if (Util.getNetwork()) {
					//判断是否已经连接wifi
					ConnectivityManager connectivityManager = (ConnectivityManager)ParkClassActivity.this.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
					if(wifiInfo.getState() != NetworkInfo.State.CONNECTED){
						//询问对话框
						AlertDialog alertDialog = new AlertDialog.Builder(ParkClassActivity.this.currentActivity).setTitle("提示").setMessage("未连接WIFI,确认连接?\n建议开启WIFI").setPositiveButton("确认",
						new DialogInterface.OnClickListener() {
									
							@Override
							public void onClick(DialogInterface dialog,int which) {
								startCamar(pc);
							}
						}).setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
									
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
							}
						}).create();
						alertDialog.show();
					}else{
						startCamar(pc);
					}
				} else {
					Util.showToast(getString(R.string.network_error));
				}
			}
		}
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		v.getId();
	}
	
   
	/**
	 * Shows a toast for each known code, and unknown codes show nothing. Every message, known or
	 * not, then hides gifView and shows the share button. Returning false tells the Handler the
	 * message was not consumed by this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:// 网络异常
			Util.showToast(getString(R.string.network_error));
			break;
		case 2:// 连接服务器失败
			Util.showToast(getString(R.string.to_host_error));
			break;
		case 3:// 获取数据失败
			Util.showToast(getString(R.string.get_data_error));
			break;
		case 4:// 数据解析异常
			Util.showToast(getString(R.string.parse_error));
			break;
		case EVENT_LOGIN_SUCCESS:
			Toast.makeText(this, "视频连接成功", Toast.LENGTH_SHORT).show();
			break;
		case EVENT_LOGIN_FAIL:
			Toast.makeText(this, "视频连接失败", Toast.LENGTH_SHORT).show();
			break;
		}
		gifView.setVisibility(View.GONE);
		btnShare.setVisibility(View.VISIBLE);
		return false;
	}
	
}
