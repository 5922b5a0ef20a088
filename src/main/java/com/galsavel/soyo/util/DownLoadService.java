/*
 * Service that downloads the file named by an intent's "url" extra into the media directory on an
 * AsyncTask. The background task reports start, finish or no network through numbered messages to
 * a Handler, which shows toasts and stops the service when the download completes.
 */
package com.galsavel.soyo.util;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.galsavel.soyo.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadService extends Service implements Handler.Callback {

	/**
	 * Created in onCreate on the service's main thread, so handleMessage can show toasts there.
	 */
	private Handler handler;
	public final static String ACTION = "com.galsavel.down";

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service; without extras nothing is
		// started.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				String url = bundle.getString("url");
				DownThread dt = new DownThread();
				dt.execute(url);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Codes: 0 no network, 1 download started, 5 finished, which also stops the service.
		switch (msg.what) {
		case 0:
			Util.showToast(getString(R.string.network_error));
			break;
		case 1:
			Util.showToast(" 开始下载");
			break;
		case 5:
			Util.showToast("下载完成");
			stopSelf();
			break;
		default:
			break;
		}
		return false;
	}

	class DownThread extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			if (Util.getNetwork()) {
				// Downloads only when the media directory exists; otherwise the task returns
				// without any message.
				if(FileHelper.isExistAtSDcard(FileHelper.MEDIA_PATH)){
					handler.sendEmptyMessage(1);
					try {
						URL url = new URL(params[0]);      //创建url
			            HttpURLConnection urlConn=(HttpURLConnection)url.openConnection();//创建链接
			            InputStream inputStream = urlConn.getInputStream();//读取输入流
			            FileOutputStream outputStream = new FileOutputStream(FileHelper.MEDIA_PATH +
								Util.getMediaName(params[0]));
			            byte[] buffer = new byte[4096];
			            int length = 0;
			            // Copies in 4096-byte chunks until read returns -1 at end of stream.
			            while ((length = inputStream.read(buffer)) != -1) {
			            	outputStream.write(buffer, 0, length);
			            }
			            outputStream.close();
			            handler.sendEmptyMessage(5);
			        } catch (Exception e){
			            e.printStackTrace();
			        }
				}
			} else {
				// 提示没有网络联接
				handler.sendEmptyMessage(0);
			}
			return null;
		}

	}

}
