/*
 * Settings screen that loads stored values from the "qfile_preferences" and
 * "qgenie_initial_setting" preference files, shows them as labels and checkboxes, and writes each
 * change straight back with commit, copying several of them into static SystemConfig fields. The
 * rows registered in onCreate all go through listItemClickEvent, which either flips a checkbox and
 * calls that checkbox's listener or opens a single-choice dialog whose selection is saved and
 * shown. onResume refreshes the download folder, the cache size and three auto-upload targets,
 * which are told apart by the EVENT_* tags on their buttons, and may first run a one-shot prompt
 * about uploading existing photos. Changes to overwrite rules, Wi-Fi-only mode or the download
 * folder are pushed to the upload, download and QsyncService task queues. Slow file and task work
 * runs on background threads that post results back with runOnUiThread.
 */
package com.zendavel.qfilehd.activity.globalsettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.DialogManager;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qfilehd.activity.transferstatus.QsyncStatusActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.util.AlertDialogProcess;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.FailedReason;
import com.zendavel.qfilehd.common.util.ItemProcessListenerInterface;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.qsync.QsyncUploadTaskManager;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.util.ArrayList;

import org.talraren.util.FileSizeConvert;

/**
 * Activity state is split between view references found in onCreate, two SharedPreferences
 * handles, and a few in-memory mirrors of stored flags. Preference keys are plain string literals
 * repeated at each read and write site, so renaming a key means changing every occurrence,
 * including the reads in other methods of this class. Most integer flags use 1 for on and 0 for
 * off.
 */
public class GlobalSettings extends CommonActionBarActivity {
	/**
	 * Stored with setTag on the change, reset and pause buttons and on the original-filename
	 * checkboxes, so one shared listener can read the tag back with an Integer cast and act on the
	 * matching upload target. Any new button wired to those listeners needs one of these tags, or
	 * the cast fails.
	 */
	private static final int EVENT_QNAP = 0;
	private static final int EVENT_QGENIE = 1;
	private static final int EVENT_OPENIN = 2;
	
	/**
	 * Values for mOverwritePolicyUpdateMode; showDialogTransferRuleChange reads the field to
	 * decide whether the download service or the upload services get their incomplete tasks
	 * updated.
	 */
	private static final int UPDATE_OVERWRITE_POLICY_UPLOAD = 0;
	private static final int UPDATE_OVERWRITE_POLICY_DOWNLOAD = 1;
	
	/**
	 * mQsyncFolderPath is the server-side prefix that updatePhotoAutoUploadLayout swaps for
	 * mQsyncDisplayPath when showing the open-in upload folder, so "/home/.Qsync/Photos" is shown
	 * as "/Qsync/Photos".
	 */
	public static final String mQsyncFolderPath = "/home/.Qsync";
	public static final String mQsyncDisplayPath = "/Qsync";
	
	TextView photoautouploadfolderTextView;
	TextView photoautouploadfolderTextViewQGenie;
	TextView photoautouploadserverTextView;
	TextView photoautouploadserverTextViewQGenie;
	TextView cache_size;
	Button pauseresumeButton;
	Button pauseresumeButtonQGenie;
	Button changeButton;
	Button changeButtonQGenie;
	Button changeButtonOpenin;
	Button resetButton;
	Button resetButtonQGenie;
	Button resetButtonOpenin;
	CheckBox checkBoxAutoLogin;
	CheckBox checkBoxUseOriginalFilename;
	CheckBox checkBoxUseOriginalFilenameQGenie;
	CheckBox checkBoxShowHiddenFiles;
	CheckBox checkBoxDisplayPhotoThumbOnListing;
	CheckBox checkBoxWebDav;
	CheckBox checkBoxEnableDebugMessage;
	CheckBox checkBoxShowTransferStatusNotification;
	CheckBox checkBoxWifiOnly;
	LinearLayout linearLayoutWebDav;
	LinearLayout mLinearLayoutResetAllWarningMessages;	
	TextView local_folder_size_text;
	View mAutoUploadPhotosFromPhotoGalleryContainer;
	View mAutoUploadPhotosInfoContainer;
	View mAutoUploadPhotosInfoContainerQGenie;
	View setupnowFrameLayout;
	View setupnowFrameLayoutQGenie;
	View setupnowFrameLayoutOpenin;
	View mResetAllWarningMessages;
	TextView shareFromOtherAppserverTextView;
	TextView shareFromOtherAppfolderTextView;
	View mShareFromOtherAppContainer;
	View mShareFromOtherAppInfoContainer;
	int mLocalFolderSizeIndex=0;
	SharedPreferences preferences;
	SharedPreferences mPreferencesForQGenie;
	/**
	 * In-memory copies of the two pause flags, rebuilt from preferences by
	 * updatePhotoAutoUploadLayout and flipped by pauseresumePhotoAutoUploadEvent, which decides
	 * from them whether the next press pauses or resumes.
	 */
	boolean mPaused = false;
	boolean mQGenieAutoUploadPaused = false;
	/**
	 * Set at the end of onCreate even when setup threw, and read by checkEvent so that radio
	 * changes made during startup never open the rule-change dialog.
	 */
	private boolean mInitFinish = false;
	/**
	 * Public static so it can be set from outside; onResume shows the upload-existing-photos
	 * prompt once while it is true and then sets it back to false.
	 */
	public static boolean mShowUploadAllPhotoConfirm = false;
	/**
	 * Holds one of the UPDATE_OVERWRITE_POLICY_* values and must be set before
	 * showDialogTransferRuleChange is called, because the dialog's Yes button reads it later.
	 */
	private int mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_UPLOAD;
	
	File f_sync = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/QfileHD/syncfolder/");
	File f_local;

