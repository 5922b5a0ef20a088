/*
 * Loads a bitmap for an ImageView off the UI thread, preferring a cached file. It downloads when
 * fromNetwork is set, the SD card is not mounted, or the file is not cached, then saves the result
 * as JPEG at quality 80 under FileHelper.IMAGE_PATH. Otherwise it decodes the cached file,
 * downsampled toward width×height. On a null result the view keeps its current image.
 */
package com.galsavel.soyo.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class LoadImageThread extends AsyncTask<Void, Void, Bitmap> {

	private ImageView v;
	private String url;
	private int width = 0;
	private int height = 0;
	/**
	 * Defaults to false, so the four-argument constructor reads from the cache when it can.
	 */
	private boolean fromNetwork = false;

	public LoadImageThread(ImageView v, String url, int width, int height) {
		this.v = v;
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public LoadImageThread(ImageView v, String url, int width, int height,
			boolean fromNetwork) {
		this.v = v;
		this.url = url;
		this.width = width;
		this.height = height;
		this.fromNetwork = fromNetwork;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {

		Bitmap bitmap = null;
		String imageName = Util.getMediaName(url);
		try {
			// An empty name skips loading entirely, and null is returned.
			if (!TextUtils.isEmpty(imageName)) {
				if (fromNetwork || (!FileHelper.isSDcardMounted())
						|| (!Util.findImageInCache(imageName))) {
					bitmap = Util.getRemoteImage(Util.getImageUrl(url), width,
							height);
					if (bitmap != null) {
						String filePath = FileHelper.IMAGE_PATH + imageName;
						File f = new File(filePath);
						BufferedOutputStream bos = new BufferedOutputStream(
								new FileOutputStream(f));
						bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
						bos.flush();
						bos.close();
					}
				} else {
					String filePath = FileHelper.IMAGE_PATH + imageName;
					BitmapFactory.Options opts = new BitmapFactory.Options();
					// This first pass only reads the image's dimensions.
					opts.inJustDecodeBounds = true;
					bitmap = BitmapFactory.decodeFile(filePath, opts);
					int beWidth = opts.outWidth;
					int beHeight = opts.outHeight;
					int be = 1;
					// be doubles until both scaled sides fit, and a zero bound ignores that side.
					// For example, a 1600×900 file with bounds 480×480 goes 1, 2, then 4
					// (400×225), so inSampleSize is 4.
					while (true) {
						if (beWidth / be > width && width != 0
								|| beHeight / be > height && height != 0) {
							be = be * 2;
						} else {
							break;
						}
					}
					opts.inSampleSize = be;
					opts.inJustDecodeBounds = false;
					opts.inPurgeable = true;
					opts.inInputShareable = true;
					bitmap = BitmapFactory.decodeFile(filePath, opts);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			v.setImageBitmap(result);
		}
	}

}
