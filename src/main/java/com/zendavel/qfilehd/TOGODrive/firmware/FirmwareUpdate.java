/*
 * Checks a device's firmware version and, once the user confirms, downloads a new image and hands
 * it to the device for installation. A manual check first asks DevTaskTp for the battery level,
 * then for the server's firmware record, and compares that version with the current one. An
 * automatic check skips the battery step and only forwards the parsed record to a listener.
 * DownloadFirmwareTask writes firmware.bin to external storage, and a timed dialog after the
 * upload sends the user back to the login screen.
 */
package com.zendavel.qfilehd.TOGODrive.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.DevTaskTp;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListFragment;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FirmwareUpdate {
	private String currentFirmware;
	private String serverFirmware;
	private Activity activity;
	/**
	 * Set by downloadFirmwareFromServer and read by the cancel button, which aborts it to end a
	 * blocked network read.
	 */
	private HttpGet getMethod = null;
	private Dialog progress;
	private NasFileListFragment.FinishFirmwareCheckListener listener;
	private boolean automatic;
	private TextView txtText;
	
	/**
	 * Leaves currentFirmware null, so a startFirmwareCheck from here reaches the
	 * failed_to_check_fw branch; startDownloadFw can still be called directly with a parsed
	 * record.
	 */
	public FirmwareUpdate(Activity activity)
	{
		this.activity = activity;
		initProgress();
	}

	/**
	 * Does not call initProgress, so progress and txtText stay null; startFirmwareCheck needs
	 * them, while the automatic path of startAutoFirmwareCheck never touches them.
	 */
	public FirmwareUpdate(Activity activity , Boolean automatic , NasFileListFragment.FinishFirmwareCheckListener listener)
	{
		this.activity = activity;
		this.automatic = automatic;
		this.listener  = listener;
	}
	public FirmwareUpdate( Activity activity , String currentFW )
	{
		this.activity = activity;
		this.currentFirmware = currentFW;
		initProgress();
	}	
	
	/**
	 * Builds the untitled progress dialog shared by the check and the upgrade; txtText is its
	 * message view, which is hidden during the upgrade.
	 */
	private void initProgress()
	{
		progress = new Dialog(activity);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setContentView(R.layout.dialog_progress);
		
		txtText = (TextView) progress.findViewById(R.id.txtdialogdelete);
	}
	
	/**
	 * Starts a manual check by showing the progress dialog and requesting the battery status
	 * first; checkPercentageCallback continues from there.
	 */
	public void startFirmwareCheck()
	{
		txtText.setText(R.string.checking);
		progress.show();
		DevTaskTp<String> tsk = new DevTaskTp<String>(checkPercentageCallback);
		tsk.execute("getbatterystatus");
	}
	
	/**
	 * Skips the battery check and all dialogs; checkFwCallback reports through the listener when
	 * automatic was set true.
	 */
	public void startAutoFirmwareCheck()
	{
		DevTaskTp<String> tsk = new DevTaskTp<String>(checkFwCallback);
		tsk.execute("checkFirmwareVersion");
	}
	
	Handler.Callback checkPercentageCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message mesg) {

			if(mesg != null)
			{
				String response = mesg.getData().getString("result");
				// The reply is read as a battery percentage of at most three characters: "45"
				// passes the 30 threshold and starts the version request, while "20" or an empty
				// or missing reply closes the progress dialog and shows the low-battery warning.
				if(response != null && response.length() != 0 && response.length() <= 3 && Integer.parseInt(response) >= 30)
				{
					DevTaskTp<String> tsk = new DevTaskTp<String>(checkFwCallback);
					tsk.execute("checkFirmwareVersion");
				}
				else
				{
					progress.dismiss();

					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setCancelable(false);
					dialog.setMessage(R.string.low_battery_fw);
					dialog.setPositiveButton(R.string.ok, null);
					dialog.show();
				}
			}

			return false;
		}
	};
	
	Handler.Callback checkFwCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message mesg) {

			if(mesg != null)
			{

				// In automatic mode no dialog is shown and progress is never used; empty or
				// missing replies are dropped without notice.
				if(automatic) {
					final String response = mesg.getData().getString("result");
					if(response != null && response.length() != 0)
					{
						final HashMap<String, String> hashMap = parsingResponse(response);
						if(listener != null)
						{
							// Posting to the activity's main looper makes the listener run on the
							// UI thread, whichever thread delivered this message.
							Handler handler = new Handler(activity.getMainLooper());
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.didFinishFirmwareCheck(hashMap);
								}
							});

						}
					}
				} else {
					// Manual mode always closes the progress dialog first, then shows exactly one
					// alert for every outcome.
					progress.dismiss();

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
					alertDialog.setCancelable(false);
					String response = mesg.getData().getString("result");
					if(response != null && response.length() != 0)
					{
						final HashMap<String, String> hashMap = parsingResponse(response);
						// Kept in the field so the later success dialog can name the installed
						// version.
						serverFirmware = hashMap.get("version");
						if(serverFirmware != null && serverFirmware.length() != 0 && currentFirmware != null && currentFirmware.length() != 0)
						{
							// Only a positive result from Utilities.compareFirmwareVersion offers
							// the download; zero and negative both show the already-latest
							// message.
							int compare = Utilities.compareFirmwareVersion(serverFirmware, currentFirmware);

							if(compare > 0 )
							{
								alertDialog.setMessage(String.format(activity.getResources().getString(R.string.start_download), currentFirmware , serverFirmware));
								// Yes sits on the negative button and No on the positive one; Yes
								// starts the download with the full parsed record.
								alertDialog.setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startDownloadFw( hashMap );
									}
								});

								alertDialog.setPositiveButton(R.string.no, null );

							}
							else if(compare < 0 )
							{
								alertDialog.setMessage(R.string.current_firmware_lastest );
								alertDialog.setNegativeButton(R.string.ok, null );
							}
							else
							{
								alertDialog.setMessage(R.string.current_firmware_lastest );
								alertDialog.setNegativeButton(R.string.ok, null );
							}

							alertDialog.show();
						}
						else
						{
							alertDialog.setMessage(R.string.failed_to_check_fw);
							alertDialog.setPositiveButton(R.string.ok, null);
							alertDialog.show();

						}
					} else {
						alertDialog.setMessage(R.string.unable_to_check_update);
						alertDialog.setPositiveButton(R.string.ok, null);
						alertDialog.show();
					}
				}
			}
			return false;
		}
	};
	
	// The response is a '|'-separated list of firmware fields
	private HashMap<String, String> parsingResponse(String response)
	{
		HashMap<String, String> hashMap= new HashMap<String, String>();
		// Fields are assigned by position, so "M|2.1|7" gives modelName "M", version "2.1" and
		// buildNum "7". Absent fields stay null, anything past the ninth is ignored, and split
		// drops trailing empty fields.
		String[] responses = response.split("\\|");
		String modelName , version , buildNum , serverity , pubDate , description , downloadURL1 , downloadURL2 , downloadURL3;
		modelName = version = buildNum = serverity = pubDate = description = downloadURL1 = downloadURL2 = downloadURL3 = null;
		for(int i = 0; i < responses.length; i++ )
		{
			switch (i) {
			case 0:
				modelName = responses[i];
				break;
			case 1:
				version = responses[i];
				break;
			case 2:
				buildNum = responses[i];
				break;
			case 3:
				serverity = responses[i];
				break;
			case 4:
				pubDate = responses[i];
				break;
			case 5:
				description = responses[i];
				break;
			case 6:
				downloadURL1 = responses[i];
				break;
			case 7:
				downloadURL2 = responses[i];
				break;
			case 8:
				downloadURL3 = responses[i];
				break;
			default:
				break;
			}
		}
		hashMap.put("modelName", modelName);
		hashMap.put("version", version);
		hashMap.put("buildNum", buildNum);
		hashMap.put("serverity", serverity);
		hashMap.put("pubDate", pubDate);
		hashMap.put("description", description);
		hashMap.put("downloadURL1",downloadURL1);
		hashMap.put("downloadURL2",downloadURL2);
		hashMap.put("downloadURL3",downloadURL3);
		return hashMap;
	}
	
	/**
	 * Keeps the record's version for the success message when no comparison has set it, and
	 * downloads only the first URL; a null or empty URL ends at the failure dialog.
	 */
	public void startDownloadFw(HashMap<String, String> hashMap) {
		if(serverFirmware == null || serverFirmware.length() == 0)
			serverFirmware = hashMap.get("version");
		DownloadFirmwareTask tsk = new DownloadFirmwareTask();
		tsk.execute(hashMap.get("downloadURL1"));
	}

	public class DownloadFirmwareTask extends AsyncTask<String, Void, String>{
    	private ProgressDialog progressDialog;
    	/**
    	 * Set by the cancel button and polled by the download loop; once it is true, the result is
    	 * discarded and onPostExecute shows nothing more.
    	 */
    	private boolean stopDownloadFirmwareFlag = false;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(activity);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(R.string.downloading);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgress(0);
	        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE , activity.getString(R.string.cancel) , new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stopDownloadFirmwareFlag = true;
					if(getMethod != null)
						getMethod.abort();
					// The partial file is removed here, and downloadFirmwareFromServer also
					// deletes it after the loop when no path was produced.
					File file = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
					file.delete();
				}
			});
	        progressDialog.show();
		}
		@Override
		protected String doInBackground(String... params) {
			if( params != null && params.length > 0)
				return downloadFirmwareFromServer(params[0]);
			return null;
		}
		
		private String downloadFirmwareFromServer(String downloadURL) {
			String filePath = null;
			if(downloadURL == null || downloadURL.length() == 0)
			{
				return filePath;
			}
			
			File file = new File(Environment.getExternalStorageDirectory(), "firmware.bin");
			// A leftover image from an earlier run is removed so the download starts from an empty
			// file.
			if(file.exists())
				file.delete();
			
			CredentialsProvider credProvider = new BasicCredentialsProvider();

		    credProvider.setCredentials(new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
		                new UsernamePasswordCredentials("", ""));

		    HttpParams parameter = new BasicHttpParams();
		    // Both connecting and each blocking read give up after 10 000 ms, which surfaces as an
		    // IOException below.
		    HttpConnectionParams.setConnectionTimeout(parameter, 10000);
		    HttpConnectionParams.setSoTimeout(parameter, 10000);
		    DefaultHttpClient client = new DefaultHttpClient(parameter);
		    
		    client.setCredentialsProvider(credProvider);

			
			getMethod = new HttpGet(downloadURL);
			try {

				HttpResponse httpResponse = client.execute(getMethod);
				// Only 200 and 201 count as success; any other status leaves filePath null, so the
				// file is deleted and the failure dialog follows.
				if(httpResponse.getStatusLine().getStatusCode() == 200 || httpResponse.getStatusLine().getStatusCode() == 201)
				{
					HttpEntity entity = httpResponse.getEntity();
					long total = entity.getContentLength();
					InputStream input = entity.getContent();
					BufferedOutputStream output = new BufferedOutputStream(new  FileOutputStream(file));

					byte data[] = new byte[1024];
					long sum = 0;
					int count;

					while ((count = input.read(data)) > 0) {
						
						// The flag is checked after each read, so at most one more 1024-byte chunk
						// is fetched after a cancel, and that chunk is not written.
						if(stopDownloadFirmwareFlag)
							break;
						sum += count;
						// Progress is bytes so far over Content-Length, e.g. 512 000 of 1 024 000
						// bytes gives 50; it is copied into a final local so the UI-thread
						// Runnable can use it.
						final int progress = (int) ((sum * 100) / total);
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressDialog.setProgress(progress);
							}
						});
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					if(!stopDownloadFirmwareFlag)
					{
						filePath = file.getAbsolutePath();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Any failure or cancellation leaves no partial firmware.bin behind.
			if(filePath == null || filePath.length() == 0) file.delete();
			return filePath;
		}
		
		@Override
		protected void onPostExecute(final String filePath) {
			super.onPostExecute(filePath);
			if(progressDialog.isShowing())
				progressDialog.dismiss();

			if(!stopDownloadFirmwareFlag)
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
				alertDialog.setCancelable(false);
				// A null or empty path covers a missing URL, a non-success status and an I/O error
				// alike.
				if(filePath == null || filePath.length() == 0)
				{
					alertDialog.setTitle( R.string.failed_to_download);
					alertDialog.setMessage(R.string.check_internet_or_space);
					alertDialog.setNegativeButton( R.string.ok, null);
					alertDialog.show();
					return;
				}

				alertDialog.setTitle( R.string.firmware_upgrade);
				alertDialog.setMessage(R.string.new_fw_will_be_install);
				alertDialog.setPositiveButton( R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startUpdateFirmware(filePath);
					}
				});
				alertDialog.setNegativeButton( R.string.cancel, null);
				alertDialog.show();
			}
		}
		/**
		 * Hides the message view so the shared progress dialog shows without text, then sends the
		 * image path to the device with the upgradeFirmware command.
		 */
		private void startUpdateFirmware(final String filePath)
		{
			

			txtText.setVisibility(View.GONE);
			progress.show();
			// No callback is passed, so the task's reply is not read; the flow continues only from
			// the timer below.
			DevTaskTp<String> tsk = new DevTaskTp<String>();
			tsk.execute("upgradeFirmware" , filePath );
			
			Handler handler = new Handler();
			// After 30 * 1000 * 5 = 150 000 ms (150 s), the local image is deleted and the success
			// dialog names serverFirmware.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					File file = new File(filePath);
		    		file.delete();
		    		
		    		CustomAlertDialogBuilder dialog = new CustomAlertDialogBuilder(activity);
		    		
		    		dialog.setCancelable(false);
		    		dialog.setTitle(R.string.success);
		    		dialog.setMessage(String.format(activity.getResources().getString(R.string.qgenie_is_now_new_fw), serverFirmware));
		    		dialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
		    			
		    			@Override
		    			public void onClick(DialogInterface dialog, int id) {
		    				dialog.cancel();
		    				activity.finish();
		    				Intent intent = new Intent();
		    				// OK closes this activity and opens QFileLogin as a new task with the
		    				// activities above it cleared, so the user logs in again.
		    				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
		    						Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				intent.setClass(activity, QFileLogin.class);
		    				activity.startActivity(intent);
		    			}
		    		});
		    		dialog.show();
				}
			},30 * 1000 * 5 );
		}
    }
}
