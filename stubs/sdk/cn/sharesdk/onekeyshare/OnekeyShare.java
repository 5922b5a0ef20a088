/*
 * Plain stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare, written for this project.
 * show() opens a plain panel: the share title and text, and one button per custom logo wired
 * to its listener. It is given the application context, so the panel is a Dialog in an
 * application-overlay window. finish() closes it.
 */
package cn.sharesdk.onekeyshare;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class OnekeyShare {

	private String address;
	private String title;
	private String titleUrl;
	private String text;
	private String url;
	private String comment;
	private String site;
	private String siteUrl;
	private boolean silent;
	private final List<Bitmap> logos = new ArrayList<Bitmap>();
	private final List<String> labels = new ArrayList<String>();
	private final List<OnClickListener> listeners = new ArrayList<OnClickListener>();
	private Dialog dialog;

	public void setAddress(String address) {
		this.address = address;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}

	/** 自定义图标：点击时调用listener */
	public void setCustomerLogo(Bitmap logo, String label, OnClickListener listener) {
		logos.add(logo);
		labels.add(label);
		listeners.add(listener);
	}

	/**
	 * Only the custom logos get buttons, and nothing is shared, whereas ShareSDK's OnekeyShare
	 * also offers its configured platforms and shares on click; the address, URLs, comment, site
	 * and silent settings are stored but never shown or used here.
	 */
	public void show(Context context) {
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		TextView textView = new TextView(context);
		textView.setText(text);
		panel.addView(textView);
		LinearLayout buttons = new LinearLayout(context);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < labels.size(); i++) {
			Button button = new Button(context);
			button.setText(labels.get(i));
			if (logos.get(i) != null) {
				button.setCompoundDrawablesWithIntrinsicBounds(null,
						new BitmapDrawable(context.getResources(), logos.get(i)), null, null);
			}
			button.setOnClickListener(listeners.get(i));
			buttons.addView(button);
		}
		panel.addView(buttons);

		dialog = new Dialog(context);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
		dialog.setTitle(title);
		dialog.setContentView(panel);
		dialog.show();
	}

	public void finish() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
