/*
 * Swaps one of three content fragments into R.id.item_folder_container: the NAS file list, the
 * download folder list or the share link list. It does so in response to clicks in the side folder
 * list, the drawer and the root item. Each swap removes the other two fragments and nulls their
 * fields, and the matching getter returns null for any fragment not shown. On a fresh start it
 * binds to the audio player service and adds a NAS list told to list the root. On recreation it
 * takes back whichever of the three the fragment manager restored. Footer clicks go to the NAS
 * fragment's handlers when it exists and to local fallbacks otherwise. nasFolderChanged maps a
 * path to the folder row to check in both lists.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.sharelinklist.ShareLinkListFragment;
import com.zendavel.qfilehd.activity.transferstatus.TransferStatusSummary;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;

public class NasFileListHD extends BaseNasFileListHD {
	private static String Tag="[AudioPlayerService] --->";
	/**
	 * Argument keys for the content fragments: KEY_INTENT holds an Intent carrying "server" and,
	 * for a folder jump, "current_folder_path". KEY_DO_ROOT_LIST is true on first launch and false
	 * when a specific folder is opened.
	 */
	public static final String KEY_INTENT = "Intent";
	public static final String KEY_DO_ROOT_LIST = "DoRootList";
	
	private NasFileListFragment mNasFileListFragment = null;
	private DownloadFolderFileListFragment mDownloadFolderFileListFragment = null;
	private ShareLinkListFragment mShareLinkListFragment = null;
	
	/**
	 * Returned by the bind call and handed back on unbind in onDestroy. It stays null after a
	 * recreation, because binding only happens when savedInstanceState is null.
	 */
	private CommonResource.AudioServiceToken mToken = null;
	private AudioPlayerService mAudioPlayerService = null;
	/**
	 * Keeps mAudioPlayerService null until the service connects and after it disconnects, so
	 * readers of that field must check for null.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {		
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder)service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName className) {		
			mAudioPlayerService = null;
		}				
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState == null) {
			mToken = CommonResource.bindToAudioPlayerService(this, mServiceConnection);	
		}
					
		// The fragment fields are set here and in the click handlers. After a recreation the
		// restored fragment is taken back from the fragment manager.
		if (savedInstanceState != null) {
			Object restored = getSupportFragmentManager().findFragmentById(R.id.item_folder_container);
			if (restored instanceof NasFileListFragment) {
				mNasFileListFragment = (NasFileListFragment) restored;
			}
			else if (restored instanceof DownloadFolderFileListFragment) {
				mDownloadFolderFileListFragment = (DownloadFolderFileListFragment) restored;
			}
			else if (restored instanceof ShareLinkListFragment) {
				mShareLinkListFragment = (ShareLinkListFragment) restored;
			}
		}
		// A fresh start adds the NAS list directly. On recreation the manager has already re-added
		// the saved fragment, and adding another here would stack a second one in the container.
		if (savedInstanceState == null) {
			mNasFileListFragment = new NasFileListFragment();
			Bundle arg = new Bundle();
			arg.putParcelable(KEY_INTENT, getIntent());
			arg.putBoolean(KEY_DO_ROOT_LIST, true);
			mNasFileListFragment.setArguments(arg);
			
			getSupportFragmentManager().beginTransaction()
				.add(R.id.item_folder_container, mNasFileListFragment).commit();
			
			// The qgenie view is shown only when the server reports that flag and the login is not
			// a guest one; this check runs only on a fresh start.
			if (SelServer != null && SelServer.isQGenie() && !SelServer.isGuestLogin()) {
				findViewById(R.id.qgenie).setVisibility(View.VISIBLE);
			}
		}		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		CommonResource.unbindFromAudioPlayerService(mToken);
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		changeGridViewNumColumns();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The NAS fragment gets the key first, and the download fragment is asked only if the NAS
		// fragment does not take it. When SUPPORT_ACTION_HOME_KEY_TO_FINISH is false, Back is
		// consumed here even if neither fragment handles it, so it never reaches super.onKeyDown.
		if ((mNasFileListFragment != null && mNasFileListFragment.keyDownEvent(keyCode, event))
				|| (mDownloadFolderFileListFragment != null && mDownloadFolderFileListFragment.keyDownEvent(keyCode, event))
				|| (SUPPORT_ACTION_HOME_KEY_TO_FINISH == false && keyCode == KeyEvent.KEYCODE_BACK)) {
			return true;
		}
		
		return super.onKeyDown(keyCode, event);	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case ItemFolderListFragment.ID_LOGOUT:
			finish();
			break;
		case R.id.rootItem:
			// A null item makes changeToNasFolder open the NAS root, either inside the existing
			// NAS fragment or in a new one with an empty start path.
			changeToNasFolder(null);
			closeDrawers();
			break;
		case R.id.transferStatus:
			if (mNasFileListFragment != null) {
				// When the NAS fragment exists, its own public click listeners run so its
				// behaviour applies. The local fallbacks below are used only while another
				// fragment is shown.
				mNasFileListFragment.enterTransferStatusEvent.onClick(v);
			}
			else {
				showTransferStatusSummary();
			}
			break;
		case R.id.settings:
			if (mNasFileListFragment != null) {
				mNasFileListFragment.enterSettingEvent.onClick(v);
			}
			else {
				showSettings();
			}
			break;
		case R.id.qgenie: {
			// The clicked view is copied into a final local so the menu callback can pass it on.
			// Both menu entries do nothing unless the NAS fragment is the one shown.
			final View view = v;
			PopupMenu popupMenu = new PopupMenu(this, v);
	        popupMenu.getMenuInflater().inflate(R.menu.qgenie_menu, popupMenu.getMenu());
	        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
					case R.id.qgenie_settings:
						if (mNasFileListFragment != null) {
							mNasFileListFragment.enterToGoBoxSettingsEvent.onClick(view);
						}
						break;
					case R.id.qgenie_phonebook:
						if (mNasFileListFragment != null) {
							mNasFileListFragment.enterContactsBackupEvent.onClick(view);
						}
						break;
					}
					
					return false;
				}        	
	        });
	        popupMenu.show();
		} break;
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions from either list are resolved through mDrawerFolderListAdapter, which relies
		// on both lists showing the same items in the same order.
		if (parent == mItemFolderListView || parent == mDrawerFolderListView) {
			ItemFolderListAdapter.ItemFolderData itemFolderData = (ItemFolderListAdapter.ItemFolderData) mDrawerFolderListAdapter.getItem(position);
			if (itemFolderData != null) {
				setItemFolderSelected(position, parent != mDrawerFolderListView, parent != mItemFolderListView);
				
				if (parent == mDrawerFolderListView) {
					closeDrawers();
				}
				
				// Types 2 and 3 either notify their fragment if it is already shown or swap it in.
				// Types 4 and 5 go to the NAS list. Any other type only updates the selection.
				switch (itemFolderData.mType) {
				case 2: // download folder
					if (mDownloadFolderFileListFragment != null) {
						mDownloadFolderFileListFragment.onDownloadFolderClicked();
					}
					else {
						// The NAS root row loses its checked background because a non-NAS folder
						// now owns the selection.
						setNasRootItemSelected(false);
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						
						if (mNasFileListFragment != null) {
							ft.remove(mNasFileListFragment);
							mNasFileListFragment = null;
						}					
						if (mShareLinkListFragment != null) {
							ft.remove(mShareLinkListFragment);
							mShareLinkListFragment = null;
						}
						
						mDownloadFolderFileListFragment = new DownloadFolderFileListFragment();
						ft.add(R.id.item_folder_container, mDownloadFolderFileListFragment);
						ft.commit();
					}
					break;
				case 3: // share link folder
					if (mShareLinkListFragment != null) {
						mShareLinkListFragment.onShareLinkFolderClicked();
					}
					else {
						setNasRootItemSelected(false);
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
						
						if (mNasFileListFragment != null) {
							ft.remove(mNasFileListFragment);
							mNasFileListFragment = null;
						}
						
						if (mDownloadFolderFileListFragment != null) {
							ft.remove(mDownloadFolderFileListFragment);
							mDownloadFolderFileListFragment = null;
						}
						
						// The share link fragment gets the server through the same KEY_INTENT
						// argument shape as the NAS fragment, built on a fresh Intent.
						Intent intent = new Intent();
						intent.putExtra("server", SelServer);
		
						Bundle arg = new Bundle();
						arg.putParcelable(KEY_INTENT, intent);
						
						mShareLinkListFragment = new ShareLinkListFragment();
						mShareLinkListFragment.setArguments(arg);
						ft.add(R.id.item_folder_container, mShareLinkListFragment);
						ft.commit();
					}
					break;
				case 4: // Qsync folder
				case 5:						
					changeToNasFolder(itemFolderData);
					break;
				}
			}
		}
	}
	
	/**
	 * Reads android:numColumns from the portrait or landscape style and falls back to 4 when the
	 * style does not set it.
	 */
	public int getGridViewNumColumns() {
		int[] attrs = new int[] { android.R.attr.numColumns };
		int style = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) 
				? R.style.FileListGridItemNumColumns : R.style.FileListGridItemNumColumns_Landscape;
		return obtainStyledAttributes(style, attrs).getInt(0, 4);
	}
	
	/**
	 * Runs on every configuration change. Only the grid of whichever NAS or download fragment is
	 * shown is updated, and setNumColumns is called only when the count actually differs.
	 */
	private void changeGridViewNumColumns() {
		int columns = getGridViewNumColumns();
		if (columns > 0) {		
			if (mNasFileListFragment != null) {
				if (mNasFileListFragment.mGridView != null && mNasFileListFragment.mGridView.getNumColumns() != columns) {
					mNasFileListFragment.mGridView.setNumColumns(columns);
				}
			}
			else if (mDownloadFolderFileListFragment != null) {
				if (mDownloadFolderFileListFragment.mGridView != null && mDownloadFolderFileListFragment.mGridView.getNumColumns() != columns) {
					mDownloadFolderFileListFragment.mGridView.setNumColumns(columns);
				}
			}
		}
	}
	
	/**
	 * If the NAS fragment is shown, it navigates in place. Otherwise a new NAS fragment replaces
	 * the others, and its start path comes from the item. A null item gives "", a type 4 item
	 * gives "/home/.Qsync", and any other item gives its file's original path; for example, a type
	 * 5 item with original path "/Public" gives "/Public". The item's file must be non-null for
	 * types other than 4.
	 */
	public void changeToNasFolder(ItemFolderListAdapter.ItemFolderData itemFolderData) {
		if (mNasFileListFragment != null) {
			mNasFileListFragment.onFolderClicked(itemFolderData);	
		}
		else {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			if (mDownloadFolderFileListFragment != null) {
				ft.remove(mDownloadFolderFileListFragment);
				mDownloadFolderFileListFragment = null;
			}
			
			if (mShareLinkListFragment != null) {
				ft.remove(mShareLinkListFragment);
				mShareLinkListFragment = null;
			}
			
			Intent intent = new Intent();
			intent.putExtra("server", SelServer);
			intent.putExtra("current_folder_path", (itemFolderData == null) ? "" : 
				((itemFolderData.mType == 4)
				? "/home/.Qsync" : itemFolderData.mFileItem.getOriginalPath()));

			Bundle arg = new Bundle();
			arg.putParcelable(KEY_INTENT, intent);
			arg.putBoolean(KEY_DO_ROOT_LIST, false);
			
			mNasFileListFragment = new NasFileListFragment();
			mNasFileListFragment.setArguments(arg);
			ft.add(R.id.item_folder_container, mNasFileListFragment);
			ft.commit();
		}
	}
	
	/**
	 * Sets the checked or plain selector background on the root row in both the side fragment and
	 * the drawer, and skips either one when it is absent.
	 */
	public void setNasRootItemSelected(boolean selected) {	
		int drawable = selected ? R.drawable.hd_left_drawer_list_checked_selector : 
			R.drawable.hd_left_drawer_list_selector;
		
		if (mItemFolderListFragment != null) {
			View rootView = mItemFolderListFragment.getRootView();
			if (rootView != null) {
				View v = rootView.findViewById(R.id.rootItem);
				if (v != null) {
					v.setBackgroundResource(drawable);
				}
			}
		}
		
		if (mDrawerNasListView != null) {
			View v = mDrawerNasListView.findViewById(R.id.rootItem);
			if (v != null) {
				v.setBackgroundResource(drawable);
			}
		}
	}
	
	/**
	 * Traces: null, "" or "/" leave itemChecked at -1, so the root is highlighted and both lists
	 * are cleared. "/Public" splits into ["", "Public"] and checks the row named "Public";
	 * "/Public/" does the same, since split drops trailing empty strings. "/home/.Qsync" has three
	 * parts and checks the first type 4 row. Any other path with three or more parts returns early
	 * and changes nothing, as does a null adapter.
	 */
	public void nasFolderChanged(String path) {
		int itemChecked = -1;
		
		if (path != null && path.length() > 1) {
			if (mDrawerFolderListAdapter == null) {
				return;
			}
				
			String[] pathArray = path.split("/");
			if (pathArray != null && pathArray.length > 2) {
				if (path.equals("/home/.Qsync") == false) {
					return;
				}
				
				int count = mDrawerFolderListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					ItemFolderListAdapter.ItemFolderData folderData = (ItemFolderListAdapter.ItemFolderData) mDrawerFolderListAdapter.getItem(i);
					if (folderData.mType == 4) {
						itemChecked = i;
						break;
					}
				}
			}
			else {
				int count = mDrawerFolderListAdapter.getCount();
				for (int i = 0; i < count; i++) {
					ItemFolderListAdapter.ItemFolderData folderData = (ItemFolderListAdapter.ItemFolderData) mDrawerFolderListAdapter.getItem(i);
					if (folderData.mName.equals(pathArray[1])) {
						itemChecked = i;
						break;
					}
				}
			}
		}
		
		// The root row is highlighted only when no folder row matched the path.
		setNasRootItemSelected((itemChecked == -1) ? true : false);
		
		// Set only when a list's checked row actually changed. Scrolling to keep the item visible
		// then happens once, even if both lists changed.
		boolean itemFolderChecked = false;
		if (mItemFolderListView != null) {
			if (itemChecked == -1) {
				mItemFolderListView.clearChoices();
			}
			else if (mItemFolderListView.getCheckedItemPosition() != itemChecked) {
				mItemFolderListView.setItemChecked(itemChecked, true);					
				itemFolderChecked = true;
			}
		}
		
		if (mDrawerFolderListView != null) {
			if (itemChecked == -1) {
				mDrawerFolderListView.clearChoices();
			}
			else if (mDrawerFolderListView.getCheckedItemPosition() != itemChecked) {
				mDrawerFolderListView.setItemChecked(itemChecked, true);
				itemFolderChecked = true;
			}
		}
		
		if (itemFolderChecked) {
			ensureItemVisible(getResources().getConfiguration().orientation);
		}
	}
	
	public NasFileListFragment getNasFileListFragment() {
		return mNasFileListFragment;
	}
	
	public DownloadFolderFileListFragment getDownloadFolderFileListFragment() {
		return mDownloadFolderFileListFragment;
	}
	
	public ShareLinkListFragment getShareLinkListFragment() {
		return mShareLinkListFragment;
	}
	
	/**
	 * Without a network it shows a long toast and stays on the current screen instead of opening
	 * the summary.
	 */
	private void showTransferStatusSummary() {
		if (!NetworkCheck.networkIsAvailable(this)) {
			Toast toast = Toast.makeText(this, R.string.noNetwork, Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, TransferStatusSummary.class);
		startActivity(intent);	
	}
	
	private void showSettings() {
		Intent intent = new Intent();
		// With CLEAR_TOP, a GlobalSettings instance already in the task is brought forward and the
		// activities above it are closed, instead of stacking a second copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, GlobalSettings.class);
		intent.putExtra("server", getServer());
		startActivity(intent);		
	}
}
