/*
 * Displays a list of string maps, one row each. Every row shows its "name", and shows its "value"
 * when it has one.
 */
package com.zendavel.qfilehd.TOGODrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the internet setup list: the connection type ("name") and, on the type in use, its
 * address or status ("value").
 */
public class AdapterInternetSetting extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, String>> items;

	public AdapterInternetSetting(Context context, ArrayList<HashMap<String, String>> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row and inflates a new one only when there is none; the parent is
		// passed for its layout params, and false keeps the row detached.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_internet_setting, parent, false);
		HashMap<String, String> item = items.get(position);
		((TextView) convertView.findViewById(R.id.tvName)).setText(item.get("name"));
		// A row without "value" shows empty text. Because the text is always set, a recycled row
		// never keeps the previous row's value.
		String value = item.get("value");
		((TextView) convertView.findViewById(R.id.tvValue)).setText(value == null ? "" : value);
		return convertView;
	}
}
