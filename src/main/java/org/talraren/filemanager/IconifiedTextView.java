/*
 * Builds one row of the file list by inflating hd_filelist_item into this LinearLayout and caching
 * its child views, which outside code then fills through the setters. The row remembers its list
 * position so that a tap on its check box is reported to the registered listener as action 0,
 * together with that position and the row itself.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

public class IconifiedTextView extends LinearLayout {
	private LinearLayout mBg;
	private TextView mText;
	private TextView mInfo;
	private ImageView mIcon;
	private CheckBox mCbox;
	private TextView mTime;
	private View mDetail;
	
	/**
	 * Must be refreshed with setPosition whenever the row is reused for another item, or check box
	 * callbacks report the old index.
	 */
	private int mPosition;	
	
    public interface IconifiedTextViewActionNotifyListener {
    	public void actionExecuted(int action, int aPosition, IconifiedTextView aIconifiedTextView);
     }

	/**
	 * Reads mPosition when the click happens rather than when the listener is created, so later
	 * setPosition calls take effect. With no listener set, a tap only toggles the box.
	 */
	class SelectCheckBoxOnClickListener implements View.OnClickListener {
		public void onClick(View v){
			if (mCheckBoxNotifyListener != null){
				mCheckBoxNotifyListener.actionExecuted(0, mPosition, IconifiedTextView.this);
			}
		}
	}	
	
	private IconifiedTextViewActionNotifyListener mCheckBoxNotifyListener;	
	
	public IconifiedTextView(Context context, IconifiedText aIconifiedText, int position) {
		super(context);

		LayoutInflater inflater = 
			(LayoutInflater) context.getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this view, which is why
		// the findViewById calls below search this.
		inflater.inflate(R.layout.hd_filelist_item, this, true);
		
		mPosition = position;

		mBg = (LinearLayout) findViewById(R.id.filelist_bg);
		mCbox = (CheckBox) findViewById(R.id.cBox);
		// Setting an OnClickListener makes the box clickable. A later setCheckBoxClickable(false)
		// turns that off, so taps stop reaching the listener.
		mCbox.setOnClickListener(new SelectCheckBoxOnClickListener());
		mText = (TextView) findViewById(R.id.text);
		// The icon id comes from com.zendavel.media.R, not the app's R. It must still match a view in
		// hd_filelist_item, or mIcon is null.
		mIcon = (ImageView) findViewById(com.zendavel.media.R.id.icon);
		mInfo = (TextView) findViewById(R.id.info);
		mTime = (TextView) findViewById(R.id.time);
		mDetail = findViewById(R.id.detail);
	}
	
	public int getPosition(){
		return mPosition;
	}
	
	public void setPosition(int position){
		mPosition = position;
	}

	public void setText(String words) {
		mText.setText(words);
	}
	
	public void setInfo(String info) {
		mInfo.setText(info);
	}

	public void setTime(String time) {
		mTime.setText(time);
	}

	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}
	
	/**
	 * Exposes the cached ImageView so callers can load images into it directly instead of going
	 * through setIcon.
	 */
	public ImageView getIconImageView(){
		return mIcon;
	}
	
	public void setTextColor(int color) {
	}	

	public void setInfoColor(int color) {
	}	

	public void setTextSize(int size) {
	}

	public void setChecked(boolean checked) {
		mCbox.setChecked(checked);
	}

	/**
	 * Despite the parameter name, this takes a View visibility constant such as View.VISIBLE or
	 * View.GONE.
	 */
	public void showCheckBox(int gone) {
		mCbox.setVisibility(gone);
	}
	
	public void setCheckBoxClickable(boolean clickable)
	{
		mCbox.setClickable(clickable);
	}

	/**
	 * Takes a View visibility constant and applies it to the whole detail view.
	 */
	public void showDetail(int gone) {
		mDetail.setVisibility(gone);
	}	
	
	public void setBg(int res) {
	}	
	
    /**
     * Replaces any earlier listener, and passing null stops the callbacks.
     */
    public void setIconifiedTextViewActionNotifyListener(IconifiedTextViewActionNotifyListener iconifiedTextViewActionNotifyListener){
    	mCheckBoxNotifyListener = iconifiedTextViewActionNotifyListener;
    }
}
