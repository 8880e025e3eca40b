package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.SettingActivity;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackgroundTask;
import com.zendavel.qfilehd.TOGODrive.phonebook.ContactsBackupSetting;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinklist.ShareLinkList;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.mediaplayer.PhotoPlayer;
import com.zendavel.qfilehd.mediaplayer.VLCPlayerActivity;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.NoSuchElementException;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypes;

/**
 * Lists the current NAS folder as a list or grid, with paging, breadcrumbs, single and multi
 * selection, and the actions started from them. The hosting activity must be a NasFileListHD.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

    /**
     * Static. Holds the selection map of the last multi action for the download setup thread.
     */
    private static Map<Integer,Boolean> mMultiSelectList;

	private FileItem currentFile;
	private TextView fileName;
	private ImageView fileIcon;
    private ProgressBar progress;
    private Thread openThread;
    private Dialog dialog;
    private Button cancelBtn;
    private MimeTypes mMimeTypes;
    InputMethodManager imm;
    private Session session = null;
    private static String downloadServiceFolderModePath="";
    private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();
    private ChromeCastManager mCastManager = null;
    private boolean refreshFlag = false;
    
    /**
     * Paging state is static and shared by all instances. resumePosition is -1 for no restore,
     * showStart is the offset of the next page, and showCount is the page size.
     */
    public static int resumePosition = -1;
    public static int totalItem = 0;
    public static int showStart = 0;
    public static int showCount =500;
    public static int cacheCount =0;

    private final int REQ_TAKE_PICTURE = 1;
    private final int REQ_TAKE_VIDEO = 2;
    
    private String currentPath = "";
    private String filter_key ="";
	private boolean FilterList;
	
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    private volatile boolean mConfirmAddServer = false;
    private AudioPlayerService mAudioPlayerService = null;
    
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    /**
     * Ordinals are passed to MultiSelectAdapter.setMode, so MODE_SINGLE_PICK must stay first.
     */
    private enum PickMode{
    	MODE_SINGLE_PICK,
    	MODE_MULTI_PICK
    }
    private ErrorHandlingContext mErrorHandlingContext = null;
    /**
     * Scale factors against an 800x480 base. A window 1600 pixels high gives mScaleH 2.0.
     */
    public double mScaleH = SystemConfig.WINDOW_HEIGHT / 800.0;
    public double mScaleW = SystemConfig.WINDOW_WIDTH / 480.0;
    public boolean mHasCamera = false;
    public BackgroundOperationTask mBackgroundTask = null;
    private boolean mIsOnCreateCalled = false;
    private Intent mIntent = null;
    private boolean mDoRootList = true;
    private String mRootPath = null;
    private View mRootView = null;
    private boolean mInit = false;
    private int mFileCount = 0;
    private ActionMode mActionMode = null;
    private int mSelectCount = 0;
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    private boolean stopLoadingThumb = false;
    protected boolean mConnectCastManually = false;
    protected MediaCastListenerImpl mCastListenerImpl = new BaseChromecastListener();
    private boolean mCancelClickItemCastProcess = false;
    private String mSelectItemType = "";
    private EjectBroadcast ejectBroadcast = new EjectBroadcast();

    public NasFileListFragment() {
    }

    private View.OnClickListener QsyncFolderClickEvent =  new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            // The Qsync folder is entered through its path under /home. Paging restarts from the
            // first 500 items.
            mLinkedCurrentFolderPath.add("/home/.Qsync");
            CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
            showStart = 0;
            showCount = 500;
            resumePosition = -1;
            new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };

    private View.OnCreateContextMenuListener onCreateContextMenuListener = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            //---create a context menu for a file or folder, when the user long-click on it
            int id = v.getId();
            if (id == mListView.getId()
                    || id == mGridView.getId()) {
                try {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                    // Rows at or past the end of the file list get no menu.
                    if (info.position < mFileList.size()) {
                        FileItem downloadFile = (FileItem) mFileList.get(info.position);

                        menu.setHeaderTitle(downloadFile.getName());

                        // File actions are offered only inside a folder, not at the share root (""
                        // or "/").
                        if (!currentPath.toString().equals(
                                "") && !currentPath.toString().equals("/")) {

                            // Menu ids: 0 delete, 1 copy, 2 move, 3 rename, 6 download, 7
                            // compress, 8 extract, 9 share link.
                            if (downloadFile.getType() != CommonResource.FOLDER_TYPE) {
                                menu.add(0, 6, 0, getResources().getString(R.string.download));
                            }

                            menu.add(0, 1, 0, mActivity.getResources().getString(R.string.copy));

                            if (session != null) {
                                // On a ToGo box only admins get rename, move and delete. Other
                                // servers always offer them.
                                if ( (session.isToGoBox() && session.isAdmin()) || ! session.isToGoBox() ) {
                                    menu.add(0, 3, 0, mActivity.getResources().getString(R.string.rename));
                                    menu.add(0, 2, 0, mActivity.getResources().getString(R.string.move));
                                    menu.add(0, 0, 0, mActivity.getResources().getString(R.string.delete));
                                }

                                // A ToGo box that is not charging and has battery at 7 or below
                                // disables copy, move and delete. The null checks cover users who
                                // were not given move and delete.
                                if ( session.isToGoBox() && !session.getServer().isCharging() && session.getServer().getBattery() <=7 ) {
                                    if (menu.findItem(1) != null)
                                        menu.findItem(1).setEnabled(false);
                                    if (menu.findItem(2) != null)
                                        menu.findItem(2).setEnabled(false);
                                    if (menu.findItem(0) != null)
                                        menu.findItem(0).setEnabled(false);
                                }
                            }

                            // Share link, compress and extract are never offered on a ToGo box.
                            // Share link needs admin or firmware 4.1.0, and for folders also
                            // server firmware 4.0.0.
                            if (session == null || !session.isToGoBox()) {
                                if (session != null &&  (session.isAdmin() ||
                                    					ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) ) {
                                	Server SelServer = ((NasFileListHD)mActivity).getServer();
                                	// Sharing a folder needs firmware 4.0.0 or later
                    				if(downloadFile.getType()==CommonResource.FOLDER_TYPE &&
                    						!ErrorCode.validNASFWversion("4.0.0", SelServer.getFWversion())){
                    				}else{
                    					menu.add(0, 9, 0, getResources().getString(R.string.share_link));
                    				}
                                }

                                // Compression needs server firmware 4.0.0 or later. Unlike share
                                // link, this check also runs with no session.
                                if ( ErrorCode.validNASFWversion("4.0.0", ((NasFileListHD)mActivity).getServer().getFWversion()) ) {
                                    menu.add(0, 7, 0, getResources().getString(R.string.str_compress_zip));
                                }

                                // Extract appears only for extensions listed in ARCHIVE_TYPE_LIST.
                                if( CommonResource.ARCHIVE_TYPE_LIST.get(downloadFile.getExtention()) != null ) {
                                     menu.add(0, 8, 0, getResources().getString(R.string.str_extract));
                                }
                            }
                        }
                    }

                } catch (ClassCastException e) {
                    Log.e("error", "bad menuInfo", e);
                }
            }
        }
    };
    
    private View.OnClickListener enterRefreshEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            if (!NetworkCheck.networkIsAvailable(getActivity())) {
                Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
                refreshFlag =false;
            } else {
                refreshFlag =true;
                // A refresh restarts paging at offset 0 with a 500-item page and drops the saved
                // scroll position. Any running task is cancelled first.
                resumePosition = -1;
                showStart = 0;
                showCount = 500;
                cacheCount =0;
				if(mBackgroundTask != null){
					mBackgroundTask.cancel(true);
					mBackgroundTask = null;
				}
				new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };

    private View.OnClickListener filterEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
			    FilterList =true;
			    EditText e = (EditText)mRootView.findViewById(R.id.filter_edit);
			    filter_key = e.getText().toString();
                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
            }
        }
    };


    private View.OnClickListener searchCancelEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			EditText e = (EditText)mRootView.findViewById(R.id.filter_edit);
			e.setText("");
        }
    };
    
    private View.OnClickListener advancedSearchCancelEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			intent.setClass(mActivity, AdvancedSearchActivity.class);
			intent.putExtra("server", SelServer);
			startActivity(intent);
        }
    };
    
	private View.OnClickListener moreEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
				refreshFlag = true;
				// Pages hold 500 items. Each press moves the start offset by 500, so the second
				// page starts at 500 and the third at 1000.
				showStart += 500;
				int firstVisibleItem;
				if (mListViewType==true){
					firstVisibleItem = mFileListAdapter.getFirstVisibleItemPosition();
				}else{
					firstVisibleItem = mFileGridAdapter.getFirstVisibleItemPosition();
				}
				// Stored one past the first visible row, the same form onScroll keeps.
				firstVisibleItem += 1;
				resumePosition = firstVisibleItem;
				// Thumbnail loading stops while the next page loads.
				stopLoadingThumbnail();
				BackgroundGetMoreFileTask mBackgroundMoreTask ;
				mBackgroundMoreTask = new BackgroundGetMoreFileTask(CommonResource.getCurrentFolderPath(), showStart);
				mBackgroundMoreTask.execute();
			}
		}
    };

	
    private View.OnClickListener enterAddFolderEvent = new View.OnClickListener(){
    	EditText et;
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}else{
			    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			    // A tag of 0 marks a folder that cannot be changed. A null view counts as
			    // writable. Any other tag must parse as an int.
			    switch (v == null ? 1:Integer.parseInt(v.getTag().toString())) {
			    case 0:
			    	builder.setTitle(R.string.warning).setMessage(R.string.cant_change)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
			            }).show();
			        break;
			    default:
				    et = new EditText(mActivity);
				    et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				    									ViewGroup.LayoutParams.WRAP_CONTENT));
				    et.setText(R.string.new_folder);
				    et.setSelectAllOnFocus(true);
				    et.setSingleLine(true);
	
				    builder.setTitle(R.string.new_a_folder)
				    .setMessage(R.string.folder_name)
				    .setView(et)
				            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            try {
				            	String folderName = et.getText().toString();
				                // Invalid names get a warning. Accepted names are refined before
				                // being sent.
				                if (!CommonFunctions.validateFileName(folderName))
				                {
				                    MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
				                    return;
				                }
								
								refreshFlag = true;
				    			Bundle bundle = new Bundle();
				    			bundle.putString("addFolder", CommonFunctions.getRefinedFileName(et.getText().toString()));
				    			BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
				    			newBackgroundTask.execute("doAddFolderInCurrentPath");
				            } catch (Exception e) {
				            	DebugLog.log(e);
				            }
				        }
				    })
				    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            // Do nothing
				        }
				    })
				    .show();
				    et.requestFocus();
				    // The keyboard is requested after 200 ms so the EditText is attached and
				    // focused in the dialog first.
				    et.postDelayed(new Runnable(){
				        @Override
				        public void run (){
				        	InputMethodManager keyboard = (InputMethodManager)
				            mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				        	keyboard.showSoftInput(et, 0);
				        }
				    }, 200);
				    break;
			    }
                ShowHideUpperMene(View.GONE);	//---hide upper menu when command is selected
            }
        }
    };

    private View.OnClickListener enterUploadEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{
			    // Tag 0 shows the cannot-upload warning. Any other tag, or a null view, opens the
			    // upload options.
			    switch (v == null ? 1:Integer.parseInt(v.getTag().toString())) {			
			    case 0:
			        new AlertDialog.Builder(mActivity)
			            .setTitle(R.string.warning).setMessage(R.string.cant_upload)
			            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
			            }).show();
			        break;
			    default:
			    	showUploadOptionMenu();
			    	// The current folder is stored as the photo upload target. commit writes
			    	// synchronously.
			    	mActivity.getSharedPreferences("qfile_preferences",
	                	       Context.MODE_PRIVATE)
	                	       .edit()
	                	       .putString("PreferencesPhotoUploadForderPath",
	                	               CommonResource.getCurrentFolderPath())
	                	       .commit();
			        break;
			    }
                ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
            }
        }
    };
	
    public View.OnClickListener enterTransferStatusEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{
				Intent intent = new Intent();
			    intent.setClass(mActivity,TransferStatusSummary.class);
				startActivity(intent);
				ShowHideUpperMene(View.GONE);				//---hide upper menu when command is selected
            }
        }
    };
	
    //===for ShareLink List
    private View.OnClickListener enterShareLinkListEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}else{
    			if(session == null)
    				return;
      			Server SelServer = ((NasFileListHD)mActivity).getServer();
        		// Admins, and other users on firmware 4.1.0 or later, may open the share link
        		// list.
        		if(session.isAdmin()){
    				Intent intent = new Intent();
    				intent.setClass(mActivity, ShareLinkList.class);
    				intent.putExtra("server", SelServer);
    				startActivity(intent);
    				ShowHideUpperMene(View.GONE);           //---hide upper menu when command is selected
        		} else if( ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) ) {
        			Intent intent = new Intent();
    				intent.setClass(mActivity, ShareLinkList.class);
    				intent.putExtra("server", SelServer);
    				startActivity(intent);
    				ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
        		}else{
        			Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_SHORT).show();
        		}
            }
        }
    };

    public View.OnClickListener enterToGoBoxSettingsEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{ 
				if (session == null || !session.isToGoBox())
					return;
				
				// ToGo box settings open only over plain http. Any other scheme shows a message.
				if( !session.getSSL().equals("http://") ){
					MessageDialog.show(mActivity, R.string.appName, R.string.togobox_not_support_ssl);    								
				} else{
					ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
					String bssid = session.getServer().getMAC0();
					Intent intent = SettingActivity.newIntent(mActivity,
							session.getServer().getName(), 
							session.getServerHost(), 
							session.getPortInt(), 
							session.getQWebPort(), 
							Utilities.getMacFromBssid(bssid));
					intent.putExtra("server", session.getServer());
					startActivity(intent);
				}
			}
		}
	};
	
	/*
	 * Opens the contacts backup settings of a ToGo box
	 */
	public View.OnClickListener enterContactsBackupEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
			else{            
	            if (session == null || !session.isToGoBox())
	                return;
	            
	            ShowHideUpperMene(View.GONE);           //---hide upper menu when command is selected
	            Intent intent = new Intent(mActivity, ContactsBackupSetting.class);
	            intent.putExtra("server", session.getServer());
	            startActivity(intent);
	        }
		}
	};

	private View.OnClickListener enterMoreMenuEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			updateUpperMenuStatus();
		}
	};
	private View.OnClickListener enterAirPlayEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			showAirplayOptionMenu();
			ShowHideUpperMene(View.GONE);			//---hide upper menu after show command menu
		}
	};

	private View.OnClickListener enterDLNAEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			ArrayList<FileItem> fileList = new ArrayList<FileItem>();
			Server SelServer = ((NasFileListHD)mActivity).getServer();

			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
			Intent multiMediaIntent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        	final Bundle bundle = new Bundle();
        	bundle.putString("MultiMediaDeviceType", "DLNA");
        	
        	// The device list receives an empty file list.
        	MultiMediaDeviceActivity.setFileList(fileList);
        	multiMediaIntent.putExtras(bundle);
			multiMediaIntent.putExtra("server", SelServer);
			startActivity(multiMediaIntent);
		}
	};

	// === for Local Folder
	private View.OnClickListener enterDownloadFolderEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			intent.setClass(mActivity, FileManagerActivity.class);
			intent.putExtra("server", SelServer);
			intent.putExtra("limit", GlobalSettings.getFolderSize(mActivity, 0))
				  .putExtra("header", getResources().getString(R.string.localFolder))
				  .putExtra("MODE", 1);
			
			startActivity(intent);
			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
		}
	};
	
	public View.OnClickListener enterSettingEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(mActivity, GlobalSettings.class);
			intent.putExtra("server", SelServer);
			startActivity(intent);
			ShowHideUpperMene(View.GONE);			//---hide upper menu when command is selected
		}
	};
	
	private View.OnClickListener multi_allEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			int size = 0;
			boolean FlagAllSelected = true;
			boolean itemCheckList = false;
			MultiSelectAdapter adapter;
			if(mListViewType==true)
				adapter = mFileListAdapter;
			else
				adapter = mFileGridAdapter;
			if(adapter==null){
				//do nothing
			}else{
				int count = adapter.getCount();
				// Expects isSelected to hold an entry for every position below count. If every
				// item is already selected, all are cleared; otherwise all are selected.
				for ( int i = 0; i < count; i++){
					if(!adapter.isSelected.get(i))
						FlagAllSelected = false;
				}
				if(FlagAllSelected){
					for ( int i = 0; i < count; i++){
						adapter.isSelected.put(i, false);
					}
					itemCheckList = false;
				}else{
					for ( int i = 0; i < count; i++){
						adapter.isSelected.put(i, true);
					}
					itemCheckList = true;
				}
                adapter.notifyDataSetChanged();
                for ( int i = 0; i < count; i++){
                        if (adapter.isSelected.get(i))
                            size++;
                }
				((TextView)mRootView.findViewById(R.id.selectCount)).setText(size + "");
				// List and grid are both updated, so switching between them keeps the same checks.
				for ( int i = 0; i < count; i++){
					mListView.setItemChecked(i, itemCheckList);
					mGridView.setItemChecked(i, itemCheckList);
				}
				selectCountChanged(size);
            }
        }
    };
	private View.OnClickListener pickModeEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			MultiSelectAdapter adapter;
            // Does nothing while the file list is empty.
            if (mListView == null || mFileList == null || mFileList.size() < 1)
                return;
                
			if(mListViewType==true)
				adapter = mFileListAdapter;
			else
				adapter = mFileGridAdapter;
			if(adapter==null){
				//do nothing
			}else{
				// Thumbnails pause in multi pick and resume in single pick.
				switch(currentPickMode){
					case MODE_SINGLE_PICK:
						currentPickMode = PickMode.MODE_MULTI_PICK;
						showMultiSelectMode();
						stopLoadingThumbnail();
						break;
					case MODE_MULTI_PICK:
						currentPickMode = PickMode.MODE_SINGLE_PICK;
						showSingleSelectMode();
						startLoadingThumbnail();
						break;
				}
				try{
					// setMode receives the enum ordinal, 0 for single pick and 1 for multi pick.
					// Reordering PickMode changes the value the adapter sees.
					adapter.setMode(currentPickMode.ordinal());
					adapter.notifyDataSetChanged();
				}catch(Exception e){
					DebugLog.log(e);
				}

                if(imm.isActive()){
                    EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
                }
            }
		}
    };
	private View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            try {
                if(imm.isActive()){
                    EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
                }
                // Back is forwarded with a null KeyEvent. A NullPointerException on the way closes
                // the activity.
                mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException npe) {
            	mActivity.finish();
            }
        }
    };
	private View.OnClickListener homeEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            if(imm.isActive()){
                EditText editText = (EditText)mRootView.findViewById(R.id.filter_edit);
                imm.hideSoftInputFromWindow(editText.getWindowToken(),0);  
            }
			mActivity.finish();
			stopLoadingThumbnail();
        }
    };
    private View.OnClickListener searchEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            try {
                RelativeLayout filterlayout = (RelativeLayout)mRootView.findViewById(R.id.filterLayout);
                int visibility = filterlayout.getVisibility();
                if(visibility==RelativeLayout.VISIBLE){
                    setFilterLayoutEnable(false);
                }else{
                    setFilterLayoutEnable(true);
                }
            } catch (NullPointerException npe) {
            	mActivity.finish();
            }
        }
    };
    private View.OnClickListener pathEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
            int id = v.getId();
            // The root label behaves like the first breadcrumb view.
            if (id == R.id.RootPath) {
                id = R.id.CurrentPath;
            }
            String tempCurrentPath = new String(currentPath);
            
            // "/home/.Qsync" is rewritten to "/Qsync" before splitting, so the folder counts as
            // one segment after the root ("", "Qsync") instead of two ("", "home", ".Qsync").
            if("/home/.Qsync".length() > 0 && tempCurrentPath.startsWith("/home/.Qsync")){
	    		tempCurrentPath = tempCurrentPath.replace("/home/.Qsync", "/Qsync");
	    	}
            
            if( tempCurrentPath == null || tempCurrentPath.length() <= 0 ) {
                tempCurrentPath = "/";
            }
            
            String[] paths = tempCurrentPath.split("/");
                if(currentPickMode!=null)
                    resetToSinglePickMode();

                resumePosition = -1;
                
            	int[] pathTVIds = {R.id.CurrentPath, R.id.CurrentPath2, R.id.CurrentPath3, R.id.CurrentPath4};
            	int i, pathTVCount;

            	for (i=0; i<pathTVIds.length; i++) {
            		if (id == pathTVIds[i])
            			break;
            	}
            	if (i >= pathTVIds.length)
            		return;
            	
            	pathTVCount = i;
            	
                // The breadcrumb has at most four views. With four or fewer path segments
                // (splitting "/Public/a/b" gives "", "Public", "a" and "b"), clicking view i keeps
                // i folders. For example, CurrentPath2 (i=1) removes two entries and leaves
                // "/Public". Clicking the view of the current folder returns without reloading.
                if (pathTVIds.length >= paths.length) {
                    if (pathTVCount + 1 == paths.length) {
                        return;
                    }

                    for (i=pathTVCount + 1; i<paths.length; i++) {
                    	try {
                    		// Stops once the path list is empty, so a breadcrumb that is out of
                    		// step with the list cannot throw here.
                    		mLinkedCurrentFolderPath.removeLast();
                    	} catch (NoSuchElementException e) {
                    		break;
                    	}
                    }
                }
                else {
                	// For deeper paths the four views show the last levels, so clicking view i
                	// drops 3 - i trailing folders. The last view drops none and reloads the
                	// current folder.
                	for (i=pathTVIds.length; i>pathTVCount + 1; i--) {
                		try {
                			mLinkedCurrentFolderPath.removeLast();
                    	} catch (NoSuchElementException e) {
                    		break;
                    	}
                    }
                }
                
                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);

				if(mBackgroundTask != null){
					mBackgroundTask.cancel(true);
					mBackgroundTask = null;
				}
				showStart = 0;
				showCount = 500;
				cacheCount =0;
                resumePosition = -1;
				new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
        }
    };
	private int currentFirstVisibleItem = 0;
    private int currentVisibleItemCount = 0;
    private int currentTotalItemCount = 0;
    private AbsListView.OnScrollListener scrollEvent = new AbsListView.OnScrollListener(){
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
	  		if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
				// Scrolling that stops with the last loaded row visible loads the next page, as if
				// More had been pressed. This happens only while the server reports more items
				// than are loaded, e.g. 500 loaded of a totalItem of 1200.
				if(currentFirstVisibleItem + currentVisibleItemCount >= currentTotalItemCount &&
						totalItem > 0 && totalItem > currentTotalItemCount ){
					moreEvent.onClick(null);
				}				
	  		}
        }
	  	@Override
	  	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	  		// The position to restore after a reload is one past the first visible row. At the top
	  		// it is -1, meaning no restore.
	  		if(firstVisibleItem>0){
				resumePosition = firstVisibleItem+1;					
			}else{
				resumePosition=-1;
			}
			DebugLog.log("resumePosition: "+resumePosition+", firstVisibleItem: "+firstVisibleItem);
	  		currentFirstVisibleItem = firstVisibleItem;
	  		currentVisibleItemCount = visibleItemCount;
	  		currentTotalItemCount = totalItemCount;
	  	}
	};
	  
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Only below the share root (currentPath longer than one character). Switches pick
			// mode, then toggles the pressed row. Returning true stops a click from following.
			if(currentPath!=null && currentPath.length()>1){
				pickModeEvent.onClick(null);
				onUpdateItemCheckedStatusEvent.onItemClick(parent, view, position, id);
			}
			return true;
		}
	};
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// Inflate a menu resource providing context menu items
	        MenuInflater inflater = mode.getMenuInflater();
	        inflater.inflate(R.menu.cab_nas_file_list_actions, menu);
	        return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int[] itemIds = {R.id.action_select_all, R.id.action_delete,
					R.id.action_copy, R.id.action_move, R.id.action_download,
					R.id.action_compress};

			for (int i = 0; i < itemIds.length; i++) {
				// Menu items are read by position. The first six entries of
				// cab_nas_file_list_actions must be in the same order as itemIds. Select All stays
				// visible; the others show only while at least one item is selected.
				// action_sharelink is not in this list, so it keeps its inflated visibility.
				MenuItem menuItem = menu.getItem(i);
				if (itemIds[i] != R.id.action_select_all) {
					menuItem.setVisible(mSelectCount > 0);
				}
			}

			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();

			// Each action passes a view from the root layout to multiEvent, which reads the action
			// code from that view's Integer tag.
			switch (id) {
			case R.id.action_select_all:
				multi_allEvent.onClick(null);
				break;
			case R.id.action_download:
				multiEvent.onClick(mRootView.findViewById(R.id.multiDownload));
				break;
			case R.id.action_compress:
				multiEvent.onClick(mRootView.findViewById(R.id.imageView_Compress));
				break;
			case R.id.action_copy:
				multiEvent.onClick(mRootView.findViewById(R.id.multiCopy));
				break;
			case R.id.action_move:
				multiEvent.onClick(mRootView.findViewById(R.id.multiMove));
				break;
			case R.id.action_delete:
				multiEvent.onClick(mRootView.findViewById(R.id.multiDel));
				break;
			case R.id.action_sharelink:
				multiEvent.onClick(mRootView.findViewById(R.id.imageView_ShareLink));
				break;
			default:
				return false;
			}

			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Only the current action mode clears the selection. Both views and both adapters are
			// cleared up to the list adapter's count, so the two adapters must hold the same
			// items. Leaving multi pick through pickModeEvent also restarts thumbnail loading.
			if(mActionMode == mode){
				int totalCount;

				if(mFileListAdapter == null) {
					totalCount = 0;
				}else {
					totalCount = mFileListAdapter.getCount();
				}

				for(int i = 0; i < totalCount; i++){
					mListView.setItemChecked(i, false);
					mGridView.setItemChecked(i, false);
					mFileListAdapter.isSelected.put(i, false);
					mFileGridAdapter.isSelected.put(i, false);
				}

				if(currentPickMode == PickMode.MODE_MULTI_PICK){
					pickModeEvent.onClick(null);
				}

				mActionMode = null;
			}
		}
	};

	    /**
	     * Runs on the looper of the thread that created the fragment. Clearing
	     * multiDownloadInitialThread lets the next batch start.
	     */
	    private Handler mMultiDownloadInitializeFinishHandler = new Handler(){
	        @Override
	        public void handleMessage(Message msg) {
	            try{
	                multiDownloadInitialThread = null;
	                CommonResource.dismissLoadingProgressDialog();
	                Intent intentDownloadCenter = new Intent(mActivity,DownloadCenter.class);  
	                startActivity(intentDownloadCenter);
	            }catch(Exception e){
	            	DebugLog.log(e);
	            }
	            resetToSinglePickMode();
	        }
	    };
	    
	    /**
	     * Non-null while a multi-download setup thread runs. Because it is static, it blocks a
	     * second batch from any instance of this fragment.
	     */
	    private static Thread multiDownloadInitialThread = null;
	//============================================================================================================		
	//			QFile multiEvent
	//============================================================================================================				
	
	private View.OnClickListener multiEvent = new View.OnClickListener(){
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(final View v) {
			if (!NetworkCheck.networkIsAvailable(getActivity())) {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			} else {
				MultiSelectAdapter adapter;
				if(mListViewType==true)
					adapter = mFileListAdapter;
				else
					adapter = mFileGridAdapter;
				if(adapter==null){
					//do nothing
				}else{
					final Map<Integer,Boolean> checkList = adapter.isSelected;
					final ArrayList<String> name = new ArrayList<String>();
					final ArrayList<String> paths = new ArrayList<String>();
					final ArrayList<FileItem> items = new ArrayList<FileItem>();
			        final Map<Integer,Boolean> tempSelectList = checkList;
			        // This is the adapter's own selection map, not a copy. The download thread
			        // sees any selection change made after this tap.
			        mMultiSelectList = tempSelectList;
			        // The view tag must be an Integer action code: 0 delete, 1 copy, 2 move, 3
			        // download, 4 refresh the upper menu, 5 compress, 6 share link.
			        final int action = (Integer) v.getTag();
			        if(action == 4){
			        	updateUpperMenuStatus();	//---update top menu when select command is clicked
			        }else{
			            
			            final boolean isMultiDownload = (Integer)v.getTag() == 3;
						DebugLog.log("isMultiDownload: "+isMultiDownload);
						
						// Selected items are gathered off the UI thread. The progress dialog is
						// shown and dismissed through runOnUiThread.
						Thread showProgressDialogFileThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CommonResource.showLoadingProgressDialog(mActivity, false, false);
									}
								});
								long totalSelectedFileSize = 0;
								String tempOriginalCompressFilename = "";
								// Map keys are taken as list positions 0 to size-1. An exception
								// on one item is logged and skips the rest of that item's steps.
								// An item whose size is not a number is already in name, items and
								// paths when Long.valueOf throws.
								for( int i=0; i < tempSelectList.size(); i++) {
		                            String tempString = "";
		                            try
		                            {
										if(tempSelectList.get(i)){
		                                    name.add(mFileList.get(i).getName());
		                                    items.add(mFileList.get(i));
							    			// The first selected name becomes the base name of the
							    			// zip file.
							    			if( tempOriginalCompressFilename.equals("") ) {
							    				tempOriginalCompressFilename = mFileList.get(i).getName();
							    			}
		                                    
		                                    // Search results carry their own folder; every other
		                                    // item is in the current folder. paths stays
		                                    // index-aligned with name.
		                                    if( mFileList.get(i).getSearchPath() == null ) {
	                                            paths.add(CommonResource.getCurrentFolderPath());
	                                        } else {
	                                            paths.add( mFileList.get(i).getSearchPath() );
	                                        }
		                                    DebugLog.log("i: "+i+", mFileList.get(i).getSize(): "+mFileList.get(i).getSize());
		                                    // The free-space check uses the running total. Three
		                                    // 400 MB files are checked at 400, 800 and 1200 MB.
		                                    totalSelectedFileSize += Long.valueOf(mFileList.get(i).getSize());
		                                    DebugLog.log("totalSelectedFileSize: "+totalSelectedFileSize);
		                                    // For downloads, a failed free-space or per-file size
		                                    // check aborts the whole action after the dialog is
		                                    // dismissed. Nothing is downloaded and no action
		                                    // dialog opens.
		                                    if(isMultiDownload&&!CommonResource.hasAvailableSize(mActivity, tempString, totalSelectedFileSize)||
		                                            (isMultiDownload && CommonResource.isFileSizeOverLimitation(mActivity, mFileList.get(i))))
		                                    {
								    			mActivity.runOnUiThread(new Runnable() {
													
													@Override
													public void run() {
														CommonResource.dismissLoadingProgressDialog();
													}
												});
		                                        return;
		                                    }
		                                }

		                            } catch (Exception e) {
		                            	DebugLog.log(e);
		                            }
		                        }
								final String originaCompressFilename = tempOriginalCompressFilename;
								mActivity.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										CommonResource.dismissLoadingProgressDialog();
										final Server SelServer = ((NasFileListHD)mActivity).getServer();
		                                // If nothing is selected, the only effect is closing the
		                                // progress dialog.
		                                if(name.size()>0){
		                                    switch(action){
		                                    case 0://delete
		                                        final AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
		                                        deldialog.setTitle(R.string.delete);
		                                        deldialog.setMessage(R.string.areYouSure);
		                                        deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		                                            @Override
		                                            public void onClick(DialogInterface dialog, int which) {
		                                            }
		                                        });

		                                        deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		                                            @Override
		                                            public void onClick(DialogInterface dialog, int which) {
		                                                try {
		                                                    refreshFlag =true;
		                                        			Bundle bundle = new Bundle();
		                                        			bundle.putStringArrayList("multiDeletePaths", paths);
		                                        			bundle.putStringArrayList("multiDeleteNames", name);
		                                        			BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
		                                        			newBackgroundTask.execute("doMultipleDeletion");
		                                        			resetToSinglePickMode();
		                                                } catch (Exception e) {
		                                                	DebugLog.log(e);
		                                                }
		                                            }
		                                        });
		                                        deldialog.show();
		                                        break;
		                                    case 1://copy
		                                    {
		                                        Intent intent = new Intent();
		                                        intent.setClass(mActivity,UploadFolderSelector.class);
		                                        intent.putExtra("server", SelServer);
		                                        // Function 5 asks the folder selector for a copy and
		                                        // 4 for a move. filename and filepath are passed as
		                                        // parallel lists.
		                                        intent.putExtra("function", 5).putExtra("filename", name)
		                                            .putExtra("filepath", paths);
		                                        startActivity(intent);
		                                    }
		                                    break;
		                                    case 2://move
		                                    {
		                                        Intent intent = new Intent();
		                                        intent.setClass(mActivity, UploadFolderSelector.class);
		                                        intent.putExtra("server", SelServer);
		                                        intent.putExtra("function", 4).putExtra("filename", name)
		                                            .putExtra("filepath", paths);
		                                        startActivity(intent);
		                                    }
		                                    break;
		                                    case 3://download
		                                        // The download starts only if the download folder is
		                                        // available and no setup thread from an earlier
		                                        // batch is running. Otherwise the tap is ignored.
		                                        if(CommonResource.checkDownloadFolderAvailable(mActivity) && multiDownloadInitialThread == null){
		                                            CommonResource.showLoadingProgressDialog(mActivity, false, false);
		                                            multiDownloadInitialThread = new Thread(new Runnable() {
		                                                @Override
		                                                public void run() {
		                                                    try{
		                                                        String path = "";		                                                            
		                                                        File cacheFolder = mActivity.getCacheDir();
		        		                                        ArrayList<FileItem> fileItemList = mFileList;
		                                                        // This loop reads the live selection map and
		                                                        // mFileList when it runs, not the name and paths
		                                                        // lists collected above.
		                                                        for(int i=0;i<mMultiSelectList.size();++i) {    
		                                                            try
		                                                            {
			                                                        if(mMultiSelectList.get(i)){
			                                                                path = CommonResource.getCurrentFolderPath();
			                                                                // A new FileItem is built from the list entry. Its
			                                                                // destination is the download path plus the server
			                                                                // name plus "/".
			                                                                FileItem fileItem = new FileItem(fileItemList.get(i));
			                            			    	    			fileItem.setDownloadDestPath(SystemConfig.getDownloadPath(mActivity)+session.getServerName()+"/");
			                                                                if( fileItem.getSearchPath() != null && fileItem.getSearchPath().length() >0 ) {
			                                                                    path = fileItem.getSearchPath();
			                                                                }
			                                                                mDownloadService.addDownloadItem(SelServer, fileItem, path, true);
			                                                                // When this item is the only one in the download
			                                                                // list, its folder is stored in
			                                                                // downloadServiceFolderModePath.
			                                                                if(mDownloadService.getDownloadList().size()==1){
			                                                                    if( fileItemList.get(i).getSearchPath() == null ) {
			                                                                        downloadServiceFolderModePath = CommonResource.getCurrentFolderPath();
			        			                            	    			} else {
			                                                                        downloadServiceFolderModePath = fileItemList.get(i).getSearchPath();
			        			                            	    			}
			                                                                }
			            			    	    					for ( File f : cacheFolder.listFiles() ) {
			            			    	    						if ( f.getName().contains( fileItemList.get(i).getName().toString().replace("/","-") ) )
			            			    	    							f.delete();
			            			    	    					}
			                                                                
		                                                            } } catch (Exception e) {
		                                                            	DebugLog.log(e);
		                                                            }
		                                                        }
		                                                        // Sent once after the loop, even when single items
		                                                        // failed.
		                                                        mMultiDownloadInitializeFinishHandler.sendEmptyMessage(0);
		                                                    }catch(Exception e){
		                                                    	DebugLog.log(e);
		                                                    }
		                                                }
		                                            });
		                                            multiDownloadInitialThread.start();
		                                            
		                                        }
		                                        break;
		                                        
		                                    case 5:
		                                    	{
		                                            if ( name != null && name.size() > 0 ) {
		                                    			String zipFilename = originaCompressFilename;
		                                    			
		                                    			// The extension is cut at the last dot, so
		                                    			// "report.v2.pdf" gives "report.v2". A name without
		                                    			// a dot is used unchanged.
		                                    			if ( originaCompressFilename.contains(".") )
		                                    				zipFilename = originaCompressFilename.substring(0, originaCompressFilename.lastIndexOf(".") );
		                                            	Intent intentZipSettings = new Intent();
		                                            	intentZipSettings.setClass(mActivity, ZipSettingsActivity.class);
		                                            	Bundle bundleZipSettings = new Bundle();
		                                                // zip_file_path is path
		                                                bundleZipSettings.putString("zip_file_path", CommonResource.getCurrentFolderPath());
		                                                
		                                                
		                                                bundleZipSettings.putString("zip_file_name", zipFilename);
		                                                bundleZipSettings.putStringArrayList("zip_content_item_list", name);
		                                                intentZipSettings.putExtras(bundleZipSettings);
		                                                intentZipSettings.putExtra("server", SelServer);
		                                                startActivity(intentZipSettings);
		                                            }
		                                    	}
		                                        break;
		                                        
		                                    case 6: // Sharelink
		                                        Intent intent = ShareLinkSettingEx.createIntent(mActivity, SelServer, CommonResource.getCurrentFolderPath(), items);
		                                        startActivity(intent);
		                                        break;
		                                    }
		                                    // Copy, move, compress and share link leave multi pick
		                                    // at once. Delete leaves it after confirmation, and
		                                    // download when its setup thread finishes.
		                                    switch(action){
		                                    case 1:
		                                    case 2:
		                                    case 5:
		                                    case 6:
		                                        resetToSinglePickMode();
		                                    }
		                                }
								    }
								});
							}
						});
						
						showProgressDialogFileThread.start();
		            }
				}
			}
		}
    };
  //============================================================================================================		
	//			Download Contact
  //============================================================================================================	
    
    private final int ACTIVITY_RESULT_VCARD = 200;
    private File contactsImportFile = null;
    
	Handler.Callback callback = new Handler.Callback() {
		
		// Runs when the contacts download finishes. The bundle holds "result", then "filePath" on
		// success or "code" and "message" on failure. Returning false lets the Handler's own
		// handleMessage run as well.
		@Override
		public boolean handleMessage(Message mesg) {
			if (mesg != null) {
				Bundle bundle = mesg.getData();
				AlertDialog.Builder alertBuilder;
				boolean success = bundle.getBoolean("result");
				if (success) {
					String filePath = bundle.getString("filePath");
					if (contactsImportFile != null)
						contactsImportFile = null;
					
					contactsImportFile = new File(filePath);
					
					// An empty file means there is nothing to import. It is deleted and the user
					// is told.
					if ((long) contactsImportFile.length() == 0) {
						contactsImportFile.delete();
						alertBuilder = new AlertDialog.Builder(getActivity());
						alertBuilder.setMessage(R.string.no_need_to_import_contact);
						alertBuilder.setPositiveButton(R.string.ok, null);
						alertBuilder.setCancelable(false);
						alertBuilder.show();
					} else {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.parse("file://" + filePath), "text/x-vcard");
						startActivityForResult(intent, ACTIVITY_RESULT_VCARD);
					}
				} else {
					alertBuilder = new AlertDialog.Builder(getActivity());
					alertBuilder.setMessage("Error code " + bundle.getInt("code") + "\n" + bundle.getString("message"));
					alertBuilder.setPositiveButton(R.string.ok, null);
					alertBuilder.setCancelable(false);
					alertBuilder.show();
				}
			}
			
			return false;
		}
	};	

								
	//===single event
    boolean downloadFlag = false;
    /**
     * Written by the open thread and read by dismissDialog on the main thread.
     */
    File downloadFile = null;
    /**
     * Runs on the main thread after openThread has stored the downloaded file in downloadFile.
     */
    private Handler dismissDialog = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            downloadFlag = false;
            ListController.isloading = false;
            if (SystemConfig.ACTION_GET_CONTENT == 1) {
                Intent intent = new Intent();
                Bundle bl = new Bundle();
                intent.putExtras(bl);
                DebugLog.log("content://com.qnaphd.qfile"+downloadFile);
                DebugLog.log(Uri.parse("content://com.qnaphd.qfile"+downloadFile).toString());
                intent.setData(Uri.parse("content://com.qnaphd.qfile"+downloadFile));
                mActivity.setResult(Activity.RESULT_OK, intent);
                if (openThread != null)
                    openThread.interrupt();
                progress.setProgress(100);
                dialog.dismiss();
                mActivity.finish();
                return;
            }
            Intent intent = new Intent(
                    Intent.ACTION_VIEW
                    );
            Uri data = FileUtils.getUri(downloadFile);
            String type = mMimeTypes.getMimeType(downloadFile.getName());
            intent.setDataAndType(data, type);
            FileDetail.setFileItem(currentFile);
            try {
            	// The file is monitored before the viewer starts. If no app can open it,
            	// monitoring is undone and the user is told.
            	monitorFile(CommonResource.getCurrentFolderPath(), downloadFile.getAbsolutePath());
            	startActivity(intent);
            } catch (ActivityNotFoundException e) {
            	unmonitorFile();
                Toast.makeText(mActivity, R.string.application_not_available, Toast.LENGTH_SHORT).show();
            }
            if (openThread != null)
                openThread.interrupt();
            progress.setProgress(100);
            dialog.dismiss();
        }
    };
    
    public Handler noNetworkHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    public Handler serverRequestFailedHandler = new Handler(){		
		@Override
		public void handleMessage(Message msg) {
            // msg.obj must be an Exception or null. Nothing is shown for null or for an exception
            // without a message. An optional "response" string from the data bundle is appended.
            Exception e = (Exception)msg.obj;
            if( e != null && e.getMessage() != null ) {
                String message = getString(R.string.error_generic)+e.getMessage();
                Bundle bundle = msg.getData();
                if( bundle != null ) {
                    String response = bundle.getString("response");
                    if( response != null ) {
                        message += " response: "+ response;
                    }
                }
                
                ConfigDebugToast.show(mActivity, message, Toast.LENGTH_LONG);
                DebugLog.log(message);
            }
        }
    };
    
    public Handler pathExistsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.str_file_exists), Toast.LENGTH_LONG).show();
        }
    };
    

    public Handler mQuotaLimitExceededHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast.makeText(mActivity, getString(R.string.quota_limit_exceeded), Toast.LENGTH_LONG).show();
        }
    };
    

    private Handler progressHandler = new Handler();
    private Runnable update_progress = new Runnable(){
        @Override
        public void run() {
            updateProgress();
        }
    };
    AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder mHolder = (ViewHolder) view.getTag();
            mHolder.cBox.toggle();                
            MultiSelectAdapter adapter;
            int size = 0;
            if(mListViewType==true)
                adapter = mFileListAdapter;
            else
                adapter = mFileGridAdapter;
            // The final checkbox state is the inverse of the stored selection, which overrides the
            // toggle above. The map, both views and the count all follow that state.
            mHolder.cBox.setChecked(!adapter.isSelected.get(position));
            if(adapter==null){
                //do nothing
            }else{
                int count = adapter.getCount();
                adapter.isSelected.put(position, mHolder.cBox.isChecked());
                // The count is recomputed over all positions, so it stays correct after
                // select-all.
                for ( int i = 0; i < count; i++){
                    if (adapter.isSelected.get(i))
                        size++;
                }
                ((TextView)mRootView.findViewById(R.id.selectCount)).setText(size + "");
                mListView.setItemChecked(position, mHolder.cBox.isChecked());
                mGridView.setItemChecked(position, mHolder.cBox.isChecked());
                selectCountChanged(size);
            }
        }
	};
    AdapterView.OnItemClickListener singleEvent = new AdapterView.OnItemClickListener(){
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
            ShowHideUpperMene(View.GONE);	//--- hide upper menu
			final View customDialog;

			LayoutInflater factory = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			customDialog = factory.inflate(R.layout.hd_reading_progressbar, null);
			// The progress dialog is built on every tap, including folder taps that never show it.
			dialog = new Dialog(mActivity);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setContentView(customDialog);
			fileIcon = (ImageView)dialog.findViewById(R.id.read_file_icon);
			fileName = (TextView)dialog.findViewById(R.id.read_file_name);
			progress = (ProgressBar)dialog.findViewById(R.id.read_file_progress);
			cancelBtn = (Button)dialog.findViewById(R.id.read_btn_cancel);
			progress.setMax(100);
            cancelBtn.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					downloadFlag = false;
					ListController.isloading = false;
                    // The temporary copy is in external storage under QfileHD/tmp/ with the file's
                    // name. Cancelling interrupts the open thread and deletes that copy.
                    File tempDestFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/QfileHD/tmp/"+currentFile.getName());
					if (openThread != null) openThread.interrupt();
					openThread = null;
                    tempDestFile.delete();
                    dialog.dismiss();
				}
            });
            // Header rows shift adapter positions, so the file index is the tapped index minus the
            // header count. Rows past the end of the list do nothing.
            int headerViewCount = mListView.getHeaderViewsCount();
            int fileIndex = index-headerViewCount;
		  	if(mFileList!=null && fileIndex<mFileList.size()){
		  		DebugLog.log("index: "+index);
		        FileItem fileItem = (FileItem)mFileList.get(fileIndex);
		        DebugLog.log("fileItem.getName(): "+fileItem.getName());
		        if(fileItem!=null){
		            if (fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)){
		            	QsyncFolderClickEvent.onClick(view);
		            }else{
		                currentFile = fileItem;
		                openThread = new Thread(new Runnable() {
		                    @Override
		                    public void run() {
		                        // downloadFlag must already be true when this thread runs.
		                        // Otherwise it only resets the loading flag and closes the dialog.
		                        if (downloadFlag){
		                            updateProgress();
		                            
		                            // Blocks until the download ends. A null result closes the
		                            // dialog without opening anything.
		                            downloadFile = ListController.downloadFilefromServer(session, currentFile);
		                            if(downloadFile!=null){
		                                dismissDialog.sendEmptyMessage(0);
		                            }else{
		                                ListController.isloading = false;
		                                if (openThread != null)
		                                    openThread.interrupt();
		                                dialog.dismiss();
		                            }
		                        }else{
		                            ListController.isloading = false;
		                            if (openThread != null)
		                                openThread.interrupt();
		                            dialog.dismiss();
		                        }
		                    }
		                });


		                // In pick mode (ACTION_GET_CONTENT == 1), only audio, photo, video and
		                // document files are picked. They must fit in free space and be under the
		                // size limit.
		                if (SystemConfig.ACTION_GET_CONTENT == 1 && (fileItem.getType().equals(CommonResource.AUDIO_TYPE) 
		        				|| fileItem.getType().equals(CommonResource.PHOTO_TYPE)
		        				|| fileItem.getType().equals(CommonResource.VIDEO_TYPE)
		        				|| fileItem.getType().equals(CommonResource.DOCUMENT_TYPE))){
		        		  if (!NetworkCheck.networkIsAvailable(getActivity())) {
		          			Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		          		  }else{
				        	if(CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && 
				        			!CommonResource.isFileSizeOverLimitation(mActivity, currentFile)){
		                    	startOpenThread();
		                    }
		          		  }
		                }else if (fileItem.getType().equals(CommonResource.FOLDER_TYPE)||
		                		  fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)){
		                	// A search result resets the path to the item's own folder. A search
		                	// path of "/Public/docs" gives "/Public" and "/docs" before the folder
		                	// name is appended. Empty segments from leading or doubled slashes are
		                	// skipped.
		                	if(fileItem.getSearchPath()!=null && fileItem.getSearchPath().length()>0){
								DebugLog.log("fileItem.getSearchPath(): "+fileItem.getSearchPath());
                                mLinkedCurrentFolderPath.clear();
								String[] paths = fileItem.getSearchPath().split("/");
                                for(int i = 0; i<paths.length; i++) {
                                	if (paths[i].length() > 0) 
                                		mLinkedCurrentFolderPath.add("/"+paths[i]);
                                }
	            			}
                            
			            	mLinkedCurrentFolderPath.add("/" + fileItem.getName());
			                CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
			                showStart = 0;
			                showCount = 500;
			                resumePosition = -1;
			                if (mBackgroundTask != null) {
			                    mBackgroundTask.cancel(true);
			                    mBackgroundTask = null;
			                }
			                new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
		        		}else if(fileItem.getType().equals(CommonResource.AUDIO_TYPE)
		        				&& (Build.VERSION.SDK_INT > 10 || !session.getSSL().equals("https://"))){			            	   
		            	   // Reached only on SDK above 10 or when the session is not https. On
		            	   // older devices over https, audio falls through to the final branch and
		            	   // is downloaded before opening.
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		             			Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		             	   }else{
				
		                        FileDetail.setFileItem(fileItem);
	
		                		if(CommonResource.checkFileSupportStreaming(fileItem)){
		                			// If the user connected casting manually and the cast
		                			// application is not yet connected, playback waits in a
		                			// dialog. Otherwise the player starts at once.
		                			if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
		                        		gotoAudioPlayer();
		                        	} else {
		                            	currentFile = fileItem;
		                        		showWaitCastProcessDlg(CommonResource.AUDIO_TYPE);
		                        	}
			                    }else{
			                    	streamingAudioWithOtherApps();
			                    }
		            	   }
		        		} else if(fileItem.getType().equals(CommonResource.PHOTO_TYPE)) {
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   }else{
	                                PhotoPlayer.setPhotoList(ListController.getPhotoList(mFileList), fileItem);
	                                FileDetail.setFileItem(fileItem);
	                                
	                                if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
	                            		gotoPhotoPlayer();
	                            	} else {
	                            		showWaitCastProcessDlg(CommonResource.PHOTO_TYPE);
	                            	}		                            	
		            	   }
		        		} else if( fileItem.getType().equals(CommonResource.VIDEO_TYPE)) {
		            	   if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   }else{
		                                // Below firmware 3.8.0, video is offered as
		                                // download-and-open instead of streaming.
		                                if (!ErrorCode.validNASFWversion("3.8.0", session.getFirmwareVersion())) {
		                                    showConfirmDownloadAndOpenDialog();
		                                 } else {

		                                    String videoPath = fileItem.getPath();
		                                    // The viewer endpoint is requested by swapping the
		                                    // func parameter of the download URL.
		                                    videoPath = videoPath.replace("func=download", "func=get_viewer");
		                                    fileItem.setHttpPath(videoPath);

		                                    DebugLog.log("videoPath: "+videoPath);
		                                    VLCPlayerActivity.setVideoFile(fileItem, session);
		                                    
		                                    FileDetail.setFileItem(fileItem);
		                                    
		                                    // Any running audio playback stops before video
		                                    // starts.
		                                    if (CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
		                                        CommonResource.stopCurrentAudioPlay();
		                                    }
		                                    
		                                    if ( CommonResource.checkFileSupportStreaming(fileItem) ) {
		                                        try {
		                                            Intent intent = new Intent();
		                                            
		                                            boolean webDavTurnOn = false;
		                                            if (webDavTurnOn) {
			                                            if ( session != null ) {                                
			                                                // Parse /path of webDav://host/path
			                                                String[] tempPaths = fileItem.getWebDavPath().split("://");
			                                                String webDavLink = "";
	
			                                                try {
			                                                    webDavLink = tempPaths[0]+"://"+URLEncoder.encode(session.getUsername(),"UTF-8")+":"
			                                                        +URLEncoder.encode(session.getPassword(),"UTF-8")+"@"+tempPaths[1];
			                                                } catch ( UnsupportedEncodingException e ) {
			                                                	DebugLog.log(e);
			                                                }
			
			                                                
			                                                Uri fileUri = Uri.parse(webDavLink);
			                                                
			                                                String hidePasswordWebdavPath = tempPaths[0]+"://"+session.getUsername()+":"
			                                                        +"*****"+"@"+tempPaths[1];
			                                                
			                                                ConfigDebugToast.show(mActivity, "WebDav Link: "+hidePasswordWebdavPath, Toast.LENGTH_LONG);
			                                                DebugLog.log("WebDav Link: "+ hidePasswordWebdavPath);
			                                            }
			                                            else {
			                                            	Uri fileUri = Uri.parse( fileItem.getWebDavPath() );
			                                            	
			                                                ConfigDebugToast.show(mActivity, "WebDav Link: "+fileItem.getWebDavPath(), Toast.LENGTH_LONG);
			                                                DebugLog.log("fileItem.getWebDavPath(): "+ fileItem.getWebDavPath());
			                                            }
		                                            } else {
		                                            	// The stream URL is the transcoding path for the
		                                            	// configured quality rule. It is stored on
		                                            	// currentFile, which here is the tapped item and is
		                                            	// what the streaming call receives.
		                                            	String tempPath = CommonResource.getTranscodingFilePath(fileItem, SystemConfig.VIDEO_QUALITY_RULE);
		                                            	Uri fileUri = Uri.parse(tempPath);
		                                            	currentFile.setHttpPath(tempPath);
		                                            }
		                                            
	                                     			if( !mConnectCastManually || mCastManager.isApplicationConnected() ) {
		                                     				CommonResource.startOnlineVideoStreamingProcess(mActivity, session, currentFile);  
	                                            	} else {
		                                            	currentFile = fileItem;
	                                            		showWaitCastProcessDlg(CommonResource.VIDEO_TYPE);
	                                            	}
		                                        } catch ( Exception e ) {
		                                        	DebugLog.log(e);
		                                            
		                                            // The missing-player case is recognised only by the
		                                            // exception message text.
		                                            if ( e.getMessage() != null && e.getMessage().contains("No Activity found to handle Intent") ) {
		                                                Toast.makeText(mActivity, getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
		                                                
		                                            }
		                                            
		                                            DebugLog.logE("error: "+e.getMessage());
		                                        }
		                                    } else {
		                                        startOpenThread();
		                                    }
		                                }
		            	   }		                                
		        		} else if (fileItem.getType().equals(CommonResource.DOCUMENT_TYPE)) {
		            		if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            		}else{
		                        startOpenThread();
		            		}
		        		} else if ( fileItem.getExtention().equalsIgnoreCase("vcf") && session.isToGoBox() ) {
		        			ContactsBackgroundTask task = new ContactsBackgroundTask(getActivity(), session.getServer(), callback);
		        			task.startDownloadContacts(fileItem);
		                } else {
		            	   	// Any other type is downloaded before opening, and only if it fits in
		            	   	// free space and is under the size limit.
		            	   	if (!NetworkCheck.networkIsAvailable(getActivity())) {
		            		   Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
		            	   	} else {
			        			// check available size
			        			if (CommonResource.hasAvailableSize(mActivity, currentFile.getName(), Long.valueOf(currentFile.getSize())) && 
			                			!CommonResource.isFileSizeOverLimitation(mActivity, currentFile)) {
	                                startOpenThread();
	                            }
		            	   	}
		                }
		            }
		        }
			  }
		  }
	};

    private final int REQUEST_STREAMING_VIDEO_PLAYER = 0;
    private final int REQUEST_STREAMING_EXTERNAL_PLAYER = 1;
    private final int REQUEST_DOWNLOAD_FILE_VIDEO_PLAYER = 2;
    private final int REQUEST_VIDEO_TRANSCODE_SETTINGS = 3;
}
