package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.uploadfile.PhotoGallery;
import java.util.ArrayList;
import java.util.LinkedList;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.SdCardManagerActivity;

public class NasFileList extends CommonActivity {
	private enum PickMode {
		MODE_SINGLE_PICK,
		MODE_MULTI_PICK
	};

	/**
	 * Set just before each camera capture in the upload menu and passed as EXTRA_OUTPUT, so the
	 * capture app writes the photo or video to this location. It is static and public, so every
	 * instance shares it and a later capture replaces it.
	 */
	public static Uri outputFileUri = null;
	private Session session = null;
	private ArrayList<FileItem> mFileList = null;

	private ListView mListView = null;
	private int mLastItemSelectedPosition = 0;
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
	public static int resumePosition = -1; 

	/**
	 * 8 is the value of View.GONE, so the upper menu starts out recorded as hidden.
	 */
	private int showUpperMenu = 8;
	private PickMode currentPickMode;
	private String currentPath;

	public boolean mHasCamera = false;
	public BackgroundOperationTask mBackgroundTask;	
	private Dialog dialog;
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// True means the key was consumed. Branches that delegate to super return whatever the
		// superclass returns.
		boolean result = true;		
		// Back key: leave multi-pick mode or go up one folder, finishing at the top level
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Any running background task is cancelled before the pick mode or folder changes.
			if (mBackgroundTask != null) {
				mBackgroundTask.cancel(true);
				mBackgroundTask = null;
			}
			// In multi-pick mode, Back only returns to single-pick mode and stays in the same
			// folder.
			if (currentPickMode == PickMode.MODE_MULTI_PICK) {
				resetToSinglePickMode();
			}
			else {
				// Clear the saved scroll and selection positions so the parent folder's list
				// starts at the top.
				resumePosition = -1;
				mLastItemSelectedPosition = 0;
				// currentPath must be non-null here. Both "/" and "" count as the root, where the
				// pick mode is left as it is.
				if (!currentPath.equals("/") && !currentPath.equals("")) {
					resetToSinglePickMode();
				}
				// A non-empty stack means there is a parent folder: drop the last segment and list
				// the parent. An empty stack means the top level, so the activity finishes and
				// false is returned instead of consuming the key.
				if (mLinkedCurrentFolderPath.size() > 0) {
					mLinkedCurrentFolderPath.removeLast();
					// This must run before the task below is created, because the task is given
					// CommonResource.getCurrentFolderPath() and must see the path with the segment
					// already removed.
					CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
					if (mBackgroundTask != null) {
						mBackgroundTask.cancel(true);
						mBackgroundTask = null;
					}
					new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null)
							.execute("doListItemsInCurrentPath");
				}
				else {
					finish();
					result = false;
				}
			}
			return result;
		}
		// D-pad keys move focus by hand between the header buttons, the filter bar, the path views
		// and the list, where the default focus search would not choose the intended view.
		switch(keyCode) {
	    case KeyEvent.KEYCODE_DPAD_UP:
	    	// Up from the filter bar jumps to the back button and returns without calling super.
	    	if(findViewById(R.id.filter_edit).isFocused()
	    			||findViewById(R.id.button_SearchCancel).isFocused()
	    			||findViewById(R.id.filter_button).isFocused()){
	    		findViewById(R.id.backButton).requestFocus();
	    		return result;
	    	}
	    	else if (findViewById(R.id.MultiMenu).getVisibility() == View.VISIBLE)
			{
				DebugLog.log("NasFileList - 6666666");
				if(findViewById(R.id.UpperLayout).getVisibility() == View.VISIBLE)
				{
					DebugLog.log("NasFileList - 8888");
					if (findViewById(R.id.multiDel).isFocused()|| findViewById(R.id.imageView_Compress).isFocused()
					|| findViewById(R.id.imageView_ShareLink).isFocused())
					{
						DebugLog.log("NasFileList - 11111111111111");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
				else
				{
					DebugLog.log("NasFileList - 7777777");
					if (findViewById(R.id.multiCopy).isFocused() || findViewById(R.id.multiDownload).isFocused()
							|| findViewById(R.id.multiMove).isFocused() || findViewById(R.id.imageView_EditMoreButton).isFocused())
					{	
						DebugLog.log("NasFileList - 222222222222222");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
			}
			else
			{
				DebugLog.log("NasFileList - 3333333333333");
				if (findViewById(R.id.UpperLayout).getVisibility() == View.VISIBLE)
				{
					if (findViewById(R.id.Sharelink_button).isFocused() || findViewById(R.id.AirplayButton).isFocused()
							|| findViewById(R.id.DLNAButton).isFocused() || findViewById(R.id.DownloadfolderButton).isFocused()
							|| findViewById(R.id.TogoboxSettings_button).isFocused() || findViewById(R.id.SettingButton).isFocused()) 
					{
						DebugLog.log("NasFileList - 4444444444444");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
				else
				{
					if (findViewById(R.id.refresh_button).isFocused() || findViewById(R.id.addFolderButton).isFocused()
							|| findViewById(R.id.uploadButton).isFocused() || findViewById(R.id.transferStatusButton).isFocused()
							|| findViewById(R.id.MoreButton).isFocused()) 
					{
						DebugLog.log("NasFileList - 555555555555555");
						mListView.setSelection(mLastItemSelectedPosition);
					}
				}
			}
	    	result = super.onKeyDown(keyCode, event);
	        break;
	    case KeyEvent.KEYCODE_DPAD_DOWN:
	    	// Down from a header control goes into the filter field when the filter bar is shown
	    	// and focus is not already in it. Otherwise it goes to the deepest visible path view.
	    	if ( findViewById(R.id.backButton).isFocused() || findViewById(R.id.homeButton).isFocused() 
	    			|| findViewById(R.id.searchButton).isFocused() || findViewById(R.id.multiselectbutton).isFocused() || findViewById(R.id.multi_all).isFocused() 
	    			|| findViewById(R.id.button_Close).isFocused() || findViewById(R.id.filter_edit).isFocused()
	    			|| findViewById(R.id.button_SearchCancel).isFocused() || findViewById(R.id.filter_button).isFocused())
	    	{
	    		if (findViewById(R.id.filterLayout).getVisibility() != View.GONE &&
	    				!findViewById(R.id.filter_edit).isFocused() &&
	    				!findViewById(R.id.button_SearchCancel).isFocused() &&
	    				!findViewById(R.id.filter_button).isFocused())
	    		{
	    			findViewById(R.id.filter_edit).requestFocus();
	    		}
	    		else
	    		{
		    		// Path views are checked from 4 down to 1, so focus lands on the deepest
		    		// visible level.
		    		if (findViewById(R.id.PathView4).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView4).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView3).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView3).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView2).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView2).requestFocus();
		    		}
		    		else if (findViewById(R.id.PathView1).getVisibility() == View.VISIBLE)
		    		{
		    			findViewById(R.id.PathView1).requestFocus();
		    		}
	    		}
	    	}
	    	else
	    	{
		    	// Down from any path view restores the last list selection before the default
		    	// handling moves focus.
		    	if (findViewById(R.id.PathView1).isFocused() || findViewById(R.id.PathView2).isFocused()
		    			|| findViewById(R.id.PathView3).isFocused() || findViewById(R.id.PathView4).isFocused())		    	
		    		mListView.setSelection(mLastItemSelectedPosition);
		    	result = super.onKeyDown(keyCode, event);
	    	}
	    	break;
	    case KeyEvent.KEYCODE_DPAD_LEFT:
	    	// Left wraps around. It goes from the back button, or from the home button when the
	    	// back button is hidden, to the refresh button. From the refresh button it goes to
	    	// Sharelink_button when the upper layout is gone.
	    	if (findViewById(R.id.backButton).isFocused() || (findViewById(R.id.homeButton).isFocused() && findViewById(R.id.backButton).getVisibility()==View.GONE))
	    		findViewById(R.id.refresh_button).requestFocus();
	    	else if(findViewById(R.id.refresh_button).isFocused() && findViewById(R.id.UpperLayout).getVisibility() == View.GONE)
	    		findViewById(R.id.Sharelink_button).requestFocus();
	    	else
	    		result = super.onKeyDown(keyCode, event);
	        break;
	    case KeyEvent.KEYCODE_DPAD_RIGHT:
	    	// Right from the multi-select or close button goes to the deepest visible path view.
	    	// Right from MoreButton wraps to the back button, and from SettingButton it goes to
	    	// MoreButton.
	    	if (findViewById(R.id.multiselectbutton).isFocused() || findViewById(R.id.button_Close).isFocused())
	    	{   
	    		if (findViewById(R.id.PathView4).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView4).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView3).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView3).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView2).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView2).requestFocus();
	    		}
	    		else if (findViewById(R.id.PathView1).getVisibility() == View.VISIBLE)
	    		{
	    			findViewById(R.id.PathView1).requestFocus();
	    		}
	    	}
	    	else
	    	{
		    	if (findViewById(R.id.MoreButton).isFocused())
		    		findViewById(R.id.backButton).requestFocus();
		    	else if (findViewById(R.id.SettingButton).isFocused())
			    	findViewById(R.id.MoreButton).requestFocus();
		    	else
		    		result = super.onKeyDown(keyCode, event);
	    	}
	        break;
	    default:
	    	result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	/**
	 * The position of each string in items is the item index handled by the switch below, so the
	 * two must stay in the same order.
	 */
	private void showUploadOptionMenu() {
		final String[] items = new String[5];
		items[0] = getResources().getString(R.string.select_dialog_upload_photo);
		items[1] = getResources().getString(R.string.select_dialog_upload_camera);
		items[2] = getResources().getString(R.string.select_dialog_upload_video_camera);
		items[3] = getResources().getString(R.string.str_from_the_download_folder);
		items[4] = getResources().getString(R.string.str_from_the_sd_card);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				switch (item){
					case 0:
						// The photo gallery is opened only when external storage is present.
						// Otherwise a warning that can only be closed with its button is shown.
						if(CommonResource.isExternalStorageExist())
	    				{
	    					Intent intent = new Intent();
	    					intent.setClass(NasFileList.this, PhotoGallery.class); 
	    					intent.putExtra("server", SelServer);
	    					startActivity(intent);
	    				}
	    				else
	    				{
	    					new AlertDialog.Builder(NasFileList.this)
	    					.setCancelable(false)
	    					.setTitle(R.string.warning)
	    					.setMessage(R.string.noExternalStorageMounted)
	    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
	    						@Override
	    						public void onClick(DialogInterface dialog, int which) {
	    							dialog.dismiss();
	    						}			    			
	    					})
	    					.create().show();
	    				}	
						break;
					case 1:
						// Capture is offered only when mHasCamera is set. Request codes 1 (photo)
						// and 2 (video) tell the two captures apart when the result returns.
						if (mHasCamera) {
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session, NasFileList.this));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent, 1);
						}
						else {
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.no_camera_device)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create().show();
						}
						break;
					case 2:
						if (mHasCamera) {
							Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, NasFileList.this));
							intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent, 2);
						}
						else {
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.no_camera_device)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.create().show();
						}

						break;
					case 3:
						Intent intent2 = new Intent();
						intent2.setClass(NasFileList.this, FileManagerActivity.class);
						intent2.putExtra("server", SelServer);
						// The same "MODE" extra carries 0 here and 4 for the SD card option.
						intent2.putExtra("MODE", 0);
						startActivity(intent2);
						break;
					case 4:
						Intent intent3 = new Intent();
						intent3.setClass(NasFileList.this, SdCardManagerActivity.class);
						intent3.putExtra("MODE", 4);
						intent3.putExtra("server", SelServer);
						startActivity(intent3);  
				}
				// The menu is dismissed after every choice, including the ones that only show a
				// warning.
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}

	/**
	 * AirPlay menu. Items 0 to 2 keep only the photo, audio or video entries of mFileList. An
	 * empty result shows a warning and starts no activity.
	 */
	private void showAirplayOptionMenu() {
		final String[] items = new String[5];
		items[0] = getResources().getString(R.string.str_dialog_photo_file);
		items[1] = getResources().getString(R.string.str_dialog_audio_file);
		items[2] = getResources().getString(R.string.str_dialog_video_file);
		items[3] = getResources().getString(R.string.str_dialog_airplay_control);
		items[4] = getResources().getString(R.string.str_dialog_airplay_web);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setTitle(getString(R.string.str_dialog_title_airplay));
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				// fileList starts empty. The control option (case 3) passes this empty list, so
				// the device screen opens with no files.
				ArrayList<FileItem> fileList = new ArrayList<FileItem>();
				Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "Airplay");
				multiMediaIntent.putExtras(bundle);
				multiMediaIntent.putExtra("server", SelServer);
				switch (item){
					case 0:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);				
						if (fileList.size() > 0)
						{
							// The list is handed over through a static setter before
							// startActivity, not through the intent.
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);					
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 1:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 2:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 3:
						MultiMediaDeviceActivity.setFileList(fileList);
						startActivity(multiMediaIntent);
						break;		
					case 4:
						// Opens the server's AirPlay web page in the browser. The address is built
						// from the session, so session must be non-null.
						Uri uri = Uri.parse(session.getSSL()+session.getServerHost() + "/airplay/web/pc/login.pc.php");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
						break;				
				}
				dialogInterface.dismiss();
			}
		});

		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}

	/**
	 * DLNA menu. It works the same way as the AirPlay menu but has no web option, and it sets
	 * "MultiMediaDeviceType" to "DLNA".
	 */
	private void showDLNAOptionMenu() {
		final String[] items = new String[4];
		items[0] = getResources().getString(R.string.str_dialog_photo_file);
		items[1] = getResources().getString(R.string.str_dialog_audio_file);
		items[2] = getResources().getString(R.string.str_dialog_video_file);
		items[3] = getResources().getString(R.string.str_dialog_dlna_control);

		ArrayAdapter<String> adapter = new ArrayAdapter<String> (
				this, android.R.layout.select_dialog_item, items);
		AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
		choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
		choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int item) {
				ArrayList<FileItem> fileList = new ArrayList<FileItem>();
				Intent multiMediaIntent = new Intent(NasFileList.this, MultiMediaDeviceActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("MultiMediaDeviceType", "DLNA");
				multiMediaIntent.putExtras(bundle);
				multiMediaIntent.putExtra("server", SelServer);
				switch (item){
					case 0:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);				
						if (fileList.size() > 0)
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);					
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 1:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;
					case 2:
						fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);
						if (fileList.size() > 0) 
						{
							MultiMediaDeviceActivity.setFileList(fileList);
							startActivity(multiMediaIntent);
						} 
						else 
						{
							new AlertDialog.Builder(NasFileList.this)
							.setCancelable(false)
							.setTitle(R.string.warning)
							.setMessage(R.string.str_no_file_to_play)
							.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener(){
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}			    			
							})
							.create().show();
						}
						break;	
					case 3:
						MultiMediaDeviceActivity.setFileList(fileList);
						startActivity(multiMediaIntent);
						break;
				}
				dialogInterface.dismiss();
			}
		});
		AlertDialog alertDlg = choiceDialog.create();
		alertDlg.show();
	}
	
	/**
	 * Takes a View visibility constant. It applies the value to UpperLayout and stores it in
	 * showUpperMenu, so the two stay in step.
	 */
	public void ShowHideUpperMene(int nMenuStatus) {
		((FrameLayout) findViewById(R.id.UpperLayout)).setVisibility(nMenuStatus);
		showUpperMenu = nMenuStatus;
	}	
}
