package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.firmware.FirmwareUpdate;
import com.zendavel.qfilehd.TOGODrive.initializepage.InitializePageActivity;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.uploadfile.PhotoGallery;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment listing the files of a NAS. It offers the upload, AirPlay and DLNA
 * option menus, runs the QGenie initial-setup check, looks up the session,
 * and checks and downloads firmware updates.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

	private Session session = null;
	private int showUpperMenu = View.GONE;
	private Dialog dialog;

	public static Uri outputFileUri;
	
	public boolean mHasCamera = false;

	/** hanlde photo upload menu
	 */
	
	private void showUploadOptionMenu() {
		// The order of these items fixes the switch indices below: 0 gallery, 1 photo camera, 2
		// video camera, 3 download folder (MODE 0), 4 SD card (MODE 1). Keep both in step when
		// adding or reordering.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
			(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.select_dialog_upload_photo));
    	adapter.add(getResources().getString(R.string.select_dialog_upload_camera));
    	adapter.add(getResources().getString(R.string.select_dialog_upload_video_camera));
    	adapter.add(getResources().getString(R.string.str_from_the_download_folder));
    	adapter.add(getResources().getString(R.string.str_from_the_sd_card));
    	
    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			Server SelServer = ((NasFileListHD)mActivity).getServer();
    			switch(item)
    			{
    			case 0:
    				// The gallery opens only when external storage is present. Each branch ends in
    				// its own break, so there is no fall-through into case 1.
    				if(CommonResource.isExternalStorageExist())
    				{
    					Intent intent = new Intent();
		    			intent.setClass(mActivity, PhotoGallery.class);
		    			intent.putExtra("server", SelServer);
		    			startActivity(intent);
		    			break;
    				}
    				else
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.noExternalStorageMounted)
		    			.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    					break;
    				}
    			case 1:
    				// mHasCamera starts false, so both camera options show the no-camera warning
    				// until it is set.
    				if(mHasCamera == true)
    				{
    				  Intent intent_photo = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    				  // The capture target is kept in a static field. Request code 1 marks photo
    				  // capture and 2 marks video capture when the result comes back.
    				  outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session,mActivity));
    				  intent_photo.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
    				  startActivityForResult(intent_photo ,1);
    				}
    				else 
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.no_camera_device)
		    			.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    				}
    				break;
    				
    			case 2:
    				if(mHasCamera == true)
    				{
	    				Intent intent_video = new Intent(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
	    				outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session,mActivity));
	    				intent_video.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
	    				startActivityForResult(intent_video,2);
	    				
    				}
    				else 
    				{
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
						dialog.setCancelable(false)
		    			.setTitle(R.string.warning)
		    			.setMessage(R.string.no_camera_device)
		    			.setPositiveButton(mActivity.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

		    				@Override
		    				public void onClick(DialogInterface dialog, int which) {
		    					dialog.dismiss();
		    					return;
		    				}
		    			}).create().show();
    				}
    				break;
    			case 3:
    				Intent intent = new Intent();
	    			intent.setClass(mActivity, UploadFilesActivity.class);
	    			intent.putExtra("server", SelServer);
	    			intent.putExtra("MODE", 0);
	    			startActivity(intent);
    				break;
    			
				case 4:
					Intent intent_upload = new Intent();
	                intent_upload.setClass(mActivity, UploadFilesActivity.class);
	                intent_upload.putExtra("MODE", 1);
	    			intent_upload.putExtra("server", SelServer);
	    			startActivity(intent_upload);
					break;

    			default:
    					break;
    			}
    			
    			// The chooser is dismissed after every choice, including indices that match no
    			// case.
    			dialogInterface.dismiss();
    		}
    	});
    	
    	AlertDialog alertDlg = choiceDialog.create();

    	alertDlg.show();
	}
	
	/**
	 * handle Airplay option menu
	 */
	
	private void showAirplayOptionMenu() {
		// Item order fixes the switch indices: 0 photo, 1 audio, 2 video, 3 control, 4 web page.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
    		(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.str_dialog_photo_file));
    	adapter.add(getResources().getString(R.string.str_dialog_audio_file));
    	adapter.add(getResources().getString(R.string.str_dialog_video_file));
    	adapter.add(getResources().getString(R.string.str_dialog_airplay_control));
    	adapter.add(getResources().getString(R.string.str_dialog_airplay_web));

    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);

    	choiceDialog.setTitle(getString(R.string.str_dialog_title_airplay));
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    			
    			Server SelServer = ((NasFileListHD)mActivity).getServer();
    			
    			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("MultiMediaDeviceType", "Airplay");
    			multiMediaIntent.putExtras(bundle);
    			multiMediaIntent.putExtra("server", SelServer);
    			switch(item)
    			{
    			case 0:
    				//photo file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);

    				// The device activity starts only when the current listing holds at least one
    				// file of this type; otherwise a warning is shown.
    				if (fileList.size() > 0) {
    					// The filtered list goes to the device activity through a static setter
    					// before it starts, not through the intent.
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 1:
    				//audio file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 2:
    				//video file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}					
    				break;

    			// Control mode hands over the empty list created above, since nothing was filtered
    			// for this option.
    			case 3:
    				//airplay control
    				MultiMediaDeviceActivity.setFileList(fileList);
    				startActivity(multiMediaIntent);
    				break;
    			
    			case 4:
    				//open airplay web
    				Uri uri = Uri.parse(session.getSSL() + session.getServerHost() + "/airplay/web/pc/login.pc.php");
    				
    				Intent webIntent = new Intent("android.intent.action.VIEW", uri);
    				startActivity(webIntent);
					break;
    			}
    			dialogInterface.dismiss();
    		}
    	});

    	AlertDialog alertDlg = choiceDialog.create();
    	
    	alertDlg.show();
		
	}
	
	/**
	 * handle DLNA option menu
	 */
	
	private void showDLNAOptionMenu() {
		// Item order fixes the switch indices: 0 photo, 1 audio, 2 video, 3 control.
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>
		(mActivity, android.R.layout.select_dialog_item);
    	
    	adapter.add(getResources().getString(R.string.str_dialog_photo_file));
    	adapter.add(getResources().getString(R.string.str_dialog_audio_file));
    	adapter.add(getResources().getString(R.string.str_dialog_video_file));
    	adapter.add(getResources().getString(R.string.str_dialog_dlna_control));

    	AlertDialog.Builder choiceDialog = new AlertDialog.Builder(mActivity);

    	choiceDialog.setTitle(getString(R.string.str_dialog_title_dlna));
    	
    	choiceDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {

    		@Override
    		public void onClick(DialogInterface dialogInterface, int item) {
    			ArrayList<FileItem> fileList = new ArrayList<FileItem>();

    			Server SelServer = ((NasFileListHD)mActivity).getServer();

    			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putString("MultiMediaDeviceType", "DLNA");
    			multiMediaIntent.putExtras(bundle);
    			multiMediaIntent.putExtra("server", SelServer);
    			switch(item)
    			{
    			case 0:
    				//photo file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.PHOTO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 1:
    				//audio file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.AUDIO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				break;

    			case 2:
    				//video file
    				fileList = ListController.getMediaFileList(mFileList, CommonResource.VIDEO_TYPE);

    				if (fileList.size() > 0) {
    					MultiMediaDeviceActivity.setFileList(fileList);
    					startActivity(multiMediaIntent);
    				} else {
    					AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
    					dialog.setCancelable(false)
    					.setTitle(R.string.warning)
    					.setMessage(R.string.str_no_file_to_play)
    					.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {

    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							dialog.dismiss();
    							return;
    						}
    					}).create().show();
    				}
    				
    				break;

    			case 3:
    				//DLNA control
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
	 * For a QGenie device not logged in as guest, opens the initial setup page when the
	 * Wi-Fi security or the admin password still needs setting up; otherwise checks for
	 * a firmware update when the battery level allows it.
	 */
	
	private void checkInitialPage() {
		
		// mActivity may still be null here, so the host activity is fetched directly.
		if (mActivity == null) {
			mActivity = getActivity();
		}
		
		// The host activity must be a NasFileListHD for this cast to succeed.
		final Server SelServer = ((NasFileListHD)mActivity).getServer();
		
		if (SelServer.isQGenie() && !SelServer.isGuestLogin() ) 
		{
			// The device queries below, including a battery read with a 3000 ms timeout, run on a
			// separate thread rather than the UI thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					setQgenieInfo();

					// get show alert config first
					boolean showWifiAlter = false;
					boolean showAdminAlter = false;

					final SharedPreferences preference = ((NasFileListHD)mActivity).getSharedPreferences("qgenie_initial_setting", Context.MODE_PRIVATE);
					// A nonzero stored value means the user chose not to see the Wi-Fi alert
					// again, so showWifiAlter being true suppresses that alert rather than showing
					// it.
					if( preference.getInt("qgenie_dont_show_again_wifi", 0) != 0)
						showWifiAlter = true;
					else
						showWifiAlter = false;
					
					if( preference.getInt("qgenie_dont_show_again_admin", 0) != 0 )
						showAdminAlter = true;
					else
						showAdminAlter = false;
					
					// check wifi setup complete or not
					String  wl_security_mode = Device.getWLANInfo().get("wl_security_mode").toString();
					
					ArrayList<String> array_alert = new ArrayList<String>();
					
					// The Wi-Fi alert applies only when the security mode is "disabled" (in any
					// letter case) and the user has not suppressed it.
					if( wl_security_mode.equalsIgnoreCase("disabled")) {
						if (showWifiAlter == false) {
							array_alert.add("setupWiFiSecurity");
						}
					}
			            // check password complete or not
					if (SelServer.getPassword().equalsIgnoreCase("admin")) {
						if (showAdminAlter == false) {
							array_alert.add("setupAdminPw");
						}
					}
					
					int BaterryParcent = 0; // parcent per 100.
					
					// When any setup alert is pending, the setup page opens and the firmware check
					// is skipped for this pass.
					if (array_alert.size() != 0) {
						Intent intent = new Intent(mActivity, InitializePageActivity.class);
						intent.putExtra("server", SelServer);
						intent.putStringArrayListExtra("array", array_alert);
						startActivity(intent);
					} else {
						BaterryParcent = Device.getBaterryStatusWithTimeout(3000);
						// The firmware check runs only for a battery level from 31 to 100; a
						// reading of 30, 0 or anything above 100 skips it.
						if (BaterryParcent > 30 && BaterryParcent <= 100)
							firmwareCheck();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Fills the shared Device and Utilities connection fields from the current session, looking up
	 * the session first if none is cached.
	 */
	private void setQgenieInfo() {
		session = getSession();
		// Only an admin session fills the shared Device and Utilities fields; otherwise they keep
		// whatever values they held before.
		if( session != null && session.isAdmin() ){
			
			Utilities.HostName = session.getServer().getName();
			Device.DriveIP = session.getServerHost();
			Utilities.HostPort = session.getPort();
			Device.DriveWebPort = session.getQWebPort(); 
			Device.DriveWebURL = "http://" + session.getServerHost();
			Device.DriveMacAddr = Utilities.getMacFromBssid(session.getServer().getMAC0());
		}
	}

	private ErrorHandlingContext mErrorHandlingContext;
	/**
	 * Returns the cached session when one exists. Otherwise it reuses the error context after a
	 * reset, so an earlier failure does not carry over. Callers must allow for null (setQgenieInfo
	 * checks for it), and a null result leaves the next call free to try again.
	 */
	private Session getSession() {
        if(session != null){
        	return session;
        }
        else{
        	if(mErrorHandlingContext == null){
        		mErrorHandlingContext = new ErrorHandlingContext();
        	}
        	else{
        		mErrorHandlingContext.reset();
        	}
        	
			session = SessionManager.getSingletonObject().acquireSession(
							((NasFileListHD)mActivity).getServer(), mErrorHandlingContext);
		}
			
		return session;
    }
	
	private void firmwareCheck() {
		// The installed version is read before the check starts, and the listener compares against
		// that value.
		final String currentFirmware = Device.getFirmwareVersion();
		FirmwareUpdate firmwareUpdate = new FirmwareUpdate(mActivity, true, new FinishFirmwareCheckListener() {

			@Override
			public void didFinishFirmwareCheck(
					final HashMap<String, String> downloadFwMap) {
				if (downloadFwMap != null) {
					String version = downloadFwMap.get("version");

					// If either version string is missing or empty, no prompt is shown.
					if (currentFirmware == null || currentFirmware.length() == 0) {
						return;
					}

					if (version == null || version.length() == 0) {
						return;
					}

					int compareStatus = Utilities.compareFirmwareVersion(version, currentFirmware);
					// A positive result means the offered version is newer than the installed one;
					// only then is the user asked.
					if (compareStatus > 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity);

						alertDialog.setCancelable(false);
						alertDialog.setMessage(String.format(getResources().getString(R.string.download_new_fw), currentFirmware, version));

						// The "yes" label sits on the negative button and is the one that starts
						// the download; the "no" positive button has no listener and only closes
						// the dialog.
						alertDialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startDownloadFw(downloadFwMap);
							}
						});

						alertDialog.setPositiveButton(R.string.no, null);
						alertDialog.show();
					}
				}
			}
		});
		firmwareUpdate.startAutoFirmwareCheck();
		
	}
	
	/**
	 * Each download uses a new FirmwareUpdate built from the same activity.
	 */
	private void startDownloadFw(HashMap<String, String> downloadFwMap) {
		FirmwareUpdate	firmwareUpdate= new FirmwareUpdate(mActivity);
		firmwareUpdate.startDownloadFw(downloadFwMap);
	}
	
	/**
	 * @category: NAS file list
	 */
	public void ShowHideUpperMene(int nMenuStatus)
	{
		 // nMenuStatus is a View visibility value, as with the initial GONE. mRootView must be set
		 // before this is called.
		 FrameLayout upperLayout = (FrameLayout)  mRootView.findViewById(R.id.UpperLayout);
		 upperLayout.setVisibility(nMenuStatus); 
		 showUpperMenu = nMenuStatus;
	}
	
	/**
	 * downloadFwMap may be null, and then nothing happens. Otherwise its "version" entry is
	 * compared against the installed firmware.
	 */
	public interface FinishFirmwareCheckListener {
    	public void didFinishFirmwareCheck(HashMap<String, String> downloadFwMap);
    }
	
	private View mRootView;
}
