/*
 * Collects archive settings for items in a NAS folder and starts a compression job on the server.
 * onCreate reads the folder path, default archive name and item list from the launching Intent,
 * then shows the name and password fields and three single-choice settings, each kept as an
 * integer index chosen through a dialog. Confirming, by button or action bar item, runs
 * AsyncZipTask, which copies the UI values on the main thread, calls ZipController.compress
 * through a session, and registers a BackgroundZipTask when the server reports success. On success
 * or processing the activity opens the background task list and closes itself; on failure or
 * cancel it re-enables the confirm button.
 */
package com.zendavel.qfilehd.activity.zipsettings;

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
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundZipTask;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.controller.ZipController;
import com.zendavel.qfilehd.controller.ZipController.CompressFormat;
import com.zendavel.qfilehd.controller.ZipController.CompressLevel;
import com.zendavel.qfilehd.controller.ZipController.CompressUpdateMode;
import com.zendavel.qfilehd.controller.ZipController.EnumCompressFormat;
import com.zendavel.qfilehd.controller.ZipController.EnumCompressLevel;
import com.zendavel.qfilehd.controller.ZipController.EnumCompressUpdateMode;

import java.util.ArrayList;

public class ZipSettingsActivity extends CommonActionBarActivity implements View.OnClickListener {
    private Button mBackButton;
    private Button mConfirmButton;
    private EditText mCompressFilenameEditText;
    private EditText mCompressPasswordEditText;

    /**
     * Defaults used only when the Intent carries no extras; Bundle.getString returns null for a
     * missing key, so a bundle lacking these keys replaces them with null.
     */
    private String mZipFilePath = "";
    private String mZipFileName = "";
    private String mZipPassword = "";
    /**
     * Filled once from the Intent extras and passed unchanged both to ZipController.compress and
     * to the registered background task.
     */
    private ArrayList<String> mCompressItemList = new ArrayList<String>();
    /**
     * These three objects are built from the int selections in onPreExecute, just before
     * doInBackground reads them.
     */
    private CompressLevel mCompressLevel;
    private CompressFormat mCompressFormat;
    private CompressUpdateMode mCompressUpdateMode;

    public static final String KEY_BUNDLE_ZIP_FILE_PATH = "zip_file_path";
    public static final String KEY_BUNDLE_ZIP_FILE_NAME = "zip_file_name";
    public static final String KEY_BUNDLE_ZIP_ITEM_LIST = "zip_content_item_list";

    private ErrorHandlingContext mErrorHandlingContext = new ErrorHandlingContext();

    /**
     * Values are positions in getCompressLevelStringItems; the level listener stores the tapped
     * dialog row directly, so this order must match that array and the switch in getCompressLevel.
     */
    private final static int COMPRESS_LEVEL_NORMAL = 0;
    private final static int COMPRESS_LEVEL_MAXIMUM = 1;
    private final static int COMPRESS_LEVEL_FAST = 2;

    /**
     * Positions in getCompressFormatStringItems, ZIP first and 7Z second.
     */
    private final static int COMPRESS_FORMAT_ZIP = 0;
    private final static int COMPRESS_FORMAT_7Z = 1;

    /**
     * Positions in getCompressUpdateModeStringItems; the order here must match that array and the
     * switch in getCompressUpdateMode.
     */
    private final static int COMPRESS_MODE_ADD_REPLACE = 0; // add & overwrite
    private final static int COMPRESS_MODE_UPDATE_ADD = 1; // update & add
    private final static int COMPRESS_MODE_UPDATE_EXIST = 2; // update existing
    private final static int COMPRESS_MODE_SYNCHRONIZE = 3; // synchronize

    /**
     * Current selections, each starting at index 0 of its list and updated only by the matching
     * dialog listener.
     */
    private int mCompressLevelValue = COMPRESS_LEVEL_NORMAL;
    private int mCompressFormatValue = COMPRESS_FORMAT_ZIP;
    private int mCompressUpdateModeValue = COMPRESS_MODE_ADD_REPLACE;

