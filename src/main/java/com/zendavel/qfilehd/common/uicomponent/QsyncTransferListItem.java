/*
 * Renders one row of a sync upload list: device name, target folder, file name, transferred and
 * total size, average speed, start time, a status text, a progress bar and optional retry, pause,
 * play and remove icon buttons. Child views are found lazily: most setters check their own field
 * and call init() when it is still null. init() caches the children and attaches click handlers to
 * whichever action buttons the inflated layout contains. The show...Status methods set button and
 * progress visibility for one transfer state. Button clicks report an action code, the position
 * stored by setData and this row to a listener the owner registered for that button.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.zendavel.qfilehd.activity.transferstatus.QsyncSelectedListener;
import com.zendavel.qfilehd.activity.transferstatus.QsyncTransferItemActionNotifyListener;
import com.zendavel.qfilehd.qsync.QsyncUploadTask;

public class QsyncTransferListItem extends RelativeLayout{
	/**
	 * Child views cached by init(); each stays null until the first setter that needs one runs,
	 * which fills all of them at once.
	 */
	private TextView textViewNASName;
	private TextView textViewAverageSpeed;
	private TextView textViewFolderPathInfo;
	private TextView textViewFileNameInfo;
	
	private TextView textViewTransferSize;
	private TextView textViewTotalSize;
	private TextView textViewStartTime;
	private TextView textViewSlash;
	private TextView textViewItemStatus;
	private ProgressBar progressBar;

	/**
	 * The layout that ItemOnTouchListener last painted with the pressed color, kept so a later
	 * event can restore its background.
	 */
	private View previousTouchItemView;
	public ImageView itemImage;
	private int status ;
	private QsyncUploadTask data;
	private int position;
	private QsyncTransferItemActionNotifyListener actionNotifyListener;
	
	private QsyncTransferItemActionNotifyListener removeItemActionNotifyListener;
	private QsyncTransferItemActionNotifyListener retryItemActionNotifyListener;
	private QsyncTransferItemActionNotifyListener openItemActionNotifyListener;
	private QsyncTransferItemActionNotifyListener pauseItemActionNotifyListener;
	private QsyncTransferItemActionNotifyListener playItemActionNotifyListener;
	private QsyncSelectedListener selectedListener;
	
	/**
	 * Action codes passed to actionExecuted; the pause button reports ACTION_CANCEL, since no
	 * separate pause code exists.
	 */
	public static final int ACTION_CANCEL = 1;
	public static final int ACTION_REMOVE = 2;
	public static final int ACTION_RETRY = 3;
	public static final int ACTION_OPEN = 4;
	public static final int ACTION_PLAY = 5;
	public static final int TRANSFER_STATUS_FAILED = -1;
	public static final int TRANSFER_STATUS_WAITING = 1;
	public static final int TRANSFER_STATUS_DOWNLOADING = 2;
	public static final int TRANSFER_STATUS_COMPLETED = 3;
	public static final int TRANSFER_STATUS_UPLOADING = 4;
	public QsyncTransferListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public QsyncTransferListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QsyncTransferListItem(Context context) {
		super(context);
	}
	
	
	/**
	 * Must run after the row's children are inflated, because findViewById returns null before
	 * that; callers reach it lazily through the setters instead of from a constructor.
	 */
	private void init(){
		
		itemImage = (ImageView) findViewById(R.id.imageView_ListItem_Icon);
		this.textViewNASName = (TextView) findViewById(R.id.textView_NASName);

		this.textViewAverageSpeed = (TextView) findViewById(R.id.textView_AverageSpeed);
		
		this.textViewFolderPathInfo = (TextView) findViewById(R.id.textView_MainInfo);
		this.textViewFileNameInfo = (TextView) findViewById(R.id.textView_SlaveInfo);
		
		this.textViewTransferSize = (TextView) findViewById(R.id.textView_TransferSize);
		// Starts both size labels at the formatted value of zero, so a freshly bound row shows
		// zero until setTextTransferedSize and setTextTotalSize are called.
		this.textViewTransferSize.setText(FileSizeConvert.convertToStringRepresentation(0));
		this.textViewTotalSize= (TextView) findViewById(R.id.textView_TotalSize);
		this.textViewTotalSize.setText(FileSizeConvert.convertToStringRepresentation(0));
		
		this.textViewStartTime = (TextView) findViewById(R.id.textView_ItemStartTime);
		this.textViewItemStatus = (TextView) findViewById(R.id.textView_ItemStatus);
		
		this.textViewSlash = (TextView) findViewById(R.id.textView_Slash);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar_Transfer);
		
		
		
		// Ids of the optional action buttons; the loop attaches a handler only to those present,
		// so a layout may leave out any of them.
		int[] tempArray = new int[] {
				R.id.imageview_Retry,
				R.id.imageview_Pause,
				R.id.imageview_Play,
				R.id.imageview_Remove
		};
		
		for (int i = 0; i < tempArray.length; i++) {

			View v = this.findViewById(tempArray[i]);
			
			if(v != null){
				switch (tempArray[i]) {
				case R.id.imageview_Retry:
					
					View RetryBtn = this.findViewById(R.id.imageview_Retry);
					if(RetryBtn != null){
						RetryBtn.setOnClickListener(new ButtonRetryOnClickListener());
					}
					
					break;
				case R.id.imageview_Pause:
					
					View PauseBrn = this.findViewById(R.id.imageview_Pause);
					if(PauseBrn != null){
						PauseBrn.setOnClickListener(new ButtonPauseOnClickListener());
					}
							
					break;
					
				case R.id.imageview_Play:

					View PlayBtn = this.findViewById(R.id.imageview_Play);
					if(PlayBtn != null){
						PlayBtn.setOnClickListener(new ButtonPlayOnClickListener());
					}
					break;
				case R.id.imageview_Remove:
					
					View RemoveBtn = this.findViewById(R.id.imageview_Remove);
					if(RemoveBtn != null){
						RemoveBtn.setOnClickListener(new BtnRemoveOnClickListener());
					}
					
					break;

				default:
					break;
				}
			}
		}
		
	}
	
	/**
	 * Each setter tests only its own field, so whichever setter runs first on a row triggers
	 * init() for every field.
	 */
	public void setNasName(String nasName){

		if (textViewNASName == null) {
			
			init();
		}
		
		textViewNASName.setText(nasName);
	}
	
	public void setAverageSpeed(float averagePerSec){

		if (textViewAverageSpeed == null) {
			
			init();
		}
		
		// The float speed is cut to whole bytes before formatting, e.g. 1536.9 becomes 1536, then
		// wrapped as "(" + text + "/s)".
		String averageText = "(" + FileSizeConvert.convertToStringRepresentation((long)averagePerSec) + "/s" + ")";
		textViewAverageSpeed.setText(averageText);
	}

	/**
	 * Runs init() first so the returned image view has been looked up, rather than returned as the
	 * initial null.
	 */
	public ImageView getItemImageView() {
		if(itemImage == null)
			init();
		
		return itemImage;
	}
	
	public void setImage(Drawable image){
		if(itemImage == null)
			init();
		
		itemImage.setImageDrawable(image);
	}
	
	public void setImage(Bitmap bmp){
		if(itemImage == null)
			init();
		
		itemImage.setImageBitmap(bmp);
	}
	
	public void setFileName(String fName){
		if(textViewFileNameInfo == null)
			init();
		textViewFileNameInfo.setText(fName);
	}
	
	public void showProgress(boolean isVisible){
		
		if(progressBar == null){
			init();
		}
		
		if(isVisible){
			progressBar.setVisibility(View.VISIBLE);
		}else{
			// INVISIBLE keeps the bar's space in the layout, whereas the buttons use GONE and give
			// up theirs.
			progressBar.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void setProgress(int progress){
		if(progressBar == null){
			init();
		}
		
		progressBar.setProgress(progress);
	}
	
	public void setTextTransferedSize(long transferedSize){
		if(textViewTransferSize == null){
			init();
		}
		
		String transferedSizeText;
		transferedSizeText = FileSizeConvert.convertToStringRepresentation(transferedSize);
		
		textViewTransferSize.setText(transferedSizeText);
	}
	
	
	public void setTextTotalSize(long totalSize){
		if(textViewTotalSize == null){
			init();
		}
		
		String totalSizeText= "";
		totalSizeText = FileSizeConvert.convertToStringRepresentation(totalSize);
		
		textViewTotalSize.setText(totalSizeText);
	
	}
	
	public void setTextStartTime(String startTime){
		if(textViewStartTime == null){
			init();
		}
		
		textViewStartTime.setText(startTime);
	}
	
	public void setTextTargetPath(String targetPath){
		if(textViewFolderPathInfo == null){
			init();
		}
		
		textViewFolderPathInfo.setText(targetPath);
	}
	
	public void setTextStatus(int statusCode){
		if(textViewItemStatus == null){
			init();
		}
		
		// TextView.setText(int) reads its argument as a string resource id, so statusCode must be
		// an R.string value; a raw status number such as TRANSFER_STATUS_FAILED (-1) would make
		// the resource lookup throw.
		textViewItemStatus.setText(statusCode);
	}

	
	/**
	 * Hides every action button and the progress bar.
	 */
	public void showQsyncStatusLayout(){
		this.showPlayButton(false);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(false);
		this.showProgress(false);
		
	}
	
	/**
	 * Same buttons as the transferring state (pause and remove); only the progress bar differs,
	 * hidden here and shown there.
	 */
	public void showWaitingStatus(){
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	public void showTransferringStatus(){
		
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(true);
	}
	
	/**
	 * A finished transfer leaves only the remove button visible.
	 */
	public void showTransferSuccessStatus(){
		
		this.showPlayButton(false);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	
	/**
	 * Paused, stopped, skipped and Wi-Fi-only failure all produce the same layout: play and remove
	 * shown, everything else hidden.
	 */
	public void showTransferPausedStatus(){

		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
		
	}
	
	public void showTransferStoppedStatus(){

		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
		
	}
	
	
	public void showTransferSkippedStatus(){
		
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
	}
	
	/**
	 * A failed transfer shows pause, retry and remove together, and hides play and the progress
	 * bar.
	 */
	public void showTransferFailedStatus(){
		
		this.showPlayButton(false);
		this.showPauseButton(true);
		this.showOpenButton(false);
		this.showRetryButton(true);
		this.showRemoveButton(true);
		this.showProgress(false);
		
	}
	
	public void showTransferFailedWifiOnlyStatus(){
		
		this.showPlayButton(true);
		this.showPauseButton(false);
		this.showOpenButton(false);
		this.showRetryButton(false);
		this.showRemoveButton(true);
		this.showProgress(false);
		
	}
	
	/**
	 * Looks the button up on every call instead of using a cached field, and quietly does nothing
	 * when the layout has no such id; GONE removes the button from layout measurement.
	 */
	public void showPlayButton(boolean isvisible){
		View PlayBtn = this.findViewById(R.id.imageview_Play);
		if(PlayBtn != null){
			PlayBtn.setVisibility (isvisible? View.VISIBLE : View.GONE);
		}
		
	}
	
	public void showPauseButton(boolean isvisible){
		View PauseBtn = this.findViewById(R.id.imageview_Pause);
		if(PauseBtn != null){
			PauseBtn.setVisibility (isvisible? View.VISIBLE : View.GONE);
		}

	}
	
	public void showOpenButton(boolean isvisible){
		
	}
	
	public void showRetryButton(boolean isvisible){

		View RetryBtn = this.findViewById(R.id.imageview_Retry);
		if(RetryBtn != null){
			RetryBtn.setVisibility (isvisible? View.VISIBLE : View.GONE);
		}
		
	}

	public void showRemoveButton(boolean isvisible){
		View RemoveBtn = this.findViewById(R.id.imageview_Remove);
		if(RemoveBtn != null){
			RemoveBtn.setVisibility (isvisible? View.VISIBLE : View.GONE);
		}
	}
	
	public void showSlashText(boolean isShow){
		if(textViewSlash == null){
			init();
		}
		
		if(isShow){
			textViewSlash.setVisibility(View.VISIBLE);
		}else{
			textViewSlash.setVisibility(View.GONE);
		}
	}
	
	public void showAverageSpeed(boolean isShow){
		if(textViewAverageSpeed == null){
			init();
		}
		
		if(isShow){
			textViewAverageSpeed.setVisibility(View.VISIBLE);
		}else{
			textViewAverageSpeed.setVisibility(View.GONE);
		}
	}

	
	public void showTransferSize(boolean isShow){
		if(textViewTransferSize == null){
			init();
		}
		
		if(isShow){
			textViewTransferSize.setVisibility(View.VISIBLE);
		}else{
			textViewTransferSize.setVisibility(View.GONE);
		}
		
	}
	

	/**
	 * Stores the task and position that the click handlers report; the owner must call this each
	 * time the row is bound to a different index, or clicks report the old position. Also forces
	 * init() on first use.
	 */
	public void setData(QsyncUploadTask data, int position, int status){
		
		if (textViewFolderPathInfo == null) {
			
			init();
		}
		this.data = data;
		this.position = position;
	}
	
	public QsyncUploadTask getData(){

		return data;
	}

	public int getPosition(){
		
		return position;
		
	}

	public void setTransferItemActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.actionNotifyListener = actionNotifyListener;
	}

	public void setTransferItemRemoveActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.removeItemActionNotifyListener = actionNotifyListener;
	}
	
	public void setTransferItemRetryActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.retryItemActionNotifyListener = actionNotifyListener;
	}
	
	public void setTransferItemOpenActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.openItemActionNotifyListener = actionNotifyListener;
	}

	public void setTransferItemPauseActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.pauseItemActionNotifyListener = actionNotifyListener;
	}
	
	public void setTransferItemPlayActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListener){
		
		this.playItemActionNotifyListener = actionNotifyListener;
	}
	
	/**
	 * Reads the outer position field when clicked, not when the handler was created, so it always
	 * reports the latest value from setData.
	 */
	class BtnRemoveOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			if(removeItemActionNotifyListener != null){
				
				removeItemActionNotifyListener.actionExecuted(ACTION_REMOVE, position, QsyncTransferListItem.this);
			}
			
		}
		
	}
	
	class ButtonRetryOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
		
			if(retryItemActionNotifyListener != null){
				
				retryItemActionNotifyListener.actionExecuted(ACTION_RETRY, position, QsyncTransferListItem.this);
			}
			
		}
		
	}

	
	class ButtonOpenOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			if(openItemActionNotifyListener != null){
				
				openItemActionNotifyListener.actionExecuted(ACTION_OPEN, position, QsyncTransferListItem.this);
			}
			
		}
		
	}

	class ButtonPlayOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			if(playItemActionNotifyListener != null){
				
				playItemActionNotifyListener.actionExecuted(ACTION_PLAY, position, QsyncTransferListItem.this);
			}
			
		}
		
	}

	/**
	 * The pause button is reported to its listener as ACTION_CANCEL.
	 */
	class ButtonPauseOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			if(pauseItemActionNotifyListener != null){
				
				pauseItemActionNotifyListener.actionExecuted(ACTION_CANCEL, position, QsyncTransferListItem.this);
			}
			
		}
		
	}
	/**
	 * Installs a row-wide click handler only for a non-null listener; passing null removes the
	 * row's click handler.
	 */
	public void setSelectedListener(QsyncSelectedListener selectedListener){
		
		this.selectedListener = selectedListener;
		
		this.setOnClickListener(selectedListener != null ? new ItemOnClickListener():null);
	}

	
	/**
	 * Forwards a tap on the whole row to the selection listener, passing this row so the owner can
	 * call getData or getPosition.
	 */
	class ItemOnClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			
			if(selectedListener != null){
				
				selectedListener.notifyItemSelected(QsyncTransferListItem.this);
			}
			
		}
		
	}
	
	/**
	 * Highlights the row's inner layout while pressed. ACTION_DOWN paints it with the pressed
	 * color and remembers it. Every other action, including the first move, restores the normal
	 * color on both the remembered view and the current one. Returning false leaves the event
	 * unconsumed, so click handling still runs.
	 */
	class ItemOnTouchListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			
				case MotionEvent.ACTION_DOWN:
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).
						setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor_press));
					previousTouchItemView = v.findViewById(R.id.relativeLayout_TransferListItem);
					break;

				default:
					if(previousTouchItemView != null){
						previousTouchItemView.setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
					}
					((RelativeLayout)v.findViewById(R.id.relativeLayout_TransferListItem)).
						setBackgroundColor(getResources().getColor(R.drawable.transferItemBackgroundColor));
					
					break;
			}
			
			return false;
		}
		
	}
	
}
