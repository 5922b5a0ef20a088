/*
 * Static helpers used across the app: decoding and scaling images from resources, files and URLs;
 * posting form data to the server and parsing the JSON reply into a ResultVo; building request and
 * image URLs whose port depends on the stored city id; showing a styled toast; formatting playback
 * times; and keeping the logged-in user and city in the preference file named after LoginActivity.
 * Every helper except clearCache reaches resources, preferences and services through one Context
 * captured when the class loads. initCity writes the city id that getCity reads back each time
 * getUrl or getImageUrl picks a port.
 */
package com.galsavel.soyo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galsavel.soyo.R;
import com.galsavel.soyo.activity.LoginActivity;
import com.galsavel.soyo.activity.SoyoApplication;
import com.galsavel.soyo.activity.notice.NoticeListActivity;
import com.galsavel.soyo.activity.sound.ReadListActiviy;
import com.galsavel.soyo.domain.User;
import com.galsavel.soyo.parse.ResultVo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 工具类
 */
public class Util {
	
	/**
	 * Read once, when Util is first loaded, not on each call.
	 */
	static Context context = SoyoApplication.getContext();
	
	/**
	 * In-memory copy of the logged-in user: getLoginUser fills it from preferences when it is
	 * empty or incomplete, and removeLoginUser clears it.
	 */
	public static User user;
	
	/**
	 * 获取屏幕尺寸
	 * @return
	 */
	public static DisplayMetrics getMetrics(){
		return context.getResources().getDisplayMetrics();
	}
	
	/**
	 * 获取图片
	 * @param resId
	 * @return
	 */
	public static Bitmap getBitmap(int resId,int size){
		// Decodes the raw resource at 1/size of its resolution in each dimension; failures other
		// than running out of memory are printed and give null.
		BitmapFactory.Options option = null;
		Bitmap bitmap = null;
		try {
			option = new BitmapFactory.Options();
			option.inSampleSize = size;
			option.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resId),null, option);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			// Retries with the sample size doubled, e.g. 2, then 4, then 8, so the returned bitmap
			// may be coarser than requested.
			bitmap = getBitmap(resId,size*2);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	
	/**
	 * Full-resolution variant: on OutOfMemoryError it passes sample size 2 to the two-argument
	 * overload, which keeps doubling from there.
	 */
	public static Bitmap getBitmap(int resId){
		Bitmap bitmap = null;
		BitmapFactory.Options option = null;
		int inSampleSize = 1;
		try {
			option = new BitmapFactory.Options();
			option.inSampleSize = inSampleSize;
			option.inPurgeable = true;
			bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(resId),null, option);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
			inSampleSize*=2;
			bitmap = getBitmap(resId,inSampleSize);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Reads only the bounds, then scales them by the smaller of screen width/540 and screen
	 * height/960, keeping the aspect ratio. Example: on 1080x1920, scr=2, so a 100x50 image gives
	 * 200x100; on 720x1920, scr=min(1.333,2)=1.333, giving 133x66 after truncation.
	 */
	public static int[] getBitMapWidthAndHeight(int resId){
		BitmapFactory.Options opt = new BitmapFactory.Options();  
		opt.inJustDecodeBounds = true;  
		BitmapFactory.decodeStream(context.getResources().openRawResource(resId),null, opt);
		DisplayMetrics dm = getMetrics();
		int imageWidth = opt.outWidth;  
	    int imageHeight = opt.outHeight;  
	    
	    float wr = (((float)dm.widthPixels)/((float)540));
	    float hr = (((float)dm.heightPixels)/((float)960));
	    float scr = Math.min(wr, hr);
	    
	    int width = (int)(scr*imageWidth);
	    int height = (int)(scr*imageHeight);
	    
	    return new int[]{width,height};
	}
	
	
	/**
	 * 获取Drawble
	 * @param resId
	 * @return
	 */
	public static Drawable getXmlDrawable(int resId){
		return context.getResources().getDrawable(resId);
	}
	
	
	/**
	 * 获取BitmapDrawable
	 * @param ResId
	 * @return
	 */
	public static BitmapDrawable getBitmapDrawable(int ResId){
		return new BitmapDrawable(context.getResources(), getBitmap(ResId));
	}
	
	
	/**
	 * Only a TextView is resized; any other view is left unchanged.
	 */
	public static void setWidthAndHeight(View v,int ResId){
		int[] widthAndHeight = Util.getBitMapWidthAndHeight(ResId);
		if(v instanceof TextView){
			TextView iv = (TextView) v;
			iv.setWidth(widthAndHeight[0]);
			iv.setHeight(widthAndHeight[1]);
		}
	}
	
	
	/**
	 * 取得服务器的结果
	 * @param url
	 * @param map
	 * @return
	 */
	public static ResultVo getRemoteInfo(String url,Map<String,String> map) {
		// POSTs the map as a UTF-8 form (an empty form when map is null), reads the reply as UTF-8
		// and parses it as JSON into ResultVo. Any exception, including network and parse
		// failures, is printed and null is returned, so callers must check for null.
		Log.d("URL", url);
		ResultVo resultVo = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClient client = new DefaultHttpClient();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			if(map!=null){
				Set<String> keys = map.keySet();
				for (String key : keys) {
					BasicNameValuePair pair = new BasicNameValuePair(key, map.get(key));
					params.add(pair);
				}
			}
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(p_entity);
		
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity(),"UTF-8");
			// Removes every space, including those inside JSON string values.
			result = result.replaceAll(" ", "");
			Log.d("this", result);
			
			resultVo = JSONObject.parseObject(result, ResultVo.class);
			
			httpPost.abort();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultVo;
	}
	
