/*
 * Checks a server for a newer app version, asks the user whether to download it, downloads the
 * package with a progress dialog, verifies it and starts the installer. Background threads do the
 * network work and report only through numbered messages to the Handler, whose handleMessage
 * updates the UI. init must run first because it sets the context and preferences that every later
 * step uses. The shared fields (filesize, downLoadFileSize, the dialog views) are written by the
 * download thread or by down() and read in handleMessage.
 */
package com.galsavel.soyo.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.galsavel.soyo.R;
import com.galsavel.soyo.domain.Version;
import com.galsavel.soyo.parse.ResultVo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 自动更新辅助类
 *
 */
public class AutoUpadte implements Handler.Callback{
	private Context context;
	private SharedPreferences preferences;
	private String updateUrl;//版本更新请求url
	//从当前应用中获取
	private Version localVersion;
	//从服务器端获取
	private Version remoteVersion;
	
	/**
	 * The Handler is bound to the thread that creates this object. Codes: 0 no network, 1 download
	 * error, 2 unknown size, 3 size known, 4 no stream, 5 progress, 6 finished, 8 newer version
	 * found.
	 */
	private Handler handler = new Handler(this);
	private TextView progressText;
	private SeekBar progress;
	//文件大小
	private int filesize;
	//进度条对话框
	private AlertDialog progressDialog;
	//下载文件的大小
	protected int downLoadFileSize;
	
