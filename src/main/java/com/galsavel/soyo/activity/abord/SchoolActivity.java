/*
 * Shows one training school's details on a pull-to-refresh screen and lets the user call its phone
 * numbers or share it. onCreate either rebuilds the school from a JSON extra and fills the views
 * at once, or, for a favourite that carries only an id, calls onRefresh to fetch it. onRefresh
 * starts LoadSchoolThread, which fetches and parses the school off the UI thread and passes an
 * integer result code to onPostExecute; on success that calls initViews. The shared school field
 * is what initViews, the share handler and the background task all read, and the background task
 * replaces it after a successful parse.
 */
package com.galsavel.soyo.activity.abord;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.BaseActivity;
import com.galsavel.soyo.domain.TrainSchool;
import com.galsavel.soyo.listener.SoyoSelector;
import com.galsavel.soyo.parse.ResultVo;
import com.galsavel.soyo.util.JStringUtils;
import com.galsavel.soyo.util.LoadImageThread;
import com.galsavel.soyo.util.Util;
import com.galsavel.third.pulltorefresh.library.PullToRefreshBase;
import com.galsavel.third.pulltorefresh.library.PullToRefreshScrollView;

import java.util.HashMap;

/**
 *
 *详细学校
 */
public class SchoolActivity extends BaseActivity implements
		PullToRefreshBase.OnRefreshListener<ScrollView> {

	private PullToRefreshScrollView schoolScroolView;// 更新控件
	
	private TextView lessonsSet;// 授课语言
	private TextView trainTime;// 学制
	private TextView trainFee;// 培训费
	private ImageView schoolImage;// 图片
	private TextView schoolIntro;// 内容
	private TextView schoolAddress;// 地址
	private TextView schoolnamebttom;// 校名
	private LinearLayout firstLayout;
	private LinearLayout middleLayout;
	private LinearLayout lastLayout;

	private TrainSchool school;// 学校

	private String schoolUrl;// 学校URL
	private int bigTypeId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// CallItemclick later uses currentActivity as the context for its confirmation dialog.
		currentActivity = this;
		putActivity();
		Bundle b = getIntent().getExtras();
		// The "type" extra defaults to 1 when absent. It picks the title here and the share type
		// code in onClick.
		bigTypeId = b.getInt("type", 1);
		switch (bigTypeId) {
		case 1:
			addView(R.layout.activity_school, R.string.jobtraining);
			break;
		case 2:
			addView(R.layout.activity_school, R.string.abordtraining);
			break;
		case 3:
			addView(R.layout.activity_school, R.string.foreigntraining);
			break;
		case 4:
			addView(R.layout.activity_school, R.string.studyCommunity);
			break;
		}
		// The fetch URL is resolved once here; LoadSchoolThread reads it on every refresh.
		schoolUrl = Util.getUrl(R.string.url_schooltraining_findschoolById);
		Util.setWidthAndHeight(btnShare, R.drawable.btn_share);
		btnShare.setBackgroundDrawable(SoyoSelector.getStatusDrawables(
				R.drawable.btn_share, R.drawable.btn_share_1));
		btnShare.setText("分享");
		schoolScroolView = (PullToRefreshScrollView) findViewById(R.id.schoolLayout);
		// The listener must be registered before the favourite branch below calls onRefresh
		// directly.
		schoolScroolView.setOnRefreshListener(this);
		// A favourite arrives with only "schoolId", so a placeholder TrainSchool holding just that
		// id is fetched, and the views are built only after the fetch succeeds. Otherwise the full
		// school is parsed from the "school" JSON extra and shown at once.
		if (b.getBoolean("favFlag")) {
			school = new TrainSchool();
			school.setId(b.getInt("schoolId"));
			onRefresh(schoolScroolView);
		} else {
			school = JSON.parseObject(b.getString("school"), TrainSchool.class);
			initViews();
		}

	}

	private void initViews() {
		schoolImage = (ImageView) findViewById(R.id.school_image);
		// The image view spans the full width and takes its height from index 1 of this pair. The
		// same pair is passed to LoadImageThread for the remote picture.
		int[] wh = Util.getBitMapWidthAndHeight(R.drawable.school_image);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				wh[1]);
		schoolImage.setLayoutParams(p);
		schoolImage.setScaleType(ImageView.ScaleType.FIT_XY);
		new LoadImageThread(schoolImage, school.getPicture(), wh[0], wh[1]).execute();
		schoolIntro = (TextView) findViewById(R.id.school_intro);
		schoolIntro.setText(Html.fromHtml(school.getIntro()));
		lessonsSet = (TextView) findViewById(R.id.lessons_set);
		lessonsSet.setText(Html.fromHtml(school.getSubject()));
		trainTime = (TextView) findViewById(R.id.train_time);
		trainTime.setText(Html.fromHtml(school.getTrainingDate()));
		trainFee = (TextView) findViewById(R.id.train_fee);
		trainFee.setText(Html.fromHtml(school.getTrainingFee()));
		schoolnamebttom = (TextView) findViewById(R.id.schoolnamebttom);
		schoolnamebttom.setText(Html.fromHtml(school.getName()));
		firstLayout = (LinearLayout) findViewById(R.id.firstLayout);
		// The three contact layouts are emptied first, so calling initViews again after a refresh
		// replaces the rows instead of appending duplicates.
		firstLayout.removeAllViews();
		middleLayout = (LinearLayout) findViewById(R.id.middleLayout);
		middleLayout.removeAllViews();
		lastLayout = (LinearLayout) findViewById(R.id.lastLayout);
		lastLayout.removeAllViews();
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View v=null;
		LinearLayout.LayoutParams params2;
		Holder h;
		int height;
		// Each non-empty contact field adds one row inflated from school_middle_item, with its
		// Holder stored as the view tag.
		if(JStringUtils.isNotEmpty(school.getPhone())){
			v = layoutInflater.inflate(
					R.layout.school_middle_item, null);
			h = new Holder();
			h.text = (TextView) v.findViewById(R.id.middle_text);
			h.first = (ImageView) v.findViewById(R.id.middle_first);
			h.last = (ImageView) v.findViewById(R.id.middle_last);
			v.setTag(h);
			h.text.setText(school.getPhone());
			h.first.setImageBitmap(Util.getBitmap(R.drawable.sc_phone));
			h.last.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
			// The text and both icons of a phone row open the same call confirmation for that
			// number. The address and site rows get no click listener.
			h.last.setOnClickListener(new CallItemclick(school.getPhone()));
			h.text.setOnClickListener(new CallItemclick(school.getPhone()));
			h.first.setOnClickListener(new CallItemclick(school.getPhone()));
			// The row height is the arrow bitmap's height, raised to at least 80. For example, 60
			// becomes 80, while 96 stays 96.
			height = Util.getBitMapWidthAndHeight(R.drawable.list_right_1)[1];
			if(height<=80){
				height=80;
			}
			params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, height);
			firstLayout.addView(v, params2);
		}
		
		if(JStringUtils.isNotEmpty(school.getPhone2())){
			v = layoutInflater.inflate(
					R.layout.school_middle_item, null);
			h = new Holder();
			h.text = (TextView) v.findViewById(R.id.middle_text);
			h.first = (ImageView) v.findViewById(R.id.middle_first);
			h.last = (ImageView) v.findViewById(R.id.middle_last);
			v.setTag(h);
			h.text.setText(school.getPhone2());
			h.first.setImageBitmap(Util.getBitmap(R.drawable.sc_phone));
			h.last.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
			h.last.setOnClickListener(new CallItemclick(school.getPhone2()));
			h.text.setOnClickListener(new CallItemclick(school.getPhone2()));
			h.first.setOnClickListener(new CallItemclick(school.getPhone2()));
			height = Util.getBitMapWidthAndHeight(R.drawable.list_right_1)[1];
			if(height<=80){
				height=80;
			}
			params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, height);
			firstLayout.addView(v, params2);
		}
		
		if(JStringUtils.isNotEmpty(school.getAddress())){
			v = layoutInflater.inflate(
					R.layout.school_middle_item, null);
			h = new Holder();
			h.text = (TextView) v.findViewById(R.id.middle_text);
			h.first = (ImageView) v.findViewById(R.id.middle_first);
			h.last = (ImageView) v.findViewById(R.id.middle_last);
			v.setTag(h);
			h.text.setText(school.getAddress());
			h.first.setImageBitmap(Util.getBitmap(R.drawable.sc_location));
			h.last.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
			height = Util.getBitMapWidthAndHeight(R.drawable.list_right_1)[1];
			if(height<=80){
				height=80;
			}
			params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, height);
			// The address row goes to middleLayout when a site exists and to lastLayout otherwise,
			// so lastLayout ends up with the site row if there is one, else the address row.
			if(JStringUtils.isNotEmpty(school.getSite())){
				middleLayout.addView(v, params2);
			}else{
				lastLayout.addView(v,params2);	
			}
		}
		if(JStringUtils.isNotEmpty(school.getSite())){
			v = layoutInflater.inflate(
					R.layout.school_middle_item, null);
			h = new Holder();
			h.text = (TextView) v.findViewById(R.id.middle_text);
			h.first = (ImageView) v.findViewById(R.id.middle_first);
			h.last = (ImageView) v.findViewById(R.id.middle_last);
			v.setTag(h);
			h.text.setText(school.getSite());
			h.first.setImageBitmap(Util.getBitmap(R.drawable.sc_home));
			h.last.setImageBitmap(Util.getBitmap(R.drawable.list_right_1));
			height = Util.getBitMapWidthAndHeight(R.drawable.list_right_1)[1];
			if(height<=80){
				height=80;
			}
			params2 = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, height);
			lastLayout.addView(v, params2);
		}
	}

	/**
	 * Captures the number when the row is built. A click shows a confirm/cancel dialog, and only
	 * the confirm button starts an ACTION_CALL intent with a "tel:" URI.
	 */
	class CallItemclick implements View.OnClickListener {
		String phone;

		public CallItemclick(String phone) {
			this.phone = phone;
		}

		@Override
		public void onClick(View v) {

			new AlertDialog.Builder(currentActivity)
					.setTitle("提示")
					.setMessage("请求拨打电话:" + phone)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											Intent.ACTION_CALL,
											Uri.parse("tel:" + phone));
									startActivity(intent);
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}

	}

	@Override
	public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
		// The loading indicators are shown and share is hidden while the fetch runs; onPostExecute
		// undoes all three.
		gifView.setVisibility(View.VISIBLE);
		moreLayout.setVisibility(View.VISIBLE);
		btnShare.setVisibility(View.GONE);
		new LoadSchoolThread().execute();
	}

	/**
	 * Result codes: 0 no network, 1 ok, 2 host unreachable, 3 bad data, 4 parse error.
	 */
	class LoadSchoolThread extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... arg0) {
			int result;
			if (Util.getNetwork()) {
				HashMap<String, String> params = new HashMap<String, String>();
				// The id travels as a string request parameter, e.g. 42 becomes "42".
				params.put("id", school.getId() + "");
				ResultVo vo = Util.getRemoteInfo(schoolUrl, params);
				if (vo != null) {
					if (vo.getStatus() == 1
							&& JStringUtils.isNotBlank(vo.getDataStr())) {
						try {
							school = JSON.parseObject(vo.getDataStr(), TrainSchool.class);
							result = 1;
						} catch (Exception e) {
							e.printStackTrace();
							result = 4;
						}
					} else {
						result = 3;
					}
				} else {
					result = 2;
				}
			} else {
				result = 0;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The refresh state and loading indicators are reset for every result code, including
			// failures, so the pull gesture never stays stuck. Share comes back only once a school
			// was loaded: a failed first fetch from a favourite leaves it holding just its id.
			schoolScroolView.onRefreshComplete();
			gifView.setVisibility(View.GONE);
			moreLayout.setVisibility(View.GONE);
			btnShare.setVisibility(school.getName() != null ? View.VISIBLE : View.GONE);
			switch (result) {
			// Only code 1 rebuilds the views. Every other code shows a toast and leaves the
			// current content untouched, and any unlisted code does nothing.
			case 1:
				initViews();
				break;
			case 0:
				Util.showToast(getString(R.string.network_error));
				break;
			case 2:
				Util.showToast(getString(R.string.to_host_error));
				break;
			case 4:
				Util.showToast(getString(R.string.parse_error));
				break;
			case 3:
				Util.showToast(getString(R.string.get_data_error));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.btn_share:
			// The share payload is built from the current school field, so it reflects the latest
			// successful refresh.
			HashMap<String,String> datas=new HashMap<String,String>();
			datas.put("id", school.getId()+"");
			// bigTypeId maps to the shared type code: 1→"3", 2→"2", 3→"1", 4→"7". Any other value
			// leaves the "type" key out of the map.
			switch (bigTypeId) {
			case 1:
				datas.put("type", "3");
				break;
			case 2:
				datas.put("type", "2");
				break;
			case 3:
				datas.put("type", "1");
				break;
			case 4:
				datas.put("type", "7");
				break;
			}
			datas.put("title", school.getName());
			datas.put("imageUrl", Util.getImageUrl(school.getIcon()));
			// The intro's HTML is first turned into plain text and then cut to at most 140
			// characters. For example, a 200-character intro keeps only characters 0 through 139.
			String intor = Html.fromHtml(school.getIntro()).toString();
			if(intor.length()>140){
				intor = intor.substring(0, 140);
			}
			datas.put("content", intor);
			datas.put("url",  Util.getImageUrl(""));
			showShare(false, datas);
			break;
		}
	}

	/**
	 * Groups the three views of one contact row so they can be filled right after inflation and
	 * attached to the row as its tag.
	 */
	class Holder {
		TextView text;
		ImageView first;
		ImageView last;
	}
}