	/**
	 * Same request and error handling as the two-argument overload, except that only leading and
	 * trailing whitespace is trimmed, so spaces inside values survive.
	 */
	public static ResultVo getRemoteInfo(String url,Map<String,String> map,boolean replaceSpace) {
		Log.d("URL", url);
		ResultVo resultVo = null;
		try {
			HttpPost httpPost = new HttpPost(url);
			HttpClient client = new DefaultHttpClient();
			ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			if(map!=null){
				Set<String> keys = map.keySet();
				for (String key : keys) {
					BasicNameValuePair pair = new BasicNameValuePair(key, map.get(key));
					params.add(pair);
				}
			}
			UrlEncodedFormEntity p_entity = new UrlEncodedFormEntity(params, "UTF-8");
			httpPost.setEntity(p_entity);
		
			HttpResponse response = client.execute(httpPost);
			String result = EntityUtils.toString(response.getEntity(),"UTF-8");
			result = result.trim();
			Log.d("this", result);
			
			resultVo = JSONObject.parseObject(result, ResultVo.class);
			
			httpPost.abort();
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultVo;
	}
	
	/**
	 * 获取网络状态
	 * @return
	 */
	public static boolean getNetwork(){
		// True only when an active network exists and reports both available and connected; a
		// missing manager or no active network gives false.
		ConnectivityManager manager =  ( ConnectivityManager ) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo networkInfo = manager.getActiveNetworkInfo();
			if (networkInfo != null) {
				if (networkInfo.isAvailable() && networkInfo.isConnected()) 
					return true;
				else
					return false;
			}
		}
		return false;
	}
	