	public void init(Context context){
		this.context = context;
		
		updateUrl = Util.getUrl(R.string.url_update);
		preferences = context.getSharedPreferences(AutoUpadte.class.getName(), Context.MODE_PRIVATE);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					localVersion = getLocalVersion();
					if(Util.getNetwork()){
						ResultVo result = Util.getRemoteInfo(updateUrl, null);
						// A remote version is parsed only when the status is non-zero and the data
						// text is non-empty; otherwise remoteVersion stays null and no prompt
						// appears.
						if(result != null && result.getStatus() != 0 && 
								JStringUtils.isNotEmpty(result.getDataStr())){
							remoteVersion = JSON.parseObject(result.getDataStr(), Version.class);
						}
					}
				
					// For example, local code 12 and remote code 13 send message 8, which calls
					// update() on the handler thread.
					if(localVersion != null && remoteVersion != null && 
							remoteVersion.getVersionCode() > localVersion.getVersionCode()){
						handler.sendEmptyMessage(8);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	/**
	 * 获得当前APP版本的版本编号
	 */
	public Version getLocalVersion(){
		// Returns null if the package lookup fails, which makes init skip the prompt.
		Version localVersion = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().
										getPackageInfo(context.getPackageName(), 0);
			localVersion = new Version();
			localVersion.setVersionCode(packageInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return localVersion;
	}
	/**
	 * 发现新版本，弹出框询问是否更新
	 */
	public void update(){
		AlertDialog.Builder message = new AlertDialog.Builder(context)
		.setTitle("发现新版本：")
		.setMessage(Html.fromHtml("新版描述:<br/>" + 
						remoteVersion.getVersionDesc()));
		//下载更新按钮
		message.setPositiveButton("下载新版本", 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Saves the remote version as JSON under "local_back" before any download starts.
				preferences.edit().putString("local_back", 
						JSON.toJSONString(remoteVersion)).commit();
				// 如果联网，则进行下载
				if (Util.getNetwork()) {
					
					// Any earlier file at this media path is removed so the new download does not
					// mix with it.
					String path = FileHelper.MEDIA_PATH +
							Util.getMediaName(remoteVersion.getPath());
					//如果存在此文件，删除
					if(FileHelper.isExistAtSDcard(path)){
						FileHelper.deleteFile(path);
					}
					down(Util.getImageUrl(remoteVersion.getPath(), true));
					dialog.dismiss();
				} else {
					// 提示没有网络联接
					handler.sendEmptyMessage(0);
				}
			}
		});
		//取消按钮
		message.setNegativeButton("稍后更新", 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		message.show();
	}
	/**
	 * 下载apk文件，显示下载进度
	 */
	public void down(final String path){
		// The dialog cannot be cancelled, so it stays open until a handler message dismisses it.
		progressDialog = new AlertDialog
				.Builder(context)
				.show();
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progress = new SeekBar(context);
		progress.setProgressDrawable(Util.getXmlDrawable(R.drawable.seekbar_x));
		progress.setThumb(Util.getBitmapDrawable(R.drawable.gun));
		progress.setSelected(false);
		
		DisplayMetrics metrics = Util.getMetrics();
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setPadding(10, 10, 10, 10);
		progressText = new TextView(context);
		progressText.setTextAppearance(context, R.style.textStyle);
		progressText.setTextColor(context.getResources().getColor(R.color.gold));
		progressText.setText("下载进度:0%");
		ll.addView(progressText, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(progress, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		// The content is three quarters of the screen width, for example 810 px on a 1080 px
		// screen.
		progressDialog.addContentView(ll, new ViewGroup.LayoutParams(metrics.widthPixels * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					URL url = new URL(path);
					URLConnection conn = url.openConnection();
					conn.connect();
					// getContentLength gives -1 when the length is unknown. The progress text
					// divides by filesize, so that case stops with message 2 before any download.
					filesize = conn.getContentLength();
					//获取文件的大小是为了显示下载进度
					if (filesize < 0) {
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(3);
						InputStream is = conn.getInputStream();
						if (is != null) {
							FileOutputStream fos = new FileOutputStream(FileHelper.MEDIA_PATH +
									Util.getMediaName(path));
							byte[] buf = new byte[1024];
							downLoadFileSize = 0;
							// Sends one progress message before the first read so the text shows
							// 0%.
							handler.sendEmptyMessage(5);
							while (true) {
								int numread = is.read(buf);
								if (numread == -1) {
									break;
								}
								fos.write(buf, 0, numread);
								downLoadFileSize = downLoadFileSize + numread;
								// One progress message is sent for each read of up to 1024 bytes.
								handler.sendEmptyMessage(5);
							}
							fos.close();
							handler.sendEmptyMessage(6);
						} else {
							handler.sendEmptyMessage(4);
						}
					}
				} catch (Exception e) {
					handler.sendEmptyMessage(1);
					e.printStackTrace();
				}
			}
		}).start();
	}
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			Util.showToast("下载过程中出现异常");
			progressDialog.dismiss();
			break;
		case 2:
			Util.showToast("获取文件大小失败");
			progressDialog.dismiss();
			break;
		case 3:
			progress.setMax(filesize);// 设定进度的最大值;
			break;
		case 4:
			Util.showToast("读取下载文件信息失败");
			progressDialog.dismiss();
			break;
		case 5:
			// 100L makes the product a long, so files over about 21 MB do not overflow an int. For
			// example, 512000 of 2048000 bytes shows 25%.
			progressText.setText("下载进度:"
					+ downLoadFileSize * 100L / filesize + "%");
			progress.setProgress(downLoadFileSize);
			break;
		case 6:
			progressDialog.dismiss();
			install();
			break;
		case 0:
			Util.showToast(context.getString(R.string.network_error));
			break;
		case 8:
			update();
			break;
		default:
			break;
		}
		return false;
	}
	/**
	 * 安装文件
	 */
	private void install(){
		File apk = new File(
        		FileHelper.MEDIA_PATH + Util.getMediaName(remoteVersion.getPath()));
		// The package is deleted instead of installed when verification fails.
		if (!hasAppSignature(apk)) {
			Util.showToast("安装包校验失败");
			apk.delete();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), 
        		"application/vnd.android.package-archive");
        context.startActivity(intent);
	}
	/**
	 * 校验安装包的包名与签名是否与当前应用一致
	 */
	private boolean hasAppSignature(File apk){
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
					PackageManager.GET_SIGNATURES);
			// The archive must parse, carry at least one signature and have this app's package
			// name.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo self = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (self.signatures == null) {
				return false;
			}
			// The signatures are compared as sets, so order does not matter, but both sides must
			// hold exactly the same signatures.
			return new HashSet<Signature>(Arrays.asList(self.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
}
