/*
 * Shows a modal progress dialog while a background thread downloads one file through
 * ListController, then hands the downloaded copy to another app. startDownloadFile builds the
 * dialog, raises the shared busy flag ListController.isloading and starts the thread. The thread
 * refreshes the bar through updateProgress, which re-posts itself every 300 ms while mDownloadFlag
 * is true. When the download returns a file, the caller's notifyId becomes the message code for
 * dismissDownloadDialogHandler, which opens the file (4) or shares it by email (2) and closes the
 * dialog. Cancel clears both flags, interrupts the thread and deletes the same-named file under
 * QfileHD/tmp.
 */
package com.zendavel.qfilehd.activity.filedetail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.ListController;

import java.io.File;
import java.io.IOException;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class FileDetailDownloadFile {
	private Context mContext = null;
	/**
	 * Static, so every instance shares one dialog and each startDownloadFile call replaces it.
	 */
	private static Dialog mDialog;
	private ImageView mFileIcon;
	private TextView mFileName;
	private ProgressBar mProgress;
	private Button mCancelBtn;
	private Thread mOpenThread;
	private MimeTypes mMimeTypes = null;
	/**
	 * True from just before the thread starts until the download returns or Cancel is pressed; it
	 * gates both the download and the 300 ms progress polling.
	 */
	private boolean mDownloadFlag = false;
	private File mDownloadFile = null;
	/**
	 * A no-argument Handler binds to the Looper of the constructing thread, so the 300 ms progress
	 * re-posts run there.
	 */
	private Handler mProgressHandler = new Handler();
	private int mDownloadProgress = 0;
	private Runnable update_progress = new Runnable() {
		@Override
		public void run() {
			updateProgress();
		}
	};
	
	/**
	 * Loads the MIME table eagerly; a broken mimetypes XML makes construction throw a
	 * RuntimeException.
	 */
	public FileDetailDownloadFile(Context context) {
		mContext = context;
		getMimeTypes();
	}
	
	/**
	 * notifyId picks the action after a successful download: 4 opens the file, 2 emails it, and
	 * any other value only closes the dialog.
	 */
	public void startDownloadFile(final Session session, final FileItem currentFile, final int notifyId) {
		LayoutInflater layoutInflater = (LayoutInflater)  mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		View customDialogView = layoutInflater.inflate(R.layout.hd_reading_progressbar, null);  
		mDialog = new Dialog(mContext);  
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);  
		mDialog.setContentView(customDialogView);
		mFileIcon = (ImageView) mDialog.findViewById(R.id.read_file_icon);
		mFileName = (TextView) mDialog.findViewById(R.id.read_file_name);
		mProgress = (ProgressBar) mDialog.findViewById(R.id.read_file_progress);
		mCancelBtn = (Button) mDialog.findViewById(R.id.read_btn_cancel);
		mProgress.setMax(100);
		
		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the flag makes the worker skip its body if it has not started yet, and
				// ends the progress polling loop.
				mDownloadFlag = false;
				ListController.isloading = false;
				File tempDestFile = new File(
						Environment.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/QfileHD/tmp/"
								+ currentFile.getName());
				if (mOpenThread != null) {
					mOpenThread.interrupt();
					mOpenThread = null;
				}
				if (mOpenThread != null) {
					mOpenThread.interrupt();
					mOpenThread = null;
				}
				tempDestFile.delete();
				mDialog.dismiss();
			}
		});

		mOpenThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The flag was set to true just before start(), so this is false only if Cancel
				// was pressed first.
				if(mDownloadFlag) {
					updateProgress();
					// Blocks until the transfer ends; the flags are cleared afterwards whether or
					// not a file came back.
					mDownloadFile = ListController.downloadFilefromServer(session, currentFile);
					mDownloadFlag = false;
					ListController.isloading = false;
					// On a null result no message is sent, so the dialog closes only through
					// Cancel.
					if( mDownloadFile != null )
						dismissDownloadDialogHandler.sendEmptyMessage(notifyId);
				}				
			}
		});
		mFileIcon.setImageResource(MultiIconUtil.iconfilter(currentFile));
		mFileName.setText(currentFile.getName());
		mProgress.setProgress(0);
		mDialog.show();
		mDownloadFlag = true;
		ListController.isloading = true;
		mOpenThread.start();
	}
	
	private Handler dismissDownloadDialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 4: { // openIn
					Intent intentOpenIn = new Intent(android.content.Intent.ACTION_VIEW);
					Uri dataOpenIn = FileUtils.getUri(mDownloadFile);
					// The MIME type is looked up by file name in the table loaded by the
					// constructor.
					String typeOpenIn = mMimeTypes.getMimeType(mDownloadFile.getName());
					intentOpenIn.setDataAndType(dataOpenIn,typeOpenIn);
					mContext.startActivity(intentOpenIn);
				}
					break;
				case 2: { 	// Email 
					Intent it = new Intent(Intent.ACTION_SEND);
					// Body text and subject are both the share title, " - ", and the file name
					// shown in the dialog.
					it.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.share_Title) + " - " + mFileName.getText().toString());
					it.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.share_Title) + " - " + mFileName.getText().toString());
					it.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mDownloadFile.getAbsolutePath()));
					it.setType("message/rfc822");
					mContext.startActivity(Intent.createChooser(it,mContext.getString(R.string.str_choose_email_client)));
				}
					break;
				}
				// The bar is forced to 100 before dismissal, whatever the last polled value was.
				if (mProgress != null) {
					mProgress.setProgress(100);
				}
				if (mOpenThread != null) {
					mOpenThread.interrupt();
				}
				if (mOpenThread != null) {
					mOpenThread.interrupt();
				}
				if (mDialog != null) {
					mDialog.dismiss();
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}	
		}
	};
	
	/**
	 * Copies ListController's progress into the bar, whose maximum is 100, and schedules another
	 * call 300 ms later until mDownloadFlag turns false.
	 */
	private void updateProgress() {
		mDownloadProgress = ListController.getProgress();
		mProgress.setProgress(mDownloadProgress);
		if(mDownloadFlag)
			mProgressHandler.postDelayed(update_progress, 300);
	}
	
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
}
