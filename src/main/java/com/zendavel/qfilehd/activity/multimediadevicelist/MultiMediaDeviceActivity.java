/*
 * Lists the AirPlay or DLNA playback devices that the selected server reports, and lets the user
 * play, stop, skip back or skip forward through the shared static file list on one of them.
 * onCreate picks the layout from an intent extra and starts a background HandlerThread for
 * ControlHandler. ScanDevice then runs a worker thread that fetches devices and posts a result
 * code to processHandler on the main thread. processHandler fills the list or shows a "none found"
 * or "not installed" text, dismisses the progress dialog, and auto-plays when exactly one device
 * was found. Item buttons reach ControlHandler through DeviceItemActionNotifyListener, and
 * ControlHandler makes the controller calls off the UI thread.
 */
package com.zendavel.qfilehd.activity.multimediadevicelist;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.MultiMediaDeviceAdapter;
import com.zendavel.qfilehd.common.uicomponent.MultiMediaDeviceItem;
import com.zendavel.qfilehd.controller.AirplayController;
import com.zendavel.qfilehd.controller.DLNAController;
import com.zendavel.qfilehd.controller.common.DeviceContext;

import java.util.ArrayList;

public class MultiMediaDeviceActivity extends CommonActivity {
	/**
	 * Intent extra key. Only a value equal to DEVICE_TYPE_AIRPLAY selects the AirPlay layout; any
	 * other value gets the DLNA layout.
	 */
	public final static String MULTIMEDIA_DEVICE_TYPE = "MultiMediaDeviceType";
	public final static String DEVICE_TYPE_AIRPLAY = "Airplay";
	public final static String DEVICE_TYPE_DLNA = "DLNA";

	/**
	 * "what" codes for searchDialog only, so they may overlap the PROCESS_ and ControlHandler
	 * codes, which go to other handlers.
	 */
	private static final int PROGRESS_DIALOG_DISMISS = 0;
	private static final int PROGRESS_DIALOG_SHOW = 1;

	private static final int PROCESS_SHOW_AIRPLAY_DEVICELIST = 1;
	private static final int PROCESS_SHOW_DLNA_DEVICELIST = 2;
	private static final int PROCESS_AIRPLAY_QPKG_NOT_INSTALL = 3;
	private static final int PROCESS_AIRPLAY_DEVICE_NOT_FOUND = 4;
	private static final int PROCESS_DLNA_DEVICE_NOT_FOUND = 5;
	private static final int PROCESS_DLNA_FAILED = 6;

	/**
	 * Static, so setFileList can fill it before the activity is created. ControlHandler reads it
	 * on the background thread when a play command runs.
	 */
	private static ArrayList<FileItem> mFileList = new ArrayList<FileItem>();

	private ListView mAirplayListView = null;
	private ListView mDlnaListView = null;
	private TextView mTextView_NoAirplayDevice = null;
	private TextView mTextView_NoDLNADevice = null;
	private TextView mTextView_NoInstallAirplayQPKG = null;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Replaced on every scan, so onDestroy interrupts only the most recent search thread.
	 */
	private Thread mSearchThread = null;
	/**
	 * Null here means the AirPlay controller returned no list, which is shown as the "not
	 * installed" message rather than as zero devices.
	 */
	private ArrayList<DeviceContext> mAirplayDeviceList;
	private ArrayList<DeviceContext> mDLNADeviceList = null;
	private MultiMediaDeviceAdapter mAirplayAdapter = null;
	private MultiMediaDeviceAdapter mDLNAAdapter = null;
	/**
	 * Cleared by the search thread when a scan starts and set before it posts its result.
	 * processHandler dismisses the dialog and considers auto-play only while it is true.
	 */
	private boolean mScanDeviceFinish = false;
	private boolean mAirplayDevice = false;
	/**
	 * True while ControlHandler runs a command. actionExecuted ignores button actions while it is
	 * set.
	 */
	private boolean mIsBusy = false;
	/**
	 * AirPlay session from the scan. ControlHandler reuses it, and onDestroy logs it out.
	 */
	private Session mAirplaySession = null;
	private ControlHandler mControlHandler = null;
	private HandlerThread mBackgroundHandlerThread = null;
	private ErrorHandlingContext mErrorHandlingContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();

