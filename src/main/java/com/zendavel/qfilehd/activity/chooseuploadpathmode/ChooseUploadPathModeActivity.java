/*
 * Lets the user choose where a server's photo auto-upload goes: a default sync path, a camera
 * folder under the home or Multimedia share, or a manually picked folder. onCreate wires the
 * buttons, hides the three default-path buttons, and starts ValidatePathAsyncTask. That task opens
 * a session for SelServer in the background and shows each default button only when the server
 * supports that path. A default choice enables auto upload on SelServer, saves it through the
 * ServerController, and on success sets GlobalSettings.mShowUploadAllPhotoConfirm. The back button
 * and the back key both reopen ChoosePhotoAutoUploadServer with the same server.
 */
package com.zendavel.qfilehd.activity.chooseuploadpathmode;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.globalsettings.GlobalSettings;
import com.zendavel.qfilehd.activity.serverlogin.ChoosePhotoAutoUploadServer;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.controller.AuthController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.ServerController;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.util.ArrayList;

public class ChooseUploadPathModeActivity extends CommonActivity {
    
    private Button backButton = null;
    
    private View buttonUseDefaultPath = null;
    private View buttonUseDefaultHomePath = null;
    private View buttonChooseManualPath = null;
    private View buttonUseDefaultMultimediaPath = null;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_qsync_choose_upload_path_mode);
        setTitle(R.string.selectFolder);
        
        // All setup, including the path check, is skipped when getIntent returns null.
        Intent intent = this.getIntent();
        if (intent != null) {
        	backButton = (Button) findViewById(R.id.backButton);
        	if(backButton != null){
        		backButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {
        				Intent intent = new Intent();
        				// With CLEAR_TOP, if the server chooser is already in the task, the
        				// activities above it are removed instead of stacking a new copy on top.
        				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        				intent.putExtra("server", SelServer);
        				intent.setClass(ChooseUploadPathModeActivity.this, ChoosePhotoAutoUploadServer.class);
        				// The chooseFrom extra is added only for QGenie servers, letting the
        				// chooser return to the matching list.
        				if (SelServer != null && SelServer.isQGenie()) {
        					intent.putExtra("chooseFrom", "QGenie");
        				}
        				startActivity(intent);
        				ChooseUploadPathModeActivity.this.finish();
        			}
        		});
        	}
            
            buttonUseDefaultPath = findViewById(R.id.buttonUseDefaultPath);
            if (buttonUseDefaultPath != null) {
            	buttonUseDefaultPath.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v){
            			if( SelServer != null ){
            				DebugLog.log("server.getID(): " + SelServer.getID());
            				
            				// Both branches enable auto upload; only the default-path getter
            				// differs between QGenie and other servers.
            				if (SelServer.isQGenie()) {
            					SelServer.setEnableAutoUpload(true);
            					SelServer.setPhotoAutoUploadPath(SelServer.getQGenieQsyncDefaultCameraUploadPath());
            				}else{
            					SelServer.setEnableAutoUpload(true);
            					SelServer.setPhotoAutoUploadPath(SelServer.getQsyncDefaultCameraUploadPath());
            				}
            				
            				ServerController serverController = ServerRuntimeDataManager.getServerController();
            				if(serverController != null){
            					// The confirm flag is set only when the update succeeds. The
            					// screen finishes in every case, even when SelServer is null or no
            					// controller exists.
            					boolean isUpdateSuccess = serverController.updateServer(SelServer.getID(), SelServer);
            					if(isUpdateSuccess){
        							GlobalSettings.mShowUploadAllPhotoConfirm = true;
        						}
            				}
            			}
						ChooseUploadPathModeActivity.this.finish();
            		}
            	});
            }
            
            buttonUseDefaultHomePath = findViewById(R.id.buttonUseDefaultHomePath);
            if (buttonUseDefaultHomePath != null) {
            	buttonUseDefaultHomePath.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v){
            			if( SelServer != null ){
            				DebugLog.log("server.getID(): " + SelServer.getID());            				
							SelServer.setEnableAutoUpload(true);
							// A fixed folder under the home share; this button is shown only when
							// the check finds a writable share named exactly "home".
							SelServer.setPhotoAutoUploadPath("/home/Camera Uploads");
            				ServerController serverController = ServerRuntimeDataManager.getServerController();
            				if(serverController != null){
            					boolean isUpdateSuccess = serverController.updateServer(SelServer.getID(), SelServer);
       							if(isUpdateSuccess){
        							GlobalSettings.mShowUploadAllPhotoConfirm = true;
        						}
            				}
            			}
						ChooseUploadPathModeActivity.this.finish();
            		}
            	});
            }
            
            buttonUseDefaultMultimediaPath = findViewById(R.id.buttonUseDefaultMultimediaPath);
            if (buttonUseDefaultMultimediaPath != null) {
            	buttonUseDefaultMultimediaPath.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v){
            			if( SelServer != null ){
            				DebugLog.log("server.getID(): " + SelServer.getID());            				
            				SelServer.setEnableAutoUpload(true);
							// A fixed folder under the Multimedia share; this button is shown only
							// when a writable share named exactly "Multimedia" is found.
							SelServer.setPhotoAutoUploadPath("/Multimedia/Camera Uploads");
            				ServerController serverController = ServerRuntimeDataManager.getServerController();
            				if(serverController != null){
            					boolean isUpdateSuccess = serverController.updateServer(SelServer.getID(), SelServer);
       							if(isUpdateSuccess){
        							GlobalSettings.mShowUploadAllPhotoConfirm = true;
        						}
            				}
            			}
						ChooseUploadPathModeActivity.this.finish();
            		}
            	});
            }
            
            buttonChooseManualPath = findViewById(R.id.buttonChooseManualPath);
            if (buttonChooseManualPath != null) {
            	buttonChooseManualPath.setOnClickListener(new View.OnClickListener(){
            		@Override
            		public void onClick(View v){
            			Intent intent = new Intent();
            			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	    intent.setClass(ChooseUploadPathModeActivity.this, UploadFolderSelector.class);
                	    // The folder selector receives the function extra and the server, and this
                	    // screen finishes so it is not left under the selector.
                	    intent.putExtra("function", 6);                   
                	    intent.putExtra("server", SelServer);                	    
                	    ChooseUploadPathModeActivity.this.startActivity(intent);
                	    ChooseUploadPathModeActivity.this.finish();
            		}
            	});
            }
            
            // The default buttons start hidden so none appears before the check confirms its path;
            // the manual-path button stays visible as the fallback.
            buttonUseDefaultPath.setVisibility(View.GONE);
            buttonUseDefaultHomePath.setVisibility(View.GONE);
            buttonUseDefaultMultimediaPath.setVisibility(View.GONE);
            
            new ValidatePathAsyncTask().execute();
        }        
    }
    
    /**
     * Runs the server check off the UI thread. The flags it sets in doInBackground are read in
     * onPostExecute to decide button visibility and focus.
     */
    private class ValidatePathAsyncTask extends AsyncTask<Void, Void, Void> {
        
        private boolean mShowQsyncPathButton = false;
        boolean mIsHomeFolderWritable = false;
        boolean mIsMultimediaFolderWritable = false;
        ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();
        ProgressDialog mProgressDialog;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            try{
                // The dialog can be cancelled with back but not by touching outside. Its dismiss
                // listener cancels the task, so leaving the dialog stops the check.
                mProgressDialog = ProgressDialog.show(ChooseUploadPathModeActivity.this, null, getResources().getString(R.string.loading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
                    @Override
                    public void onDismiss(DialogInterface arg0){
                        ValidatePathAsyncTask.this.cancel(true);
                    }
                });
            }catch (Exception e){
                DebugLog.log(e);
                // If the dialog cannot be shown, the task is cancelled. onCancelled then runs
                // instead of onPostExecute, so the default buttons stay hidden.
                cancel(true);
            }
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            if( SelServer != null ){
                Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
                // The session counts only if it exists, has a non-empty sid, and the error context
                // reports code 0; otherwise every flag stays false.
                if( session != null && session.getSid().length() > 0 && mErrorHandlingContext.getErrorCode() == 0 ){
                    if( session.getQsyncSid().length() > 0 ){
                        // If verification returns 1 and the sync sid is left empty, a new one is
                        // requested. The sync button is enabled only if a sid is present after
                        // these calls.
                        int qsyncSidStatus = AuthController.verifyQsyncSid(session, new ErrorHandlingContext());
                        if( qsyncSidStatus == 1 && session.getQsyncSid().length() == 0 ){
                            AuthController.getQsyncSid(session, new ErrorHandlingContext());
                        }
                        if( session.getQsyncSid().length() > 0 )
                            mShowQsyncPathButton = true;
                    }
                    
                    // Share names are matched case-sensitively for "home" and "Multimedia". For
                    // QGenie servers, "Qsync" is matched ignoring case, so "qsync" also qualifies,
                    // while "Home" would not qualify as the home share.
                    ArrayList<FileItem> shareFolderList = ListController.getWritableShareRootFolderList(session, ChooseUploadPathModeActivity.this, null, false);
                    if( shareFolderList != null ){
                        for( FileItem fileItem : shareFolderList  ){
                            if( fileItem.getName().compareTo("home") == 0 )
                                mIsHomeFolderWritable = true;
                            if( fileItem.getName().compareTo("Multimedia") == 0 )
                                mIsMultimediaFolderWritable = true;
                            if( SelServer.isQGenie() && fileItem.getName().compareToIgnoreCase("Qsync") == 0 )
                                mShowQsyncPathButton = true;
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // Each default button's visibility mirrors its flag, so a failed or empty check leaves
            // only manual selection.
            if( mShowQsyncPathButton )
                buttonUseDefaultPath.setVisibility(View.VISIBLE);
            else
                buttonUseDefaultPath.setVisibility(View.GONE);
            
            if( mIsHomeFolderWritable )
                buttonUseDefaultHomePath.setVisibility(View.VISIBLE);
            else
                buttonUseDefaultHomePath.setVisibility(View.GONE);
            
            if( mIsMultimediaFolderWritable )
                buttonUseDefaultMultimediaPath.setVisibility(View.VISIBLE);
            else
                buttonUseDefaultMultimediaPath.setVisibility(View.GONE);
            
            // Dismissing here also fires the dismiss listener, which calls cancel on the task
            // after it has already finished.
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();                
            }
            
            // Focus goes to the first available option, in the order sync path, home, Multimedia,
            // then manual.
            if( mShowQsyncPathButton ){
                buttonUseDefaultPath.requestFocus();
            }else if( mIsHomeFolderWritable ){
                buttonUseDefaultHomePath.requestFocus();
            }else if( mIsMultimediaFolderWritable ){
                buttonUseDefaultMultimediaPath.requestFocus();
            }else{
                buttonChooseManualPath.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();                
            }
        }
        
    }
    
    /**
     * The back key repeats the back button's navigation and returns true to consume the event;
     * other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
        boolean isResetScreenOrientation = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("server", SelServer);
			intent.setClass(ChooseUploadPathModeActivity.this, ChoosePhotoAutoUploadServer.class);
			if (SelServer != null && SelServer.isQGenie()) {
				intent.putExtra("chooseFrom", "QGenie");
			}
			startActivity(intent);
			ChooseUploadPathModeActivity.this.finish();
			isResetScreenOrientation = true;
        } else {
            isResetScreenOrientation = false;
        }
        if (isResetScreenOrientation) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    
}