    /**
     * Created during construction, so it posts to the thread that built the activity;
     * onPostExecute uses it to queue the close step.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_activity_zip_settings);

        // Views are looked up and extras read before initActivityUIControls, so the filename field
        // can show the passed name and listeners attach to non-null views.
        findActivityUIControlId();
        initIntentExtraData();
        initActivityUIControls();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_zip_settings);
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
        getMenuInflater().inflate(R.menu.activity_zip_settings_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_compress:
                // The action bar item reuses the confirm listener, so both entry points disable
                // the button and start the same task.
                onClickConfirmButtonEvent.onClick(mConfirmButton);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CompressLevel:
                // The stored index preselects the current row, and the listener receives the
                // tapped row as its new value.
                showSingleChooseDialog(R.string.str_zip_level, getCompressLevelStringItems(), mCompressLevelValue, mCompressLevelListener);
                break;
            case R.id.CompressFormat:
                showSingleChooseDialog(R.string.str_zip_level, getCompressFormatStringItems(), mCompressFormatValue, mCompressFormatListener);
                break;
            case R.id.CompressUpdateMode:
                showSingleChooseDialog(R.string.str_zip_level, getCompressUpdateModeStringItems(), mCompressUpdateModeValue, mCompressUpdateModeListener);
                break;
            default:
                break;
        }
    }

    private void findActivityUIControlId() {
        mBackButton = (Button) findViewById(R.id.backButton);
        mCompressFilenameEditText = (EditText) findViewById(R.id.CompressFilenameEditText);
        mCompressPasswordEditText = (EditText) findViewById(R.id.CompressPasswordEditText);
        mConfirmButton = (Button) findViewById(R.id.ConfirmButton);
    }

    private void initIntentExtraData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Both strings and the list come from the extras keys declared above; the list is
                // copied only when present, so a missing list leaves it empty.
                mZipFilePath = bundle.getString(KEY_BUNDLE_ZIP_FILE_PATH);
                mZipFileName = bundle.getString(KEY_BUNDLE_ZIP_FILE_NAME);
                ArrayList<String> itemList = bundle.getStringArrayList(KEY_BUNDLE_ZIP_ITEM_LIST);
                if (itemList != null) {
                    mCompressItemList.addAll(itemList);
                }
            }
        }
    }

    private void initActivityUIControls() {
        if (mBackButton != null) {
            mBackButton.setOnClickListener(onClickBackButtonEvent);
        }
        if (mCompressFilenameEditText != null) {
            mCompressFilenameEditText.setText(mZipFileName);
        }

        // Register the item click listeners, then trigger each choice listener to show the default settings
        {
            int[] itemIds = new int[] {
                    R.id.CompressLevel,
                    R.id.CompressFormat,
                    R.id.CompressUpdateMode
            };
            for (int i = 0; i < itemIds.length; i++) {
                View v = findViewById(itemIds[i]);
                if (v != null) {
                    v.setOnClickListener(this);
                }
            }
        }
        {
            // Calling each listener with a null dialog skips the dismiss and only writes back the
            // default index and its label, e.g. mCompressLevelValue 0 puts the
            // str_zip_level_normal text into CompressLevelText; both arrays must stay in the same
            // order.
            DialogInterface.OnClickListener[] globalListeners = new DialogInterface.OnClickListener[] {
                    mCompressLevelListener,
                    mCompressFormatListener,
                    mCompressUpdateModeListener
            };
            int[] globalValues = new int[] {
                    mCompressLevelValue,
                    mCompressFormatValue,
                    mCompressUpdateModeValue
            };
            for (int i = 0; i < globalListeners.length; i++) {
                if (globalListeners[i] != null) {
                    globalListeners[i].onClick(null, globalValues[i]);
                }
            }
        }

        if (mCompressPasswordEditText != null) {
            // mZipPassword is still empty here, so the password field starts blank.
            mCompressPasswordEditText.setText(mZipPassword);
        }
        if (mConfirmButton != null) {
            mConfirmButton.setOnClickListener(onClickConfirmButtonEvent);
        }
    }

    private View.OnClickListener onClickBackButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Sends a synthetic back key with no KeyEvent; if that throws, the activity is
                // simply finished.
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    private View.OnClickListener onClickConfirmButtonEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // Disabled until the task fails or is cancelled, so repeated taps cannot start a
                // second compression while one is pending.
                mConfirmButton.setEnabled(false);
                new AsyncZipTask().execute();
            } catch (Exception e) {
                DebugLog.log(e);
                finish();
            }
        }
    };

    private class AsyncZipTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mProgressDialog;
        private int mStatus = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Views are read here because onPreExecute runs on the UI thread; doInBackground then
            // works only from these fields.
            mZipFileName = mCompressFilenameEditText.getText().toString();
            mZipPassword = mCompressPasswordEditText.getText().toString();

            mCompressLevel = getCompressLevel();
            mCompressFormat = getCompressFormat();
            mCompressUpdateMode = getCompressUpdateMode();

            // Back can cancel the progress dialog but an outside touch cannot; its dismiss
            // listener cancels the task, and a cancelled AsyncTask calls onCancelled instead of
            // onPostExecute.
            mProgressDialog = ProgressDialog.show(ZipSettingsActivity.this, null, getResources().getString(R.string.loading), true, true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    cancel(true);
                }
            });

            DebugLog.log("mZipFilePath: " + mZipFilePath);
            DebugLog.log("mZipFileName: " + mZipFileName);
            DebugLog.log("mCompressItemList.size(): " + mCompressItemList.size());
            DebugLog.log("mCompressLevel: " + mCompressLevel.getValue().toString());
            DebugLog.log("mCompressFormat: " + mCompressFormat.getValue().toString());
            DebugLog.log("mCompressUpdateMode: " + mCompressUpdateMode.getValue().toString());
            // Only whether a password was entered is logged, never its text.
            DebugLog.log("mZipPassword set: " + (mZipPassword.length() > 0));
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // Cleared before each run so acquireSession records only errors from this attempt.
                mErrorHandlingContext.reset();

                Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
                // With no session or an empty sid, compress is not called and mStatus keeps its
                // initial 0 for onPostExecute to judge.
                if ((session != null) && (session.getSid().length() > 0)) {
                    NasDaemonTaskState result = ZipController.compress(session, mZipFilePath, mCompressItemList, mZipFileName, mZipPassword, mCompressLevel, mCompressFormat, mCompressUpdateMode);
                    mStatus = result.getStatus();
                    // status 1: the compress task was started on the NAS
                    if (result.getStatus() == NasDaemonTaskState.STATUS_SUCCESS) {
                        // Only STATUS_SUCCESS registers a background task; the destination joins
                        // folder, name and format, e.g. path "/docs" and name "backup" give
                        // "/docs/backup." followed by mCompressFormat.toString().
                        BackgroundZipTask task = new BackgroundZipTask.Builder()
                                .setSession(session)
                                .setStartTime(TimeHelper.getDateTimeNow())
                                .setPid(result.getPid())
                                .setSource(mZipFilePath)
                                .setDestination(mZipFilePath + "/" + mZipFileName + "." + mCompressFormat.toString())
                                .setFileList(mCompressItemList)
                                .build();
                        BackgroundTaskManager.getInstance().add(task);
                    }
                }

            } catch (Exception e) {
                // Exceptions are logged and swallowed, so onPostExecute still runs and decides
                // from whatever mStatus holds.
                DebugLog.log(e);
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // When the cancel came from the dialog it is already gone, so the isShowing check
            // avoids a second dismiss.
            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;

            showCancelledToast();
            // Re-enabled so the user can change settings and try again.
            mConfirmButton.setEnabled(true);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;

            // STATUS_PROCESSING also closes the screen, but no BackgroundZipTask was registered
            // for it in doInBackground.
            if ((mStatus == NasDaemonTaskState.STATUS_SUCCESS)
                    || (mStatus == NasDaemonTaskState.STATUS_PROCESSING)) {
                mHandler.post(new closeActivityRunnable());
            } else {
                showCompressFailedToast();
                mConfirmButton.setEnabled(true);
            }
        }
    }

    private class closeActivityRunnable implements Runnable {
        @Override
        public void run() {
            // Opens the background task list in place of this screen; finish removes this activity
            // from the back stack.
            Intent intent = new Intent(ZipSettingsActivity.this, BackgroundTaskListActivity.class);
            startActivity(intent);

            finish();
        }
    }

    private void showCancelledToast() {
        // Each toast helper posts through runOnUiThread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.str_canceled, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void showCompressFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.str_compress_failed, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    private void showCompressSucceededToast() {
        // Same as the other toast helpers but shown for the long duration.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), R.string.str_compress_succeeded, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * No positive button: the choice listener runs as soon as a row is tapped, while Cancel has no
     * listener and only closes the dialog.
     */
    private void showSingleChooseDialog(int titleId, String[] items, int checkItemIndex, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(titleId);
        dialog.setSingleChoiceItems(items, checkItemIndex, listener);
        dialog.setNegativeButton(R.string.cancel, null);
        AlertDialog alertDialog = dialog.create();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.show();
    }

