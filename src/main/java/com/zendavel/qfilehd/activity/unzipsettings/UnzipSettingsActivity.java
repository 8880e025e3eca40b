/*
 * Lets the user set extraction options for an archive on a server and then starts the extraction.
 * onCreate reads the source path, the default destination and an optional item list from intent
 * extras, then fills the destination, password and two rule rows. The rule rows open single-choice
 * dialogs whose listeners store the chosen index; the path listener also stores a matching
 * ZipController path mode. Confirming, by button or action-bar item, runs AsyncUnzipTask, which
 * calls ZipController.extract and then getExtractStatus. On success or processing it registers a
 * BackgroundUnzipTask, opens BackgroundTaskListActivity and finishes; otherwise it re-enables the
 * button and shows a toast.
 */
package com.zendavel.qfilehd.activity.unzipsettings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundUnzipTask;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ZipController;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.util.ArrayList;

public class UnzipSettingsActivity extends CommonActionBarActivity implements
		View.OnClickListener {
	/**
	 * Bundle keys for the archive's full path, the initial destination folder and the entries to
	 * extract; the item list may be absent.
	 */
	public static final String KEY_BUNDLE_UNZIP_FILE_FULL_PATH_NAME = "unzip_file_full_path_name";
	public static final String KEY_BUNDLE_UNZIP_FILE_DEST_PATH = "unzip_file_dest_path";
	public static final String KEY_BUNDLE_UNZIP_ITEM_LIST = "unzip_content_item_list";

	/**
	 * Indices into getWriteRuleStringItems(); the dialog position is stored directly as
	 * mWriteRuleValue, so this order must match that array. Only index 0 makes extract receive
	 * overwrite as true.
	 */
	private static final int WRITE_RULE_OVERWRITE = 0;
	private static final int WRITE_RULE_SKIP_EXISTING_FILES = 1;
	
	/**
	 * Indices into getPathRuleStringItems(); mPathRuleListener maps them to full-path or no-path
	 * extraction.
	 */
	private static final int PATH_RULE_EXTRACT_PATHS = 0;
	private static final int PATH_RULE_NO_EXTRACT_PATHS = 1;

	/**
	 * Request code that onActivityResult matches for the folder picker.
	 */
	private final int REQ_CHOOSE_DESTINATION_FOLDER = 0;

	// UI
	private Button mBackButton;
	
	/**
	 * Typed as TextView; onPreExecute reads its text as the destination, so whatever it shows when
	 * extraction starts is what extract receives.
	 */
	private TextView mExtractDestinationEditText;
	private EditText mExtractPasswordEditText;
	
	private Button mConfirmButton;

	// data
	private String mUnzipFileFullPathName = "";
	/**
	 * Starts from the intent extra, is replaced by the picker result, and is read again from the
	 * field when extraction starts.
	 */
	private String mUnzipDestPath = "";
	private String mUnzipPassword = "";
	/**
	 * These indices hold the current selections and are also the checked positions when a rule
	 * dialog reopens.
	 */
	private int mWriteRuleValue = WRITE_RULE_OVERWRITE;
	private int mPathRuleValue = PATH_RULE_EXTRACT_PATHS;
	private ZipController.ExtractPathMode mUnzipPathMode = new ZipController.ExtractPathMode(ZipController.EnumExtractPathMode.PATHMODE_FULL, "");
	private ZipController.ExtractMode mUnzipMode = new ZipController.ExtractMode(ZipController.EnumExtractMode.MODE_ALL, "");
	/**
	 * Stays empty if the intent carried no list; it is passed as-is to extract and to the
	 * background task.
	 */
	private ArrayList<String> mExtractItemList = new ArrayList<String>();
	/**
	 * Reset at each extraction and passed to acquireSession.
	 */
	private ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();
	private Handler mHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_unzip_settings);

		// Extras must be read before the controls are initialised, so the destination field shows
		// the passed path.
		findActivityUIControlId();
		initIntentExtraData();
		initActivityUIControls();

		if (mActionBar != null) {
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.str_unzip_settings);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_unzip_settings_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bFunctionReturn = true;

		// The extract action reuses the confirm handler, so both routes disable the button and
		// start the same task.
		switch (item.getItemId()) {
		case R.id.action_extract:
			onClickConfirmButtonEvent.onClick(mConfirmButton);
			break;
		default:
			bFunctionReturn = super.onOptionsItemSelected(item);
			break;
		}

		return bFunctionReturn;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ExtractDestination:
			// Passes null because the destination handler ignores its argument.
			onClickExtractDestinationEditTextEvent.onClick(null);
			break;
		case R.id.WriteRule:
			showSingleChooseDialog(R.string.str_extract_action, getWriteRuleStringItems(), mWriteRuleValue, mWriteRuleListener);
			break;
		case R.id.PathRule:
			showSingleChooseDialog(R.string.str_extract_full_path, getPathRuleStringItems(), mPathRuleValue, mPathRuleListener);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Other result codes leave the destination unchanged. The chosen folder is read from
		// CommonResource, not from the returned intent.
		if (requestCode == REQ_CHOOSE_DESTINATION_FOLDER && resultCode == RESULT_OK) {
			mUnzipDestPath = CommonResource.getCurrentExtractFolderPath();

			// A null path leaves the field showing its previous value.
			if (mUnzipDestPath != null && mExtractDestinationEditText != null) {
				mExtractDestinationEditText.setText(mUnzipDestPath);
			}
		}
	}

	private void findActivityUIControlId() {
		mBackButton = (Button) findViewById(R.id.backButton);
		
		mExtractDestinationEditText 	= (TextView) findViewById(R.id.ExtractDestinationEditText);
		mExtractPasswordEditText 		= (EditText) findViewById(R.id.ExtractPasswordEditText);
		
		mConfirmButton = (Button) findViewById(R.id.ConfirmButton);
	}

	private void initIntentExtraData() {
		Intent receivedIntent = getIntent();

		if (receivedIntent != null) {
			Bundle receivedBundle = receivedIntent.getExtras();

			if (receivedBundle != null) {
				// Bundle.getString returns null for a missing key, so these fields can become null
				// even though they start empty.
				mUnzipFileFullPathName = receivedBundle.getString(KEY_BUNDLE_UNZIP_FILE_FULL_PATH_NAME);
				mUnzipDestPath = receivedBundle.getString(KEY_BUNDLE_UNZIP_FILE_DEST_PATH);

                ArrayList<String> arrayList = receivedBundle.getStringArrayList(KEY_BUNDLE_UNZIP_ITEM_LIST);
                if (arrayList != null) {
                    mExtractItemList.addAll(arrayList);
                }
			}
		}
	}

	private void initActivityUIControls() {
		if (mBackButton != null) {
			mBackButton.setOnClickListener(onClickBackButtonEvent);
		}
		
		if (mExtractDestinationEditText != null) {
			mExtractDestinationEditText.setText(mUnzipDestPath);
		}

		if (mExtractPasswordEditText != null) {
			mExtractPasswordEditText.setText(mUnzipPassword);
		}

		if (mConfirmButton != null) {
			mConfirmButton.setOnClickListener(onClickConfirmButtonEvent);
		}
		
		{
			// Rows missing from the layout are skipped.
			int[] aViewList = {R.id.ExtractDestination, R.id.WriteRule, R.id.PathRule};
			for (int i = 0; i < aViewList.length; i++) {
				View optionView = findViewById(aViewList[i]);
				if (optionView != null) {
					optionView.setOnClickListener(this);
				}
			}
			
			// apply the initial selections so the rule texts are filled in
			DialogInterface.OnClickListener[] aDialogList = {mWriteRuleListener, mPathRuleListener};
			int[] aDialogValueList = {mWriteRuleValue, mPathRuleValue};
			// The listeners are called with a null dialog, which their null checks skip. For index
			// 0, the path listener also rebuilds mUnzipPathMode as full-path.
			for(int i = 0; i < aDialogList.length; i++) {
				if (aDialogList[i] != null) {
					aDialogList[i].onClick(null, aDialogValueList[i]);
				}
			}
		}
	}

	/**
	 * Routes the back button through onKeyDown as a back key. If that throws, the activity simply
	 * finishes.
	 */
	private View.OnClickListener onClickBackButtonEvent = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};

	/**
	 * Opens the folder picker for a result; the choice returns through onActivityResult with
	 * REQ_CHOOSE_DESTINATION_FOLDER.
	 */
	private View.OnClickListener onClickExtractDestinationEditTextEvent = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(UnzipSettingsActivity.this, UploadFolderSelector.class);
				intent.putExtra("server", SelServer);
				intent.putExtra("function", 8);
				startActivityForResult(intent, REQ_CHOOSE_DESTINATION_FOLDER);
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};

	private View.OnClickListener onClickConfirmButtonEvent = new View.OnClickListener() {
		public void onClick(View arg0) {
			try {
				// Disabled first, so a second tap cannot start a second extraction. Cancellation
				// and every failure branch re-enable it, while success finishes the activity.
				mConfirmButton.setEnabled(false);

				AsyncUnzipTask asyncUnzipTask = new AsyncUnzipTask();
				asyncUnzipTask.execute();
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};

	/**
	 * mStatus keeps its initial 0 when no session is acquired, when extract does not report
	 * success, or when an exception is caught. onPostExecute picks its outcome from that value.
	 */
	private class AsyncUnzipTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog mProgressDialog = null;
		private int mStatus = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Fields are read here on the UI thread before doInBackground uses them on a worker
			// thread.
			mUnzipDestPath = mExtractDestinationEditText.getText().toString();
			mUnzipPassword = mExtractPasswordEditText.getText().toString();

			// The dialog can be cancelled with back but not by an outside touch, and dismissing it
			// cancels the task. onPostExecute's own dismiss also fires this listener, but
			// cancelling a finished AsyncTask has no effect.
			mProgressDialog = ProgressDialog.show(UnzipSettingsActivity.this, null, getResources().getString(R.string.loading), true, true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});

			DebugLog.log("mUnzipFileFullPathName: " + mUnzipFileFullPathName);
			DebugLog.log("mUnzipDestPath: " + mUnzipDestPath);
			// Logs only whether a password was entered, never its text.
			DebugLog.log("mUnzipPassword: " + (mUnzipPassword.length() > 0 ? "******" : ""));
			DebugLog.log("mOverwrite: " + (mWriteRuleValue == WRITE_RULE_OVERWRITE));
			DebugLog.log("mUnzipMode: " + mUnzipMode.getValue().toString());
		}

		@Override
		protected Void doInBackground(Void... voids) {
			try {
				// Clears errors left from a previous attempt.
				mErrorHandlingContext.reset();

				Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
				// An empty sid is treated like no session, so nothing is extracted and mStatus
				// stays 0.
				if (session != null && session.getSid().length() > 0) {
					NasDaemonTaskState result = ZipController.extract(session, mUnzipFileFullPathName, mUnzipDestPath, mUnzipPassword, 
							(mWriteRuleValue == WRITE_RULE_OVERWRITE), mUnzipMode, mUnzipPathMode, mExtractItemList);
					if (result.getStatus() == NasDaemonTaskState.STATUS_SUCCESS) {
						NasDaemonTaskState getStatusResult 
							= ZipController.getExtractStatus(session, Integer.valueOf(result.getPid()).toString());
						mStatus = getStatusResult.getStatus();
						
						// Both success and still-processing count as started. The job is handed to
						// BackgroundTaskManager with the same pid, source, destination and item
						// list.
						if (mStatus == NasDaemonTaskState.STATUS_SUCCESS || mStatus == NasDaemonTaskState.STATUS_PROCESSING) {
							BackgroundUnzipTask backgroundUnzipTask = new BackgroundUnzipTask.Builder()
									.setSession(session)
									.setStartTime(TimeHelper.getDateTimeNow())
									.setPid(result.getPid())
									.setSource(mUnzipFileFullPathName)
									.setDestination(mUnzipDestPath)
									.setFileList(mExtractItemList)
									.build();
							BackgroundTaskManager.getInstance().add(backgroundUnzipTask);
						}
					}
				}
			} catch (Exception e) {
				DebugLog.log(e);
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;

			showCancelledToast();

			mConfirmButton.setEnabled(true);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			mProgressDialog = null;

			if (mStatus == NasDaemonTaskState.STATUS_SUCCESS || mStatus == NasDaemonTaskState.STATUS_PROCESSING) {
				// Posting to mHandler runs closeActivityRunnable on the UI thread after this
				// callback returns.
				mHandler.post(new closeActivityRunnable());
			} else if (mStatus == 17) {
				showExtractFailedPasswordErrorToast();
				mConfirmButton.setEnabled(true);
			} else {
				showExtractFailedToast();
				mConfirmButton.setEnabled(true);
			}
		}
	}

	/**
	 * Each toast helper goes through runOnUiThread, so it can be called from any thread. The
	 * toasts are centred on screen.
	 */
	private void showCancelledToast() {
		UnzipSettingsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), R.string.str_canceled, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

	private void showExtractFailedPasswordErrorToast() {
		UnzipSettingsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), R.string.str_wrong_password, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

	private void showExtractFailedToast() {
		UnzipSettingsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), R.string.str_extract_failed, Toast.LENGTH_SHORT);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}

	private void showExtractSucceededToast() {
		UnzipSettingsActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				Toast t = Toast.makeText(getApplicationContext(), R.string.str_extract_succeeded, Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
			}
		});
	}
	
	/**
	 * Stores the chosen index and shows its label. Indices other than 0 or 1 would overrun
	 * getWriteRuleStringItems() and throw.
	 */
	private DialogInterface.OnClickListener mWriteRuleListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog != null)
				dialog.dismiss();

			mWriteRuleValue = which;

			TextView tv = (TextView)findViewById(R.id.WriteRuleText);
			if (tv != null)
				tv.setText(getWriteRuleStringItems()[which]);
		}
	};

	private DialogInterface.OnClickListener mPathRuleListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog != null)
				dialog.dismiss();

			// Other values leave mUnzipPathMode unchanged but are still stored and used as an
			// array index below.
			switch (which) {
				case PATH_RULE_EXTRACT_PATHS:
					mUnzipPathMode = new ZipController.ExtractPathMode(ZipController.EnumExtractPathMode.PATHMODE_FULL, "");
					break;
				case PATH_RULE_NO_EXTRACT_PATHS:
					mUnzipPathMode = new ZipController.ExtractPathMode(ZipController.EnumExtractPathMode.PATHMODE_NONE, "");
					break;
			}

			mPathRuleValue = which;

			TextView tv = (TextView)findViewById(R.id.PathRuleText);
			if (tv != null)
				tv.setText(getPathRuleStringItems()[which]);
		}
	};

	/**
	 * The listener gets the tapped position and dismisses the dialog itself. Cancel or an outside
	 * touch closes it without changing anything.
	 */
	private void showSingleChooseDialog(int titleId, String[] stringItems, int checkItemPosition, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(titleId);
		dialog.setSingleChoiceItems(stringItems, checkItemPosition, listener);

		dialog.setNegativeButton(R.string.cancel, null);
		
		AlertDialog alertDialog = dialog.create();
		alertDialog.setCanceledOnTouchOutside(true);

		alertDialog.show();
	}

	/**
	 * Array position equals the WRITE_RULE_* value, so reordering these labels changes the meaning
	 * of the selection.
	 */
	private String[] getWriteRuleStringItems() {
		String[] WriteRuleStringItems = {
				getString(R.string.rule_overwirte), 
				getString(R.string.str_skip_existing_files)
		};

		return WriteRuleStringItems;
	}

	/**
	 * Array position equals the PATH_RULE_* value that mPathRuleListener switches on.
	 */
	private String[] getPathRuleStringItems() {
		String[] PathRuleStringItems = {
				getString(R.string.str_extract_full_paths), 
				getString(R.string.str_do_not_extract_paths)
		};

		return PathRuleStringItems;
	}

	/**
	 * Opens the background task list and finishes this screen, so back does not return to the
	 * settings.
	 */
	private class closeActivityRunnable implements Runnable {
	    public void run() {
	    	Intent intent = new Intent(UnzipSettingsActivity.this, BackgroundTaskListActivity.class);
	    	UnzipSettingsActivity.this.startActivity(intent);
	        UnzipSettingsActivity.this.finish();
	    }
    }
}
