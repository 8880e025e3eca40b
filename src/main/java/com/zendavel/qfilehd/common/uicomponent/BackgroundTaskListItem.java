/*
 * A list row that shows one background task: the NAS name, task type, source, destination, start
 * time, status and progress. Child views are looked up lazily by init on the first setter call
 * that finds its field null. The same init wires the remove icon to delete the task held in the
 * task field from the BackgroundTaskManager singleton. setData only stores that task, so callers
 * fill the visible fields through the setters. The remove button acts on whichever task was stored
 * last.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.SelectedListener;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTask;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;

public class BackgroundTaskListItem extends RelativeLayout{
	
	/**
	 * Public action codes 1 to 5 for callers; no method in this class reads them.
	 */
	public static final int ACTION_CANCEL=0x1;
	public static final int ACTION_REMOVE=0x2;
	public static final int ACTION_RETRY=0x3;
	public static final int ACTION_OPEN=0x4;
	public static final int ACTION_PLAY=0x5;
	
	/**
	 * The task stored by setData; the remove listener reads this field when clicked, so a recycled
	 * row removes its most recently bound task.
	 */
	private BackgroundTask task;
	
	/**
	 * Filled by init; public, unlike the other child views.
	 */
	public  ImageView itemImage;
	private TextView textViewNASName;
	private TextView textViewTaskType;
	private TextView textViewFrom;
	private TextView textViewTo;
	private TextView textViewStartTime;
	private TextView textViewStatus;
	private ProgressBar progressBar;
	

	/**
	 * The row last painted in the pressed colour by the touch listener, restored when the touch
	 * moves past ACTION_DOWN.
	 */
	private View previousTouchItemView;
	
	private int position;
	private SelectedListener selectedListener;
	
	public BackgroundTaskListItem(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		
	}
	
	public BackgroundTaskListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BackgroundTaskListItem(Context context) {
		super(context);
	}
	
	/**
	 * Every child view is found in one pass, so whichever setter runs first prepares all the
	 * others.
	 */
	private void init() {
		itemImage = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
		textViewNASName = (TextView) findViewById(R.id.textView_NASName);
		textViewTaskType=(TextView) findViewById(R.id.textView_TaskType);
		textViewFrom=(TextView) findViewById(R.id.textView_From);
		textViewTo=(TextView) findViewById(R.id.textView_To);
		textViewStartTime = (TextView) findViewById(R.id.textView_StartTime);
		textViewStatus=(TextView) findViewById(R.id.textView_Status);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		// Only the remove icon is wired here; an id missing from the layout is skipped by the null
		// check.
		int btnIds[] = new int[] { R.id.imageview_Remove};

		for (int i = 0; i < btnIds.length; i++) {
			View v = this.findViewById(btnIds[i]);
			if (v != null) {
				switch (btnIds[i]) {
				case R.id.imageview_Remove:
					// Each init call attaches a fresh listener, replacing any earlier one.
					v.setOnClickListener(new BtnRemoveOnClickListener());

					break;
				default:

					break;
				}
			}
		}
	}
	
	/**
	 * Stores the task without touching any view, so display changes need the separate setters.
	 */
	public void setData(BackgroundTask task) {		
		this.task = task;
	}
	
	public void setImage(Drawable image) {
		if (itemImage == null) {
			init();
		}
		itemImage.setImageDrawable(image);
	}
	
	public void setNasName(String nasName) {
		if (textViewNASName == null) {
			init();
		}
		textViewNASName.setText(nasName);
	}
	
	public void setTaskType(String taskType) {
		if (textViewTaskType == null) {
			init();
		}
		textViewTaskType.setText(taskType);
	}
	
	public void setFrom(String from) {
		if (textViewFrom == null) {
			init();
		}
		textViewFrom.setText(from);
	}
	
	public void showFrom(boolean show) {
		if (textViewFrom == null) {
			init();
		}
		if (show) {
			textViewFrom.setVisibility(View.VISIBLE);
		}
		else {
			// GONE also removes the field's space from the layout, whereas showProgress uses
			// INVISIBLE and keeps the bar's space.
			textViewFrom.setVisibility(View.GONE);
		}
	}
	
	public void setTo(String to) {
		if (textViewTo == null) {
			init();
		}
		textViewTo.setText(to);
	}
	
	public void showTo(boolean show) {
		if (textViewTo == null) {
			init();
		}
		if (show) {
			textViewTo.setVisibility(View.VISIBLE);
		}
		else {
			textViewTo.setVisibility(View.GONE);
		}
	}
	
	public void setTextStartTime(String startDate) {
		if (textViewStartTime == null) {
			init();
		}
		textViewStartTime.setText(startDate);
	}
	
	public void setTextStatus(String status) {
		if (textViewStatus == null) {
			init();
		}		
		textViewStatus.setText(status);
	}
	
	
	/**
	 * show=false hides the bar with INVISIBLE, so the layout does not shift.
	 */
	public void showProgress(boolean show) {
		if (progressBar == null) {
			init();
		}
		if (show) {
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * The value is passed straight to the ProgressBar, which uses its own maximum.
	 */
	public void setProgress(int progress) {
		if (progressBar == null) {
			init();
		}
		progressBar.setProgress(progress);
	}
	

	
	public int getPosition() {
		return position;
	}

	


	/**
	 * Stored for callers to read back through getPosition; neither listener here reads it.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
	
	/**
	 * Stored only; no code in this class calls it.
	 */
	public void setSelectedListener(SelectedListener selectedListener) {
		this.selectedListener = selectedListener;
	}

	class BtnRemoveOnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {			
			// Removal goes through the shared manager singleton using the task field at click
			// time.
			BackgroundTaskManager.getInstance().remove(task);
		}
	}
	
	
	/**
	 * Colours the inner relativeLayout_TransferListItem rather than the row itself. ACTION_DOWN
	 * paints it pressed and remembers it, and any later action restores the normal colour on the
	 * remembered view and the current one. It returns false so the event continues.
	 */
	class ItemOnTouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View source, MotionEvent event) {
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				((RelativeLayout)source.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor_press));
				previousTouchItemView = source.findViewById(R.id.relativeLayout_TransferListItem);
				break;
				default:
				if(previousTouchItemView!=null)
				previousTouchItemView.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
				((RelativeLayout)source.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
				break;
			}
			
			
			return false;
		}
		
	}	

}
