/*
 * Activity screen that shows and drives playback of an audio queue owned by AudioPlayerService,
 * locally or on a connected Chromecast. Callers first hand over the queue through the static
 * setAudioList. onCreate wires the views and the cast volume dialog. onResume binds to the service
 * on a worker thread, then posts UIINFOUPDATE_UPDATEHANDLER so that listener registration and
 * service start-up run on the main thread. The service reports numeric statuses through
 * mAudioPlayerStatusListener, and playbackStatusHandler turns them into button, header and seek
 * bar updates, while handlerCallback switches between local and cast output. onDestroy unregisters
 * the listeners, unbinds and drops all queued messages.
 */
package com.zendavel.qfilehd.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.uicomponent.AudioSimpleAdapter;
import com.zendavel.qfilehd.common.uicomponent.MultiSelectAdapter;
import com.zendavel.qfilehd.mediaplayer.component.AudioErrorListener;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerService;
import com.zendavel.qfilehd.mediaplayer.component.AudioPlayerStatusListener;

import java.util.ArrayList;

/**
 * The control views and the queue are static, so every instance shares them, and each call to
 * initPlayerCtrl rebinds them to the views of the instance that made the call.
 */
public class AudioPlayer extends CommonActionBarActivity {
    public ProgressDialog loadingProgressDialog;
    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    /**
     * These are the what codes sent to uiInfoUpdataHandler. Its switch acts only on
     * SEEKTIMEPROGRESS, PLAYSTATUS_BUTTON and UPDATEHANDLER and ignores the others.
     */
    private static final int UIINFOUPDATE_EDITMODE = 1;
    private static final int UIINFOUPDATE_SEEKTIMEPROGRESS = 2;
    private static final int UIINFOUPDATE_SLIDE_THUMB_GALLERY = 3;
    private static final int UIINFOUPDATE_LIST_ITEM = 4;
    private static final int UIINFOUPDATE_PLAYSTATUS_BUTTON = 5;
    private static final int UIINFOUPDATE_UPDATEHANDLER = 6;
    private static String Tag = "[AudioPlayerService] --->";
    public static final String TAG = "AudioPlayer - ";
    private NotificationManager notificationManager = null;
    private Notification notification = null;
    private ProgressDialog mLoadingProgressDialog;
    private int currentMode = 0;
    private LinearLayout progressLayout = null;
    private AudioManager audioManager = null;
    private AudioSimpleAdapter audioSimpleAdapter = null;
    private AudioPlayerService mAudioPlayerService = null;
    private final Handler handler = new Handler();
    /**
     * The queue and the current item are written by setAudioList before launch, and later
     * overwritten from the service in regetAudioPlayerService, setHeader and playback status 5.
     */
    private static ArrayList<FileItem> audioList = null;
    private static FileItem currentAudioFile = null;
    private boolean audioPlayerPageOn = false;
    /**
     * Read by initPlayerCtrl to choose the starting icon for the play button, and written only
     * through setCurrentPlayerStatus.
     */
    private static SystemConfig.PlayerStatus currentPlayerStatus = SystemConfig.PlayerStatus.STOP;
    private static ImageButton playButton = null;
    private static ImageButton stopButton = null;
    private static ImageButton previousButton = null;
    private static ImageButton nextButton = null;
    private static TextView audioDurationTextView = null;
    private static TextView currentPosttionTextView = null;
    private static SeekBar mSeekTimeBar = null;
    private static ImageView albumImageView = null;
    private static TextView titleTextView = null;
    private static Drawable pauseBackground = null;
    private static Drawable playBackground = null;
    private boolean bindFlag;
    private View mVolumeCtrl;
    private AlertDialog mVolumeDialog;
    private boolean mVolumeCtrlTurnOn = false;
    private ImageButton imageButtonVolume = null;

    private Session mSession = null;
    private TextView mDeviceNameTextView = null;

    // Chromecast
    private boolean mChromecastConnected = false;
    private String mRemotedeviceName = "";

    private VLCPlayerActivity.PlaybackMode mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
    /**
     * Set in onCreate so that the first initPlayerCtrl shows the pause icon whatever the status
     * is; initPlayerCtrl clears it after that first use.
     */
    private boolean firstFlag = true;
    private Activity mActivity = this;

    /**
     * Stores the queue and its starting item for the next screen to open. If either one is still
     * null when onResume runs, the loading dialog is shown until the service reports a status that
     * dismisses it.
     */
    public static void setAudioList(ArrayList<FileItem> audioList, FileItem currentAudioFile) {
        AudioPlayer.audioList = audioList;
        AudioPlayer.currentAudioFile = currentAudioFile;
    }