	/**
	 * 提示信息
	 * @param infoStr
	 */
	public static void showToast(final String infoStr){
		// Inflates the custom toast layout, stretches it across the bottom and lifts it by the
		// screen-scaled height of the foot_bg image.
		View toastRoot=LayoutInflater.from(context).inflate(R.layout.soyotoast, null);
		
		TextView infoText=(TextView) toastRoot.findViewById(R.id.toastText);            

		infoText.setText(infoStr);
		Toast toast=new Toast(context);
		toast.setView(toastRoot);

		toast.setGravity(Gravity.FILL_HORIZONTAL|Gravity.BOTTOM, 0, Util.getBitMapWidthAndHeight(R.drawable.foot_bg)[1]);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
	
	/**
	 * Last city id loaded by getCity or set by setCity.
	 */
	private static int  cityid=0;
	
	/**
	 * The base string is a MessageFormat pattern whose {0} receives the port. A path containing
	 * /C/ is treated as common and has every /C/ removed: "/C/user/login" becomes "user/login" on
	 * port 8080. Other paths keep their text and use 8080 for city 1 and 8081 for any other city.
	 */
	public static String getUrl(int urlId){
		String baseUrl = context.getString(R.string.url_base);
		String reqUrl = context.getString(urlId);
		boolean isCommon = false;
		if(reqUrl.startsWith("/C/")){
			reqUrl = reqUrl.replace("/C/", "");
			isCommon = true;
		}
		String trueUrl= null;
		if(isCommon){
			trueUrl = MessageFormat.format(baseUrl, "8080");
		}else {
		    switch (getCity()){
		        case 1:
		            trueUrl = MessageFormat.format(baseUrl, "8080");
		            break;
		        default:
		            trueUrl = MessageFormat.format(baseUrl, "8081");
		            break;
		    }
		}
		
		trueUrl = trueUrl.concat(reqUrl);
		Log.d("The Req Url", trueUrl);
		return trueUrl;
	}
	
	public static String getImageUrl(String path){
		return getImageUrl(path,false);
	}
	
	/**
	 * Chooses the port the same way as getUrl: common images or city 1 use 8080, any other city
	 * uses 8081.
	 */
	public static String getImageUrl(String path,boolean isComm){
		String trueUrl = null;
		if(isComm){
			trueUrl = MessageFormat.format(context.getString(R.string.image_base), "8080");
		}else {
	        switch (getCity()){
	            case 1:
	                trueUrl = MessageFormat.format(context.getString(R.string.image_base), "8080");
	                break;
	            default:
	                trueUrl = MessageFormat.format(context.getString(R.string.image_base), "8081");
	                break;
	        }
		}
		
		// No path, no url: a record not loaded (yet) has no picture.
		return path == null ? null : trueUrl.concat(path);
	}
	
	public static int getPageNumber(){
		// The page size is stored as a string resource; a non-numeric value throws
		// NumberFormatException.
		return Integer.valueOf(context.getString(R.string.pageNumber));
	}
	
	/**
	 * 下载图片
	 * @param uri
	 * @return
	 */
	public static Bitmap getRemoteImage(String uri,int weight,int height){
		// Opens the URL twice: the first stream is consumed by the bounds-only pass, the second is
		// decoded with the chosen sample size. Example: a 1000x600 image with bounds 300x300 goes
		// 1, 2 (500>300), 4 (250 and 150 fit), so sample 4. Failures, including OutOfMemoryError,
		// give null.
		Bitmap bitmap = null;
		try{
			URL imageUrl = new URL(uri);
			InputStream is = imageUrl.openStream(); 
		    BitmapFactory.Options opt = new BitmapFactory.Options();  
		    opt.inJustDecodeBounds = true;  
		    
		    BitmapFactory.decodeStream(is,null, opt); 
		    
		    int imageWidth = opt.outWidth;  
		    int imageHeight = opt.outHeight; 
		    int sample = 1;
		    // double the sample size until every non-zero bound is met
		    while ((imageWidth/sample>weight && weight!=0) || (imageHeight/sample>height && height!=0)) {
				sample*=2;
			}
		    opt.inSampleSize = sample;
		    opt.inJustDecodeBounds = false; 
		    opt.inPurgeable = true;
		    bitmap = BitmapFactory.decodeStream(imageUrl.openStream(), null, opt);
	    } catch (OutOfMemoryError e) {
			e.printStackTrace();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return bitmap;
	}
	
	public static boolean findImageInCache(String imageName){
		// Exact name match in the image cache folder; a missing or empty folder gives false.
		File imageFolder = new File(FileHelper.IMAGE_PATH);
		File[] images = imageFolder.listFiles();
		if(images!=null && images.length>0){
			for (File image : images) {
				if(image.getName().equals(imageName))
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 保存图片到本地
	 * @param bitmap
	 */
	public static void saveBitemap(Bitmap bitmap,String imageName){
		BufferedOutputStream bos;
		try {
			if(bitmap!=null){
				// Writes JPEG at quality 80 under the cache folder, replacing any file of that
				// name; a null bitmap writes nothing and I/O errors are only printed.
				bos = new BufferedOutputStream(new FileOutputStream(FileHelper.IMAGE_PATH+File.separator+imageName));
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
				bos.flush();
				bos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 拼装一张图片，如果超过指定了大小则压缩
	 * @return
	 */
	public static Bitmap getScalImage(String path,int width,int height) { 
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Calculate inSampleSize
		BitmapFactory.decodeFile(path, options);
		float imageWidth = options.outWidth;
		float imageHeight = options.outHeight;
	 	int inSampleSize = 1;
	 	// Each ratio is truncated before the larger is taken. Example: 1000x800 into 300x300 gives
	 	// wr=3, hr=2, sample 3; an image smaller than the target gives 0, raised to 1 below so it
	 	// decodes at full size.
	 	int wr = (int) (imageWidth/width);
	 	int hr = (int) (imageHeight/height);
	 	inSampleSize = Math.max(hr, wr);
	 	if(inSampleSize<=0){
	 		inSampleSize =1;
	 	} 
	 	options.inSampleSize = inSampleSize;
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}
	
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = null;
		try{
			// Paints an opaque rounded rectangle with 14px corners on a transparent ARGB canvas,
			// then draws the source with SRC_IN so only pixels inside that shape keep the source
			// colour and the corners stay transparent. If anything throws, the original bitmap is
			// returned.
			output = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
		
				final int color = 0xff000000;
				final Paint paint = new Paint();
				final Rect rect = new Rect(0, 0, bitmap.getWidth(),
						bitmap.getHeight());
				final RectF rectF = new RectF(new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight()));
				final float roundPx = 14;
		
				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(color);
		
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				final Rect src = new Rect(0, 0,bitmap.getWidth(), bitmap.getHeight());
		
				canvas.drawBitmap(bitmap, src, rect, paint); 
		}catch (Exception e) {
			return bitmap;
		}
		return output;
	}
	
	/**
	 * 视频当前进度
	 * @param timeMs
	 * @return
	 */
	public static String stringForTime(int timeMs) {
		  // Truncates to whole seconds and pads each field below 10 with a zero; hours appear only
		  // when nonzero. Example: 3725000 ms is 3725 s, giving 1 h, 2 min, 5 s and "01:02:05";
		  // 65000 ms gives "01:05".
		  int totalSeconds = timeMs / 1000;
		  
		  int seconds = totalSeconds % 60;
		  int minutes = (totalSeconds / 60) % 60;
		  int hours   = totalSeconds / 3600;
		  String hourstr = "";
		  if(hours>0){
			  if(hours>9){
				  hourstr = hours+"";
			  }else {
				  hourstr = "0"+hours;
			  }
			  
		  }
		  String minutestr = "";
		  if(minutes>9){
			  minutestr = minutes+"";
		  }else {
			  minutestr = "0"+minutes;
		  }
		  String secondstr = "";
		  if(seconds>9){
			  secondstr = seconds+"";
		  }else {
			  secondstr =  "0"+seconds;
		  }
		  return hours > 0 ? hourstr+":"+minutestr+":"+secondstr : minutestr+":"+secondstr;
	}
	
	
	/**
	 * 获取文件名
	 * @param path
	 * @return
	 */
	public static String getMediaName(String path){
		if(JStringUtils.isNotEmpty(path)){
			int i = path.lastIndexOf("/");
			if(i==-1)
				i = path.lastIndexOf("\\");
			// The name after the last separator: "a/b/c.mp3", "a\\b\\c.mp3" and "c.mp3" give "c.mp3".
			// An empty path returns null.
			return path.substring(i + 1, path.length()).replace("/", "").trim();
		}else {
			return null;
		}
	}
	
	public static User getLoginUser(){
		// The cached user is reused only if it has an account and a non-zero id; otherwise the
		// JSON stored under loginedUser is parsed again. A stored value that fails to parse is
		// deleted, and null is returned when nothing usable is stored.
		if(user==null || user.getAccount() == null || user.getId()==0){
			SharedPreferences sf = context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
			String userStr = sf.getString("loginedUser", "");
			Log.d("DDD", userStr);
			userStr.replaceAll(" ", "");
			if(JStringUtils.isNotEmpty(userStr)){
				try {
					user = JSON.parseObject(userStr, User.class);
					return user;
				} catch (Exception e) {
					sf.edit().remove("loginedUser").commit();
					e.printStackTrace();
				}
			}
			return null;
		}else {
			return user;
		}
	}
	
	public static void removeLoginUser(){
		SharedPreferences sf = context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
		String userStr = sf.getString("loginedUser", "");
		// When nothing is stored, the in-memory user is left as it is.
		if(JStringUtils.isNotEmpty(userStr)){
			Util.user = null;
			sf.edit().remove("loginedUser").commit();
		}
	}
	
	/**
	 * 清理缓存
	 */
	public static void clearCache(Context context){
		// Deletes the application folder and empties the preference files named after the
		// notice-list and read-list activities, using the context passed in rather than the static
		// one.
		FileHelper.deleteFile(FileHelper.APPLICATION_PATH);
		SharedPreferences sf = context.getSharedPreferences(NoticeListActivity.class.getName(), Context.MODE_PRIVATE);
		sf.edit().clear().commit();
		
		SharedPreferences sf1 = context.getSharedPreferences(ReadListActiviy.class.getName(), Context.MODE_PRIVATE);
		sf1.edit().clear().commit();
	}
	
	public static  int getCity() {
	    SharedPreferences sf = context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
	    // Defaults to 1 until initCity has stored a value; a non-numeric stored value throws
	    // NumberFormatException.
	    cityid= Integer.parseInt(sf.getString("defaultcityid", "1"));
		return cityid;
	}
	
	public static  void setCity(int c) {
		// Sets only the in-memory field and writes nothing to preferences.
		cityid=c;
	}
	
	//lat:纬度 lng：经度
	public static void initCity(double lat,double lng){
		// Makes a blocking HTTP GET to a reverse-geocoding service. Any failure is swallowed and
		// leaves the default 1, including the NetworkOnMainThreadException that Android throws
		// when this runs on the main thread. The result is always stored, so getCity reads it
		// afterwards.
		String cityId="1";//1为达州市 2为宜宾市
        HttpGet httpGet = new HttpGet("http://api.map.baidu.com/geocoder/v2/?ak=YOUR_BAIDU_AK&callback=renderReverse&location="+lat+","+lng+"&output=json&pois=0");
        try {
            HttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(new HttpHost("api.map.baidu.com"), httpGet);
            String httpStr = EntityUtils.toString(response.getEntity(), "UTF-8");
            // The city with id 2 is tested first, so a reply naming both cities stores 2.
            if(null!=httpStr && httpStr.contains("宜宾市")){
            	cityId="2";
            }else if(null!=httpStr && httpStr.contains("达州市")){
            	cityId="1";
            }
            
        } catch (Exception e) {
        }
        
        SharedPreferences sf = context.getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
	    sf.edit().putString("defaultcityid", cityId).commit();
	}
	
}
