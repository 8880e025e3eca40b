/*
 * Lists the tasks kept by the singleton BackgroundTaskManager and shows a running total of the
 * task count. The adapter is built from the manager's list in onCreate. While the screen is
 * resumed, the activity is registered as the manager's status listener and status updates are
 * started; onPause undoes both. Each onUpdate posts a runnable that re-reads the list and the
 * total and refreshes the adapter and label.
 */
package com.zendavel.qfilehd.activity.backgroundtask;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTask;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.StatusUpdateListener;
import com.zendavel.qfilehd.common.uicomponent.BackgroundTaskListItemAdapter;

import java.util.ArrayList;

public class BackgroundTaskListActivity extends CommonActionBarActivity implements StatusUpdateListener {

    private ListView mListView = null;
    private BackgroundTaskListItemAdapter mAdapter = null;
    private BackgroundTaskManager mBackgroundTaskManager;
    private ArrayList<BackgroundTask> mTaskList = null;
    private TextView mTextViewTotal = null;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the activity, so
     * the runnables it posts run on that thread.
     */
    private Handler mMainThreadHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hd_activity_background_task_list);

        mListView = (ListView) findViewById(R.id.listView_commonlist);
        mTextViewTotal = (TextView) findViewById(R.id.textView_Total);
		findViewById(R.id.backButton).setOnClickListener(backEvent);

        mBackgroundTaskManager = BackgroundTaskManager.getInstance();
        mTaskList = mBackgroundTaskManager.getTaskList();
        mAdapter = new BackgroundTaskListItemAdapter(this, mTaskList);
        mListView.setAdapter(mAdapter);
        // The same total text is rebuilt in updateUiTaskListRunnable, so both places must change
        // together.
        String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
        mTextViewTotal.setText(totalInfo);
        // Show the Up button in the action bar
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.str_background_task);
        }
    }

	private View.OnClickListener backEvent = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			try {
				// A null KeyEvent is passed; if the base key handling throws a
				// NullPointerException on it, finish() closes the screen directly.
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException npe) {
				finish();
			}
		}
	};

    @Override
    protected void onResume() {
        super.onResume();
        // Registration and polling happen only between onResume and onPause, so no updates are
        // sent to a screen that is not visible.
        mBackgroundTaskManager.setStatusUpdateListener(this, true);
        mBackgroundTaskManager.startUpdateStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mBackgroundTaskManager.setStatusUpdateListener(this, false);
        mBackgroundTaskManager.stopUpdateStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
    
    private Runnable updateUiTaskListRunnable = new Runnable(){
        @Override
        public void run() {
            // The list is fetched again rather than reused, so the adapter also picks up a list
            // object that the manager has replaced.
            mTaskList = mBackgroundTaskManager.getTaskList();
            mAdapter.setData(mTaskList);
            mAdapter.notifyDataSetChanged();
            String totalInfo = getString(R.string.str_total_task) + getString(R.string.comma) + String.valueOf(mBackgroundTaskManager.getTotalTaskCount());
            mTextViewTotal.setText(totalInfo);
        }
    };
    
    @Override
    public void onUpdate(BackgroundTask task) 
    {
        // Posting keeps view changes on the handler's thread no matter which thread calls
        // onUpdate. Each call queues a separate refresh.
        mMainThreadHandler.post(updateUiTaskListRunnable);
    }
}