    /**
     * Rebuilds the options menu so the media route button matches the new connection state. It
     * uses the framework call on Honeycomb and later, and the support library call otherwise.
     */
    private void updateActionbarIcon() {
        if (HelperUtil.isHoneycombOrLater()) {
            mActivity.invalidateOptionsMenu();
        } else {
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_layout_audioplayer);
        // The service may not exist yet, so this can be null. In that case the binding started in
        // onResume provides it through mServiceConnection.
        mAudioPlayerService = CommonResource.getAudioService();
        firstFlag = true;
        this.audioPlayerPageOn = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification();
        // Removes the notification the service posts when onPause runs, and records -1 as the
        // current notification id.
        notificationManager.cancel(CommonResource.getCurrentAudioPlayerNotification());
        CommonResource.setCurrentAudioPlayerNotification(-1);
        mCastManager = QfileApplication.getCastManager(this);
        if (getIntent() != null) {
            // The session can still be null here. setRemoteAudioCover then falls back to the
            // session the service holds.
            mSession = getIntent().getParcelableExtra("session");
        }

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle("");
        }

        PhotoPlayer.resizePlayerControllerContainer(this, PhotoPlayer.getScreenOrientation(this));
        mDeviceNameTextView = (TextView) findViewById(R.id.textView_remoteDeviceName);

        if (mAudioPlayerService != null) {
            mAudioPlayerService.setContext(this);
            mAudioPlayerService.setSession(mSession);
        }

        // Chromecast
        mChromecastConnected = CommonResource.canEnableChromecastFunction(mSession)
                && mCastManager.isApplicationConnected();

        // When casting and not yet playing, the remote start takes time, so the loading dialog
        // stays up until status 1, 3 or 5 dismisses it.
        if (mChromecastConnected && (mAudioPlayerService == null || !mAudioPlayerService.isPlaying())) {
            progressDialogShow();
        }

        showChromecastDeviceName(mChromecastConnected);

        // initPlayerCtrl has to run before setHeader and setAudioCover, because both write to the
        // static views it assigns.
        initPlayerCtrl();
        initVolumeBar();
        initChromecastVolumeCtrl();

