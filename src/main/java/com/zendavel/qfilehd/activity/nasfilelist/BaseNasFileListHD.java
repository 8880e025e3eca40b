/*
 * Keeps two folder lists in step for a NAS browser: a side list fragment, present only when the
 * layout contains item_folder_list, and a second list inside the navigation drawer. onCreate wires
 * both lists and their transfer, settings and Qgenie buttons to this activity, builds the drawer
 * toggle, then applies the current orientation. When the side fragment exists, portrait hides it
 * and unlocks the drawer, and landscape shows it and locks the drawer closed. Each of those
 * orientation passes posts a delayed message through MsgHandler, which then scrolls the list shown
 * in that orientation so its checked row is visible. addItemFolders and setItemFolderSelected push
 * the same data and selection into both lists, so their positions line up.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;

import java.util.List;

public class BaseNasFileListHD extends AbstractFileDetailsDrawerLayoutActivity implements View.OnClickListener, AdapterView.OnItemClickListener{
	/**
	 * Static, so it is shared by every instance; when true, the home button stays enabled in both
	 * orientations, and in landscape with the side fragment it finishes the activity instead of
	 * hiding.
	 */
	public static boolean SUPPORT_ACTION_HOME_KEY_TO_FINISH = true;
	/**
	 * Message id and delay in milliseconds for the deferred scroll-to-checked-row pass.
	 */
	protected final int MSG_ORIENTATION_CHANGED = 100;
	protected final int TIMEOUT_ORIENTATION_CHANGED = 250;
	/**
	 * Set true in onCreate only when the side fragment is found in the layout;
	 * onOptionsItemSelected reads it.
	 */
	protected boolean mTabletDevice = false;
	protected ItemFolderListFragment mItemFolderListFragment = null;
	protected ListView mItemFolderListView = null;
	protected ItemFolderListAdapter mItemFolderListAdapter = null;
	protected View mDrawerNasListView = null;
	protected ListView mDrawerFolderListView = null;
	protected ActionBarDrawerToggle mDrawerToggle = null;
	/**
	 * Drawer adapter is created in every case, so unlike mItemFolderListAdapter it is never null
	 * after onCreate.
	 */
	protected ItemFolderListAdapter mDrawerFolderListAdapter = null;
	protected MsgHandler mMsgHandler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		// Created before orientationChanged runs at the end of onCreate, which posts to this
		// handler.
		mMsgHandler = new MsgHandler(this);
		mActionBar = getSupportActionBar();
		if(mActionBar != null && SUPPORT_ACTION_HOME_KEY_TO_FINISH) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
		}
		FragmentManager fragmentManager = getSupportFragmentManager();		
		// Finding this fragment is what enables the two-pane behaviour; without it all orientation
		// handling below does nothing.
		mItemFolderListFragment = (ItemFolderListFragment)fragmentManager.findFragmentById(R.id.item_folder_list);		
		if(mItemFolderListFragment != null) {
			mTabletDevice = true;
			mItemFolderListView = mItemFolderListFragment.getListView();
			if(mItemFolderListView != null) {
				mItemFolderListView.setOnItemClickListener(this);
			}	
			mItemFolderListAdapter = (ItemFolderListAdapter)mItemFolderListFragment.getListAdapter();
			mItemFolderListFragment.setTransferStatusClickListener(this);
			mItemFolderListFragment.setSettingsClickListener(this);
			// The Qgenie listener is attached only for a Qgenie server with a non-guest login.
			if(SelServer != null && SelServer.isQGenie() && SelServer.isGuestLogin() == false) {
				mItemFolderListFragment.setQgenieClickListener(this);
			}			
		}
		mDrawerNasListView = findViewById(R.id.nas_list_drawer_container);
		mDrawerFolderListView = (ListView)mDrawerNasListView.findViewById(R.id.rootListView);		
		mDrawerFolderListAdapter = new ItemFolderListAdapter(this, SelServer);
		if(mDrawerFolderListView != null) {
			mDrawerFolderListView.setAdapter(mDrawerFolderListAdapter);
			mDrawerFolderListView.setOnItemClickListener(this);	
			ItemFolderListFragment.setTransferStatusClickListener(mDrawerNasListView, this);
			ItemFolderListFragment.setSettingsClickListener(mDrawerNasListView, this);	
			if(SelServer != null && SelServer.isQGenie() && SelServer.isGuestLogin() == false) {
				ItemFolderListFragment.setQgenieClickListener(mDrawerNasListView, this);
				// The drawer's Qgenie entry is made visible only under the same Qgenie and
				// non-guest condition.
				mDrawerNasListView.findViewById(R.id.qgenie).setVisibility(View.VISIBLE);
			}				 
		}
		// Without the side fragment the toggle always uses the drawer icon; with it, portrait
		// gives the drawer icon and landscape the back arrow.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayoutContainer, 
				(mItemFolderListFragment == null) ? R.drawable.ic_drawer : getHomeAsUpIndicatorDrawable(getResources().getConfiguration().orientation), R.string.app_name, R.string.app_name) {
			public void onDrawerClosed(View view) {
				DebugLog.log("onDrawerClosed");
    			disableFileDetailsDrawerSlideOut(true);
				invalidateOptionsMenu(); 
			}
			public void onDrawerOpened(View drawerView) {
				DebugLog.log("onDrawerOpened");
				invalidateOptionsMenu(); 
			}
		};
		mDrawerLayoutContainer.setDrawerListener(mDrawerToggle);
		// Run once at creation so the starting orientation gets the same show/hide and lock state
		// as later changes.
		orientationChanged(this.getResources().getConfiguration().orientation);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mMsgHandler != null) {
			// Drops a pending scroll message so it is not handled after destruction.
			mMsgHandler.removeMessages(MSG_ORIENTATION_CHANGED);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if(mDrawerToggle != null) {
			// Called after restore so the toggle indicator matches whether the drawer is open.
			mDrawerToggle.syncState();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		if(mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
		orientationChanged(newConfig.orientation);
	}
	
	@Override
	public void onClick(View v) {		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			DebugLog.log("Home button is clicked");
			// Order matters: an open drawer is closed first; otherwise landscape with the side
			// fragment finishes; otherwise the toggle opens or closes the navigation drawer. All
			// three branches report the item as handled.
			if(isDrawersOpen()) {
				closeDrawers();
			}else if(mTabletDevice && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				finish();
			}else {
				mDrawerToggle.onOptionsItemSelected(item);	
			}		
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}
	
	/**
	 * Writes the server name into both the side fragment's root item and the drawer's rootItem
	 * view.
	 */
	public void setServerName(String serverName) {
		if(mItemFolderListFragment != null) {
			mItemFolderListFragment.initNasItemLayout(serverName, this);
		}
		if(mDrawerNasListView != null) {
			View v = mDrawerNasListView.findViewById(R.id.rootItem);
			ItemFolderListFragment.initNasItemLayout(this, v, serverName, this);
		}
	}
	
	public void addItemFolders(List<FileItem> fileItemList) {
		if(mItemFolderListAdapter != null) {
			mItemFolderListAdapter.addItemFolders(fileItemList);
		}
		// Both adapters receive the same list, so a position means the same folder in either list.
		mDrawerFolderListAdapter.addItemFolders(fileItemList);
	}
	
	public void setItemFolderSelected(int position) {
		setItemFolderSelected(position, false);
	}
	
	public void setItemFolderSelected(int position, boolean selection) {
		setItemFolderSelected(position, selection, selection);
	}
	
	/**
	 * Checks the row at the same position in both lists and scrolls each only when its flag is
	 * set; e.g. setItemFolderSelected(3) checks row 3 without scrolling, while
	 * setItemFolderSelected(3, true) also scrolls both lists to it. Out-of-range positions are
	 * ignored.
	 */
	public void setItemFolderSelected(int position, boolean drawerItemSelection, boolean leftItemSelection) {
		if(position >= 0 && position < mDrawerFolderListView.getCount()) {
			if(mDrawerFolderListView != null) {
				mDrawerFolderListView.setItemChecked(position, true);
				if(drawerItemSelection) {
					mDrawerFolderListView.setSelection(position);
				}
			}			
			if(mItemFolderListView != null) {
				mItemFolderListView.setItemChecked(position, true);
				if(leftItemSelection) {
					mItemFolderListView.setSelection(position);
				}
			}		
		}
	}
	
	/**
	 * Linear search of the drawer adapter for the first entry whose mType is 5 and whose name
	 * equals folderName; if nothing matches, nothing is selected.
	 */
	public void setItemFolderSelected(String folderName, boolean selection) {
		int count = mDrawerFolderListAdapter.getCount();
		for(int i = 0 ; i < count ; i ++) {
			ItemFolderListAdapter.ItemFolderData itemFolderData = (ItemFolderListAdapter.ItemFolderData)mDrawerFolderListAdapter.getItem(i);
			if(itemFolderData != null 
					&& itemFolderData.mType == 5
					&& itemFolderData.mName.equals(folderName)) {
				setItemFolderSelected(i, selection);
				break;
			}
		}
	}	
	
	/**
	 * True only for a large-or-bigger screen size class whose density is not 120 dpi; e.g. a large
	 * screen at 160 dpi gives true, and a normal-size screen gives false.
	 */
	private boolean isTabletDevice(Context ctx){	
		boolean isTablet = true;
		boolean xlarge = false;
		DebugLog.log("ScreenLayout="+(ctx.getResources().getConfiguration().screenLayout&
		        Configuration.SCREENLAYOUT_SIZE_MASK));
		xlarge = ((ctx.getResources().getConfiguration().screenLayout&
		        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE);	
		if (xlarge){
		    DisplayMetrics metrics = new DisplayMetrics();
		    getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    DebugLog.log("densityDpi="+metrics.densityDpi);
		    if(metrics.densityDpi == 120/*DENSITY_LOW*/){
		    	isTablet = false;
		    }
		}else{
			isTablet = false;
		}
		return isTablet;	
	}
	
	@Override
	protected int getDrawerLayoutId() {
		return R.layout.hd_activity_nas_file_list;
	}
	
	@Override
	protected DrawerLayout.DrawerListener getDrawerListener() {
		// Returns null because onCreate installs mDrawerToggle as the drawer listener itself.
		return null;
	}
	
	@Override
	public boolean isDrawersOpen() {		
		// Counts as open if either the navigation drawer or the file-details drawer is open.
		return mDrawerLayoutContainer != null && 
				(mDrawerLayoutContainer.isDrawerOpen(mDrawerNasListView)
				|| isFileDetailsDrawerOpen());
	}

	@Override
	public void closeDrawers() {
		mDrawerLayoutContainer.closeDrawer(mDrawerNasListView);
		openFileDetailsDrawer(false);
	}

	/**
	 * Static handler holding the activity reference; every message goes to the activity's private
	 * handleMessage.
	 */
	private static class MsgHandler extends Handler {
		private BaseNasFileListHD mNasFileListHD = null;
		
		public MsgHandler(BaseNasFileListHD nasFileListHD) {
			mNasFileListHD = nasFileListHD;
		}
		
		@Override
		public void handleMessage(Message msg) {
			mNasFileListHD.handleMessage(msg);
		}
		
	}
	

	private int getHomeAsUpIndicatorDrawable(int orientation) {
		int drawableRes = -1;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			drawableRes = R.drawable.ic_drawer;
		}else {
			drawableRes = R.drawable.abc_ic_ab_back_holo_light;
		}
		return drawableRes;
	}	
	
	private void postOrientationChanged() {
		if(mItemFolderListFragment != null) {
			// Removing the pending message first means repeated calls within 250 ms collapse into
			// one scroll pass.
			mMsgHandler.removeMessages(MSG_ORIENTATION_CHANGED);
			mMsgHandler.sendEmptyMessageDelayed(MSG_ORIENTATION_CHANGED, TIMEOUT_ORIENTATION_CHANGED);
		}
	}	

	/**
	 * Does nothing when the side fragment is absent. commitAllowingStateLoss lets the transaction
	 * go through even if instance state was already saved.
	 */
	private void orientationChanged(int orientation) {
		if(mItemFolderListFragment != null) {			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();		
			ItemFolderListFragment itemFolderListFragment = 
					(ItemFolderListFragment)this.getSupportFragmentManager().findFragmentById(R.id.item_folder_list);
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				ft.hide(itemFolderListFragment);
			}else {
				ft.show(itemFolderListFragment);
			}
			ft.commitAllowingStateLoss();				
			if(orientation == Configuration.ORIENTATION_PORTRAIT) {
				mDrawerLayoutContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);					
				if(mActionBar != null) {
					if(SUPPORT_ACTION_HOME_KEY_TO_FINISH == false) {
						mActionBar.setDisplayHomeAsUpEnabled(true);
						mActionBar.setHomeButtonEnabled(true);
					}
					mActionBar.setHomeAsUpIndicator(R.drawable.ic_drawer);
				}
			}else {
				// closeDrawers also closes the file-details drawer, which locking the navigation
				// drawer alone would not do.
				if(isDrawersOpen()) {
					closeDrawers();
				}
				mDrawerLayoutContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
				if(mActionBar != null) {
					if(SUPPORT_ACTION_HOME_KEY_TO_FINISH) {
						mActionBar.setHomeAsUpIndicator(R.drawable.abc_ic_ab_back_holo_light);
					}else {
						mActionBar.setDisplayHomeAsUpEnabled(false);
						mActionBar.setHomeButtonEnabled(false);
					}
				}
			}	
			// Replaces any pending message, so rapid rotations produce a single scroll 250 ms
			// after the last one.
			mMsgHandler.removeMessages(MSG_ORIENTATION_CHANGED);
			mMsgHandler.sendEmptyMessageDelayed(MSG_ORIENTATION_CHANGED, TIMEOUT_ORIENTATION_CHANGED);
		}
	}	
	
	/**
	 * Portrait shows the drawer list and landscape the side list, so the checked row is read from
	 * whichever list is visible.
	 */
	protected void ensureItemVisible(int orientation) {
		ListView listView = null;
		if(orientation == Configuration.ORIENTATION_PORTRAIT) {
			listView = mDrawerFolderListView;
		}else {
			listView = mItemFolderListView;
		}
		if(listView != null) {
			ensureItemVisible(listView, listView.getCheckedItemPosition());
		}
	}
	
	/**
	 * Scrolls only when the row lies outside the visible range. With first=10 and last=19,
	 * position 5 gives setSelection(5), and position 25 gives setSelection(25+1-9) = 17; rows 10
	 * to 18 leave the list alone. No checked row gives -1, which the range check rejects.
	 */
	private void ensureItemVisible(ListView listView, int position) {
		if(listView != null && position >= 0 && position < listView.getCount()) {
			int first = listView.getFirstVisiblePosition();
			int last = listView.getLastVisiblePosition();
			if(position < first) {				
				listView.setSelection(position);
			}else if(position >= last) {
				listView.setSelection(position + 1 - (last - first));
			}
		}
	}		
	
	private void handleMessage(Message msg) {
		switch(msg.what) {
		case MSG_ORIENTATION_CHANGED:
			// Reads the orientation when the message runs, not when it was posted.
			ensureItemVisible(this.getResources().getConfiguration().orientation);
			break;
		}
	}	
}
