/*
 * Shows locally downloaded files in a grid fragment, with the file-details drawer as its only
 * drawer and this activity as that drawer's listener. onCreate binds to the audio player service,
 * sets the title and sizes the grid columns from an orientation-specific style. If the launching
 * intent carries a non-empty BrowseFolder extra, onCreate starts the fragment there and marks that
 * onDestroy should store the fragment's folder path through CommonResource. Key presses go to the
 * fragment first, and the service reference is kept current by the connection callbacks.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;

public class DownloadFolderActivity extends AbstractFileDetailsDrawerLayoutActivity implements DrawerLayout.DrawerListener{	
	private DownloadFolderFileListFragment mDownloadFolderFileListFragment = null;
	private CommonResource.AudioServiceToken mToken = null;
	private AudioPlayerService mAudioPlayerService = null;
	private boolean mRestoreCurrentFolder = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Token kept so onDestroy can unbind with it.
		mToken = CommonResource.bindToAudioPlayerService(this, mServiceConnection);
		mDownloadFolderFileListFragment = (DownloadFolderFileListFragment)this.getSupportFragmentManager().findFragmentById(R.id.item_download_folder_list);
		mActionBar = super.getSupportActionBar();
		if(mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.localFolder);
		}
		changeGridViewNumColumns();
		// Requires the launching intent to carry extras; an empty or missing BrowseFolder leaves
		// the fragment's default folder.
		String browseFolder = getIntent().getExtras().getString("BrowseFolder");
		if(browseFolder != null && browseFolder.length() > 0) {
			mDownloadFolderFileListFragment.setDefaultBrowseFolder(browseFolder);
			mRestoreCurrentFolder = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		CommonResource.unbindFromAudioPlayerService(mToken);
		super.onDestroy();
		// Only when started with BrowseFolder is the fragment's restore path list written back
		// through CommonResource.setCurrentFolderPath.
		if(mDownloadFolderFileListFragment != null && mRestoreCurrentFolder) {
			CommonResource.setCurrentFolderPath(mDownloadFolderFileListFragment.getRestoreCurrentFolderPathLinkedList());
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Column count comes from a different style per orientation, so it is recomputed on each
		// configuration change.
		changeGridViewNumColumns();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The fragment consumes the key when keyDownEvent returns true; otherwise default activity
		// handling applies.
		return (mDownloadFolderFileListFragment != null && mDownloadFolderFileListFragment.keyDownEvent(keyCode, event)) ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onDrawerClosed(View drawerView) {
		// Each close of the file-details drawer disables its slide-out and refreshes the options
		// menu.
		disableFileDetailsDrawerSlideOut(true);
		super.invalidateOptionsMenu(); 
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		super.invalidateOptionsMenu(); 
	}
	
	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {		
	}

	@Override
	public void onDrawerStateChanged(int newState) {
	}
	
	@Override
	protected int getDrawerLayoutId() {
		return R.layout.hd_activity_download_folder;
	}	
	
	@Override
	protected DrawerLayout.DrawerListener getDrawerListener() {
		return this;
	}
	
	@Override
	public boolean isDrawersOpen() {
		// The file-details drawer is the only drawer here, so only it is checked or closed.
		return isFileDetailsDrawerOpen();
	}

	@Override
	public void closeDrawers() {
		openFileDetailsDrawer(false);
	}
		
	private void changeGridViewNumColumns() {
		int numColumns = getGridViewNumColumns();
		// Applies the count only when it is positive and differs from the grid's current value,
		// which avoids redundant relayouts.
		if(numColumns > 0 && mDownloadFolderFileListFragment != null && mDownloadFolderFileListFragment.mGridView != null
				&& mDownloadFolderFileListFragment.mGridView.getNumColumns() != numColumns) {
			mDownloadFolderFileListFragment.mGridView.setNumColumns(numColumns);
		}
	}
	
	/**
	 * Reads android:numColumns from the portrait or landscape style, falling back to 4 when the
	 * attribute is absent.
	 */
	public int getGridViewNumColumns() {
		int ret = 4;
		int styleId = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 
				R.style.DownloadFileListGridItemNumColumns : R.style.DownloadFileListGridItemNumColumns_Landscape;
		int[] attrs = {android.R.attr.numColumns};	
		TypedArray a = this.obtainStyledAttributes(styleId, attrs);
		ret = a.getInt(0, 4);
		return ret;
	}
	
	/**
	 * mAudioPlayerService is set from the binder's getService on connect and cleared on
	 * disconnect.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName classname, IBinder obj) {			
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder) obj).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			mAudioPlayerService = null;
		}
	};	
}