		final String multiMediaDeviceType = extras.getString(MULTIMEDIA_DEVICE_TYPE);

		// The layouts differ in their views, so only the views of the chosen type are looked up.
		// The other type's fields stay null for the activity's lifetime.
		if (multiMediaDeviceType.equals(DEVICE_TYPE_AIRPLAY)) {
			setContentView(R.layout.hd_activity_multi_media_device_airplay);

			mAirplayListView = (ListView) findViewById(R.id.listView_AirplayDevices);
			mTextView_NoAirplayDevice = (TextView) findViewById(R.id.textView_NoAirplayDevice);
			mTextView_NoAirplayDevice.setVisibility(View.GONE);
			mTextView_NoInstallAirplayQPKG = (TextView) findViewById(R.id.textView_NoInstallAirplayQPKG);
			mTextView_NoInstallAirplayQPKG.setVisibility(View.GONE);

			mAirplayDevice = true;
		} else {
			setContentView(R.layout.hd_activity_multi_media_device_dlna);

			mDlnaListView = (ListView) findViewById(R.id.listView_DLNADevices);
			mTextView_NoDLNADevice = (TextView) findViewById(R.id.textView_NoDLNADevice);
			mTextView_NoDLNADevice.setVisibility(View.GONE);

			mAirplayDevice = false;
		}

		mErrorHandlingContext = new ErrorHandlingContext();
		// The controller calls in ControlHandler block, so they run on this dedicated looper
		// instead of the UI thread. start() must come before getLooper().
		mBackgroundHandlerThread = new HandlerThread("MultiMediaDeviceHandlerThread");
		mBackgroundHandlerThread.start();
		mControlHandler = new ControlHandler(mBackgroundHandlerThread.getLooper());

		((Button) findViewById(R.id.cancelButton)).setOnClickListener(new BtnBackOnClickListner());
		findViewById(R.id.button_AirplayDLNA_Refresh).setOnClickListener(new BtnRefreshDevice());

