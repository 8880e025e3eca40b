/*
 * A list row view for one file transfer. Callers fill its labels, icon and progress bar through
 * setters, pick which buttons and labels are visible with one of the show*Status methods, and
 * register a separate listener for each action. Child views are looked up by init() the first time
 * a setter finds its cached field null, so the row's layout children must already be inflated
 * before any setter runs. Clicks on the retry, pause, play and remove icons go through small inner
 * listener classes to the matching registered listener. Each call passes an action code, the
 * position stored by setData and the row itself.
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

import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.SelectedListener;
import com.zendavel.qfilehd.activity.transferstatus.TransferItemActionNotifyListener;
import com.zendavel.qfilehd.common.component.FileItem;

public class TransferListItem extends RelativeLayout {
	/**
	 * Action codes sent as the first argument of TransferItemActionNotifyListener.actionExecuted.
	 */
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_RETRY = 3;
	public static final int ACTION_OPEN = 4;
	public static final int ACTION_PLAY = 5;
	public ImageView itemImage;
	private TextView textViewAverageSpeed;
	private TextView textViewNASName;
	private TextView textViewFolderPathInfo;
	private TextView textViewFileNameInfo;
	private TextView textViewTransferSize;
	private TextView textViewTotalSize;
	private TextView textViewStartTime;
	private TextView textViewItemStatus;
	private TextView textViewSlash;
	private ProgressBar progressBar;
	/**
	 * Set by setData; position is the index passed to every action callback and stays 0 until
	 * setData has run.
	 */
	private FileItem data;
	private int position;
	private int status;
	/**
	 * Row layout remembered on ACTION_DOWN so that the next non-down touch event can restore its
	 * normal background.
	 */
	private View previousTouchItemView;
	private SelectedListener selectedListener;
	private TransferItemActionNotifyListener actionNotifyListener;
	/**
	 * Per-button listeners, each null until its setter is called; a click while its listener is
	 * null does nothing.
	 */
	private TransferItemActionNotifyListener removeItemActionNotifyListener;
	private TransferItemActionNotifyListener retryItemActionNotifyListener;
	private TransferItemActionNotifyListener openItemActionNotifyListener;
	private TransferItemActionNotifyListener pauseItemActionNotifyListener;
	private TransferItemActionNotifyListener playItemActionNotifyListener;
	public TransferListItem(Context context) {
		super(context);
	}
	public TransferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public TransferListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	// Looks up the child views lazily and wires the button click listeners.
	private void init()
	{
		itemImage = (ImageView)findViewById(R.id.imageView_ListItem_Icon);
		textViewNASName = (TextView)findViewById(R.id.textView_NASName);
		textViewAverageSpeed = (TextView)findViewById(R.id.textView_AverageSpeed);
		textViewFolderPathInfo = (TextView)findViewById(R.id.textView_MainInfo);
		textViewFileNameInfo = (TextView)findViewById(R.id.textView_SlaveInfo);
		textViewTransferSize = (TextView)findViewById(R.id.textView_TransferSize);
		// Every init run resets both size labels to the formatted zero. A setter whose field is
		// still null after init (view absent from the layout) re-runs init and clears sizes set
		// earlier.
		textViewTransferSize.setText(FileSizeConvert.convertToStringRepresentation(0));
		textViewTotalSize = (TextView)findViewById(R.id.textView_TotalSize);
		textViewTotalSize.setText(FileSizeConvert.convertToStringRepresentation(0));
		textViewStartTime = (TextView)findViewById(R.id.textView_ItemStartTime);
		textViewItemStatus = (TextView)findViewById(R.id.textView_ItemStatus);
		textViewSlash = (TextView)findViewById(R.id.textView_Slash);
	    progressBar = (ProgressBar)findViewById(R.id.progressBar_Transfer);
	    int i = 0;
	    int resIds[] = new int[]{
	    		R.id.imageview_Retry,
	    		R.id.imageview_Pause,
	    		R.id.imageview_Play,
	    		R.id.imageview_Remove
	    };
	    // Only these four icons get click listeners; an id that is not in the inflated layout
	    // yields null and is skipped.
	    for(; i < resIds.length; ++i)
	    {
	    	View tempView = findViewById(resIds[i]);
	    	if(tempView != null)
	    	{
	    		switch(resIds[i])
	    		{
	    		case R.id.imageview_Retry:
	    			tempView.setOnClickListener(new ButtonRetryOnClickListener());
	    			break;
	    		case R.id.imageview_Pause:
	    			tempView.setOnClickListener(new ButtonPauseOnClickListener());
	    			break;
	    		case R.id.imageview_Play:
	    			tempView.setOnClickListener(new ButtonPlayOnClickListener());
	    			break;
	    		case R.id.imageview_Remove:
	    			tempView.setOnClickListener(new BtnRemoveOnClickListener());
	    			break;
	    		}
	    	}
	    }
	}
	/**
	 * Each setter below first calls init() if its cached view is null, so setters can be called in
	 * any order once the row is inflated.
	 */
	public void setNasName(String nasName)
	{
		if(textViewNASName == null)
		{
			init();
		}
		textViewNASName.setText(nasName);
	}
	public void setAverageSpeed(float speed)
	{
		if(textViewAverageSpeed == null)
		{
			init();
		}
		// The float is truncated toward zero before formatting, e.g. 2048.9f becomes 2048, and the
		// formatted text is wrapped as "(" + text + "/s)".
		String speedStr = "(" + FileSizeConvert.convertToStringRepresentation((long) speed) + "/s)";
		textViewAverageSpeed.setText(speedStr);
	}
	public void setImage(Drawable drawableSource)
	{
		if(itemImage == null)
		{
			init();
		}
		itemImage.setImageDrawable(drawableSource);
	}
	public void setFileName(String value)
	{
		if(textViewFileNameInfo == null)
		{
			init();
		}
		textViewFileNameInfo.setText(value);
	}
	public void showProgress(boolean value)
	{
		if(progressBar == null)
		{
			init();
		}
		if(value)
		{
			// Hidden with INVISIBLE in the else branch so the bar keeps its layout space, unlike
			// the buttons, which use GONE.
			int visibility;
			visibility = View.VISIBLE;
			progressBar.setVisibility(visibility);
		}
		else
		{
			progressBar.setVisibility(View.INVISIBLE);
		}
	}
	public void setProgress(int value)
	{
		if(progressBar == null)
		{
			init();
		}
		// No range check here; ProgressBar itself clamps the value to 0..max.
		progressBar.setProgress(value);
	}
	public void setTextTransferedSize(long value)
	{
		if(textViewTransferSize == null)
		{
			init();
		}
		textViewTransferSize.setText(FileSizeConvert.convertToStringRepresentation(value));
	}
	public void setTextTotalSize(long value)
	{
		if(textViewTotalSize == null)
		{
			init();
		}
		textViewTotalSize.setText(FileSizeConvert.convertToStringRepresentation(value));
	}
	public void setTextStartTime(String value)
	{
		if(textViewStartTime == null)
		{
			init();
		}
		textViewStartTime.setText(value);
	}
	public void setTextTargetPath(String value)
	{
		if(textViewFolderPathInfo == null)
		{
			init();
		}
		textViewFolderPathInfo.setText(value);
	}
	public void setTextStatus(int stringId)
	{
		if(textViewItemStatus == null)
		{
			init();
		}
		// Resolved through the app resources, so the int must be a valid string resource id, not a
		// number to display.
		textViewItemStatus.setText(stringId);
	}
	/**
	 * Baseline state: every action button and the progress bar are hidden while the slash, speed
	 * and transferred-size labels stay visible. Unlike the other show*Status methods, it leaves
	 * the row's right-focus target untouched.
	 */
	public void showDefaultButtonStatus()
	{
		showPlayButton(false);
		showPauseButton(false);
		showOpenButton(false);
		showRetryButton(false);
		showRemoveButton(false);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
	}
	/**
	 * Pause and remove are visible but the progress bar is not. The method then points right-arrow
	 * focus from the row layout to the pause id; the cast assumes relativeLayout_TransferListItem
	 * exists in this row.
	 */
	public void showWaitingStatus()
	{
		showPlayButton(false);
    	showPauseButton(true);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_Pause);
	}
	/**
	 * Same as the waiting state except that the progress bar is shown.
	 */
	public void showTransferringStatus()
	{
		showPlayButton(false);
    	showPauseButton(true);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(true);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_Pause);
	}
	/**
	 * Completed uploads keep only the remove button and hide the slash, speed and transferred
	 * size, leaving the total size label; the download variant below sets the identical state.
	 */
	public void showUploadSuccessStatus()
	{
		showPlayButton(false);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(false);
		showAverageSpeed(false);
		showTransferSize(false);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_Remove);
	}
	public void showDownloadSuccessStatus()
	{
		showPlayButton(false);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(false);
		showAverageSpeed(false);
		showTransferSize(false);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_Remove);
	}
	/**
	 * Paused and stopped produce the same row: play to resume, remove, and the size and speed
	 * labels still visible.
	 */
	public void showTransferPausedStatus()
	{
		showPlayButton(true);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_play);
	}
	public void showTransferStoppedStatus()
	{
		showPlayButton(true);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_play);		
	}
	/**
	 * Shows play and remove like a paused row, but hides the slash, speed and transferred size as
	 * the success states do.
	 */
	public void showTransferSkippedStatus()
	{
		showPlayButton(true);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(false);
		showAverageSpeed(false);
		showTransferSize(false);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_play);
	}
	/**
	 * The only state that shows retry; it also shows pause and remove, and focus moves right to
	 * the pause id.
	 */
	public void showTransferFailedStatus()
	{
		showPlayButton(false);
    	showPauseButton(true);
    	showOpenButton(false);
    	showRetryButton(true);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_Pause);
	}
	/**
	 * Laid out exactly like a paused row, with play and remove visible and focus moving to the
	 * play id.
	 */
	public void showTransferFailedWifiOnlyStatus()
	{
		showPlayButton(true);
    	showPauseButton(false);
    	showOpenButton(false);
    	showRetryButton(false);
    	showRemoveButton(true);
		showProgress(false);
		showSlashText(true);
		showAverageSpeed(true);
		showTransferSize(true);
		((RelativeLayout)findViewById(R.id.relativeLayout_TransferListItem)).setNextFocusRightId(R.id.button_play);
	}
	/**
	 * The icon is looked up on every call rather than cached, and a missing icon is ignored. GONE
	 * removes it from the layout, so neighbouring views shift.
	 */
	public void showPauseButton(boolean value)
	{
		View temp = findViewById(R.id.imageview_Pause);
		if(temp != null)
		{
			int visibility = View.GONE;
			if(value)
			{
				visibility = View.VISIBLE;
			}
			temp.setVisibility(visibility);
		}
	}
	public void showPlayButton(boolean value)
	{
		View temp = findViewById(R.id.imageview_Play);
		if(temp != null)
		{
			int visibility = View.GONE;
			if(value)
			{
				visibility = View.VISIBLE;
			}
			temp.setVisibility(visibility);
		}
	}
	public void showOpenButton(boolean value)
	{
	}
	public void showRetryButton(boolean value)
	{
		View temp = findViewById(R.id.imageview_Retry);
		if(temp != null)
		{
			int visibility = View.GONE;
			if(value)
			{
				visibility = View.VISIBLE;
			}
			temp.setVisibility(visibility);
		}
	}
	public void showRemoveButton(boolean value)
	{
		View temp = findViewById(R.id.imageview_Remove);
		if(temp != null)
		{
			int visibility = View.GONE;
			if(value)
			{
				visibility = View.VISIBLE;
			}
			temp.setVisibility(visibility);
		}
	}
	/**
	 * Uses GONE, so hiding the slash collapses its space between the size labels.
	 */
	public void showSlashText(boolean value)
	{
		if(textViewSlash == null)
		{
			init();
		}
		if(value)
		{
			textViewSlash.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewSlash.setVisibility(View.GONE);
		}
	}
	public void showAverageSpeed(boolean value)
	{
		if(textViewAverageSpeed == null)
		{
			init();
		}
		if(value)
		{
			textViewAverageSpeed.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewAverageSpeed.setVisibility(View.GONE);
		}
	}
	public void showTransferSize(boolean value)
	{
		if(textViewTransferSize == null)
		{
			init();
		}
		if(value)
		{
			textViewTransferSize.setVisibility(View.VISIBLE);
		}
		else
		{
			textViewTransferSize.setVisibility(View.GONE);
		}
	}
	/**
	 * Runs init first if needed so the views exist before the caller fills them; the stored item
	 * and index are what getData, getPosition and the click callbacks return.
	 */
	public void setData(FileItem data, int dataIndex, int status)
	{
		if(textViewFolderPathInfo == null)
		{
			init();
		}
		this.data = data;
		this.position = dataIndex;
	}
	public FileItem getData()
	{
		return this.data;
	}
	public int getPosition()
	{
		return this.position;
	}
	public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		actionNotifyListener = listener;
	}
	public void setTransferItemRemoveActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		removeItemActionNotifyListener = listener;
	}
	public void setTransferItemRetryActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		retryItemActionNotifyListener = listener;
	}
	public void setTransferItemOpenActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		openItemActionNotifyListener = listener;
	}
	public void setTransferItemPauseActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		pauseItemActionNotifyListener = listener;
	}
	public void setTransferItemPlayActionNotifyListener(TransferItemActionNotifyListener listener)
	{
		playItemActionNotifyListener = listener;
	}
	public void setSelectedListener(SelectedListener listener)
	{
		this.selectedListener = listener;
		// A null listener also clears the row's click listener so the row stops reacting to taps;
		// any other value installs a fresh ItemOnClickListener on each call.
		this.setOnClickListener((listener == null)?null:new ItemOnClickListener());
	}
	class ButtonRetryOnClickListener implements OnClickListener
	{
		public void onClick(View v) {
			// The listener field is read at click time, so replacing it later takes effect without
			// rewiring the button.
			if(retryItemActionNotifyListener != null)
			{
				retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position, TransferListItem.this);
			}
		}
	}
	class ButtonOpenOnClickListener implements OnClickListener
	{
		public void onClick(View v) {
			if(openItemActionNotifyListener != null)
			{
				openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position, TransferListItem.this);
			}
		}
	}
	class ButtonPlayOnClickListener implements OnClickListener
	{
		public void onClick(View v) {
			if(playItemActionNotifyListener != null)
			{
				playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position, TransferListItem.this);
			}
		}
	}
	class ButtonPauseOnClickListener implements OnClickListener
	{
		public void onClick(View v) {
			if(pauseItemActionNotifyListener != null)
			{
				// The pause button reports ACTION_CANCEL (1); the receiver has to treat that code
				// from this listener as a pause request.
				pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position, TransferListItem.this);
			}
		}
	}
	class BtnRemoveOnClickListener implements OnClickListener
	{
		public void onClick(View v) {
			if(removeItemActionNotifyListener != null)
			{
				removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position, TransferListItem.this);
			}
		}
		
	}
	class ItemOnClickListener implements OnClickListener
	{
		/**
		 * Reads selectedListener at click time, so a later setSelectedListener with a new non-null
		 * listener applies at once.
		 */
		public void onClick(View v) {
			if(selectedListener != null)
			{
				selectedListener.notifyItemSelected(TransferListItem.this);
			}
		}
	}
	class ItemOnTouchListener implements OnTouchListener
    {
    	@Override
    	public boolean onTouch(View v, MotionEvent event) {
    		// ACTION_DOWN paints the row with the pressed color and remembers it; every other
    		// action (move, up, cancel) restores the normal color on both the remembered view and
    		// the current one.
    		switch(event.getAction())
    		{
    			case MotionEvent.ACTION_DOWN:
    			{
    				((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundColor(TransferListItem.this.getResources().getColor(R.drawable.transferItemBackgroundColor_press));
    				previousTouchItemView = v.findViewById(R.id.relativeLayout_TransferListItem);
    			}
    			break;
        		default:
        		{
        			if(previousTouchItemView != null)
        			{
        				previousTouchItemView.setBackgroundColor(TransferListItem.this.getResources().getColor(R.drawable.transferItemBackgroundColor));
        			}
        			((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).setBackgroundColor(TransferListItem.this.getResources().getColor(R.drawable.transferItemBackgroundColor));
        		}
        		break;

    		}
    		// Returning false leaves the event unconsumed, so the normal click handling on v still
    		// runs after the color change.
    		return false;
    	}
    	
    }
}
