/*
 * SimpleAdapter that does the usual binding and then tags every row with a holder carrying its
 * position. It also attaches one shared click listener to each row and can set a per-row icon.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.zendavel.common.util.UtilViewHolder;
import com.zendavel.qfilehd.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A SimpleAdapter whose rows themselves take the clicks: each row gets the click listener and a
 * tag holding its position. The form with the icon list (DialogManager's multi-item dialog) tags
 * the rows with a UtilViewHolder and puts the row's icon, when the list has one, in
 * imageView_ListItem_Icon; the form without it (NASLoginHandle's login methods) tags them with a
 * ViewHolder. The listeners read the tag type they expect.
 */
public class CustomizedSimpleAdapter extends SimpleAdapter {
	private final ArrayList<Integer> mIconList;
	private final boolean mUtilHolder;
	private View.OnClickListener mClickListener = null;

	public CustomizedSimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
		// Plain form: no icons, and ViewHolder tags.
		mIconList = null;
		mUtilHolder = false;
	}

	public CustomizedSimpleAdapter(Context context, ArrayList<HashMap<String, Object>> data,
			ArrayList<Integer> iconList, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		mIconList = iconList;
		mUtilHolder = true;
	}

	public void setClickListener(View.OnClickListener listener) {
		mClickListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// super.getView does the recycling and binds the from/to columns; the code below only adds
		// to that row.
		View v = super.getView(position, convertView, parent);
		if (mUtilHolder) {
			// A fresh holder is set on every call, so a recycled row always carries its current
			// position, not the one it had before.
			UtilViewHolder holder = new UtilViewHolder();
			holder.position = position;
			v.setTag(holder);
		} else {
			ViewHolder holder = new ViewHolder();
			holder.position = position;
			v.setTag(holder);
		}
		// Rows built before setClickListener keep the listener they had until they are bound
		// again, and a null listener clears row clicks.
		v.setOnClickListener(mClickListener);
		// Rows past the end of the icon list leave the ImageView untouched; for example, with
		// three icons, position 3 gets no icon set.
		if (mIconList != null && position < mIconList.size()) {
			ImageView icon = (ImageView) v.findViewById(R.id.imageView_ListItem_Icon);
			if (icon != null) {
				icon.setImageResource(mIconList.get(position));
			}
		}
		return v;
	}
}