        setHeader();
        setAudioCover();

    }

    /**
     * Uses the connected device's name, or the literal "Chromecast" when that name is empty, and
     * formats it into remote_device_name. The text is refreshed even when the label is being
     * hidden.
     */
    private void showChromecastDeviceName(boolean show) {
        String deviceName;

        if (mCastManager.getConnectDeviceName().length() > 0) {
            deviceName = mCastManager.getConnectDeviceName();
        } else {
            deviceName = "Chromecast";
        }

        mRemotedeviceName = getResources().getString(R.string.remote_device_name, deviceName);
        mDeviceNameTextView.setText(mRemotedeviceName);
        if (show) {
            mDeviceNameTextView.setVisibility(View.VISIBLE);
            mDeviceNameTextView.bringToFront();
        } else {
            mDeviceNameTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Remote files get their cover from the server. Local files, and the case where no current
     * file is set, get the default music icon.
     */
    private void setAudioCover() {
        if (currentAudioFile != null && !currentAudioFile.isLocalFile()) {
            setRemoteAudioCover();
        } else {
            setLocalAudioCover();
        }
    }

    /**
     * If no session can be found, either here or from the service, the method returns and leaves
     * whatever cover is already shown.
     */
    private void setRemoteAudioCover() {
        if (mSession == null) {
            if (mAudioPlayerService != null) {
                mSession = mAudioPlayerService.getSession();
                if (mSession == null)
                    return;
            } else {
                return;
            }
        }

        // Only one cover download stays relevant at a time. The previous thread is interrupted so
        // that its result is dropped when it finishes.
        if (mUpdateRemoteAudioCoverThread != null) {
            mUpdateRemoteAudioCoverThread.interrupt();
        }

        mUpdateRemoteAudioCoverThread = new Thread(new Runnable() {
            @Override
            public void run() {

                String fileUrl = MultiSelectAdapter.generateUrl(mSession,
                        currentAudioFile);
                final Bitmap bitmap = CommonResource.getBitmapFromServer(fileUrl);
                // Thread.interrupted also clears the flag. It is checked after the blocking
                // download so that a cover for a file no longer current is never posted.
                if (Thread.interrupted()) {
                    return;
                }

                // Views may only be touched on the main thread, so the bitmap is handed to the
                // handler. A null bitmap falls back to the default icon.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DebugLog.log("bitmap: " + String.valueOf(bitmap));
                        if (bitmap != null) {
                            albumImageView.setImageBitmap(bitmap);
                        } else {
                            Drawable image = getResources().getDrawable(
                                    R.drawable.ic_player_music_default);
                            albumImageView.setImageDrawable(image);
                        }
                    }
                });
            }
        });
        mUpdateRemoteAudioCoverThread.start();
    }

    private void setLocalAudioCover() {
        Drawable image = getResources().getDrawable(
                R.drawable.ic_player_music_default);
        albumImageView.setImageDrawable(image);
    }

    /**
     * The loading dialog is shown when the screen was opened with a CLASS extra or without queue
     * data. Binding runs on a worker thread, and its completion is signalled by a message so that
     * listener registration happens on the main thread.
     */
    @Override
    protected void onResume() {
        super.onResume();
        audioPlayerPageOn = true;
        String intentFrom = "";

        try {
            // If the intent has no extras, the exception is swallowed and intentFrom stays empty,
            // so the CLASS extra then plays no part.
            intentFrom = this.getIntent().getExtras().getString("CLASS");
        } catch (Exception e) {
        }

        DebugLog.log("intentFrom: " + intentFrom);
        if ((intentFrom != null && !intentFrom.isEmpty()) || currentAudioFile == null
                || audioList == null) {
            progressDialogShow();
        }

        Thread startAudioPlayerServiceThread = new Thread() {
            @Override
            public void run() {
                // mToken is assigned on this worker thread, and onDestroy later passes it to
                // unbindFromAudioPlayerService.
                mToken = CommonResource.bindToAudioPlayerService(AudioPlayer.this,
                        mServiceConnection);
                uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_UPDATEHANDLER);
            }
        };
        startAudioPlayerServiceThread.start();

        // If restoring the controls throws, the activity starts a fresh copy of itself as a new
        // task and finishes this one.
        try {
            if (mAudioPlayerService != null) {
                setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
            }
            // The static views are rebuilt only when they are null, for example in a new process
            // where onCreate's assignments did not survive.
            if (mSeekTimeBar == null) {
                initPlayerCtrl();
            }
            if (imageButtonVolume == null) {
                initVolumeBar();
            }
            seekTimeProgressUpdate();
        } catch (Exception e) {
            Intent intent = new Intent();
            intent.setClass(this, AudioPlayer.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.multi_room_menu, menu);
        // The media route button is added only when the session allows casting, which matches the
        // check in onCreate.
        if (CommonResource.canEnableChromecastFunction(mSession)) {
            mCastManager.addMediaRouterButton(menu, R.id.action_media_route);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When a service exists but the session does not allow casting, the cast manager is told
        // that its UI is not visible.
        if (mAudioPlayerService != null
                && !CommonResource.canEnableChromecastFunction(mSession))
            mCastManager.onUiVisibilityChanged(false);
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation changes are handled here without recreating the activity, so only the
        // controller container is resized.
        PhotoPlayer.resizePlayerControllerContainer(this, newConfig.orientation);
    }
    public ProgressDialog getprogressDialog() {
        return this.loadingProgressDialog;
    }
    /**
     * Does nothing while a dialog is showing. Otherwise it replaces any stored dialog with a new
     * one whose Cancel button and back-cancel both stop playback. It is shown only while the page
     * is on and not finishing, but it is stored either way.
     */
    public void progressDialogShow() {
        if (!(this.loadingProgressDialog != null && this.loadingProgressDialog.isShowing())) {
            progressDialogDismiss();
            this.loadingProgressDialog = new ProgressDialog(this);
            this.loadingProgressDialog.setButton(this.getResources().getString(R.string.cancel),
                    cancelLoadingAudiolistener);
            this.loadingProgressDialog.setMessage(this.getResources().getString(R.string.loading));

            this.loadingProgressDialog.setCancelable(true);
            this.loadingProgressDialog.setCanceledOnTouchOutside(false);
            this.loadingProgressDialog.setOnCancelListener(this.dialogOnCancelListener);
            if (audioPlayerPageOn && !this.isFinishing()) {
                this.loadingProgressDialog.show();
            }
        }
    }
    public void progressDialogDismiss() {
        // While the activity is finishing, the dialog is neither dismissed nor cleared from the
        // field.
        if (this.loadingProgressDialog != null && !this.isFinishing()) {
            this.loadingProgressDialog.dismiss();
            this.loadingProgressDialog = null;
        }
    }

    /**
     * Started with startService so that playback outlives the binding. The intent is stored in
     * CommonResource.
     */
    private void setAudioPlayerService() {
        Intent audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        this.startService(audioPlayerServiceIntent);
        CommonResource.setCurrentAudioPlayerServiceIntent(audioPlayerServiceIntent);
    }

    /**
     * Used when the service is already playing. The screen adopts the service's queue and current
     * file so that the header reflects what is actually playing, and then the service is started
     * again.
     */
    private void regetAudioPlayerService() {
        if (mAudioPlayerService != null) {
            AudioPlayer.currentAudioFile = AudioPlayerService.getCurrentAudioFile();
            AudioPlayer.audioList = mAudioPlayerService.getQueue();
        }
        Intent audioPlayerServiceIntent = new Intent(this, AudioPlayerService.class);
        this.startService(audioPlayerServiceIntent);
        CommonResource.setCurrentAudioPlayerServiceIntent(audioPlayerServiceIntent);
    }

    private void initVolumeBar() {
        // mAudioManager is used by both volume paths. The separate audioManager field is not
        // assigned anywhere in this class.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        imageButtonVolume = (ImageButton) findViewById(R.id.imageButton_Volume);
        imageButtonVolume.setOnClickListener(new VolumeBtnOnClickListener());
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public AudioSimpleAdapter getAudioSimpleAdapter() {
        return audioSimpleAdapter;
    }

    /**
     * Marking the page off stops progressDialogShow and seekTimeProgressUpdate from acting. The
     * service then posts its notification, which the next onCreate cancels.
     */
    @Override
    protected void onPause() {
        super.onPause();
        audioPlayerPageOn = false;
        if (mAudioPlayerService != null) {
            mAudioPlayerService.showNotification();
        }
    }

    public boolean isAudioPlayerPageOn() {
        return audioPlayerPageOn;
    }

    public void setAudioPlayerPageOn(boolean audioPlayerPageOn) {
        this.audioPlayerPageOn = audioPlayerPageOn;
    }

    /**
     * Detaches the listeners and the context so the service keeps no reference to this screen. The
     * playlist is cleared only when nothing is playing, so active playback continues in the
     * background.
     */
    @Override
    protected void onDestroy() {
        this.audioPlayerPageOn = false;
        if (mAudioPlayerService != null) {
            mAudioPlayerService.setOnPlayerStatusChangeListener(false, mAudioPlayerStatusListener);
            mAudioPlayerService.setOnAudioErrorListener(false, mAudioErrorListener);
            mAudioPlayerService.setContext(null);

            if (!mAudioPlayerService.isPlaying()) {
                mAudioPlayerService.clearPlaylist();
            }
        }

        CommonResource.unbindFromAudioPlayerService(mToken);

        // All three handlers are emptied so that no queued status or UI message runs against a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        uiInfoUpdataHandler.removeCallbacksAndMessages(null);
        playbackStatusHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static void setCurrentPlayerStatus(SystemConfig.PlayerStatus currentPlayerStatus) {
        AudioPlayer.currentPlayerStatus = currentPlayerStatus;
    }

    public static SystemConfig.PlayerStatus getCurrentPlayerStatus() {
        return currentPlayerStatus;
    }

    /**
     * Looks up the controls and stores them in the static fields. The stop button is hidden but
     * shares the play listener.
     */
    private void initPlayerCtrl() {
        mSeekTimeBar = (SeekBar) findViewById(R.id.seekBar_SeekTime);
        mSeekTimeBar.setOnSeekBarChangeListener(new SeekTimeBarChangeListener());
        currentPosttionTextView = (TextView) findViewById(R.id.textView_CurrentPosition);
        albumImageView = (ImageView) findViewById(R.id.imageView_AudioCover);
        audioDurationTextView = (TextView) findViewById(R.id.textView_Duration);
        titleTextView = (TextView) findViewById(R.id.textView_TitleName);
        playButton = (ImageButton) findViewById(R.id.imageButton_Play);
        stopButton = (ImageButton) findViewById(R.id.imageButton_Stop);
        stopButton.setVisibility(View.GONE);

        pauseBackground = getResources().getDrawable(R.drawable.hd_btn_player_pause);
        playBackground = getResources().getDrawable(R.drawable.hd_btn_player_play);

        previousButton = (ImageButton) findViewById(R.id.imageButton_Previous);
        previousButton.setOnClickListener(new PreviousOnClickListener());
        nextButton = (ImageButton) findViewById(R.id.imageButton_Next);
        nextButton.setOnClickListener(new NextOnClickListner());

        // Example: on first launch with status STOP, firstFlag is true, so the pause icon is shown
        // and the flag is cleared. A later re-initialisation with STOP shows the play icon.
        if (!getCurrentPlayerStatus().equals(SystemConfig.PlayerStatus.PLAYING) && !firstFlag) {
            playButton.setImageDrawable(playBackground);
        } else {
            playButton.setImageDrawable(pauseBackground);
            firstFlag = false;
        }

        playButton.setOnClickListener(new PlayCtrlOnClickListener());
        stopButton.setOnClickListener(new PlayCtrlOnClickListener());
    }

    /**
     * Resets the progress display, refreshes the current file from the service, sets the title and
     * puts a one-based "position / count" into the action bar.
     */
    private void setHeader() {
        if (mSeekTimeBar != null)
            mSeekTimeBar.setProgress(0);
        if (currentPosttionTextView != null)
            currentPosttionTextView.setText("00:00");
        if (mAudioPlayerService != null)
            AudioPlayer.currentAudioFile = AudioPlayerService.getCurrentAudioFile();
        if (AudioPlayer.currentAudioFile != null) {
            // The title is used only when it is non-null and not empty. Otherwise the file name is
            // shown.
            titleTextView.setText(AudioPlayer.currentAudioFile.getTitle() != null
                    && (currentAudioFile.getTitle() == null || !currentAudioFile.getTitle().equals(""))
                    ? AudioPlayer.currentAudioFile.getTitle() : AudioPlayer.currentAudioFile.getName());
        }
        if (mActionBar != null) {
            if (AudioPlayer.audioList != null && AudioPlayer.audioList.size() > 0
                    && AudioPlayer.currentAudioFile != null) {
                int count = AudioPlayer.audioList.size();
                int position = -1;
                for (int i = 0; i < count; i++) {
                    // The file is matched by reference rather than equals, so it must be the same
                    // FileItem object that is stored in the list. Example: the third of ten items
                    // gives "3 / 10".
                    if (AudioPlayer.audioList.get(i) == AudioPlayer.currentAudioFile) {
                        position = i;
                        break;
                    }
                }
                // The title is left unchanged when the current file is not in the list
                if (position >= 0) {
                    String title = String.valueOf(position + 1) + " / " + String.valueOf(count);
                    mActionBar.setTitle(title);
                }
            } else
                mActionBar.setTitle("");
        }
    }

    private void resetProgress() {
        if (currentPosttionTextView != null)
            currentPosttionTextView.setText("00:00");
        if (mSeekTimeBar != null)
            mSeekTimeBar.setProgress(0);
    }

    /**
     * Called at the end of setPlayerCtrlBtnStatus. Whenever a service is present, it re-enables
     * previous and next after any case that disabled them.
     */
    private void checkPlayerButtonStatus() {
        if (mAudioPlayerService != null) {
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
        }
    }

    /**
     * Converts milliseconds to a mm:ss string. Example: 125000 is 125 s, which is 2 min 5 s and
     * gives "02:05". Minutes do not wrap into hours, so 3600000 gives "60:00". The value -1 means
     * unknown, which zeroes the bar and shows "--:--".
     */
    private void setCurrentPosition(int currentPosition) {
        int currentSeconds = (currentPosition / 1000) % 60;
        int currentMinutes = (currentPosition / 1000 / 60);

        if (currentPosition > -1) {
            mSeekTimeBar.setProgress(currentPosition);
        } else {
            mSeekTimeBar.setProgress(0);
        }
        if (currentPosition == -1) {
            currentPosttionTextView.setText("--:--");
        } else {
            currentPosttionTextView.setText((currentMinutes > 9 ? currentMinutes
                    : "0" + currentMinutes)
                    + ":" + (currentSeconds > 9 ? currentSeconds : "0" + currentSeconds));
        }
    }

    /**
     * Sets the bar's maximum in milliseconds so that setCurrentPosition's progress uses the same
     * unit. The value -1 sets the maximum to 100 and shows "--:--".
     */
    private void setAudioDuration(int audioDuration) {
        int audioDurationSeconds = (audioDuration / 1000) % 60;
        int audioDurationMinutes = (audioDuration / 1000 / 60);
        if (audioDuration > -1) {
            mSeekTimeBar.setMax(audioDuration);
        } else {
            mSeekTimeBar.setMax(100);
        }
        if (audioDuration == -1) {
            audioDurationTextView.setText("--:--");
        } else {
            audioDurationTextView.setText((audioDurationMinutes > 9 ? audioDurationMinutes
                    : "0" + audioDurationMinutes)
                    + ":"
                    + (audioDurationSeconds > 9 ? audioDurationSeconds : "0" + audioDurationSeconds)
                    );
        }
    }

    /**
     * Performs a single refresh, not a repeating loop. The seek display is refreshed only while
     * the service status is 1 or 2.
     */
    private void seekTimeProgressUpdate() {
        if (audioPlayerPageOn && mAudioPlayerService != null) {
            if (mAudioPlayerService.getCurrentPlayerStatus() == 1
                    || mAudioPlayerService.getCurrentPlayerStatus() == 2) {
                uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
            }
            if (mAudioPlayerService.isNowPlayinglistReady()) {
                playbackStatusHandler.sendEmptyMessage(11);
            }
        }
    }

    /**
     * Receives statuses forwarded from the service listener, plus codes 11 to 13 that are posted
     * inside this class. The status value is used directly as the message what.
     */
    private Handler playbackStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                case 1:
                    DebugLog.log("ChromecastController - PLAYER_STATUS_PLAYING!!!!  ");
                    // Status 1 means playback has started, so the loading dialog is closed and the
                    // play button shows pause.
                    progressDialogDismiss();
                    setPlayerCtrlBtnStatus(1);
                    break;
                case 2:
                    setPlayerCtrlBtnStatus(2);
                    break;
                case 3:
                    // Status 3 closes the dialog, disables seeking and navigation through
                    // setPlayerCtrlBtnStatus, and zeroes the progress.
                    progressDialogDismiss();
                    setPlayerCtrlBtnStatus(3);
                    resetProgress();
                    break;
                case 4:
                case 10:
                    // Statuses 4 and 10 both show the loading dialog and disable play and seek.
                    progressDialogShow();
                    setPlayerCtrlBtnStatus(4);
                    break;
                case 5:
                    progressDialogDismiss();
                    // Status 5 reloads the current file from the service before setHeader so that
                    // the title and the "n / count" refer to the new item, and then refreshes
                    // duration and position.
                    AudioPlayer.currentAudioFile = AudioPlayerService.getCurrentAudioFile();
                    setHeader();
                    setPlayerCtrlBtnStatus(5);
                    uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
                    break;
                case 9:
                    setPlayerCtrlBtnStatus(9);
                    break;
                case 11:
                    if (mAudioPlayerService.getQueue() != null) {
                        if (mAudioPlayerService.getQueue() != null)
                            mAudioPlayerService.getQueue().size();
                    }
                    break;
                case 12:
                    setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
                    break;
                case 13:
                    uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_SEEKTIMEPROGRESS);
                    break;
                default:
                    // Any unlisted status, 0 included, resets the controls and the progress.
                    setPlayerCtrlBtnStatus(0);
                    resetProgress();
                    break;
                }
            }
        }
    };

    /**
     * Handles UI refreshes. Its UPDATEHANDLER message is the continuation of the binding started
     * in onResume.
     */
    private Handler uiInfoUpdataHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                case UIINFOUPDATE_SEEKTIMEPROGRESS:
                    if (mAudioPlayerService != null) {
                        int audioDuration = mAudioPlayerService.getDuration();
                        int currentPosition = mAudioPlayerService.getCurrentPosition();
                        // A zero duration with a non-negative position is treated as an unknown
                        // length. Both labels show "--:--" and seeking is disabled.
                        if (audioDuration == 0 && currentPosition >= 0) {
                            setAudioDuration(-1);
                            setCurrentPosition(-1);
                            mSeekTimeBar.setEnabled(false);

                        } else {
                            // Clamps the position so that progress never exceeds the maximum.
                            // Example: a duration of 180000 and a position of 180400 give 180000.
                            if (currentPosition > audioDuration) {
                                currentPosition = audioDuration;
                            }
                            setAudioDuration(audioDuration);
                            setCurrentPosition(currentPosition);
                            mSeekTimeBar.setEnabled(true);
                        }
                    }
                    break;
                case UIINFOUPDATE_PLAYSTATUS_BUTTON:
                    setPlayerCtrlBtnStatus(mAudioPlayerService.getCurrentPlayerStatus());
                    break;
                case UIINFOUPDATE_UPDATEHANDLER:
                    // Runs after bindToAudioPlayerService has returned. mAudioPlayerService may
                    // still be null here, and in that case nothing is registered.
                    if (mAudioPlayerService != null) {
                        mAudioPlayerService.setOnPlayerStatusChangeListener(true,
                                mAudioPlayerStatusListener);
                        mAudioPlayerService.setOnAudioErrorListener(true, mAudioErrorListener);
                        mAudioPlayerService.setHandlerCallback(handlerCallback);

                        int status = mAudioPlayerService.getCurrentPlayerStatus();
                        DebugLog.log("audio player status: " + status);
                        // Status 10 shows the loading dialog here as well, covering a service that
                        // was already loading before this screen bound to it.
                        if (mAudioPlayerService.getCurrentPlayerStatus() == 10) {
                            progressDialogShow();
                        }

                        // If the service is already playing, the screen adopts its queue.
                        // Otherwise the service is started so that it can begin the queue handed
                        // over through setAudioList.
                        if (mAudioPlayerService != null && mAudioPlayerService.isPlaying()) {
                            regetAudioPlayerService();
                            setHeader();
                        } else {
                            setAudioPlayerService();
                        }

                        // 4 sends the output to Chromecast, 0 plays locally
                        int outputMode = (mChromecastConnected) ? 4 : 0;
                        CommonResource.getAudioService().switchOutputMode(outputMode, null);

                        // The session and context are set again after switching the output, so the
                        // service holds this screen's values.
                        mAudioPlayerService.setSession(mSession);
                        mAudioPlayerService.setContext(AudioPlayer.this);
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * The callbacks are forwarded as handler messages so that view updates happen on the main
     * thread.
     */
    private AudioPlayerStatusListener mAudioPlayerStatusListener = new AudioPlayerStatusListener() {
        @Override
        public void onPlayerStatusChanged(int mediaPlayerStatus) {
            playbackStatusHandler.sendEmptyMessage(mediaPlayerStatus);
        }

        @Override
        public void notifyChange(int what) {
            // Only notification code 65536 is acted on. It queues message 11 when the now-playing
            // list is ready and always refreshes the play button.
            if (what == 65536) {
                if (mAudioPlayerService.isNowPlayinglistReady()) {
                    playbackStatusHandler.sendEmptyMessage(11);
                }
                uiInfoUpdataHandler.sendEmptyMessage(UIINFOUPDATE_PLAYSTATUS_BUTTON);
            }
        }
    };

    /**
     * Error code -1 shows the no-network toast. Every error is reported back to the service as
     * handled by returning true.
     */
    private AudioErrorListener mAudioErrorListener = new AudioErrorListener() {
        @Override
        public boolean onAudioError(int what, int extra) {
            switch (what) {
            case -1:
                Toast.makeText(AudioPlayer.this, R.string.noNetwork, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
            }
            return true;
        }
    };

    /**
     * Cancelling the loading dialog with back also stops playback, so the user does not leave
     * something loading in the background.
     */
    private DialogInterface.OnCancelListener dialogOnCancelListener = new DialogInterface.OnCancelListener() {

        public void onCancel(DialogInterface dialog) {
            if (mAudioPlayerService != null)
                mAudioPlayerService.stop();
            DebugLog.log("dialogOnCancelListener");
            if (dialog != null)
                dialog.dismiss();
        }
    };

    /**
     * The dialog's Cancel button stops playback in the same way as dialogOnCancelListener.
     */
    private DialogInterface.OnClickListener cancelLoadingAudiolistener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mAudioPlayerService != null)
                mAudioPlayerService.stop();
            if (dialog != null)
                dialog.dismiss();
        }
    };

    /**
     * Back finishes the screen directly without calling super, and other keys fall through to the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Maps a service status to the enabled state and icon of the controls. Statuses not listed
     * change nothing except through checkPlayerButtonStatus. Status 4 also refreshes the header,
     * because a new item is loading.
     */
    private void setPlayerCtrlBtnStatus(int playerStatus) {

        switch (playerStatus) {
        case 1:
        case 5:
            playButton.setEnabled(true);
            mSeekTimeBar.setEnabled(true);
            playButton.setImageDrawable(AudioPlayer.pauseBackground);
            break;
        case 4:
            playButton.setEnabled(false);
            mSeekTimeBar.setEnabled(false);
            playButton.setImageDrawable(playBackground);
            break;
        case 0:
        case 3:
            playButton.setEnabled(true);
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
            mSeekTimeBar.setEnabled(false);
            playButton.setImageDrawable(playBackground);
            break;
        case 2:
            playButton.setImageDrawable(playBackground);
            break;
        case 9:
            playButton.setEnabled(false);
            mSeekTimeBar.setEnabled(false);
            break;
        default:
            break;
        }
        checkPlayerButtonStatus();
        if (playerStatus == 4) {
            setHeader();
        }
    }
    /**
     * Shows the loading dialog before switching items. A later status 1, 3 or 5 from the service
     * closes it.
     */
    class PreviousOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mAudioPlayerService != null) {
                progressDialogShow();
                mAudioPlayerService.playPrevious();
                resetProgress();
            }
        }
    }

    /**
     * When casting, a new dialog is built on each click and replaces the one from
     * initChromecastVolumeCtrl. The listener is attached after setProgress, so setting the initial
     * value does not push a volume change.
     */
    class VolumeBtnOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mChromecastConnected) {
                mVolumeDialog = null;
                mVolumeCtrl = getLayoutInflater().inflate(R.layout.volume_ctrl, null);
                mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);
                mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);

                AlertDialog.Builder builder = new AlertDialog.Builder(AudioPlayer.this);
                builder.setView(mVolumeCtrl);

                mVolumeDialog = builder.create();
                mVolumeDialog.setCanceledOnTouchOutside(true);
                mVolumeDialog.setOwnerActivity(AudioPlayer.this);
                mVolumeDialog.show();
                mVolumnSeekbar.setProgress(mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC));
                mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);
            } else {
                // ADJUST_SAME with FLAG_SHOW_UI opens the system volume panel without changing the
                // level.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
            }
        }
    }

    /**
     * The seek happens only when the thumb is released, so dragging does not send repeated seeks.
     * Progress is in milliseconds because the bar's maximum is the duration.
     */
    class SeekTimeBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            mAudioPlayerService.seek(seekBar.getProgress());
        }
    }

    /**
     * Status 1 pauses playback. Any other status plays when the queue has items and pauses
     * otherwise. The icon is changed at once, before the service confirms, and later status
     * messages may overwrite it.
     */
    class PlayCtrlOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mAudioPlayerService != null) {
                if (mAudioPlayerService.getCurrentPlayerStatus() == 1) {
                    ((ImageButton) v).setImageDrawable(playBackground);
                    mAudioPlayerService.pause();
                } else {
                    if (mAudioPlayerService.getQueue().size() > 0) {
                        ((ImageButton) v).setImageDrawable(AudioPlayer.pauseBackground);
                        mAudioPlayerService.play();
                    } else {
                        ((ImageButton) v).setImageDrawable(playBackground);
                        mAudioPlayerService.pause();
                    }
                }
            }
        }
    }

    /**
     * Mirrors PreviousOnClickListener. The loading dialog stays until a status from the service
     * closes it.
     */
    class NextOnClickListner implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mAudioPlayerService != null) {
                progressDialogShow();
                mAudioPlayerService.playNext();
                resetProgress();
            }
        }
    }
    /**
     * Returned by bindToAudioPlayerService on the worker thread started in onResume, and passed
     * back to unbindFromAudioPlayerService in onDestroy.
     */
    private CommonResource.AudioServiceToken mToken = null;

    /**
     * Output-switch messages from the service. Code 3 falls back to local playback and hides the
     * device label. Code 2 marks casting as connected. Code 1 shows loading and switches to the
     * cast device.
     */
    private Handler handlerCallback = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                switch (msg.what) {
                case 3:
                    mChromecastConnected = false;
                    CommonResource.localStreamingPlaybackAndChromecastSwitch(false);
                    updateActionbarIcon();
                    showChromecastDeviceName(mChromecastConnected);
                    break;

                case 2:
                    mChromecastConnected = true;
                    updateActionbarIcon();
                    break;
                case 1:
                    progressDialogShow();
                    CommonResource.localStreamingPlaybackAndChromecastSwitch(true);
                    showChromecastDeviceName(mChromecastConnected);
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * The bound service replaces the reference taken from CommonResource in onCreate. It is set to
     * null on disconnect so that the null checks elsewhere skip service calls.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioPlayerService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioPlayerService = ((AudioPlayerService.ServiceBinder) service).getService();
        }
    };
    /**
     * Holds the latest cover download so that setRemoteAudioCover can interrupt it.
     */
    private Thread mUpdateRemoteAudioCoverThread = null;

    private SeekBar mVolumnSeekbar;
    private ImageView mVolumeImg;
    private AudioManager mAudioManager = null;

    // Volume control dialog used while casting to Chromecast.
    private void initChromecastVolumeCtrl() {
        // Built once in onCreate. VolumeBtnOnClickListener later replaces these fields with a new
        // dialog on each click while casting.
        mVolumeCtrl = getLayoutInflater().inflate(R.layout.hd_volume_ctrl, null);
        mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);
        mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);
        mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);

        mVolumeDialog = new AlertDialog.Builder(this)
                .setView(mVolumeCtrl)
                .create();
        mVolumeDialog.setCanceledOnTouchOutside(true);
        mVolumeDialog.setOwnerActivity(this);
    }

    /**
     * Acts only while casting. The same progress value is sent to the service as the cast volume
     * and set as the local music stream index, and the icon switches to mute at 0.
     */
    private final SeekBar.OnSeekBarChangeListener mVolumnSeekListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        public void onStopTrackingTouch(SeekBar seekBar) {
        }

        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromuser) {
            if (mChromecastConnected) {
                int volume = progress;
                if (mAudioPlayerService != null)
                    mAudioPlayerService.setVolume(volume);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                mVolumeImg.setImageResource((progress > 0) ?
                        R.drawable.ic_audio_vol_am : R.drawable.ic_audio_vol_mute_am);
            }
        }
    };
    /**
     * Writes the progress straight to the music stream as a volume index with no flags, so no
     * system volume panel appears.
     */
    private SeekBar.OnSeekBarChangeListener volumeChangedEvent = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }

    };

    /**
     * Logs each change and then applies the progress as the music stream volume index, without
     * showing the system panel.
     */
    class VoulmeBarOnChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            DebugLog.log("VolumeBarChange: " + progress);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }

    }
    /**
     * Toggles progressLayout between visible and gone on each click.
     */
    private View.OnClickListener albumClickEvent = new View.OnClickListener() {

        public void onClick(View v) {
            DebugLog.log("album visiblity: " + progressLayout.getVisibility());
            if (progressLayout.getVisibility() == View.VISIBLE) {
                progressLayout.setVisibility(View.GONE);
            } else {
                progressLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Routes through onKeyDown with a null event, which the back branch does not read, and
     * finishes directly if a NullPointerException is thrown.
     */
    private View.OnClickListener backEvent = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }

        }
    };

}
