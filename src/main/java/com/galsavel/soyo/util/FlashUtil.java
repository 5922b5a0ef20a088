/*
 * Builds an image carousel view. getFlashView inflates the layout, sets the banner area's height
 * from the flash drawable and, when a network is reported, starts LoadFlashThread to fetch the
 * image list for the given type. When the fetch ends, initView creates one indicator dot per
 * image, attaches the adapter and page listener, and starts LoopThread. LoopThread moves the pager
 * back and forth every five seconds, and each page change repaints the dots. The images list and
 * the views are kept in fields that these parts share.
 */
package com.galsavel.soyo.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.activity.notice.NoticeInfoActivity;
import com.galsavel.soyo.domain.FlashImage;
import com.galsavel.soyo.parse.ResultVo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashUtil {
	Context context =SoyoApplication.getContext();
	ViewPager viewPager;
	LinearLayout coinLayout;
	List<FlashImage> images;
	DisplayMetrics metrics;
	int type;
	String flashUrl;
	/**
	 * Returns the view at once. The pager stays empty until the background load finishes, and
	 * stays empty if no network is reported or the fetch fails.
	 */
	public View getFlashView(int type){

		this.type=type;
		metrics=Util.getMetrics();
		flashUrl=Util.getUrl(R.string.url_flash);
		View view =LayoutInflater.from(context).inflate(R.layout.base_style, null);
		viewPager = (ViewPager)view.findViewById(R.id.viewPager);
		coinLayout=(LinearLayout)view.findViewById(R.id.coinLayout);
		FrameLayout eventLayout=(FrameLayout)view.findViewById(R.id.eventLayout);
		
		// hw[1] becomes the fixed height of the banner area, whatever size the downloaded images
		// turn out to be.
		int[] hw=Util.getBitMapWidthAndHeight(R.drawable.flash);	
		LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, hw[1]);
		eventLayout.setLayoutParams(p);
		
		if(Util.getNetwork()){
			new LoadFlashThread().execute();
		}
		return view;
	}
	
	void initView(){
		
		// Old dots are cleared first, so a second load does not stack a second set. With no images
		// the method stops here, with no adapter and no loop.
		coinLayout.removeAllViews();
		if(images==null||images.isEmpty()){
			return;
		}
		LinearLayout.LayoutParams p1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		p1.leftMargin=6;
		for(int i=0;i<images.size();i++){
			ImageView icon=new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.CENTER);
			// Each dot's id is its page index, which onPageSelected compares with the selected
			// position. The first dot starts highlighted to match page 0.
			icon.setId(i);
			if(i==0){
				icon.setImageBitmap(Util.getBitmap(R.drawable.coin_1));
			}else{
				icon.setImageBitmap(Util.getBitmap(R.drawable.coin));
			}
			coinLayout.addView(icon, p1);
		}
		viewPager.setAdapter(new FlashAdpater(context, images));
		viewPager.setOnPageChangeListener(new FlashOnPageChangeListener(context,coinLayout));
		// The first tick comes five seconds later, starting from page 0. Each tick posts a fresh
		// LoopThread, so the loop keeps rescheduling itself.
		new Handler().postDelayed(new LoopThread(viewPager,0,images.size(),false),5000);
	}
	class LoadFlashThread extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {

			Map<String,String> map=new HashMap<String, String>();
			map.put("type", type+"");
			ResultVo result =Util.getRemoteInfo(flashUrl, map, false);
			// images is replaced only when status is 1 and the data string is non-empty. Otherwise
			// it keeps its earlier value, which may be null.
			if(result!=null&&result.getStatus()==1){
				if(JStringUtils.isNotEmpty(result.getDataStr())){
					// Written on the background thread and read by initView in onPostExecute on the
					// UI thread.
					images =JSON.parseArray(result.getDataStr(),FlashImage.class);
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			initView();
		}
	
	}
	
		
	class FlashOnPageChangeListener implements ViewPager.OnPageChangeListener{
		
		Context context;
		LinearLayout coinLayout;
		public FlashOnPageChangeListener(Context context,LinearLayout coinLayout){
			this.coinLayout=coinLayout;
			this.context=context;
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {			
		}
		@Override
		public void onPageSelected(int position) {
			
			// Every dot is reset to the plain icon, and then the one whose id equals position is
			// highlighted. Null children are skipped.
			for(int i=0;i<images.size();i++){
				ImageView v=(ImageView)coinLayout.getChildAt(i);
				if(v!=null){
					v.setImageBitmap(Util.getBitmap(R.drawable.coin));
					if(position==v.getId()){
						v.setImageBitmap(Util.getBitmap(R.drawable.coin_1));
					}
				}
			}
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	}
	class FlashAdpater extends PagerAdapter {
		Context context;
		List<FlashImage> images;
		public FlashAdpater(Context context,List<FlashImage> images) {
			this.context=context;
			this.images=images;
		}
		@Override
		public Object instantiateItem(View container, final int position) {
			
			final FlashImage image=images.get(position);
			ViewGroup vp = (ViewGroup) container;
			final ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each page starts its own image load, bounded by the screen width in both dimensions.
			new LoadImageThread(imageView,images.get(position).getUrl(),metrics.widthPixels,metrics.widthPixels).execute();
			vp.addView(imageView, ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent();
					intent.setClass(context, NoticeInfoActivity.class);
					intent.putExtra("flash", JSON.toJSONString(image));
					intent.putExtra("type", 100001);
					// The context here is the application context, not an Activity, so a new task
					// flag is required to start the activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					imageView.getContext().startActivity(intent);		
				}
			});
			return imageView;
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
			return images.size();
		}
	}
	/**
	 * Moves the pager back and forth between the first and last page. For example, with count 3
	 * from page 0 the pages go 1, 2, 1, 0, 1 and so on.
	 */
	class LoopThread implements Runnable{
		ViewPager viewPager;
		int page;
		int count;
		boolean flag;
		public LoopThread(ViewPager viewPager,int page,int count,boolean flag){
			this.page=page;
			this.count=count;
			this.viewPager=viewPager;
			this.flag=flag;
		}
		
		@Override
		public void run() {
			
			if(!flag){
				page++;
				// flag means moving backward. It turns on at page count-1 and off again at page 0.
				if(page==count-1){
					flag=true;
				}
			}else{
				page--;
				if(page==0){
					flag=false;
				}				
			}
			viewPager.setCurrentItem(page);
			new Handler().postDelayed(new LoopThread(viewPager,page,count,flag),5000);
			
		}
		
	}

}
