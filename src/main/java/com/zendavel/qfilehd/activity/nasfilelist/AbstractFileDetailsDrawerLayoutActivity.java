/*
 * Hosts a file-details drawer inside a DrawerLayout and ties the life of a FileDetailsController
 * to that drawer's lock state. Subclasses supply the layout and an optional drawer listener.
 * onCreate inflates the layout, finds the container and drawer view, and locks the drawer closed.
 * notifyFileInfoClick builds a controller for one item and opens the drawer, which also unlocks
 * it; closing through openFileDetailsDrawer(false) locks it again and releases the controller.
 * Back and the home button close any open drawer before falling back to the default behaviour, and
 * resume, pause and destroy are forwarded to whichever controller is current.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;

public abstract class AbstractFileDetailsDrawerLayoutActivity extends CommonActionBarActivity{
    /**
     * Both views stay null until onCreate looks them up, and the public drawer methods return
     * early while either of them is null.
     */
    protected DrawerLayout mDrawerLayoutContainer = null;
    protected View mFileDetailsDrawerView = null;
    /**
     * Non-null only between notifyFileInfoClick and the next lock of the drawer, because
     * disableFileDetailsDrawerSlideOut(true) releases and clears it.
     */
    protected FileDetailsController mFileDetailsController = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	setContentView(getDrawerLayoutId());
        
        mDrawerLayoutContainer = (DrawerLayout)findViewById(R.id.drawer_layout_container);
        mFileDetailsDrawerView = findViewById(R.id.file_details_drawer_container);
        
        // Locked closed so the drawer cannot be swiped open before an item has been chosen and a
        // controller built for it.
        disableFileDetailsDrawerSlideOut(true);
        if(getDrawerListener() != null){
            mDrawerLayoutContainer.setDrawerListener(getDrawerListener());
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if(mFileDetailsController != null){
            mFileDetailsController.release();
            mFileDetailsController = null;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        if(mFileDetailsController != null) {
            mFileDetailsController.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        
        if(mFileDetailsController != null) {
            mFileDetailsController.onPause();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // When no drawer is open, this case falls through to default and the home press goes
            // to the superclass.
            case android.R.id.home:
                if(isDrawersOpen()){
                    closeDrawers();
                    return true;
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onBackPressed() {
        if(isDrawersOpen()){
            closeDrawers();
        }else {
            super.onBackPressed();
        }
    }
    
    public boolean isFileDetailsDrawerOpen() {
        return mFileDetailsDrawerView == null ? false : mDrawerLayoutContainer.isDrawerOpen(mFileDetailsDrawerView);
    }
    
    public void openFileDetailsDrawer(boolean openDrawer) {
    	if ( mDrawerLayoutContainer == null || mFileDetailsDrawerView == null )
    		return ;
    	
    	// Opening unlocks the drawer; closing locks it and releases the controller before
    	// closeDrawer is called.
    	disableFileDetailsDrawerSlideOut(!openDrawer);
    	
    	if ( !openDrawer ) {
			mDrawerLayoutContainer.closeDrawer(mFileDetailsDrawerView);
		}
		else {
			mDrawerLayoutContainer.openDrawer(mFileDetailsDrawerView);
			((ScrollView) mFileDetailsDrawerView).fullScroll(ScrollView.FOCUS_UP);
			((ScrollView) mFileDetailsDrawerView).pageScroll(ScrollView.FOCUS_UP);
		}
    }
    
    public void disableFileDetailsDrawerSlideOut(boolean disable) {
    	if ( mDrawerLayoutContainer == null || mFileDetailsDrawerView == null )
    		return ;
    	
		// Only locking releases the controller; unlocking keeps the one that notifyFileInfoClick
		// has just built.
		if ( disable && mFileDetailsController != null ) {
			mFileDetailsController.release();
			mFileDetailsController = null;
		}
		
    	mDrawerLayoutContainer.setDrawerLockMode(disable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED, mFileDetailsDrawerView);
    }
    
    public void notifyFileInfoClick( boolean isFileMode, int index, FileItem fileItem, Drawable fileClickIcon 
            										 , Server selServer, Session session )
    {
    	if ( mDrawerLayoutContainer == null || mFileDetailsDrawerView == null )
    		return ;
    	
    	// Builds the controller for the tapped item, bound to the shared drawer view, before the
    	// drawer is unlocked and opened.
    	mFileDetailsController = FileDetailsController.build(this, mFileDetailsDrawerView, isFileMode, index, fileItem, fileClickIcon, selServer, session);
    	openFileDetailsDrawer(true);
    }
    
    public abstract boolean isDrawersOpen();
    public abstract void closeDrawers();

    protected abstract int getDrawerLayoutId();
    protected abstract DrawerLayout.DrawerListener getDrawerListener();
}
