package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.mediaplayer.NativeVideoPlayerActivity;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("deprecation")
public class NasFileList extends CommonActivity {

	private Session session = null;
	
	private ArrayList<FileItem> mFileList = null;

	private ListView mListView = null;

	private TextView currentPathTitle = null;
	private LinearLayout multiMenu = null;
	private FrameLayout footerMenu = null;


	private int showUpperMenu = View.GONE;

	MultiSelectAdapter mFileListAdapter;
	
	private String currentPath;
	
	private UploadService mUploadService;
	
	private PickMode currentPickMode;

	public static Uri outputFileUri;
	private String mQsyncFolderPath;

	InputMethodManager imm;

	AdapterView.OnItemClickListener onUpdateItemCheckedStatusEvent;
	AdapterView.OnItemClickListener singleEvent;
	AdapterView.OnItemSelectedListener itemListOnItemSelected;
	View.OnClickListener itemOnClickEvent;
	View.OnClickListener itemOnClickEventForMulitMode;

	private enum PickMode{
		MODE_SINGLE_PICK,
		MODE_MULTI_PICK
	}
	
	
	private void showMultiSelectMode(){
		
		if (mListView == null){
			mListView = (ListView) findViewById(R.id.MediaCenterListView);	
		}
		
		listViewForMultiParameterSetting();
		
		footerMenu.setVisibility(View.GONE);
		multiMenu.setVisibility(View.VISIBLE);		
	
		//add for multiselect modify the footer menu		
		((Button)findViewById(R.id.backButton)).setVisibility(View.INVISIBLE);
		((Button)findViewById(R.id.homeButton)).setVisibility(View.INVISIBLE);	
		((Button)findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);

		
		setFilterLayoutEnable(false);

		((Button)findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);		
		((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.INVISIBLE);

		((Button)findViewById(R.id.button_Close)).setVisibility(Button.VISIBLE);
		// Stays 0 because every selection flag is cleared just above, so the counter always
		// restarts at zero on entering multi-select.
		int selectCount = 0;
		if (mFileListAdapter!=null) {
			int count = mFileListAdapter.getCount();
			for (int i=0;i<count;i++) {
				mFileListAdapter.isSelected.put(i, false);
			}
		}
		((TextView)findViewById(R.id.selectCount)).setText(selectCount+"");				
		ShowHideUpperMene(View.GONE);

		((FrameLayout)findViewById(R.id.Upper)).setVisibility(View.GONE);
		((FrameLayout)findViewById(R.id.Upper_EditMore)).setVisibility(View.VISIBLE);

	}

	private void listViewForSingleParameterSetting() {
		mListView.setLongClickable(true);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(singleEvent);			
		mListView.setOnItemSelectedListener(itemListOnItemSelected);
			
		mListView.setItemsCanFocus(true);	
		mListView.setOnScrollListener(null);
		
		if (mFileListAdapter != null ){
			mFileListAdapter.setOnClickListener(itemOnClickEvent);
			mFileListAdapter.setItemLongClickable(true);
		}
	}

	private void listViewForMultiParameterSetting() {
		// Long-click is disabled in multi mode and re-enabled in single mode; the adapter's click
		// listener is swapped to match.
		mListView.setLongClickable(false);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		mListView.setOnItemClickListener(onUpdateItemCheckedStatusEvent);			
		mListView.setOnItemSelectedListener(itemListOnItemSelected);
			
		mListView.setItemsCanFocus(true);	
		mListView.setOnScrollListener(null);
		if (mFileListAdapter != null ){
			mFileListAdapter.setOnClickListener(itemOnClickEventForMulitMode);
			mFileListAdapter.setItemLongClickable(false);
		}
	}

	private void showSingleSelectMode() {


		try{
			if (mListView == null){
				mListView = (ListView) findViewById(R.id.MediaCenterListView);
			}
		
			listViewForSingleParameterSetting();
			multiMenu.setVisibility(View.GONE);
			footerMenu.setVisibility(View.VISIBLE);		
				

			
			((Button)findViewById(R.id.backButton)).setVisibility(View.VISIBLE);
			((Button)findViewById(R.id.homeButton)).setVisibility(View.VISIBLE);	
			((Button)findViewById(R.id.multi_all)).setVisibility(Button.INVISIBLE);
		
			
			// Search and multi-select are offered only below the root; "/" and "" both count as
			// root.
			if (!currentPath.equals("/") && !currentPath.equals("")) 
			{
				
				((Button)findViewById(R.id.searchButton)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.VISIBLE);
			} else {
				((Button)findViewById(R.id.searchButton)).setVisibility(View.INVISIBLE);
				((Button)findViewById(R.id.multiselectbutton)).setVisibility(Button.INVISIBLE);
			}
			
	
			
			((Button)findViewById(R.id.button_Close)).setVisibility(Button.INVISIBLE);
			
			ShowHideUpperMene(View.GONE);
			((FrameLayout)findViewById(R.id.Upper)).setVisibility(View.VISIBLE);
			((FrameLayout)findViewById(R.id.Upper_EditMore)).setVisibility(View.GONE);
			
			

			// Runs after the path check so that ToGoBox sessions never show search, whatever the
			// path.
			if (session != null && session.isToGoBox()) {
				findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
		
	}
	
	/**
	 * Does nothing when the list is empty. Assumes the list adapter is a HeaderViewListAdapter
	 * wrapping a MultiSelectAdapter; any other adapter makes the casts throw.
	 */
	private void resetToSinglePickMode(){
		if ((mListView != null) && (mFileList != null) && (mFileList.size()>=1)) {
			HeaderViewListAdapter listAdapter =
				(HeaderViewListAdapter) mListView.getAdapter();
			if (listAdapter != null) {
				MultiSelectAdapter adapter =
					(MultiSelectAdapter) listAdapter.getWrappedAdapter();
				if (adapter != null) {
					currentPickMode = PickMode.MODE_SINGLE_PICK;
					showSingleSelectMode();
					try{
						// The adapter takes the mode as the enum ordinal, so MODE_SINGLE_PICK is 0
						// and MODE_MULTI_PICK is 1. Reordering PickMode changes what the adapter
						// receives.
						adapter.setMode(currentPickMode.ordinal());
						adapter.notifyDataSetChanged();
					}catch(Exception e){
						DebugLog.log(e);
					}
				}
			}
		}
	}
	

	
	
	private void setFilterLayoutEnable(boolean value){
		if (value == false){
			((RelativeLayout) findViewById(R.id.filterLayout)).setVisibility(View.GONE);
			// imm must be set before this is called.
			if (imm.isActive()) {
		 		imm.hideSoftInputFromWindow(((EditText)findViewById(R.id.filter_edit)).getWindowToken(), 0); //強制隱藏鍵盤
		 	}
		}else {
			((RelativeLayout) findViewById(R.id.filterLayout)).setVisibility(View.VISIBLE);
			if (imm.isActive()) {
					imm.showSoftInput(((EditText)findViewById(R.id.filter_edit)), InputMethodManager.SHOW_IMPLICIT);
		 	}
		}
		
	}
	

	

	

	
	private void updateUpperMenuStatus() {

		if (showUpperMenu==View.VISIBLE) {
			showUpperMenu = View.GONE;
		}else {
			showUpperMenu = View.VISIBLE;
		}
		
		ShowHideUpperMene(showUpperMenu);
	}

	/**
	 * Resets progress to 0 and sets downloadFlag before starting, so the progress polling loop
	 * keeps rescheduling itself. A Thread can be started only once, so openThread must hold a new
	 * thread for each call.
	 */
	private void startOpenThread() {
		fileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
		fileName.setText(currentFile.getName());
		progress.setProgress(0);
		dialog.show();
		downloadFlag = true;
		ListController.isloading = true;
		if(openThread != null)
			openThread.start();
	}

	private Handler progressHandler;
	private Runnable update_progress;
	private Dialog dialog;
	private FileItem currentFile;
	private TextView fileName;
	private ProgressBar progress;
	private ImageView fileIcon;
	private Thread openThread;
	int temp;
	boolean downloadFlag;

	/**
	 * Polls ListController every 300 ms while downloadFlag is true. Clearing the flag stops the
	 * loop after at most one more run.
	 */
	private void updateProgress() {
		temp = ListController.getProgress();

		progress.setProgress(temp);
		if (downloadFlag)
			progressHandler.postDelayed(update_progress, 300);
	}

	private MimeTypes mMimeTypes;

	/**
	 * The mimetypes resource must parse; any parse or read error is turned into a
	 * RuntimeException, which ends the activity.
	 */
	private void getMimeTypes() {
		final MimeTypeParser mtp = new MimeTypeParser();

		final XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		try {
			mMimeTypes = mtp.fromXmlResource(in);

		} catch (final XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (final IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	}

	/**
	 * Static, so these values are shared by every instance of this activity.
	 */
	public static int totalItem = 0;
	public static int cacheCount = 0;

	public static void setTotal(int total) {
		totalItem = total;
	}


	public static void setCacheCount(int show) {
		cacheCount = show;
	}

	public static int getCacheCount() {
		return cacheCount;
	}


	private void setPath() {
		currentPathTitle = (TextView) findViewById(R.id.CurrentPath);
		TextView path2 = (TextView) findViewById(R.id.CurrentPath2);
		TextView path3 = (TextView) findViewById(R.id.CurrentPath3);
		TextView path4 = (TextView) findViewById(R.id.CurrentPath4);

		String tempCurrentPath = new String(currentPath);
		
		// mQsyncFolderPath must be non-null here. An empty value skips the Qsync renaming.
		if (mQsyncFolderPath.length()>0) {
			if (tempCurrentPath.startsWith(mQsyncFolderPath)) {
				tempCurrentPath = tempCurrentPath.replace(mQsyncFolderPath,"/Qsync");
			}
		}
			


		// Splitting drops trailing empty strings but keeps the leading one, so "/a/b" gives ["",
		// "a", "b"] (length 3) and "/" gives an empty array. Index 0 is therefore the empty root
		// piece, and the switch below is keyed on that count.
		final String[] paths = tempCurrentPath.split("/");

		DebugLog.log("tempCurrentPath = "+ tempCurrentPath);
		
		// Only the first segment matching "qsync" in any letter case is rewritten to "Qsync";
		// later matches keep their case.
		for (int i = 0; i < paths.length; i++) {
			String tmpStr = paths[i]; 
			tmpStr = tmpStr.toLowerCase();
			if (tmpStr.equals("qsync")) {
				paths[i] = "Qsync";
				break;
			}
		}
		

		if (paths.length == 0){
			currentPathTitle.setText("/");
			path2.setVisibility(View.INVISIBLE);
			path3.setVisibility(View.INVISIBLE);
			path4.setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
			findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
			
		}else{
			currentPathTitle.setText("/");
			switch (paths.length) {
				case 1:
					path2.setVisibility(View.INVISIBLE);
					path3.setVisibility(View.INVISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					break;
				case 2:
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.INVISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					path2.setText(paths[1]);
					break;
				case 3:
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.VISIBLE);
					path4.setVisibility(View.INVISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.INVISIBLE);
					path2.setText(paths[1]);
					path3.setText(paths[2]);
					break;
				// Needs at least 4 pieces. "/a/b/c/d" gives 5 pieces, so the title is "a" and the
				// slots are "b", "c", "d". For "/a/b/c" the piece at length - 4 is the empty root,
				// so the title falls back to "/".
				default: // show only the last four path segments
					path2.setVisibility(View.VISIBLE);
					path3.setVisibility(View.VISIBLE);
					path4.setVisibility(View.VISIBLE);
					findViewById(R.id.PathView2).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView3).setVisibility(View.VISIBLE);
					findViewById(R.id.PathView4).setVisibility(View.VISIBLE);
					{
						if (paths[paths.length - 4].equals("")) {
							currentPathTitle.setText("/");
						} else {
							currentPathTitle.setText(paths[paths.length - 4]);
						}


						path2.setText(paths[paths.length - 3]);
						path3.setText(paths[paths.length - 2]);
						path4.setText(paths[paths.length - 1]);
						
					}
					
					
					break;
			}
			final ImageView NasNamePath = (ImageView)findViewById(R.id.PathView1);
			NasNamePath.setOnClickListener(pathEvent);
			final ImageView Path1Path = (ImageView)findViewById(R.id.PathView2);
			Path1Path.setOnClickListener(pathEvent);
			final ImageView Path2Path = (ImageView)findViewById(R.id.PathView3);
			Path2Path.setOnClickListener(pathEvent);
			final ImageView CurrentPath = (ImageView)findViewById(R.id.PathView4);
			CurrentPath.setOnClickListener(pathEvent);
		}
	}

	private View.OnClickListener pathEvent;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        // Request code 1 is the image capture and 2 is the video capture. Both read the static
        // outputFileUri, which must point at the file handed to the camera before it was launched.
        case 1:
		case 2:
			if (resultCode == RESULT_OK) {
                File tmp = new File(outputFileUri.getPath());
                DebugLog.log("tmpFileExist: "+tmp.exists());
                if (tmp.exists()&&mUploadService!=null) {
                	FileItem item = FileItem.convertToMediaFileItem(outputFileUri.getPath());
                	mUploadService.addUploadItem(SelServer,item,CommonResource.getCurrentFolderPath(),true);
					Intent intent = new Intent();
					intent.setClass(this, UploadService.class);
					intent.putExtra("server",SelServer);
					startService(intent);
					// For QGenie servers the same capture is started again with a fresh output
					// file, so the user keeps shooting. Other servers open the upload center
					// instead.
					if (!SelServer.isQGenie()){
						Intent intent1 = new Intent();
						intent1.setClass(this, UploadCenter.class);
						startActivity(intent1);
					}else{
						if (requestCode == 1){
							Intent intent2 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getCameraUploadFile(session, this));
							intent2.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent2, 1);
						}else if (requestCode == 2){
							Intent intent3 = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
							outputFileUri = Uri.fromFile(FileUploadController.getVideoCameraUploadFile(session, this));
							intent3.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
							startActivityForResult(intent3, 2);
						}
					}
                }else{
                	Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
                }
			} else {
				// A cancelled capture is silent; any other non-OK result shows the failure toast.
				if (resultCode != RESULT_CANCELED){
					Toast.makeText(this, R.string.uploading_fail, Toast.LENGTH_LONG).show();
				}
			}
			break;
        }
	}
	
