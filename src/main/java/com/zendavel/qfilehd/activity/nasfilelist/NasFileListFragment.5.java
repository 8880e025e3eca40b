package com.zendavel.qfilehd.activity.nasfilelist;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.chromecast.ChromeCastManager;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.io.IOException;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener{
	private Session session=null;
	static public Uri outputFileUri;
	private LinearLayout multiMenu=null;
	private FrameLayout footerMenu=null;

	private ChromeCastManager mCastManager = null;
	public static int totalItem = 0;
	public static int cacheCount = 0;
    private static FileObserverListener currentFileObserverListener = null;

    private Handler progressHandler;
    private ProgressBar progress;
    private Dialog dialog;
    private TextView fileName;
    private ImageView fileIcon;
    private Thread openThread;
    boolean downloadFlag;
	private Runnable update_progress;
	int temp;
	private FileItem currentFile;
	private MimeTypes mMimeTypes;
	InputMethodManager imm;
	private boolean FilterList;
	private boolean refreshFlag = false;
	private int showUpperMenu = View.GONE;
	private String currentPath;
	private String filter_key;
	private UploadService mUploadService;
	private PickMode currentPickMode;

		private enum PickMode {MODE_SINGLE_PICK, MODE_MULTI_PICK};
	
		private View mRootView = null;
		private ActionMode mActionMode = null;
		private int mSelectCount = 0;
	
		
		/**
		 * Enters multi-select. All selection flags in both adapters are cleared, so no earlier
		 * selection carries over, and the count starts at 0.
		 */
		private void showMultiSelectMode()
		{
	
			
			
				// The views are looked up only if they are not set yet; both must exist before the
				// parameter setting below.
				if(mListView==null)
				   mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
				if(mGridView==null)
				   mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
				
				listViewForMultiParameterSetting();
				footerMenu.setVisibility(View.GONE);					
				multiMenu.setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
				((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
				((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);	
				setFilterLayoutEnable(false);
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
				((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);	
				
				((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);
				
				if (mFileListAdapter != null) {
	                int nFileCount = mFileListAdapter.getCount();

	                for (int i = 0; i < nFileCount; i++) {
	                    mFileListAdapter.isSelected.put(i, false);
	                }
	            }
				if (mFileGridAdapter != null) {
					int nFileCount = mFileGridAdapter.getCount();
					for (int i = 0; i < nFileCount; i++) {
						mFileGridAdapter.isSelected.put(i, false);
					}
				}

	            int selectCount = 0;
				((TextView)(mRootView.findViewById(R.id.selectCount))).setText( selectCount+ "");				
					
				ShowHideUpperMene(View.GONE);//Hide this
				((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.GONE);
				((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);	
				
				// The action mode callback receives the selection count through
				// selectCountChanged.
				mActionMode = ((ActionBarActivity)(mActivity)).startSupportActionMode(mActionModeCallback);

				selectCountChanged(selectCount);
			
		}
		
		
		
		private void listViewForSingleParameterSetting()
		{
			mListView.setLongClickable(true);
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			// Sets the adapter already in use again, so the view rebinds under CHOICE_MODE_NONE.
			mListView.setAdapter(mListView.getAdapter());
			mListView.setOnItemClickListener(singleEvent);//for Onitem onclick
			mListView.setOnScrollListener(null);
			
			mGridView.setLongClickable(true);
			mGridView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mGridView.setAdapter(mGridView.getAdapter());
			mGridView.setOnItemClickListener(singleEvent);//for Onitem onclick
			mGridView.setOnScrollListener(null);
		}
		
	
		private void listViewForMultiParameterSetting()
		{
			mListView.setLongClickable(false);
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);


			mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
			mListView.setOnScrollListener(null);
			mGridView.setLongClickable(false);
			mGridView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			mGridView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);
			mGridView.setOnScrollListener(null);

			
		}
		
		/**
		 * Ends any running action mode first, then restores the single-select layout. Any
		 * exception, including a null currentPath, is only logged.
		 */
		private void showSingleSelectMode()
		{
			if(mActionMode!=null)
				mActionMode.finish();
			try
			{
				if(mListView==null)
				   mListView = (ListView)mRootView.findViewById(R.id.MediaCenterListView);
				if(mGridView==null)
				   mGridView = (GridView)mRootView.findViewById(R.id.MediaCenterGridView);
				
				listViewForSingleParameterSetting();
				multiMenu.setVisibility(View.GONE);					
				footerMenu.setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
				((Button) mRootView.findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);	
				((Button) mRootView.findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);
				((View) mRootView.findViewById(R.id.multiselectbutton)).setBackgroundResource(R.drawable.btn_edit);

				// At the root there is nothing to search or select, so those buttons are hidden.
				if(currentPath.equals("/")||currentPath.equals("")){
					((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
					((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
				}
				else{					
					((Button) mRootView.findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
					((Button) mRootView.findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
				}

				((Button) mRootView.findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);				
				ShowHideUpperMene(View.GONE);//Hide this
				((FrameLayout)mRootView.findViewById(R.id.Upper)).setVisibility(View.VISIBLE);
				((FrameLayout)mRootView.findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);

				if (session != null && session.isToGoBox()) {
					mRootView.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
				}
			}
			catch (Exception ex)
			{
				DebugLog.log(ex);
			}
		}
		
		/**
		 * Returns without leaving multi-select when there are no files or no adapter for the
		 * current view type.
		 */
		private void resetToSinglePickMode()
		{
			if(mListView==null || mFileList==null || (mFileList.size() < 1))
				return;
			
			MultiSelectAdapter mFileListAdapter=null;
			if(mListViewType)			
				mFileListAdapter=this.mFileListAdapter;
			else
				mFileListAdapter=mFileGridAdapter;
			if(mFileListAdapter==null)
				return;
			
			currentPickMode = PickMode.MODE_SINGLE_PICK;
			
			showSingleSelectMode();
			
			try
			{
				// The adapter gets the enum ordinal, so the order of PickMode values must not
				// change.
				mFileListAdapter.setMode(currentPickMode.ordinal());
				mFileListAdapter.notifyDataSetChanged();
			}
			catch (Exception ex)
			{
				DebugLog.log(ex);
			}
		}

		/**
		 * The soft keyboard is shown or hidden only while the input method is active.
		 */
		private void setFilterLayoutEnable(boolean isEnable){
			if(!isEnable){
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.GONE);
				if(imm.isActive())
					imm.hideSoftInputFromWindow(((EditText) mRootView.findViewById(R.id.filter_edit)).getWindowToken(), 0);
			}else{
				((RelativeLayout)mRootView.findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
				if(imm.isActive())
					imm.showSoftInput((EditText) mRootView.findViewById(R.id.filter_edit),InputMethodManager.SHOW_IMPLICIT);
			}
		}

		/**
		 * Toggles the upper menu. Any value other than VISIBLE, INVISIBLE included, becomes
		 * VISIBLE.
		 */
		private void updateUpperMenuStatus(){
			if(showUpperMenu == View.VISIBLE){
				showUpperMenu = View.GONE;
			}else{
				showUpperMenu = View.VISIBLE;
			}
			ShowHideUpperMene(showUpperMenu);
		}

		/**
		 * Sets the flags before the thread starts so progress polling runs from the first tick. A
		 * Thread can be started only once; starting one that has already run throws
		 * IllegalThreadStateException.
		 */
		private void startOpenThread(){
			fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
			fileName.setText(currentFile.getName());
			progress.setProgress(0);
			dialog.show();
			downloadFlag = true;
			ListController.isloading = true;
			if (openThread != null)
				openThread.start();
		}

		/**
		 * Polls the download progress every 300 ms until downloadFlag is cleared.
		 */
		private void updateProgress(){
			temp = ListController.getProgress();
			progress.setProgress(temp);
			if(downloadFlag == true){
				progressHandler.postDelayed(update_progress, 300);
			}
		}

		/**
		 * A parse failure is rethrown as a RuntimeException. mMimeTypes is used without a null
		 * check when streaming.
		 */
		private void getMimeTypes(){
			/* Load the mimetypes from an XML file */
			MimeTypeParser mtp = new MimeTypeParser();
			XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
			try {
				mMimeTypes = mtp.fromXmlResource(in);
			} catch (XmlPullParserException e) {
				Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
				throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
			} catch (IOException e) {
				Log.e("", "PreselectedChannelsActivity: IOException", e);
				throw new RuntimeException("PreselectedChannelsActivity: IOException");
			}
		}

		/**
		 * These counters are static, so all instances of this fragment share them.
		 */
		public static void setTotal(int total) {
			totalItem = total;
		}

		public static void setCacheCount(int show) {
			cacheCount = show;
		}

		public static int getCacheCount() {
			return cacheCount;
		}
	
	private ActionMode.Callback mActionModeCallback;

	AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
	
	AdapterView.OnItemClickListener singleEvent;
		
		/**
		 * A count of zero or less clears the title; invalidate makes the action mode menu update
		 * for the new count.
		 */
		private void selectCountChanged(int selectCount) {
			if (mActionMode != null) {
				mSelectCount = selectCount;
				mActionMode.setTitle((mSelectCount <= 0) ? null : String.valueOf(mSelectCount));
				mActionMode.invalidate();
			}

		}
	
		/**
		 * Fills the four breadcrumb labels from currentPath. "/" splits to an empty array, so only
		 * label 0 shows (as the root button). For "/a/b" the split gives ["", "a", "b"]: the root
		 * button, then "a" and "b", and label 3 is hidden. For "/a/b/c/d/e" there are 6 parts,
		 * more than 4 labels, so the labels show the last four (b, c, d, e) and the root button is
		 * hidden.
		 */
		private void setPath() {
			int[] pathTVIds = new int[] { R.id.CurrentPath, R.id.CurrentPath2,R.id.CurrentPath3,R.id.CurrentPath4};
			TextView tv;
			String tempCurrentPath=new String(currentPath);
			// The Qsync prefix is rewritten for display only; currentPath itself keeps the
			// "/home/.Qsync" form.
			if("/home/.Qsync".length()>0 && (tempCurrentPath.startsWith("/home/.Qsync")))
			{
				tempCurrentPath = tempCurrentPath.replace("/home/.Qsync", "/Qsync");
			}
			if(tempCurrentPath!=null && tempCurrentPath.length()>0){}
			else
			{
				// An empty path is shown as the root.
				tempCurrentPath="/";
			}
			DebugLog.log("tempCurrentPath = "+tempCurrentPath);
			String[] paths = tempCurrentPath.split("/");
			for (int i = 0; i < pathTVIds.length; i++) {
				tv = ((TextView) mRootView.findViewById(pathTVIds[i]));
				if(i == 0 || (paths.length > 0 && i < paths.length)){
					tv.setVisibility(View.VISIBLE);
					// When there are more parts than labels, label i shows part (length - 4 + i),
					// so the deepest folders stay visible.
					if (pathTVIds.length < paths.length) {
						tv.setText(paths[paths.length - pathTVIds.length + i]);
						if (i == 0) {
							tv.setVisibility(View.VISIBLE);
							(mRootView.findViewById(R.id.RootPath)).setVisibility(View.GONE);
						}
					} else if (i == 0) {
						tv.setText("/");
						tv.setVisibility(View.GONE);
						(mRootView.findViewById(R.id.RootPath)).setVisibility(View.VISIBLE);
						(mRootView.findViewById(R.id.RootPath)).setOnClickListener(pathEvent);
					} else {
						tv.setText(paths[i]);
					}
						tv.setOnClickListener(pathEvent);
				}else{
					tv.setVisibility(View.INVISIBLE);
				}
			}
		}
		
		
		private View.OnClickListener pathEvent;
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data){
			super.onActivityResult(requestCode, resultCode, data);
			Server SelServer = null;
			switch (requestCode) {
			case 1:
			case 2: 
					if (resultCode ==Activity.RESULT_OK) {
						final File tmp = new File(outputFileUri.getPath());
						DebugLog.log("tmpFileExist: "+tmp.exists());
						// A missing file, or an upload service that is not bound, reports failure
						// and queues nothing.
						if(!tmp.exists() || mUploadService ==null)
						{
							Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
							return;
						}
						SelServer = ((NasFileListHD) mActivity).getServer();
						FileItem item = FileItem.convertToMediaFileItem(outputFileUri.getPath());
						// Queues the file into the folder being browsed, then starts the service
						// with the same server so the upload runs.
						mUploadService.addUploadItem(SelServer, item, CommonResource.getCurrentFolderPath(), true);

						Intent intent = new Intent();
						intent.setClass(mActivity, UploadService.class);
						intent.putExtra("server", SelServer);
						mActivity.startService(intent);

						Intent intent3 = new Intent();
						intent3.setClass(mActivity, UploadCenter.class);
						startActivity(intent3);
					} else if (resultCode != Activity.RESULT_CANCELED) {
						Toast.makeText(mActivity, R.string.uploading_fail, Toast.LENGTH_LONG).show();
					}
				break;
			case 200:
				// Request 200 only deletes the temporary contacts file, if there is one.
				if (contactsImportFile != null && contactsImportFile.exists()) {
					contactsImportFile.delete();
				} 
				break;
			   default:
				break;
			}
		}
		private File  contactsImportFile;
		
		private void streamingAudioWithOtherApps(){
			if(currentFile!=null){		
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Swaps the download call for the viewer call in the URL, then hands it to another
				// app with the MIME type guessed from the file name. Nothing happens when
				// currentFile is null.
				String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
				currentFile.setHttpPath(pathUrl);
				Uri audio = Uri.parse(currentFile.getHttpPath());
				ConfigDebugToast.show(mActivity, "http Link: "+currentFile.getHttpPath(), Toast.LENGTH_LONG);
				DebugLog.log("currentFile.getPath(): "+currentFile.getPath());
				DebugLog.log("currentFile.getHttpPath(): "+currentFile.getHttpPath());
				String type = mMimeTypes.getMimeType(currentFile.getName());
				i.setDataAndType(audio,type);
				startActivity(i);
			}
		}

	/**
	 * Only one file is watched at a time; the previous observer is stopped before it is replaced.
	 */
	public static void monitorFile(String nasPath, String localFile) {
		unmonitorFile();
		currentFileObserverListener = new FileObserverListener(nasPath, localFile);
		currentFileObserverListener.startWatching();
	}

    public static void unmonitorFile() {
        if (currentFileObserverListener != null) {
            currentFileObserverListener.stopWatching();
            currentFileObserverListener = null;
        }
    }

    /**
     * Applies only to ToGoBox sessions. When the device is not charging and its battery reading is
     * 7 or less, move, copy, delete and upload are disabled. Otherwise they are enabled again.
     */
    private void checkFunctionEnable() {
		if (session != null && session.isToGoBox()) {
			mRootView.findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);

			boolean disableFunctions = false;
			Server serverQGenie = session.getServer();
			if (serverQGenie != null && !serverQGenie.isCharging() && serverQGenie.getBattery() <=7) {
				disableFunctions = true;
			}

			if (disableFunctions) {
				((ImageView) mRootView.findViewById(R.id.multiMove)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.multiCopy)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.multiDel)).setEnabled(false);
				((ImageView) mRootView.findViewById(R.id.uploadButton)).setEnabled(false);
			} else {
				((ImageView) mRootView.findViewById(R.id.multiMove)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.multiCopy)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.multiDel)).setEnabled(true);
				((ImageView) mRootView.findViewById(R.id.uploadButton)).setEnabled(true);
			}
		}
    }

	private void prepareSearchViewMenuItem(Menu menu) {
		// Get SearchView object.
		if(mCastManager!=null)
			mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
		final MenuItem searchMenuItem = menu.findItem(R.id.action_search);
		SearchView searchView = null;

		// Get the action view
		if (searchMenuItem != null) {
			searchView = (SearchView) searchMenuItem.getActionView();
		}

		if (searchView != null) {
			final SearchView finalSearchView = searchView;
			// Losing focus collapses the search item and clears the query.
			searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(!hasFocus) {
						MenuItemCompat.collapseActionView(searchMenuItem);
						finalSearchView.setQuery("", false);
					}
				}
			});

			// Listen to search view query text change
			searchView.setOnQueryTextListener(
					new SearchView.OnQueryTextListener() {
						@Override
						public boolean onQueryTextSubmit(String query) {
							MenuItemCompat.collapseActionView(searchMenuItem);
							finalSearchView.clearFocus();
							if(!NetworkCheck.networkIsAvailable(getActivity())) {
								Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
							}else if (!CommonFunctions.validateFileName(query)) {
								MessageDialog.show(mActivity, R.string.warning, R.string.str_folder_name_is_empty);
							}else {
								FilterList= true;
								filter_key = query;
								new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), null).execute("doListItemsInCurrentPath");
							}
							return true;
						}

						@Override
						public boolean onQueryTextChange(String newText) {
							// Returning false leaves typing to the default SearchView handling.
							return false;
						}
					}
			);
		}
	}
		
		@Override
		protected void doFileDetailCommand(boolean isFooterCommand, int nFileIndex, int command) {
			super.doFileDetailCommand(isFooterCommand, nFileIndex, command);
		    String path;
			FileItem serverFile;
			Server SelServer;
			
			if(CommonResource.isInAdvancedSearchMode()){
				//edit real time click no work
				return;
			}
			
			switch (command){
				case 0:
					singleEvent.onItemClick(null, null, nFileIndex, 0);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
					if(!NetworkCheck.networkIsAvailable(getActivity())){
						Toast.makeText(mActivity, R.string.noNetwork, Toast.LENGTH_LONG).show();
						return;
					}
					serverFile = mFileList.get(nFileIndex);
					// Search results carry their own folder; other items use the folder being
					// browsed.
					if (serverFile.getSearchPath() == null){
						path=CommonResource.getCurrentFolderPath();
					}else{
						path=serverFile.getSearchPath();
					}
					// Marks that the listing should be refreshed after this operation.
					refreshFlag=true;
					SelServer = ((NasFileListHD) mActivity).getServer();
					switch (command) {
						case 1:
							doShareLink(SelServer, path, serverFile, nFileIndex);
							break;
						case 2:
							doShareFile(serverFile);
							break;
						case 3:
							doDownloadFile(SelServer, path, serverFile);
							break;
						case 4:
							doOpenInFile(SelServer, serverFile);
							break;
						case 5:
							doRenameFile(path, serverFile);
							break;
						case 6:
							doCopyFile(SelServer, path, serverFile);
							break;
						case 7:
							doMoveFile(SelServer, path, serverFile);
							break;
						case 8:
							doDeleteFile(path, serverFile);
							break;
						case 9:
							doStreamIn(serverFile);
							break;
						case 10:
							doAddToTranscodeQueue(SelServer, serverFile);
							break;
						case 11:
							doRemoveFromTranscodeQueue(path, serverFile);
							break;
						case 12:
							doFromNASToAirPlay(SelServer, serverFile);
							break;
						case 13:
							doFromNASToDLNA(SelServer, serverFile);
							break;
						case 14:
							doZipFile(SelServer, serverFile);
							break;
						case 15:
							doUnZipFile(SelServer, serverFile);
							break;
					}
					break;
			}
		}
		 
}
