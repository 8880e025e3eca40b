/*
 * Binds a list of FileItem objects to list or grid rows, each with an icon or thumbnail, title,
 * time and size, plus either a checkbox (pick mode 1) or a detail button. Selection flags live in
 * isSelected, keyed by row position, and the constructor, setData and addData keep its keys in
 * step with mList. getView reuses rows through MultiSelectViewHolder and chooses folder,
 * special-folder or file rendering. For photo, audio and video files it asks the shared
 * ImageLoader for a thumbnail whose URL comes from generateUrl. The detail-button listeners read
 * the row position from the tag on the button layout's first child, then either call an
 * OnFileInfoClickListener or open a detail activity.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.filedetail.FileDetail;
import com.zendavel.qfilehd.activity.folderdetail.FolderDetail;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListFragment;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.common.util.MultiIconUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MultiSelectAdapter  extends BaseAdapter{
	
    /**
     * Value 1 shows checkboxes and hides the detail button; any other value hides the checkboxes.
     */
    int pickMode;
    
    
	private List<FileItem> mList = null;
    LayoutInflater mInflater = null ;
    /**
     * getView unboxes the flag for every shown position in pick mode, so each index in mList needs
     * an entry here.
     */
    public Map<Integer,Boolean> isSelected = new HashMap<Integer,Boolean>();  
    Context ct ;    
	private Drawable mDrawableListShareFolderItem = null;
	private Drawable mDrawableListFolderItem =null;
	private Drawable mDrawableImageFolderItem =null;
	private ImageLoader mImageLoader;
	double scaleH = (double)SystemConfig.WINDOW_HEIGHT/(double)800;
	private volatile HashMap<String, Integer> mTaskMap = new HashMap<String, Integer>();
	private AbsListView.OnScrollListener mListViewOnScrollListener = new ListViewOnScrollListener();
	/**
	 * Last state passed to the scroll listener's onScrollStateChanged.
	 */
	private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
    private int mFirstViewPosition = 0;
    /**
     * The values "/" and "" mark the root, where folders get the share icon. getView shows the
     * detail button only when this path is longer than one character.
     */
    private String mCurrentPath = "";
    private Session mSession = null;
    private View.OnClickListener mQsyncFolderOnClickListener = null;
    private Server SelServer ;
    private View.OnClickListener mOnClickListener = null;
    private boolean mLongClickable = false;
    /**
     * True selects the list row layout and false the grid layout. The choice is applied only when
     * a row is first inflated.
     */
    private boolean mListViewType = true;
    private OnFileInfoClickListener mOnFileInfoClickListener = null;
    
    
    
    /**
     * Copies data into a list of its own, so later changes to the caller's list reach the adapter
     * only through setData or addData. The resource, from and to arguments are not read. Every
     * position starts unselected, and the drawables and image loader are loaded only when a
     * context is given.
     */
    public MultiSelectAdapter(Context context, Server server, Session session, List<FileItem> data,
            int resource, String[] from, int[] to, int pickMode) {
        super();
        ct = context;
        mInflater = LayoutInflater.from(ct);
        mList = new ArrayList<FileItem>(data);
        this.pickMode=pickMode;
        SelServer = server ;
        mSession = session ;
        
        isSelected.clear();
        for(int i=0;i<data.size();i++)
        {
    		isSelected.put(i,false);

        }
        if(ct!=null){
			mDrawableListShareFolderItem = ct.getResources().getDrawable(R.drawable.ico_folder);
			mDrawableListFolderItem = ct.getResources().getDrawable(R.drawable.ico_folder);
			mDrawableImageFolderItem = ct.getResources().getDrawable(R.drawable.ico_more);
			mImageLoader = CommonResource.getImageLoaderInstance(ct);
        }
    }
    
    /**
     * Recycled rows keep the layout they were inflated with, so the new type applies only to rows
     * inflated after this call.
     */
    public void setListViewType(boolean listViewType){
    	mListViewType = listViewType;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids do not follow an item when the list is replaced.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	try{
    		MultiSelectViewHolder holder = null;
	        // The holder is stored as the tag of both the row and its button layout, so either
	        // view can lead back to it.
	        if (convertView == null) {
	            convertView = mInflater.inflate(mListViewType ? R.layout.hd_listview_item : R.layout.hd_gridview_item, null);
	            holder = new MultiSelectViewHolder();
	            holder.cBox = (CheckBox) convertView.findViewById(R.id.multiSelect_cb);
	            holder.mItemTitle = (TextView) convertView.findViewById(R.id.ItemTitle);
	            holder.mItemText = (TextView) convertView.findViewById(R.id.ItemText);
	            holder.mItemSize = (TextView) convertView.findViewById(R.id.ItemSize);
	            holder.mItemImage = (ImageView) convertView.findViewById(R.id.ItemImage);
	            holder.mListImage = (ImageView) convertView.findViewById(R.id.listImage);
	            holder.buttonLayout = (LinearLayout) convertView.findViewById(R.id.ButtonLayout);
	            holder.linearLayoutMainInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_MainInfo);
	            holder.linearLayoutSlaveInfo = (LinearLayout) convertView.findViewById(R.id.linearLayout_SlaveInfo);
	            convertView.setTag(holder);
	            holder.buttonLayout.setTag(holder);
	        } else {
	            holder = (MultiSelectViewHolder) convertView.getTag();
	        }
	        // With a null listener, the old listener on a recycled row stays in place.
	        if(mOnClickListener != null){
	        	convertView.setOnClickListener(mOnClickListener);
	        	convertView.setLongClickable(mLongClickable);
	        }
			// A TextView has to be selected before marquee ellipsizing will scroll its text.
			holder.mItemTitle.setSelected(true);
			DebugLog.log("position: "+position);
			
			// Not every layout contains playIcon, so it is looked up on each call. It is hidden
			// first and shown again only for videos.
			View playIconView = convertView.findViewById(R.id.playIcon);
			if(playIconView != null){
				playIconView.setVisibility(View.GONE);
			}
	        if (mList != null && position <mList.size()) {
	        	// The detail click handlers read this tag back to find the row.
	        	holder.mItemImage.setTag(position);
	        	FileItem fileInfo = mList.get(position);
	        	if(fileInfo != null ){
	        		holder.position = position;
	        		// Clearing the listener keeps a recycled row from running the action of the
	        		// item it showed before.
	        		holder.buttonLayout.setOnClickListener(null);
        		
		        	if(playIconView != null && fileInfo.getType().equals(CommonResource.VIDEO_TYPE)){
		        		playIconView.setVisibility(View.VISIBLE);
		        	}
		        	if(fileInfo.getType().equals(CommonResource.FOLDER_TYPE)){
		        		// Cancels any thumbnail load still bound to this recycled ImageView, so it
		        		// cannot overwrite the folder icon.
		        		mImageLoader.cancelDisplayTask(holder.mListImage);
		        		// At the root, the detail button forwards to the row click listener
		        		// instead of FolderImageEvent. It also gets the more icon and loses its
		        		// touch listener.
		        		if(mCurrentPath.equals("/")||mCurrentPath.equals("")){
		        			if(SelServer.isQGenie() && fileInfo.getName() != null && fileInfo.getName().toLowerCase().equals("qsync")){
		        				holder.mListImage.setImageDrawable(ct.getResources().getDrawable(R.drawable.ico_qsync_folder));
		        			}else{
		        				holder.mListImage.setImageDrawable(mDrawableListShareFolderItem);
		        			}
		        			holder.mItemImage.setImageDrawable(mDrawableImageFolderItem);
		        			holder.buttonLayout.setOnTouchListener(null);
		        			if(mOnClickListener != null){
		        				holder.buttonLayout.setOnClickListener(mOnClickListener);
		        			}
		        		}else{
		        			holder.mListImage.setImageDrawable(mDrawableListFolderItem);
		        			holder.mItemImage.setImageResource(R.drawable.hd_icon_view_detail_effect);
		        			holder.buttonLayout.setOnClickListener(FolderImageEvent);
		        		}
						// For a server where isQGenie() is true, a folder whose name matches in
						// lower case gets a fixed display title.
						if(SelServer != null && SelServer.isQGenie() && fileInfo.getName() != null && fileInfo.getName().toLowerCase().equals("qsync")){
							holder.mItemTitle.setText("Qsync");
						}else{
							holder.mItemTitle.setText(fileInfo.getName());
						}
						holder.mItemText.setText("");
						holder.mItemSize.setText("");
						holder.linearLayoutMainInfo.setVerticalGravity(15);
						// Folders have no time or size, so the secondary info row is hidden.
						holder.linearLayoutSlaveInfo.setVisibility(View.GONE);

		        	}else if(fileInfo.getType().equals(CommonResource.QSYNC_FOLDER_TYPE)){

		        		holder.mItemTitle.setText("Qsync");
		    			holder.mListImage.setImageDrawable(ct.getResources().getDrawable(R.drawable.ico_qsync_folder));
		    			holder.mItemImage.setImageDrawable(ct.getResources().getDrawable(R.drawable.ico_more));
			        			        		
		        	}else{
		        		holder.mItemTitle.setText(fileInfo.getName());
						holder.mItemImage.setImageResource(R.drawable.hd_icon_view_detail_effect);
						// The time is followed by a newline before it goes into the text field.
						holder.mItemText.setText(new StringBuilder().append(fileInfo.getTime()).append("\n").toString());
						// A size that is null or not numeric makes parseLong throw, and the field
						// then shows "0KB". A value such as "2048" is passed to FileSizeConvert.
						try {
							holder.mItemSize.setText(FileSizeConvert.convertToStringRepresentation(Long.parseLong(fileInfo.getSize())));
						} catch (Exception e) {
							DebugLog.log(e);
							holder.mItemSize.setText("0KB");
						}

						holder.buttonLayout.setOnClickListener(ImageEvent);
				        // Grid rows leave the visibility of the secondary info unchanged.
				        if(mListViewType){
				        	holder.linearLayoutSlaveInfo.setVisibility(View.VISIBLE);
				        }
						// A thumbnail is requested only for photo, audio and video items, and only
						// while DISPLAY_PHOTO_THUMB is 1. Otherwise the type icon from
						// MultiIconUtil is shown.
						if((fileInfo.getType() == CommonResource.PHOTO_TYPE || fileInfo.getType() == CommonResource.AUDIO_TYPE || fileInfo.getType() == CommonResource.VIDEO_TYPE )
				                  && SystemConfig.DISPLAY_PHOTO_THUMB == 1){
				        	
				        	// The type icon serves as the placeholder, empty-URI and failure
				        	// image. RGB_565 takes 2 bytes per pixel instead of the 4 used by
				        	// ARGB_8888.
				        	DisplayImageOptions options =
				        			new DisplayImageOptions.Builder()
				 	                  .showStubImage(MultiIconUtil.getIconFilterDrawableResId(fileInfo))
				 	                  .showImageForEmptyUri(MultiIconUtil.getIconFilterDrawableResId(fileInfo))
				 	                  .showImageOnFail(MultiIconUtil.getIconFilterDrawableResId(fileInfo))                
				 	                  .cacheInMemory(true) 
				 	                  .cacheOnDisc(true)
				 	                  .bitmapConfig(Bitmap.Config.RGB_565)                  
				 	                  .build();
							String fileUrl = generateUrl(mSession, fileInfo);
							// For sessions where isToGoBox() is true, no load is started. The row
							// shows the type icon, and a photo shows the item's own thumbnail
							// bitmap when it has one.
							if(mSession != null && mSession.isToGoBox()){
								mImageLoader.cancelDisplayTask(holder.mListImage);
								holder.mListImage.setImageDrawable(MultiIconUtil.getIconFilterDrawable(fileInfo, ct));
								if(fileInfo.getType() == CommonResource.PHOTO_TYPE && fileInfo.getThumbnail() != null){
									holder.mListImage.setImageBitmap(fileInfo.getThumbnail());
								}
							}
							else
							{
								// The loader tracks each request by ImageView, so binding a
								// recycled row again replaces the older request.
								mImageLoader.displayImage(fileUrl,holder.mListImage, options);
							}
						}else{
							mImageLoader.cancelDisplayTask(holder.mListImage);
				            holder.mListImage.setImageDrawable(MultiIconUtil.getIconFilterDrawable(fileInfo, ct));
				        }
		        	}
	        	}
	        }
	        
	        // Example: in any mode other than 1, the path "/" or "" hides the detail button, while
	        // "/Public" shows it.
	        if(pickMode==1)
	        {
	        	holder.cBox.setVisibility(View.VISIBLE);
	        	holder.buttonLayout.setVisibility(View.GONE);
	        	holder.cBox.setChecked(isSelected.get(position)); 
	        }
	        else
	        {
	        	holder.cBox.setVisibility(View.GONE);
	        	holder.buttonLayout.setVisibility(mCurrentPath!= null && mCurrentPath.length()> 1 ? View.VISIBLE : View.GONE);
	        }
    	}catch(Exception e){
    		DebugLog.log(e);
    	}
        
        return convertView;
    }

    
    /**
     * Replaces the contents and resets selection. When the new list is longer, only the added
     * indices get false and existing flags are kept: with 3 items and row 1 checked, 5 new items
     * keep row 1 checked and add keys 3 and 4. A list of the same size or shorter clears every
     * flag. A null list changes nothing, and notifyDataSetChanged is not called here.
     */
    public void setData(List<FileItem> data) {
        if (data != null) {

            if(mList==null)
            {
            	mList = new ArrayList<FileItem>();
    	        
	            isSelected.clear();
	            
	            for(int i=0;i<data.size();i++)
	            {
	        		isSelected.put(i,false);
	            }
            }
	        else if(mList.size()<data.size())
            {
	    	    for(int i=mList.size();i<data.size();i++)
	    	    {
	                isSelected.put(i,false);
	    	    }
            }
            else
            {
            	isSelected.clear();
            	for(int i=0;i<data.size();i++)
            	{
    	    		isSelected.put(i,false);
            	}
            }

            // Clearing and then copying keeps mList a list owned by the adapter, not the caller's
            // list.
            mList.clear();
            mList.addAll(data);
        }
        DebugLog.log("data.size(): "+(data != null ? data.size() : 0));
        DebugLog.log("mList.size(): "+mList.size());
    }
    /**
     * Appends items and marks the new indices unselected without touching existing flags: 10
     * existing items plus 5 new ones add keys 10 to 14. The keys are computed before addAll, while
     * mList.size() still gives the old length. Null input is ignored.
     */
    public void addData(List<FileItem> data) {
        if (data != null) {
            if(mList!=null){
            	for(int i=0;i<data.size();i++){
            		isSelected.put(mList.size()+i,false);
            	}

            }else{
            	mList = new ArrayList<FileItem>();
	            isSelected.clear();
            	for(int i=0;i<data.size();i++)
            		isSelected.put(i,false);
            }
            mList.addAll(data);
            
        }
    }
    /**
     * Read by getView for root detection and detail-button visibility, so it changes only rows
     * bound after this call.
     */
    public void setCurrentPath(String path) {
		mCurrentPath = path;
		
	}  
    public void setQsyncFolderOnclickListener(View.OnClickListener listener){
    	mQsyncFolderOnClickListener = listener;
    }
    
    /**
     * Only rows bound after this call reflect the new mode.
     */
    public void setMode(int pickMode)
    {
       this.pickMode=pickMode;
    }
	/**
	 * Handles the detail button on non-root folder rows. The item comes from
	 * CommonResource.getFileList() at the tag's position, so that shared list must line up with
	 * this adapter's rows. When no OnFileInfoClickListener is set, the index and item go to
	 * FolderDetail through static setters before the activity starts.
	 */
	public View.OnClickListener FolderImageEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int position = (Integer) ((LinearLayout)v).getChildAt(0).getTag();
			if(mOnFileInfoClickListener!=null){
				mOnFileInfoClickListener.onFileInfoClick(true, position, CommonResource.getFileList().get(position), null, SelServer,mSession);
			}else{
				FolderDetail.setListItemIndex(position);
				FolderDetail.setFileItem(CommonResource.getFileList().get(position));
				Intent intent = new Intent(ct, FolderDetail.class);
				intent.putExtra("server", SelServer);
				intent.putExtra("session", mSession);
				ct.startActivity(intent);
			}
		}
	};

	/**
	 * Handles the detail button on file rows. It does nothing if no listImage is found or that
	 * image has no drawable. Otherwise it passes the drawable to the listener. With no listener
	 * set, it gives FileDetail the index, item and bitmap and starts it, and the cast needs a
	 * BitmapDrawable.
	 */
	public View.OnClickListener ImageEvent = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			int position = (Integer) ((LinearLayout)v).getChildAt(0).getTag();

			// Walk up the view hierarchy to find the row's thumbnail
			ImageView imageView = null;
			ViewGroup llviewGroup = (ViewGroup)v.getParent();
			// findViewById on a group also searches that group's descendants. The first ancestor
			// that contains listImage therefore yields this row's thumbnail.
			while(llviewGroup!=null){
				imageView = (ImageView) llviewGroup.findViewById(R.id.listImage);
				if (imageView != null){
					break;
				}
				llviewGroup = (ViewGroup)llviewGroup.getParent();
			}

			if(imageView != null){
				if (imageView.getDrawable() == null) {
					return;
				}
				if(mOnFileInfoClickListener!=null){
					mOnFileInfoClickListener.onFileInfoClick(false, position, CommonResource.getFileList().get(position), imageView.getDrawable(), SelServer,mSession);
				}else{
					FileDetail.setListItemIndex(position);
					FileDetail.setFileItem(CommonResource.getFileList().get(position));

					FileDetail.setFileImageBitmap(((BitmapDrawable) imageView.getDrawable()).getBitmap());
					Intent intent = new Intent(ct, FileDetail.class);
					intent.putExtra("server", SelServer);
					intent.putExtra("session", mSession);
					ct.startActivity(intent);
				}
			}
		}
	};
	
	/**
	 * On down and move, swaps the first child's icon for the pressed image, and on any other
	 * action swaps it back. Returning false lets click handling still run. The first child must be
	 * an ImageView. getView never attaches this listener; it only clears touch listeners at root
	 * folders.
	 */
	public android.view.View.OnTouchListener infoTouch = new View.OnTouchListener(){

		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView touchedButton = (ImageView) ((LinearLayout)v).getChildAt(0);
			switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_MOVE:
				touchedButton.setImageDrawable(ct.getResources().getDrawable(R.drawable.icon_view_detail_o));
	            break;
	        default:
	        {
				touchedButton.setImageDrawable(ct.getResources().getDrawable(R.drawable.icon_view_detail));
	        }
	    }
			return false;
		}
		
	};
	
	/**
	 * Builds a new row with no recycled view and no parent, then reads its thumbnail. A thumbnail
	 * that loads asynchronously may not be set yet, and the cast needs a BitmapDrawable.
	 */
	public Bitmap getBitmapAt(int position){
		View view = getView(position, null, null);
		MultiSelectViewHolder holder = (MultiSelectViewHolder)view.getTag();
		return ((BitmapDrawable) holder.mListImage.getDrawable()).getBitmap();
	}
	
    public AbsListView.OnScrollListener getOnScrollListener(){
		return mListViewOnScrollListener;
	}

	/**
	 * Sends the first visible row to the adapter and to the static
	 * NasFileListFragment.resumePosition, and tracks the scroll state.
	 */
	class ListViewOnScrollListener implements AbsListView.OnScrollListener {
		private int prevoiusViewFirstPosition = 0;
		private int lastViewFirstPosition = 0;
        /**
         * Used as the default until the first onScroll call.
         */
        private int visibleItemCount = 15;
        private int firstVisibleItem = 0;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
            this.firstVisibleItem = firstVisibleItem ;
            this.visibleItemCount = visibleItemCount ;
            mFirstViewPosition = firstVisibleItem;
            NasFileListFragment.resumePosition = firstVisibleItem;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
	        mScrollState = scrollState;
            switch (scrollState) {
	            // Free memory once scrolling has stopped
	            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	                    System.gc();
	                    if(lastViewFirstPosition - prevoiusViewFirstPosition  > 0){
		                    
	                    }
	                break;
	            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                    // The first visible row is captured when a touch scroll begins.
	                    prevoiusViewFirstPosition = view.getFirstVisiblePosition();
	                break;
	            default:
	                break;
            }
		}

        public int getfirstVisibleItemPosition(){
            return firstVisibleItem;
        }
	}

    /**
     * Holds 0 until the list scrolls with getOnScrollListener() attached.
     */
    public int getFirstVisibleItemPosition(){
        return mFirstViewPosition;
    }
    /**
     * Later thumbnail URLs and detail screens use the new session.
     */
    public void updateSessionInfo(Session sessionInfo){
    	mSession = sessionInfo;
    }
    public void setOnClickListener(View.OnClickListener listener){
    	mOnClickListener = listener;
    }
    public void setItemLongClickable(boolean longClickable){
    	mLongClickable = longClickable;
    }
	public static String generateUrl(Session session, FileItem fileInfo) {
		String fileUrl = "";
		try {
			if(session == null){
				fileUrl = "file://" + fileInfo.getPath()+"/"+fileInfo.getName();
			}else{
				String str_CurrentPath = "";
				// An item's search path takes the place of the current folder, since its folder
				// can differ from the current one.
				if(fileInfo.getSearchPath() == null){
					// URLEncoder turns spaces into '+' before replaceBlank runs.
					str_CurrentPath = HttpRequestHelper.replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8"));
				}else{
					str_CurrentPath = HttpRequestHelper.replaceBlank(URLEncoder.encode(fileInfo.getSearchPath(), "UTF-8"));
				}
				String name = HttpRequestHelper.replaceBlank(URLEncoder.encode(fileInfo.getName(), "UTF-8"));
				fileUrl = new StringBuilder().append(session.getSSL()).append(session.getServerHost()).append(session.getPort()).append("/cgi-bin/filemanager/utilRequest.cgi?func=get_thumb&sid=")
						.append(session.getSid()).append("&path=").append(str_CurrentPath).append("&name=").append(name).append("&size=").append(80).toString();
			}
		} catch (Exception e) {
			DebugLog.log(e);
		}
		return fileUrl;
	}

    public void setOnFileInfoClickListener(OnFileInfoClickListener listener){
    	mOnFileInfoClickListener = listener;
    }
    /**
     * Lets a host handle detail taps instead of the built-in activities. isFolder tells which
     * handler fired, and fileDrawable is null for folders.
     */
    public interface OnFileInfoClickListener {
    	public void onFileInfoClick(boolean isFolder, int position, FileItem fileInfo, Drawable fileDrawable, Server server, Session session);
    }
    
 


}
