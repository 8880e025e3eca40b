/*
 * Counts and items come from labels alone, and getItemId is just the position. iconIds and context
 * are kept only for the subclass's getView.
 */
package com.zendavel.qfilehd.TOGODrive.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Menu rows of label and icon. The screen that uses it supplies getView.
 */
public abstract class AdapterFragment extends BaseAdapter {
	protected ArrayList<String> labels;
	protected ArrayList<Integer> iconIds;
	protected Context context;

	public AdapterFragment(ArrayList<String> labels, ArrayList<Integer> iconIds, Context context) {
		this.labels = labels;
		this.iconIds = iconIds;
		this.context = context;
	}

	@Override
	public int getCount() {
		return labels.size();
	}

	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
