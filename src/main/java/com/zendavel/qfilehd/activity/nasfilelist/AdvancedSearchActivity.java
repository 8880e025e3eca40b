/*
 * Runs the advanced search screen. A search form fragment is swapped for a result list fragment in
 * the same container once a search starts, and both fragments are handed the selected server as an
 * argument. Creation marks advanced search mode, binds to the audio player service and clears
 * stored search info; destruction unbinds and clears the mode, so the two calls stay paired. The
 * activity is its own drawer listener, so closing the file-details drawer locks it again and
 * releases its controller. It also reports how many grid columns the result list should use for
 * the current orientation.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;

public class AdvancedSearchActivity extends AbstractFileDetailsDrawerLayoutActivity implements DrawerLayout.DrawerListener, AdvancedSearchFragment.Callbacks{

    private AdvancedSearchFragment mAdvacneSearchFragment = null;
    private AdvancedSearchFileListFragment mAdvacneSearchListFragment = null;

    /**
     * Token returned by the bind call and handed back in onDestroy to unbind the same connection.
     */
    private CommonResource.AudioServiceToken mToken = null;
    private AudioPlayerService mAudioPlayerService = null;
    private Fragment mMainContent = null;
    public FragmentManager mFragmentManager;
    private boolean mRestoreCurrentFolder = false;
    private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Set once the bind completes and cleared if the service disconnects, so it can be
			// null at any time.
			mAudioPlayerService = ((AudioPlayerService.ServiceBinder)service).getService();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mAudioPlayerService = null;
		}    	
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate inflates hd_activity_advance_search and registers this activity as the
        // drawer listener before anything below runs.
        super.onCreate(savedInstanceState);

        // Set before binding and cleared in onDestroy after unbinding.
        CommonResource.setInAdvancedSearchMode(true);
        mToken = CommonResource.bindToAudioPlayerService(this, mServiceConnection);
        // Clears stored advanced search info before the form fragment is created.
        CommonResource.cleanAdvancedSearchInfo();

        mFragmentManager = getSupportFragmentManager();

        mActionBar = getSupportActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.advance_search);
        }

        mAdvacneSearchFragment = new AdvancedSearchFragment();
        changeGridViewNumColumns();

        switchContent(mAdvacneSearchFragment);
    }

    public void switchContent(Fragment fragment) {
        if ( fragment != null ) {
            // Each call gives the fragment a fresh arguments Bundle with SelServer under the key
            // "server" and replaces whatever fragment sits in item_advance_search_list.
            mMainContent = fragment;
            Bundle ptrBundle = new Bundle();
            ptrBundle.putParcelable("server", SelServer);
            mMainContent.setArguments(ptrBundle);
            mFragmentManager.beginTransaction()
                    .replace(R.id.item_advance_search_list, mMainContent)
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
    	CommonResource.unbindFromAudioPlayerService(mToken);
        CommonResource.setInAdvancedSearchMode(false);
    	super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDrawerClosed(View view) {
        // Locking on close also releases the controller, so the drawer stays shut until another
        // item is tapped.
        disableFileDetailsDrawerSlideOut(true);

        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerOpened(View view) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }
    
    @Override
	protected int getDrawerLayoutId() {
    	return R.layout.hd_activity_advance_search;
	}

	@Override
	protected DrawerLayout.DrawerListener getDrawerListener() {
		return this;
	}
	
	@Override
    public boolean isDrawersOpen() {
        // Only the file-details drawer counts here, so back and home close it and nothing else.
        return isFileDetailsDrawerOpen();
    }
	
	@Override
	public void closeDrawers() {
		openFileDetailsDrawer(false);
	}
	
	private void changeGridViewNumColumns(){
        getGridViewNumColumns();
    }
	
	public int getGridViewNumColumns(){
        int themeStyleId;
    	
        // Any orientation other than portrait, including square or undefined, uses the landscape
        // style.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            themeStyleId = R.style.DownloadFileListGridItemNumColumns;
        }
        else{
        	themeStyleId = R.style.DownloadFileListGridItemNumColumns_Landscape;
        }
            
    	int[] attrsArray = new int[] {
    			android.R.attr.numColumns, // 0
    	};

    	TypedArray ta = obtainStyledAttributes(themeStyleId, attrsArray);
    	// Falls back to 4 columns when the chosen style does not set numColumns.
    	int numColumns = ta.getInt(0, 4);
		return numColumns;
	}

    @Override
    public void onStartSearch(){
        mAdvacneSearchListFragment = new AdvancedSearchFileListFragment();
        // The static filter flag is set before the result fragment is attached, so it is already
        // in place when that fragment starts.
        AdvancedSearchFileListFragment.setFilterList(true);
        switchContent(mAdvacneSearchListFragment);
    }
    
    
}
