/*
 * Backs up the device's address book to a remote server as one vCard file, and fetches such a file
 * back for import, each job running on its own AsyncTask. Backup exports every contact's vCard
 * into one file in external storage, acquires a session, makes sure a Phonebook folder exists
 * under /Qsync, asks the server for an upload id, posts the file and then deletes the local copy.
 * Restore downloads a file with the server's credentials, keeps only contacts that are not yet on
 * the device, and writes them to a file whose path is reported. Both tasks record their outcome in
 * the shared RESULT_CODE and RESULT_MESSAGE fields, which onPostExecute packs into a Bundle for
 * the optional Handler.Callback. checkAutoBackupContacts starts a backup once the stored interval
 * has passed since the last successful upload.
 */
package com.zendavel.qfilehd.TOGODrive.phonebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.thumbnail.ChunkedUpload;
import com.zendavel.qfilehd.common.ConfigDebugToast;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.controller.ListController;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.httpclient.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ContactsBackgroundTask {
    private Context context = null;
    private Session mSession;
    private Server SelServer = null;
    /**
     * Stays null when the second constructor is used, and then neither task sends its result
     * message.
     */
    private Handler.Callback callBack = null;
    private boolean showProgress = true;
    /**
     * Used only to derive mTempDstRootFolderPath in the upload task.
     */
    private final String DEFAULT_PHONEBOOK_DIR = "/Qsync/Phonebook/";
    /**
     * Name of the private SharedPreferences file that holds the backup interval and the last
     * backup time.
     */
    private final String CONTACTS_BACKUP = "contacts_backup";
    /**
     * Written only after the server confirms an upload; checkAutoBackupContacts measures the
     * interval from it.
     */
    private final String LAST_BACKUP_TIME = "contacts_backup_time";
    private final String QSYNC_FOLDER = "/Qsync";
    private final String BACKUP_FOLDER = "Phonebook";
    private final String BACKUP_DURATION = "contacts_backup_duration";
    /**
     * Sent as the upload offset; nothing here advances it, so the whole file goes in one request
     * starting at 0.
     */
    private long mTransferedFileLengthInBytes = 0;
    private long mTotalFileLengthInBytes = 0;
    /**
     * 0 is sent as overwrite=1, any other value as overwrite=0.
     */
    private int mOverwritePolicy = 0;
    
    /**
     * Variant with a result callback; the upload progress dialog is always shown.
     */
    public ContactsBackgroundTask(Context context, Server SelServer, Handler.Callback callBack) {
    	super();
        this.context = context;
        this.SelServer = SelServer;
        this.callBack = callBack;
        this.showProgress = true;
    }
    
    /**
     * Variant without a callback, so results are not delivered; the upload dialog is shown only
     * when asked.
     */
    public ContactsBackgroundTask(Context context, Server SelServer, boolean isShowProgressDialog) {
        super();
        this.context = context;
        this.SelServer = SelServer;
        this.showProgress = isShowProgressDialog;
    }
    
    /**
     * AsyncTask.execute has to be called on the main thread, since onPreExecute shows a dialog.
     */
    public void startBackupContacts () {
    	BackgroundUploadFileTask task = new BackgroundUploadFileTask();
    	task.execute();
    }
    
    /**
     * The item's path is used as the full download URL and its name as the local file name.
     */
    public void startDownloadContacts (FileItem item) {
    	BackgroundDownloadFileTask task = new BackgroundDownloadFileTask();
    	task.execute(item);
    }
    
    /**
     * The interval setting is 0 for off, 1 for weekly and 2 for 30 days. Example: weekly with the
     * last backup 8 days ago gives 691,200,000 ms elapsed, more than the 604,800,000 ms week, so a
     * backup starts.
     */
    public void checkAutoBackupContacts() {
    	long week = 1000 * 60 * 60 * 24 * 7L;
    	long month = 1000 * 60 * 60 * 24 * 30L;
    	SharedPreferences preference = context.getSharedPreferences(CONTACTS_BACKUP, Context.MODE_PRIVATE);
    	int duration = preference.getInt(BACKUP_DURATION, 0);
    	long time = preference.getLong(LAST_BACKUP_TIME, 0);

    	// A stored time of 0 means no upload has ever succeeded.
    	if (time != 0) {
    		switch (duration) {
    		case 0:
    			break;
    		case 1:
    			if ((System.currentTimeMillis() - time) > week) {
    				startBackupContacts();
    			}
    			break;
    		case 2:
    			if ((System.currentTimeMillis() - time) > month) {
    				startBackupContacts();
    			}
    			break;
    		default:
    			break;
    		}
    	} else {
    		// With no earlier backup, any enabled interval starts a backup at once.
    		switch (duration) {
    		case 0:
    			break;
    		case 1:
    		case 2:
    			startBackupContacts();
    		}
    	}
    }

    /**
     * Local outcome codes; startChunkedUpload and uploadToQgenie may also store a code taken from
     * the server or the session error context in RESULT_CODE.
     */
    private int RESULT_UNKNOW_ERROR = 0;
    private int RESULT_LOCAL_FILE_NOT_FOUND = 1;
    private int RESULT_LOCAL_FILE_EXCEPTION = 2;
    private int RESULT_CHUNKED_UPLOAD_RESPONSE_LENGTH = 3;
    private int RESULT_CHUNKED_UPLOAD_EXCEPTION = 4;
    private int RESULT_UPLOAD_EXCEPTION = 5;
    private int RESULT_UPLOAD_SUCCESS = 6;
    private int RESULT_UPLOAD_FAIL = 7;
    private int RESULT_DOWNLOAD_IOEXCEPTION = 8;
    private int RESULT_DOWNLOAD_HTTPEXCEPTION = 9;
    private int RESULT_DOWNLOAD_NULLEXCEPTION = 10;
    private int RESULT_DOWNLOAD_SUCCESS = 11;
    private int RESULT_DOWNLOAD_FAIL = 12;
    /**
     * Written in doInBackground and read in onPostExecute; on a fresh instance they keep this
     * unknown-error state when no step overwrites them, as when the contacts query returns no
     * rows.
     */
    private int RESULT_CODE = RESULT_UNKNOW_ERROR;
    private String RESULT_MESSAGE = "Unknow error";
    
    private class BackgroundDownloadFileTask extends AsyncTask<FileItem, Void, String> {
    	ProgressDialog mProgressDialog = null;
    	@Override
    	protected void onPreExecute() {
    		// Shown whatever showProgress says; dismissing it by the user cancels the task through
    		// the listener below.
    		mProgressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.wating), true, true);
    		mProgressDialog.setCancelable(true);
    		mProgressDialog.setCanceledOnTouchOutside(false);
    		mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    ContactsBackgroundTask.BackgroundDownloadFileTask.this.cancel(true); // cancel the task
                }
            });
    		mProgressDialog.show();
    		super.onPreExecute();
    	}
		@Override
		protected String doInBackground(FileItem... params) {
			String result = null;
			if (params != null && params.length > 0) {
				result = downloadFromQgenie(params[0]);
			}
			
			return result;
		}
		
		/**
		 * Downloads the vCard text into a temporary file, parses it, and writes the raw text of
		 * every contact worth importing into the final file in the storage root.
		 */
		private String downloadFromQgenie(FileItem item) {
			String result = "";
			String url = item.getPath();
			File baseDir = Environment.getExternalStorageDirectory();
			File tmpFile = new File(baseDir, "tmp_" + item.getName());
			File file = new File(baseDir, item.getName());
			// Both names must resolve to a real child of the storage root; a name such as "../x"
			// resolves outside it and the download is refused before any request.
			if (!isInsideFolder(baseDir, tmpFile) || !isInsideFolder(baseDir, file)) {
				RESULT_CODE = RESULT_DOWNLOAD_FAIL;
				RESULT_MESSAGE = "Download fail: invalid file name " + item.getName();
				return result;
			}
			// A leftover temp file from an earlier run is removed so the new body is not mixed
			// with old data.
			if (tmpFile.exists()) {
				tmpFile.delete();
			}
			// The server's user name and password are offered to any host and port, and the client
			// uses them when the server asks for authentication.
			CredentialsProvider credProvider = new BasicCredentialsProvider();
			credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
			        new UsernamePasswordCredentials(SelServer.getUsername(), SelServer.getPassword()));
			DefaultHttpClient client = new DefaultHttpClient();
			client.setCredentialsProvider(credProvider);
			HttpGet get = new HttpGet (url);
			try {
				HttpResponse response = client.execute(get);
				// Only 200 and 201 count as success; any other status is reported with its status
				// line.
				if (response.getStatusLine().getStatusCode() == 200 || response.getStatusLine().getStatusCode() == 201) {
					// The whole response body is read into memory as text before it is written
					// out.
					BufferedWriter tempbw = new BufferedWriter(new FileWriter(tmpFile));
					tempbw.append(EntityUtils.toString(response.getEntity()));
					tempbw.close();

					VCardParser parser = new VCardParser();
					ArrayList<Contact> contacts = parser.parse(tmpFile);
					if (file.exists()) {
						file.delete();
					}
					boolean shouldImport;
					BufferedWriter bw = new BufferedWriter(new FileWriter(file));
					// Contacts missing their begin or end marker are skipped. A contact with no
					// numbers is always kept; one with numbers is kept as soon as one number finds
					// no match in the phone lookup.
					for (Contact contact : contacts) {
						shouldImport = false;
						if (contact.getHasBegin() && contact.getHasEnd()) {
							if (contact.getNumbers().size() != 0) {
								Cursor c = null;
								// Each matched lookup cursor is closed right away; the one that
								// stops the loop on a missing number stays open and is closed
								// after the loop.
								for (String number : contact.getNumbers()) {
									Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
									c = context.getContentResolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);

									if (c == null || c.getCount() == 0) {
										shouldImport = true;
										break;
									} else {
										c.close();
									}
								}
								// After a loop where every number matched, the last cursor is
								// already closed, so isClosed prevents a second close.
								if (c != null && !c.isClosed()) {
									c.close();
								}
							} else {
								shouldImport = true;
							}
						}
						// The contact's raw vCard text is copied unchanged, so the output is a
						// vCard file holding just the kept contacts.
						if (shouldImport) bw.append(contact.getRawData());
					}
					bw.close();
					// The temporary copy is no longer needed once the filtered file is written.
					tmpFile.delete();
					RESULT_CODE = RESULT_DOWNLOAD_SUCCESS;
					RESULT_MESSAGE = "Done";
					result = file.getAbsolutePath();
				} else {
					RESULT_CODE = RESULT_DOWNLOAD_FAIL;
					RESULT_MESSAGE = "Download fail: " +  response.getStatusLine().toString();
				}
			} catch (HttpException e) {
				RESULT_CODE = RESULT_DOWNLOAD_HTTPEXCEPTION;
				RESULT_MESSAGE = e.toString();
				e.printStackTrace();
			} catch (IOException e) {
				RESULT_CODE = RESULT_DOWNLOAD_IOEXCEPTION;
				RESULT_MESSAGE = e.toString();
				e.printStackTrace();
			} catch (NullPointerException e) {
				RESULT_CODE = RESULT_DOWNLOAD_NULLEXCEPTION;
				RESULT_MESSAGE = e.toString();
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Compares canonical paths, so "..", "." and symbolic links are resolved before the check;
		 * any IOException counts as outside.
		 */
		private boolean isInsideFolder(File baseDir, File target) {
			try {
				String basePath = baseDir.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				// The trailing separator keeps a sibling such as "/sdcard2" from passing as inside
				// "/sdcard".
				String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
				// The length test rejects the base folder itself, which matches the prefix but is
				// not a file inside it.
				return targetPath.startsWith(prefix) && targetPath.length() > prefix.length();
			} catch (IOException e) {
				return false;
			}
		}
    			
		/**
		 * Runs on the main thread; the Handler is built from the callback on this thread, so the
		 * callback gets the message through this thread's looper.
		 */
		@Override
    	protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (callBack != null) {
				Bundle bundle = new Bundle();
				// Success is judged only by a non-empty path; code and message give the detail
				// either way.
				bundle.putBoolean("result", result.length() != 0);
				bundle.putInt("code", RESULT_CODE);
				bundle.putString("message", RESULT_MESSAGE);
				bundle.putString("filePath", result);
				Message mesg = new Message();
				mesg.setData(bundle);
				Handler handler = new Handler(callBack);
				handler.sendMessage(mesg);
			}
			// The task has already finished here, so the cancel triggered by the dismiss listener
			// has no effect.
			mProgressDialog.dismiss();
		}
    	
    }

    /**
     * Export, session, folder creation, upload id and upload all run in order inside
     * doInBackground; each failing step stops the chain and records its code.
     */
    private class BackgroundUploadFileTask extends AsyncTask<Void, Void, Boolean> {
    	ProgressDialog mProgressDialog;
    	
        @Override
        protected void onPreExecute() {
            // With progress hidden the dialog field stays null, which is why onPostExecute checks
            // the same flag.
            if(ContactsBackgroundTask.this.showProgress) {
                mProgressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.str_uploading), true, true);
                mProgressDialog.setCancelable(true);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        ContactsBackgroundTask.BackgroundUploadFileTask.this.cancel(true); // cancel the task
                    }
                });

                mProgressDialog.show();
            }

            super.onPreExecute();
        }

        /**
         * The export file is deleted on every path: here when the export fails, and inside
         * uploadToQgenie or chunkedUpload otherwise.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;
        	HashMap<String, String> map = saveVcfToLocal();
        	// The map holds the flag as text, so it is turned back into a Boolean here.
        	Boolean dataOk= Boolean.valueOf(map.get("result"));
        	File file = new File(map.get("file"));
        	if (dataOk) {
        		result = uploadToQgenie(file);
        	} else {
        		file.delete();
        	}
        	
        	return result;
    	}

        /**
         * Returns a map with "result" as "true" or "false" and "file" as the export path, or an
         * empty string when nothing was written.
         */
        private HashMap<String, String> saveVcfToLocal() {
        	boolean result = false;
        	HashMap<String, String> map = new HashMap<String, String>();
        	map.put("result", String.valueOf(result));
        	map.put("file", "");
        	Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        	// A null cursor or one with no contacts leaves the map at its failure defaults and
        	// writes no file.
        	if (c != null && c.getCount() > 0) {
        		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        		SimpleDateFormat sdf = new SimpleDateFormat("_yyyy-MMdd-HHmm", Locale.getDefault());
        		String date = sdf.format(System.currentTimeMillis());
        		// The name is the device model followed by the formatted time, so two exports in
        		// the same minute share a name and the earlier file is replaced.
        		File file = new File(dir.getAbsolutePath(), Build.MODEL + date + ".vcf");
        		if (file.exists()) file.delete();
        		
        		FileOutputStream outFile = null;
        		FileInputStream fis = null;
        		AssetFileDescriptor fd = null;
        		
        		try {
        			outFile = new FileOutputStream(file.getAbsolutePath());
        			// append the vCard of every contact to the export file
        			while (c.moveToNext()) {
        				String lookup = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        				Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookup);
        				fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        				fis = new FileInputStream(fd.getFileDescriptor());
        				// The buffer is sized from the declared length of this contact's vCard.
        				byte[] readBytes = new byte[(int) fd.getDeclaredLength()];
        				int total = 0;
        				int count;
        				// read may return fewer bytes than asked, so it loops until the buffer is
        				// full or the stream ends; total then holds the bytes actually read.
        				while (total < readBytes.length && (count = fis.read(readBytes, total, readBytes.length - total)) > 0) {
        					total += count;
        				}
        				fd.close();
        				// The bytes are decoded and re-encoded with the platform default charset
        				// before they are appended.
        				outFile.write(new String(readBytes, 0, total).getBytes());
        				fis.close();
        			}
        			outFile.close();
        			// Success is set only after every contact has been written and the stream
        			// closed.
        			result = true;
        			map.put("result", String.valueOf(result));
        			map.put("file", file.getAbsolutePath());
        			
        		} catch (FileNotFoundException e) {
        			RESULT_CODE = RESULT_LOCAL_FILE_NOT_FOUND;
        			RESULT_MESSAGE = e.toString();
        			e.printStackTrace();
        		} catch (Exception e) {
        			RESULT_CODE = RESULT_LOCAL_FILE_EXCEPTION;
        			RESULT_MESSAGE = e.toString();
        			e.printStackTrace();
        		} finally {
        			// The contacts cursor is closed whether the export finished or threw.
        			c.close();
        		}
        		
        	}
        	
        	return map;
        }
        
        /**
         * Sets mSession, which startChunkedUpload and chunkedUpload read, so those two must run
         * only after this point.
         */
        private boolean uploadToQgenie(File uploadFile) {
            boolean uploadOK = false;
            ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();
            mSession = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);

            // A session counts as usable only when it exists, has a non-empty sid and the error
            // context reports code 0.
            if(mSession != null && mSession.getSid().length() > 0 && mErrorHandlingContext.getErrorCode() == 0) {
            	// Makes sure the Phonebook folder exists under /Qsync; failures there are reported
            	// through serverRequestFailedHandler and do not stop the upload.
            	ListController.addFolder(mSession, QSYNC_FOLDER, BACKUP_FOLDER, serverRequestFailedHandler);
            	String uploadID = startChunkedUpload();
            	if (uploadID != null && uploadID.length() > 0) {
            		uploadOK = chunkedUpload(uploadID, uploadFile);
            	} else {
            		// Without an upload id the export is dropped; startChunkedUpload has already
            		// recorded why.
            		uploadFile.delete();
            	}
            } else {
            	RESULT_CODE = mErrorHandlingContext.getErrorCode();
            	RESULT_MESSAGE = "Get session error";
            	uploadFile.delete();
            }
            
            return uploadOK;
        }
        
        /**
         * Created when the task object is built, so it runs on the looper of the thread that
         * called startBackupContacts. It shows and logs the exception message, with the server's
         * response appended when the message carries one.
         */
        private Handler serverRequestFailedHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                Exception exception = (Exception)msg.obj;
                if(exception != null && exception.getMessage() != null) {
                    String message = context.getString(R.string.error_generic) + exception.getMessage();
                    Bundle bundle = msg.getData();
                    if(bundle != null) {
                        String response = bundle.getString("response");
                        if(response != null) {
                            message += " response: " + response;
                        }
                    }
                    ConfigDebugToast.show(context, message, Toast.LENGTH_LONG);
                    DebugLog.log(message);
                }
            }
        };
        /**
         * The server reports success as status 0 for both the start request and the upload itself.
         */
        public static final int START_CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
        public static final int CHUNKED_UPLOAD_STATUS_SUCCESS = 0;
        private String mDstFolderPath = "/Qsync/Phonebook/";
        /**
         * "/Qsync/Phonebook/".split("/") gives "", "Qsync" and "Phonebook", so index 1 makes this
         * "/Qsync".
         */
        private String mTempDstRootFolderPath = "/" + DEFAULT_PHONEBOOK_DIR.split("/")[1];

        /**
         * URLEncoder writes spaces as "+"; this turns them into "%20". A literal plus is already
         * "%2B" and stays as it is. Example: "/My Dir" encodes to "%2FMy+Dir" and becomes
         * "%2FMy%20Dir".
         */
        private String replaceBlank(String value) {
        	if (value.contains("+")) return value.replace("+", "%20");
        	else return value;
        }
        
        /**
         * Asks the server for an upload id tied to the upload root folder; returns null on any
         * failure after recording a code and message.
         */
        private String startChunkedUpload() {
            try {
                String encodedTmpRootFilePath = URLEncoder.encode(mTempDstRootFolderPath,"UTF-8");
                encodedTmpRootFilePath = replaceBlank(encodedTmpRootFilePath);
                
                String sid = mSession.getSid();
                // Only a destination under "/home/.Qsync" uses the Qsync sid; with the current
                // "/Qsync/Phonebook/" the normal sid is sent.
                if(mDstFolderPath.startsWith("/home/.Qsync")) {
                    sid = mSession.getQsyncSid();
                }
                // The session's SSL, host and port parts are joined directly to form the base of
                // the URL.
                String url = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=start_chunked_upload&sid="+sid+"&upload_root_dir="+encodedTmpRootFilePath;
                String response = HttpRequestHelper.get(url,mSession);
                if(response != null && response.length() > 0) {
                    JSONObject jsonRoot = new JSONObject(response);
                    int resultCode = jsonRoot.getInt("status");
                    // A non-zero status is stored as RESULT_CODE together with the raw response.
                    if(resultCode == START_CHUNKED_UPLOAD_STATUS_SUCCESS) {
                        String uploadId = jsonRoot.getString("upload_id");
                        if(uploadId != null) {
                            return uploadId;
                        }
                    } else {
                    	RESULT_CODE = resultCode;
                    	RESULT_MESSAGE = "Get upload id fail: " + response;
                    }
                } else {
                    RESULT_CODE = RESULT_CHUNKED_UPLOAD_RESPONSE_LENGTH;
                    RESULT_MESSAGE = "Response is null";
                }
            } catch (Exception e) {
            	RESULT_CODE = RESULT_CHUNKED_UPLOAD_EXCEPTION;
            	RESULT_MESSAGE = e.toString();
            	e.printStackTrace();
            }
            return null;
        }

        /**
         * Sends the whole file in one POST with its size, modification time and target folder in
         * the query string. Succeeds only when the HTTP status is 200 and the JSON status is 0.
         */
        private boolean chunkedUpload(String mUploadID, File mUploadFile) {
            boolean result = false;
            String BOUNDARY = "*****";
            ChunkedUpload entity ;
            try {
            	// A missing file skips the request, returns false and leaves the result fields
            	// unchanged.
            	if (mUploadFile.exists()) {
            		mTotalFileLengthInBytes = mUploadFile.length();
            		String encodedDstFolderPath = URLEncoder.encode(mDstFolderPath,"UTF-8");
            		encodedDstFolderPath = replaceBlank(encodedDstFolderPath);
            		
            		String encodedTmpRootFilePath = URLEncoder.encode(mTempDstRootFolderPath,"UTF-8");
            		encodedTmpRootFilePath = replaceBlank(encodedTmpRootFilePath);
            		
            		String sid = mSession.getSid();
            		if(mDstFolderPath.startsWith("/home/.Qsync")) {
            			sid = mSession.getQsyncSid();
            		}
            		// The modification time is sent in seconds, e.g. 1,700,000,000,123 ms becomes
            		// 1,700,000,000.
            		String destinationURL= mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?func=chunked_upload&sid=" + sid + "&upload_id=" + mUploadID + "&settime=1&mtime=" + mUploadFile.lastModified() / 1000 //LastModifiedDate
            				+ "&offset=" + mTransferedFileLengthInBytes + "&dest_path=" + encodedDstFolderPath
            				+ "&overwrite=" + ((mOverwritePolicy == 0)?"1":"0")
            				+ "&filesize=" + mTotalFileLengthInBytes //FileSize
            				+ "&upload_root_dir="+ encodedTmpRootFilePath;

            		HttpClient mHttpClient = new DefaultHttpClient();
            		HttpContext mHttpContext = new BasicHttpContext();
            		entity = new ChunkedUpload(mUploadFile, "multipart/form-data;boundary=" + BOUNDARY);
            		// Turning chunked transfer off makes the request carry a Content-Length header
            		// instead of chunked encoding.
            		entity.setChunked(false);
            		entity.setContentEncoding("UTF-8");
                
            		entity.getContentLength();

            		HttpPost mHttpPost = new HttpPost(destinationURL);
            		mHttpPost.setEntity(entity);

            		HttpResponse execute = mHttpClient.execute(mHttpPost, mHttpContext);
                
            		StatusLine status = execute.getStatusLine();
            		int statusCode = status.getStatusCode();
            		// an HTTP 200 can still carry a refused upload in its JSON status
            		if (statusCode == 200 && new JSONObject(EntityUtils.toString(execute.getEntity())).getInt("status") == CHUNKED_UPLOAD_STATUS_SUCCESS) {
            			result = true;
            			// Saving the time here is what resets the interval that
            			// checkAutoBackupContacts measures.
            			SharedPreferences preference = context.getSharedPreferences(CONTACTS_BACKUP, Context.MODE_PRIVATE);
            			SharedPreferences.Editor editor = preference.edit();
            			editor.putLong(LAST_BACKUP_TIME, System.currentTimeMillis());
                        editor.commit();
                        RESULT_CODE = RESULT_UPLOAD_SUCCESS;
                        RESULT_MESSAGE = "Done";
            		} else {
                        RESULT_CODE = RESULT_UPLOAD_FAIL;
                        RESULT_MESSAGE = "Upload fail: " +  execute.getStatusLine().toString();
                    }
            	}
            } catch (Exception e) {
                RESULT_CODE = RESULT_UPLOAD_EXCEPTION;
                RESULT_MESSAGE = e.toString();
                e.printStackTrace();
            }


            // The export file is removed whether the upload succeeded, failed or threw.
            mUploadFile.delete();

            return result;
        }
        
        /**
         * Sends result, code and message but no file path, unlike the download task.
         */
        @Override
        protected void onPostExecute(Boolean result) { 
            if (callBack != null) {                	
            	Bundle bundle = new Bundle();
            	bundle.putBoolean("result", result.booleanValue());
            	bundle.putInt("code", RESULT_CODE);
            	bundle.putString("message", RESULT_MESSAGE);
            	Message mesg = new Message();
            	mesg.setData(bundle);
            	Handler handler = new Handler(callBack);
            	handler.sendMessage(mesg);
            }
            // The dialog exists only when it was shown in onPreExecute, so the same flag guards
            // the dismiss.
            if(ContactsBackgroundTask.this.showProgress) {
                mProgressDialog.dismiss();
            }

            super.onPostExecute(result);
        }
       
    }
}
