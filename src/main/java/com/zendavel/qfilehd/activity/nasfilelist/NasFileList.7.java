package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.UploadService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class NasFileList extends CommonActivity {
	private static enum PickMode {
		MODE_SINGLE_PICK, MODE_MULTI_PICK
	};
	
	private ErrorHandlingContext mErrorHandlingContext;
	

	
	public BackgroundOperationTask mBackgroundTask;
	private PickMode currentPickMode;

	private Session session = null;
	private ArrayList<FileItem> mFileList = null;
	private ListView mListView = null;
	private TextView numberofFiles = null;
	
	
	/**
	 * -1 means no position to restore. The value is static, so it is shared by every instance of
	 * this screen.
	 */
	public static int resumePosition = -1;
	public static int totalItem = 0;
	/**
	 * Written on the UI thread and read in doInBackground, so volatile keeps the background read
	 * current.
	 */
	private volatile boolean mConfirmAddServer;

	private LinearLayout multiMenu = null;
	private FrameLayout footerMenu = null;

	private String currentPath;
	private LinkedList<String> mLinkedCurrentFolderPath = new LinkedList<String>();



	private boolean refreshFlag = false;

	private UploadService mUploadService;
	private DownloadService mDownloadService;
	MultiSelectAdapter mFileListAdapter;


	public Handler serverRequestFailedHandler;

	public interface doBackgroundOperation {
		void invoke();
	}
	
	/**
	 * Runs one named operation from mOperationMap off the UI thread. The list that operation
	 * leaves in mTaskFileList becomes the result, and a null result is shown as a network error.
	 */
	private class BackgroundOperationTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {

		private class doRenamePath implements doBackgroundOperation {
			@Override
			public void invoke() {
				try{
					if (mBundle != null) {
						String renamePath = mBundle.getString("renamePath");
						String renameOldFile = mBundle.getString("renameOldFile");
						String renameNewFile = mBundle.getString("renameNewFile");
						// All three rename values must be present. If any is missing, nothing is
						// renamed and the list is not reloaded.
						if (renamePath != null && renameOldFile != null && renameNewFile != null) {
							ListController.rename(session, renamePath, renameOldFile, renameNewFile, serverRequestFailedHandler);
							// The reload waits a fixed 3 seconds on this worker thread. If
							// cancel(true) interrupts the sleep, the exception is caught below and
							// the reload is skipped.
							Thread.sleep(3000);
							((doBackgroundOperation) mOperationMap.get("doListItemsInCurrentPath")).invoke();
						}
					}			
				}
				catch (Exception e) {
					DebugLog.log(e);
				}
			}
		}

		public static final String PARAM_DELETE_PATH = "deletePath";
		public static final String PARAM_DELETE_FILE = "deleteFile";
		public static final String PARAM_ADD_FOLDER = "addFolder";
		public static final String PARAM_MULTI_DELETE_PATHS = "multiDeletePaths";
		public static final String PARAM_MULTI_DELETE_NAMES = "multiDeleteNames"; 
		public static final String PARAM_RENAME_PATH = "renamePath";
		public static final String PARAM_RENAME_OLD_FILE = "renameOldFile";
		public static final String PARAM_RENAME_NEW_FILE = "renameNewFile";
		private ProgressDialog mProgressDialog;
		/**
		 * Path captured when the task is created. It is compared with the current folder so that
		 * results for a folder the user has since left do not touch the views.
		 */
		private String mCurrentPath = "";
		/**
		 * Set directly after construction and before execute(). A silent task shows no progress
		 * dialog and leaves the views alone until its result arrives.
		 */
		private boolean mSilentMode = false;
		private Bundle mBundle = null;
		/**
		 * Keys must match the string passed to execute(). An unknown key yields null, and invoking
		 * it throws inside doInBackground, where it is only logged.
		 */
		private HashMap<String, doBackgroundOperation> mOperationMap = new HashMap<String, doBackgroundOperation>();
		public static final int SUCCESS = 0;
		public static final int PERMISSION_DENIED = 1;
		
		
		private boolean mDoListInBackground = false;
		private ArrayList<FileItem> mTaskFileList = null;
		private int mErrorCode = 0;
		private boolean mFoundNas = false;

		public BackgroundOperationTask(String currentPath, Bundle bundle) {
			mCurrentPath = currentPath;
			mBundle = bundle;
			
			mOperationMap.put("doListItemsInCurrentPathNoCache", new doListItemsInCurrentPathNoCache());
			mOperationMap.put("doListItemsInCurrentPath", new doListItemsInCurrentPath());
			mOperationMap.put("doAddFolderInCurrentPath", new doAddFolderInCurrentPath());
			mOperationMap.put("doDeletePath", new doDeletePath());
			mOperationMap.put("doRenamePath", new doRenamePath());
			mOperationMap.put("doMultipleDeletion", new doMultipleDeletion());
		}
		
		@Override
		protected void onPreExecute() {
			DebugLog.log("onPreExecute() called");
			super.onPreExecute();

			try{
				if(!mSilentMode) {
					initViewComponents();
					mProgressDialog =  ProgressDialog.show(NasFileList.this,null,NasFileList.this.getResources().getString(R.string.loading), true, true);
					mProgressDialog.setCancelable(true);
					mProgressDialog.setCanceledOnTouchOutside(false);
					mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

						/*
						 * (non-Javadoc)
						 * @see android.content.DialogInterface.OnDismissListener#onDismiss(android.content.DialogInterface)
						 */
						@Override
						public void onDismiss(DialogInterface arg0) {
							// The dialog is cancelable, so closing it (for example with Back)
							// cancels the whole task.
							cancel(true);
						}  
					});
	
					if (mListView != null) {
						// Scrolling must not trigger paging while the list is being rebuilt.
						// onPostExecute reattaches the listener.
						mListView.setOnScrollListener(null);
					}
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
				cancel(true);
			}
			DebugLog.log("onPreExecute() left");
		}
		
		@Override
		protected ArrayList<FileItem> doInBackground(String... currentOperation) {
			DebugLog.log("doInBackground(String... currentOperation) called");
			try {
				if (currentOperation[0] != null) {
		            // One error context is reused across runs, so leftover state from the previous
		            // run is cleared before acquiring the session.
		            if (mErrorHandlingContext == null) {
	        			mErrorHandlingContext = new ErrorHandlingContext();
	            	} else {
	            		mErrorHandlingContext.reset();
	            	}
					session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
					mDownloadService = CommonResource.getDownloadService();
					if (mDownloadService == null) {
						CommonResource.startDownloadService(NasFileList.this);
						mDownloadService = CommonResource.getDownloadService();
					}
					  
					mUploadService = CommonResource.getUploadService();
					if (mUploadService == null) {
						CommonResource.startUploadService(NasFileList.this);
						mUploadService = CommonResource.getUploadService();
					}
					
					DebugLog.log("currentOperation: " + currentOperation[0]);
					((doBackgroundOperation) mOperationMap.get(currentOperation[0])).invoke();
					// A saved server counts as the same NAS when the host matches ignoring case
					// and the username, port and SSL setting match exactly.
					if(mConfirmAddServer) {
						ServerController serverController=new ServerController(NasFileList.this);
						ArrayList<Server> serverList = serverController.getServerList();
						for (Server server : serverList){
							if(server.getHost().compareToIgnoreCase(SelServer.getHost())==0&&
									server.getUsername().compareTo(SelServer.getUsername())==0&&
									server.getPort().compareTo(SelServer.getPort())==0&&
									server.getSSL().compareTo(SelServer.getSSL())==0){
								mFoundNas= true;
								break;
							}
						}							
					}
				} else {
					DebugLog.log("Shall not happen! currentOperation[0] is null!");
				}
			}
			catch(Exception e)
			{
				DebugLog.log(e);
			}
			if (mTaskFileList != null) {
				DebugLog.log("BackgroundOperationTask.this.mTaskFileList.size(): " + mTaskFileList.size());
			}
			return(mTaskFileList);
		}
		

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			if(!mSilentMode)
			{
				// Views are cleared only if the user is still in the folder this task was loading.
				if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
					if (mTaskFileList != null && mTaskFileList.size() > 0) {
						mTaskFileList.clear();
					}
					
					if (mFileList != null) {
						DebugLog.log("Calling mFileList.clear()");
						mFileList.clear();
					}

					initCancelledNoticeView();
				}

				if (mProgressDialog != null) {	
					if (mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
				}
				mProgressDialog = null;
			}
			// Reset in both silent and normal mode so a later refresh is not blocked.
			refreshFlag = false;
			super.onCancelled();
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(ArrayList<FileItem> fileList) {
			DebugLog.log("onPostExecute() called");

			super.onPostExecute(fileList);
			if (session != null) {
				((TextView) NasFileList.this.findViewById(R.id.header_server)).setText(session.getServerName());  
				
			}
			//Change visibility while connect to Togo
			if(session != null && session.isToGoBox()){
				((ImageView)findViewById(R.id.Sharelink_button)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.AirplayButton)).setVisibility(View.GONE);
				((ImageView)findViewById(R.id.DLNAButton)).setVisibility(View.GONE);
				if(session.isAdmin()){
					((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.VISIBLE);
				}else{
					((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);
				}
			}else{
				((ImageView)findViewById(R.id.Sharelink_button)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.AirplayButton)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.DLNAButton)).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.TogoboxSettings_button)).setVisibility(View.GONE);
			}
			if(!isCancelled())
			{
				// The shared list is replaced before the path check below, so this runs even when
				// the view is not updated.
				CommonResource.setFileList(fileList);
				if (fileList != null) {
					DebugLog.log("fileList.size(): " + fileList.size());
				}
				
				boolean doUpdateView = false;
				if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
					doUpdateView = true;
				}

				if (doUpdateView) {	
					// Silent tasks skipped initViewComponents in onPreExecute, so they do it here,
					// and only when the view will change.
					if(mSilentMode)
					{
						initViewComponents();
					}
					switch (currentPickMode) {
					case MODE_SINGLE_PICK:{
						listViewForSingleParameterSetting();
						multiMenu.setVisibility(View.GONE);
						footerMenu.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.multi_all)).setVisibility(View.INVISIBLE);	
						// Both "/" and "" mean the root, where back acts as home and search and
						// multi-select are hidden.
						if(currentPath.equals("/") || currentPath.equals("")){
							((Button) findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
							((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
							((Button) findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_home_effect);
							((Button) findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						}else{
							((Button) findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.VISIBLE);
							((Button) findViewById(R.id.backButton)).setBackgroundResource(R.drawable.btn_back_effect);
						}
						((Button) findViewById(R.id.button_Close)).setVisibility(View.INVISIBLE);	
						if(session != null && session.isToGoBox()){
							findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
						}
						break;
						}

					case MODE_MULTI_PICK:{
						listViewForMultiParameterSetting();
						footerMenu.setVisibility(View.GONE);
						multiMenu.setVisibility(View.VISIBLE);
						((Button) findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);	
						((Button) findViewById(R.id.multiselectbutton)).setVisibility(View.INVISIBLE);
						((Button) findViewById(R.id.button_Close)).setVisibility(View.VISIBLE);	
						break;
						}

					default:
						break;						
					}

					if(fileList==null)
					{
						initNetworkErrorNoticeView();
					}
					else
					{
						if (fileList.size() > 0) {
							// The QSync entry goes at index 0 only at the root, only for a
							// non-empty listing, and only when the session has a non-empty QSync
							// sid. An empty root shows the no-file notice instead.
							if(mCurrentPath.equals("/") || mCurrentPath.equals("")) {
								if (session.getQsyncSid() != null && session.getQsyncSid().length() > 0) {
									FileItem qsyncItem = new FileItem();
									qsyncItem.setType(CommonResource.QSYNC_FOLDER_TYPE);
									fileList.add(0, qsyncItem);
								}
							}
							
							setFileList(fileList, 0);
						} else {
							initNoFileNoticeView();
						}
					}
					refreshFlag = false;
				}

				DebugLog.log("resumePosition: " + resumePosition);
				// A saved position is restored only while it still falls inside the list.
				// Otherwise the list returns to the top.
				if(resumePosition!=-1&&resumePosition<mListView.getCount())
					mListView.setSelection(resumePosition);
				else 
					mListView.setSelection(0);
				

				mListView.setOnScrollListener(scrollEvent);
				
				// After this result is shown, a silent reload that bypasses the cache is chained.
				// Any task still held in mBackgroundTask is cancelled first, so only one reload
				// runs.
				if (mDoListInBackground) {
					if (mBackgroundTask != null) {
						mBackgroundTask.cancel(true);
						mBackgroundTask = null;
					}
					mBackgroundTask = new BackgroundOperationTask(mCurrentPath, null);
					mBackgroundTask.mSilentMode = true;
					mBackgroundTask.execute("doListItemsInCurrentPathNoCache");
				}
				
				
				if(!mSilentMode)
				{
					if (mProgressDialog != null) {	
						if (mProgressDialog.isShowing()) {
							DebugLog.log("mProgressDialog.dismiss()");
							mProgressDialog.dismiss();
						}
					}
					// The add-server prompt appears at most once per request, only in non-silent
					// mode, and only when no saved server matched.
					if(mConfirmAddServer)
					{
						mConfirmAddServer = false;
						if(!mFoundNas)
							showConfirmAddServerDialog();                 
					}
				}
				
				if (mErrorCode == BackgroundOperationTask.PERMISSION_DENIED) {
					MessageDialog.show(NasFileList.this, R.string.warning, R.string.str_permission_denied);
				}

			}
		}
		

		
	}

	/**
	 * Appends the next page of up to mCount items, starting at mStart, to the list already on
	 * screen.
	 */
	private class BackgroundGetMoreFileTask extends AsyncTask<String, Integer, ArrayList<FileItem>> {
		private ArrayList<FileItem> mTaskFileList = null;
		private String mCurrentPath = "";
		private int mStart = 0;
		private int mCount = 500;
		
		public BackgroundGetMoreFileTask(String currentPath, int start) {
			mCurrentPath = currentPath;
			mStart = start;

		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While a page loads, the label reads "loading" and its click listener is removed, so
			// a second page cannot be requested.
			numberofFiles.setText(getString(R.string.loading));
			numberofFiles.setOnClickListener(null);
		}
		
		@Override
		protected ArrayList<FileItem> doInBackground(String... params) {
			// With an empty folder stack nothing is fetched. The null result brings back the
			// "more" link.
			if (mLinkedCurrentFolderPath.size() > 0) {
				// Sort type and direction default to 0 when they have never been saved.
				int compareType = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_type", 0);
				int compareDirection = getSharedPreferences("qfile_preferences", 0).getInt("file_list_sorting_direction", 0);
				mTaskFileList = ListController.getFileListInFolder(session, mCurrentPath, NasFileList.this, mStart, mCount, serverRequestFailedHandler, true, compareType, compareDirection);
	
			}
			return(mTaskFileList);
		}
		

		@Override
		protected void onPostExecute(ArrayList<FileItem> result) {
			super.onPostExecute(result);
			if (mCurrentPath.equals(CommonResource.getCurrentFolderPath())) {
				if (result != null) {
					if (result.size() > 0) {
						if (mFileList != null) {
							mFileList.addAll(result);
							CommonResource.setFileList(mFileList);
							
							int folderNumber=0;
							int fileNumber=0;
							for(FileItem fileItem:mFileList){
								if(fileItem.getType().equals(CommonResource.FOLDER_TYPE))
									++folderNumber;
								else ++fileNumber;
							}
										
							// For example, 3 folders and 1 file give "3 folders, 1 file". With
							// nothing counted the text is empty.
							String resutofFolderandFile = "";
							if(folderNumber>0){
								resutofFolderandFile = folderNumber+(folderNumber>1?" "+getResources().getString(R.string.folders):" "+getResources().getString(R.string.folder));																
								if(fileNumber>0){
									resutofFolderandFile += ", ";
									resutofFolderandFile += fileNumber+ (fileNumber>1?" "+getResources().getString(R.string.files):" "+getResources().getString(R.string.file));
								}
							}else if(fileNumber>0)
							    resutofFolderandFile = fileNumber+(fileNumber>1?" "+getResources().getString(R.string.files):" "+getResources().getString(R.string.file));
							// This page reaches the end once totalItem is at most mStart + mCount.
							// For example, start 500 with a total of 900 shows the summary, while
							// a total of 1200 keeps "more".
							if(totalItem<=mStart+mCount){
								numberofFiles.setText(resutofFolderandFile);
								numberofFiles.setOnClickListener(null);
							}
							else {
								numberofFiles.setText("more");
								numberofFiles.setOnClickListener(moreEvent);
							}					
							numberofFiles.setPadding(0, 10, 0, 0);

						}
			            // The adapter receives the page on its own, even when mFileList is null.
			            if(mFileListAdapter != null){
			            	mFileListAdapter.addData(result);
			            	mFileListAdapter.notifyDataSetChanged();
			            }
					}
				} else {
					// A failed fetch leaves "more" clickable so the same page can be retried.
					numberofFiles.setText("more");
					numberofFiles.setOnClickListener(moreEvent);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled() {
			// A cancelled fetch restores the "more" link so paging can resume.
			super.onCancelled();
			numberofFiles.setText("more");
			numberofFiles.setOnClickListener(moreEvent);
		}
	} 
	

	private AbsListView.OnScrollListener scrollEvent;
	
	private View.OnClickListener moreEvent;
}
