package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.thumbnail.ThumbnailUploader;
import com.zendavel.qfilehd.activity.filedetail.FileDetailDownloadFile;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.unzipsettings.UnzipSettingsActivity;
import com.zendavel.qfilehd.activity.videotranscodesettings.VideoTranscodeSettingsActivity;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundVideoTranscodeTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import org.talraren.filemanager.util.MimeTypes;

/**
 * File list fragment for a NAS share. Each doXxx helper acts on one FileItem by opening a dialog,
 * launching a screen or starting a background task. ToGo box sessions also fetch missing photo
 * thumbnails one at a time.
 */
public class NasFileListFragment extends BaseFileListFragment implements MultiSelectAdapter.OnFileInfoClickListener {

	private MimeTypes mMimeTypes;
	private FileItem currentFile;
	private Session session = null;
	/**
	 * Set to true just before a delete or rename task is started.
	 */
	private boolean refreshFlag = false;
	private DownloadService mDownloadService;
	/**
	 * Checked each time getThumb runs. Setting it stops the chain at the next step; a load already
	 * in flight still finishes.
	 */
	private boolean stopLoadingThumb;
    
	/**
	 * The delete runs only after the user confirms. Cancel has no action, so the dialog simply
	 * closes.
	 */
	private void doDeleteFile(String path,FileItem serverFile){
	    final String delPath=path;
	    AlertDialog.Builder deldialog = new AlertDialog.Builder(mActivity);
	    deldialog.setTitle(R.string.delete);
        deldialog.setMessage(R.string.areYouSure);
        deldialog.setPositiveButton(R.string.confirm,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        try{
                            refreshFlag = true;
                            ArrayList<String> files = new ArrayList<String>();
                            files.add(serverFile.getName());
                            ArrayList<String> paths = new ArrayList<String>();
                            paths.add(delPath);
                            // The task takes parallel lists, names and full paths, even though
                            // only one item is deleted here.
                            new AsyncMultiDeleteTask(files, paths).execute();                          
                        }catch (Exception e){
                            DebugLog.log(e);
                        }                            
                    }
                });
        deldialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        
                    }
                });
         deldialog.show();
	}
	
	private void doCopyFile(Server SelServer,String path,FileItem serverFile){
	    Intent intent = new Intent();
        intent.setClass(mActivity,
                UploadFolderSelector.class);
        intent.putExtra("server", SelServer);
        // The copy path sends function 1 and the move path sends 2. The same folder selector
        // serves both.
        intent.putExtra(
                "function",
                1).putExtra("filename",
                        serverFile.getName())
                        .putExtra("filepath",
                                path);
        startActivity(intent);
	}
	
	private void doMoveFile(Server SelServer,String path,FileItem serverFile){
	    Intent intent = new Intent();
        intent.setClass(mActivity,
                UploadFolderSelector.class);
        intent.putExtra("server", SelServer);
        intent.putExtra(
                "function",
                2).putExtra("filename",
                        serverFile.getName())
                .putExtra("filepath",
                        path);
        startActivity(intent);
    }
	
	/**
	 * The text field starts with the current name. The new name is passed through
	 * getRefinedFileName before it is sent.
	 */
	private void doRenameFile(String path,FileItem serverFile){
	    final String renamePath=path;
	    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        final EditText et = new EditText(mActivity);
        et.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        et.setSingleLine();
        et.setText(serverFile.getName());
        
        builder.setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int i) {
                                try {
                                    // An invalid name shows a warning and returns before the cache
                                    // is cleared or the rename task starts.
                                    if(CommonFunctions.validateFileName(et.getText().toString()) == false){
                                        MessageDialog.show(mActivity,R.string.warning,R.string.str_folder_name_is_empty);
                                        return;
                                    }
                                    
                                            
                                    // The cache entry is keyed by the URL-encoded path, so "/a b"
                                    // becomes the file "%2Fa+b" in the cache directory.
                                    CacheParse.deleteCache(mActivity.getCacheDir() + "/"
                                            + URLEncoder.encode(renamePath, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    DebugLog.log(e);
                                }
                                // Reached even if encoding threw, so the rename still runs without
                                // the cache being cleared.
                                refreshFlag = true;
                                Bundle bundle = new Bundle();
                                bundle.putString("renamePath", renamePath);
                                bundle.putString("renameOldFile", serverFile.getName());
                                bundle.putString("renameNewFile", CommonFunctions.getRefinedFileName(et.getText().toString()));
                                BackgroundOperationTask newBackgroundTask = new BackgroundOperationTask(CommonResource.getCurrentFolderPath(), bundle);
                                newBackgroundTask.execute("doRenamePath");
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int i) {

                            }
                        });
        final AlertDialog renameDialog = builder.create();
        // The dialog window is only reachable after create(). The keyboard is forced open whenever
        // the field gains focus.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus){
                    renameDialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
      
        renameDialog.show();
	}
	
	private void doDownloadFile(Server SelServer,String path,FileItem serverFile){
	    // Nothing is queued or opened unless checkFile returns false.
	    if(CommonResource.checkFile(mActivity, serverFile) == false){
            String targetPath = new String(CommonResource.getCurrentFolderPath());
            // Search results keep the folder they were found in, and that folder is used instead
            // of the current folder.
            if (serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0) {
                targetPath = serverFile.getSearchPath();
            }
            serverFile.setTargetPath(targetPath);
            // Downloads go under the download path in a subfolder named after the server, e.g.
            // ".../Download/" + "MyNAS" + "/".
            serverFile.setDownloadDestPath(SystemConfig.getDownloadPath(mActivity) + session.getServerName() + "/");
            if(mDownloadService != null){
                mDownloadService.addDownloadItem(SelServer, serverFile, path, true);
            }
            // The download center opens even when the service is not bound and nothing was queued.
            Intent intentCenter = new Intent();
            intentCenter.setClass(mActivity, DownloadCenter.class);
            startActivity(intentCenter);            
        }
	}
	
	private void doShareLink(Server SelServer,String path, FileItem serverFile,int fileIndex){
        // Allowed for admins, or for any user when the firmware is at least 4.1.0.
        if(session.isAdmin() == true || ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()) == true){
            final Intent intentShareLink = ShareLinkSettingEx.createIntent(mActivity, SelServer, path, serverFile);
            // The preview bitmap is passed through a static setter rather than the intent, so it
            // must be set before the screen starts.
            ShareLinkSettingEx.setFileImageBitmap(mFileListAdapter.getBitmapAt(fileIndex));
            startActivity(intentShareLink);
        }else{
            Toast.makeText(mActivity, R.string.only_admin, Toast.LENGTH_LONG).show();
        }
	}
	
	private void doZipFile(Server SelServer,FileItem serverFile){
	    if(serverFile==null)
	        return;
        String originalFilename=serverFile.getName();
        if(originalFilename==null)
            return;
        String zipFilename=originalFilename;
        ArrayList<String> itemList=new ArrayList<String>();
        itemList.add(originalFilename);
        
        // The archive name drops only the last extension. "report.tar.gz" gives "report.tar", a
        // name with no dot is kept, and ".profile" gives an empty name.
        if(originalFilename.contains("."))            
            zipFilename=originalFilename.substring(0,originalFilename.lastIndexOf("."));
        
        Intent intentZipSettings =new Intent();
        intentZipSettings.setClass(mActivity, ZipSettingsActivity.class);
        
        final Bundle bundleZipSettings = new Bundle();
        bundleZipSettings.putString("zip_file_path", CommonResource.getCurrentFolderPath());
        bundleZipSettings.putString("zip_file_name", zipFilename);                        
        bundleZipSettings.putStringArrayList("zip_content_item_list", itemList);
        intentZipSettings.putExtras(bundleZipSettings);
        intentZipSettings.putExtra("server", SelServer);
        startActivity(intentZipSettings);
	}
	
	private void doUnZipFile(Server SelServer,FileItem serverFile){
	    if(serverFile==null)
            return;
	    DebugLog.log("serverFile.getPath(): "+serverFile.getPath());
	    DebugLog.log("serverFile.getName(): "+serverFile.getName());
	    DebugLog.log("CommonResource.getCurrentFolderPath(): "+CommonResource.getCurrentFolderPath());
	    ArrayList<String> itemList=new ArrayList<String>();
        itemList.add(serverFile.getName());
	    
        Intent intentUnzipSettings =new Intent();
        intentUnzipSettings.setClass(mActivity, UnzipSettingsActivity.class);
        
        final Bundle bundleUnzipSettings = new Bundle();        
        bundleUnzipSettings.putString("unzip_file_dest_path", CommonResource.getCurrentFolderPath());
        bundleUnzipSettings.putString("unzip_file_full_path_name", CommonResource.getCurrentFolderPath()+"/"+serverFile.getName());
        String filePath;
        if(serverFile.getSearchPath() != null && serverFile.getSearchPath().length() > 0)
            filePath = currentFile.getSearchPath();
        else
            filePath = CommonResource.getCurrentFolderPath();
        // These puts replace the values stored under the same keys just above.
        bundleUnzipSettings.putString("unzip_file_dest_path", filePath);
        bundleUnzipSettings.putString("unzip_file_full_path_name", filePath + "/" + serverFile.getName());
        bundleUnzipSettings.putStringArrayList("unzip_content_item_list", itemList);
        intentUnzipSettings.putExtras(bundleUnzipSettings);
        intentUnzipSettings.putExtra("server", SelServer);
        startActivity(intentUnzipSettings);
	}
	
	private void doShareFile(FileItem serverFile){
	    String filename=serverFile.getName();
	    String SDCardPath = SystemConfig.getDownloadPath(mActivity);
        File f = new File(SDCardPath + session.getServerName()
                + "/" + filename);

        if (f.exists()) {
            // The limit is 20,000,000 bytes (decimal, about 20 MB) for both the local copy and a
            // file that still has to be downloaded.
            if (f.length() < 20000000) {
                Intent it = new Intent(
                        android.content.Intent.ACTION_SEND);
                it.putExtra(Intent.EXTRA_TEXT, getResources()
                        .getString(R.string.share_Title)
                        + " - " + filename);
                it.putExtra(Intent.EXTRA_SUBJECT, getResources()
                        .getString(R.string.share_Title)
                        + " - " + filename);
                // A local copy in the download folder is attached directly by file URI.
                // "message/rfc822" makes the chooser offer email clients.
                Uri uri = Uri.parse("file://"
                        + f.getAbsolutePath());
                it.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                it.setType("message/rfc822");
                startActivity(Intent
                        .createChooser(
                                it,
                                getString(R.string.str_choose_email_client)));
            } else {
                Toast.makeText(mActivity, R.string.over20m,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            if (Long.valueOf(serverFile.getSize()) < 20000000) {
            	FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
            	// With no local copy, the file is fetched first with mode 2. doOpenInFile uses
            	// mode 4 with the same downloader.
            	fileDetailDownloadFile.startDownloadFile(session, serverFile, 2);
            } else {
                Toast.makeText(mActivity, R.string.over20m,
                        Toast.LENGTH_LONG).show();
            }
        }
	}
	
	private void doOpenInFile(Server SelServer,FileItem serverFile){
		FileDetailDownloadFile fileDetailDownloadFile = new FileDetailDownloadFile(mActivity);
		fileDetailDownloadFile.startDownloadFile(session, serverFile, 4);
	}
	
	private void doStreamIn(FileItem serverFile){
	    String  filetype = serverFile.getType();

        // Audio is handed to other apps unless the device is on API 10 or lower and the session
        // uses HTTPS.
        if(filetype.equals(CommonResource.AUDIO_TYPE) 
                && (android.os.Build.VERSION.SDK_INT > 10 
                || !session.getSSL().equals("https://")) ){   
            // Any audio already playing is stopped before a new stream starts.
            if(CommonResource.getCurrentAudioPlayerServiceIntent() != null){
                CommonResource.stopCurrentAudioPlay();
            }
            streamAudioWithOtherApps();
        }else if(filetype.equals(CommonResource.VIDEO_TYPE)) {
            if(CommonResource.getCurrentAudioPlayerServiceIntent() != null){
                CommonResource.stopCurrentAudioPlay();
            }
            // Video is streamed only when the path is a plain http URL. Otherwise nothing happens.
            if(serverFile.getPath().contains("http://")){
                try {   
                    CommonResource.startOnlineVideoStreamingProcess(mActivity, session, serverFile);
                } catch (Exception ex) {
                    DebugLog.log(ex);
                    String errorMsg = ex.getMessage();
                    // A missing player is recognised only by the exception message text.
                    if (errorMsg.contains("No Activity found to handle Intent")) {
                        Toast.makeText(mActivity,getString(R.string.str_please_check_you_have_appropriate_video_player), Toast.LENGTH_LONG).show();
                    }
                    DebugLog.logE("error: " + ex.getMessage());
                }
            }
        }
	}
	
	private void doAddToTranscodeQueue(Server SelServer,FileItem serverFile){
	    Intent intentVideoTranscodeSettings;
        // Firmware 4.0.2 or later opens the settings screen with request code 3. Older firmware
        // queues the file directly with task action 3.
        if(session!=null && ErrorCode.validNASFWversion("4.0.2",
                session.getFirmwareVersion())){
            intentVideoTranscodeSettings = VideoTranscodeSettingsActivity
                    .createIntent(
                            mActivity,
                            SelServer,
                            session,
                            CommonResource
                                    .getCurrentFolderPath(),
                            serverFile
                                    .getName());
            startActivityForResult(
                    intentVideoTranscodeSettings, 3);
        }else{
            new BackgroundVideoTranscodeTask(
                    mActivity,
                    session, 3,
                    CommonResource.getCurrentFolderPath(),
                    serverFile.getName())
                    .execute();
        }
	}
	
	/**
	 * Task action 5 is the removal counterpart of action 3 used when adding.
	 */
	private void doRemoveFromTranscodeQueue(String path,FileItem serverFile){
            new BackgroundVideoTranscodeTask(
                    mActivity,
                    session,
                    5,
                    path,
                    serverFile.getName())
                    .execute();	    
	}
		
	private void doFromNASToAirPlay(Server SelServer,FileItem serverFile){
        ArrayList<FileItem>fileList=new ArrayList<FileItem>();
        fileList.add(serverFile);
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle data = new Bundle();
        data.putString("MultiMediaDeviceType", "Airplay");
        intent.putExtras(data);
        intent.putExtra("server", SelServer);
        // The file list travels through a static setter, not the intent. It must be set before
        // startActivity, and it always holds one item here.
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);
	}
	
	private void doFromNASToDLNA(Server SelServer,FileItem serverFile){
	    ArrayList<FileItem>fileList=new ArrayList<FileItem>();
        fileList.add(serverFile);
        Intent intent = new Intent(mActivity, MultiMediaDeviceActivity.class);
        Bundle data = new Bundle();
        data.putString("MultiMediaDeviceType", "DLNA");
        intent.putExtras(data);
        intent.putExtra("server", SelServer);
        MultiMediaDeviceActivity.setFileList(fileList);
        startActivity(intent);	    
	}
	
	/**
	 * Works on currentFile, not on an argument, so currentFile must already be the file being
	 * streamed.
	 */
	private void streamAudioWithOtherApps(){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String PATH = currentFile.getPath();
        // The download URL is rewritten to the viewer function and stored as the file's http path
        // before it is opened.
        PATH = PATH.replace("func=download","func=get_viewer");
        currentFile.setHttpPath(PATH);
        Uri uri = Uri.parse(currentFile.getHttpPath());
        ConfigDebugToast.show(
                mActivity,
                "http Link: "
                        + currentFile.getHttpPath(),Toast.LENGTH_LONG);
        DebugLog.log("http Link: " + currentFile.getHttpPath());
        // The MIME type is taken from the file name alone.
        String type = this.mMimeTypes.getMimeType(currentFile.getName());
        intent.setDataAndType(uri, type);
        startActivityForResult(intent, 1);
	}
	
	/**
	 * The host activity must be NasFileListHD, or the cast throws. The Server parameter named
	 * session shadows the Session field.
	 */
	@Override
    public void onFileInfoClick(boolean isFolder, int position, FileItem fileItem, Drawable fileIcon, Server session, Session nasSession) {
		((NasFileListHD) mActivity).notifyFileInfoClick(isFolder, position, fileItem, fileIcon, session, nasSession);
	}
	
    /**
     * Thumbnail fetching is done only for ToGo box sessions. Start and stop both ignore other
     * sessions.
     */
    private void startLoadingThumbnail() {
        if (session != null && session.isToGoBox() == true) {
            stopLoadingThumb = false;
            getThumb();
        }
    }

    private void stopLoadingThumbnail() {
        if (session != null && session.isToGoBox() == true) {
            stopLoadingThumb = true;
        }
    }

    // Loads one missing photo thumbnail at a time; each finished load starts the next one.
    private void getThumb() {
        if (stopLoadingThumb == false) {
            // Only the first photo that still needs a thumbnail is loaded. The break below ends
            // the scan, and the load's callback calls getThumb again.
            for (FileItem fileItem : mFileList) {
                if (fileItem.getType() == CommonResource.PHOTO_TYPE) {
                    if (SystemConfig.DISPLAY_PHOTO_THUMB == 1
                            && fileItem.getThumbnail() == null
                            && fileItem.getDownloadThumbnailFail() == false) {
                        // Memory and disk caching are off because the result is kept on the
                        // FileItem itself. The file icon stands in while loading or on failure.
                        final DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                                .showStubImage(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .showImageForEmptyUri(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .showImageOnFail(MultiIconUtil.getIconFilterDrawableResId(fileItem))
                                .cacheInMemory(false)
                                .cacheOnDisc(false)
                                .bitmapConfig(Bitmap.Config.RGB_565).build();
                        final ImageLoader imageLoader = CommonResource.getImageLoaderInstance(getActivity().getApplicationContext());
                        ImageSize targetSize = new ImageSize(80, 80);
                        final String url = MultiSelectAdapter.generateUrl(session,fileItem);
                        imageLoader.loadImage(url, targetSize, displayImageOptions, new SimpleImageLoadingListener() {
                            
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                                
                            }
                            
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                thumbRetry();
                            }
                            
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                thumbRetry();
                            }
                            
                            // The same file is tried again until its retry count reaches 2. Then
                            // it is marked failed, so the next scan skips it and moves on.
                            private void thumbRetry() {
                                if (fileItem.getThumbRetryCount() == 2) {
                                    fileItem.setThumbnail(null);
                                    fileItem.setDownloadThumbnailFail(true);
                                } else {
                                    fileItem.addThumbRetryCount();
                                }
                                getThumb();
                            }
                            
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                // An empty or zero-sized result counts as a failure right away,
                                // with no retry.
                                if (loadedImage == null || loadedImage.getWidth() == 0 || loadedImage.getHeight() == 0) {
                                    fileItem.setThumbnail(null);
                                    fileItem.setDownloadThumbnailFail(true);
                                    getThumb();
                                } else {
                                    int width = loadedImage.getWidth();
                                    int height = loadedImage.getHeight();
                                    // The longer side is scaled to 80 px. For example, 160x120
                                    // uses ratio 0.5 and becomes 80x60.
                                    if (width > 80 || height > 80) {
                                        float ratio = 1;
                                        if (width > height) {
                                            ratio = (float)80 / width;
                                        } else {
                                            ratio = (float)80 / height;
                                        }
                                        Matrix matrix = new Matrix();
                                        matrix.postScale(ratio, ratio);
                                        Bitmap zoomBitmap = null;
                                        zoomBitmap = Bitmap.createBitmap(loadedImage, 0, 0, width, height, matrix, false);
                                        if (zoomBitmap != null) {
                                            fileItem.setThumbnail(zoomBitmap);
                                            fileItem.setDownloadThumbnailFail(false);
                                            // Only thumbnails that had to be scaled are uploaded.
                                            // Images already within 80 px are kept as loaded.
                                            ThumbnailUploader thumbnailUploader = new ThumbnailUploader();
                                            thumbnailUploader.startUploadThumb(fileItem, session);
                                        } else {
                                            fileItem.setThumbnail(null);
                                            fileItem.setDownloadThumbnailFail(true);
                                        }
                                    } else {
                                        fileItem.setThumbnail(loadedImage);
                                        fileItem.setDownloadThumbnailFail(false);
                                    }
                                    // Without an attached activity the chain stops here, because
                                    // getThumb is not called again.
                                    if (getActivity() != null ) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                try {
                                                    // The row's view is rebound in both the list and the
                                                    // grid so the new thumbnail shows. Child indexes are
                                                    // offset by the first visible position.
                                                    int getCount = mFileList.indexOf(fileItem);
                                                    int first = mListView.getFirstVisiblePosition();
                                                    View view = mListView.getChildAt(getCount - first);
                                                    mListView.getAdapter().getView(getCount, view, mListView);
                                                    first = mGridView.getFirstVisiblePosition();
                                                    view = mGridView.getChildAt(getCount - first);
                                                    mGridView.getAdapter().getView(getCount, view, mGridView);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                // The next load starts only after the view refresh,
                                                // even if the refresh threw.
                                                getThumb();
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        // One load at a time, which keeps the requests sequential.
                        break;
                    }
                }
            }
        }
    }
}
