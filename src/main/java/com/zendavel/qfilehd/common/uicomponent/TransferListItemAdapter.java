/*
 * Feeds a transfer-status list view with upload or download rows, reading each item's progress,
 * speed and sizes from the shared upload or download service that CommonResource provides.
 * startUpdateProgress registers service callbacks, and each callback either copies the service's
 * current list or asks for a redraw by posting to a handler; the handler swaps the list in and
 * calls notifyDataSetChanged on its own thread. getView picks a transfer row or a summary header
 * by each item's list type. Each transfer row gets fresh listeners for remove, retry, pause, play
 * and open, which call back into the service and ask the user to confirm before restarting items
 * that failed under the Wi-Fi-only policy, were skipped as duplicates or hit a certificate check.
 * A download retry may first move every incomplete task to the configured download folder, and
 * then resumes through a shared process listener.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.util.DialogManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.DownloadFolderActivity;
import com.zendavel.qfilehd.activity.transferstatus.SelectedListener;
import com.zendavel.qfilehd.activity.transferstatus.TransferItemActionNotifyListener;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.util.AlertDialogProcess;
import com.zendavel.qfilehd.common.util.FailedReason;
import com.zendavel.qfilehd.common.util.ItemProcessListenerInterface;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.service.OnDownloadListener;
import com.zendavel.qfilehd.service.OnUploadListener;
import com.zendavel.qfilehd.service.QfileDownloadTask;
import com.zendavel.qfilehd.service.QfileUploadTask;
import com.zendavel.qfilehd.service.UploadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class TransferListItemAdapter extends BaseAdapter {
    /**
     * Parsed once in the constructor from the app's mimetypes XML. Both open paths use it to map a
     * file name to the MIME type passed with ACTION_VIEW.
     */
    private MimeTypes mMimeTypes;

    private LayoutInflater mInflater;

    /**
     * Icons loaded once in the constructor and shared by every row, so iconfilter only hands out
     * references and never reads resources while a row is bound.
     */
    private volatile Drawable mDocDrawable;
    private volatile Drawable mXlsDrawable;
    private volatile Drawable mHtmlDrawable;
    private volatile Drawable mPdfDrawable;
    private volatile Drawable mPptDrawable;
    private volatile Drawable mTxtDrawable;
    private volatile Drawable mPhotoDrawable;
    private volatile Drawable mAudioDrawable;
    private volatile Drawable mVideoDrawable;
    private volatile Drawable mSubtitleDrawable;
    private volatile Drawable mUndefinedDrawable;
    private volatile Drawable mFolderDrawable;
    private int mStatus;
    /**
     * Mode values select the service, listeners and status strings the adapter uses.
     * startUpdateProgress and stopUpdateProgress read mMode when they are called, so it must not
     * change between the two calls, or the stop call will not undo the registration made by the
     * start call.
     */
    public static final int MODE_UPLOAD = 1;
    public static final int MODE_DOWNLOAD = 2;
    public int mMode = MODE_UPLOAD;
    
    /**
     * Posted by the transfer listeners through sendEmptyMessage, which leaves obj null. The
     * handler therefore keeps the current list and only redraws rows with fresh progress figures.
     */
    private static final int MSG_REFRESH_ITEM = ~0;

    private volatile Drawable mPicDrawable;

    /**
     * Precondition for getCount and getView: a list must be set, either by enqueue or by a handler
     * message, before the adapter is attached to a view.
     */
    private ArrayList<FileItem> mItemList = null;
    private Map<Integer, Boolean> mIsSelectedItem = new HashMap<Integer, Boolean>();
    private Context mContext;

    public Handler mHandler = new Handler();
    private boolean mStopUpdateProgress = false;

    /**
     * Fetched once from CommonResource in the constructor; every row and every listener uses these
     * same service instances.
     */
    private DownloadService mDownloadService = null;
    private UploadService mUploadService = null;
    /**
     * Item whose retry waits while checkDownloadPathAndChange moves incomplete tasks;
     * processListener reads it when that move ends.
     */
    private FileItem mCurrentRetryDownloadFileItem = null;
    private Thread mStartUpdateProcessThread = null;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the adapter. Messages posted from service threads therefore swap the list and
     * call notifyDataSetChanged on that thread, as BaseAdapter requires.
     */
    private Handler mNotifyDataSetChangedHandler = new Handler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(android.os.Message msg) {
            // A message carrying a list replaces the backing list wholesale, while an empty
            // refresh message keeps the current one; both kinds end in the same redraw.
            if (msg.obj != null) {
                mItemList = (ArrayList<FileItem>) msg.obj;
            }

            notifyDataSetChanged();
        }
    };

    /**
     * Each change in the download counts copies the service's list into a new ArrayList, so the
     * adapter renders a snapshot instead of sharing a list the service keeps changing. The four
     * counts are not used here; the headers read them again from CommonResource when drawn.
     */
    private OnDownloadListener mOnDownloadListener = new OnDownloadListener() {
        @Override
        public void onDoanload(int ttolalCount, int completedCount, int failedCount, int incompleteCount) {
            Message msg = Message.obtain();
            if (msg != null) {
                ArrayList<FileItem> list = new ArrayList<FileItem>();
                // The copy is taken on the calling thread before the message is queued, so the
                // list swapped in reflects the service's state at callback time.
                list.addAll(mDownloadService.getDownloadList());
                msg.obj = list;
                mNotifyDataSetChangedHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Upload twin of mOnDownloadListener; it snapshots getUploadList for the handler in the same
     * way.
     */
    private OnUploadListener mOnUploadListener = new OnUploadListener() {

        @Override
        public void onUpload(int ttolalCount, int completedCount, int failedCount, int incompleteCount) {
            Message msg = Message.obtain();
            if (msg != null) {
                ArrayList<FileItem> list = new ArrayList<FileItem>();
                list.addAll(mUploadService.getUploadList());
                msg.obj = list;
                mNotifyDataSetChangedHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Fires on byte progress, not on list changes, so it only asks for a redraw; showTask then
     * reads row progress, speed and sizes again from the service.
     */
    private DownloadService.OnDownloadTransferListener mOnDownloadTransferListener = new DownloadService.OnDownloadTransferListener() {
        @Override
        public void onDownloadTransfer(int transferedFileLengthInBytes, float averageTransferRate) {
            DebugLog.log("TransferStatusSummary: OnDownloadTransferListener");
            mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
        }
    };

    /**
     * Upload counterpart of mOnDownloadTransferListener; it posts the same empty refresh message.
     */
    private UploadService.OnUploadTransferListener mOnUploadTransferListener = new UploadService.OnUploadTransferListener() {
        @Override
        public void onUploadTransfer(int transferedFileLengthInBytes, float averageTransferRate) {
            DebugLog.log("TransferStatusSummary: onUploadTransfer");
            mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
        }
    };
    
    /**
     * Loads the twelve icons, takes the shared services and parses the MIME types; mMode stays
     * MODE_UPLOAD unless the list constructor overrides it. getMimeTypes throws a RuntimeException
     * when parsing or reading fails, so in that case construction fails as a whole.
     */
    public TransferListItemAdapter(Context c, Server res) {
        mContext = c;
        mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  
        if (c != null){
            this.mDocDrawable = c.getResources().getDrawable(R.drawable.ico_file_doc);
            this.mXlsDrawable = c.getResources().getDrawable(R.drawable.ico_file_xls);
            this.mHtmlDrawable = c.getResources().getDrawable(R.drawable.ico_file_html);
            this.mPdfDrawable = c.getResources().getDrawable(R.drawable.ico_file_pdf);
            this.mPptDrawable = c.getResources().getDrawable(R.drawable.ico_file_ppt);
            this.mTxtDrawable = c.getResources().getDrawable(R.drawable.ico_file_txt);
            this.mPhotoDrawable = c.getResources().getDrawable(R.drawable.ico_file_pic);
            this.mAudioDrawable = c.getResources().getDrawable(R.drawable.ico_file_music);
            this.mVideoDrawable = c.getResources().getDrawable(R.drawable.ico_file_movie);
            this.mSubtitleDrawable = c.getResources().getDrawable(R.drawable.ico_file_subtitle);
            this.mUndefinedDrawable = c.getResources().getDrawable(R.drawable.ico_file_undefined);
            this.mFolderDrawable = c.getResources().getDrawable(R.drawable.ico_folder);
        }

        mDownloadService = CommonResource.getDownloadService();
        mUploadService = CommonResource.getUploadService();
        // Kept for the folder browser and for checkDownloadPathAndChange, where it names the
        // server whose tasks are moved.
        SelServer = res;
        
        // Must run after mContext is set above, since it reads the XML through
        // mContext.getResources().
        getMimeTypes();
    }

    /**
     * Sets the mode only after the base constructor has prepared the fields, then appends the
     * given items, dropping null entries.
     */
    public TransferListItemAdapter(Context c, ArrayList<FileItem> itemList, int Mode,Server Res) {
        this(c,Res);
        this.mMode = Mode;
        enqueue(itemList);
    }

    /**
     * Maps a lower-cased file extension to an icon. Exact matches for office, web, pdf and text
     * types come first, then lookups in the photo, audio, video and subtitle maps of
     * CommonResource, and anything else gets the undefined icon. Matching is case-sensitive, so
     * showTask lower-cases the extension first; "Report.DOCX" becomes "docx" and gets the doc
     * icon.
     */
    public Drawable iconfilter(String type) {
        if (type.equals("doc") || type.equals("docx")) {
            return mDocDrawable;
        } else if (type.equals("xls") || type.equals("xlsx")) {
            return mXlsDrawable;
        } else if (type.equals("htm") || type.equals("html")) {
            return mHtmlDrawable;
        } else if (type.equals("pdf")) {
            return mPdfDrawable;
        } else if (type.equals("ppt") || type.equals("pptx")) {
            return mPptDrawable;
        } else if (type.equals("txt")) {
            return mTxtDrawable;
        } else if (CommonResource.PHOTO_TYPE_LIST.get(type) != null) {
            return mPhotoDrawable;
        } else if (CommonResource.AUDIO_TYPE_LIST.get(type) != null) {
            return mAudioDrawable;
        } else if (CommonResource.VIDEO_TYPE_LIST.get(type) != null) {
            return mVideoDrawable;
        } else if (CommonResource.SUBTITLE_TYPE_LIST.get(type) != null) {
            return mSubtitleDrawable;
        } else {
            return mUndefinedDrawable;
        }
    }

    /**
     * Registers this adapter's count and transfer listeners with the service for the current mode;
     * the boolean argument true adds them and false, in stopUpdateProgress, removes them. Until
     * this runs, service events do not refresh the list.
     */
    public void startUpdateProgress() {
        if (mMode == MODE_UPLOAD) {
            CommonResource.setOnUploadListener(mOnUploadListener, true);
            mUploadService.setOnUploadTransferListener(mOnUploadTransferListener, true);
        } else if (mMode == MODE_DOWNLOAD) {
            CommonResource.setOnDownloadListener(mOnDownloadListener, true);
            mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, true);
        }
    }

    /**
     * Removes the same listeners that startUpdateProgress added, chosen again from the current
     * mMode.
     */
    public void stopUpdateProgress() {
        if (mMode == MODE_UPLOAD) {
            CommonResource.setOnUploadListener(mOnUploadListener, false);
            mUploadService.setOnUploadTransferListener(mOnUploadTransferListener, false);
        } else if (mMode == MODE_DOWNLOAD) {
            CommonResource.setOnDownloadListener(mOnDownloadListener, false);
            mDownloadService.setOnDownloadTransferListener(mOnDownloadTransferListener, false);
        }
    }

    /**
     * Appends to the current list instead of replacing it, so passing the same items twice shows
     * them twice. A null argument only creates an empty list if none exists yet.
     */
    public void setViewList(ArrayList<FileItem> itemList) {
        enqueue(itemList);
    }

    /**
     * Returns the live backing list, which the handler may replace on the next service callback,
     * so a reference kept by the caller can go stale.
     */
    public ArrayList<FileItem> getList() {
        return mItemList;
    }

    /**
     * Restarts a download, first asking the user when the status needs a changed policy.
     * Wi-Fi-only failures ask to allow a mobile connection, skipped items ask to overwrite the
     * existing file, and certificate failures ask to accept the connection; any other status
     * restarts at once. Each dialog changes the task settings before startItem, so the restarted
     * task picks them up. processListener passes mCurrentRetryDownloadFileItem, so that field must
     * be set before a deferred retry ends.
     */
    private void retryDownloadItemProcess(final FileItem fileItem) {
        if (fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(R.string.appName);
            dialog.setMessage(R.string.str_dialog_message_use_3G);
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        // getTask may return null; the item is still started, just without the
                        // changed policy.
                        QfileDownloadTask task = mDownloadService.getTask(fileItem);
                        if (task != null) {
                            // Set the service use 3G connection to download
                            task.setNetworkPolicy(0);
                            task.setForce3GTransfer(true);
                        }

                        // Exceptions from the service are logged and swallowed, so a failed
                        // restart leaves the dialog closed and the list as it was.
                        mDownloadService.startItem(fileItem);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            // Cancel leaves the item in its failed state and restarts nothing.
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            dialog.show();
        } else if (fileItem.mTransferStatus == FileItem.SKIPPED) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
            dialog.setTitle(R.string.appName);
            dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
            dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    try {
                        QfileDownloadTask task = mDownloadService.getTask(fileItem);
                        if (task != null) {
                            // Set the task overwrite the duplicate file
                            task.setOverwritePolicy(0);
                        }

                        mDownloadService.startItem(fileItem);
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });
            dialog.show();
        }
        else if(fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
            // The localized message is a format string that takes the app name as its argument.
            String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure),mContext.getResources().getString(R.string.appName));
            DialogManager.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), errorMessage,false, "", null, mContext.getResources().getString(R.string.confirm), 
                     new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The task is marked as having passed the certificate check before
                        // startItem, so the restart does not stop at the same check.
                        QfileDownloadTask task=mDownloadService.getTask(fileItem);
                        if(task != null)
                        {
                            task.setSSLCertificatePass(true);
                        }
                        if(mDownloadService!= null)
                        {
                            mDownloadService.startItem(fileItem);
                        }
                        
                    }
                },mContext.getResources().getString(R.string.cancel), 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mDownloadService!= null)
                        {
                            mDownloadService.startItem(fileItem);
                        }
                    }
                }
            );
        }
        else {
            // Plain failures, stopped items and every other status restart without a prompt.
            mDownloadService.startItem(fileItem);
        }
    }

    @Override
    public int getCount() {
        // Relies on mItemList already being set; see the field.
        return mItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return mItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they do not stay with an item when the handler swaps in a new
        // list.
        return position;
    }

    /**
     * Delegates by the item's list type. Headers are rebuilt on every call, while transfer rows
     * reuse convertView only when it was a transfer row. A null item or an unknown list type
     * returns convertView unchanged.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileItem data = mItemList.get(position);
        if (data != null) {
            // List type: 0 task, 1 incomplete header, 2 completed header
            switch (data.getListType()) {
            case 0:
                convertView = showTask(position, convertView, data);
                break;
            case 1:
                convertView = showIncompleteTaskHeader(position, convertView, data);
                break;
            case 2:
                convertView = showCompletedTaskHeader(position, convertView, data);
                break;
            }
        }
        return convertView;
    }

    public void setTransferItemActionNotifyListener(TransferItemActionNotifyListener actionNotifyListner) {
    }

    /**
     * Maps a position to the same slot counted from the end: with 5 items, position 1 gives 3 and
     * position 4 gives 0. A null or empty list, or a position at or past the end, gives 0.
     */
    private int reversePosition(int position) {
        int reversePosition = 0;
        if (mItemList != null && mItemList.size() > 0 && position < mItemList.size()) {
            reversePosition = mItemList.size() - 1 - position;
        }
        return reversePosition;
    }

    /**
     * Creates the backing list on first use, then appends every non-null item in order without
     * checking for duplicates.
     */
    private void enqueue(ArrayList<FileItem> itemList) {
        if (mItemList == null) {
            mItemList = new ArrayList<FileItem>();
        }

        if (itemList != null) {
            for (FileItem i : itemList) {
                if (i != null) {
                    mItemList.add(i);
                }
            }
        }
    }

    /**
     * Reads R.xml.mimetypes through MimeTypeParser into mMimeTypes. Parse and I/O errors are both
     * logged and rethrown unchecked, so a bad resource stops the adapter from being built instead
     * of leaving mMimeTypes null.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("","PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("","PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Inflates a new header view every time instead of reusing convertView, and tags it 1 so
     * showTask will not reuse it as a transfer row.
     */
    private View showIncompleteTaskHeader(int position, View convertView, FileItem data) {
        View view = mInflater.inflate(R.layout.hd_listview_item_incomplete_summary_header, null, false);
        view.setTag(1);
        TextView text = (TextView) view.findViewById(R.id.textView_IncompleteSummary);

        if (text != null) {
            // The text is the incomplete-tasks label, the localized comma and a space, then the
            // count for the current mode; a count of 3 gives label, comma, " 3".
            String str = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
            if (mMode == MODE_UPLOAD) {
                text.setText(str + CommonResource.getUploadIncompleteCount());
            } else if (mMode == MODE_DOWNLOAD) {
                text.setText(str + CommonResource.getDownloadIncompleteCount());
            }
        }
        return view;
    }

    /**
     * Completed counterpart of showIncompleteTaskHeader, tagged 2. Its count comes from
     * CommonResource, not from the items in this list.
     */
    private View showCompletedTaskHeader(int position, View convertView, FileItem data) {
        View view = mInflater.inflate(R.layout.hd_listview_item_completed_summary_header, null, false);
        view.setTag(2);
        TextView text = (TextView) view.findViewById(R.id.textView_CompletedSummary);
        if (text != null) {
            String  str = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
            if (mMode == MODE_UPLOAD) {
                text.setText(str + CommonResource.getUploadCompletedCount());
            } else if (mMode == MODE_DOWNLOAD) {
                text.setText(str + CommonResource.getDownloadCompletedCount());
            }
        }
        return view;
    }

    /**
     * Server given to the constructor; may be null, in which case checkDownloadPathAndChange
     * builds a temporary Server from the item's path.
     */
    private Server SelServer;
    /**
     * Opens a finished download with the app registered for its MIME type; nothing happens in
     * upload mode. The file path is the destination path with the name appended directly, so the
     * destination path is expected to end with a separator.
     */
    private class OpenDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            if (mMode == MODE_DOWNLOAD) {
                String type = mMimeTypes.getMimeType(item.getData().getName());
                Intent intent = new Intent(Intent.ACTION_VIEW);  
                Uri data = Uri.fromFile(new File( item.getData().getDownloadDestPath() + item.getData().getName()));  
                intent.setDataAndType(data, type);  
                mContext.startActivity(intent);
            }
        }
    }

    /**
     * Acts on a row tap only for successful downloads: folders open in DownloadFolderActivity, and
     * files go to ACTION_VIEW with the type taken from mMimeTypes.
     */
    class ListItemSelectedListener implements SelectedListener {
        @Override
        public void notifyItemSelected(TransferListItem item) {
            if (mMode == MODE_DOWNLOAD && item.getData().mTransferStatus == FileItem.DONE_SUCCESS) {
                if(item.getData().getType().equals( CommonResource.FOLDER_TYPE)){
                    Intent intent = new Intent();
                    intent.setClass(mContext, DownloadFolderActivity.class);
                    // Adds a separator only when one is missing, so for a folder named Photos both
                    // "/sdcard/Download/NAS1" and "/sdcard/Download/NAS1/" give
                    // "/sdcard/Download/NAS1/Photos".
                    String browseFolder = item.getData().getDownloadDestPath();
                    if(browseFolder != null){
                        if(browseFolder.lastIndexOf("/") != browseFolder.length() - 1){
                            browseFolder += "/";
                        }
                    }
                    
                    browseFolder += item.getData().getName();
                    intent.putExtra("BrowseFolder", browseFolder);
                    intent.putExtra("server", SelServer);
                    mContext.startActivity(intent);
                }else{
                    try{
                        String type = mMimeTypes.getMimeType(item.getData().getName());
                        Intent intent = new Intent(Intent.ACTION_VIEW);  
                        Uri data = Uri.fromFile(new File( item.getData().getDownloadDestPath() + item.getData().getName()));  
                        intent.setDataAndType(data, type);  
                        mContext.startActivity(intent);
                    }catch(Exception e){
                        DebugLog.log(e);
                        if(e.getMessage().contains("No Activity found to handle Intent")){
                                Toast.makeText(mContext, mContext.getString(R.string.str_please_check_you_have_appropriate_application_to_open_it), Toast.LENGTH_LONG).show();
                        }
                        DebugLog.logE("error: " + e.getMessage());
                    }
                }
            } else if (mMode == MODE_UPLOAD) {
                int status=item.getData().mTransferStatus;
            }
        }
    }

    /**
     * Compares the folder part of the item's destination path with the configured download folder.
     * The path is split on "/" and rebuilt from all but the last segment, each followed by "/", so
     * "/sdcard/Download/NAS1" gives "/sdcard/Download/". If that differs from
     * SystemConfig.getDownloadPath, all incomplete tasks are moved there and true is returned, and
     * the retry runs later from processListener; otherwise it returns false and the caller retries
     * at once. A path without "/" gives an empty folder and counts as unchanged.
     */
    private boolean checkDownloadPathAndChange(FileItem fileItem) {
        boolean hasDiffrentPath = false;
        if (fileItem != null) {
            String downloadFolderPath = SystemConfig.getDownloadPath(mContext);
            String[] path = fileItem.getDownloadDestPath().split("/");
            String fileItemDownloadPathFolder = "";
            for (int i = 0; i < path.length - 1; i++) {
                fileItemDownloadPathFolder = fileItemDownloadPathFolder + path[i] + "/";
            }
            // With no selected server, a temporary Server named after the last path segment (NAS1
            // in the example above) tells the move which server's tasks to change.
            Server tmpServer = new Server();
            if (SelServer != null) {
                tmpServer = SelServer;
            } else {
                if (path != null && path.length > 0) {
                    tmpServer.setName(path[path.length - 1]);
                }
            }
            fileItemDownloadPathFolder = fileItemDownloadPathFolder.trim();
            if (!fileItemDownloadPathFolder.equals("")) {
                if (!downloadFolderPath.equals(fileItemDownloadPathFolder)) {
                    hasDiffrentPath = true;
                    // Completion, failure and cancellation of the move all come back through
                    // processListener.
                    AlertDialogProcess.changeAllIncompletedTaskDownloadPath(mContext, downloadFolderPath, tmpServer, mDownloadService, processListener, false);
                }
            }
        }
        return hasDiffrentPath;
    }

    /**
     * Every outcome except the start resumes the retry that checkDownloadPathAndChange put off, so
     * the item is retried whether the path move worked, failed or was cancelled.
     */
    private ItemProcessListenerInterface processListener = new ItemProcessListenerInterface() {
        @Override
        public void onProcessingComplete() {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }

        @Override
        public void onProcessingFailed(FailedReason failedReason) {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }

        @Override
        public void onProcessingStarted() {
        }

        @Override
        public void onProcessingCancelled() {
            retryDownloadItemProcess(mCurrentRetryDownloadFileItem);
        }

    };

    /**
     * Reuses convertView only when its tag is 0, the tag set below on every transfer row; header
     * views carry 1 or 2 and are replaced by a fresh inflate, so the cast holds. Binding then sets
     * the texts, status and icon, fills live figures from the service for the current mode, and
     * attaches new listener instances that replace those from an earlier bind.
     */
    private TransferListItem showTask(int position, View convertView, FileItem data) {
        TransferListItem listItem;
        if (convertView == null) {
            listItem = (TransferListItem) mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
        } else {

            // Header and transfer views both get an Integer tag, so this unboxing holds for any
            // view this adapter produced.
            int mode = (Integer) convertView.getTag();
            if (mode == 0) {
                listItem = (TransferListItem) convertView;
            } else {
                listItem = (TransferListItem) mInflater.inflate(R.layout.hd_widget_listitem_transfer, null, false);
            }
        }
        listItem.setTag(0);
        listItem.setData(data, position, mStatus);
        listItem.setTextTargetPath(data.getDisplayTargetPath());
        listItem.setFileName(data.getName());

        if (mMode == MODE_DOWNLOAD) {
            // Only download rows get a tap handler here.
            listItem.setSelectedListener(new ListItemSelectedListener());
        }

        // Chooses the status text and the row's visual state; values not listed fall to the
        // default and show as waiting.
        switch (data.mTransferStatus) {
        case FileItem.WAITING: {
            listItem.setTextStatus(R.string.wating);
            listItem.showWaitingStatus();
            break;
        }

        case FileItem.UPLOADING: {
            listItem.setTextStatus(R.string.uploading);
            listItem.showTransferringStatus();
            break;
        }
        case FileItem.DONE_SUCCESS: {
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.uploaded);
                listItem.showUploadSuccessStatus();
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.downloaded);
                listItem.showDownloadSuccessStatus();
            }
            break;
        }
        // Plain failures show a waiting-for-retry text that differs by mode, but both modes share
        // one failed look.
        case FileItem.DONE_FAILED: {
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.str_download_failed_waiting_for_retry);
            }
            listItem.showTransferFailedStatus();
            break;
        }
        case FileItem.DOWNLOADING: {
            listItem.setTextStatus(R.string.downloading);
            listItem.showTransferringStatus();
            break;
        }

        case FileItem.STOPPED: {
            listItem.setTextStatus(R.string.str_stopped);
            listItem.showTransferStoppedStatus();
            break;
        }
        case FileItem.SKIPPED: {
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.str_upload_skipped);
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.str_download_skipped);
            }
            listItem.showTransferSkippedStatus();
            break;
        }

        // Both modes use the same Wi-Fi-only paused text, and this case gets its own look,
        // separate from ordinary failures.
        case FileItem.DONE_FAILED_WIFI_ONLY: {
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.str_paused_wifi_only);
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.str_paused_wifi_only); 
            }
            listItem.showTransferFailedWifiOnlyStatus();
            break;
        }
        case FileItem.DONE_FAILED_AUTHENTICATION_FAILURE:{
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.str_failed_authentication_failure);
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.str_failed_authentication_failure); 
            }
            listItem.showTransferFailedStatus();
            break;
        }
        case FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE:{
            if (mMode == MODE_UPLOAD) {
                listItem.setTextStatus(R.string.str_failed_sslcertificate_failure);
            }
            else if(mMode == MODE_DOWNLOAD){
                listItem.setTextStatus(R.string.str_failed_sslcertificate_failure); 
            }
            listItem.showTransferFailedStatus();
            break;
        }

        default: {
            listItem.setTextStatus(R.string.wating);
            listItem.showWaitingStatus();
            break;
        }
        }

        // Live figures come from the service rather than from the FileItem, so every redraw after
        // a transfer event shows current progress and speed.
        if (mMode == MODE_UPLOAD) {
            listItem.setNasName(mUploadService.getServerName(data));
            listItem.setAverageSpeed(mUploadService.getAverageSpeed(data));
            listItem.setProgress(mUploadService.getProgress(data));
            listItem.setTextTotalSize(mUploadService.getTotalFileLengthInBytes(data));
            listItem.setTextStartTime(mUploadService.getInsertTime(data));
            // A finished transfer shows its total length as the transferred size, so the two
            // figures match on completed rows.
            if (data.mTransferStatus == FileItem.DONE_SUCCESS)
                listItem.setTextTransferedSize(mUploadService.getTotalFileLengthInBytes(data));
            else
                listItem.setTextTransferedSize(mUploadService.getTransferedFileLengthInBytes(data));
            listItem.setTransferItemRemoveActionNotifyListener(new RemoveUploadItemActionNotifyListener());
            listItem.setTransferItemRetryActionNotifyListener(new RetryUploadItemActionNotifyListener());
            listItem.setTransferItemPauseActionNotifyListener(new StopUploadItemActionNotifyListener());
            listItem.setTransferItemPlayActionNotifyListener(new PlayUploadItemActionNotifyListener());

        } else if (mMode == MODE_DOWNLOAD) {
            listItem.setNasName(mDownloadService.getServerName(data));
            listItem.setAverageSpeed(mDownloadService.getAverageSpeed(data));
            listItem.setProgress(mDownloadService.getProgress(data));
            listItem.setTextTotalSize(mDownloadService.getTotalFileLengthInBytes(data));
            listItem.setTextStartTime(mDownloadService.getInsertTime(data));
            if (data.mTransferStatus == FileItem.DONE_SUCCESS)
                listItem.setTextTransferedSize(mDownloadService.getTotalFileLengthInBytes(data));
            else
                listItem.setTextTransferedSize(mDownloadService.getTransferedFileLengthInBytes(data));

            listItem.setTransferItemRemoveActionNotifyListener(new RemoveDownloadItemActionNotifyListener());
            listItem.setTransferItemRetryActionNotifyListener(new RetryDownloadItemActionNotifyListener());
            listItem.setTransferItemOpenActionNotifyListener(new OpenDownloadItemActionNotifyListener());
            listItem.setTransferItemPauseActionNotifyListener(new StopDownloadItemActionNotifyListener());
            listItem.setTransferItemPlayActionNotifyListener(new PlayDownloadItemActionNotifyListener());
        }

        // The extension is the text after the last dot. With no dot, lastIndexOf gives -1 and the
        // whole name is used, so "README" becomes "readme" and falls through to the undefined icon
        // unless a type map holds it.
        String ExtenstionType = data.getName().substring(data.getName().lastIndexOf(".") + 1);
        if(data.getType().equals(CommonResource.FOLDER_TYPE)){
            listItem.setImage(mFolderDrawable);
        }else{
            listItem.setImage(iconfilter(ExtenstionType.toLowerCase()));
        }
        
        return listItem;
    }
    
    /**
     * Resumes a download from the row's play control with the same prompts as
     * retryDownloadItemProcess, but skips the download-path check that the retry control makes.
     */
    private class PlayDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            final FileItem fileItem = item.getData();
            if (fileItem != null) {
                if(fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                QfileDownloadTask task = mDownloadService.getTask(fileItem);
                                if(task != null){  
                                    //Set the service use 3G connection to download
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }

                                mDownloadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();
                    
                }else if(fileItem.mTransferStatus == FileItem.SKIPPED){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                QfileDownloadTask task = mDownloadService.getTask(fileItem);
                                if(task != null){  
                                    //Set the task overwrite the duplicate file
                                    task.setOverwritePolicy(0);
                                }

                                mDownloadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();
                }
                else if(fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
                    String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure),mContext.getResources().getString(R.string.appName));
                    DialogManager.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), errorMessage,false, "", null, mContext.getResources().getString(R.string.confirm), 
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QfileDownloadTask task=mDownloadService.getTask(fileItem);
                                if(task != null)
                                {
                                    task.setSSLCertificatePass(true);
                                }
                                if(mDownloadService!= null)
                                {
                                    mDownloadService.startItem(fileItem);
                                }
                                
                            }
                        },mContext.getResources().getString(R.string.cancel), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(mDownloadService!= null)
                                {
                                    mDownloadService.startItem(fileItem);
                                }
                            }
                        }
                    );
                }
                else{
                    // This direct restart is skipped when no download service was obtained.
                    if (mDownloadService != null) {
                        mDownloadService.startItem(fileItem);
                    }
                }
            }
        }
    }

    /**
     * Removes the item from the download service, then registers the update listeners again so the
     * next service callback refreshes the list snapshot.
     */
    private class RemoveDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            mDownloadService.removeItem(item.getData());

            startUpdateProgress();
        }
    }
    
    /**
     * Restarts an upload with the same three prompts used for downloads. startUpdateProgress runs
     * right away, before the user answers any dialog, so the listeners are in place when the
     * restart reports.
     */
    private class RetryUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            final FileItem fileItem = item.getData();

            if (fileItem != null) {
                if(fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                       
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            try {
                                QfileUploadTask task = mUploadService.getTask(fileItem);
                                if(task != null){  
                                    //Set the service use 3G connection to upload
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                
                                mUploadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();
                }else if(fileItem.mTransferStatus == FileItem.SKIPPED){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                       
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        
                            try {
                                QfileUploadTask task = mUploadService.getTask(fileItem);
                                if(task != null){ 
                                    //Set the task overwrite the duplicate file
                                    task.setOverwritePolicy(0);
                                }
                                
                                mUploadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();
                }
                else if(fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
                    String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure),mContext.getResources().getString(R.string.appName));
                    DialogManager.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), errorMessage,false, "", null, mContext.getResources().getString(R.string.confirm), 
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QfileUploadTask task=mUploadService.getTask(fileItem);
                                if(task != null){
                                    task.setSSLCertificatePass(true);
                                }
                                // Marks the upload task as having passed the certificate check
                                // before restarting, so the upload does not stop at the same check
                                // again.
                                mUploadService.startItem(fileItem);
                               
                            }
                        },mContext.getResources().getString(R.string.cancel), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mUploadService.startItem(fileItem);
                            }
                        }
                    );
                }
                else{
                    mUploadService.startItem(fileItem);
                }
            } 

            startUpdateProgress();
        }
    }
    
    /**
     * Resumes an upload from the play control with the same prompts as the retry control, but
     * leaves listener registration to whoever started updates.
     */
    private class PlayUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            final FileItem fileItem = item.getData();
            if (fileItem != null) {
                if(fileItem.mTransferStatus == FileItem.DONE_FAILED_WIFI_ONLY){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                QfileUploadTask task = mUploadService.getTask(fileItem);
                                if(task != null){  
                                    //Set the service use 3G connection to upload
                                    task.setNetworkPolicy(0);
                                    task.setForce3GTransfer(true);
                                }
                                
                                mUploadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();

                }else if(fileItem.mTransferStatus == FileItem.SKIPPED){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                QfileUploadTask task = mUploadService.getTask(fileItem);
                                if(task != null){ 
                                    //Set the task overwrite the duplicate file
                                    task.setOverwritePolicy(0);
                                }
                                
                                mUploadService.startItem(fileItem);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing
                        }
                    });
                    dialog.show();
                }
                else if(fileItem.mTransferStatus == FileItem.DONE_FAILED_SSLCERTIFICATE_FAILURE){
                    String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure),mContext.getResources().getString(R.string.appName));
                    DialogManager.showMessageDialog2(mContext, mContext.getResources().getString(R.string.appName), errorMessage,false, "", null, mContext.getResources().getString(R.string.confirm), 
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                QfileUploadTask task=mUploadService.getTask(fileItem);
                                if(task != null){
                                    task.setSSLCertificatePass(true);
                                }
                                mUploadService.startItem(fileItem);
                               
                            }
                        },mContext.getResources().getString(R.string.cancel), 
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mUploadService.startItem(fileItem);
                            }
                        }
                    );
                }
                else{
                    mUploadService.startItem(fileItem);
                }
            } 
        }
    }
    
    /**
     * Stores the item before the path check because processListener reads it when a deferred move
     * finishes; if no move is needed, the retry runs at once.
     */
    private class RetryDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            FileItem fileItem = item.getData();
            if (fileItem != null) {
                mCurrentRetryDownloadFileItem = fileItem;                
                        
                boolean hasPathChanging = checkDownloadPathAndChange(fileItem);                
                
                if (!hasPathChanging) {
                    retryDownloadItemProcess(fileItem);
                }
            }

            // Runs even while the retry is still waiting for the path move or for a dialog answer.
            startUpdateProgress();
        }
    }    
    
    /**
     * Upload counterpart of RemoveDownloadItemActionNotifyListener: removes the item, then
     * registers the listeners again.
     */
    private class RemoveUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            mUploadService.removeItem(item.getData());

            startUpdateProgress();
        }

    }

    /**
     * Only asks the service to stop the item; the row's new status arrives through the registered
     * listeners and the next redraw.
     */
    private class StopDownloadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            
            mDownloadService.stopItem(item.getData());
        }
    }

    /**
     * Upload counterpart of StopDownloadItemActionNotifyListener; the stopped status reaches the
     * row through the upload listeners.
     */
    private class StopUploadItemActionNotifyListener implements TransferItemActionNotifyListener {
        @Override
        public void actionExecuted(int command, int position, TransferListItem item) {
            mUploadService.stopItem(item.getData());
        }
    }
}