		// Load multimedia device list
		ScanDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSearchThread != null) {
			mSearchThread.interrupt();
			mSearchThread = null;
		}
		// Quitting the looper ends the handler thread, and control messages still queued are not
		// run.
		if (mControlHandler != null && mBackgroundHandlerThread != null) {
			mControlHandler.removeCallbacks(mBackgroundHandlerThread);
			HandlerThread destroyThread = mBackgroundHandlerThread;
			mBackgroundHandlerThread = null;
			destroyThread.getLooper().quit();
		}
		// Logout runs on its own thread because the control looper has just been quit and the call
		// must not block the UI thread.
		if (mAirplaySession != null && mAirplaySession.getSid().length() > 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					AirplayController.logout(mAirplaySession);
				}
			}).start();
		}
	}

	private void ScanDevice() {
		// The dialog is requested first so it is up while the worker thread runs. Each scan
		// replaces any dialog already shown.
		searchDialog.sendEmptyMessage(PROGRESS_DIALOG_SHOW);

		mSearchThread = new Thread(new Runnable() {
			public void run() {
				// Reset so that a refresh re-enables dismissal and auto-play only once this scan
				// posts its result.
				mScanDeviceFinish = false;
				Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
				if (mAirplayDevice == true) {
					// Stored for reuse by ControlHandler and for logout in onDestroy.
					mAirplaySession = AirplayController.login(session);
					mAirplayDeviceList = AirplayController.getDeviceList(mAirplaySession);
					mScanDeviceFinish = true;

					// Three outcomes: a non-empty list shows devices, an empty list shows "not
					// found", and null shows "not installed".
					if (mAirplayDeviceList != null) {
						if (mAirplayDeviceList.size() > 0) {
							processHandler.sendEmptyMessage(PROCESS_SHOW_AIRPLAY_DEVICELIST);
						} else {

							processHandler.sendEmptyMessage(PROCESS_AIRPLAY_DEVICE_NOT_FOUND);
						}
					} else {
						processHandler.sendEmptyMessage(PROCESS_AIRPLAY_QPKG_NOT_INSTALL);
					}
				} else {
					mDLNADeviceList = DLNAController.getDeviceList(session);
					mScanDeviceFinish = true;

					// Unlike the AirPlay branch, both null and empty DLNA results map to the same
					// "not found" message.
					if (mDLNADeviceList != null) {
						if (mDLNADeviceList.size() > 0) {
							processHandler.sendEmptyMessage(PROCESS_SHOW_DLNA_DEVICELIST);
						} else {
							processHandler.sendEmptyMessage(PROCESS_DLNA_DEVICE_NOT_FOUND);
						}
					} else {
						processHandler.sendEmptyMessage(PROCESS_DLNA_DEVICE_NOT_FOUND);
					}
				}
			}
		});
		this.mSearchThread.start();
	}

	// Handler for the searching progress dialog
	private Handler searchDialog = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Work is done only on the main looper, where the views and dialog live. The handler
			// binds to the thread that creates the activity's fields.
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case PROGRESS_DIALOG_SHOW:
						// Dismissing first means a repeated refresh never leaves two dialogs
						// stacked.
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						if (mProgressDialog == null) {
							mProgressDialog = ProgressDialog.show(MultiMediaDeviceActivity.this, null,
									getResources().getString(R.string.searching), false, false);
						}
						break;
					case PROGRESS_DIALOG_DISMISS:
						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}
						break;
				}
			}
		}
	};

	// Main message handling for multimedia device list
	private Handler processHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
					case PROCESS_SHOW_AIRPLAY_DEVICELIST:
						mTextView_NoAirplayDevice.setVisibility(View.GONE);
						mTextView_NoInstallAirplayQPKG.setVisibility(View.GONE);

						// A new adapter is built for each scan result, so a refresh rebuilds the
						// whole list from the latest device list.
						mAirplayAdapter = new MultiMediaDeviceAdapter(MultiMediaDeviceActivity.this,
								mAirplayDeviceList, new DeviceItemActionNotifyListener());
						mAirplayAdapter
								.setItemSlaveMenuUpdateListener(new AirPlaySlaveMenuUpdateListener());
						mAirplayListView.setAdapter(mAirplayAdapter);
						mAirplayListView
								.setOnItemSelectedListener(new OnItemMultiMediaSelectedListener());
						mAirplayListView.setItemsCanFocus(true);
						mAirplayListView.setVisibility(View.VISIBLE);
						mAirplayListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						break;
					case PROCESS_SHOW_DLNA_DEVICELIST:
						mTextView_NoDLNADevice.setVisibility(View.GONE);
						mDLNAAdapter = new MultiMediaDeviceAdapter(MultiMediaDeviceActivity.this,
								mDLNADeviceList, new DeviceItemActionNotifyListener());
						mDLNAAdapter
								.setItemSlaveMenuUpdateListener(new DLNASlaveMenuUpdateListener());
						mDlnaListView.setAdapter(mDLNAAdapter);
						mDlnaListView
								.setOnItemSelectedListener(new OnItemMultiMediaSelectedListener());
						mDlnaListView.setItemsCanFocus(true);
						mDlnaListView.setVisibility(View.VISIBLE);
						mDlnaListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
						break;

					case PROCESS_AIRPLAY_QPKG_NOT_INSTALL:
						mTextView_NoAirplayDevice.setVisibility(View.GONE);
						mTextView_NoInstallAirplayQPKG.setVisibility(View.VISIBLE);
						break;
					case PROCESS_AIRPLAY_DEVICE_NOT_FOUND:
						mTextView_NoAirplayDevice.setVisibility(View.VISIBLE);
						mTextView_NoInstallAirplayQPKG.setVisibility(View.GONE);
						mAirplayListView.setVisibility(View.GONE);
						break;

					case PROCESS_DLNA_DEVICE_NOT_FOUND:
						mTextView_NoDLNADevice.setVisibility(View.VISIBLE);
						mDlnaListView.setVisibility(View.GONE);
						break;
					// The early return skips dialog dismissal and auto-play, because this code
					// comes from ControlHandler after a scan rather than from a scan result.
					case PROCESS_DLNA_FAILED:
						MessageDialog.show(MultiMediaDeviceActivity.this, R.string.str_dlna,
								R.string.str_process_dlna_failed);
						return;
				}
				if (mScanDeviceFinish == true) {
					searchDialog.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);

					// Only the list for this activity's device type is ever assigned, so the other
					// count stays 0 and the sum is the size of one list.
					int airplayCounts = 0;
					int dlnaCounts = 0;
					if (mAirplayDeviceList != null) {
						airplayCounts = mAirplayDeviceList.size();
					}
					if (mDLNADeviceList != null) {
						dlnaCounts = mDLNADeviceList.size();
					}

					// if only 1 device, show its menu bar and start playing on it right away
					if (((airplayCounts + dlnaCounts) == 1)) {
						if (airplayCounts == 1) {
							// Set Airplay menu
							if (mAirplayAdapter != null) {
								mAirplayAdapter.setSlaveMenuForceVisible(0);
								mAirplayAdapter.notifyDataSetChanged();
							}
							// Start playing on the only device
							if (mControlHandler != null) {
								Message tempMessage = Message.obtain();
								if (tempMessage != null) {
									tempMessage.obj = mAirplayDeviceList.get(0)
											.getDeviceId();
									tempMessage.what = ControlHandler.AIRPLAY_PLAY;
									mControlHandler.sendMessage(tempMessage);
								}
							}
						} else {
							// Set DLNA menu
							if (mDLNAAdapter != null) {
								mDLNAAdapter.setSlaveMenuForceVisible(0);
								mDLNAAdapter.notifyDataSetChanged();
							}
							// Start playing on the only device
							if (mControlHandler != null) {
								Message tempMessage = Message.obtain();
								if (tempMessage != null) {
									tempMessage.obj = mDLNADeviceList.get(0)
											.getDeviceId();
									tempMessage.what = ControlHandler.DLNA_PLAY;
									mControlHandler.sendMessage(tempMessage);
								}
							}
						}
					}
				}
			}
		}
	};

	// Go previous page
	class BtnBackOnClickListner implements OnClickListener {
		public void onClick(View v) {
			// Back is simulated through onKeyDown with a null event. If that throws
			// NullPointerException, the activity is finished directly.
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				finish();
			}
		}
	}

	// Scan device of refresh button
	class BtnRefreshDevice implements OnClickListener {
		public void onClick(View v) {
			// Starts a full new scan. The dialog is shown again, and the list views are rebuilt
			// when the result arrives.
			ScanDevice();
		}
	}

	class DLNASlaveMenuUpdateListener implements MultiMediaDeviceAdapter.SlaveMenuUpdateListener {
		@Override
		public void updateSlaveMenu(int itemPosition) {
			// Hides the slave menu of every row currently attached to the list except the one
			// whose child index equals itemPosition. getChildCount covers only attached rows.
			if (mDlnaListView != null) {
				int listViewCount = mDlnaListView.getChildCount();
				for (int i = 0; i < listViewCount; i++) {
					if (i != itemPosition) {
						((MultiMediaDeviceItem) mDlnaListView.getChildAt(i))
								.setSlaveMenuVisibility(false);
					}
				}
			}
		}
	}

	class AirPlaySlaveMenuUpdateListener implements MultiMediaDeviceAdapter.SlaveMenuUpdateListener {
		@Override
		public void updateSlaveMenu(int itemPosition) {
			// Same behaviour as the DLNA listener, applied to the AirPlay list view.
			if (mAirplayListView != null) {
				int listViewCount = mAirplayListView.getChildCount();
				for (int i = 0; i < listViewCount; i++) {
					if (i != itemPosition) {
						((MultiMediaDeviceItem) mAirplayListView.getChildAt(i))
								.setSlaveMenuVisibility(false);
					}
				}
			}
		}
	}

	class DeviceItemActionNotifyListener implements MultiMediaDeviceItem.ActionNotifyListener {
		@Override
		public void actionExecuted(int action, int actionParam, DeviceContext deviceData) {
			// Actions arriving while a command runs are dropped, not queued.
			if (mIsBusy) {
				return;
			}
			// The message carries the device id. It stays null when there is no ControlHandler,
			// and then every branch below sends nothing.
			Message tempMessage = null;
			if (mControlHandler != null) {
				tempMessage = Message.obtain();
				if (tempMessage != null) {
					tempMessage.obj = deviceData.getDeviceId();
				}
			}
			// Action codes 1 to 4 map to play, stop, previous and next. Any other code sends
			// nothing.
			switch (action) {
				case 1: // play
					// Compared case-insensitively with "Airplay". Every other device type is
					// routed to the DLNA commands.
					if (deviceData.getDeviceType().equalsIgnoreCase(DEVICE_TYPE_AIRPLAY)) {
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.AIRPLAY_PLAY;
							mControlHandler.sendMessage(tempMessage);
						}
					} else {
						// DLNA
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.DLNA_PLAY;
							mControlHandler.sendMessage(tempMessage);
						}
					}
					break;
				case 2: // stop
					if (deviceData.getDeviceType().equalsIgnoreCase(DEVICE_TYPE_AIRPLAY)) {
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.AIRPLAY_STOP;
							mControlHandler.sendMessage(tempMessage);
						}
					} else {
						// DLNA
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.DLNA_STOP;
							mControlHandler.sendMessage(tempMessage);
						}
					}
					break;
				case 3: // previous
					if (deviceData.getDeviceType().equalsIgnoreCase(DEVICE_TYPE_AIRPLAY)) {
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.AIRPLAY_PREV;
							mControlHandler.sendMessage(tempMessage);
						}
					} else {
						// DLNA
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.DLNA_PREV;
							mControlHandler.sendMessage(tempMessage);
						}
					}
					break;
				case 4: // next
					if (deviceData.getDeviceType().equalsIgnoreCase(DEVICE_TYPE_AIRPLAY)) {
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.AIRPLAY_NEXT;
							mControlHandler.sendMessage(tempMessage);
						}
					} else {
						// DLNA
						if (tempMessage != null) {
							tempMessage.what = ControlHandler.DLNA_NEXT;
							mControlHandler.sendMessage(tempMessage);
						}
					}
					break;
				default:
					break;
			}
		}
	}

	// Listener from the DeviceItem
	class OnItemMultiMediaSelectedListener implements OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
								   long id) {
			DebugLog.log("QNAP---onItemSelected - position: "+position);
			MultiMediaDeviceItem tempItem = (MultiMediaDeviceItem) view;

			// Focus is removed from the previously focused row before a new focus target is
			// chosen.
			View childView = parent.getFocusedChild();
			if (childView != null) {
				childView.setFocusable(false);
			}

			if (tempItem != null) {
				// When the row's slave menu is open, focus goes to its play button so the controls
				// can be reached by key. Otherwise the row itself takes focus.
				if (tempItem.getSlaveMenuVisibleStatus() == View.VISIBLE) {
					((ImageButton) tempItem.findViewById(R.id.imageButton_Airplay_Play)).setFocusable(true);
					((ImageButton) tempItem.findViewById(R.id.imageButton_Airplay_Play)).requestFocus();
				} else {
					tempItem.setFocusable(true);
					tempItem.requestFocus();
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	// Handler for playing/stop/next/previous
	private class ControlHandler extends Handler {
		public static final int AIRPLAY_PLAY = 0;
		public static final int AIRPLAY_STOP = 1;
		public static final int AIRPLAY_PREV = 2;
		public static final int AIRPLAY_NEXT = 3;
		public static final int DLNA_PLAY = 10;
		public static final int DLNA_STOP = 11;
		public static final int DLNA_PREV = 12;
		public static final int DLNA_NEXT = 13;

		public ControlHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the background looper thread. msg.obj is the device id set by the senders in
			// this class.
			String targetDeviceId = (String) msg.obj;
			// Messages are handled one at a time on this looper. The flag mainly tells the UI-side
			// listener to ignore new taps while a command is in progress.
			if (!mIsBusy) {
				mIsBusy = true;
				DebugLog.log("msg.what: " + msg.what);

				if (targetDeviceId != null && targetDeviceId.length() > 0)
					DebugLog.log("deviceId: " + targetDeviceId);
				Session session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
				Session airplaySession;
				// The AirPlay session from the scan is reused when it has a non-empty sid.
				// Otherwise a fresh login is made, and this happens before DLNA commands too.
				if (mAirplaySession == null || mAirplaySession.getSid().length() == 0) {
					airplaySession = AirplayController.login(session);
				} else {
					airplaySession = mAirplaySession;
				}
				switch (msg.what) {
					case AIRPLAY_PLAY:
						// Play is skipped when the file list is empty. AirPlay receives the whole
						// list.
						if (targetDeviceId != null && mFileList.size() > 0) {
							AirplayController
									.play(airplaySession, targetDeviceId, mFileList);
						}
						break;
					case AIRPLAY_STOP:
						if (targetDeviceId != null) {
							AirplayController.stop(airplaySession, targetDeviceId);
						}
						break;
					case AIRPLAY_PREV:
						if (targetDeviceId != null) {
							AirplayController.previous(airplaySession, targetDeviceId);
						}
						break;
					case AIRPLAY_NEXT:
						if (targetDeviceId != null) {
							AirplayController.next(airplaySession, targetDeviceId);
						}
						break;
					// DLNA play is a chain: stop, set the transport URL to the first file, then
					// play it. The first false result ends the chain, and PROCESS_DLNA_FAILED is
					// posted to show an error dialog on the main thread.
					case DLNA_PLAY:
						boolean returnResult = false;
						if (targetDeviceId != null && mFileList.size() > 0) {
							returnResult = DLNAController.stop(session, targetDeviceId);

							if (returnResult == true) {
								returnResult = DLNAController
										.setTransportURL(session, targetDeviceId, mFileList.get(0));
								if (returnResult == true) {
									returnResult = DLNAController.play(session, targetDeviceId,
											mFileList.get(0));
								}
							}

							if (returnResult == false) {
								processHandler.sendEmptyMessage(PROCESS_DLNA_FAILED);
							}
						}
						break;
					case DLNA_STOP:
						if (targetDeviceId != null) {
							DLNAController.stop(session, targetDeviceId);
						}
						break;
					// DLNA previous and next are accepted but perform no call.
					case DLNA_PREV:
						break;
					case DLNA_NEXT:
						break;
				}
				// Cleared after each command so later button actions are accepted again.
				mIsBusy = false;
			}
		}
	}

	/**
	 * A null argument leaves the current list untouched. Otherwise the list is replaced wholesale
	 * by a shallow copy of the given items.
	 */
	public static void setFileList(ArrayList<FileItem> files) {
		if (files != null) {
			mFileList.clear();
			mFileList.addAll(files);
		}
	}
}
