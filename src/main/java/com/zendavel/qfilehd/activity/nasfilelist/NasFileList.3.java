package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.talraren.filemanager.FileManagerActivity;

public class NasFileList extends CommonActivity {

	/**
	 * Shared by every instance of this screen; the footer logic in setFileList compares these
	 * three counts.
	 */
	public static int totalItem = 0;
	public static int showCount = 500;
	public static int cacheCount=0;
	
	private Session session = null;
	private ArrayList<FileItem> mFileList = null ;	 
	private ListView mListView = null;
	private TextView numberofFiles = null;
	private LinearLayout listViewLayout = null; 
	private RelativeLayout noticeTextViewLayout = null;
	private boolean refreshFlag = false;
	MultiSelectAdapter  mFileListAdapter; 
	private DownloadService mDownloadService;
	private PickMode currentPickMode;
	private View.OnClickListener QsyncFolderClickEvent;
	private View.OnCreateContextMenuListener onCreateContextMenuListener;
	private View.OnClickListener moreEvent;
	View.OnClickListener itemOnClickEvent;
	
	/**
	 * Hides the list and shows the cancel notice. INVISIBLE keeps the multi-select button's space
	 * in the layout.
	 */
	private void initCancelledNoticeView()
	{
		DebugLog.log("show cancelled notice");
		if(mFileList != null && mFileList.size()> 0)
		{
			((Button)findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);			
		}
		else
		{
			((Button)findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
		}
		TextView noSuchTypeofFileTextView = (TextView) findViewById(R.id.NoSuchTypeofFileTextView);
		noSuchTypeofFileTextView.setText(R.string.cancel);		
		listViewLayout.setVisibility(View.INVISIBLE);
		noticeTextViewLayout.setVisibility(View.VISIBLE);
		
	}
	
	
	/**
	 * Does nothing when fileList is null or empty, so the adapter and footer keep their previous
	 * state.
	 */
	private void setFileList(ArrayList<FileItem> fileList,int headerViewFolderItemCount)
	{
		int folderNumber = 0;
		int fileNumber = 0;
		mFileList = fileList;
		DebugLog.log("fileList.size() :"+(fileList != null ? fileList.size() : 0));
		if(fileList != null && fileList.size() > 0)
		{
		for(FileItem fileItem : fileList)
		{
			if(fileItem.getType().equals(CommonResource.FOLDER_TYPE) || fileItem.getType().equals(CommonResource.QSYNC_FOLDER_TYPE))
			{
				folderNumber++;
			}
			else
			{
				fileNumber++;
			}
			
		}		
		String resutofFolderandFile = "";
		if(folderNumber>0)
		{
			// Header folders are added to the shown total, but the plural is chosen from
			// folderNumber alone. For example, 1 listed folder plus 2 header folders reads "3"
			// with the singular folder string.
			resutofFolderandFile = (folderNumber+headerViewFolderItemCount) + ( folderNumber > 1 ? " "+getResources().getString(R.string.folders) : " "+getResources().getString(R.string.folder) );
			if(fileNumber>0)
				resutofFolderandFile += ", " +fileNumber +  (fileNumber > 1 ? " "+getResources().getString(R.string.files) : " "+getResources().getString(R.string.file)) ;			
		}
		else if(fileNumber > 0)
			resutofFolderandFile =  fileNumber+  (fileNumber > 1 ? " "+getResources().getString(R.string.files) : " "+getResources().getString(R.string.file)) ;
		boolean tag =false;
		boolean footerViewSelectable = false;
		// When everything is already loaded, the footer shows the item count; otherwise it offers "more".
		if(((cacheCount==totalItem || showCount>totalItem) && cacheCount!=0))
		{
			numberofFiles.setText(resutofFolderandFile);
			numberofFiles.setOnClickListener(null);
		}
		else if(!tag)
		{
			// Reached when cacheCount is 0 or the cache holds only part of the items. With
			// totalItem 1200, showCount 500 and cacheCount 500, the footer reads "more". With
			// totalItem 300, it shows the counts.
			if(totalItem<=showCount)
			{			
				numberofFiles.setText(resutofFolderandFile);
				numberofFiles.setOnClickListener(null);
			}	
			else
			{		
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
			footerViewSelectable = true;
			}
		}
		else
		{
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
			footerViewSelectable = true;
		}
		numberofFiles.setPadding(0, 10, 0, 0);
		mListView.setLongClickable(false);
		mListView.setFastScrollEnabled(true);
		mListView.setOnCreateContextMenuListener(onCreateContextMenuListener);
		
		DebugLog.log("NasFileList - files: " + resutofFolderandFile);
		updateFileListLayout(footerViewSelectable);
		}
	}
/**
 * Only acts on the main thread. A call from any other thread changes nothing.
 */
private void updateFileListLayout(boolean footerViewSelectable )
{
	if(Looper.myLooper() == Looper.getMainLooper())
	{
	// The adapter is built once with the pick mode in effect at that time. Later calls reuse it
	// and only swap the session and data.
	if(mFileListAdapter==null)
	{
		mFileListAdapter= new MultiSelectAdapter(this, SelServer,session,mFileList, R.layout.listview_item,
				new String[] { "ItemImage", "ItemTitle", "ItemText" , "ItemSize", "listImage"},
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemText , R.id.ItemSize, R.id.listImage}, currentPickMode.ordinal());
	}
		else
	{
		mFileListAdapter.updateSessionInfo(session);
		mFileListAdapter.setData(mFileList);
		mFileListAdapter.notifyDataSetChanged();
	}
	mFileListAdapter.setQsyncFolderOnclickListener(QsyncFolderClickEvent);
	mFileListAdapter.setCurrentPath(CommonResource.getCurrentFolderPath());
	mFileListAdapter.setOnClickListener(itemOnClickEvent);
	mListView.setAdapter(mFileListAdapter);
	// Removing the footer before adding it keeps a single footer row. The selectable flag lets the
	// "more" row receive clicks, while the count row stays inert.
	if(numberofFiles != null)
		mListView.removeFooterView(numberofFiles);	
	if(footerViewSelectable)
		mListView.addFooterView(numberofFiles, null, true);
	else
		mListView.addFooterView(numberofFiles, null, false);
	}
}
	
@Override
public boolean onContextItemSelected(final MenuItem item) {
	// Every context action needs the network. Returning false leaves the selection unhandled.
	if(!NetworkCheck.networkIsAvailable(this))
	{
		Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG).show();
		return false;
	}
	final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	// The menu position is used directly as an index into mFileList and the adapter.
	final FileItem serverFile = mFileList.get(menuInfo.position);
	int itemItemID = item.getItemId(); 
	
