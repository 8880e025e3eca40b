/*
 * A settings row with a title, a value text and an image button. Tapping the button sends an empty
 * Message to the handler given by setOnClickHandler. Child views are found lazily on the first
 * setTitle, setValue or enablePasswordMode call. init also attaches the button listener, so clicks
 * notify only after one of those calls has run.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

public class SettingsItem extends RelativeLayout {

	private TextView mTitle;
	private TextView mValue;
	private ImageButton mButton;
	private Handler mClickItemNotifyHandler;

	public SettingsItem(Context context) {
		super(context);
	}

	public SettingsItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnClickHandler(Handler clickHandler){
		mClickItemNotifyHandler = clickHandler;
	}

	public void setTitle(String title){
		if( mTitle == null )
			init();
		mTitle.setText(title);
	}

	public void setValue(String value){
		if( mValue == null )
			init();
		mValue.setText(value);
	}

	/**
	 * Switches the value view's input type between plain text and password text, which the
	 * platform uses to decide whether the characters are masked.
	 */
	public void enablePasswordMode(boolean isPassword){
		if( mValue == null )
			init();
		if( isPassword )
			mValue.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else
			mValue.setInputType(InputType.TYPE_CLASS_TEXT);
	}

	/**
	 * The layout must contain imgbtn, since the listener is attached without a null check.
	 */
	private void init(){
		mButton = (ImageButton)findViewById(R.id.imgbtn);
		mTitle = (TextView)findViewById(R.id.textview_title);
		mValue = (TextView)findViewById(R.id.textview_value);
		mButton.setOnClickListener(onClickEvent);
	}

	private View.OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mClickItemNotifyHandler != null) {
				Message msg = Message.obtain();
				if (msg != null) {
					// The message carries no arguments, so the receiver learns only that this
					// row's button was clicked.
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};

}
