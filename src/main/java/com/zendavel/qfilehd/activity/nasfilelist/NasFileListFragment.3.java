package com.zendavel.qfilehd.activity.nasfilelist;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.ActionMode;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.controller.ServerController;
import java.util.ArrayList;
import java.util.LinkedList;

import org.talraren.filemanager.FileManagerActivity;

/**
 * Lists the files of a NAS folder in list and grid form, with single and multi pick, context and
 * option menus, and back-key navigation up the folder stack.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener{

    public BackgroundOperationTask mBackgroundTask;
    /**
     * These paging and position fields are static, so all instances of this fragment share them.
     * resumePosition is -1 when there is no position to return to.
     */
    public static int resumePosition=-1;
    private Session session=null;
    public static int totalItem=0;
    public static int showStart=0;
    /**
     * Page size for folder listings; keyDownEvent restores it to 500 when moving to a parent
     * folder.
     */
    public static int showCount=500;
    public static int cacheCount=0;
    private boolean FilterList;
    
    private enum PickMode
    {
    	MODE_SINGLE_PICK,
    	MODE_MULTI_PICK
    }
    private View.OnCreateContextMenuListener onCreateContextMenuListener;    
    private View.OnClickListener enterRefreshEvent;
    private View.OnClickListener advancedSearchCancelEvent;
    private View.OnClickListener moreEvent;
    
    private View.OnClickListener enterAddFolderEvent;
    private View.OnClickListener enterUploadEvent;

    private View.OnClickListener enterAirPlayEvent;
    private View.OnClickListener enterDLNAEvent;

    private View.OnClickListener pickModeEvent;
    private View.OnClickListener multiEvent;
    private TextView numberofFiles=null;
    private LinearLayout listViewLayout=null;
    private RelativeLayout noticeTextViewLayout=null;
    private ActionMode mActionMode;
    private View mRootView;
    

    private AdapterView.OnItemLongClickListener onItemLongClickListener;
    
    
    /**
     * Folders from the root down to the current one; an empty list means the root.
     */
    private LinkedList<String> mLinkedCurrentFolderPath= new LinkedList<String>();// file path monitor
    
    private String currentPath;

    private PickMode currentPickMode;

 
    /**
     * Confirming saves the current server through ServerController; any failure is only logged.
     * Cancel just closes the dialog.
     */
    private void showConfirmAddServerDialog() {

        AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
        deldialog.setTitle(R.string.appName);
        deldialog.setMessage(R.string.str_confirm_add_nas);
        deldialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        try {
                            ServerController serverController = new ServerController(
                                    mActivity);
                            Server SelServer = ((NasFileListHD) mActivity)
                                    .getServer();
                            serverController.newServerById(SelServer.getID(),
                                    SelServer);
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        deldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                    }
                });
        deldialog.show();
    }

    /**
     * The download-and-open thread starts only after the user confirms; failures to start it are
     * only logged.
     */
    private void showConfirmDownloadAndOpenDialog() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(
                mActivity);
        dialog.setTitle(R.string.appName);
        dialog.setMessage(R.string.str_confirm_video_download);
        dialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                        try {
                            startOpenThread();
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog,
                            final int which) {
                    }
                });
        dialog.show();
    }



    private void setEnable() {
        try {
            // Inside a folder, add folder and upload are tagged 1 and search is shown. At the root
            // they are tagged 0, search is hidden and the filter is turned off.
            if (mLinkedCurrentFolderPath.size() > 0) {
                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_add_folder_effect));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_upload_effect));

                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setTag(Integer.valueOf(1));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setTag(Integer.valueOf(1));
                mRootView.findViewById(R.id.searchButton).setVisibility(
                        View.VISIBLE);
            } else {
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setImageDrawable(getResources().getDrawable(
                                R.drawable.btn_upload_effect));

                ((ImageView) mRootView.findViewById(R.id.addFolderButton))
                        .setTag(Integer.valueOf(0));
                ((ImageView) mRootView.findViewById(R.id.uploadButton))
                        .setTag(Integer.valueOf(0));
                mRootView.findViewById(R.id.searchButton).setVisibility(
                        View.INVISIBLE);
                setFilterLayoutEnable(false);
            }
            ((EditText) mRootView.findViewById(R.id.filter_edit))
                    .setCursorVisible(true);
            checkFunctionEnable();
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }


    private void setMultiButton() {
    	ImageView multiDel = (ImageView) mRootView.findViewById(R.id.multiDel);
    	ImageView multiCopy = (ImageView) mRootView.findViewById(R.id.multiCopy);
    	ImageView multiMove = (ImageView) mRootView.findViewById(R.id.multiMove);
    	ImageView multiDownload = (ImageView) mRootView
            .findViewById(R.id.multiDownload);
        ImageView multiMore = (ImageView) mRootView
            .findViewById(R.id.imageView_EditMoreButton);
        ImageView multiCompress = (ImageView) mRootView
            .findViewById(R.id.imageView_Compress);
        ImageView multiShareLink = (ImageView) mRootView
            .findViewById(R.id.imageView_ShareLink);

        // These tags tell multiEvent which multi-select action was tapped, so each value has to
        // stay matched to its button.
        multiDel.setTag(Integer.valueOf(0));
        multiCopy.setTag(Integer.valueOf(2));
        multiMove.setTag(Integer.valueOf(1));
        multiDownload.setTag(Integer.valueOf(3));
        multiMore.setTag(Integer.valueOf(4));
        multiCompress.setTag(Integer.valueOf(5));
        multiShareLink.setTag(Integer.valueOf(6));
        multiDel.setOnClickListener(multiEvent);
        multiCopy.setOnClickListener(multiEvent);
        multiMove.setOnClickListener(multiEvent);
        multiDownload.setOnClickListener(multiEvent);
        multiMore.setOnClickListener(multiEvent);
        multiCompress.setOnClickListener(multiEvent);
        multiShareLink.setOnClickListener(multiEvent);
        
        // Without a session the buttons keep their current visibility.
        if(session!=null)
        {
        	// A ToGoBox session never shows compress or share link; a non-admin there also loses
        	// move, delete and more.
        	if(session.isToGoBox())
        	{
        		multiCompress.setVisibility(View.GONE);
        		multiShareLink.setVisibility(View.GONE);
        		if(!session.isAdmin())
        		{
        			multiMove.setVisibility(View.GONE);
            		multiDel.setVisibility(View.GONE);
            		multiMore.setVisibility(View.GONE);
        		}
        	}
        	else
        	{
        		// A filtered list hides compress and share link whatever the firmware.
        		if(FilterList)
            	{
        			multiCompress.setVisibility(View.GONE);
            		multiShareLink.setVisibility(View.GONE);
            	}
        		else{
        			// Compress needs firmware 4.0.0 or later, share link 4.1.0 or later.
        			if (ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion())) {
        				multiCompress.setVisibility(View.VISIBLE);
        			} else {
        				multiCompress.setVisibility(View.GONE);
        			}
        			if (ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion())) {
        				multiShareLink.setVisibility(View.VISIBLE);
        			} else {
        				multiShareLink.setVisibility(View.GONE);
        			}
        		}
        	}
        	
        }

    }

    
    private void initListView()
    {
    	DebugLog.log("show listview");
    	// The layouts are looked up in initNoFileNoticeView; before that runs they are null and
    	// this does nothing.
    	if(listViewLayout!=null)
    		listViewLayout.setVisibility(View.VISIBLE);
	    if(noticeTextViewLayout!=null)
	    	noticeTextViewLayout.setVisibility(View.INVISIBLE);
    }
    
    private void initNoFileNoticeView()
    {
    	DebugLog.log("show no file notice");
    	listViewLayout=(LinearLayout)mRootView.findViewById(R.id.MediaCenterListLayout);
    	noticeTextViewLayout=(RelativeLayout)mRootView.findViewById(R.id.NoSuchTypeFileNoticeLayout);
    	// The multi-select button is shown only when there is at least one item to pick.
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.no_files_or_folders);
		if(listViewLayout!=null)
		listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout!=null)
		noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    private void initNetworkErrorNoticeView()
    {
    	
    	DebugLog.log("show network error notice");
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.str_there_was_an_error_loading_the_current_folder);
		if(listViewLayout!=null)
		listViewLayout.setVisibility(View.INVISIBLE);
		if(noticeTextViewLayout!=null)
		noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    
    private void initCancelledNoticeView()
    {
    	DebugLog.log("show cancelled notice");
    	if(mFileList!=null&&mFileList.size()>0)
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
    	else
    		((Button)mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
    	((TextView)mRootView.findViewById(R.id.NoSuchTypeofFileTextView)).setText(R.string.cancel);
    	listViewLayout.setVisibility(View.INVISIBLE);
    	noticeTextViewLayout.setVisibility(View.VISIBLE);
    }
    
    
    
    private int getItemPositionInFileList(ArrayList<FileItem> targetList,String targetType,String targetName) {
        int count=0;
        int foundPosition=-1;
        for (FileItem fileItem : targetList
                ) {
            // The scan covers only the leading run of items whose type equals targetType and stops
            // at the first item of another type, so items of that type further down are never
            // found. Returns the index within that run, or -1 when the name is absent or the first
            // item already differs.
            if (targetType==null&&fileItem==null||!fileItem.getType().equals(targetType)) {
                break;
            }
            if(fileItem.getName() != null && fileItem.getName().equals(targetName)){
                DebugLog.log("getItemPositionInFileList : "+targetName+" found in posotion" + count);
                foundPosition = count;
                break;
            }
            count++;
        }
        if(foundPosition==-1)
            DebugLog.log(" - getItemPositionInFileList : "+targetName+" not found);" );
        return foundPosition;
    }


    private void setFileList(ArrayList<FileItem> fileList,int headerViewFolderItemCount) {
    	// tag stays false throughout, so it never changes the paging test below.
    	boolean tag=false;
    	int folderNumber=0;
    	int fileNumber=0;
    	mFileList=fileList;
    	DebugLog.log("fileList.size() :"+fileList.size());
    	if(fileList!=null&&fileList.size()>0)
    	{
    		for (FileItem fileItem : fileList) {
                // Both plain and Qsync folders count as folders; every other type counts as a
                // file, so a non-empty list always yields a non-empty summary.
                if (fileItem.getType().equals(
                        CommonResource.FOLDER_TYPE)
                        || fileItem.getType().equals(
                                CommonResource.QSYNC_FOLDER_TYPE)) {
                    folderNumber++;
                } else {
                    fileNumber++;
                }
            }
    		String resutofFolderandFile="";
    		if (folderNumber > 0) {
                // The header folders are added to the shown count, but the singular or plural word
                // follows folderNumber alone. Three folders plus one header folder gives "4
                // folders".
                resutofFolderandFile = new StringBuilder(String.valueOf(
                        folderNumber+headerViewFolderItemCount)).append(
                        (folderNumber) > 1 ? " "
                                + getResources().getString(R.string.folders) : " "
                                + getResources().getString(R.string.folder))
                        .toString();
                if (fileNumber > 0) {
                    resutofFolderandFile = new StringBuilder(resutofFolderandFile)
                            .append(", ").toString();
                    resutofFolderandFile = new StringBuilder(resutofFolderandFile)
                            .append(fileNumber)
                            .append(
                                    fileNumber > 1 ? " "
                                            + getResources().getString(
                                                    R.string.files) : " "
                                            + getResources().getString(
                                                    R.string.file)).toString();
                }
            } else
            {
                if(fileNumber > 0)
                resutofFolderandFile = new StringBuilder(String.valueOf((
                        fileNumber))).append(
                        fileNumber > 1 ? " "
                                + getResources().getString(R.string.files) : " "
                                + getResources().getString(R.string.file))
                        .toString();
            }
    		tag=false;
    		boolean footerViewSelectable=false;
    		// tag is always false here, so this reduces to (cacheCount != totalItem and showCount
    		// <= totalItem) or cacheCount == 0. With showStart 0, showCount 500 and totalItem 1200
    		// the label reads "500/1200, More" and tapping it fires moreEvent.
    		if(((!tag&&(cacheCount!=totalItem&&(showCount<=totalItem)))||cacheCount==0))
    		{
    			// When everything fits in one page, the plain folder/file summary is shown and the
    			// label is not clickable.
    			if(!tag&&totalItem<=showCount)
                {
                	numberofFiles.setText(resutofFolderandFile);
                	numberofFiles.setOnClickListener(null);
                	
                }
    			else
                {
    				numberofFiles.setText(new StringBuilder(String.valueOf(String.valueOf(showStart+showCount))).append("/").append(String.valueOf(totalItem)).append(", ").append(getString(R.string.menu_more)).toString());
    				numberofFiles.setOnClickListener(moreEvent);
    				// Only the paged "More" label makes the footer selectable.
    				footerViewSelectable=true;
                }
    		}
    		else
    		{
            	numberofFiles.setText(resutofFolderandFile);
            	numberofFiles.setOnClickListener(null);
            	
            }
    		numberofFiles.setPadding(0, 10, 0, 0);
            mListView.setLongClickable(false);
            mListView.setFastScrollEnabled(true);
            mListView.setOnItemLongClickListener(onItemLongClickListener);
            mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);

            mGridView.setLongClickable(false);
            mGridView.setFastScrollEnabled(true);
            mGridView.setOnItemLongClickListener(onItemLongClickListener);
            mGridView.setOnCreateContextMenuListener(onCreateContextMenuListener);
            
            DebugLog.log("files: "+resutofFolderandFile);
    		updateFileListLayout(footerViewSelectable);
    	}
    }

    private void updateFileListLayout(boolean footerViewSelectable) {
        
        // Adapters are touched only on the main thread; a call from any other thread changes
        // nothing.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Both adapters are built together on the first call and share mFileList; later calls
            // only push the new session and list into them.
            if (mFileListAdapter == null) {
                Server SelServer = ((NasFileListHD) mActivity).getServer();
                
                mFileListAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
                        R.layout.hd_listview_item,
                        new String[] { "ItemImage",
                                "ItemTitle",
                                "ItemText",
                                "ItemSize",
                                "listImage"  },
                        new int[] { R.id.ItemImage, R.id.ItemTitle,
                                R.id.ItemText, R.id.ItemSize,
                                R.id.listImage }, currentPickMode.ordinal());
                
                
                mFileListAdapter.setListViewType(true);
                mFileListAdapter.setOnFileInfoClickListener(this);
                
                mFileGridAdapter = new MultiSelectAdapter(mActivity, SelServer, session, mFileList,
                		R.layout.listview_item,
                        new String[] { "ItemImage",
                                "ItemTitle",
                                "ItemText",
                                "ItemSize",
                                "listImage"  },
                        new int[] { R.id.ItemImage, R.id.ItemTitle,
                                R.id.ItemText, R.id.ItemSize,
                                R.id.listImage }, currentPickMode.ordinal());
                
                
                mFileGridAdapter.setListViewType(false);
                mFileGridAdapter.setOnFileInfoClickListener(this);
            } else {
            	mFileListAdapter.updateSessionInfo(session);
                mFileListAdapter.setData(mFileList);
                mFileListAdapter.notifyDataSetChanged();
                
            	mFileGridAdapter.updateSessionInfo(session);
                mFileGridAdapter.setData(mFileList);
                mFileGridAdapter.notifyDataSetChanged();
            }
            
            // Adapters are re-attached on every call, after the current folder path is set on
            // them.
            mFileListAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
            mListView.setAdapter(mFileListAdapter);
            
            mFileGridAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
            mGridView.setAdapter(mFileGridAdapter);
            startLoadingThumbnail();
            
            
            
        }
    }


    @Override
	public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        int fileIndex = menuInfo.position;        
        FileItem fileItem = mFileList.get(fileIndex);
        // Only FOLDER_TYPE counts as a folder here; Qsync folders are passed on as files.
        boolean folderType = (fileItem.getType().equals(CommonResource.FOLDER_TYPE));
        
        int fileCommand = -1;
        // Maps the context menu item id to the command code for doFileDetailCommand. Ids 4, 5 and
        // any other unlisted id are left unhandled and return false.
        switch (item.getItemId()) {
        case 0:
            fileCommand = 8;
            break;
        case 1:
            fileCommand = 6;
            break;
        case 2:
            fileCommand = 7;
            break;
        case 3:
            fileCommand = 5;
            break;
        case 6:
            fileCommand = 3;
            break;
        case 7:
            fileCommand = 14;
            break;
        case 8:
            fileCommand = 15;
            break;
        case 9:
            fileCommand = 1;
            break;
        default:
            return false;
        }
        doFileDetailCommand(folderType, fileIndex, fileCommand);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Server SelServer = ((NasFileListHD) mActivity).getServer();
        Intent intent = new Intent();
        switch (item.getItemId()) {
        case R.id.action_edit:
        	// Entering pick mode is skipped while an action mode is already open.
        	if(mActionMode==null)
        		pickModeEvent.onClick(null);
            break;
        case R.id.action_refresh:

            enterRefreshEvent.onClick(null);
            break;
        case R.id.action_upload:
            enterUploadEvent.onClick(null);
            break;
        case R.id.action_add_folder:

            enterAddFolderEvent.onClick(null);
            break;

        case R.id.action_advance_search:
            advancedSearchCancelEvent.onClick(null);
            break;
        case R.id.action_airplay:
            enterAirPlayEvent.onClick(null);
            break;
        case R.id.action_dlna:
            enterDLNAEvent.onClick(null);
            break;
        // Items 2 and 1 are matched by literal id next to the R.id cases.
        case 2:
            intent.setClass(mActivity, GlobalSettings.class);
            intent.putExtra("server", SelServer);
            startActivity(intent);
            break;
        case 1:
            intent.setClass(mActivity, FileManagerActivity.class);
            intent.putExtra("server", SelServer);
            intent.putExtra("limit", GlobalSettings.getFolderSize(mActivity,0));
            intent.putExtra("header", getResources().getString(R.string.localFolder)).putExtra("MODE", 1);
            startActivity(intent); 
            break;
        case R.id.action_view:
            viewTypeChanged(!mListViewType);
            break;
        case R.id.action_sorting:
            showSortingOptionMenu();
            break;
        default:break;
		}

		// Every path, handled or not, ends in the superclass call, and its result is returned.
		return super.onOptionsItemSelected(item);
	}

    public boolean keyDownEvent(int keyCode, KeyEvent event) {
        boolean isProcessingKey = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Any running background listing is cancelled before the back key changes mode or
            // folder.
            if (mBackgroundTask != null) {
                mBackgroundTask.cancel(true);// cancel
                mBackgroundTask = null;
            }
            // In multi-pick, back only returns to single pick and stays in the same folder.
            if (currentPickMode == PickMode.MODE_MULTI_PICK) {
                resetToSinglePickMode();
                startLoadingThumbnail();
            } else {
                resumePosition=-1;
                if (!currentPath.equals("/")&&!currentPath.equals("")) {
                    resetToSinglePickMode();
                }
                // An empty path stack means the root; otherwise the last folder is popped and the
                // parent is listed from its first page.
                if (mLinkedCurrentFolderPath.size() > 0) {
                    mLinkedCurrentFolderPath.removeLast();
                    CommonResource.setCurrentFolderPath(mLinkedCurrentFolderPath);
                    if (mBackgroundTask != null) {
                        mBackgroundTask.cancel(true);// cancel
                        mBackgroundTask = null;
                    }
                    // Paging goes back to its start values so the parent folder is listed from
                    // item 0 with a 500-item page.
                    showStart=0;
                    showCount=500;
                    cacheCount=0;
                    resumePosition=-1;
                    new BackgroundOperationTask(
                            CommonResource
                                    .getCurrentFolderPath(), null)
                            .execute("doListItemsInCurrentPath");
                } else {
                    // At the root the activity is finished only when this flag is set; either way
                    // false is returned so the caller can handle back.
                    if (BaseNasFileListHD.SUPPORT_ACTION_HOME_KEY_TO_FINISH){            
                        mActivity.finish();
                    }
                    isProcessingKey = false;
                }
            }
        }else{
        	
            // Keys other than back are never consumed here.
            isProcessingKey = false;
        }

        return isProcessingKey;
    }
}
