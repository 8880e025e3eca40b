/*
 * Shows the selected NAS server's share links in a list, lets the user switch into a multi-select
 * mode with a contextual action bar, and deletes the chosen links. Loading runs on worker threads:
 * ShowList, ChangeList and the delete confirmation each get a session, fetch links through
 * LinkController and pass them to setList. setList builds display rows and posts a refill of mList
 * to the handler; the empty message 0 that follows builds or refreshes the adapter and resets the
 * pick mode. session, mList, mLinkCount and mErrorHandlingContext are written from those threads,
 * and row selection lives in the adapter's static isSelected_sharelink map keyed by row position.
 * The host activity is cast to NasFileListHD, ActionBarActivity and
 * AbstractFileDetailsDrawerLayoutActivity, and onCreateView must run before onStart, because init
 * reads views from mRootView.
 */
package com.zendavel.qfilehd.activity.sharelinklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.AbstractFileDetailsDrawerLayoutActivity;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.ShareLinkAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.LinkController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class ShareLinkListFragment extends Fragment {
	private ListView list = null;
    private ProgressDialog dialog;
    private Session session;
    private LinearLayout MultiMenu;
    private Button btnMultiDel_shareLink;
    private boolean bSelectAll = false;
    /**
     * Only one of these two clipboard handles is set by init, depending on the SDK level; they are
     * static so that the static setClipBoardText can reach them.
     */
    private static ClipboardManager myClipBoard = null;
    private static android.content.ClipboardManager myClipBoardV11 = null;
    private ErrorHandlingContext mErrorHandlingContext = null;
    /**
     * The same list object is handed to the adapter on first load, so later loads refill it in
     * place rather than replacing it.
     */
    private ArrayList<HashMap<String, Object>> mList;
    private MimeTypes mMimeTypes_shareLinnk;
	private Button pickModeBtn;
	private Button closeBtn;
	/**
	 * Changed only by setCurrentPickMode, which flips it between the two values each time it runs.
	 */
	private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
	private enum PickMode
	{
		MODE_SINGLE_PICK,
		MODE_MULTI_PICK,
	}
	private Intent mIntent = null;
	private Activity mActivity = null;
	private View mRootView = null;
	private boolean mInit = false;
	/**
	 * Row count from the most recent load; onPrepareOptionsMenu shows the edit item only when it
	 * is above zero.
	 */
	private int mLinkCount = 0;
	private ActionMode mActionMode = null;
	/**
	 * Checked-row count shown as the action mode title and used to decide whether the delete
	 * action is visible.
	 */
	private int mSelectCount = 0;

	/**
	 * Arguments may be absent, so mIntent stays null in that case; the activity is cached here and
	 * later cast to the host activity types.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        Bundle bundle = getArguments();
        mIntent = bundle == null ? null : (Intent) bundle.getParcelable("Intent");
        mActivity = this.getActivity();
    }

    /**
     * Ends any open contextual action bar so it does not stay on screen after the fragment is
     * gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActionMode != null) {
            mActionMode.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.hd_sharelink_list, container, false);
        return mRootView;
    }
    
	@Override
    public void onStart() {
        super.onStart();
        // init runs only while mInit is false.
        if (!mInit) {
            init();
        }
    }
	
	/**
	 * Loads the MIME table first, because setList needs it for every row. It then wires the header
	 * buttons, leaves the list in single-pick mode and starts the first load.
	 */
	private void init(){
		try{
			getMimeTypes();
			mErrorHandlingContext =  new ErrorHandlingContext();
			
			list = (ListView)mRootView.findViewById(R.id.share_link_list);
			dialog = new ProgressDialog(mActivity);
	        dialog.setMessage(this.getString(R.string.loading));
	        dialog.setIndeterminate(true);
	        dialog.setCancelable(true);
	        
	        // From API 11 the content clipboard with ClipData is used; older devices get the
	        // text-only service, and setClipBoardText checks which handle is set.
	        if (Build.VERSION.SDK_INT >= 11){
	        	myClipBoardV11 = (android.content.ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			}else {
				myClipBoard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			}
			  
			MultiMenu = (LinearLayout)mRootView.findViewById(R.id.MultiMenu);
			MultiMenu.setVisibility(View.GONE);
			Button button = (Button)mRootView.findViewById(R.id.backButton_sharelink);
			button.setOnClickListener(backEvent); 
			      
			pickModeBtn = (Button)mRootView.findViewById(R.id.share_link_multiselectbutton);
			pickModeBtn.setOnClickListener(pickModeEvent);
		
			closeBtn = (Button)mRootView.findViewById(R.id.button_Close);
			// The close button shares pickModeEvent with the edit button; because
			// setCurrentPickMode toggles, a tap on either button leaves the current mode.
			closeBtn.setOnClickListener(pickModeEvent);
			
			Button muliBtn = (Button)mRootView.findViewById(R.id.multi_all);
			muliBtn.setOnClickListener(multi_allEvent);
			
			Server SelServer = ((NasFileListHD)mActivity).getServer();
			TextView txtNas = (TextView)mRootView.findViewById(R.id.header_name_sharelink);
			txtNas.setText(SelServer.getName()); 
	        	  
	        showPickModeBtn(); 
			
	        btnMultiDel_shareLink = (Button)mRootView.findViewById(R.id.multiDel_shareLink);
			btnMultiDel_shareLink.setOnClickListener(multiEvent);
			 
			// Forcing the multi-pick value first makes the toggle below land in single-pick mode,
			// which installs the long-click listener and hides the selection menu.
			currentPickMode = PickMode.MODE_MULTI_PICK;
			setCurrentPickMode();

			ShowList();
        }catch(NullPointerException e){
        	DebugLog.log(e);
        	// Views or server state are missing: return to the login page
            Server SelServer = ((NasFileListHD)mActivity).getServer();
            CommonFunctions.backToLogin(mActivity, SelServer); 
        }
	}
	
	/**
	 * Shows the progress dialog, then fetches on a worker thread. Whatever happens, message 0
	 * reaches the handler, which dismisses the dialog and redraws the list.
	 */
	public void ShowList(){
		
		dialog.show();
		new Thread(new Runnable(){
			public void run() {
				try{
				// Each attempt starts from a fresh or reset error context, so errors from an
				// earlier load do not carry over into this session request.
				if(mErrorHandlingContext == null){
					mErrorHandlingContext = new ErrorHandlingContext();
				}else{
					mErrorHandlingContext.reset();
				}
				Server SelServer = ((NasFileListHD)mActivity).getServer();
				session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
		        
	    		// Links are fetched only when a session with a non-empty sid was obtained;
	    		// otherwise the handler shows the login-failed toast.
	    		if(session != null && session.getSid().length()>0){
					setList(LinkController.getLinkList(session));
		  		}
			}catch(Exception e){
				DebugLog.log(e);
			}finally{
				handler.sendEmptyMessage(0);
			}
	  		}
		}).start();
	}
	/**
	 * Same flow as ShowList, but removes the given link before reloading, using the same acquired
	 * session.
	 */
	public void ChangeList(final String link){
		
		dialog.show();
		new Thread(new Runnable(){
			public void run() {
				try{
				if(mErrorHandlingContext == null){
					mErrorHandlingContext = new ErrorHandlingContext();
				}else{
					mErrorHandlingContext.reset();
				}
				Server SelServer = ((NasFileListHD)mActivity).getServer();
				session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
		        
	    		if(session != null && session.getSid().length()>0){
	    			LinkController.deleteLink(session, link);
					setList(LinkController.getLinkList(session));
					
		  		}
			}catch(Exception e){
				DebugLog.log(e);
			}finally{
				handler.sendEmptyMessage(0);
			}
	  		}
		}).start();
	}
	/**
	 * Created with no looper argument, so it runs on the looper of the thread that builds the
	 * fragment. Messages and the Runnable from setList are queued in order, so the refill of mList
	 * always lands before the message sent after it.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(session != null && session.getSid().length()>0){
				ShareLinkAdapter adapter = (ShareLinkAdapter) list.getAdapter();
				if (adapter == null){
					// The first successful load creates the adapter over mList, mapping the four
					// row keys to the four views in order; the mode is passed as the enum ordinal,
					// 0 for single pick and 1 for multi pick.
					adapter = new ShareLinkAdapter(
							 mActivity,
							 session,
							 mList, 
							 R.layout.sharelink_item, 
							 new String[] {"filename", "filesize" , "endTime", "listimage"}, 
							 new int[] {R.id.ShareFile_Name, R.id.ShareFile_Size, R.id.ShareFile_EndTime , R.id.iv_share_link},
							 currentPickMode.ordinal());
       	   	  	
					 list.setAdapter(adapter);
				}else{
					// On later loads the adapter already holds mList, so resetting its check state
					// and notifying it is enough.
					adapter.initCheckList();
					adapter.notifyDataSetChanged();
					showPickModeBtn();
				}
				
				// Set to multi-pick so that the toggle below always returns the list to
				// single-pick mode after a load, which also finishes any open action mode.
				currentPickMode = PickMode.MODE_MULTI_PICK;
				setCurrentPickMode();
			}
			if(dialog!=null && dialog.isShowing()){
	    		dialog.dismiss();
			}
			// A missing session or empty sid means the fetch never ran, so the user is told the
			// login failed.
			if(session == null || session.getSid().isEmpty()){
				Toast.makeText(mActivity, R.string.login_failed, Toast.LENGTH_SHORT).show();
			}
			// Recomputes the options menu so the edit item follows the new mLinkCount.
			mActivity.invalidateOptionsMenu();
		}
	};
	
	  private View.OnClickListener pickModeEvent = new View.OnClickListener() {
		    public void onClick(View v) {
		    	setCurrentPickMode();
		    }
	  };
	  
	  private View.OnClickListener backEvent = new View.OnClickListener() {
		    public void onClick(View v) {
		    	try{
		    		// Forwards a back key press with a null event to the activity; if that throws
		    		// a NullPointerException, the activity is simply finished.
		    		mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
				}catch(NullPointerException e){
					mActivity.finish();
				}
		    }
	  };
	  
	  /**
	   * If any row is unchecked, every row becomes checked; otherwise every row is cleared. For
	   * rows {true, false, true} the flag becomes true, and all three are checked with a count of
	   * 3. For {true, true} all rows are cleared and the count is 0.
	   */
	  private View.OnClickListener multi_allEvent = new View.OnClickListener() {
		    public void onClick(View v) {
		    	ShareLinkAdapter adapter = (ShareLinkAdapter)list.getAdapter();
		    	 final Map<Integer,Boolean> checkList =ShareLinkAdapter.isSelected_sharelink;
		    	 bSelectAll = false;
		    	 // Entries are read by index from 0 to size()-1 and unboxed, so the map must hold
		    	 // a value for each of those keys.
		    	 for (int i=0; i<checkList.size(); i++) {
						if (!checkList.get(i))
						{
							bSelectAll = true;
							break;
						}
		    	 }
				    	 
		    	 for (int i=0; i<checkList.size(); i++) {
		    		 try {
		    			 ShareLinkAdapter.isSelected_sharelink.put(i, bSelectAll);
		    			 list.setItemChecked(i, bSelectAll);
		    		 } catch (Exception e) {
		    			 DebugLog.log(e);
		    		 }
		    	 }
		    	 adapter.notifyDataSetChanged();
		    	 // The count passed on is the whole adapter size or zero, matching the
		    	 // all-or-nothing choice above.
		    	 selectCountChanged(bSelectAll ? adapter.getCount() : 0); // update menu
		    }
	  };

	  /**
	   * Needs a network connection. With nothing checked it shows a warning; otherwise it asks for
	   * confirmation, collects the chosen links by row index and deletes them on a worker thread
	   * before reloading.
	   */
	  private View.OnClickListener multiEvent = new View.OnClickListener() {
		    public void onClick(View v) {
		    	if(NetworkCheck.networkIsAvailable(getActivity())){
		    	 boolean doShowPrompt = false;
		    	 final ShareLinkAdapter adapter = (ShareLinkAdapter)list.getAdapter();
		    	 final Map<Integer,Boolean> checkList =ShareLinkAdapter.isSelected_sharelink;
		    	 for (int i=0; i<checkList.size(); i++) {
		    		 try {
		    			 if (checkList.get(i)){
		    				 doShowPrompt = true;
		    				 break;
		    			 }
		    		 } catch (Exception e) {
		    			 DebugLog.log(e);
		    		 }
		    	 }
		    	 // No checked entry was found, so the warning is shown and nothing is deleted.
		    	 if (!doShowPrompt) {
		    		 AlertDialog.Builder dialog=new AlertDialog.Builder(mActivity);
		    		 dialog.setTitle(R.string.str_wrong);
		    		 dialog.setMessage(R.string.str_Please_choose_at_least_one_file);
		    		 dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
		    			 public void onClick(DialogInterface dialog, int which) {
		    			
		    			 }
		    		 });
		    		 dialog.show();
		    	 } else {	    	 
		    		 AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
		    		 deldialog.setTitle(R.string.delete);
		    		 deldialog.setMessage(R.string.areYouSure);
		 
		    		 deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
		    			 public void onClick(DialogInterface mdialog, int which) {
		    			
		    				 if(list!=null && adapter!=null && checkList!=null){
		    					 final ArrayList<String> deleteLinkList = new ArrayList<String>();
		    					 // No local named dialog is in scope here, so this shows the
		    					 // fragment's progress dialog, which the handler dismisses after
		    					 // the reload.
		    					 dialog.show();
		    					 for (int i=0; i<checkList.size(); i++) {
		    						 try {
		    							 if (checkList.get(i)){
		    								 // Row indexes in the selection map must line up with
		    								 // the adapter's list, since the "link" value stored
		    								 // by setList is read at the same position.
		    								 deleteLinkList.add(adapter.getList().get(i).get("link").toString());
		    							 }
		    						 } catch (Exception e) {
		    							 DebugLog.log(e);
		    						 }
		    					 }
		    					 // Deletion uses the session from the last load; each link is
		    					 // removed in turn, and the list is fetched again afterwards.
		    					 new Thread(new Runnable(){
		    						 public void run() {
		    							 try{
		    								 for(String link: deleteLinkList){
		    									 LinkController.deleteLink(session, link);
		    								 }
		    							 	 setList(LinkController.getLinkList(session));
		    							 }catch(Exception e){
		    								 DebugLog.log(e);
		    							 }finally{
		    								 bSelectAll = false;
		    								 handler.sendEmptyMessage(0);
		    							 }	
		    						 }
		    					 }).start();
		    				 }

		    				 // The action mode is finished as soon as the delete thread starts,
		    				 // without waiting for it to complete.
		    				 if (mActionMode != null) {
		    				     mActionMode.finish();
		    				 }
		    			 }
		    		 });
		 
		    		 deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		       			 public void onClick(DialogInterface dialog, int which) {
		       				 
		       			 }
		    		 });
		    		 deldialog.show();
		    	 }
	    	} else {
				Toast.makeText(mActivity,R.string.noNetwork, Toast.LENGTH_LONG).show();
			}
		    }
	  };
 
	  /**
	   * Row tap in multi-pick mode: flips that row's entry in the selection map, syncs the row
	   * checkbox and the ListView check state, then recounts all checked rows.
	   */
	  AdapterView.OnItemClickListener cbEvent = new AdapterView.OnItemClickListener() {	  
		   public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

		    ViewHolder mHolder = (ViewHolder) view.getTag();
		    boolean b = !ShareLinkAdapter.isSelected_sharelink.get(position);
		    ShareLinkAdapter.isSelected_sharelink.put(position, b);
		    mHolder.cBox.setChecked(b);
		    // The recount walks the whole map instead of adding or subtracting one, so the title
		    // matches the map even after select-all.
		    list.setItemChecked(position, mHolder.cBox.isChecked());
		    
			int selectCount = 0;
		    final Map<Integer,Boolean> checkList =ShareLinkAdapter.isSelected_sharelink;
		    for (int i=0; i<checkList.size(); i++) {
		    	if (checkList.get(i))
		    		selectCount++;
		    }
		    selectCountChanged(selectCount);
		   }
	  };
	  
	  /**
	   * Contextual action bar for multi-pick mode. Its actions call the same listeners as the
	   * bottom buttons, and closing it clears every check and returns the list to single-pick
	   * mode.
	   */
	  private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	            // Inflate a menu resource providing context menu items
	            MenuInflater inflater = mode.getMenuInflater();
	            inflater.inflate(R.menu.cab_share_link_list_actions, menu);
	            return true;
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        	// Items are fetched by position, so the menu resource must list select-all and
	        	// delete in this order. Select-all always stays visible; delete shows only when at
	        	// least one row is checked.
	        	int[] menuIds = {R.id.action_select_all, R.id.action_delete};
	            for (int i=0; i < menuIds.length; i++) {
	            	MenuItem menuItem = menu.getItem(i);
	            	if (menuIds[i] == R.id.action_select_all)
	            		continue;
	            	menuItem.setVisible(mSelectCount > 0);
	            }
	            return true;
	        }

	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            int itemId = item.getItemId();
	            switch (itemId) {
				case R.id.action_select_all: {
					multi_allEvent.onClick(null);
					break;
				}
				case R.id.action_delete: {
					multiEvent.onClick(null);
					break;
				}
				default:
	            	return false;
	            }
				
				return true;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) {
	            // Only reacts to the mode this fragment started, then clears the reference so
	            // setCurrentPickMode and onOptionsItemSelected see that no action mode is open.
	            if (mActionMode == mode) {
	            	final ShareLinkAdapter adapter = (ShareLinkAdapter)list.getAdapter();
	            	int count = adapter == null ? 0 : adapter.getCount();
	            	for (int i=0; i < count; i++) {
    						list.setItemChecked(i, false);
	            		ShareLinkAdapter.isSelected_sharelink.put(i, false);
	            	}
	            	if (currentPickMode == PickMode.MODE_MULTI_PICK) {
	            		pickModeEvent.onClick(null);
	            	}
					mActionMode = null;
	            }
        	}
	    };

	  @Override
	    public void onResume() {
	        super.onResume();
	    }

	    @Override
	    public void onPause() {
	        super.onPause();
	    }
    @Override	
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	inflater.inflate(R.menu.activity_share_link_list_actions, menu);
    	super.onCreateOptionsMenu(menu, inflater);
    } 
    /**
     * Long press enters multi-pick mode, which starts the action mode, then checks the pressed row
     * as if it had been tapped; returning true consumes the press.
     */
    private AdapterView.OnItemLongClickListener onItemLongClickListener= new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            pickModeEvent.onClick(null);
            cbEvent.onItemClick(parent, view, position, id);
            return true;
        }
    };
    /**
     * While a drawer is open every item is hidden; otherwise the edit item is shown only when the
     * last load returned at least one link.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	if (mActivity == null)
    		return;

        if (((AbstractFileDetailsDrawerLayoutActivity)mActivity).isDrawersOpen()) {
        	((CommonActionBarActivity)mActivity).hideAllMenuItems(menu);
        } else {
			int[] menuIds = {R.id.action_edit};
		    boolean isVisible = mLinkCount > 0;
		    for (int i=0; i < menuIds.length; i++) {
		    	MenuItem menuItem = menu.findItem(menuIds[i]);
		    	if (menuItem != null)
		    		menuItem.setVisible(isVisible);
		    }
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh reloads from the server. Edit enters multi-pick mode only when no action mode is
     * open, because calling the toggle while one is open would leave multi-pick instead.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_refresh: {
			ShowList();
			break;
		}
		case R.id.action_edit: {
			if (mActionMode == null)
				pickModeEvent.onClick(null);
			break;
		}
		}
		
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Acts only while the close button is hidden, that is outside multi-pick mode. INVISIBLE
	 * rather than GONE keeps the button's space in the header when there are no links.
	 */
	private void showPickModeBtn(){
		if (closeBtn.getVisibility() != View.VISIBLE){
			if(mList == null || (mList != null && mList.size()==0))
				pickModeBtn.setVisibility(View.INVISIBLE);
			else
				pickModeBtn.setVisibility(View.VISIBLE);
		}
	}
	      
	/**
	 * Toggles between the two modes; each branch sets the opposite value. Entering multi-pick
	 * turns on multiple choice, row taps and the slide-up menu, and starts the action mode with a
	 * zero count. Leaving re-enables long press, hides the menu and finishes the action mode.
	 */
	private void setCurrentPickMode() {
		try
		{

			if(list == null) return;
			DebugLog.log("" + "currentPickMode: "+currentPickMode);
			switch(currentPickMode) {
			case MODE_SINGLE_PICK:
				findViewById(R.id.share_link_multiselectbutton).setBackgroundResource(R.drawable.btn_edit_o);
				currentPickMode = PickMode.MODE_MULTI_PICK;
				list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				list.setLongClickable(false);
				list.setOnItemClickListener(cbEvent);
				 
				//slide animation
				Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.push_up_in);
				MultiMenu.startAnimation(animation);
				MultiMenu.setVisibility(View.VISIBLE);
				findViewById(R.id.multi_all).setVisibility(View.VISIBLE);
				findViewById(R.id.backButton_sharelink).setVisibility(View.GONE);
				closeBtn.setVisibility(View.VISIBLE);
				pickModeBtn.setVisibility(View.GONE);
				break;
			case MODE_MULTI_PICK:
				findViewById(R.id.share_link_multiselectbutton).setBackgroundResource(R.drawable.btn_edit);
				currentPickMode = PickMode.MODE_SINGLE_PICK;
				list.setChoiceMode(ListView.CHOICE_MODE_NONE);
				// Setting the same adapter again makes the ListView rebuild its rows after the
				// choice mode is turned off.
				list.setAdapter(list.getAdapter());
				list.setLongClickable(true);
				list.setOnItemClickListener(null); 
				list.setOnItemLongClickListener(onItemLongClickListener);

				//slide animation
				Animation animation_ = AnimationUtils.loadAnimation(mActivity, R.anim.push_down_out);
				MultiMenu.startAnimation(animation_);
				MultiMenu.setVisibility(View.GONE);
				findViewById(R.id.backButton_sharelink).setVisibility(View.VISIBLE);
    			findViewById(R.id.multi_all).setVisibility(View.GONE);
				closeBtn.setVisibility(View.GONE);
				showPickModeBtn();
				break;
			}

			// The adapter receives the new mode's ordinal so its rows can redraw for that mode.
			ShareLinkAdapter adapter = (ShareLinkAdapter)list.getAdapter();
			if (adapter != null) {
				adapter.setMode(currentPickMode.ordinal());
				adapter.notifyDataSetChanged();
			}
			if (currentPickMode == PickMode.MODE_SINGLE_PICK) {
				if (mActionMode != null) {
			        mActionMode.finish();
			    }
			} else {
				mActionMode = ((ActionBarActivity) mActivity).startSupportActionMode(mActionModeCallback);
				selectCountChanged(0);
			}
		}catch(Exception e){
			DebugLog.log(e);
		}
	}
	
	/**
	 * Called from worker threads. It refills mList in place on the UI thread, so the list object given
	 * to the adapter stays the same.
	 */
	public void setList(ArrayList<HashMap<String, Object>> linklist){
	    	// Runs on a worker thread. Every row gets "listimage", "filename", "filesize", "link",
	    	// "endTime", "access_code" and "creator"; the first four feed the adapter's views and
	    	// "link" is used for deletion.
	    	String mimetype = "";
	    	String pathName = "";
	    	if(mList == null) mList = new ArrayList<HashMap<String, Object>>();
	    	final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
	    	for(int i = 0; i< linklist.size(); i++){
	    		HashMap<String, Object> HM = new HashMap<String, Object>();
	    		pathName = (String) linklist.get(i).get("filename");
	    		mimetype = mMimeTypes_shareLinnk.getMimeType(pathName);
	    	
	    		// Each source row must hold an Integer under "isfolder"; the value 1 selects the
	    		// folder icon, and any other value picks an icon from the extension and MIME type.
	    		int isfolder =(Integer) linklist.get(i).get("isfolder");
	    		
	    		if(isfolder == 1){
	    			HM.put("listimage", R.drawable.ico_folder);
	    		}else{
	    			String ext = "";
	    			// Drops the first character of the returned extension, so a value of ".pdf" is
	    			// passed to the icon lookup as "pdf"; a null or empty extension leaves ext
	    			// empty.
	    			if( FileUtils.getExtension(pathName)!= null && FileUtils.getExtension(pathName).length() >0 )
	    				ext = FileUtils.getExtension(pathName).substring(1);
	    			HM.put("listimage", MultiIconUtil.iconfilter(ext, mimetype));
	    		}
	    		
	    		HM.put("filename", pathName);
	    		HM.put("filesize",linklist.get(i).get("filesize"));
	    		HM.put("link",linklist.get(i).get("link"));
	    		HM.put("endTime",linklist.get(i).get("endTime"));
	    		HM.put("access_code", linklist.get(i).get("access_code"));
	    		HM.put("creator",linklist.get(i).get("creator"));
	    		rows.add(HM);
	    	}
	    	// The list shown by the adapter is refilled on the UI thread, so a layout never sees it
	    	// half changed.
	    	handler.post(new Runnable() {
	    		// Swaps the contents in one step on the UI thread, keeping the same mList object
	    		// that the adapter holds.
	    		public void run() {
	    			mList.clear();
	    			mList.addAll(rows);
	    			if (list.getAdapter() != null)
	    				((ShareLinkAdapter) list.getAdapter()).notifyDataSetChanged();
	    		}
	    	});
	    	// Set straight away on the worker thread; the handler's invalidateOptionsMenu call
	    	// picks it up afterwards.
	    	mLinkCount = linklist.size();
	    }
	
	/**
	 * Parses the bundled MIME type XML once per init. A parse or read failure is rethrown as a
	 * RuntimeException, which init's NullPointerException handler does not catch.
	 */
	private void getMimeTypes() {
		final MimeTypeParser mtp = new MimeTypeParser();

		final XmlResourceParser in = getResources().getXml(R.xml.mimetypes);

		try {
			mMimeTypes_shareLinnk = mtp.fromXmlResource(in);
		} catch (final XmlPullParserException e) {
			Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
			throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
		} catch (final IOException e) {
			Log.e("", "PreselectedChannelsActivity: IOException", e);
			throw new RuntimeException("PreselectedChannelsActivity: IOException");
		}
	} 

	
	/**
	 * Uses the text-only clipboard when it was set on an older device; otherwise stores a
	 * plain-text clip labelled "link". Does nothing when init has not run, since both handles are
	 * still null.
	 */
	public static void setClipBoardText(String text) {
		if (myClipBoard != null) {
			myClipBoard.setText(text);
		} else {
			if (myClipBoardV11 != null) {
				ClipData clip = null;
				clip = ClipData.newPlainText("link", text);
				myClipBoardV11.setPrimaryClip(clip);
			}
		}
	}

	/**
	 * Looks views up in the inflated root, so it can only be used after onCreateView.
	 */
	private View findViewById(int id) {
	    return mRootView.findViewById(id);
	}

    /**
     * Leaves multi-pick mode if an action mode is open, then reloads the links.
     */
    public void onShareLinkFolderClicked()
    {
    	if (mActionMode != null) {
    	    mActionMode.finish();
        }
    	ShowList();
    }

    /**
     * The count is recorded only while an action mode is open. For a count of 2 the title becomes
     * "2"; for 0 it is cleared. invalidate reruns onPrepareActionMode so the delete item's
     * visibility follows the count.
     */
    private void selectCountChanged(int count)
    {
    	if (mActionMode != null) {
    		mSelectCount = count;
    		mActionMode.setTitle(mSelectCount <= 0 ? null : String.valueOf(mSelectCount));
			mActionMode.invalidate();
    	}
    }

}
