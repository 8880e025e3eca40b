package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;

import com.zendavel.qfilehd.R;

/**
 *
 * UploadFilesActivity
 * <p>
 *     Main component for file clipBoard upload page
 * </P>
 * <p>
 *     This activity is used to process clipBoard upload page and keep fragment.
 *
 * </p>
 *
 * @see {@link DrawerLayout.DrawerListener}
 */
public class UploadFilesActivity extends AbstractFileDetailsDrawerLayoutActivity implements DrawerLayout.DrawerListener{
    /**
     *
     * Fragment for upload file list
     * This is used to display clipBoard upload file list
     */
    private UploadFilesListFragment mUploadFilesListFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Looked up only after super.onCreate, which must already hold the layout with this id. A
        // null result is tolerated in onKeyDown.
        mUploadFilesListFragment = (UploadFilesListFragment)getSupportFragmentManager().findFragmentById(R.id.item_upload_files_list);
        mActionBar = getSupportActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.upload);
        }
        changeGridViewNumColumns();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes which style getGridViewNumColumns reads, so the value is taken again
        // after each configuration change.
        changeGridViewNumColumns();
    }

    //This function is used to handle key events
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //If the fragment did not handle the key event, the activity handles it
        if(mUploadFilesListFragment != null && mUploadFilesListFragment.keyDownEvent(keyCode, event)){
            // The fragment gets the first chance at every key. True means it consumed the key.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        disableFileDetailsDrawerSlideOut(true);
        invalidateOptionsMenu();
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    protected int getDrawerLayoutId() {
        return R.layout.hd_activity_upload_files;
    }

    @Override
    protected DrawerLayout.DrawerListener getDrawerListener() {
        // The activity listens to its own drawer, so the callbacks above receive its events.
        return this;
    }

    @Override
    public boolean isDrawersOpen() {
        return isFileDetailsDrawerOpen();
    }

    @Override
    public void closeDrawers() {
        // Only the file-details drawer is closed, which matches isDrawersOpen.
        openFileDetailsDrawer(false);
    }


    private void changeGridViewNumColumns() {
        getGridViewNumColumns();
    }

    public int getGridViewNumColumns(){
        int id;
        // Portrait and landscape read separate styles, so the column count follows the current
        // orientation.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            id = R.style.DownloadFileListGridItemNumColumns;
        else
            id = R.style.DownloadFileListGridItemNumColumns_Landscape;
        int[] attrs = { android.R.attr.numColumns };
        TypedArray typedArray = obtainStyledAttributes(id, attrs);
        // Falls back to 4 columns when the chosen style does not define numColumns.
        int numColumns = typedArray.getInt(0, 4);
        return numColumns;
    }
}