	/**
	 * Empty until the first updateDownloadFolderPathLayout call, so the first refresh after
	 * creation only records the path and never starts a task path migration.
	 */
	private String mPrevoiusDownloadFolderPath = "";
	private DownloadService mService = null;
	/**
	 * Created in onCreate and shown or dismissed only through processListener while
	 * changeAllIncompletedTaskDownloadPath runs.
	 */
	private ProgressDialog mProcessDialog = null;
	/**
	 * Kept so startCheckDownloadFolderAvailableSizeThread can skip starting a new check while the
	 * previous one is still alive.
	 */
	private Thread mCheckFolderSizeThread = null;
	private String mVideoResolutionString = "";
	private String mVideoPlayerString = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view lookup and listener setup sits in one try block; an Exception or Error is
        // logged and creation carries on, so later code may meet views that were never assigned.
        try {
        	super.onCreate(savedInstanceState);
            setContentView(R.layout.hd_activity_global_settings);
            // Main settings live in "qfile_preferences"; only the warning-suppression flags reset
            // at the bottom of init come from "qgenie_initial_setting".
            preferences = getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);	
            mPreferencesForQGenie = getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);
            cache_size = (TextView)findViewById(R.id.cache_size);
            this.checkBoxAutoLogin = (CheckBox) findViewById(R.id.checkBoxAutoLogin);
            this.checkBoxShowHiddenFiles = (CheckBox) findViewById(R.id.checkBoxShowHiddenFiles);
            this.checkBoxDisplayPhotoThumbOnListing = (CheckBox) findViewById(R.id.checkBox_DisplayPhotoThumbOnListing);
            this.checkBoxShowTransferStatusNotification = (CheckBox) findViewById(R.id.checkBoxShowTransferStatusNotification);
            this.checkBoxWebDav = (CheckBox) findViewById(R.id.checkBoxWebDav);
            this.checkBoxEnableDebugMessage = (CheckBox) findViewById(R.id.checkBoxEnableDebugMessage);
            
            // The defaults passed here (0, 0 and 2) must match those used by the matching chooser
            // dialogs, or the label and the preselected dialog item disagree on a fresh install.
            this.setFileSortByString( (TextView) findViewById(R.id.file_sort_by_text), preferences.getInt("file_list_sorting_type",0) );
            this.setSortOrderString( (TextView) findViewById(R.id.sort_order_text), preferences.getInt("file_list_sorting_direction",0) );
            this.setUploadAfterEditString( (TextView) findViewById(R.id.upload_after_edit_text), preferences.getInt("upload_after_edit",2) );
            this.checkBoxWifiOnly = (CheckBox) findViewById(R.id.checkBoxWifiOnly);
            this.checkBoxUseOriginalFilename = (CheckBox) findViewById(R.id.checkBoxUseOriginalFilename);
            
            mAutoUploadPhotosFromPhotoGalleryContainer = findViewById(R.id.auto_upload_photos_from_photo_gallery_container);
            mAutoUploadPhotosInfoContainer = findViewById(R.id.auto_upload_photos_info_container);
            photoautouploadserverTextView = (TextView) findViewById(R.id.photoautouploadserverTextView);
            photoautouploadfolderTextView = (TextView) findViewById(R.id.photoautouploadfolderTextView);
            mAutoUploadPhotosInfoContainerQGenie = findViewById(R.id.auto_upload_photos_info_container_qgenie);
            photoautouploadfolderTextViewQGenie = (TextView) findViewById(R.id.photoautouploadfolderTextView_qgenie);
            photoautouploadserverTextViewQGenie = (TextView) findViewById(R.id.photoautouploadserverTextView_qgenie);
            checkBoxUseOriginalFilenameQGenie = (CheckBox) findViewById(R.id.checkBoxUseOriginalFilename_qgenie);
            changeButton=(Button) findViewById(R.id.changeButton);
            mShareFromOtherAppContainer = findViewById(R.id.share_from_other_app_container);
            mShareFromOtherAppInfoContainer = findViewById(R.id.share_from_other_app_info_container);
            shareFromOtherAppserverTextView = (TextView) findViewById(R.id.photoautouploadserverTextView_openin);
            shareFromOtherAppfolderTextView = (TextView) findViewById(R.id.photoautouploadfolderTextView_openin);
            changeButtonOpenin=(Button) findViewById(R.id.changeButton_openin);
            // Each optional button is null-checked because the layout may not contain it; the
            // Integer tag set here is what the shared listeners cast back.
            if(changeButtonOpenin!=null){
            	changeButtonOpenin.setTag(EVENT_OPENIN);
                changeButtonOpenin.setOnClickListener(this.changePhotoAutoUploadEvent);
            }
            resetButtonOpenin=(Button) findViewById(R.id.resetButton_openin);
            if(resetButtonOpenin!=null){
            	resetButtonOpenin.setTag(EVENT_OPENIN);
                resetButtonOpenin.setOnClickListener(this.resetPhotoAutoUploadEvent);
            }
            setupnowFrameLayoutOpenin = findViewById(R.id.setupnowFrameLayout_openin);
            if(this.changeButton != null){
            	this.changeButton.setTag(EVENT_QNAP);
                this.changeButton.setOnClickListener(this.changePhotoAutoUploadEvent);
            }
            changeButtonQGenie=(Button) findViewById(R.id.changeButton_qgenie);
            if(changeButtonQGenie!=null){
            	changeButtonQGenie.setTag(EVENT_QGENIE);
                changeButtonQGenie.setOnClickListener(this.changePhotoAutoUploadEvent);
            }
            resetButton=(Button) findViewById(R.id.resetButton);
            if(resetButton!=null){
            	resetButton.setTag(EVENT_QNAP);
            	resetButton.setOnClickListener(this.resetPhotoAutoUploadEvent);
            }
            resetButtonQGenie=(Button) findViewById(R.id.resetButton_qgenie);
            if(resetButtonQGenie!=null){
            	resetButtonQGenie.setTag(EVENT_QGENIE);
            	resetButtonQGenie.setOnClickListener(this.resetPhotoAutoUploadEvent);
            }
            pauseresumeButton=(Button) findViewById(R.id.pauseresumeButton);
            if(pauseresumeButton!=null){
            	pauseresumeButton.setTag(EVENT_QNAP);
            	pauseresumeButton.setOnClickListener(this.pauseresumePhotoAutoUploadEvent);
            }
            pauseresumeButtonQGenie=(Button) findViewById(R.id.pauseresumeButton_qgenie);
            if(pauseresumeButtonQGenie!=null){
            	pauseresumeButtonQGenie.setTag(EVENT_QGENIE);
            	pauseresumeButtonQGenie.setOnClickListener(this.pauseresumePhotoAutoUploadEvent);
            }
            setupnowFrameLayout = findViewById(R.id.setupnowFrameLayout);
            setupnowFrameLayoutQGenie = findViewById(R.id.setupnowFrameLayout_qgenie);
            local_folder_size_text = (TextView)findViewById(R.id.Local_folder_size_text);
            Button btn_done = (Button) findViewById(R.id.SettingButton);
            findViewById(R.id.backButton).setOnClickListener(this.backEvent);
            btn_done.setOnTouchListener(touchEvent);
            btn_done.setOnClickListener(doneEvent);
            
            // Video labels are filled before init, which then loads the checkbox states and
            // transfer rules from preferences.
            this.initVideoPlaybackResolution();
            this.initVideoPlaybackPlayer();
            
            this.init();
            
            // May be null; it is only handed to changeAllIncompletedTaskDownloadPath when the
            // download folder changes.
            mService = CommonResource.getDownloadService();
            
    		// Cancelable by back press but not by touching outside, so a stray tap does not hide
    		// the progress of a task path migration.
    		mProcessDialog = new ProgressDialog(this);
    		mProcessDialog.setMessage(getString(R.string.loading));
    		mProcessDialog.setIndeterminate(true);
    		mProcessDialog.setCancelable(true);
    		mProcessDialog.setCanceledOnTouchOutside(false);
    		
        } catch (Exception e){
        	e.printStackTrace();
        	DebugLog.log(e);
        }catch (Error e){
        	DebugLog.log(e);
        }
        mInitFinish = true;
        SharedPreferences.Editor edit = preferences.edit();  
        // The stored folder-size index is handed to the size thread as the selection to fall back
        // to if the out-of-space dialog is confirmed.
        int folderValue = preferences.getInt("folder_size", 0);
        int folderSize = folderValue;
        
        startGetDownloadFolderSizeThread(folderSize);
        
        // Whole rows that act as click targets; every id here must have a case in
        // listItemClickEvent, and ids missing from the layout are skipped by the null check below.
        int idArray[] = {
        	R.id.folder_size,
        	R.id.folder_path,
    		R.id.clear_cache,
    		R.id.auto_login,
    		R.id.browsing_photo_size,
    		R.id.show_hidden_files,
    		R.id.photo_display_with_thumbnail_lists,
    		R.id.file_sort_by,
    		R.id.sort_order,
    		R.id.upload_after_edit,
    		R.id.linearLayout_Webdav,
    		R.id.video_quality,
    		R.id.linearLayout_VideoPlaybackResolution,
    		R.id.linearLayout_ShowDebugMessage,
    		R.id.for_uploads,
    		R.id.for_downloads,
    		R.id.display_tansfer_notification_bar, 
    		R.id.wifi_only,
    		R.id.playback_resolution,
    		R.id.playback_player,
    		R.id.setupnowbtn,
    		R.id.setupnowbtn_qgenie,
    		R.id.setupnowbtn_openin,
    		R.id.auto_upload_photos_use_original_filename,
    		R.id.auto_upload_photos_use_original_filename_qgenie,
    		R.id.linearLayout_ResetAllWarningMessages,
    		
        };
        View v;
        for (int i=0; i<idArray.length; i++) {
        	v = findViewById(idArray[i]);
        	if (v != null) {
        		v.setOnClickListener(listItemClickEvent);
        	}
        }
        
        // mActionBar comes from CommonActionBarActivity and may be null, so the up-navigation
        // setup is guarded.
        if(mActionBar!=null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.settings);
		}
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        try {
	    	// One-shot path: the branch is picked by whether SelServer is the QGenie server, and
	    	// each branch writes its own set of keys (reset flag 1, existing photos 0, pause 0)
	    	// before stopping QsyncService so the restart after the user's choice sees them.
	    	if(mShowUploadAllPhotoConfirm==true){
	    		SharedPreferences.Editor edit = preferences.edit();
	    		if(SelServer!=null&&SelServer.isQGenie()==true){
	    			edit.putInt("reset_qgenie_photo_auto_upload", 1).commit();
					edit.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
					edit.putInt("pause_qgenie_photo_auto_upload", 0).commit();
	    			final Intent qsyncServiceIntent = new Intent(GlobalSettings.this, QsyncService.class);
	                stopService(qsyncServiceIntent);
	                
					// The checkbox inside the prompt saves its state as soon as it is toggled, so
					// the choice is kept even though it is not read when Yes or No is pressed.
					View checkBoxView = View.inflate(this, R.layout.checkbox_framelayout, null);
					final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
					checkBox.setText(R.string.str_use_original_filename);
					int useOriginalFilename = preferences.getInt("qgenie_photo_upload_use_original_filename", 0);
					if(useOriginalFilename==1){
						checkBox.setChecked(true);
					}else{
						checkBox.setChecked(false);
					}
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+isChecked);
								SharedPreferences.Editor edit = preferences.edit();
							if(isChecked){
								edit.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
							}else{
								edit.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
							}
						}
					});
	                // Not cancelable, so one of the two buttons always runs, and both restart
	                // QsyncService and show the success dialog; they differ only in the
	                // existing-photos flag (1 for Yes, 0 for No).
	                new AlertDialog.Builder(this)
	                .setCancelable(false)
	                .setTitle(getString(R.string.str_upload_now_prompt))
	                .setMessage(getResources().getString(R.string.str_upload_existing_photo_prompt_message))
	                .setView(checkBoxView)
	                .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Reuses the editor created before the dialog; the earlier commits are
	                    	// already stored, and this adds only the existing-photos flag.
	                    	edit.putInt("qgenie_photo_auto_upload_existing_photos", 1).commit();
	                        startService(qsyncServiceIntent);
	    	    		    updatePhotoAutoUploadLayout();
	    	    		    showDialogAutoUploadSetupSuccess();
	                    }
	                })
					.setNegativeButton(getResources().getString(R.string.str_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									preferences.edit()
											.putInt("qgenie_photo_auto_upload_existing_photos", 0).commit();
							        startService(qsyncServiceIntent);
				    		        updatePhotoAutoUploadLayout();
				    		        showDialogAutoUploadSetupSuccess();
								}
							})
				    .create()
	                .show();
	    		}else{
	    			// Same sequence as the branch above but on the non-prefixed keys used for the
	    			// EVENT_QNAP target.
	    			edit.putInt("reset_photo_auto_upload", 1).commit();
					edit.putInt("photo_auto_upload_existing_photos", 0).commit();
					edit.putInt("pause_photo_auto_upload", 0).commit();
	    			final Intent qsyncServiceIntent = new Intent(GlobalSettings.this, QsyncService.class);
	                stopService(qsyncServiceIntent);
	                
					View checkBoxView = View.inflate(this, R.layout.checkbox_framelayout, null);
					final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
					checkBox.setText(R.string.str_use_original_filename);
					int useOriginalFilename = preferences.getInt("photo_upload_use_original_filename", 0);
					if(useOriginalFilename==1){
						checkBox.setChecked(true);
					}else{
						checkBox.setChecked(false);
					}
					checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							DebugLog.log("isChecked: "+isChecked);
								SharedPreferences.Editor edit = preferences.edit();
							if(isChecked){
								edit.putInt("photo_upload_use_original_filename", 1).commit();
							}else{
								edit.putInt("photo_upload_use_original_filename", 0).commit();
							}
						}
					});
	                new AlertDialog.Builder(this)
	                .setCancelable(false)
	                .setTitle(getString(R.string.str_upload_now_prompt))
	                .setMessage(getResources().getString(R.string.str_upload_existing_photo_prompt_message))
	                .setView(checkBoxView)
	                .setPositiveButton(getString(R.string.str_yes), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    	edit.putInt("photo_auto_upload_existing_photos", 1).commit();
	                        startService(qsyncServiceIntent);
	    	    		    updatePhotoAutoUploadLayout();
	    	    		    showDialogAutoUploadSetupSuccess();
	                    }
	                })
					.setNegativeButton(getResources().getString(R.string.str_no),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									preferences.edit()
											.putInt("photo_auto_upload_existing_photos", 0).commit();
							        startService(qsyncServiceIntent);
				    		        updatePhotoAutoUploadLayout();
				    		        showDialogAutoUploadSetupSuccess();
								}
							})
				    .create()
	                .show();
	    		}
	    		// Cleared after the dialog is built, so leaving and returning to this screen does
	    		// not prompt again.
	    		GlobalSettings.mShowUploadAllPhotoConfirm = false;
	    	}
	    	// Runs on every resume so folder, cache and server values changed while another
	    	// activity was in front are shown.
	    	this.updateDownloadFolderPathLayout();
	    	this.startGetCacheSizeThread();
	    	this.updatePhotoAutoUploadLayout();
        }catch (Exception e){
        	DebugLog.log(e);
        }catch (Error e){
        	DebugLog.log(e);
        }
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	DebugLog.log("onPause");
    }
    
    /**
     * After the user confirms, re-reads both existing-photos flags from "qfile_preferences"; if
     * either is 1 it opens QsyncStatusActivity for SelServer and finishes this screen, otherwise
     * the user stays here.
     */
    private void showDialogAutoUploadSetupSuccess(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.str_auto_upload_setup_success)
               .setCancelable(false)
               .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.cancel();
                	   int autoUploadExistPhotos = 
                		getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("photo_auto_upload_existing_photos", 0);
                	   
                	   int qgenieAutoUploadExistPhotos =
                	    getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("qgenie_photo_auto_upload_existing_photos", 0);
                	   
				            // For example, choosing Yes on the QGenie prompt stores
				            // qgenie_photo_auto_upload_existing_photos as 1, so confirming here
				            // jumps to the status screen.
				            if(autoUploadExistPhotos==1||qgenieAutoUploadExistPhotos==1){
				            	Intent intent = new Intent();
								intent.putExtra("server", SelServer);
								intent.setClass(GlobalSettings.this, QsyncStatusActivity.class);
								startActivity(intent);
								finish();
	                	   }
                   }
               })
		      ;
        builder.create().show();
    }
    
    /**
     * Asks whether tasks already queued should adopt the new overwrite rule; No leaves them as
     * they are and only new tasks see the changed rule.
     */
    private void showDialogTransferRuleChange(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.str_transfer_tasks_rule_change_message)
               .setCancelable(false)
        	   .setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					if(mOverwritePolicyUpdateMode == UPDATE_OVERWRITE_POLICY_DOWNLOAD){
						// The task updates run off the UI thread, and each service is fetched at
						// run time, so a service that is not running is simply skipped.
						new Thread(new Runnable(){
							public void run() {
								final DownloadService downloadService = CommonResource.getDownloadService();
			                    if(downloadService != null){
			                    	downloadService.updateAllIncompletedTaskOverwritePolicy();
			                    }
							}
				        }).start();
					}else{
						new Thread(new Runnable(){
							public void run() {
								final UploadService uploadService = CommonResource.getUploadService();
			                    if(uploadService != null){
			                    	uploadService.updateAllIncompletedTaskOverwritePolicy();
			                    }
			                    // Upload mode also updates QsyncService tasks, which covers the
			                    // auto-upload queue counted by getAutoPhotoUploadIncompleteCount.
			                    QsyncService.updateAllIncompletedTaskOverwritePolicy();
							}
				        }).start();
					}
				}
        	   })
        	   .setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
        	   })
        ;
        builder.create().show();
    }
    
    /**
     * Applies the wifi_only flag just written by wifiOnlyCheckBoxEvent at once on a background
     * thread, then shows a notice that only has a confirm button.
     */
    private void showDialogWifiOnlyRuleChange(){
    	new Thread(new Runnable(){
			public void run() {
				final int wifiOnly = preferences.getInt("wifi_only",0);
				final UploadService uploadService = CommonResource.getUploadService();
                final DownloadService downloadService = CommonResource.getDownloadService();
                final boolean networkActiveConnection = NetworkCheck.networkIsAvailable(GlobalSettings.this);
                // Decision table: Wi-Fi-only on and connected but not on Wi-Fi pauses all queues;
                // Wi-Fi-only on and on Wi-Fi, or Wi-Fi-only off and connected, restarts the
                // Wi-Fi-paused tasks; no active connection changes nothing.
                if(wifiOnly==1){//only on wifi
    				if(networkActiveConnection){
    					// 2 is the Wi-Fi connection type reported by NetworkCheck
    					if(NetworkCheck.getConnectiveType()!=2){	
    						// QsyncService is touched only when isReady reports true, while the
    						// two transfer services are checked for null instead.
    						if(QsyncService.isReady()){
    							QsyncService.pauseAllTasks();
    						}
    						if(uploadService != null){
    		            		uploadService.pauseAllTasks();
    		                }
    		                if(downloadService != null){
    		                	downloadService.pauseAllTasks();
    		                }
    					}else{
    						if(QsyncService.isReady()){
    							QsyncService.startAllWifiOnlyFailedTasks();
    						}
							if(uploadService != null){
				            	uploadService.startAllIncompletedWifiPausedTasks();
				            }
				            if(downloadService != null){
				            	downloadService.startAllIncompletedWifiPausedTasks();
				            }
    					}
    				}
    			}else{
    				// With the restriction lifted, any connection type is enough to resume tasks
    				// held back by the Wi-Fi rule.
    				if(networkActiveConnection){
    					if(QsyncService.isReady()){
							QsyncService.startAllWifiOnlyFailedTasks();
						}
    					if(uploadService != null){
		            		uploadService.startAllIncompletedWifiPausedTasks();
		                }
		                if(downloadService != null){
		                	downloadService.startAllIncompletedWifiPausedTasks();
		                }
    				}
    			}
			}
        }).start();
    			
        // Shown right after the thread starts, without waiting for it, so the message can appear
        // before the queues have changed.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.str_wifi_only_rule_change_message)
               .setCancelable(false)
        	   .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
        	   })
        ;
        builder.create().show();
    }
    
    /**
     * Loads stored values into checkboxes and labels and copies several into SystemConfig; must
     * run after the checkbox fields are assigned in onCreate.
     */
    private void init() {
    	preferences.getInt("folder_size", 0);
        // Called with false, so these read the stored rule, set the label and SystemConfig, and
        // neither flip the value nor show the task dialog.
        changeForUploads(false);
        changeForDownloads(false);
        changeBrowsingPhotoSize(false);
        // video_quality_rule defaults to 2, matching the default used by videoQualityEvent.
        this.setVideoQualityString( (TextView) findViewById(R.id.video_quality_text), preferences.getInt("video_quality_rule", 2) );
        int autologin = preferences.getInt("auto_login", 1);
        if (autologin == 1) {
        	this.checkBoxAutoLogin.setChecked(true);
        } else {
        	this.checkBoxAutoLogin.setChecked(false);
        }
        
        int showTransferStatusNotification = preferences.getInt("show_transfer_status_notification", 0);
        if (showTransferStatusNotification == 1) {
        	this.checkBoxShowTransferStatusNotification.setChecked(true);
        } else {
        	this.checkBoxShowTransferStatusNotification.setChecked(false);
        }
        
        int wifiOnly = preferences.getInt("wifi_only", 0);
        if (wifiOnly == 1) {
        	this.checkBoxWifiOnly.setChecked(true);
        } else {
        	this.checkBoxWifiOnly.setChecked(false);
        }
        int useOriginalFilename = preferences.getInt("photo_upload_use_original_filename", 0);
        if(useOriginalFilename==1){
        	this.checkBoxUseOriginalFilename.setChecked(true);
        }else{
        	this.checkBoxUseOriginalFilename.setChecked(false);
        }
        
        int useOriginalFilenameQGenie = preferences.getInt("qgenie_photo_upload_use_original_filename", 0);
        if(useOriginalFilenameQGenie==1){
        	this.checkBoxUseOriginalFilenameQGenie.setChecked(true);
        }else{
        	this.checkBoxUseOriginalFilenameQGenie.setChecked(false);
        }
        
        // Defaults to 1, so thumbnails are on until the user turns them off, and the value is
        // pushed into SystemConfig before the checkbox is set.
        int displayPhotoThumb = preferences.getInt("display_photo_thumb_on_listing", 1);
        SystemConfig.DISPLAY_PHOTO_THUMB = displayPhotoThumb;
        if(displayPhotoThumb==1){
        	this.checkBoxDisplayPhotoThumbOnListing.setChecked(true);
        }else{
        	this.checkBoxDisplayPhotoThumbOnListing.setChecked(false);
        }
        
        int showHidden = preferences.getInt("show_hidden_files", 0);
        if(showHidden==1){
        	this.checkBoxShowHiddenFiles.setChecked(true);
        }else{
        	this.checkBoxShowHiddenFiles.setChecked(false);
        }
        // The WebDAV row is hidden here, which also decides whether the block below loads the
        // webdav_enable flag.
        linearLayoutWebDav = (LinearLayout)findViewById(R.id.linearLayout_Webdav);
        linearLayoutWebDav.setVisibility(View.GONE);
        
        if(linearLayoutWebDav.getVisibility()!=View.GONE){
            int webDav = preferences.getInt("webdav_enable", 0);
            SystemConfig.WEBDAV_TURNON = webDav;
            if(webDav==1){
            	this.checkBoxWebDav.setChecked(true);
            }else{
            	this.checkBoxWebDav.setChecked(false);
            }
        }
        
        // The debug-toast row is shown only in internal debug mode, and only then is debug_toast
        // copied into SystemConfig.
        if(SystemConfig.ENABLE_INTERNAL_DEBUG_MODE){
            LinearLayout linearLayout_ShowDebugMessage = (LinearLayout)findViewById(R.id.linearLayout_ShowDebugMessage);
            linearLayout_ShowDebugMessage.setVisibility(View.VISIBLE);
        	int enableDebugToast = preferences.getInt("debug_toast", 0);
            SystemConfig.ENABLE_DEBUG_TOAST = enableDebugToast;
        	if(enableDebugToast==1){
                this.checkBoxEnableDebugMessage.setChecked(true);
            }else{
            	this.checkBoxEnableDebugMessage.setChecked(false);
            }
        }else{
            LinearLayout linearLayout_ShowDebugMessage = (LinearLayout)findViewById(R.id.linearLayout_ShowDebugMessage);
            linearLayout_ShowDebugMessage.setVisibility(View.GONE);
        }
        
        // default value is 1, 0 indicates that the user chose not to see the message again
        int showTranscodingWarningMessage = preferences.getInt("show_realtime_transcode_warning_message", 1);
        int showInstallThirdPartyAppWarningMessage = preferences.getInt("show_open_video_message", 1);
        
        // default value is 0, 1 indicates that the user chose not to see the warning again
        int dontShowQGenieWifiWarningMessage = mPreferencesForQGenie.getInt("qgenie_dont_show_again_wifi", 0);
        int dontShowQGenieAdminWarningMessage = mPreferencesForQGenie.getInt("qgenie_dont_show_again_admin", 0);
        
        // The reset row appears only while at least one of the four warnings is suppressed;
        // tapping it restores all four and hides the row again.
        mLinearLayoutResetAllWarningMessages = (LinearLayout) findViewById(R.id.linearLayout_ResetAllWarningMessages);
        
        if(showTranscodingWarningMessage == 0 ||  showInstallThirdPartyAppWarningMessage == 0 ||
        		dontShowQGenieWifiWarningMessage == 1 ||	dontShowQGenieAdminWarningMessage == 1){
        	mLinearLayoutResetAllWarningMessages.setVisibility(View.VISIBLE);
        }else{
        	mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
        }
    }
    
    /**
     * Shows the current download path, migrates incomplete download tasks when the path changed
     * since the last call, then rebuilds the size label.
     */
    private void updateDownloadFolderPathLayout(){
    	String downloadFolderPath = SystemConfig.getDownloadPath(GlobalSettings.this);
		((TextView) this.findViewById(R.id.textView_DownloadFolderPath)).setText(downloadFolderPath);
		((TextView) this.findViewById(R.id.textView_DownloadFolderPath)).setSelected(true);
		// Migration needs a recorded previous path that differs; for example "/sdcard/A/" then
		// "/sdcard/B/" triggers it, while the first call (previous "") or an unchanged path does
		// not.
		if(mPrevoiusDownloadFolderPath != null && 
		   mPrevoiusDownloadFolderPath.equals("") == false &&
		   downloadFolderPath.equals(mPrevoiusDownloadFolderPath) == false){
			// processListener shows and hides mProcessDialog around the migration, which runs
			// against mService and SelServer.
			AlertDialogProcess.changeAllIncompletedTaskDownloadPath(this, downloadFolderPath, SelServer, mService, processListener, true);
		}
		mPrevoiusDownloadFolderPath = downloadFolderPath;
		
    	// showDownloadFolderSize writes the full "<limit> / <used>" label, so the next call can
    	// rebuild the limit part.
    	this.showDownloadFolderSize();
    	// Rewrites the stored index unchanged, refreshes the limit part of the label and starts an
    	// available-space check.
    	this.checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
    }
    
    /**
     * Shows one block per upload target (main auto-upload, QGenie auto-upload,
     * share-from-other-app), each with either its server and folder or a set-up button; everything
     * is hidden when there is no controller or no saved server.
     */
    private void updatePhotoAutoUploadLayout(){	
    	ServerController serverController = ServerRuntimeDataManager.getServerController();
		if(serverController!=null){
			ArrayList<Server> serverList = serverController.getServerList();
			if(serverList!=null&&serverList.size()>0){
				this.mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.VISIBLE);
				Server currentQsyncServer = serverController.getQsyncServer();
				if(currentQsyncServer!=null){
					// The pause flag also decides the button caption, Resume when paused and Pause
					// otherwise, and mPaused is synced so the next press flips the right way.
					if(preferences.getInt("pause_photo_auto_upload", 0)==1){
						mPaused = true;
						pauseresumeButton.setText(getString(R.string.str_resume));
					}else{
						mPaused = false;
						pauseresumeButton.setText(getString(R.string.str_pause));
					}
					if(preferences.getInt("photo_upload_use_original_filename", 0)==1){
						checkBoxUseOriginalFilename.setChecked(true);
					}else{
						checkBoxUseOriginalFilename.setChecked(false);
					}
					this.mAutoUploadPhotosInfoContainer.setVisibility(View.VISIBLE);
					this.photoautouploadserverTextView.setText(getString(R.string.str_nas)+" "+currentQsyncServer.getName());
					this.photoautouploadfolderTextView.setText(getString(R.string.str_destination_folder)+" "+currentQsyncServer.getDisplayPhotoAutoUploadPath());
					this.setupnowFrameLayout.setVisibility(View.GONE);
				}else{
					this.mAutoUploadPhotosInfoContainer.setVisibility(View.GONE);
					this.setupnowFrameLayout.setVisibility(View.VISIBLE);
				}
				Server currentQGenieServer = serverController.getQGenieAutoUploadServer();
				if(currentQGenieServer!=null){
					if(preferences.getInt("pause_qgenie_photo_auto_upload", 0)==1){
						mQGenieAutoUploadPaused = true;
						pauseresumeButtonQGenie.setText(getString(R.string.str_resume));
					}else{
						mQGenieAutoUploadPaused = false;
						pauseresumeButtonQGenie.setText(getString(R.string.str_pause));
					}
					if(preferences.getInt("qgenie_photo_upload_use_original_filename", 0)==1){
						checkBoxUseOriginalFilenameQGenie.setChecked(true);
					}else{
						checkBoxUseOriginalFilenameQGenie.setChecked(false);
					}
					this.mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.VISIBLE);
					this.photoautouploadserverTextViewQGenie.setText(getString(R.string.togobox)+": "+currentQGenieServer.getName());
					this.photoautouploadfolderTextViewQGenie.setText(getString(R.string.str_destination_folder)+" "+currentQGenieServer.getDisplayPhotoAutoUploadPath());
					this.setupnowFrameLayoutQGenie.setVisibility(View.GONE);
				}else{
					this.mAutoUploadPhotosInfoContainerQGenie.setVisibility(View.GONE);
					this.setupnowFrameLayoutQGenie.setVisibility(View.VISIBLE);
				}
				Server currentOpenInUploadServer = serverController.getOpenInUploadServer();
				if(currentOpenInUploadServer!=null){
					this.mShareFromOtherAppInfoContainer.setVisibility(View.VISIBLE);
					this.shareFromOtherAppserverTextView.setText(getString(R.string.str_nas)+" "+currentOpenInUploadServer.getName());
					// Only the open-in path gets the prefix mapping; the other two targets use
					// getDisplayPhotoAutoUploadPath as it is.
					String loaction = currentOpenInUploadServer.getOpeninUploadPath();
					if ( mQsyncFolderPath.length() > 0 ) {
						// replace swaps every occurrence, not just the leading one, although only
						// paths that start with the prefix get here.
						if ( loaction.startsWith(mQsyncFolderPath)) {
							loaction = loaction.replace(mQsyncFolderPath, mQsyncDisplayPath);
						}
					}
					this.shareFromOtherAppfolderTextView.setText(getString(R.string.str_destination_folder) + " "+loaction);
					this.setupnowFrameLayoutOpenin.setVisibility(View.GONE);
				}else{
					this.mShareFromOtherAppInfoContainer.setVisibility(View.GONE);
					this.setupnowFrameLayoutOpenin.setVisibility(View.VISIBLE);
				}
			}else{
				this.mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
				this.mShareFromOtherAppContainer.setVisibility(View.GONE);
			}
		}else{
			this.mAutoUploadPhotosFromPhotoGalleryContainer.setVisibility(View.GONE);
			this.mShareFromOtherAppContainer.setVisibility(View.GONE);
		}
    }

    /**
     * Confirm stores the default download path and refreshes; cancel leaves the stored path alone.
     */
    private void showResetToDefaultDownloadFolderPathDialog() {
        new AlertDialog.Builder(this)
        .setCancelable(false)
        .setTitle(R.string.localFolder)
        .setMessage(getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
        .setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	SharedPreferences.Editor edit = preferences.edit();
            	edit.putString("download_folder_path", SystemConfig.getDefaultDownloadPath(GlobalSettings.this));
            	edit.commit();
            	updateDownloadFolderPathLayout();
            	// updateDownloadFolderPathLayout already ends with the same check, so the
            	// folder-size check thread is asked for twice; the second request is dropped while
            	// the first is alive.
            	checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
            }
        })
		.setNegativeButton(getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
	    .create()
        .show();
    }

    /**
     * Opens the folder chooser starting at the current path, passing the default path as well.
     */
    private void changeFolderPath() {
    	final String defaultDownloadFolder = SystemConfig.getDefaultDownloadPath(this);
		final String downloadFolder = SystemConfig.getDownloadPath(this);
		ChooseSDCardSubFolderDialog.show(this, downloadFolder, defaultDownloadFolder, new ChooseSDCardSubFolderDialog.OnChooseFolderDialogListener() {
			public void onChooseFolder(String folder) {
				String s = folder;
				// Ensures the stored path ends in "/", so "/sdcard/Down" is saved as
				// "/sdcard/Down/"; the chosen folder string must be non-empty because its last
				// character is read.
				if (s.charAt(s.length()-1) != '/') {
					s += "/";
				}
				preferences.edit().putString("download_folder_path", s).commit();
				updateDownloadFolderPathLayout();
				checkDownloadFolderSelectedSize(preferences.getInt("folder_size", 0));
			}
		});
    }

    /**
     * With toggle true flips view_photo_rule between 0 (thumbnail) and 1 (original) and saves it;
     * in both modes it sets the label and SystemConfig.VIEW_PHOTO_RULE.
     */
    private void changeBrowsingPhotoSize(boolean toggle){
		int viewPhotoSize = preferences.getInt("view_photo_rule", 0);
		if (toggle) {
			viewPhotoSize = (viewPhotoSize == 0) ? 1 : 0;
			preferences.edit().putInt("view_photo_rule", viewPhotoSize).commit();
		}
		TextView tv = (TextView) findViewById(R.id.browsing_photo_size_text);
		if (tv != null) {
			tv.setText(viewPhotoSize == 0 ? R.string.thumbnail : R.string.original);
		}
		SystemConfig.VIEW_PHOTO_RULE = viewPhotoSize;
	}
    
    /**
     * The dialog lists two options, so picking the one not selected is the same as a toggle, which
     * is why changeBrowsingPhotoSize(true) is called instead of storing which.
     */
    private void chooseBrowsingPhotoSize() {
		String[] items = { 
				getString(R.string.thumbnail), 
				getString(R.string.original) 
		};
		final int prevSelected = preferences.getInt( "view_photo_rule", 0 );
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.browsing_photo_size);
		dialog.setSingleChoiceItems(items, prevSelected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (prevSelected != which) {
					changeBrowsingPhotoSize(true);
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
    }
    
	/**
	 * Maps a stored resolution code to its row in the resolution dialog; for example 4099 maps to
	 * 7, 0 maps to 10, and any code not listed falls to 11, the always-ask row.
	 */
	private int convertResolutionToIndex( int resolution ) {
		int index = 11;
		switch ( resolution ) {
		case 1:			// 240P
			index = 0;
			break;
		case 2:			// 360P
			index = 1;
			break;
		case 3:			// 480P
			index = 2;
			break;
		case 4:			// 720P
			index = 3;
			break;
		case 5:			// 1080P
			index = 4;
			break;
		case 4097:		// 240P (Realtime Resize)
			index = 5;
			break;
		case 4098:		// 360P (Realtime Resize)
			index = 6;
			break;
		case 4099:		// 480P (Realtime Resize)
			index = 7;
			break;
		case 4100:		// 720P (Realtime Resize)
			index = 8;
			break;
		case 4101:		// 1080P (Realtime Resize)
			index = 9;
			break;
		case 0:			// Original
			index = 10;
			break;
		default:		// Always ask me
			index = 11;
			break;
		}
		return index;
	}
	
	/**
	 * Inverse of convertResolutionToIndex for indexes 0 to 10; index 11 or anything else returns
	 * -1, which callers treat as "do not remember a resolution".
	 */
	private int convertIndexToResolution( int index ) {
		int resolution = -1;
		switch ( index ) {
		case 0:
			resolution = 1;
			break;
		case 1:
			resolution = 2;
			break;
		case 2:
			resolution = 3;
			break;
		case 3:
			resolution = 4;
			break;
		case 4:
			resolution = 5;
			break;
		case 5:
			resolution = 4097;
			break;
		case 6:
			resolution = 4098;
			break;
		case 7:
			resolution = 4099;
			break;
		case 8:
			resolution = 4100;
			break;
		case 9:
			resolution = 4101;
			break;
		case 10:
			resolution = 0;
			break;
		}
		return resolution;
	}
    
	/**
	 * The array order must match videoResolutionItems in videoResolutionByEvent, since the same
	 * selected index is used for both; an index outside the array leaves the label unchanged.
	 */
	private void setVideoResolutionByString(TextView v, int selected) {
		String[] videoResolutionItems0 = {
				getString(R.string.rule_video_quality_240p),
				getString(R.string.str_rule_video_quality_360p),
				getString(R.string.rule_video_quality_480p),
				getString(R.string.str_rule_video_quality_720p),
				getString(R.string.rule_video_quality_1080p),
				getString(R.string.rule_video_quality_240p)
						+ " ("
						+ getString(R.string.on_the_fly_transcoding)
						+ ")",
				getString(R.string.str_rule_video_quality_360p)
						+ " ("
						+ getString(R.string.on_the_fly_transcoding)
						+ ")",
				getString(R.string.rule_video_quality_480p)
						+ " ("
						+ getString(R.string.on_the_fly_transcoding)
						+ ")",
				getString(R.string.str_rule_video_quality_720p)
						+ " ("
						+ getString(R.string.on_the_fly_transcoding)
						+ ")",
				getString(R.string.rule_video_quality_1080p)
						+ " ("
						+ getString(R.string.on_the_fly_transcoding)
						+ ")",
				getString(R.string.str_rule_video_quality_original),
				getString(R.string.always_ask_me) };
		
		String[] fileSortBys = videoResolutionItems0;
		if (selected >= 0 && selected < fileSortBys.length) {
			if (v != null) {
				v.setText(fileSortBys[selected]);
			}
		}
	}
	
	/**
	 * Builds the resolution label from stored values when remember_video_playback_resolution is 1,
	 * and shows always-ask otherwise.
	 */
	private void initVideoPlaybackResolution() {
		int rememberVideoPlaybackResolution = 0;
		rememberVideoPlaybackResolution = preferences.getInt("remember_video_playback_resolution", 0);
		if (rememberVideoPlaybackResolution == 1) {
			boolean isRealtimeTranscode = true;
			int preferenceVideoPlaybackResolution = preferences.getInt("video_playback_resolution", 0);
			// Bit 0x1000 marks the codes from 4097 to 4101 in convertResolutionToIndex.
			if ((preferenceVideoPlaybackResolution & 0x1000) > 0) {	// Realtime Transcode
				isRealtimeTranscode = true;
			} else {
				isRealtimeTranscode = false;
			}
			// Clears bit 0x1000 by setting it and then subtracting it; 4099 becomes 3, shown as
			// "480P" with the on-the-fly suffix, while 3 stays 3 with no suffix.
			int videoResolution = (preferenceVideoPlaybackResolution | 0x1000) - 0x1000;
			switch ( videoResolution ) {
			case 1:
				mVideoResolutionString = "240P";
				break;
			case 2:
				mVideoResolutionString = "360P";
				break;
			case 3:
				mVideoResolutionString = "480P";
				break;
			case 4:
				mVideoResolutionString = "720P";
				break;
			case 5:
				mVideoResolutionString = "1080P";
				break;
			default:
				mVideoResolutionString = getResources().getString(R.string.str_rule_video_quality_original);
				break;
			}
			// The suffix is added only to a concrete resolution; a code that falls to the default
			// branch shows the original-quality text without it even when the flag bit is set.
			if (mVideoResolutionString.equals(getResources().getString(R.string.str_rule_video_quality_original)) != true && isRealtimeTranscode == true) {
				mVideoResolutionString += " (" + getString(R.string.on_the_fly_transcoding) + ")";
			}
			TextView tv = (TextView) findViewById(R.id.video_resolution_text);
			if (tv != null) {
				tv.setText( mVideoResolutionString);
			}
		} else {
			TextView tv = (TextView) findViewById(R.id.video_resolution_text);
			if (tv != null) {
				tv.setText( getString(R.string.always_ask_me));
			}
		}
	}
    
	private void setVideoPlayerByString( TextView v, int selected ) {
		String[] fileSortBys = getResources().getStringArray(R.array.video_player_lists);
		if ( selected >= 0 && selected < fileSortBys.length ) {
			if ( v != null ) {
				v.setText(fileSortBys[selected]);
			}
		}
	}
	
	/**
	 * Stored values 0, 1 and 2 pick a player label; the default of 3, or any other value, shows
	 * always-ask.
	 */
	private void initVideoPlaybackPlayer() {
		int videoPlaybackPlayer = preferences.getInt("video_playback_player", 3);
		TextView tv = (TextView) findViewById(R.id.video_playback_player_text);
		if (videoPlaybackPlayer == 0) {
			mVideoPlayerString = getResources().getString(R.string.appName);
		} else if (videoPlaybackPlayer == 1) {
			mVideoPlayerString = getResources().getString(R.string.android_system_native_player);
		} else if (videoPlaybackPlayer == 2) {
			mVideoPlayerString = getResources().getString(R.string.other_video_player);
		} else {
			mVideoPlayerString = getResources().getString(R.string.always_ask_me);
		}
		if (tv != null) {
			tv.setText(mVideoPlayerString);
		}
	}

	/**
	 * Same toggle pattern as changeBrowsingPhotoSize for upload_rule (0 overwrite, 1 skip), and it
	 * sets the two SystemConfig rules in opposite sense: upload 0 gives MOVE_WRITE_RULE 0 and
	 * UPLOAD_WRITE_RULE 1.
	 */
	private void changeForUploads( boolean toggle ){
		int upload = preferences.getInt("upload_rule", 0);
		if (toggle) {
			upload = (upload == 0) ? 1 : 0;
			preferences.edit().putInt("upload_rule", upload).commit();
		}
		TextView tv = (TextView) findViewById(R.id.for_uploads_text);
		if (tv != null) {
			tv.setText((upload == 0) ? R.string.rule_overwirte : R.string.rule_skip );
		}
		SystemConfig.MOVE_WRITE_RULE = (upload == 0) ? 0 : 1;
		SystemConfig.UPLOAD_WRITE_RULE = (upload == 0) ? 1 : 0;
		
		if(toggle){
			// The incomplete counts are strings parsed with Integer.valueOf, so they must hold
			// decimal integers; the dialog is offered only when either the upload or the
			// auto-upload queue has at least one task.
			if((CommonResource.getUploadIncompleteCount()!=null && Integer.valueOf(CommonResource.getUploadIncompleteCount()).intValue() > 0 )||
			   (CommonResource.getAutoPhotoUploadIncompleteCount()!=null && Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount()).intValue() > 0 )){
				mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_UPLOAD;
				showDialogTransferRuleChange();
			}
		}
	}
	
	/**
	 * Dialog index 0 is overwrite and 1 is skip, matching the stored upload_rule values.
	 */
	private void chooseForUploads() {
		String[] items = {
				getString(R.string.rule_overwirte),
				getString(R.string.rule_skip) };
		final int prevSelected = preferences.getInt("upload_rule", 0);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.for_uploads);
		dialog.setSingleChoiceItems(items, prevSelected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (prevSelected != which) {
					changeForUploads(true);
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Same toggle as changeForUploads for download_rule, but SystemConfig.DOWNLOAD_WRITE_RULE
	 * takes the stored value as it is (0 overwrite, 1 skip).
	 */
	private void changeForDownloads( boolean toggle ) {
		int download = preferences.getInt("download_rule", 0);
		if (toggle) {
			download = (download == 0) ? 1 : 0;
			preferences.edit().putInt("download_rule", download).commit();
		}
		TextView tv = (TextView) findViewById(R.id.for_downloads_text);
		if (tv != null) {
			tv.setText( (download == 0) ? R.string.rule_overwirte : R.string.rule_skip  );
		}
		SystemConfig.DOWNLOAD_WRITE_RULE = (download == 0) ? 0 : 1;
		if(toggle){
			if (CommonResource.getDownloadIncompleteCount()!=null && Integer.valueOf(CommonResource.getDownloadIncompleteCount()).intValue() > 0){
				mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_DOWNLOAD;
				showDialogTransferRuleChange();
			}
		}
	}
	
	private void chooseForDownloads() {
		String[] items = {
				getString(R.string.rule_overwirte),
				getString( R.string.rule_skip ) };
		final int prevSelected = preferences.getInt("download_rule", 0);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.for_downloads);
		dialog.setSingleChoiceItems(items, prevSelected, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (prevSelected != which) {
					changeForDownloads(true);
					dialog.dismiss();
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);
		alertDialog.show();
	}

	/**
	 * Mode 0 reads folder_size and mode 1 reads sync_size; any other mode uses index 0. The stored
	 * index must be within R.array.limit_droplist or the array lookup throws.
	 */
	public static String getFolderSize( Context ct, int mode )
	{
		SharedPreferences pf = ct.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		int currentInt = 0;
		switch(mode){
			case 0 : 
				currentInt = pf.getInt("folder_size", 0);
				break;
			case 1 : 
				currentInt = pf.getInt("sync_size", 0);
				break;
		}
			    
	    String[] values = ct.getResources().getStringArray(R.array.limit_droplist);
	    return values[currentInt];
	}	
	 
	/**
	 * Runs once from onCreate: measures the download folder off the UI thread, posts the label,
	 * then shows the out-of-space dialog when checkAvailableSize reports false.
	 */
	private void startGetDownloadFolderSizeThread(final int previousSelection){
		// create thread
		new Thread(new Runnable() {
			public void run() {
				// Also assigns the shared field f_local from the background thread.
				f_local = new File(SystemConfig.getDownloadPath(GlobalSettings.this));
				// Stays "0KB" when the folder does not exist or measuring throws.
				String sizeStringTemp = "0KB";
				if (f_local != null && f_local.exists()) {
					try{
						FileSizeConvert.getFileSize(f_local);
						sizeStringTemp = com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(FileSizeConvert.getFileSize(f_local));
					}catch(Exception e)
			    	{
						e.printStackTrace();
			    	}
				} 
				// Label format is "<limit entry> / <used text> <size>";
				// checkDownloadFolderSelectedSize later relies on the first "/" to replace only
				// the limit part.
				final String sizeString = getFolderSize(GlobalSettings.this, 0) + " / " + getString(R.string.used)+ " " + sizeStringTemp;
				runOnUiThread(new Runnable() {
					public void run() {
						local_folder_size_text.setText(sizeString);
					}
				});

				if(!CommonResource.checkAvailableSize(GlobalSettings.this,0L)){
					runOnUiThread(new Runnable() {
						public void run() {
							MessageDialog.show(GlobalSettings.this, R.string.warning, R.string.str_out_of_space, 
									R.string.confirm, new OutOfSpaceClickPositiveButtonListener(previousSelection));
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Measures the cache off the UI thread and posts the used-size text; called from onResume and
	 * after the cache is cleared.
	 */
	private void startGetCacheSizeThread(){
		// create thread
		new Thread(new Runnable() {
			public void run() {
				final long size = getCacheSize();
				runOnUiThread(new Runnable() {
					public void run() {
						cache_size.setText(getString(R.string.used)+ " " + com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(size));
					}
				});
			}
		}).start();
	}

	/**
	 * Confirm handler for the out-of-space dialog that rewrites folder_size relative to the
	 * selection in force before the change.
	 */
	class OutOfSpaceClickPositiveButtonListener implements MessageDialog.onClickPositiveButtonListener{
		int mPreviousSelection = 0;
		public OutOfSpaceClickPositiveButtonListener(int prev){
			mPreviousSelection = prev;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// If the previous limit does not fit either, it scans upward from the next index for
			// the first one that fits and falls back to the last limit_value entry; for example
			// previous 2, index 3 not fitting and 4 fitting stores 4.
			if( !CommonResource.checkDownloadFolderAvailableSizeFromIndex(GlobalSettings.this, 0L, mPreviousSelection)){
				int idx = getResources().getStringArray(R.array.limit_value).length - 1;
				for(int i=(mPreviousSelection+1);i<getResources().getStringArray(R.array.limit_value).length;i++){
					if( CommonResource.checkDownloadFolderAvailableSizeFromIndex(GlobalSettings.this, 0L, i) ){
						idx = i;
						break;
					}
				}
				SharedPreferences.Editor edit = preferences.edit();
				edit.putInt("folder_size", idx);
            	edit.commit();
            	return;
			}
			// When the previous limit fits, it is restored, undoing the selection that ran out of
			// space.
			SharedPreferences.Editor edit = preferences.edit();
			edit.putInt("folder_size", mPreviousSelection);
        	edit.commit();
		}
	}

	/**
	 * Adds the sizes of the direct entries of the internal cache, the external cache and the
	 * QfileHD/tmp folder; subfolders are not walked, and a failure in one location still lets the
	 * other two be counted.
	 */
	private long getCacheSize(){
		long size = 0;
		try{
			File cache_folder  = getCacheDir();
			if (cache_folder!=null&&cache_folder.exists()&&cache_folder.isDirectory()&&cache_folder.listFiles()!=null){ 
				for (File cacheFiles: cache_folder.listFiles()){
					if (cacheFiles!=null&&cacheFiles.exists()){
						size = size+cacheFiles.length();
					}
				}
			}
		} catch (Exception e){
			DebugLog.log(e);
		} catch (Error e){
			DebugLog.log(e);
		}
		try{
			File externalCache_folder  = this.getApplicationContext().getExternalCacheDir();
			if (externalCache_folder!=null&&externalCache_folder.exists()&&externalCache_folder.isDirectory()&&externalCache_folder.listFiles()!=null){ 
				for (File externalCacheFiles: externalCache_folder.listFiles()){
					if (externalCacheFiles!=null&&externalCacheFiles.exists()){
						size = size+externalCacheFiles.length();
					}
				}
			}
		} catch (Exception e){
			DebugLog.log(e);
		} catch (Error e){
			DebugLog.log(e);
		}
		try{
			File tmpDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/QfileHD/tmp/");
			if (tmpDir!=null&&tmpDir.exists()&&tmpDir.isDirectory()&&tmpDir.listFiles()!=null){ 
				for (File externalTempFiles: tmpDir.listFiles()){
					if (externalTempFiles!=null&&externalTempFiles.exists()){
						size = size+externalTempFiles.length();
					}
				}
			}
		} catch (Exception e){
			DebugLog.log(e);
		} catch (Error e){
			DebugLog.log(e);
		}
		return size;
	}

	/**
	 * This and the next three label setters leave the text unchanged for a stored index outside
	 * the resource array, such as a negative value.
	 */
	private void setFileSortByString( TextView v, int selected ) {
		
		String[] fileSortBys = getResources().getStringArray(R.array.sorting_type_name_lists);

		if ( selected >= 0 && selected < fileSortBys.length ) {
			if ( v != null ) {
				v.setText(fileSortBys[selected]);
			}
		}
	}
	
	private void setSortOrderString( TextView v, int selected ) {
		String[] sortOrders = this.getResources().getStringArray(R.array.sorting_direction_name_lists);
		if ( selected >= 0 && selected < sortOrders.length ) {
			if ( v != null ) {
				v.setText(sortOrders[selected]);
			}
		}
	}
	
	private void setUploadAfterEditString(TextView v, int selected){
		String[] uploadPolicy = getResources().getStringArray(R.array.upload_after_edit_lists);
		if(selected >= 0 &&  selected < uploadPolicy.length){
			if(v!=null){
				v.setText(uploadPolicy[selected]);
			}
		}
	}
	
	private void setVideoQualityString( TextView v, int selected ) {
		String[] sortOrders = this.getResources().getStringArray(R.array.video_quality_name_lists);
		if ( selected >= 0 && selected < sortOrders.length ) {
			if ( v != null ) {
				v.setText(sortOrders[selected]);
			}
			// SystemConfig.VIDEO_QUALITY_RULE is updated only for an index inside the array, so an
			// out-of-range stored value keeps the previous rule.
			SystemConfig.VIDEO_QUALITY_RULE = selected;
		}
	}

	/**
	 * Replaces the whole label with "<limit> / <used> <size>" for the current download folder.
	 */
	private void showDownloadFolderSize(){
		// Measures on the calling thread, unlike the background thread used in onCreate, and logs
		// any failure without changing the label.
		String currentDownloadFolderPath = SystemConfig.getDownloadPath(this);
		File fileLocal = new File( currentDownloadFolderPath);
		try{
			this.local_folder_size_text.setText(getFolderSize(this, 0) + " / " + getString(R.string.used) + " " + com.zendavel.common.util.FileSizeConvert.convertToStringRepresentation(com.zendavel.common.util.FileSizeConvert.getFileListSize(fileLocal)));
		}
		catch (Exception e){
			DebugLog.log(e);
		}
	}
	     
    /**
     * Stores the new index, keeps the old one for the space check, and rewrites only the limit
     * part of the label: "A / used 10 MB" becomes "B / used 10 MB" by keeping everything from the
     * first "/" on.
     */
    private void checkDownloadFolderSelectedSize( int select )
    {
		SharedPreferences.Editor edit = preferences.edit();
		int prev = preferences.getInt("folder_size", 0);
		edit.putInt("folder_size", select).commit();
		
		String displayInfo = this.local_folder_size_text.getText().toString();
		int pos = displayInfo.indexOf("/");
		
		// pos must be above 0; a label without "/" (or starting with it) is left as it is.
		if(pos>0){
			String newDisplayInfo = getFolderSize(this, 0) + " " + displayInfo.substring(pos, displayInfo.length());
    		local_folder_size_text.setText(newDisplayInfo);
        }
		startCheckDownloadFolderAvailableSizeThread( prev );
    }

	/**
	 * A request made while the previous check thread is alive is dropped, along with the previous
	 * selection it carried.
	 */
	private void startCheckDownloadFolderAvailableSizeThread(final int previousSelection){
		if(mCheckFolderSizeThread==null || mCheckFolderSizeThread.isAlive() == false){
			mCheckFolderSizeThread = new Thread(new Runnable() {
				public void run() {
					// The warning is shown only when the check returns 1; the listener then
					// restores or adjusts folder_size from previousSelection.
					if( CommonResource.checkDownloadFolderAvailableSize(GlobalSettings.this, 0L) == 1){
						runOnUiThread(new Runnable() {
							public void run() {
								MessageDialog.show(GlobalSettings.this, R.string.warning, R.string.str_out_of_space, 
										R.string.confirm, new OutOfSpaceClickPositiveButtonListener(previousSelection));
							}
						});
					}
				}
			});
			mCheckFolderSizeThread.start();
		}
	}

    private View.OnClickListener backEvent = new View.OnClickListener()
	{
        public void onClick(View v)
		{
            finish();
        }
    };

    /**
     * Shows the transfer-rule dialog when an upload or download overwrite radio changes while
     * incomplete tasks of that kind exist, but never before onCreate has finished.
     */
    private RadioGroup.OnCheckedChangeListener checkEvent = new RadioGroup.OnCheckedChangeListener()
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			boolean showRuleChangeDialog = false;
			if(mInitFinish == false){
				showRuleChangeDialog = false;
			}else{
				if(checkedId==R.id.uploadOverwrite||checkedId==R.id.uploadSkip){
		            if(CommonResource.getUploadIncompleteCount()!=null && Integer.valueOf(CommonResource.getUploadIncompleteCount()).intValue() > 0 
		            	|| CommonResource.getAutoPhotoUploadIncompleteCount()!=null && Integer.valueOf(CommonResource.getAutoPhotoUploadIncompleteCount()).intValue() > 0 ){
		            	mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_UPLOAD;
		            	showRuleChangeDialog =true;
		            }
		        }else if(checkedId==R.id.downloadOverwrite||checkedId==R.id.downloadSkip){
		        	if (CommonResource.getDownloadIncompleteCount() != null && 
		                Integer.valueOf(CommonResource.getDownloadIncompleteCount()).intValue() > 0) {
		            	mOverwritePolicyUpdateMode = UPDATE_OVERWRITE_POLICY_DOWNLOAD;
		            	showRuleChangeDialog = true;
		            }
		        }
			}
			if(showRuleChangeDialog){
				showDialogTransferRuleChange();
			}
		}
	};
		
	/**
	 * Gives press feedback by text color; returning false lets the normal click still reach the
	 * button.
	 */
	private View.OnTouchListener touchEvent = new View.OnTouchListener()
	{
        public boolean onTouch(View v, MotionEvent event)
		{
			// findViewById on the touched view with its own id returns that view, so button is v
			// itself.
			Button button = (Button) v.findViewById(v.getId());
			switch (event.getAction())
			{
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_MOVE: 
	            	button.setTextColor(getResources().getColor(R.drawable.btnPublicTextColor_Press));
	                break;
	            default:
	            	// A button whose text contains the welcome-page string goes back to black
	            	// instead of the shared text color.
	            	if(button.getText().toString().contains(getResources().getString(R.string.btn_welcomepage))){
	            		button.setTextColor(0xff000000);
	            	}else{
	            		button.setTextColor(getResources().getColor(R.drawable.btnPublicTextColor));
	            	}
	                break;
			}		
			return false;
		}		
	};
		
	private View.OnClickListener doneEvent = new View.OnClickListener()
	{
        public void onClick(View v) {
        }
    };

	//********************************** CLICK EVENTS  *********************************//
	private View.OnClickListener listItemClickEvent = new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Central dispatcher for the rows registered in onCreate; each case either calls a
			// chooser or flips a checkbox and then calls that checkbox's listener.
			int id = v.getId();

			switch (id) {
			case R.id.folder_size:
				folderSizeEvent.onClick(null);
				break;
			case R.id.folder_path:
				changeFolderPath();
				break;
			case R.id.clear_cache:
				clearEvent.onClick(null);
				break;
			case R.id.auto_login:
				if (checkBoxAutoLogin != null) {
					// The checkbox is flipped before its listener runs because the listeners save
					// the value of isChecked, not a toggle.
					checkBoxAutoLogin.setChecked(checkBoxAutoLogin.isChecked()==true?false:true);
					autoLoginCheckBoxEvent.onClick(checkBoxAutoLogin);
				}
				break;
			case R.id.browsing_photo_size:
				chooseBrowsingPhotoSize();
				break;
			case R.id.show_hidden_files:
				if (checkBoxShowHiddenFiles != null) {
					checkBoxShowHiddenFiles.setChecked(checkBoxShowHiddenFiles.isChecked()==true?false:true);
					showHiddenFilesCheckBoxEvent.onClick(checkBoxShowHiddenFiles);
				}
				break;
			case R.id.photo_display_with_thumbnail_lists:
				if (checkBoxDisplayPhotoThumbOnListing != null) {
					checkBoxDisplayPhotoThumbOnListing.setChecked(checkBoxDisplayPhotoThumbOnListing.isChecked()==true?false:true);
					displayPhotoThumbOnListingCheckBoxEvent.onClick(checkBoxDisplayPhotoThumbOnListing);
				}
				break;
			case R.id.file_sort_by:
				fileSortByEvent.onClick(null);
				break;
			case R.id.sort_order:
				sortOrderEvent.onClick(null);
				break;
			case R.id.upload_after_edit:
				uploadPolicyAfterEditEvent.onClick(null);
				break;
			case R.id.linearLayout_Webdav:
				if (checkBoxWebDav != null) {
					checkBoxWebDav.setChecked(checkBoxWebDav.isChecked()==true?false:true);
					webDavCheckBoxEvent.onClick(checkBoxWebDav);
				}
				break;
			case R.id.video_quality:
				videoQualityEvent.onClick(null);
				break;
			case R.id.linearLayout_ResetAllWarningMessages:
				
				// Writes the values init treats as not suppressed (1 for the two show flags, 0 for
				// the two don't-show flags), so the row stays hidden on the next init.
				mLinearLayoutResetAllWarningMessages.setVisibility(View.GONE);
				preferences.edit().putInt("show_realtime_transcode_warning_message", 1).commit();
				preferences.edit().putInt("show_open_video_message", 1).commit();
				mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_wifi", 0).commit();
				mPreferencesForQGenie.edit().putInt("qgenie_dont_show_again_admin", 0).commit();
				
				DialogManager.showMessageDialog(GlobalSettings.this, "", getString(R.string.setup_is_complete));
				
				break;
			case R.id.linearLayout_ShowDebugMessage:
				if (checkBoxEnableDebugMessage != null) {
					checkBoxEnableDebugMessage.setChecked(checkBoxEnableDebugMessage.isChecked()==true?false:true);
					enableDebugMessageCheckBoxEvent.onClick(checkBoxEnableDebugMessage);
				}
				break;
			case R.id.for_uploads:
				chooseForUploads();
				break;
			case R.id.for_downloads:
				chooseForDownloads();
				break;
			case R.id.display_tansfer_notification_bar:
				if (checkBoxShowTransferStatusNotification != null) {
					checkBoxShowTransferStatusNotification.setChecked(checkBoxShowTransferStatusNotification.isChecked()==true?false:true);
					showTransferStatusNotificationCheckBoxEvent.onClick(checkBoxShowTransferStatusNotification);
				}
				break;
			case R.id.wifi_only:
				if (checkBoxWifiOnly != null) {
					checkBoxWifiOnly.setChecked(checkBoxWifiOnly.isChecked()==true?false:true);
					wifiOnlyCheckBoxEvent.onClick(checkBoxWifiOnly);
				}
				break;
			case R.id.playback_resolution:
				videoResolutionByEvent.onClick(null);
				break;
			case R.id.playback_player:
				videoPlayerByEvent.onClick(null);
				break;
			case R.id.setupnowbtn:
				setupPhotoAutoUploadEvent.onClick(null);
				break;
			case R.id.auto_upload_photos_use_original_filename:
				if (checkBoxUseOriginalFilename != null) {
					// The tag is set just before the listener call; this case does not depend on
					// it, as its listener reads the field directly.
					checkBoxUseOriginalFilename.setTag(EVENT_QNAP);
					checkBoxUseOriginalFilename.setChecked(checkBoxUseOriginalFilename.isChecked()==true?false:true);
					useOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilename);
				}
				break;
			case R.id.setupnowbtn_qgenie:
				setupQGeniePhotoAutoUploadEvent.onClick(null);
				break;
			case R.id.auto_upload_photos_use_original_filename_qgenie:
				if (checkBoxUseOriginalFilenameQGenie != null) {
					checkBoxUseOriginalFilenameQGenie.setTag(EVENT_QGENIE);
					checkBoxUseOriginalFilenameQGenie.setChecked(checkBoxUseOriginalFilenameQGenie.isChecked()==true?false:true);
					useQGenieOriginalFilenameCheckBoxEvent.onClick(checkBoxUseOriginalFilenameQGenie);
				}
				break;
			case R.id.setupnowbtn_openin:
				setupShareFromOtherAppEvent.onClick(null);
				break;
			default:
				break;
			}
		
		}
	};
	
	//********************************** CLICK EVENTS  *********************************//
	private View.OnClickListener clearEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			// The size is measured again after deletion so the label shows what is left.
			CacheParse.deleteCache(GlobalSettings.this);
			startGetCacheSizeThread();
        }
	};
	
	private View.OnClickListener folderSizeEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			final int prevSelected = preferences.getInt("folder_size", 0);
			AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSettings.this);
			dialog.setTitle(R.string.folder_size);
			dialog.setSingleChoiceItems(R.array.limit_droplist, prevSelected,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picking the option already selected keeps the dialog open and
							// changes nothing; any other pick goes through
							// checkDownloadFolderSelectedSize and its space check.
							if (prevSelected != which) {
								checkDownloadFolderSelectedSize(which);
								dialog.dismiss();
							}
						}
					});
			dialog.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	private View.OnClickListener videoResolutionByEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			String[] videoResolutionItems = {
					getString(R.string.rule_video_quality_240p),
					getString(R.string.str_rule_video_quality_360p),
					getString(R.string.rule_video_quality_480p),
					getString(R.string.str_rule_video_quality_720p),
					getString(R.string.rule_video_quality_1080p),
					getString(R.string.rule_video_quality_240p)
							+ " ("
							+ getString(R.string.on_the_fly_transcoding)
							+ ")",
					getString(R.string.str_rule_video_quality_360p)
							+ " ("
							+ getString(R.string.on_the_fly_transcoding)
							+ ")",
					getString(R.string.rule_video_quality_480p)
							+ " ("
							+ getString(R.string.on_the_fly_transcoding)
							+ ")",
					getString(R.string.str_rule_video_quality_720p)
							+ " ("
							+ getString(R.string.on_the_fly_transcoding)
							+ ")",
					getString(R.string.rule_video_quality_1080p)
							+ " ("
							+ getString(R.string.on_the_fly_transcoding)
							+ ")",
					getString(R.string.str_rule_video_quality_original),
					getString(R.string.always_ask_me)
			};
			// Index 11 (always ask) is preselected unless a remembered resolution exists.
			int tempPrevSelect = 11;
			if (preferences.getInt("remember_video_playback_resolution", 0) == 1)
			{
				tempPrevSelect = convertResolutionToIndex( preferences.getInt("video_playback_resolution", 0) );
			}
			final int prevSelected = tempPrevSelect;
			
			AlertDialog.Builder dialog = new AlertDialog.Builder( GlobalSettings.this );
			dialog.setTitle( R.string.video_playback_resolution );
			dialog.setSingleChoiceItems( videoResolutionItems, prevSelected, new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which) {
							if (prevSelected != which) {
								setVideoResolutionByString((TextView) findViewById(R.id.video_resolution_text),which);
								// A concrete resolution is stored and the remember flag set to 1;
								// always-ask returns -1 and only clears the remember flag, keeping
								// the old resolution value.
								int resolution = convertIndexToResolution( which );

								if ( resolution >= 0 )	{
									preferences.edit().putInt( "video_playback_resolution", resolution ).commit();
									preferences.edit().putInt( "remember_video_playback_resolution", 1).commit();
								}
								else {
									preferences.edit().putInt( "remember_video_playback_resolution", 0).commit();
								}
								dialog.dismiss();
							}
						}
					});
			dialog.setNegativeButton( R.string.cancel, null );
			
			final AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};

	private View.OnClickListener videoPlayerByEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			// Default 3 matches initVideoPlaybackPlayer, where values 3 and up show always-ask.
			final int prevSelected = preferences.getInt("video_playback_player", 3);
			AlertDialog.Builder dialog = new AlertDialog.Builder( GlobalSettings.this );
			dialog.setTitle( R.string.video_playback_player );
			dialog.setSingleChoiceItems( R.array.video_player_lists, prevSelected,
					new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which) {
							if (prevSelected != which) {
								setVideoPlayerByString((TextView) findViewById(R.id.video_playback_player_text),which);
								// The index is stored as it is, so the order of
								// R.array.video_player_lists must match the values read by
								// initVideoPlaybackPlayer.
								preferences.edit().putInt( "video_playback_player", which ).commit();
								dialog.dismiss();
							}
						}
					});
			dialog.setNegativeButton( R.string.cancel, null );
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	private View.OnClickListener resetPhotoAutoUploadEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			// The button tag selects the target; each target shows its confirm dialog only when a
			// server is currently set for it.
			final int event = (Integer)v.getTag();
			final ServerController serverController = ServerRuntimeDataManager.getServerController();
			if(serverController!=null){
				Server server = null;
				switch(event){
				case EVENT_QNAP:
					server = serverController.getQsyncServer();
					if(server!=null){
						new AlertDialog.Builder(GlobalSettings.this)
						.setCancelable(false)
						.setTitle(server.getName())
						.setMessage(getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
						.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// An empty id clears the target; QsyncService is stopped and
								// started again so it restarts with reset_photo_auto_upload set.
								serverController.setQsyncServerByServerID("");
								preferences.edit().putInt("reset_photo_auto_upload", 1).commit();
								final Intent qsyncServiceIntent = new Intent(GlobalSettings.this, QsyncService.class);
	    			            stopService(qsyncServiceIntent);
	    			            startService(qsyncServiceIntent);
								updatePhotoAutoUploadLayout();
								resetAutoPhotoUploadInfo();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.create()
						.show();
					}
					break;
				case EVENT_QGENIE:
					server = serverController.getQGenieAutoUploadServer();
					if(server!=null){
						new AlertDialog.Builder(GlobalSettings.this)
						.setCancelable(false)
						.setTitle(server.getName())
						.setMessage(getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
						.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Tasks are removed while the id is still set, since the id is
								// cleared on the next line.
								QsyncService.removeTasksByServerID(serverController.getQGenieAutoUploadServerId());
								serverController.setQGenieAutoUploadServerByServerID("");
								preferences.edit().putInt("reset_qgenie_photo_auto_upload", 1).commit();
								String qsyncServerId = serverController.getQsyncServerId();
								String qgenieAutoUploadServerId = serverController.getQGenieAutoUploadServerId();
								// The service restart and the info reset happen only when both
								// auto-upload ids are now empty; if the EVENT_QNAP target is still
								// set, only the layout is refreshed.
								if(qsyncServerId.equals("") == true && 
									 qgenieAutoUploadServerId.equals("") == true){
									final Intent qsyncServiceIntent = new Intent(GlobalSettings.this, QsyncService.class);
		    			            stopService(qsyncServiceIntent);
		    			            startService(qsyncServiceIntent);
									resetAutoPhotoUploadInfo();
								}
								updatePhotoAutoUploadLayout();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.create()
						.show();
					}
					break;
				case EVENT_OPENIN:
					server = serverController.getOpenInUploadServer();
					if(server!=null){
						new AlertDialog.Builder(GlobalSettings.this)
						.setCancelable(false)
						.setTitle(server.getName())
						.setMessage(getResources().getString(R.string.str_are_you_sure_to_remove_this_setting))
						.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// This target has no service restart; only the id, its reset flag
								// and the layout change.
								serverController.setOpenInUploadServerByServerID("");
								preferences.edit().putInt("reset_openin_photo_auto_upload", 1).commit();
								updatePhotoAutoUploadLayout();
							}
						})
						.setNegativeButton(getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								})
						.create()
						.show();
					}
					break;
				}
					
			}
        }
	};
	
	/**
	 * This and the two listeners after it open ChoosePhotoAutoUploadServer only when at least one
	 * server is saved, passing a "chooseFrom" value that names the target and the current
	 * SelServer.
	 */
	private View.OnClickListener setupPhotoAutoUploadEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			if(serverController!=null){
				ArrayList<Server> serverList = serverController.getServerList();
				if(serverList!=null&&serverList.size()>0){
					Intent intent = new Intent();
					intent.putExtra("chooseFrom", "QNAP");
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("server", SelServer);
	    			intent.setClass(GlobalSettings.this, ChoosePhotoAutoUploadServer.class);
	    			startActivity(intent);
				}
			}
        }
	};
	
	private View.OnClickListener setupShareFromOtherAppEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			if(serverController!=null){
				ArrayList<Server> serverList = serverController.getServerList();
				if(serverList!=null&&serverList.size()>0){
					Intent intent = new Intent();
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("server", SelServer);
	    			intent.putExtra("chooseFrom", "OpenIn");
	    			intent.setClass(GlobalSettings.this, ChoosePhotoAutoUploadServer.class);
	    			startActivity(intent);
				}
			}
        }
	};
	
	private View.OnClickListener setupQGeniePhotoAutoUploadEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			if(serverController!=null){
				ArrayList<Server> serverList = serverController.getServerList();
				if(serverList!=null&&serverList.size()>0){
					Intent intent = new Intent();
					intent.putExtra("chooseFrom", "QGenie");
	    			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    			intent.putExtra("server", SelServer);
	    			intent.setClass(GlobalSettings.this, ChoosePhotoAutoUploadServer.class);
	    			startActivity(intent);
				}
			}
        }
	};

	private View.OnClickListener changePhotoAutoUploadEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			ServerController serverController = ServerRuntimeDataManager.getServerController();
			int event = (Integer)v.getTag();
			if(serverController!=null){
				ArrayList<Server> serverList = serverController.getServerList();
				if(serverList!=null&&serverList.size()>0){
					Intent intent = new Intent();
					// An unknown tag uses the same "QNAP" value as EVENT_QNAP because the default
					// label shares that case.
					switch(event){
					case EVENT_QNAP:
					default:
						intent.putExtra("chooseFrom", "QNAP");
						break;
					case EVENT_QGENIE:
						intent.putExtra("chooseFrom", "QGenie");
						break;
					case EVENT_OPENIN:
						intent.putExtra("chooseFrom", "OpenIn");
						break;
					}
					// setFlags replaces any flags on the intent, unlike addFlags in the setup
					// listeners; the intent is new, so the result is the same.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("server", SelServer);
	    			intent.setClass(GlobalSettings.this, ChoosePhotoAutoUploadServer.class);
	    			startActivity(intent);
				}
			}
        }
	};
	
	private View.OnClickListener pauseresumePhotoAutoUploadEvent = new View.OnClickListener()
	{
		@Override
        public void onClick(View v) {
			// The in-memory flag is flipped first; the task state change runs on a background
			// thread while the preference and caption are updated at once on the UI thread.
			int event = (Integer)v.getTag();
			final ServerController serverController = ServerRuntimeDataManager.getServerController();
			switch(event){
			case EVENT_QNAP:
				mPaused = (mPaused==true)?false:true;
				if(mPaused==true){
					new Thread(new Runnable() {
						public void run() {
							// The server id is read inside the thread, so it reflects the
							// controller at that moment.
							QsyncUploadTaskManager.setAllIncompletedTaskToStoppedByServerID(GlobalSettings.this, serverController.getQsyncServerId());
						}
		            }).start();
					preferences.edit().putInt("pause_photo_auto_upload", 1).commit();
					pauseresumeButton.setText(getString(R.string.str_resume));
				}else{
					new Thread(new Runnable() {
						public void run() {
							QsyncUploadTaskManager.setAllIncompletedTaskToWaitingByServerID(GlobalSettings.this, serverController.getQsyncServerId());
						}
		            }).start();
					preferences.edit().putInt("pause_photo_auto_upload", 0).commit();
					pauseresumeButton.setText(getString(R.string.str_pause));
				}
				break;
			case EVENT_QGENIE:
				mQGenieAutoUploadPaused = (mQGenieAutoUploadPaused==true)?false:true;
				if(mQGenieAutoUploadPaused==true){
					new Thread(new Runnable() {
						public void run() {
							QsyncUploadTaskManager.setAllIncompletedTaskToStoppedByServerID(GlobalSettings.this, serverController.getQGenieAutoUploadServerId());
						}
		            }).start();
					preferences.edit().putInt("pause_qgenie_photo_auto_upload", 1).commit();
					pauseresumeButtonQGenie.setText(getString(R.string.str_resume));
				}else{
					new Thread(new Runnable() {
						public void run() {
							QsyncUploadTaskManager.setAllIncompletedTaskToWaitingByServerID(GlobalSettings.this, serverController.getQGenieAutoUploadServerId());
						}
		            }).start();
					preferences.edit().putInt("pause_qgenie_photo_auto_upload", 0).commit();
					pauseresumeButtonQGenie.setText(getString(R.string.str_pause));
				}
				break;
			}
        }
	};
	
	private View.OnClickListener uploadDetailEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("server", SelServer);
			intent.setClass(GlobalSettings.this, QsyncStatusActivity.class);
			startActivity(intent);
        }
	};
	
	private View.OnClickListener autoLoginCheckBoxEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			// This and the other checkbox listeners store the checkbox's current isChecked value
			// as 1 or 0 with an immediate commit, and some also copy it into SystemConfig.
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean auto_login = checkBoxAutoLogin.isChecked();
			if(auto_login){
				edit.putInt("auto_login", 1).commit();
			}else{
				edit.putInt("auto_login", 0).commit();				
			}
        }
	};
	
	private View.OnClickListener showTransferStatusNotificationCheckBoxEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean display_notification = checkBoxShowTransferStatusNotification.isChecked();
			if(display_notification){
				edit.putInt("show_transfer_status_notification", 1).commit();
			}else{
				edit.putInt("show_transfer_status_notification", 0).commit();
				// The notification is refreshed only when turning the option off; turning it on
				// only stores the flag.
				CommonResource.updateNotification(GlobalSettings.this);
			}
        }
	};
	
	private View.OnClickListener displayPhotoThumbOnListingCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean display = checkBoxDisplayPhotoThumbOnListing.isChecked();
			if(display){
				edit.putInt("display_photo_thumb_on_listing", 1).commit();
				SystemConfig.DISPLAY_PHOTO_THUMB = 1;
			}else{
				edit.putInt("display_photo_thumb_on_listing", 0).commit();
				SystemConfig.DISPLAY_PHOTO_THUMB = 0;
			}
        }
	};
	
	private View.OnClickListener showHiddenFilesCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean showHiddenFiles = checkBoxShowHiddenFiles.isChecked();
			if(showHiddenFiles){
				edit.putInt("show_hidden_files", 1).commit();
			}else{
				edit.putInt("show_hidden_files", 0).commit();				
			}
        }
	};
	
	private View.OnClickListener webDavCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean enable = checkBoxWebDav.isChecked();
			if(enable){
				edit.putInt("webdav_enable", 1).commit();
				SystemConfig.WEBDAV_TURNON = 1;
			}else{
				edit.putInt("webdav_enable", 0).commit();	
				SystemConfig.WEBDAV_TURNON = 0;
			}
        }
	};
	
	private View.OnClickListener enableDebugMessageCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean enable = checkBoxEnableDebugMessage.isChecked();
			if(enable){
				edit.putInt("debug_toast", 1).commit();
				SystemConfig.ENABLE_DEBUG_TOAST = 1;
			}else{
				edit.putInt("debug_toast", 0).commit();	
				SystemConfig.ENABLE_DEBUG_TOAST = 0;
			}
        }
	};
	
	private View.OnClickListener wifiOnlyCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			// Always true, so every change to the Wi-Fi-only box reapplies the rule to all queues
			// and shows the notice.
			boolean showRuleChangeDialog = true;
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean wifiOnly = checkBoxWifiOnly.isChecked();
			if(wifiOnly){
				edit.putInt("wifi_only", 1).commit();
			}else{
				edit.putInt("wifi_only", 0).commit();	
			}
			if(showRuleChangeDialog){
				showDialogWifiOnlyRuleChange();
			}				
        }
	};
	
	private View.OnClickListener useOriginalFilenameCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean useOriginalFilename = checkBoxUseOriginalFilename.isChecked();
			if(useOriginalFilename){
				edit.putInt("photo_upload_use_original_filename", 1).commit();
			}else{
				edit.putInt("photo_upload_use_original_filename", 0).commit();
			}
        }
	};
	
	private View.OnClickListener useQGenieOriginalFilenameCheckBoxEvent = new View.OnClickListener() {
		@Override
        public void onClick(View v) {
			final SharedPreferences.Editor edit = preferences.edit();				
			boolean useOriginalFilename = checkBoxUseOriginalFilenameQGenie.isChecked();
			if(useOriginalFilename){
				edit.putInt("qgenie_photo_upload_use_original_filename", 1).commit();
			}else{
				edit.putInt("qgenie_photo_upload_use_original_filename", 0).commit();
			}
        }
	};
	
	/**
	 * Forwards to CommonResource; called after a reset leaves no auto-upload server set.
	 */
	private void resetAutoPhotoUploadInfo(){
		CommonResource.resetAutoPhotoUploadInfo();
	}
	
	private View.OnClickListener fileSortByEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			// This and the following three choosers share one pattern: preselect the stored index,
			// and on a different pick update the label, store which and close; the defaults must
			// match those used in onCreate and init.
			final int prevSelected = GlobalSettings.this.preferences.getInt( "file_list_sorting_type", 0 );
			AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSettings.this);
			dialog.setTitle(R.string.file_sort_by);
			dialog.setSingleChoiceItems(R.array.sorting_type_name_lists , prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (prevSelected != which) {
						setFileSortByString((TextView) findViewById(R.id.file_sort_by_text), which);
						preferences.edit().putInt("file_list_sorting_type", which).commit();
						dialog.dismiss();
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	private View.OnClickListener sortOrderEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			final int prevSelected = preferences.getInt( "file_list_sorting_direction", 0 );
			AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSettings.this);
			dialog.setTitle(R.string.sort_order);
			dialog.setSingleChoiceItems(R.array.sorting_direction_name_lists , prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (prevSelected != which) {
						setSortOrderString( (TextView) findViewById(R.id.sort_order_text), which );
						preferences.edit().putInt("file_list_sorting_direction", which).commit();
						dialog.dismiss();
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	private View.OnClickListener uploadPolicyAfterEditEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			final int prevSelected = preferences.getInt( "upload_after_edit", 2 );
			AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSettings.this);
			dialog.setTitle(R.string.always_upload_the_modified_file_to_nas);
			dialog.setSingleChoiceItems(R.array.upload_after_edit_lists , prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (prevSelected != which) {
						setUploadAfterEditString( (TextView) findViewById(R.id.upload_after_edit_text), which );
						preferences.edit().putInt( "upload_after_edit", which ).commit();
						dialog.dismiss();
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	private View.OnClickListener videoQualityEvent = new View.OnClickListener(){
		@Override
        public void onClick(View v) {
			final int prevSelected = preferences.getInt( "video_quality_rule", 2 );
			AlertDialog.Builder dialog = new AlertDialog.Builder(GlobalSettings.this);
			dialog.setTitle(R.string.str_rule_video_quality);
			dialog.setSingleChoiceItems(R.array.video_quality_name_lists ,prevSelected, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (prevSelected != which) {
						// setVideoQualityString also updates SystemConfig.VIDEO_QUALITY_RULE, so
						// the new rule applies before the preference is written.
						setVideoQualityString( (TextView) findViewById(R.id.video_quality_text), which );
						preferences.edit().putInt( "video_quality_rule", which ).commit();
						dialog.dismiss();
					}
				}
			});
			dialog.setNegativeButton(R.string.cancel, null);
			AlertDialog alertDialog = dialog.create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
        }
	};
	
	/**
	 * Progress callbacks for the download path migration may come from a worker thread, so each
	 * one posts its dialog work to the UI thread.
	 */
	private ItemProcessListenerInterface  processListener = new  ItemProcessListenerInterface (){
		public void onProcessingStarted(){
			runOnUiThread(new Runnable() {
				public void run() {
					// isShowing guards against calling show again when processing-started arrives
					// while the dialog is already visible.
					if(mProcessDialog!=null&&mProcessDialog.isShowing()==false){
						mProcessDialog.show();
					}
				}
			});
		}
		
		public void onProcessingFailed(FailedReason failedReason){
			runOnUiThread(new Runnable() {
				public void run() {
					if(mProcessDialog!=null){
						mProcessDialog.dismiss();
					}
				}
			});
		}
		
		public void onProcessingComplete(){
			runOnUiThread(new Runnable() {
				public void run() {
					if(mProcessDialog!=null){
						mProcessDialog.dismiss();
					}
				}
			});
		}
		
		public void onProcessingCancelled(){
			runOnUiThread(new Runnable() {
				public void run() {
					if(mProcessDialog!=null){
						mProcessDialog.dismiss();
					}
				}
			});
		}
	};
}
