/*
 * Backs a list view with the List passed to the constructor, which is held by reference, not
 * copied.
 */
package com.galsavel.soyo.util;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * 列表适配器基类，子类只需实现getView
 */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {

	protected Context c;
	protected List<T> datas;

	public SimpleBaseAdapter(Context c, List<T> datas) {
		this.c = c;
		this.datas = datas;
	}

	@Override
	public int getCount() {
		// Reads the held list each time, so changes to it show once the adapter is notified; a
		// null list throws here.
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an item when the list is
		// reordered.
		return position;
	}
}