    private DialogInterface.OnClickListener mCompressLevelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // which is the tapped row, also used to index the label array, so it must stay within
            // the array built for this setting.
            mCompressLevelValue = which;
            TextView tv = (TextView) findViewById(R.id.CompressLevelText);
            if (tv != null) {
                tv.setText(getCompressLevelStringItems()[which]);
            }
        }
    };

    private DialogInterface.OnClickListener mCompressFormatListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            mCompressFormatValue = which;
            TextView tv = (TextView) findViewById(R.id.CompressFormatText);
            if (tv != null) {
                tv.setText(getCompressFormatStringItems()[which]);
            }
        }
    };

    private DialogInterface.OnClickListener mCompressUpdateModeListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (dialog != null) {
                dialog.dismiss();
            }
            mCompressUpdateModeValue = which;
            TextView tv = (TextView) findViewById(R.id.CompressUpdateModeText);
            if (tv != null) {
                tv.setText(getCompressUpdateModeStringItems()[which]);
            }
        }
    };

    private String[] getCompressLevelStringItems() {
        String[] CompressLevelStringItems = new String[] {
                getString(R.string.str_zip_level_normal),
                getString(R.string.str_zip_level_maximum),
                getString(R.string.str_zip_level_fast)
        };
        return CompressLevelStringItems;
    }

    private CompressLevel getCompressLevel() {
        CompressLevel level;
        // Turns the stored index into the object passed to ZipController; index 1 maps to
        // EnumCompressLevel.LEVEL_LARGE, and any unknown index falls back to normal.
        switch (mCompressLevelValue) {
            case COMPRESS_LEVEL_MAXIMUM:
                level = new CompressLevel(EnumCompressLevel.LEVEL_LARGE, getString(R.string.str_zip_level_maximum));
                break;
            case COMPRESS_LEVEL_FAST:
                level = new CompressLevel(EnumCompressLevel.LEVEL_FAST, getString(R.string.str_zip_level_fast));
                break;
            case COMPRESS_LEVEL_NORMAL:
            default:
                level = new CompressLevel(EnumCompressLevel.LEVEL_NORMAL, getString(R.string.str_zip_level_normal));
                break;
        }
        return level;
    }

    private String[] getCompressFormatStringItems() {
        // Fixed, unlocalized labels whose positions match COMPRESS_FORMAT_ZIP and
        // COMPRESS_FORMAT_7Z.
        String[] CompressFormatStringItems = new String[] {
                "ZIP",
                "7Z"
        };
        return CompressFormatStringItems;
    }

    private CompressFormat getCompressFormat() {
        CompressFormat format;
        // Unknown indexes fall back to ZIP, matching the default selection.
        switch (mCompressFormatValue) {
            case COMPRESS_FORMAT_7Z:
                format = new CompressFormat(EnumCompressFormat.FORMAT_7Z, "7Z");
                break;
            case COMPRESS_FORMAT_ZIP:
            default:
                format = new CompressFormat(EnumCompressFormat.FORMAT_ZIP, "ZIP");
                break;
        }
        return format;
    }

    private String[] getCompressUpdateModeStringItems() {
        // Row order must follow the COMPRESS_MODE constants, since the dialog position is stored
        // as the mode value.
        String[] CompressUpdateModeStringItems = new String[] {
                getString(R.string.str_add_and_replace_files),
                getString(R.string.str_update_and_add_files),
                getString(R.string.str_update_existing_files),
                getString(R.string.str_synchronize_files)
        };
        return CompressUpdateModeStringItems;
    }

    private CompressUpdateMode getCompressUpdateMode() {
        CompressUpdateMode mode;
        // Each case pairs the enum with the same label shown in the dialog; unknown indexes fall
        // back to add and overwrite.
        switch (mCompressUpdateModeValue) {
            case COMPRESS_MODE_UPDATE_ADD:
                mode = new CompressUpdateMode(EnumCompressUpdateMode.MODE_ADD_UPDATE, getString(R.string.str_update_and_add_files));
                break;
            case COMPRESS_MODE_UPDATE_EXIST:
                mode = new CompressUpdateMode(EnumCompressUpdateMode.MODE_UPDATE_EXISTING, getString(R.string.str_update_existing_files));
                break;
            case COMPRESS_MODE_SYNCHRONIZE:
                mode = new CompressUpdateMode(EnumCompressUpdateMode.MODE_SYNCHRONIZED, getString(R.string.str_synchronize_files));
                break;
            case COMPRESS_MODE_ADD_REPLACE:
            default:
                mode = new CompressUpdateMode(EnumCompressUpdateMode.MODE_ADD_OVERWRITE, getString(R.string.str_add_and_replace_files));
                break;
        }
        return mode;
    }
}
