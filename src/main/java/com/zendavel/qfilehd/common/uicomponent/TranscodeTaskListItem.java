/*
 * A list row for an online transcode task whose child views are found lazily. The first
 * setUsername, setHost or setResolution call that finds its text view null runs init, which looks
 * up the three text views and the remove button and attaches the touch and click listeners. Touch
 * gives press feedback by background color, and on release asks the attached task's item drawer to
 * draw its detail. The remove button sends the attached task in a Message to the Handler set by
 * setRemoveHandler.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.SelectedListener;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundOnlineTranscodeTask;

public class TranscodeTaskListItem extends RelativeLayout {

	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_RETRY = 3;
	public static final int ACTION_OPEN = 4;
	public static final int ACTION_PLAY = 5;

	private int position;
	private TextView textViewUserName;
	private TextView textViewHost;
	private TextView textViewResolution;
	private Button buttonRemove;
	private BackgroundOnlineTranscodeTask task;
	private SelectedListener selectedListener;
	private Handler mRemoveHandler;

	public TranscodeTaskListItem(Context context) {
		super(context);
	}

	public TranscodeTaskListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TranscodeTaskListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Needs the row's children to be inflated already, and the constructors do not call it. Until
	 * one of the text setters runs, the remove button and touch handling stay unattached.
	 */
	private void init() {
		this.textViewUserName = (TextView) findViewById(R.id.textView_UserName);
		this.textViewHost = (TextView) findViewById(R.id.textView_Host);
		this.textViewResolution = (TextView) findViewById(R.id.textView_Resolution);
		this.buttonRemove = (Button) findViewById(R.id.button_Remove);
		this.buttonRemove.setOnClickListener(new BtnRemoveOnClickListener());

		// Returning true consumes every touch event, so release is the only place a tap on the row
		// has an effect here.
		this.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setBackgroundColor(Color.rgb(234, 243, 248));
					break;
				case MotionEvent.ACTION_UP:
					v.setBackgroundColor(Color.rgb(255, 255, 255));
					// Before setData the task is null, and releasing only restores the color.
					if(TranscodeTaskListItem.this.task != null) {
						TranscodeTaskListItem.this.task.getItemDrawer().drawDetail();						
					}
					break;
				case MotionEvent.ACTION_MOVE:
					v.setBackgroundColor(Color.rgb(255, 255, 255));
					break;
				}				
				return true;
			}
		});
	}

	public void setData(BackgroundOnlineTranscodeTask task) {
		this.task = task;
	}

	public void setUsername(String value) {
		if(this.textViewUserName == null) {
			this.init();	
		}		
		this.textViewUserName.setText(value);
	}

	public void setHost(String value) {
		if(this.textViewHost == null) {
			this.init();	
		}
		this.textViewHost.setText(value);
	}

	public void setResolution(String value) {
		if(this.textViewResolution == null) {
			this.init();	
		}
		this.textViewResolution.setText(value);
	}

	public int getPosition() {
		return this.position;
	}

	public void setPosition(int value) {
		this.position = value;
	}

	public void setSelectedListener(SelectedListener value) {
		this.selectedListener = value;
	}

	public void setRemoveHandler(Handler handler) {
		this.mRemoveHandler = handler;
	}

	class BtnRemoveOnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// With no handler set, the click is ignored. The receiver gets the task in obj, and
			// what is left at 0.
			if(TranscodeTaskListItem.this.mRemoveHandler != null) {
				Message msg = Message.obtain();
				msg.obj = TranscodeTaskListItem.this.task;
				TranscodeTaskListItem.this.mRemoveHandler.sendMessage(msg);
			}
		}
	}
}