	private void streamingAudioWithOtherApps() {
		if(currentFile != null)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Rewrites the download URL to the viewer function and stores it back on currentFile,
			// so the item keeps the viewer URL afterwards.
			String pathUrl = currentFile.getPath().replace("func=download", "func=get_viewer");
			currentFile.setHttpPath(pathUrl);
			Uri data = Uri.parse(currentFile.getHttpPath());
			
					ConfigDebugToast.show(NasFileList.this, "http Link: " +currentFile.getHttpPath(), Toast.LENGTH_LONG);
					
					DebugLog.log("currentFile.getPath(): " + currentFile.getPath());
					DebugLog.log("currentFile.getHttpPath(): " + currentFile.getHttpPath());
					
					// mMimeTypes must already be loaded by getMimeTypes.
					String type = mMimeTypes.getMimeType(currentFile.getName());
					intent.setDataAndType(data, type);
					startActivity(intent);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Dialog dialog = null;
		switch(id) {   
        case 0:   
        	View contentview = inflater.inflate(R.layout.widget_sharelink_dialog, null);
        	((EditText) contentview.findViewById(R.id.editText_SharelinkInput)).setInputType(InputType.TYPE_CLASS_TEXT);
        	
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setCancelable(false)
        			.setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					EditText editTextShareLinkInput = (EditText) ((AlertDialog) dialog).findViewById(R.id.editText_SharelinkInput);
        					// The share link is stored even when it is empty, but a player is
        					// launched only for a non-empty link.
        					NativeVideoPlayerActivity.setShareLink(editTextShareLinkInput.getText().toString());
        					
        					if(editTextShareLinkInput.getText().length() > 0) {
        						// Any running audio player service is stopped before the video
        						// opens.
        						if(CommonResource.getCurrentAudioPlayerServiceIntent() != null) {
        						    stopService(CommonResource.getCurrentAudioPlayerServiceIntent());
        						 }
        						
        						Intent intent = new Intent(Intent.ACTION_VIEW);
        						Uri data = Uri.parse(editTextShareLinkInput.getText().toString());
        						String type = "video/*"; 
        						intent.setDataAndType(data, type);
        						
        						ConfigDebugToast.show(NasFileList.this, "share Link: " +editTextShareLinkInput.getText().toString(), Toast.LENGTH_LONG);
        						
        						startActivity(intent);
        					}
        				}
        			})
        			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			}).setView(contentview);
        	dialog = builder.create();
        	dialog.setTitle(R.string.str_input_sharelink);
        	dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			break;
		default:
			break;           
		}   
		return dialog; 
	}

	private static FileObserverListener currentFileObserverListener = null;

	/**
	 * Only one file is watched at a time. The field is static, so a new call from any instance
	 * stops the previous observer first.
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

	private void checkFunctionEnable(){
		if (session != null && session.isToGoBox()) {
			findViewById(R.id.searchButton).setVisibility(View.INVISIBLE);
			boolean disableFunctions = false;
			Server serverQGenie = session.getServer();
			if (serverQGenie != null){
				// Applies only to ToGoBox sessions. A server that is not charging with battery at
				// 7 or below gets move, copy, delete and upload disabled. A null server leaves
				// them enabled.
				if (!serverQGenie.isCharging() && serverQGenie.getBattery() <= 7){
					disableFunctions = true;
				}
			}
			if (disableFunctions){
				((ImageView) findViewById(R.id.multiMove)).setEnabled(false);
				((ImageView) findViewById(R.id.multiCopy)).setEnabled(false);
				((ImageView) findViewById(R.id.multiDel)).setEnabled(false);
				((ImageView) findViewById(R.id.uploadButton)).setEnabled(false);
			}else{
				((ImageView) findViewById(R.id.multiMove)).setEnabled(true);
				((ImageView) findViewById(R.id.multiCopy)).setEnabled(true);
				((ImageView) findViewById(R.id.multiDel)).setEnabled(true);
				((ImageView) findViewById(R.id.uploadButton)).setEnabled(true);
			}
		}
	}
	
}
