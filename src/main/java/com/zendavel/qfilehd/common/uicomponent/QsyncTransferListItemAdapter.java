/*
 * Adapts the upload task list kept by QsyncService into ListView rows. Each entry's getListType
 * picks one of three row kinds: a task row (a QsyncTransferListItem), an incomplete-count header,
 * or a completed-count header. startUpdateProgress registers two listeners with CommonResource.
 * One fetches a fresh list from QsyncService and the other asks only for a redraw; both post to a
 * Handler that swaps the list in and calls notifyDataSetChanged on that Handler's thread. The
 * listeners stay registered until stopUpdateProgress. Buttons on a task row go back to
 * QsyncService as remove, stop or start calls, and some states first ask the user to confirm in a
 * dialog.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.zendavel.common.util.DialogManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.transferstatus.QsyncTransferItemActionNotifyListener;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadListener;
import com.zendavel.qfilehd.qsync.OnAutoPhotoUploadTransferListener;
import com.zendavel.qfilehd.qsync.QsyncService;
import com.zendavel.qfilehd.qsync.QsyncUploadTask;

import java.io.IOException;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class QsyncTransferListItemAdapter extends BaseAdapter
{
    /**
     * Static, so every adapter instance shares one loader. Each constructor call with a non-null
     * context reassigns it, and showTask relies on it being set.
     */
    static ImageLoader mImageLoader;

    /**
     * Passed unchanged to every task row through setData.
     */
    private int mStatus;

    public static final int MODE_UPLOAD = 1;
    public static final int MODE_DOWNLOAD = 2;

    /**
     * Defaults to upload; the three-argument constructor overwrites it with the caller's mode.
     */
    public int mMode = MODE_UPLOAD;

    /**
     * Holds task rows and header markers together, in display order. Stays null until enqueue or a
     * Handler message with a list sets it. getCount and getView dereference it, so a caller using
     * the one-argument constructor must call setViewList before the list is shown.
     */
    private ArrayList<QsyncUploadTask> mTaskList = null;;

    public Handler mHandler = new Handler();
    private boolean mStopUpdateProgress = false;
    
    private Context mContext;
    private LayoutInflater mInflater;

    private MimeTypes mMimeTypes;
    /**
     * The icons are loaded once in the constructor and only when the context is non-null;
     * otherwise they stay null.
     */
    private volatile Drawable mPicDrawable;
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

    private QsyncService mQsyncService = null;

    /**
     * Code for an empty message. handleMessage ignores the code and only checks whether obj is
     * null, so this message redraws without replacing the list.
     */
    private static final int MSG_REFRESH_ITEM = -1;

    /**
     * Built as a field initializer, so it is bound to the Looper of the thread that constructs the
     * adapter. Listener callbacks from any thread therefore replace the list and call
     * notifyDataSetChanged on that looper thread.
     */
    private Handler mNotifyDataSetChangedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A non-null obj replaces the whole list reference; a null obj keeps the current list
            // and only triggers a redraw.
            if(msg.obj != null) {
                mTaskList = (ArrayList<QsyncUploadTask>)msg.obj;
            }
            QsyncTransferListItemAdapter.this.notifyDataSetChanged();
        }
    };

    /**
     * Ignores the three counts it receives and pulls the complete list from QsyncService instead.
     * The headers read their counts from CommonResource when they are redrawn.
     */
    private OnAutoPhotoUploadListener mOnAutoPhotoUploadListener =
        new OnAutoPhotoUploadListener() {
        @Override
        public void onAutoPhotoUpload(int total, int completed, int incomplete)
        {
            ArrayList<QsyncUploadTask> taskList = QsyncService.getUploadList();
            Message msg = Message.obtain();
            // If QsyncService returns no list, nothing is posted, so the old rows stay until
            // another event arrives.
            if(msg != null && taskList != null) {
                msg.obj = taskList;
                mNotifyDataSetChangedHandler.sendMessage(msg);
            }
        }
    };

    private OnAutoPhotoUploadTransferListener mOnAutoPhotoUploadTransferListener =
            new OnAutoPhotoUploadTransferListener() {
        @Override
         public void onAutoPhotoUploadTransfer(int incomplete, float transferRate) {
            // The rate and count are not used here; the redraw makes getView re-read progress,
            // size and speed from each task.
            mNotifyDataSetChangedHandler.sendEmptyMessage(MSG_REFRESH_ITEM);
        }
    };


    /**
     * Loads the type icons and the shared image loader, then parses the mime-type table. mTaskList
     * is left null.
     */
    public QsyncTransferListItemAdapter(Context context)
    {
        super();

        mContext = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (context != null) {
            mDocDrawable = context.getResources().getDrawable(R.drawable.ico_file_doc);
            mXlsDrawable = context.getResources().getDrawable(R.drawable.ico_file_xls);
            mHtmlDrawable = context.getResources().getDrawable(R.drawable.ico_file_html);
            mPdfDrawable = context.getResources().getDrawable(R.drawable.ico_file_pdf);
            mPptDrawable = context.getResources().getDrawable(R.drawable.ico_file_ppt);
            mTxtDrawable = context.getResources().getDrawable(R.drawable.ico_file_txt);

            mPhotoDrawable = context.getResources().getDrawable(R.drawable.ico_file_pic);
            mAudioDrawable = context.getResources().getDrawable(R.drawable.ico_file_music);
            mVideoDrawable = context.getResources().getDrawable(R.drawable.ico_file_movie);
            mSubtitleDrawable = context.getResources().getDrawable(R.drawable.ico_file_subtitle);
            mUndefinedDrawable = context.getResources().getDrawable(R.drawable.ico_file_undefined);
            mImageLoader        = CommonResource.getImageLoaderInstance(context);
        }
        // Any parse or I/O failure in the mime-type XML surfaces as a RuntimeException thrown out
        // of this constructor.
        getMimeTypes();
    }

    /**
     * The mode is applied after this(context), and the items are appended with enqueue, which
     * drops null entries.
     */
    public QsyncTransferListItemAdapter(Context context, ArrayList<QsyncUploadTask> itemList, int mode)
    {
        this(context);
        mMode = mode;
        enqueue(itemList);
    }

    // Draws the video icon over the loaded bitmap
    public final class ThumbnailProcessor implements BitmapProcessor {
      @Override
      public Bitmap process(Bitmap bmp) {
        // The overlay bitmap is decoded from resources on every call, with nothing cached between
        // calls.
        Bitmap videoIcon =
           BitmapFactory.decodeResource(
               mContext.getResources(), R.drawable.video_icon);
        return CommonResource.bitmapOverlay(bmp, videoIcon );
      }
    }

    /**
     * One processor instance is shared by the options built for every non-image row.
     */
    private ThumbnailProcessor mThumbnailProcessor = new ThumbnailProcessor();

    /**
     * The office types are compared exactly and case-sensitively first. After that the extension
     * is looked up in the photo, audio, video and subtitle maps in that order, and the first hit
     * wins. For example, "pdf" gives the PDF icon, while "PDF" falls through to the maps and
     * usually ends at the undefined icon. Type must be non-null because equals is called on it.
     */
    public Drawable iconfilter(String Type) {
        Drawable icon = mUndefinedDrawable;

        if (Type.equals("doc") || Type.equals("docx")) {
            icon = mDocDrawable;
        } else if (Type.equals("xls") || Type.equals("xlsx")) {
            icon = mXlsDrawable;
        } else if (Type.equals("htm") || Type.equals("html")) {
            icon = mHtmlDrawable;
        } else if (Type.equals("pdf")) {
            icon = mPdfDrawable;
        } else if (Type.equals("ppt") || Type.equals("pptx")) {
            icon = mPptDrawable;
        } else if (Type.equals("txt")) {
            icon = mTxtDrawable;
        } else if (CommonResource.PHOTO_TYPE_LIST.get(Type) != null) {
            icon = mPhotoDrawable;
        } else if (CommonResource.AUDIO_TYPE_LIST.get(Type) != null) {
            icon = mAudioDrawable;
        } else if (CommonResource.VIDEO_TYPE_LIST.get(Type) != null) {
            icon = mVideoDrawable;
        } else if (CommonResource.SUBTITLE_TYPE_LIST.get(Type) != null) {
            icon = mSubtitleDrawable;
        } else { // Others
            icon = mUndefinedDrawable;
        }

        return icon;
    }

    /**
     * Uses the same decision order as iconfilter but returns resource ids, which is what the
     * DisplayImageOptions builder in showTask accepts. showTask lowercases the extension before
     * calling it.
     */
    public int iconFilterResourceId(String Type) {
        int icon = R.drawable.ico_file_undefined;
        if (Type.equals("doc") || Type.equals("docx")) {
            icon = R.drawable.ico_file_doc;
        } else if (Type.equals("xls") || Type.equals("xlsx")) {
            icon = R.drawable.ico_file_xls;
        } else if (Type.equals("htm") || Type.equals("html")) {
            icon = R.drawable.ico_file_html;
        } else if (Type.equals("pdf")) {
            icon = R.drawable.ico_file_pdf;
        } else if (Type.equals("ppt") || Type.equals("pptx")) {
            icon = R.drawable.ico_file_ppt;
        } else if (Type.equals("txt")) {
            icon = R.drawable.ico_file_txt;
        } else if (CommonResource.PHOTO_TYPE_LIST.get(Type) != null) {
            icon = R.drawable.ico_file_pic;
        } else if (CommonResource.AUDIO_TYPE_LIST.get(Type) != null) {
            icon = R.drawable.ico_file_music;
        } else if (CommonResource.VIDEO_TYPE_LIST.get(Type) != null) {
            icon = R.drawable.ico_file_movie;
        } else if (CommonResource.SUBTITLE_TYPE_LIST.get(Type) != null) {
            icon = R.drawable.ico_file_subtitle;
        } else { // Others
            icon = R.drawable.ico_file_undefined;
        }
        return icon;
    }

    /**
     * Registering with true makes CommonResource deliver count and transfer events; redraws only
     * begin after this call.
     */
    public void startUpdateProgress()
    {
        CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, true);
        CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, true);
    }

    /**
     * Passing false unregisters both listeners, which stops further posts to the Handler.
     */
    public void stopUpdateProgress()
    {
        CommonResource.setOnAutoPhotoUploadListener(mOnAutoPhotoUploadListener, false);
        CommonResource.setOnAutoPhotoUploadTransferListener(mOnAutoPhotoUploadTransferListener, false);
    }

    /**
     * Appends rather than replaces. Calling it twice with the same three-task list leaves six
     * rows.
     */
    public void setViewList(ArrayList<QsyncUploadTask> itemList)
    {
        enqueue(itemList);
    }

    public ArrayList<QsyncUploadTask> getList()
    {
        return mTaskList;
    }

    @Override
    public int getCount() {
        // Counts header markers as well as tasks, because both live in mTaskList.
        return mTaskList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTaskList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so ids shift when the list is replaced or grows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For a null entry or an unrecognized list type, convertView is returned unchanged and may
        // be null.
        QsyncUploadTask data = mTaskList.get(position);
        if (data != null) {
            // 0: transfer task, 1: incomplete summary header, 2: completed summary header
            switch (data.getListType()) {
                case 0:
                    convertView = showTask(position, convertView, data);
                    break;
                case 1:
                    convertView  = showIncompleteTaskHeader(position, convertView, data);
                    break;
                case 2:
                    convertView  = showCompletedTaskHeader(position, convertView, data);
                    break;
            }
        }
        return convertView;
    }

    public void setTransferItemActionNotifyListener(QsyncTransferItemActionNotifyListener actionNotifyListner)
    {
    }

    /**
     * Mirrors an index around the list. With size 5, position 1 maps to 3 and position 4 maps to
     * 0. An empty list or a position at or beyond the size also gives 0.
     */
    private int reversePosition(int position) {
        if (mTaskList != null && mTaskList.size() > 0 && position < mTaskList.size()) {
            return mTaskList.size() - 1 - position;
        } else {
            return 0;
        }
    }

    /**
     * Creates the backing list on first use, even when itemList is null, so getCount afterwards
     * returns 0 instead of failing. For an input of [a, null, b], only a and b are added.
     */
    private void enqueue(ArrayList<QsyncUploadTask> itemList)
    {
        if (this.mTaskList == null) {
            this.mTaskList = new ArrayList<QsyncUploadTask>();
        }
        if(itemList != null) {
            for (QsyncUploadTask item : itemList) {
                if (item != null) {
                    this.mTaskList.add(item);
                }
            }
        }
    }

    /**
     * Parses R.xml.mimetypes into mMimeTypes and turns either checked parser exception into a
     * RuntimeException after logging it.
     */
    private void getMimeTypes() {
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = mContext.getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * Always inflates a fresh view and ignores convertView. Tag 1 marks the view so showTask will
     * not reuse it as a task row.
     */
    private View showIncompleteTaskHeader(int position, View convertView, QsyncUploadTask data)
    {
        convertView = mInflater.inflate(R.layout.hd_listview_item_incomplete_summary_header, null, false);
        convertView.setTag(1);
        TextView textView = (TextView)convertView.findViewById(R.id.textView_IncompleteSummary);
        if(textView != null) {
            // Builds text such as "<incomplete label><comma> 3". The count comes from
            // CommonResource, not from the data argument.
            String summary = mContext.getString(R.string.str_incomplete_tasks) + mContext.getString(R.string.comma) + " ";
            summary += CommonResource.getAutoPhotoUploadIncompleteCount();
            textView.setText(summary);
        }
        return convertView;
    }

    private View showCompletedTaskHeader(int position, View convertView, QsyncUploadTask data)
    {
        // Like the incomplete header, but tagged 2 and filled with the completed count.
        convertView = mInflater.inflate(R.layout.hd_listview_item_completed_summary_header, null, false);
        convertView.setTag(2);
        TextView textView = (TextView)convertView.findViewById(R.id.textView_CompletedSummary);
        if(textView != null) {
            String summary = mContext.getString(R.string.str_completed_tasks) + mContext.getString(R.string.comma) + " ";
            summary += CommonResource.getAutoPhotoUploadCompletedCount();
            textView.setText(summary);
        }
        return convertView;
    }

    /**
     * A recycled view is reused only when its tag is 0, which means it was built as a task row.
     * Header views are replaced with a newly inflated task row. The Integer cast expects every
     * convertView to carry the tag set by this adapter.
     */
    private QsyncTransferListItem showTask(int position, View convertView, QsyncUploadTask data)
    {
        QsyncTransferListItem listItem;
        // View tag: 0: transfer task, 1: incomplete summary, 2: completed summary

        if (convertView == null) {
            listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.hd_widget_listitem_qsynctransfer, null, false);
        }
        else {
            int reuseView = (Integer)convertView.getTag();
            if(reuseView == 0) {
                listItem = (QsyncTransferListItem)convertView;
            } else {
                listItem = (QsyncTransferListItem)mInflater.inflate(R.layout.hd_widget_listitem_qsynctransfer, null, false);
            }
        }

        // The tag must be set on every task row; otherwise the reuse check above would fail on the
        // next bind.
        listItem.setTag(0);
        listItem.setData(data, position, mStatus);
        listItem.setTextTargetPath(data.getDisplayRemoteFolderPath());
        listItem.setFileName(data.getLocalFileName());
        listItem.setNasName(data.getServer().getName());
        listItem.setProgress(data.getProgress());
        listItem.setTextStartTime(data.getInsertTime());

        // The four listener objects are recreated on each bind and hold no state. They read the
        // task from item.getData at click time, so a recycled row acts on the task it currently
        // shows.
        listItem.setTransferItemRemoveActionNotifyListener(new RemoveItemActionNotifyListener());
        listItem.setTransferItemPauseActionNotifyListener(new StopItemActionNotifyListener());
        listItem.setTransferItemPlayActionNotifyListener(new PlayItemActionNotifyListener());
        listItem.setTransferItemRetryActionNotifyListener(new RetryItemActionNotifyListener());

        // Three failure statuses share showTransferFailedStatus and differ only in their text. Any
        // status not listed is shown as waiting.
        switch(data.getStatus())
        {
            case QsyncUploadTask.WAITING:
                listItem.setTextStatus(R.string.wating);
                listItem.showWaitingStatus();
                break;
            case QsyncUploadTask.DONE_SUCCESS:
                listItem.setTextStatus(R.string.uploaded);
                listItem.showTransferSuccessStatus();
                break;
            case QsyncUploadTask.DONE_FAILED:
                listItem.setTextStatus(R.string.str_upload_failed_waiting_for_retry);
                listItem.showTransferFailedStatus();
                break;
            case QsyncUploadTask.PROCESSING:
                listItem.setTextStatus(R.string.uploading);
                listItem.showTransferringStatus();
                break;
            case QsyncUploadTask.STOPPED:
                listItem.setTextStatus(R.string.str_stopped);
                listItem.showTransferStoppedStatus();
                break;
            case QsyncUploadTask.SKIPPED:
                listItem.setTextStatus(R.string.str_upload_skipped);
                listItem.showTransferSkippedStatus();
                break;
            case QsyncUploadTask.DONE_FAILED_WIFI_ONLY:
                listItem.setTextStatus(R.string.str_paused_wifi_only);
                listItem.showTransferFailedWifiOnlyStatus();
                break;
            case QsyncUploadTask.DONE_FAILED_AUTHENTICATION_FAILURE:
                listItem.setTextStatus(R.string.str_failed_authentication_failure);
                listItem.showTransferFailedStatus();
                break;
            case QsyncUploadTask.DONE_FAILED_SSLCERTIFICATE_FAILURE:
                listItem.setTextStatus(R.string.str_failed_sslcertificate_failure);
                listItem.showTransferFailedStatus();
                break;
            default:
                listItem.setTextStatus(R.string.wating);
                listItem.showWaitingStatus();
                break;
        }

        listItem.setTextTransferedSize(data.getTransferedFileLengthInBytes());
        listItem.setTextTotalSize(data.getLocalFileSizeInBytes());
        listItem.setAverageSpeed(data.getAverageSpeed());

        // Takes the text after the last dot. For "IMG_01.JPG" that is "JPG", which is lowercased
        // to "jpg" below. With no dot, lastIndexOf returns -1, so the whole name is used: "README"
        // becomes "readme", which usually maps to the undefined icon.
        String ExtenstionType = data.getLocalFileName().substring(data.getLocalFileName().lastIndexOf(".") + 1);
        // Images load the MediaStore thumbnail rather than the full file. The type icon stands in
        // while loading, for an empty URI, and on failure. Caching is in memory only, and RGB_565
        // uses two bytes per pixel instead of four.
        if(CommonResource.isImage(data.getLocalFileName())) {
            String thumbnailPath = CommonResource.getMediaStoreThumbnailContentUriPath(mContext, data.getLocalFileName());
            DebugLog.log("thumbnailPath: "+thumbnailPath);
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

                mImageLoader.displayImage(thumbnailPath,listItem.getItemImageView(),displayImageOptions);
        }
        else {
            DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .showStubImage(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .showImageForEmptyUri(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .showImageOnFail(iconFilterResourceId(ExtenstionType.toLowerCase()))
                .cacheInMemory(true)
                .cacheOnDisc(false)
                .preProcessor(mThumbnailProcessor)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
                mImageLoader.displayImage("file://"+data.getLocalFileName(),listItem.getItemImageView(),displayImageOptions);
        }

        return listItem;
    }

    /**
     * Passes the row's current task to QsyncService for removal; the list changes only when a
     * later refresh message arrives.
     */
    private class RemoveItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int action, int position, QsyncTransferListItem item)
        {
            QsyncService.removeTask(item.getData());
        }
    }

    /**
     * Restarts a task, and asks first in three states. Wi-Fi-only failures ask whether to use
     * mobile data. Skipped uploads ask whether to overwrite. Certificate failures ask whether to
     * trust the connection. Every other status starts the task at once.
     */
    private class PlayItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int action, int position, QsyncTransferListItem item)
        {
            final QsyncUploadTask task = item.getData();
            if(task != null)
            {
                if(task.getStatus() == QsyncUploadTask.DONE_FAILED_WIFI_ONLY) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // On confirm, the network policy is reset to 0 and mobile transfer
                                // is forced before restarting. Cancel leaves the task unchanged
                                // and not restarted.
                                task.setNetworkPolicy(0);
                                task.setForce3GTransfer(true);
                                QsyncService.startTask(task);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
                else if(task.getStatus() == QsyncUploadTask.SKIPPED) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // On confirm, the overwrite policy is reset to 0 so the retried
                                // upload does not skip the existing file again.
                                task.setOverwritePolicy(0);
                                QsyncService.startTask(task);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
                else if(task.getStatus() == QsyncUploadTask.DONE_FAILED_SSLCERTIFICATE_FAILURE) {
                    // Inserts the app name into the format string of the security warning.
                    String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
                        DialogManager.showMessageDialog2(mContext,
                        mContext.getResources().getString(R.string.appName),
                        errorMessage,
                        false,
                        "",
                        null,
                        mContext.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,     int which)
                            {
                                // Only the confirm button marks the certificate as passed. Both
                                // buttons call startTask, so cancel restarts the task without that
                                // flag.
                                if(task != null) {
                                    task.setSSLCertificatePass(true);
                                }

                                QsyncService.startTask(task);
                            }
                        },
                        mContext.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,     int which)
                            {
                                QsyncService.startTask(task);
                            }
                        });
                }
                else {
                    QsyncService.startTask(task);
                }
            }
        }
    }

    /**
     * Same branching and dialogs as PlayItemActionNotifyListener, so a change to one state's
     * handling should be mirrored in both classes.
     */
    private class RetryItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int action, int position, QsyncTransferListItem item)
        {
            final QsyncUploadTask task = item.getData();
            if(task != null)
            {
                if(task.getStatus() == QsyncUploadTask.DONE_FAILED_WIFI_ONLY) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_use_3G);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Same effect as the Play path: network policy 0 plus forced
                                // mobile transfer, then a restart.
                                task.setNetworkPolicy(0);
                                task.setForce3GTransfer(true);
                                QsyncService.startTask(task);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
                else if(task.getStatus() == QsyncUploadTask.SKIPPED) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
                    dialog.setTitle(R.string.appName);
                    dialog.setMessage(R.string.str_dialog_message_overwrite_existing_file);
                    dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Resets the overwrite policy before restarting, as in the Play
                                // path.
                                task.setOverwritePolicy(0);
                                QsyncService.startTask(task);
                            } catch (Exception e) {
                                DebugLog.log(e);
                            }
                        }
                    });
                    dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialog.show();
                }
                else if(task.getStatus() == QsyncUploadTask.DONE_FAILED_SSLCERTIFICATE_FAILURE) {
                    String errorMessage = String.format(mContext.getResources().getString(R.string.cannot_confirm_if_this_connection_is_secure), mContext.getResources().getString(R.string.appName));
                        DialogManager.showMessageDialog2(mContext,
                        mContext.getResources().getString(R.string.appName),
                        errorMessage,
                        false,
                        "",
                        null,
                        mContext.getResources().getString(R.string.confirm),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,     int which)
                            {
                                if(task != null) {
                                    // As in the Play path, only this button sets the certificate
                                    // pass; the cancel button below restarts without it.
                                    task.setSSLCertificatePass(true);
                                }

                                QsyncService.startTask(task);
                            }
                        },
                        mContext.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog,     int which)
                            {
                                QsyncService.startTask(task);
                            }
                        });
                }
                else {
                    QsyncService.startTask(task);
                }
            }
        }
    }

    /**
     * Passes the row's current task to QsyncService to stop it; the row shows the new status after
     * the next refresh redraw.
     */
    private class StopItemActionNotifyListener implements QsyncTransferItemActionNotifyListener
    {
        @Override
        public void actionExecuted(int action, int position, QsyncTransferListItem item)
        {
            QsyncService.stopTask(item.getData());
        }
    }
}
