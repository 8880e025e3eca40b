/*
 * Shows the device's DCIM photos and videos in a checkable grid and queues the checked ones for
 * upload. onCreate starts a background thread that fills mListMediaDataStore from the media store,
 * sorts it and builds mListMediaFiles in step with it. PrepareItemsCompleteHandler then builds the
 * adapter on the main thread. The adapter loads thumbnails on a fixed thread pool, caches them in
 * bitmapList by position and hands each result back through UpdatePhotoHandler, while the scroll
 * listener defers, trims, cancels or restarts these loads by scroll state. Upload, from the button
 * or the menu, hands every checked FileItem to the upload service on a worker thread and then
 * opens UploadCenter.
 */
package com.zendavel.qfilehd.uploadfile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.zendavel.common.util.PhotoUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.UploadCenter;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.controller.FileUploadController;
import com.zendavel.qfilehd.service.UploadService;
import com.zendavel.qfilehd.uploadfile.component.MediaDataStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("NewApi")
public class PhotoGallery extends CommonActionBarActivity {
	private GridView mGridView = null;
	/**
	 * Media rows from the image and video queries, sorted; also the adapter's photoList, so grid
	 * positions index straight into it.
	 */
	private ArrayList<MediaDataStore> mListMediaDataStore = new ArrayList<MediaDataStore>();
	/**
	 * Kept the same length and order as mListMediaDataStore, since rows with no FileItem are
	 * dropped from both, so a selected grid position i maps to mListMediaFiles.get(i) at upload
	 * time.
	 */
	private ArrayList<FileItem> mListMediaFiles = new ArrayList<FileItem>();
	/**
	 * Checked state per grid position; keys 0 to count-1 are set to false when the adapter is
	 * built, and the upload and select-all loops walk keys 0 to size-1.
	 */
	private Map<Integer, Boolean> isSelectedGallery = new HashMap<Integer, Boolean>();
	/**
	 * Square thumbnail side in pixels, recomputed from the screen width whenever the column count
	 * changes.
	 */
	private int mCalcGridViewColumnWidth = 100;
	/**
	 * Thumbnail cache keyed by grid position; pool threads write it and the main thread reads and
	 * clears it, so each access locks on the map itself.
	 */
	private HashMap<Integer, Bitmap> bitmapList = new HashMap<Integer, Bitmap>();
	private boolean scrollTouch = false;
	/**
	 * True while the grid flings; getView then queues thumbnail loads instead of submitting them.
	 */
	private boolean scrollFling = false;
	/**
	 * Select-all toggle state; each press flips it and sets every entry of isSelectedGallery to
	 * the new value.
	 */
	private boolean selectAll = false;
	private LocalPhotoGallerySimpleAdapter localPhotoGalleryAdapter = null;
	private UploadService mUploadService = null;
	private ProgressDialog mLoadingProgressDialog = null;
	/**
	 * Grid column count; starts at 3 and is replaced on rotation by PhotoUtil.getGridNumber.
	 */
	private int mGridNumber = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_photo_gallery);
		// If no upload service exists yet, one is started; the upload loops look it up again later
		// because it may still be null here.
		mUploadService = CommonResource.getUploadService();
		if(mUploadService == null){
			CommonResource.startUploadService(this);
		}
		// Needs mGridNumber set first; with the default 3 columns on a 1080-pixel-wide screen this
		// gives 1080 / 3 - 4 = 356.
		mCalcGridViewColumnWidth = calcGridViewColumnWidth();
		
		mGridView = (GridView) findViewById(R.id.PhotoListGridView);
		mGridView.setHorizontalScrollBarEnabled(false);
		mGridView.setVerticalScrollBarEnabled(true);
		mGridView.setSmoothScrollbarEnabled(true);
		
		Button mBut = (Button)findViewById(R.id.btn_upload_gallery);
		mBut.setOnClickListener(new View.OnClickListener() {    
    		@Override
            public void onClick(View v) {
    			Button mBut = (Button)findViewById(R.id.btn_upload_gallery);
    			// Disabled so a second tap cannot start another upload pass; the activity finishes
    			// once the pass ends.
    			mBut.setEnabled(false);
    			// One dialog serves loading and uploading; a dialog already showing is dismissed
    			// before being shown again with the loading text.
    			if(mLoadingProgressDialog == null){
    				mLoadingProgressDialog = new ProgressDialog(PhotoGallery.this);
    			}else if(mLoadingProgressDialog.isShowing()){
    				mLoadingProgressDialog.dismiss();
    			}
    			mLoadingProgressDialog.setMessage(getString(R.string.loading));
    			mLoadingProgressDialog.setCanceledOnTouchOutside(false);
    			mLoadingProgressDialog.setCancelable(false);
    			mLoadingProgressDialog.show();
    			
    			// Queuing runs off the main thread; the dialog cannot be cancelled meanwhile, so
    			// the user stays on this screen until the handler closes it.
    			new Thread(new Runnable(){
    				@Override
					public void run(){
		    			// Index i is both a grid position and an index into mListMediaFiles, which
		    			// holds because both lists were filtered together when loading.
		    			for (int i=0;i<isSelectedGallery.size();i++) {
		                    if(isSelectedGallery.get(i)){
		                    	FileItem item = mListMediaFiles.get(i);
		                    	// The service may have been started in onCreate without being
		                    	// ready then, so it is looked up again; items are skipped while it
		                    	// is still missing.
		                    	if(mUploadService == null){
		                    		mUploadService = CommonResource.getUploadService();
		                    	}
		                		if(mUploadService != null){
		                			mUploadService.addUploadItem(SelServer, item, CommonResource.getCurrentFolderPath(), true);
		                		}
		                    }
		                }
		    			// This handler was created on the main thread, so dismissing the dialog
		    			// and opening UploadCenter run there after every item has been queued.
		    			PrepareUploadCompleteHandler.sendEmptyMessage(0);
	    			}
    			}).start();
            }     
        }); 
		
		Button mSelectAllBut = (Button)findViewById(R.id.btn_SelectAll);
		mSelectAllBut.setOnClickListener(new View.OnClickListener() {    
    		@Override
            public void onClick(View v) {
    			// Flips the whole-grid flag rather than reading current checks, so after single
    			// taps one press may set all to true or all to false.
    			selectAll = !selectAll;
    			if(selectAll){
    				for (int i=0;i<isSelectedGallery.size();i++) {
    					isSelectedGallery.put(i, true);
	                }
    			}else {
    				for (int i=0;i<isSelectedGallery.size();i++) {
    					isSelectedGallery.put(i, false);
	                }
    			}
    			// Redraws visible cells so getView re-reads each checkbox from isSelectedGallery.
    			localPhotoGalleryAdapter.notifyDataSetChanged();
            }     
        }); 
		
		// The dialog stays up, and cannot be cancelled, until PrepareItemsCompleteHandler
		// dismisses it after loading.
		if(mLoadingProgressDialog == null){
			mLoadingProgressDialog = new ProgressDialog(PhotoGallery.this);
		}else if(mLoadingProgressDialog.isShowing()){
			mLoadingProgressDialog.dismiss();
		}
		mLoadingProgressDialog.setMessage(getString(R.string.loading));
		mLoadingProgressDialog.setCanceledOnTouchOutside(false);
		mLoadingProgressDialog.setCancelable(false);
		mLoadingProgressDialog.show();
		new Thread(new Runnable(){
			@Override
			public void run() {
				// Images are appended first, then videos, into the same list; the sort afterwards
				// interleaves them.
				loadImage(mListMediaDataStore);
		        loadVideo(mListMediaDataStore);
		        Collections.sort(mListMediaDataStore,new DateModifiedComparator());
		        // Iterator removal keeps mListMediaDataStore and mListMediaFiles aligned: a row
		        // whose path yields no FileItem is dropped instead of leaving a gap.
		        for(Iterator<MediaDataStore> it = mListMediaDataStore.iterator(); it.hasNext();){
		        	MediaDataStore mediaDataItem = it.next();
		        	FileItem mediaFileItem = FileUploadController.getGalleryMediaFileItem(mediaDataItem.getData());
		        	if(mediaFileItem != null){
		        		mListMediaFiles.add(mediaFileItem);
		        	}else{
		        		it.remove();
		        	}
		        }
		        // Posts back to the main thread, where the adapter is built and attached to the
		        // grid.
		        if(PrepareItemsCompleteHandler != null){
	    			PrepareItemsCompleteHandler.sendEmptyMessage(0);
	    		}
			}
		}).start();
		// Up navigation and the select-photo title are set only when the base activity supplies an
		// action bar.
		if(mActionBar != null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.selectPhoto);
		}
	}

	@Override
    protected void onDestroy() {
        if( localPhotoGalleryAdapter != null )
        {
        	try {
				// Called directly to shut the thumbnail pool down when the screen closes; shutdown
				// lets already submitted loads finish but accepts no new ones, and finalize
				// declares Throwable, hence the catch.
				localPhotoGalleryAdapter.finalize();
			} catch (Throwable e) {
				DebugLog.log(e);
			}
        	localPhotoGalleryAdapter = null;
        }
        super.onDestroy();
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_photo_gallery_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()){
	        // Same flow as the upload button: queue every checked item on a worker thread, then
	        // PrepareUploadCompleteHandler opens UploadCenter.
	        case R.id.action_upload:
	        	if(mLoadingProgressDialog == null){
	    			mLoadingProgressDialog = new ProgressDialog(PhotoGallery.this);
	    		}else if(mLoadingProgressDialog.isShowing()){
	    			mLoadingProgressDialog.dismiss();
	    		}
	    		mLoadingProgressDialog.setMessage(getString(R.string.loading));
	    		mLoadingProgressDialog.setCanceledOnTouchOutside(false);
	    		mLoadingProgressDialog.setCancelable(false);
	    		mLoadingProgressDialog.show();
	    			
	    		new Thread(new Runnable(){
					@Override
					public void run(){
						for (int i=0;i<isSelectedGallery.size();i++) {
							if(isSelectedGallery.get(i)){
								FileItem item = mListMediaFiles.get(i);
		                		if(mUploadService == null){
		                			mUploadService = CommonResource.getUploadService();
		                    	}
								if(mUploadService != null){
									mUploadService.addUploadItem(SelServer, item, CommonResource.getCurrentFolderPath(), true);
								}
							}
			            }
						PrepareUploadCompleteHandler.sendEmptyMessage(0);
					}
				}).start();
	        	return true;
	        // Same toggle as the select-all button.
	        case R.id.action_select_all:
	        	selectAll = !selectAll;
    			if(selectAll){
    				for (int i=0;i<isSelectedGallery.size();i++) {
    					isSelectedGallery.put(i, true);
	                }
    			}else {
    				for (int i=0;i<isSelectedGallery.size();i++) {
    					isSelectedGallery.put(i, false);
	                }
    			}
    			localPhotoGalleryAdapter.notifyDataSetChanged();
				return true;
	        default:
	        	return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Splits the screen width evenly over mGridNumber columns minus 4 pixels; it reads the current
	 * orientation's width, so a rotation must call it again, as resetGridSize does.
	 */
	private int calcGridViewColumnWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vWidth = dm.widthPixels;
        return (vWidth / mGridNumber - 4);
	}
	
	/**
	 * Locks on bitmapList because pool threads put thumbnails into it concurrently; returns null
	 * for a position not loaded yet or cleared by a touch scroll.
	 */
	private Bitmap getCachedBitmap(int position) {
		synchronized (bitmapList) {
			return bitmapList.get(position);
		}
	}
	
	/**
	 * Appends one MediaDataStore per image whose path contains dcim, in _ID order; returns 1 if
	 * the query gave a cursor, else 0, which is also the result for a null list.
	 */
	private int loadImage(ArrayList<MediaDataStore> listMediaDataStore)
	{
        if (listMediaDataStore != null) {
	        String[] img = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_MODIFIED };
	    	// LIKE with % on both sides matches dcim anywhere in the stored path; SQLite's LIKE
	    	// ignores ASCII case, so DCIM folders match too.
	    	Cursor cursorImage = managedQuery( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, img, "_data LIKE '%dcim%'",null, MediaStore.Images.Thumbnails._ID );
	        if (cursorImage != null) {
	            int imageColumnId = cursorImage.getColumnIndexOrThrow(MediaStore.Images.Thumbnails._ID);
	            int imageColumnData = cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            int imageColumnDateModified = cursorImage.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
	            int imageCount = cursorImage.getCount();
	            int count=0;
	            MediaDataStore mds;
	            // On an empty cursor the count check below skips the do-while entirely, so no row
	            // is read.
	            cursorImage.moveToFirst();
                if (imageCount > 0) {//has images in dcim folder.
                	// Each row is read before moving; moveToNext returns false after the last row
                	// and ends the loop.
                	do {
                		mds = new MediaDataStore();
                    	mds.setID(cursorImage.getInt(imageColumnId));
                    	mds.setData(cursorImage.getString(imageColumnData));
                    	mds.setDateModified(cursorImage.getLong(imageColumnDateModified));
                    	mds.setType("image");
                    	listMediaDataStore.add(mds);
                		count++;
                	} while ( count<=imageCount && cursorImage.moveToNext() );
                }
            	return 1;
	        }
        }
		return 0;
	}
	
	/**
	 * Same as loadImage but queries the video table and tags rows as video.
	 */
	private int loadVideo(ArrayList<MediaDataStore> listMediaDataStore)
	{
        if (listMediaDataStore != null) {
	        String[]	video = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.DATA, MediaStore.Images.Media.DATE_MODIFIED };
	    	Cursor cursorVideo = managedQuery( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video, "_data LIKE '%dcim%'",null, MediaStore.Video.Thumbnails._ID );
	        if (cursorVideo != null) {
	            int videoColumnId = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Thumbnails._ID);
	            int videoColumnData = cursorVideo.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA);
	            int videoColumnDateModified = cursorVideo.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
	            int videoCount = cursorVideo.getCount();
	            MediaDataStore mds;
	            int count=0;
	            cursorVideo.moveToFirst();
                if (videoCount > 0) {//has videos in dcim folder.
                	do {
                		mds = new MediaDataStore();
                    	mds.setID(cursorVideo.getInt(videoColumnId));
                    	mds.setData(cursorVideo.getString(videoColumnData));
                    	mds.setDateModified(cursorVideo.getLong(videoColumnDateModified));
                    	mds.setType("video");
                    	listMediaDataStore.add(mds);
                    	count++;
                	} while ( count<=videoCount && cursorVideo.moveToNext() );
                }
		        return 1;
	        }
        }
    	return 0;
	}
	
	/**
	 * Runs on the main thread after the load thread finishes and again on each rotation via
	 * resetGridSize; builds the adapter once and afterwards only pushes the new column width into
	 * it.
	 */
	private Handler PrepareItemsCompleteHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(( mLoadingProgressDialog != null )&&( mLoadingProgressDialog.isShowing() )){
				mLoadingProgressDialog.dismiss();
			}
			if( mGridView != null )
            {
                if( localPhotoGalleryAdapter == null )
                {
                	localPhotoGalleryAdapter = new LocalPhotoGallerySimpleAdapter(PhotoGallery.this, mListMediaDataStore, 
                												R.layout.gridview_photo_item,
                		                                   			mCalcGridViewColumnWidth );
                }
                else
                {
                	localPhotoGalleryAdapter.setGridViewColumnWidthChange( mCalcGridViewColumnWidth );
                	localPhotoGalleryAdapter.notifyDataSetChanged();
                }
                // Reattaching the adapter and setting the column count each time applies a changed
                // mGridNumber after rotation.
                mGridView.setAdapter( localPhotoGalleryAdapter);
                mGridView.refreshDrawableState();
    			mGridView.setSelector( R.drawable.bg_photo_gallery_selector_effect );
    			mGridView.setDrawSelectorOnTop(true);
    			mGridView.setLongClickable(false);
                mGridView.setNumColumns( mGridNumber );
                mGridView.setOnItemClickListener( cbEvent );
            	// A new scroll listener is attached on every run; it drives deferral and
            	// cancellation of thumbnail loads.
            	mGridView.setOnScrollListener(new GridViewOnScrollEvent()); 
            	mGridView.setSmoothScrollbarEnabled(true);
            }
		}
	};
	
	/**
	 * Runs after the upload thread queued every checked item: opens UploadCenter with
	 * FLAG_ACTIVITY_CLEAR_TOP, passing SelServer as the server extra, and finishes this screen.
	 */
	private Handler PrepareUploadCompleteHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(( mLoadingProgressDialog != null )&&( mLoadingProgressDialog.isShowing() )){
				mLoadingProgressDialog.dismiss();
			}
			Intent intentObj = new Intent();
	        intentObj.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intentObj.setClass(PhotoGallery.this, UploadCenter.class);
	        intentObj.putExtra("server", SelServer);
			startActivity(intentObj);
			PhotoGallery.this.finish();
		}
	};
	
	/**
	 * Visible window from the last onScroll; the adapter uses it to trim pending loads and to pick
	 * running loads that fall off screen. 30 and 0 apply until the first scroll callback.
	 */
	public int 	mVisibleItemCount = 30;
	public int 	mFirstVisibleItem = 0;
	/**
	 * Toggles the tapped cell's checkbox through its view holder and stores the new state under
	 * the adapter position, so it survives cell recycling.
	 */
	AdapterView.OnItemClickListener cbEvent = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			LocalPhotoGallerySimpleAdapter.GalleryViewHolder mHolder = (LocalPhotoGallerySimpleAdapter.GalleryViewHolder) view.getTag();
			mHolder.cBox.toggle();
			DebugLog.log( "image position: " + mHolder.position );
			DebugLog.log( "image path: " + mHolder.path );
			isSelectedGallery.put(position, mHolder.cBox.isChecked());
		}
    };

    /**
     * Sorts by the date-modified text in reverse, case-insensitive: comparing s2 with s1 puts the
     * larger string first. The raw Comparator<Object> casts both arguments to MediaDataStore.
     */
    class DateModifiedComparator implements Comparator<Object>
    {
    	public int compare(Object o1, Object o2) {
    		MediaDataStore	it1 = (MediaDataStore) o1;
    		MediaDataStore	it2 = (MediaDataStore) o2;
    		
    		String s1 = it1.getDateModified();
    		String s2 = it2.getDateModified();
    		return s2.toLowerCase().compareTo(s1.toLowerCase());
    	}
    }
    
    /**
     * Ties thumbnail loading to scroll state: a touch scroll clears the cache, a fling defers new
     * loads and cancels off-screen ones, and idle submits everything deferred.
     */
    class GridViewOnScrollEvent implements	AbsListView.OnScrollListener{  
    	private int			prevoiusViewFirstPosition = 0;
    	private int 		lastViewFirstPosition = 0;
       	
    	public GridViewOnScrollEvent() {
			super();
		}

		@Override  
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
            Log.i("onScroll: ", "visibleItemCount: " + visibleItemCount + ", firstVisibleItem: " + firstVisibleItem);
            // Runs often while moving; records the visible window, then drops surplus pending
            // loads so the queue holds at most one screenful.
            mFirstVisibleItem = firstVisibleItem;
            mVisibleItemCount = visibleItemCount;
            LocalPhotoGallerySimpleAdapter mAdapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
            mAdapter.removeRedundantQueuedTasks();
        }  

        @Override  
        public void onScrollStateChanged(AbsListView view, int scrollState) {  
            switch (scrollState){  
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        Log.i("onScrollStateChanged","SCROLL_STATE_IDLE");
                        scrollTouch = false;
                        boolean mFlagScrollUp = (	lastViewFirstPosition - prevoiusViewFirstPosition > 0	) ? 
                        							true : 
                        							false;  
        		        Log.i("Scroll", "Scroll up: " + mFlagScrollUp );
                        // The fling has ended, so new getView calls submit at once and every load
                        // queued during the fling is handed to the pool.
                        scrollFling = false;
                        LocalPhotoGallerySimpleAdapter mAdapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
    		        	mAdapter.startPendingBackgroundLoadImageTasks();
                        break;
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    	Log.i("onScrollStateChanged","SCROLL_STATE_TOUCH_SCROLL");
                     	// A finger drag clears all cached thumbnails, so cells shown afterwards
                     	// load again from the media store.
                     	prevoiusViewFirstPosition = view.getFirstVisiblePosition();
                     	scrollTouch = true;
                    	synchronized (bitmapList) {
                    		bitmapList.clear();
                    	}
                        break;  
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                     	Log.i("onScrollStateChanged","SCROLL_STATE_FLING");
                     	scrollFling = true;
                     	mAdapter = (LocalPhotoGallerySimpleAdapter) mGridView.getAdapter();
                     	// Cancels running loads whose positions lie outside the window known when
                     	// the fling starts.
                     	mAdapter.stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks();
                        break;  
            }
        }
	}
    
    /**
     * Binds sorted media rows to grid cells; each uncached cell shows a default thumbnail and gets
     * a BackgroundLoadImageTask, which runs on a 15-thread pool or waits in a pending queue while
     * flinging. mLoadingTaskList and mLoadingTaskMap track submitted tasks and their futures until
     * they finish or are cancelled.
     */
    public class LocalPhotoGallerySimpleAdapter extends BaseAdapter
	{
		private static final int DEFAULT_THREAD_POOL_SIZE = 15;
		
		private Context context = null;
		private Bitmap blend = null;
		private ArrayList<MediaDataStore> photoList = null; 
		private Bitmap defaultThumb = null;
		private int calcGridViewColumnWidth = 100;
		/**
		 * Maps a media path to the last position getView bound it to; UpdatePhotoHandler checks it
		 * to drop results meant for a position no longer bound.
		 */
		private volatile HashMap<String, Integer>	taskMap = new HashMap<String, Integer>();
		private ThreadPoolExecutor					mAsyncLoadImageThreadPool = null;
		/**
		 * Loads deferred during a fling, in the order getView asked for them; the oldest are
		 * dropped first when trimmed.
		 */
		private Queue<BackgroundLoadImageTask>		mPendingAsyncLoadImageTaskQueue = new ArrayDeque<BackgroundLoadImageTask>();
		private ArrayList<BackgroundLoadImageTask>	mLoadingTaskList = null;
		/**
		 * Future per submitted task, for cancellation; keys compare by identity since
		 * BackgroundLoadImageTask.equals is ==.
		 */
		private HashMap<BackgroundLoadImageTask, Future<Bitmap>>	mLoadingTaskMap = null;
		
		private int resourceId;
		private LayoutInflater layoutInflater;

		
		public LocalPhotoGallerySimpleAdapter(Context context,
												ArrayList<MediaDataStore> galleryPhotoList,
				                                int resource, 
				                                int calcGridViewColumnWidth) {
			super();
			this.context = context;
			this.resourceId = resource;
			this.calcGridViewColumnWidth = calcGridViewColumnWidth;
			this.photoList = galleryPhotoList;
			this.layoutInflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Resets every position to unchecked; runs once, because PrepareItemsCompleteHandler
			// reuses the adapter afterwards.
			for (int i=0;i<photoList.size();i++) {
            	isSelectedGallery.put(i, false);
            }
			
			// Video icon drawn over video thumbnails in bitmapOverlay.
			this.blend = BitmapFactory.decodeResource(context.getResources(), R.drawable.video_icon);
			this.defaultThumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.photo_thumb_default);
			
			// Fixed pool of 15 threads; further tasks wait in the executor's own unbounded queue.
			this.mAsyncLoadImageThreadPool = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);
			this.mLoadingTaskList = new ArrayList<BackgroundLoadImageTask>();
			this.mLoadingTaskMap = new HashMap<BackgroundLoadImageTask, Future<Bitmap>>();
		}
		
		@Override
		public void finalize() throws Throwable
		{
			DebugLog.log( "finalize() called" );
			
			if( this.mAsyncLoadImageThreadPool != null )
			{
				this.mAsyncLoadImageThreadPool.shutdown();
			}

			super.finalize();
		}

		@Override
		public int getCount() {
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}
		
		@Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        GalleryViewHolder holder;

	        try {
	        	DebugLog.log( "position: " + position );
	        	DebugLog.log( "mFirstVisibleItem: " + mFirstVisibleItem + ", mVisibleItemCount: " + mVisibleItemCount );
		        DebugLog.log( "visible range [" + mFirstVisibleItem + " to " + (mFirstVisibleItem + mVisibleItemCount) );
		        
		        if( convertView == null )
		        {
		            holder = new GalleryViewHolder();
		            convertView = layoutInflater.inflate(resourceId, null);
		            holder.image = (ImageView) convertView.findViewById(R.id.ItemImage);
		            holder.cBox = (CheckBox) convertView.findViewById(R.id.gallery_checkbox);
		            convertView.setTag(holder);
		        }
		        else
		        {
		            holder = (GalleryViewHolder) convertView.getTag();
		        }
		        
		        taskMap.put(this.photoList.get(position).getData(), position);
		        
		        // Holder position and path change only here; when the bitmap is cached they keep
		        // the values from this cell's last uncached binding.
		        if(getCachedBitmap(position) == null){
		        	holder.position = position;
		        	holder.path = this.photoList.get(position).getData();
		        	holder.image.setImageBitmap(this.defaultThumb);
	
		        	// The task carries convertView so its result can be routed back to this cell
		        	// through the holder.
		        	BackgroundLoadImageTask	task = new BackgroundLoadImageTask( holder.position, holder.path, convertView, mListMediaDataStore );
		        	
		          	if( scrollFling == false )
		          	{
		          		DebugLog.log( "scrollFling is false, submit task to fetch image from media store for current view" );
		          		addTask(task);
		          	}
		          	else
		          	{
		          		DebugLog.log( "scrollFling is true, enqueue current task into pending queue" );
		          		DebugLog.log( "mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size() );
		          		
		          		if( mPendingAsyncLoadImageTaskQueue.offer(task) )
		          		{
		          			// queue is not at the limit...
		          			DebugLog.log( "enqueue succeeded, queue size: " + mPendingAsyncLoadImageTaskQueue.size() );
		          		}
		          		else
		          		{
		          			// queue is at the limit and has had to reject the entry...
		          			DebugLog.log( "enqueue failed, queue size: " + mPendingAsyncLoadImageTaskQueue.size() );
		          		}
		          	}
		        }
		        else
		        {
		          	holder.image.setImageBitmap(getCachedBitmap(position));
		        }
		        
		        // Square layout of calcGridViewColumnWidth on both sides, so a width change from
		        // rotation takes effect on the next bind.
		        holder.image.setLayoutParams(	new FrameLayout.LayoutParams(calcGridViewColumnWidth, calcGridViewColumnWidth) );
		        holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
		        holder.cBox.setChecked(isSelectedGallery.get(position));
	        }
	        catch (Exception e) 
	        {
	        	// Any failure while binding is logged and the cell is returned as it is.
	        	DebugLog.log( e );
	        }
	        
	        return convertView;
	    }

		/**
		 * Submits first, then records the task in both tracking structures; UpdatePhotoHandler and
		 * the fling cancel path remove it from both.
		 */
		public void addTask(BackgroundLoadImageTask task)
		{
			Future<Bitmap> future = mAsyncLoadImageThreadPool.submit(task);
			mLoadingTaskList.add(task);//get task from list via index when removing
			mLoadingTaskMap.put(task, future);
			
			DebugLog.log("task added: position - " + task.position);
    		DebugLog.log( "mLoadingTaskList.size(): " + mLoadingTaskList.size() );
    		DebugLog.log( "mLoadingTaskMap.size(): " + mLoadingTaskMap.size() );
		}
		
		/**
		 * Polls from the head, so the oldest deferred loads go first; for example 40 queued with
		 * 30 visible leaves the 30 newest.
		 */
		public void removeRedundantQueuedTasks()
    	{
			DebugLog.log("Removing redundant tasks depending on mVisibleItemCount: " + mVisibleItemCount);
			
      		while( mPendingAsyncLoadImageTaskQueue.size() > mVisibleItemCount )
    		{
      			BackgroundLoadImageTask removedTask = mPendingAsyncLoadImageTaskQueue.poll();
    		}

      		DebugLog.log( "mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size() );
    	}
		
		/**
		 * Two passes: the first cancels futures while iterating the map and collects their keys,
		 * the second removes them, since removing from mLoadingTaskMap during its own iteration
		 * would throw ConcurrentModificationException. Example: first visible 20 and count 12
		 * cancels positions below 20 or above 32, while 20 through 32 keep running.
		 */
		public void stopAndRemoveAllRedundantRunningBackgroundLoadImageTasks()
		{
			DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
			
			ArrayList<BackgroundLoadImageTask>	removeTaskList = new ArrayList<BackgroundLoadImageTask>();
			
			for (Map.Entry<BackgroundLoadImageTask, Future<Bitmap>> taskEntry : mLoadingTaskMap.entrySet()) {
				BackgroundLoadImageTask	entryTask =  taskEntry.getKey();
				if( entryTask != null && 
					(entryTask.position < mFirstVisibleItem || entryTask.position > (mFirstVisibleItem + mVisibleItemCount)) ){
					Future<Bitmap>	future = taskEntry.getValue();
					if( future != null ){
						// cancel(true) interrupts a load already running; a task not yet started
						// in the pool will not run.
						future.cancel(true);
						removeTaskList.add(taskEntry.getKey());
					}
				}
			}
			
			while (removeTaskList.size() > 0) {
				BackgroundLoadImageTask removeTask = removeTaskList.remove(0);
				if( removeTask != null ){
					Future<Bitmap> removeFuture = mLoadingTaskMap.get(removeTask);
					if (removeFuture == null) {
						DebugLog.log( "cannot find the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.position );
					} else {
						DebugLog.log( "found the task to be removed in mLoadingTaskMap!!!!! position: " + removeTask.position );
						int removeIndex = mLoadingTaskList.indexOf(removeTask);
						if (removeIndex == -1) {
							DebugLog.log( "cannot find the task to be removed in mLoadingTaskList!!!!! position: " + removeTask.position );
						} else {
							DebugLog.log( "found the task to be removed in mLoadingTaskList!!!!! position: " + removeTask.position + ", index: " + removeIndex );
							mLoadingTaskList.remove(removeIndex);
						}
						mLoadingTaskMap.remove(removeTask);
					}
				}
			}
			
			DebugLog.log( "mLoadingTaskList.size(): " + mLoadingTaskList.size() );
    		DebugLog.log( "mLoadingTaskMap.size(): " + mLoadingTaskMap.size() );
	    	}
		
		/**
		 * Drains the pending queue in order into addTask, so every deferred load is submitted when
		 * scrolling stops.
		 */
		public void startPendingBackgroundLoadImageTasks()
    	{
      		DebugLog.log( "mPendingAsyncLoadImageTaskQueue.size(): " + mPendingAsyncLoadImageTaskQueue.size() );
      		
      		while( mPendingAsyncLoadImageTaskQueue.size() > 0 )
    		{
      			// get the head of the queue
      			BackgroundLoadImageTask removedTask = mPendingAsyncLoadImageTaskQueue.poll();
    			if( removedTask != null )
    			{
        			addTask(removedTask);
    			}
    		}
    	}

		/**
		 * Created while the adapter is built on the main thread, so it runs there; receives one
		 * UpdatePhotoContext per finished load.
		 */
		public Handler UpdatePhotoHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg == null)
					return;

				try {
					UpdatePhotoContext updatePhotoContext = (UpdatePhotoContext) msg.obj;
					if (updatePhotoContext != null) {
						if (updatePhotoContext.imageListPosition >= 0) {
							GalleryViewHolder viewHolder = (GalleryViewHolder) updatePhotoContext.resultView.getTag();
							// Applies the bitmap only when the path's last bound position equals
							// the task's position, so a result for a position no longer bound is
							// not drawn.
							int currentViewTaskPosition = taskMap.get(viewHolder.path);
							if (currentViewTaskPosition == updatePhotoContext.imageListPosition) {
								DebugLog.log("imageListPosition: " + updatePhotoContext.imageListPosition);
								viewHolder.image.setImageBitmap(updatePhotoContext.bitmap);
							}
						}

						// remove table relationship and task from list
						DebugLog.log("task completed, removing from tasklist: " + mLoadingTaskList.indexOf(updatePhotoContext.task));
						// Stops tracking the finished task; a task already removed by a fling
						// cancel has no map entry and is skipped.
						if (mLoadingTaskMap.get(updatePhotoContext.task) != null) {
							mLoadingTaskList.remove(mLoadingTaskList.indexOf(updatePhotoContext.task));
							mLoadingTaskMap.remove(updatePhotoContext.task);
						}
						DebugLog.log("mLoadingTaskList.size(): " + mLoadingTaskList.size());
						DebugLog.log("mLoadingTaskMap.size(): " + mLoadingTaskMap.size());
					}
				} catch (Exception e) {
					DebugLog.log(e);
				}
			}
		};

		/**
		 * Loads one micro thumbnail by media id, chosen by file extension, caches it under its
		 * position and posts the result to UpdatePhotoHandler.
		 */
		public class BackgroundLoadImageTask implements Callable<Bitmap>
		{
			public 	int						imageListPosition;
			public 	ArrayList<MediaDataStore>	listMediaDataStore;
			private String					path = "";
			public 	int						position = 0;
			protected int					taskID = 0;
			protected Bundle 				bundle = null;
			private View					resultView;

			public BackgroundLoadImageTask( int position, String path, View resultView, ArrayList<MediaDataStore> listMediaDataStore )
			{
				super();
			    this.position = position;
			    this.path = new String(path);
			    this.resultView = resultView;
			    this.listMediaDataStore = listMediaDataStore;
			}

			@Override
			public Bitmap call() throws Exception {
				UpdatePhotoContext updatePhotoContext = new UpdatePhotoContext();

				try {
					long id;
		            Bitmap bitmap = null;
		            String extention = "";
		            // Text after the last dot is used only when that dot is neither first nor
		            // last; for DCIM/a.JPG the extension is jpg, otherwise it stays empty.
		            int lastdotIndex = this.path.lastIndexOf('.');
		            
		            imageListPosition = position;
		            
		            BitmapFactory.Options options = PhotoUtil.getDefaultOptions();
		            id = listMediaDataStore.get(this.position).getID();
		            DebugLog.log( "position: " + this.position );
		            DebugLog.log( "path: " + this.path );
		            
		            if( lastdotIndex > 0 && lastdotIndex < this.path.length()-1 ){
		            	extention = this.path.substring(lastdotIndex + 1).toLowerCase();
		            	DebugLog.log( "local file extention: " + extention );
		            }
		            
		            // An extension in neither type list leaves bitmap null; null is still cached,
		            // which getCachedBitmap treats as not loaded.
		            if(CommonResource.PHOTO_TYPE_LIST.get(extention) != null){
		       			bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
		       					MediaStore.Images.Thumbnails.MICRO_KIND, options);
	   				    updatePhotoContext.bitmapType = UpdatePhotoContext.TYPE_PHOTO;
		            }else if( CommonResource.VIDEO_TYPE_LIST.get(extention) != null){
		       			Bitmap bmVideoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
		       					MediaStore.Video.Thumbnails.MICRO_KIND, options);
		       			// Video thumbnails get the video icon stretched over them and are resized
		       			// to the column width.
		       			bitmap = bitmapOverlay(bmVideoThumbnail, blend);
	   				    updatePhotoContext.bitmapType = UpdatePhotoContext.TYPE_VIDEO;
		            }
		            
		            synchronized (bitmapList) {
		            	bitmapList.put(this.position, bitmap);
		            }
					
					updatePhotoContext.resultView = this.resultView;
					updatePhotoContext.bitmap = bitmap;
					updatePhotoContext.listMediaDataStore = this.listMediaDataStore;
					updatePhotoContext.imageListPosition = this.imageListPosition;
					updatePhotoContext.task = this;

					Message msg = Message.obtain();
					msg.obj = updatePhotoContext;
					UpdatePhotoHandler.sendMessage(msg);
					return bitmap;
				} catch (Exception e) {
					DebugLog.log(e);
					// No message is posted on failure, so the cell keeps the default thumbnail;
					// the wrapped exception surfaces through the Future.
					throw new Exception(e);
				}
			}

			@Override
			public boolean equals(Object arg0) {
				return (this == arg0);
			}
		}

		/**
		 * Per-cell state stored in the view's tag: the checkbox and image to update, plus the
		 * position and path of the last load started for the cell.
		 */
		private class GalleryViewHolder
	    {
	        public CheckBox cBox;
	        public int position;
	        public String path;
	        public ImageView image;
	    }

	    /**
	     * Carries one load's result from a pool thread to UpdatePhotoHandler, including the task
	     * so it can be untracked.
	     */
	    public class UpdatePhotoContext
	    {
			public static final int		TYPE_PHOTO = 1;
			public static final int		TYPE_VIDEO = 2;
			
			public	int					imageListPosition;
			public 	Bitmap 				bitmap;
			public ArrayList<MediaDataStore>	listMediaDataStore;
			public 	View 				resultView;
			public int					bitmapType;
			public 	BackgroundLoadImageTask	task;
		}
		
		/**
		 * Draws overlayBitmap, scaled to bottomBitmap's size, on top of it, then scales the
		 * composite to a square of the column width; any exception, such as from a null thumbnail,
		 * yields null.
		 */
		public Bitmap bitmapOverlay(Bitmap bottomBitmap,Bitmap overlayBitmap){
			Bitmap bmOverlay = null;
			
			try {
				bmOverlay = Bitmap.createBitmap(bottomBitmap.getWidth(), bottomBitmap.getHeight(), bottomBitmap.getConfig());
				Bitmap bmTop = Bitmap.createScaledBitmap(overlayBitmap, bottomBitmap.getWidth(),bottomBitmap.getHeight(), false);
		    
				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawBitmap(bottomBitmap, 0, 0, null);
				canvas.drawBitmap(bmTop, 0, 0, null);

				// The scaled overlay copy is freed at once; only the composite is kept.
				bmTop.recycle();
				
				//scale the new bitmap
				bmOverlay = Bitmap.createScaledBitmap(bmOverlay, calcGridViewColumnWidth, calcGridViewColumnWidth, false);
			} catch (Exception e) {
				DebugLog.log(e);
				bmOverlay = null;
			}
			
	        return bmOverlay;
		}
		
		/**
		 * Affects only cells bound or composited afterwards, so the caller follows it with
		 * notifyDataSetChanged.
		 */
		public void setGridViewColumnWidthChange( int calcGridViewColumnWidth )
	    {
	        this.calcGridViewColumnWidth = calcGridViewColumnWidth;
	    }
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        System.gc();
    }
    
    
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Handles rotation in place: the column count comes from PhotoUtil for the new orientation,
	 * any other orientation value keeps the old count, and resetGridSize resizes the grid.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mGridNumber = PhotoUtil.getGridNumber(this, true);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			mGridNumber = PhotoUtil.getGridNumber(this, false);
        }
		resetGridSize();
	}
	
	/**
	 * Recomputes the cell size for the new column count, then reuses PrepareItemsCompleteHandler
	 * to push it into the adapter and grid on the main thread.
	 */
	private void resetGridSize(){
	    mCalcGridViewColumnWidth = calcGridViewColumnWidth();
	    if( PrepareItemsCompleteHandler != null){
			PrepareItemsCompleteHandler.sendEmptyMessage(0);
		}
	}
}
