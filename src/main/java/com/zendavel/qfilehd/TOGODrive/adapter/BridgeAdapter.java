/*
 * Each row is filled from one map of the list. getView reads the keys wisp_img, wisp_ssid and
 * wisp_security_mode unconditionally, and only wisp_status is optional.
 */
package com.zendavel.qfilehd.TOGODrive.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of the Wi-Fi networks the device found for WISP: signal icon ("wisp_img"), SSID, security
 * and, for saved or joined networks, "wisp_status".
 */
public class BridgeAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<HashMap<String, Object>> items;

	public BridgeAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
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
		// A recycled row is reused, and a new one is inflated only when there is none.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_bridge, parent, false);
		HashMap<String, Object> item = items.get(position);
		((ImageView) convertView.findViewById(R.id.imgSignal)).setImageResource((Integer) item.get("wisp_img"));
		((TextView) convertView.findViewById(R.id.tvSsid)).setText(item.get("wisp_ssid").toString().trim());
		((TextView) convertView.findViewById(R.id.tvSecurity)).setText(item.get("wisp_security_mode").toString());
		// A missing status shows empty text, so a recycled row drops the previous row's status.
		Object status = item.get("wisp_status");
		((TextView) convertView.findViewById(R.id.tvStatus)).setText(status == null ? "" : status.toString());
		return convertView;
	}
}
