/*
 * Holds the views of one file row, found once at inflation and kept as the row's tag so recycled
 * rows skip the lookups; position records the index of the bound item.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MultiSelectViewHolder extends ViewHolder{

    public LinearLayout buttonLayout;
    public LinearLayout linearLayoutMainInfo;
    public LinearLayout linearLayoutSlaveInfo;
	public TextView mItemTitle;
	public TextView mItemText;
	public TextView mItemSize;
	public ImageView mItemImage;
	public ImageView mListImage;
	public boolean mIsSelected;
    public RelativeLayout listViewItemLayout;
    public int position ;
}