	// Search results carry their own folder. Otherwise the item belongs to the folder being
	// browsed.
	final String path = (serverFile.getSearchPath() == null ) ? CommonResource.getCurrentFolderPath() : serverFile.getSearchPath();
	// Set before the switch, so even a dialog that is later cancelled marks the list for refresh.
	refreshFlag = true;
	
	switch (itemItemID) {
	case 0:
		// Delete
		final String delPath = path;
		
		AlertDialog.Builder deldialog = new AlertDialog.Builder(this);
		deldialog.setTitle(R.string.delete);
		deldialog.setMessage(R.string.areYouSure);
		
		deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				try{
					refreshFlag = true;
					ArrayList<String> files = new ArrayList<String>();
					files.add(serverFile.getName());
					ArrayList<String> paths = new ArrayList<String>();
					paths.add(delPath);
					(new AsyncMultiDeleteTask(files,paths)).execute();
				}catch(Exception e){
					
					DebugLog.log(e);
				}
			}
		});
		
		deldialog.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		
		deldialog.show();
		break;
	case 3:
		// Rename
		final String renamePath = path; 
		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		final EditText et = new EditText(this);
		et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
		et.setSingleLine();
		et.setText(serverFile.getName());
		builder1.setTitle(R.string.rename).setView(et)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try{
								if(!CommonFunctions.validateFileName(et.getText().toString())){
									MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_folder_name_is_empty);
									return;
								}
								// The cached listing for the parent folder is dropped before
								// renaming. If encoding fails, the rename still goes ahead.
								CacheParse.deleteCache(NasFileList.this.getCacheDir() + "/" + URLEncoder.encode(renamePath ,"UTF-8"));
								 
								}catch(UnsupportedEncodingException e){
									DebugLog.log(e); 
								}
								refreshFlag = true;
								Bundle bundle  = new Bundle();
								bundle.putString("renamePath", renamePath);
								bundle.putString("renameOldFile", serverFile.getName());
								// The new name is passed through getRefinedFileName only after
								// validation has passed on the raw text.
								bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
								BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(),bundle);
								newBackgroundTask.execute( "doRenamePath");
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						}); 
		final AlertDialog renameDialog = builder1.create();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() { 

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				
				// Shows the keyboard as soon as the name field gains focus.
				if(hasFocus)
				renameDialog.getWindow().setSoftInputMode(  
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);  
				
			}  
		});
		renameDialog.show(); 
		
		
		break;
	case 1:
		// Upload
		Intent intent1 = new Intent();
		intent1.setClass(this, UploadFolderSelector.class);
		intent1.putExtra("server", SelServer);		
		intent1.putExtra("function", 1).putExtra("filename", serverFile.getName()).putExtra("filepath", path);				
		startActivity(intent1);
		break;
	case 2:
		// Copy
		Intent intent2 = new Intent();
		intent2.setClass(this, UploadFolderSelector.class);
		intent2.putExtra("server", SelServer);
		intent2.putExtra("function", 2).putExtra("filename", serverFile.getName()).putExtra("filepath", path);
		startActivity(intent2);
		break;
	case 6:		
		// Download
		if(!CommonResource.checkFile(this, serverFile) )
		{
			String targetPath  = new String(CommonResource.getCurrentFolderPath());
			if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length()> 0)
				 targetPath = serverFile.getSearchPath();
			serverFile.setTargetPath(targetPath);
			serverFile.setDownloadDestPath(SystemConfig.getDownloadPath(this)+session.getServerName()+"/");
			// The item is queued only when mDownloadService is set. DownloadCenter opens either
			// way.
			if(mDownloadService != null)
				mDownloadService.addDownloadItem(SelServer, serverFile,path,true);
			
			Intent intent = new Intent();
			intent.setClass(this, DownloadCenter.class);	
			startActivity(intent);
		}
		break;
	case 7:
		// Zip
		if( serverFile != null){			
		    String zipFileName = serverFile.getName();
		    
			if(zipFileName != null)
			{
			String fullFileName = zipFileName;
			ArrayList<String> tmpZipContentFileItemList = new ArrayList<String> ();
			tmpZipContentFileItemList.add(fullFileName);
			
			// Only the last extension is removed: "a.tar.gz" gives "a.tar", and "notes" stays
			// unchanged. A name starting with its only dot, such as ".cfg", becomes empty.
			if(zipFileName.contains(".")){
				zipFileName = zipFileName.substring(0, zipFileName.lastIndexOf("."));
			}
			
			Intent intent = new Intent();
			intent.setClass(this, ZipSettingsActivity.class);			
			
			Bundle bundleZipFileInfo = new Bundle();
			bundleZipFileInfo.putString("zip_file_path", CommonResource.getCurrentFolderPath());
			bundleZipFileInfo.putString("zip_file_name", zipFileName);
			bundleZipFileInfo.putStringArrayList("zip_content_item_list", tmpZipContentFileItemList);
			
			intent.putExtras(bundleZipFileInfo);
			
			intent.putExtra("server", SelServer);
			
			startActivity(intent);
			}
		}
		break;
	case 8:
		// Unzip
		if( serverFile != null){
			DebugLog.log("serverFile.getPath(): " + serverFile.getPath());
			DebugLog.log("serverFile.getName(): " + serverFile.getName());
			
			DebugLog.log("CommonResource.getCurrentFolderPath(): " + CommonResource.getCurrentFolderPath());
			
			ArrayList<String> tmpUnzipContentFileItemList = new ArrayList<String> ();
			tmpUnzipContentFileItemList.add(serverFile.getName());
			
			Intent intent = new Intent();
			intent.setClass(this, UnzipSettingsActivity.class);
			Bundle bundleUnzipFileInfo = new Bundle();
			// Both the destination and the archive path come from the browsed folder, not from the
			// item's search path.
			bundleUnzipFileInfo.putString("unzip_file_dest_path", CommonResource.getCurrentFolderPath());
			bundleUnzipFileInfo.putString("unzip_file_full_path_name", CommonResource.getCurrentFolderPath() + "/" + serverFile.getName());			
			bundleUnzipFileInfo.putStringArrayList("unzip_content_item_list", tmpUnzipContentFileItemList);
			
			intent.putExtras(bundleUnzipFileInfo);
			intent.putExtra("server", SelServer);
			startActivity(intent);
		}
		break;
	case 9:
		// Share link
		if(serverFile != null)
		{
			Intent intent = ShareLinkSettingEx.createIntent(this, SelServer, path, serverFile);	
			// The thumbnail is handed over statically before the activity starts, taken from the
			// same row position as the file.
			ShareLinkSettingEx.setFileImageBitmap(mFileListAdapter.getBitmapAt(menuInfo.position));
			startActivity(intent);
		}
		break;
	default:
		return false;
	}
	return true;
}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
           switch (item.getItemId()) {	

           
           case 1: 	
        	   Intent i1 = new Intent();
        	   i1.setClass(this, FileManagerActivity.class);
        	   i1.putExtra("server", SelServer); 
        	   // Opens the local file browser in mode 1, using folder size setting 0 as its limit.
        	   i1.putExtra("limit", GlobalSettings.getFolderSize(this, 0)).putExtra("header", getResources().getString(R.string.localFolder)).putExtra("MODE", 1);
        	   startActivity(i1); 
           break;
           
           case 2:

        	   Intent i2 = new Intent();
        	   i2.setClass(this, GlobalSettings.class);
        	   i2.putExtra("server", SelServer);
        	   startActivity(i2);
           break;
           
           
           }

           // Handled items also fall through to the superclass, whose result is returned.
           return super.onOptionsItemSelected(item);
    }  


}
