/*
 * Shared base for file list fragments. It keeps a list view and a grid view over the same FileItem
 * list, switches between them, sorts the list, and handles commands sent from the file-details
 * drawer. View type and sort order are stored in the "qfile_preferences" shared preferences.
 * sortingFile reads them back on every sort, so a change made in the sorting dialog is written
 * first and applied after. Drawer commands travel as local broadcasts built by
 * sendFileDetailCommandBroadcast; each fragment registers a receiver in onCreate and unregisters
 * it in onDestroy. The receiver hands the folder flag, index and command to doFileDetailCommand,
 * which here only closes the host's drawers.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BaseFileListFragment extends Fragment {    
    /**
     * Command codes carried in the FILE_DETAIL_COMMAND extra; 0, open, is also what the receiver
     * uses when that extra is absent.
     */
    public static final int FILE_DETAIL_CMD_OPEN = 0;
    public static final int FILE_DETAIL_CMD_SHARE_LINK = 1;
    public static final int FILE_DETAIL_CMD_SHARE_FILE = 2;
    public static final int FILE_DETAIL_CMD_DOWNLOAD = 3;
    public static final int FILE_DETAIL_CMD_OPEN_IN = 4;
    public static final int FILE_DETAIL_CMD_RENAME = 5;
    public static final int FILE_DETAIL_CMD_COPY = 6;
    public static final int FILE_DETAIL_CMD_MOVE = 7;
    public static final int FILE_DETAIL_CMD_DELETE = 8;
    public static final int FILE_DETAIL_CMD_STREAM_IN = 9;
    public static final int FILE_DETAIL_CMD_ADD_TO_TRANSCODE_QUEUE = 10;
    public static final int FILE_DETAIL_CMD_REMOVE_FROM_TRANSCODE_QUEUE = 11;
    public static final int FILE_DETAIL_CMD_FROM_NAS_TO_AIRPLAY = 12;
	public static final int FILE_DETAIL_CMD_FROM_NAS_TO_DLNA = 13;
	public static final int FILE_DETAIL_CMD_ZIP = 14;
	public static final int FILE_DETAIL_CMD_UNZIP = 15;
    
    /**
     * Action and extra keys shared by the static sender and the receiver below.
     */
    public static final String FILE_DETAIL_COMMAND_BROADCAST_ACTION = "FileDetailCommandBroadcastAction";
    public static final String FILE_DETAIL_FOLDER_TYPE = "FileDetailFolderType";
    public static final String FILE_DETAIL_INDEX = "FileDetailIndex";
    public static final String FILE_DETAIL_COMMAND = "FileDetailCommand";

    
    protected Activity mActivity = null;
    
    /**
     * True shows mListView and hides mGridView; false does the reverse.
     */
    protected boolean mListViewType = true;
	protected ListView mListView = null;
	protected GridView mGridView = null;
	/**
	 * Column count read from the host activity in onCreate.
	 */
	protected int mGridViewNumColumns = 0;
	protected MultiSelectAdapter mFileListAdapter = null;
	protected MultiSelectAdapter mFileGridAdapter = null;
	/**
	 * The one list that both adapters show; sorting reorders it in place and then resets both
	 * adapters.
	 */
	protected ArrayList<FileItem> mFileList = null;
	
	protected FileDetailCommandReceiver mFileDetailCommandReceiver = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Activity activity = getActivity();
        mFileDetailCommandReceiver = new FileDetailCommandReceiver();
        // Registered with the host's local broadcast manager, so only broadcasts sent within this
        // app process reach it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mFileDetailCommandReceiver, new IntentFilter(FILE_DETAIL_COMMAND_BROADCAST_ACTION));
        
        // Each known host is asked for its column count, and any host that is neither
        // NasFileListHD nor DownloadFolderActivity is cast to AdvancedSearchActivity.
        if(activity instanceof NasFileListHD){
            mGridViewNumColumns = ((NasFileListHD)activity).getGridViewNumColumns();
        }
        else if(activity instanceof DownloadFolderActivity){
            mGridViewNumColumns = ((DownloadFolderActivity)activity).getGridViewNumColumns();
        }
        else{
        	mGridViewNumColumns = ((AdvancedSearchActivity)activity).getGridViewNumColumns();
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        if ( mFileDetailCommandReceiver != null ) {
        	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFileDetailCommandReceiver);
        }
    }
    
    protected void viewTypeChanged( boolean isListView ) {
		mListViewType = isListView;

		// Saves the choice under "is list view" with a synchronous commit before the views are
		// switched.
		SharedPreferences pref = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is list view", isListView);
		editor.commit();
		
		displayFilesByViewType();
	}
	
	protected void displayFilesByViewType() {
		mListView.setVisibility( mListViewType ? View.VISIBLE : View.GONE );
		mGridView.setVisibility( mListViewType ? View.GONE : View.VISIBLE );
		// Rebuilds the options menu so it matches the new view type.
		mActivity.invalidateOptionsMenu();
	}
	
	protected void showSortingOptionMenu() {
		// The names fill the single-choice rows, and the entry at the same position in the value
		// array is what gets stored, so both arrays must share order and length.
		String [] sortingTypeNameLists = getResources().getStringArray(R.array.sorting_type_name_lists);
		final int [] sortingTypeValueLists = getResources().getIntArray(R.array.sorting_type_value_lists);
		if ( sortingTypeNameLists == null || sortingTypeValueLists == null )
			return ;
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, 
				android.R.layout.simple_list_item_single_choice, sortingTypeNameLists);
		if ( adapter == null )
			return ;
		
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if ( inflater == null )
			return ;
		View v = inflater.inflate(R.layout.hd_sorting_selection, null);
		if ( v == null )
			return ;
		
		final ListView listView = (ListView) v.findViewById(R.id.list);
		if ( listView == null )
			return ;
		
		// The stored type is used directly as the row to check, and the stored direction picks
		// which button is highlighted: 1 for descending, 0 for ascending.
		final int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
        final int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
        
        listView.setAdapter(adapter);
        listView.setItemChecked(compareType, true);
        
        int [] decorateTextViewId = new int[] { R.id.descending_content, R.id.ascending_content };
        
        for ( int i = 0; i < decorateTextViewId.length; i++ ) {
        	TextView tv = (TextView) v.findViewById(decorateTextViewId[i]);
        	if ( tv == null )
        		continue;
        	
        	// Zero means leave the view's default look; only the button for the current direction
        	// gets the highlight color and the checked icon.
        	int textColor = 0, drawable = 0;
        	
            switch ( decorateTextViewId[i ] ) {
			case R.id.descending_content:
				if ( compareDirection == 1 ) {
					 textColor = R.color.text_color_dialog_button_highlight;
					 drawable = R.drawable.dlg_btn_descending_c;
				}
				break;
				
			case R.id.ascending_content:
				if ( compareDirection == 0 ) {
					textColor = R.color.text_color_dialog_button_highlight;
					drawable = R.drawable.dlg_btn_ascending_c;
				}
				break;
			}
            
            if ( textColor != 0 )
            	tv.setTextColor(getResources().getColor(textColor));

            if ( drawable != 0 )
            	tv.setCompoundDrawablesWithIntrinsicBounds( drawable, 0, 0, 0);
        }
        
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity);	
        dlgBuilder.setTitle(R.string.action_sorting)
        			.setCancelable(true)
        			.setView(v);
        
        final AlertDialog sortingTypeDialog = dlgBuilder.create();
        // The dialog has no OK button; the descending and ascending buttons each apply the choice
        // and dismiss it.
        sortingTypeDialog.setCanceledOnTouchOutside(true);
        sortingTypeDialog.show();
        
        v.findViewById(R.id.descending).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortingTypeDialog.dismiss();				
				
						// Example: row 2 checked and descending pressed sends
						// sortingTypeValueLists[2] with direction 1, compared against the values
						// read when the dialog opened.
						sortingTypeChanged(compareType, compareDirection, sortingTypeValueLists[listView.getCheckedItemPosition()], 1);  // descending
			}
		});
        
        v.findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortingTypeDialog.dismiss();				
				
						sortingTypeChanged(compareType, compareDirection, sortingTypeValueLists[listView.getCheckedItemPosition()], 0);  // ascending
			}
		});
	}
	
	protected void sortingTypeChanged( int oldType, int oldDirection, int type, int direction ) {
		// Nothing is written or re-sorted when both type and direction match the stored ones.
		if ( oldType != type || oldDirection != direction ) {
			
			SharedPreferences pref = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("file_list_sorting_type", type);
			editor.putInt("file_list_sorting_direction", direction);
			editor.commit();
			
			// Sorted in place, then both adapters get the same list, so the list and the grid stay
			// in one order.
			if( mFileList!=null ){
				sortingFile(mFileList);
				
				// Refresh fragment
				mFileListAdapter.setData(mFileList);
				mFileListAdapter.notifyDataSetChanged();
		        
	        	mFileGridAdapter.setData(mFileList);
	        	mFileGridAdapter.notifyDataSetChanged();
			}
		}
	}
	
	protected void sortingFile( ArrayList<FileItem> fileList ) {
		// A null list, or one with zero or one item, is left as it is.
		if ( fileList == null || fileList.size() <= 1 )
			return ;
	
		// Read here rather than passed in, so the sort always follows the stored preference.
		final int compareType = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_type", 0);
		final int compareDirection = mActivity.getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE).getInt("file_list_sorting_direction", 0);
	
		Collections.sort(fileList, new Comparator<FileItem>() {

			// A QSYNC_FOLDER_TYPE item is ranked after the other item before the direction flip at
			// the end, so it sorts last whether the order is ascending or descending.
			@Override
			public int compare(FileItem lFile, FileItem rFile) {
				// Check type
	        	int ret = 0;

	        	// Check qsync folder
				if( lFile.getType().equals(CommonResource.QSYNC_FOLDER_TYPE) )
					return 1;
				else if( rFile.getType().equals(CommonResource.QSYNC_FOLDER_TYPE) )
					return -1;

				// Check folder
				boolean isLFolder = (lFile.getType().equals(CommonResource.FOLDER_TYPE))?true:false;
				boolean isRFolder = (rFile.getType().equals(CommonResource.FOLDER_TYPE))?true:false;
				// Folders rank before files, so folder against file gives -1; because ret is
				// flipped below, descending order puts files first.
				if( isLFolder != isRFolder ){
					ret = (isLFolder)?-1:1;
				}
				else{
					// Same folder, sorting again.
		        	switch(compareType){
		        		case 1: // modified time
		        			// Modified times are compared as strings, ignoring case, so the order
		        			// follows their text.
		        			ret=lFile.getTime().compareToIgnoreCase(rFile.getTime());
		        			break;
		        		case 2: // file size
		        			// Sizes are compared as Integer values.
		        			ret=Integer.valueOf(lFile.getSize()).compareTo(Integer.valueOf(rFile.getSize()));
		        			break;
						case 3: // file type
							// Two folders skip the extension test and fall through to the name
							// comparison.
							if( isLFolder && isRFolder )// Ignore folder type.
								break;
							
							String lname = lFile.getName();
							String rname = rFile.getName();
							int lindex = lname.lastIndexOf('.');
							int rindex = rname.lastIndexOf('.');

							// When neither name has an extension, or both end with a dot, ret
							// stays 0 and the names decide.
							if( (lindex == -1 && rindex == -1) || (lindex+1 == lname.length() && rindex+1 == rname.length()) ){
								break;
							}
							// A name with a real extension ranks after one without: "a.txt"
							// against "b" gives 1, "b" against "a.txt" gives -1, and "a.txt"
							// against "b.jpg" compares "txt" with "jpg".
							if( lindex != -1 && lindex+1 != lname.length() ){
								if( rindex != -1 && rindex+1 != rname.length() ){
									ret = lname.substring(lindex+1).compareToIgnoreCase(rname.substring(rindex+1));
								}else{
									ret = 1;
								}
							}else{
								ret = -1;
							}
							break;
		        	}
		        	
		            // Ties on every criterion, including type 0 or any unknown type, fall back to
		            // a case-insensitive name comparison.
		            if (ret==0){
		            	// Default : sorting by file name.
		            	ret = lFile.getName().compareToIgnoreCase(rFile.getName());
		            }
				}

	            // Direction 0 keeps ascending order; any other value reverses it.
	            ret = (compareDirection==0)?ret:ret*(-1);
	            
	            return ret;
			}


		});
	}
    
    /**
     * Static, so the drawer side can send a command with only a Context; every receiver registered
     * for this action in the process gets it.
     */
    public static void sendFileDetailCommandBroadcast( Context context, boolean isFolder, int index, int command ) {
    	Intent broadcast = new Intent(BaseFileListFragment.FILE_DETAIL_COMMAND_BROADCAST_ACTION);
    	broadcast.putExtra(BaseFileListFragment.FILE_DETAIL_FOLDER_TYPE, isFolder);
    	broadcast.putExtra(BaseFileListFragment.FILE_DETAIL_INDEX, index);
    	broadcast.putExtra(BaseFileListFragment.FILE_DETAIL_COMMAND, command);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
    
    /**
     * The base handling only closes the host's drawers, which requires the host to be an
     * AbstractFileDetailsDrawerLayoutActivity; an override can add the command's own work.
     */
    protected void doFileDetailCommand( boolean fileMode, int index, int command ) {
      ((AbstractFileDetailsDrawerLayoutActivity)mActivity).closeDrawers();
    }
    
    protected class FileDetailCommandReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to folder flag false, index 0 and command 0.
			if ( FILE_DETAIL_COMMAND_BROADCAST_ACTION.equalsIgnoreCase(intent.getAction()) ) {
				boolean folderMode = intent.getBooleanExtra(FILE_DETAIL_FOLDER_TYPE, false);
				int index = intent.getIntExtra(FILE_DETAIL_INDEX, 0);
				int command = intent.getIntExtra(FILE_DETAIL_COMMAND, 0);
				
				// The folder flag arrives as the fileMode argument.
				doFileDetailCommand(folderMode, index, command);
			}
		}
    }   
}
