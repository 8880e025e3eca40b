/*
 * Hosts a LibVLC-backed video player inside a support Fragment. It inflates portrait and landscape
 * overlay controls, binds them to listeners, and routes playback either through LibVLC or, when a
 * MultiZoneParam is present in the arguments, through the host's IPlayerCallback. Arguments
 * written by newInstance, playLocation or changeLocation are read back by load(). onResume and the
 * location-changing methods call load(), which picks the media list index to play. LibVLC events
 * arrive on VideoPlayerEventHandler, while mHandler drives overlay fade-out, the once-a-second
 * progress refresh, surface resizing and info fade-out. Resume time and chosen subtitle files are
 * kept in a private SharedPreferences file between onPause and the next load().
 */
package com.zendavel.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.debugtools.DebugLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Media;
import org.videolan.vlc.MediaDatabase;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

/**
 * Implements IVideoPlayer so LibVLC can report video geometry through setSurfaceSize. It
 * implements View.OnTouchListener for swipe gestures on the container and IPlayerFunc for the
 * host-facing commands such as playLocation, changeLocation and the multi-zone switches.
 */
public class QnapPlayListPlayerFragment extends Fragment implements IVideoPlayer, View.OnTouchListener, IPlayerFunc
{
    public final static String TAG            = "QNAP";
    /**
     * Playback states kept in multiZoneStatus while playback is delegated to playerCb. Only
     * MultiZonePlay makes the play/pause buttons show the pause icon; the other three show play.
     */
    private static final int   MultiZoneStop      = 0;
    private static final int   MultiZonePlay      = 1;
    private static final int   MultiZonePause     = 2;
    private static final int   MultiZonePlayEnd   = 3;

    private LibVLC             mLibVLC;
    /**
     * Zoom modes interpreted by changeSurfaceSize and cycled by mSizeListener, which increments
     * mCurrentSize and wraps after SURFACE_ORIGINAL. The values must therefore stay contiguous
     * from 0 to 6.
     */
    private static final int   SURFACE_BEST_FIT       = 0;
    private static final int   SURFACE_FIT_HORIZONTAL = 1;
    private static final int   SURFACE_FIT_VERTICAL   = 2;
    private static final int   SURFACE_FILL           = 3;
    private static final int   SURFACE_16_9           = 4;
    private static final int   SURFACE_4_3            = 5;
    private static final int   SURFACE_ORIGINAL       = 6;
    /**
     * Message code for mHandler, not a zoom mode. It shares mHandler's what-space with FADE_OUT,
     * SHOW_PROGRESS and FADE_OUT_INFO (1, 2 and 4), so it must differ from those; its equality
     * with SURFACE_FILL does no harm because the two are never compared.
     */
    private static final int   SURFACE_SIZE           = 3;
    /**
     * Name of the private SharedPreferences file holding VIDEO_RESUME_TIME and
     * VIDEO_SUBTITLE_FILES. It is written in onCreateView, onPause, setResumeTime, playLocation,
     * changeLocation and enableMultiZoneMode, and read in load and getPlayTime.
     */
    public static final String NAME                   = "VlcSharedPreferences";
    private SurfaceView        mSurface;
    private SurfaceHolder      mSurfaceHolder;
    private FrameLayout        mSurfaceFrame;
    /**
     * URI form of the current item, produced by load through LibVLC.PathToURI. It is also the key
     * for every MediaDatabase lookup and update in this class.
     */
    private String             mLocation;
    /**
     * Active zoom mode, one of the SURFACE_* values; starts at best fit.
     */
    private int                mCurrentSize           = 0;
    private AudioManager       mAudioManager;
    /**
     * Maximum STREAM_MUSIC volume. It is the range of the volume seekbars outside multi-zone mode
     * and the factor that turns vertical swipe distance into volume steps.
     */
    private int                mAudioMax;


    /**
     * States the host passes to setPlayerState; only IDLE, PLAYING and PAUSED change anything
     * there. streamingPlayStatus also takes PLAYING, PAUSED and STOP from play, pause and stop.
     */
    public final static int   PLAYER_STATE_NONE        = 0;
    public final static int   PLAYER_STATE_IDLE        = 1;
    public final static int   PLAYER_STATE_PLAYING     = 2;
    public final static int   PLAYER_STATE_PAUSED      = 3;
    public final static int   PLAYER_STATE_BUFFERING   = 4;
    public final static int   PLAYER_STATE_STOP        = 5;


    /**
     * Width of the advanced-settings PopupWindow in dp; onViewCreated converts it to pixels.
     */
    private static final int mPopWindowWidth = 150;

    /** Overlay */
    private static final int OVERLAY_TIMEOUT   = 4000;
    /**
     * One hour in ms, used as the fade-out delay while a seekbar is dragged. The overlay then
     * stays up until onStopTrackingTouch re-arms the normal 4000 ms OVERLAY_TIMEOUT.
     */
    private static final int OVERLAY_INFINITE  = 3600000;
    /**
     * Message codes handled by VideoPlayerHandler on mHandler.
     */
    private static final int FADE_OUT          = 1;
    private static final int SHOW_PROGRESS     = 2;
    private static final int FADE_OUT_INFO     = 4;
    /**
     * Broadcast action that makes mReceiver finish the host activity.
     */
    public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";

    /**
     * Last system UI visibility flags seen. It starts at -1, which matches no real flag set, so
     * the first callback always counts as a change.
     */
    private int mUiVisibility = -1;
    /** Touch gestures */
    private int                mSurfaceYDisplayRange;
    /**
     * Stream volume captured at ACTION_DOWN. doVolumeTouch adds its delta to this fixed base, so
     * the volume follows the total finger travel rather than piling up per move event.
     */
    private float              mVol;
    /**
     * Raw screen coordinates of the touch-down point. Move deltas are measured against them, and
     * mTouchX also decides whether a vertical swipe is on the left (brightness) or right (volume)
     * half.
     */
    private float			   mTouchX;
    private float			   mTouchY;
    private boolean            mEnableBrightnessGesture;
    /**
     * True until initBrightnessTouch has copied the system brightness into the window once.
     */
    private boolean mIsFirstBrightnessGesture = true;
    /**
     * Orientation preference read in onCreateView. 4 enables rotation pinning in lockScreen and
     * unlockScreen; 100 is replaced by the computed current orientation.
     */
    private int                       mScreenOrientation;
    private static final int  TOUCH_NONE       = 0;
    private static final int  TOUCH_VOLUME     = 1;
    private static final int  TOUCH_BRIGHTNESS = 2;
    private static final int  TOUCH_SEEK       = 3;
    /**
     * Which gesture owns the current touch sequence. It is reset to TOUCH_NONE on ACTION_DOWN and
     * claimed by the first of volume, brightness or seek to act; after that, the other gesture
     * handlers return early until the next touch-down.
     */
    private int                mTouchAction;
    /**
     * Toggled by tapping a time or length label; setOverlayProgress then shows the length as a
     * minus sign followed by the remaining time.
     */
    private boolean  mDisplayRemainingTime = false;
    /**
     * Set by mLockListener. While it is true, onTouch only toggles the overlay and showOverlay
     * leaves the play buttons, action bar and status bar alone.
     */
    private boolean               mIsLocked              = false;
    /**
     * Cleared on every load and set by the first LibVLC position change, or right away in
     * multi-zone mode with a location. It gates seekbar drags, touch seeking and seek(int), and
     * onPause only saves a resume time when it is set.
     */
    private boolean mCanSeek;

    /**
     * True while a seekbar thumb is held, so the periodic SHOW_PROGRESS refresh stops instead of
     * overwriting the dragged position.
     */
    private boolean            mDragging;
    /**
     * Whether the overlay is currently shown. showOverlay makes the views visible only when this
     * is false, so the code that clears it (unlockScreen, setListMode) forces a full re-show.
     */
    private boolean            mShowing;

    /**
     * Preference key for a resume position in ms, where -1 means none. load consults it only for
     * items missing from MediaDatabase and resets it to -1 after reading, so each stored value
     * applies to one load.
     */
    public static final String VIDEO_RESUME_TIME = "VideoResumeTime";
    /**
     * Preference key for mSubtitleSelectedFiles, serialized with ObjectOutputStream and stored as
     * an ISO-8859-1 string. That charset maps each byte to exactly one char, so the byte stream
     * survives the String round trip in load.
     */
    public static final String VIDEO_SUBTITLE_FILES = "VideoSubtitleFiles";
    /** Tracks & Subtitles */
    private Map<Integer, String> mAudioTracksList;
    /**
     * Track id to name maps from LibVLC, filled by setESTrackLists. The track dialogs list the
     * names and map the chosen name back to its id.
     */
    private Map<Integer, String> mSubtitleTracksList;

    /**
     * Row chosen so far in the open audio or subtitle dialog; it is applied only when OK is
     * pressed.
     */
    private int                  mAudioTrackSeletedItem;
    private int                  mSubtitleSeletedItem;
    /**
     * PopupWindow built around popupView in onViewCreated; dismissed by hideOverlay and the
     * settings listeners.
     */
    private PopupWindow        	 mPopupWindow;

    /**
     * Quality labels from the arguments. mQualityIndex is the applied choice and
     * mQualitySelectedItem the pending choice in the quality dialog.
     */
    private String[] mQualityItem;
    private int      mQualityIndex;
    private int      mQualitySelectedItem;
    /**
     * Read from the enable_jump_buttons preference in onCreateView.
     */
    private boolean              mEnableJumpButtons;
    /**
     * Set when the end of an item that does not expand into a sub-list is reached. The next play()
     * then restarts from savedIndexPosition, or through playerCb when a seek offset and
     * resetPlayback are set.
     */
    private boolean              mEndReached;



    /**
     * Non-null means multi-zone mode; load derives isMultiZoneMode from it. Its itemTime,
     * itemLength and volume replace LibVLC's values in the overlay while that mode is active.
     */
    private MultiZoneParam     mMultiZoneParam;
    /**
     * Last video geometry reported through setSurfaceSize. It is replayed on layout changes,
     * system UI visibility changes and configuration changes so the surface is re-fitted to the
     * new screen.
     */
    private int                mSarDen;
    private int                mSarNum;
    private int                mVideoHeight;
    private int                mVideoWidth;
    private int                mVideoVisibleHeight;
    private int                mVideoVisibleWidth;
    /**
     * Tracks remembered from MediaDatabase in load and applied once by setESTracks when playback
     * starts. -1 (audio) and -2 (subtitles) mean nothing is pending; subtitles use -2 because -1
     * is accepted as a subtitle track id.
     */
    private int mLastAudioTrack = -1;
    private int mLastSpuTrack = -2;
    /**
     * Portrait overlay parts. The fields ending in Land mirror them for the landscape layout, and
     * most updates are applied to both.
     */
    private View mOverlayHeader;
    private View mOverlayOption;
    // ##############start layout fixtures div############################
    private View mOverlayProgress;
    private View expandFs;
    private TextView mTitle;
    private TextView mSysTime;
    private TextView mBattery;
    private TextView mTitleLand;
    private TextView mSysTimeLand;
    private TextView mBatteryLand;
    private TextView      mTime;
    private TextView      mInfo;
    private TextView      mInfoLand;
    private TextView      mTimeLand;
    private TextView      mLength;
    private TextView      mLengthLand;
    private ImageButton mLock;
    private ImageButton mSize;
    private ViewGroup   mPanelLayout;
    private ViewGroup   mPanelLayoutLand;
    private ViewGroup   mVolumnSeekBarOverlay;
    private ViewGroup   mVolumnSeekBarOverlayLand;
    private ImageButton mVolumnPlusBtn;
    private ImageButton mVolumnPlusBtnLand;
    /**
     * Shown over the surface in multi-zone mode, hidden otherwise, and sized together with the
     * surface by computeSurfaceSize.
     */
    private ImageView   mMultiZoneImage = null;
    private SeekBar     mSeekbar;
    private SeekBar     mSeekbarLand;
    /**
     * Lives in the volume dialog view, not in the fragment layout. initVolumeCtrl creates it, and
     * updateVolumeCtrl replaces it with a fresh instance every time it runs.
     */
    private SeekBar     mVolumnSeekbar;
    private SeekBar     mVolumnSeekbarLand;
    private ImageButton mMenu;
    private ImageButton mAudioTrack;
    private ImageButton mSubtitle;
    // ##############end layout fixtures div############################
    // ##############start layout play/stop/backward/forward div############################
    private ImageButton mPlayPause;
    private ImageButton mNext;
    private ImageButton mPrevious;
    private ImageButton mStop;
    private ImageButton mVolume;
    private ImageButton mMenuLand;
    private ImageButton        mPlayPauseLand;
    private ImageButton        mForwardLand;
    private ImageButton        mStopLand;
    private ImageButton        mBackwardLand;
    // ##############end layout play/stop/backward/forward div############################
    // ##############start layout popup div################
    private boolean enableSubtitle = true;
    private View mOverlayHeaderLand;
    private View mOverlayOptionLand;
    private View mOverlayProgressLand;
    // ##############start layout popup volume div################
    private View mVolumeCtrl;
    private ImageView mVolumeImg;
    /**
     * Receives the button and gesture actions. newInstance sets it and hands this fragment to it
     * with setPlayListContainer, and onDestroy clears its container.
     */
    private PlayerPanel panel;
    /**
     * Advanced-settings view used as the content of advDialog and mPopupWindow; popWidth and
     * popHeight hold its last measured size.
     */
    private View popupView;
    private int popWidth;
    private int popHeight;
    /**
     * Set by showPanel; it controls the panel layout visibility and is one of the conditions
     * checked in dimStatusBar.
     */
    private boolean isShowPanel;
    private boolean fullscreen=false;
    private boolean isMultiZoneMode = false;
    /**
     * Delegated playback state that drives the play/pause icon and setOverlayProgress in
     * multi-zone mode.
     */
    private int multiZoneStatus = MultiZoneStop;
    /**
     * LibVLC length at the last plain refresh. While seekOffsetPos is added to LibVLC's time, it
     * is reused as the displayed length.
     */
    private int totalLength = 0;
    // ##############end layout popup volume div################
    // ##############start layout popup setting div################
    private AlertDialog        advDialog;
    private AlertDialog        volumeDialog;
    private View        mPopQuality;
    private TextView mPopQualityText;
    private View        mPopSubtitle;
    private TextView mPopSubtitleText;
    private View        mPopAudioLang;
    private TextView mPopAudioLangText;

    /**
     * Shows pause while playing and play otherwise, on both layouts. In multi-zone mode the state
     * comes from multiZoneStatus, since load pauses LibVLC there.
     */
    private void updateOverlayPausePlay()
    {
        if(isMultiZoneMode)
        {
            mPlayPause.setBackgroundResource(multiZoneStatus == MultiZonePlay ?
                    R.drawable.btn_pause : R.drawable.btn_ic_play);
            mPlayPauseLand.setBackgroundResource(multiZoneStatus == MultiZonePlay ?
                    R.drawable.btn_pause_l : R.drawable.btn_ic_play_l);
            return;
        }
        // Update  overlay
        if(mLibVLC != null)
        {
            mPlayPause.setBackgroundResource(mLibVLC.isPlaying() ?
                    R.drawable.btn_pause : R.drawable.btn_ic_play);
            mPlayPauseLand.setBackgroundResource(mLibVLC.isPlaying() ?
                    R.drawable.btn_pause_l : R.drawable.btn_ic_play_l);
        }

    }

    /**
     * Colors the battery labels green at 50% or more, yellow from 30 to 49 and red below; for
     * example, level 42 shows a yellow "42%". The sleep broadcast finishes the host activity. The
     * receiver is registered in onCreateView and unregistered in onDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing level extra reads as 0 and therefore shows red.
                int batteryLevel = intent.getIntExtra("level", 0);
                if (batteryLevel >= 50) {
                    mBattery.setTextColor(Color.GREEN);
                    mBatteryLand.setTextColor(Color.GREEN);
                } else if (batteryLevel >= 30) {
                    mBattery.setTextColor(Color.YELLOW);
                    mBatteryLand.setTextColor(Color.YELLOW);
                }
                else {
                    mBattery.setTextColor(Color.RED);
                    mBatteryLand.setTextColor(Color.RED);
                }
                mBattery.setText(String.format("%d%%", batteryLevel));
                mBatteryLand.setText(String.format("%d%%", batteryLevel));
            }
            else if (action.equalsIgnoreCase(SLEEP_INTENT)) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        }
    };

    /**
     * Both are WeakHandler subclasses, so a queued message does not keep the fragment reachable.
     * eventHandler receives LibVLC events and synthetic end events; mHandler receives the overlay
     * timers and resize requests.
     */
    private final Handler eventHandler = new VideoPlayerEventHandler(this);
    private final Handler mHandler     = new VideoPlayerHandler(this);


    /**
     * Consumes every touch on the progress overlay, so it does not reach the container's gesture
     * listener. A press only re-shows the overlay and restarts its timeout.
     */
    private View.OnTouchListener controlPanelTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            switch(event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    showOverlay();
            }

            return true;
        }
    };
    private View view;
    /**
     * Set by setResumeTime so the next playLocation keeps the stored resume time instead of
     * clearing it; playLocation then resets the flag.
     */
    private boolean    mResumePlayTime = false;
    /**
     * Offset in ms added to LibVLC's time while the host restarts the stream at a position
     * (mSeekCallback mode); 0 means no offset.
     */
    private long       seekOffsetPos = 0;

    /**
     * Uses DefaultPlayListPlayerPanel and no multi-zone parameters. playerCb must then come from
     * the activity in onAttach.
     */
    public static QnapPlayListPlayerFragment newInstance( String location, String itemTitle,
            String[] qualityItem, int qualityIndex) {
        return newInstance(new DefaultPlayListPlayerPanel(), location, itemTitle, qualityItem, qualityIndex, null);
    }

    /**
     * The arguments always request a parsed start from the beginning at position 0. load reads
     * them back under these same keys, so renaming a key must be done in both places.
     */
    public static QnapPlayListPlayerFragment newInstance(PlayerPanel panel, String location, String itemTitle,
            String[] qualityItem, int qualityIndex, MultiZoneParam multiZoneParam)
    {
        boolean dontParse = false;
        boolean fromStart = true;
        int position = 0;
        QnapPlayListPlayerFragment f = new QnapPlayListPlayerFragment();
        panel.setPlayListContainer(f);
        f.panel = panel;
        Bundle args = new Bundle();
        args.putString("itemLocation", location);
        args.putString("itemTitle", itemTitle);
        args.putBoolean("dontParse", dontParse);
        args.putBoolean("fromStart", fromStart);
        args.putInt("itemPosition", position);
        args.putSerializable("multiZoneParam", multiZoneParam);
        args.putStringArray("qualityItem", qualityItem);
        args.putInt("qualityIndex", qualityIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Same as the previous overload but sets playerCb directly, which lets onAttach accept an
     * activity that does not implement IPlayerCallback.
     */
    public static QnapPlayListPlayerFragment newInstance(IPlayerCallback playerCb, PlayerPanel panel, String location, String itemTitle,
            String[] qualityItem, int qualityIndex, MultiZoneParam multiZoneParam) {
        boolean dontParse = false;
        boolean fromStart = true;
        int position = 0;
        QnapPlayListPlayerFragment f = new QnapPlayListPlayerFragment();
        panel.setPlayListContainer(f);
        f.panel = panel;
        f.playerCb = playerCb;
        Bundle args = new Bundle();
        args.putString("itemLocation", location);
        args.putString("itemTitle", itemTitle);
        args.putBoolean("dontParse", dontParse);
        args.putBoolean("fromStart", fromStart);
        args.putInt("itemPosition", position);
        args.putSerializable("multiZoneParam", multiZoneParam);
        args.putStringArray("qualityItem", qualityItem);
        args.putInt("qualityIndex", qualityIndex);
        f.setArguments(args);
        return f;
    }

    /**
     * Passes no quality list, so the quality dialog shows a single default entry.
     */
    public static QnapPlayListPlayerFragment newInstance( String location, String itemTitle) {
        return newInstance(location, itemTitle, null, 0);
    }


    /**
     * Binds every overlay view and listener, reads the gesture, orientation and chroma
     * preferences, clears the stored resume time and subtitle list, registers the battery/sleep
     * receiver and obtains the LibVLC instance. initAdvSetting and initVolumeCtrl run here, before
     * any code that touches popupView or mVolumnSeekbar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");
        view        = inflater.inflate(R.layout.playlist_player, container, false);

        // Re-applies the stored video geometry whenever the root view's bounds change, for example
        // after a rotation or a window resize.
        if (Util.isHoneycombOrLater())
            // HC-only: Listen for changes in the surface layout
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
                    }
                }
            });

        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (Util.isICSOrLater())
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility)
                {
                    // Ignores callbacks that repeat the last flags or arrive without an activity.
                    // When the system bars become visible while the overlay is hidden, the overlay
                    // is shown with them.
                    if (getActivity() == null || visibility == mUiVisibility)
                        return;
                    setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        if (!mShowing && !getActivity().isFinishing()) {
                            showOverlay();
                        }
                    }
                    mUiVisibility = visibility;
                }
            });
        mPanelLayout   = (ViewGroup) findViewById(R.id.panelLayout);
        mPanelLayoutLand   = (ViewGroup) findViewById(R.id.panelLayout_land);
        // Get timeline, speed controller views
        mOverlayHeader   = findViewById(R.id.player_overlay_header);
        mOverlayOption   = findViewById(R.id.option_overlay);
        mOverlayProgress = findViewById(R.id.progress_overlay);
        mOverlayProgress.setOnTouchListener(controlPanelTouch);
        mOverlayProgress.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mOverlayHeaderLand   = findViewById(R.id.player_overlay_header_land);
        mOverlayOptionLand   = findViewById(R.id.option_overlay_land);
        mOverlayProgressLand = findViewById(R.id.progress_overlay_land);
        mOverlayProgressLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        // ############start layout fixtures div################
        mTitle      = (TextView) findViewById(R.id.player_overlay_title);
        mSysTime    = (TextView) findViewById(R.id.player_overlay_systime);
        mBattery    = (TextView) findViewById(R.id.player_overlay_battery);
        mTitleLand      = (TextView) findViewById(R.id.player_overlay_title_land);
        mSysTimeLand    = (TextView) findViewById(R.id.player_overlay_systime_land);
        mBatteryLand    = (TextView) findViewById(R.id.player_overlay_battery_land);
        mTime        = (TextView) findViewById(R.id.player_overlay_time);
        mTime.setOnClickListener(mRemainingTimeListener);
        mLength      = (TextView) findViewById(R.id.player_overlay_length);
        mLength.setOnClickListener(mRemainingTimeListener);
        mInfo      = (TextView) findViewById(R.id.player_overlay_info);
        mTimeLand        = (TextView) findViewById(R.id.player_overlay_time_land);
        mTimeLand.setOnClickListener(mRemainingTimeListener);
        mLengthLand      = (TextView) findViewById(R.id.player_overlay_length_land);
        mLengthLand.setOnClickListener(mRemainingTimeListener);
        mInfoLand      = (TextView) findViewById(R.id.player_overlay_info_land);
        String chroma;
        mEnableBrightnessGesture = pref.getBoolean("enable_brightness_gesture", true);
        mScreenOrientation = Integer.valueOf(
                pref.getString("screen_orientation_value", "4" /*SCREEN_ORIENTATION_SENSOR*/));
        mEnableJumpButtons = pref.getBoolean("enable_jump_buttons", true);
        mPlayPause   = (ImageButton) findViewById(R.id.player_overlay_play);
        mPlayPause.setOnClickListener(mPlayPauseListener);
        mPlayPause.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mNext        = (ImageButton) findViewById(R.id.player_overlay_next);
        mNext.setOnClickListener(mNextListener);
        mNext.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mPrevious        = (ImageButton) findViewById(R.id.player_overlay_previous);
        mPrevious.setOnClickListener(mPreviousListener);
        mPrevious.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mStop        = (ImageButton) findViewById(R.id.player_overlay_stop);
        mStop.setOnClickListener(mStopListener);
        mStop.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mVolume        = (ImageButton) findViewById(R.id.player_volume_setting);
        mVolume.setOnClickListener(mVolumeSettingListener);
        mVolume.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mAudioTrack  = (ImageButton) findViewById(R.id.player_overlay_audio);
        // The audio and subtitle buttons start hidden; setESTrackLists shows them once LibVLC
        // reports enough tracks.
        mAudioTrack.setVisibility(View.GONE);
        mSubtitle    = (ImageButton) findViewById(R.id.player_overlay_subtitle);
        mSubtitle.setVisibility(View.GONE);
        mLock        = (ImageButton) findViewById(R.id.lock_overlay_button); // lock
        mLock.setOnClickListener(mLockListener);

        mSize        = (ImageButton) findViewById(R.id.player_overlay_size); // resize
        mSize.setOnClickListener(mSizeListener);
        // ############end layout fixtures div################
        initAdvSetting();
        initVolumeCtrl();


        mMenu      = (ImageButton) findViewById(R.id.player_overlay_adv_function);
        mMenu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAdvancedOptions(v);
            }
        });
        mMenu.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mMenuLand      = (ImageButton) findViewById(R.id.player_overlay_adv_function_land);
        mMenuLand.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAdvancedOptions(v);
            }
        });
        mMenuLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });


        mPlayPauseLand   = (ImageButton) findViewById(R.id.player_overlay_play_land);
        mPlayPauseLand.setOnClickListener(mPlayPauseListener);
        mPlayPauseLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mBackwardLand        = (ImageButton) findViewById(R.id.player_overlay_backward_land);
        mBackwardLand.setOnClickListener(mBackwardListener);
        mBackwardLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mForwardLand         = (ImageButton) findViewById(R.id.player_overlay_forward_land);
        mForwardLand.setOnClickListener(mForwardListener);
        mForwardLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mStopLand    = (ImageButton) findViewById(R.id.player_overlay_stop_land);
        mStopLand.setOnClickListener(mStopListener);
        mStopLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });


        mSurface = (SurfaceView) findViewById(R.id.player_surface);
        mSurfaceHolder = mSurface.getHolder();
        mSurfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        // YV12 is applied only on Gingerbread or later, RV16 selects RGB_565, and any other value
        // selects RGBX_8888.
        chroma = pref.getString("chroma_format", "");
        if (Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
            mSurfaceHolder.setFormat(ImageFormat.YV12);
        } else if (chroma.equals("RV16")) {
            mSurfaceHolder.setFormat(PixelFormat.RGB_565);
        } else {
            mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
        }
        // The callback attaches the surface to LibVLC when it changes and detaches it when it is
        // destroyed.
        mSurfaceHolder.addCallback(mSurfaceCallback);
        mMultiZoneImage = (ImageView) findViewById(R.id.player_overlay_multizone);
        mSeekbar = (SeekBar) findViewById(R.id.player_overlay_seekbar);
        mSeekbar.setOnSeekBarChangeListener(mSeekListener);
        mSeekbar.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
        	@Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        // volumn seekbar
        mVolumnSeekBarOverlay = (ViewGroup) findViewById(R.id.volumn_seekbar_overlay);
        mVolumnPlusBtn = (ImageButton) findViewById(R.id.volumn_plus);
        mVolumnPlusBtn.setOnClickListener(mVolumnPlusListener);
        mVolumnPlusBtn.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });


        mSeekbarLand = (SeekBar) findViewById(R.id.player_overlay_seekbar_land);
        mSeekbarLand.setOnSeekBarChangeListener(mSeekListener);
        mSeekbarLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mVolumnSeekBarOverlayLand = (ViewGroup) findViewById(R.id.volumn_seekbar_overlay_land);
        mVolumnSeekbarLand = (SeekBar) findViewById(R.id.volumn_seekBar_land);
        mVolumnSeekbarLand.setOnSeekBarChangeListener(mVolumnSeekListener);
        mVolumnSeekbarLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });
        mVolumnPlusBtnLand = (ImageButton) findViewById(R.id.volumn_plus_land);
        mVolumnPlusBtnLand.setOnClickListener(mVolumnPlusListener);
        mVolumnPlusBtnLand.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                showOverlay();
            }
        });

        mAudioManager = (AudioManager)getActivity().
                getSystemService(Context.AUDIO_SERVICE);
        mAudioMax = mAudioManager.
                getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mEndReached = false;

        // Starts each view with no resume time and no saved subtitle list, so load only sees
        // values written after this point by onPause, setResumeTime, changeLocation or
        // enableMultiZoneMode.
        SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(VIDEO_RESUME_TIME, -1);
        editor.putString(VIDEO_SUBTITLE_FILES, null);
        editor.commit();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(SLEEP_INTENT);
        getActivity().registerReceiver(mReceiver, filter);

        // If LibVLC cannot be created, the view is returned before the event handler is
        // registered, the orientation is requested and the container touch listener is attached.
        try {
            mLibVLC = Util.getLibVlcInstance(getActivity());
        } catch (LibVlcException e) {
            Log.d(TAG, "LibVLC initialisation failed");
            return view;
        }

        EventHandler em = EventHandler.getInstance();
        em.addHandler(eventHandler);
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // A stored 100 requests the orientation currently in use, computed by
        // getScreenOrientation; any other stored value is passed through as the request.
        getActivity().setRequestedOrientation(
                mScreenOrientation == 100
                ? getScreenOrientation()
                        : mScreenOrientation);

        expandFs =  findViewById(R.id.expandFs);

        // Gestures are read from the container, so they cover the whole area the fragment sits in,
        // not just the surface.
        container.setOnTouchListener(this);
        return view;
    }

    private View findViewById(int id) {
        return view.findViewById(id);
    }

    /**
     * True between onPause and onResume. getPlayTime then returns the saved resume time, because
     * onPause has stopped LibVLC.
     */
    private boolean enterOnPause = false;

    /**
     * Time and length are read before stop() so the saved point reflects where playback was. The
     * resume point is 5 s before the current time, or 0 within the last 5 s: at 30000 of 90000 ms
     * it saves 25000; at 60000 of 62000 ms, 2000 < 5000 gives 0.
     */
    @Override
    public void onPause() {
        super.onPause();

        enterOnPause = true;
        Log.i(TAG, "onPause");

        // Always get current time of this video
        long time = mLibVLC.getTime();
        long length = mLibVLC.getLength();

        /* We saw the video too close to the end, reset */
        if (length - time < 5000)
            time = 0;
        else
            time -= 5000; // go back 5 seconds

        mLibVLC.stop();
        mSurface.setKeepScreenOn(false);
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // Save the current time of this video so next time
            // the time can be resumed.
            if(time >= 0 && mCanSeek) {
                if(MediaDatabase.getInstance(getActivity()).mediaItemExists(mLocation))
                    MediaDatabase.getInstance(getActivity()).updateMedia(mLocation, MediaDatabase.mediaColumn.MEDIA_TIME, time);
                editor.putLong(VIDEO_RESUME_TIME, time);
            }
            /* Save the subtitle list */
            String subtitleList_serialized = null;
            // The list is serialized as a Java object and kept as an ISO-8859-1 string; load
            // decodes it with the same charset. A failed write leaves the value null.
            if(mSubtitleSelectedFiles.size() > 0) {
                Log.d(TAG, "Saving selected subtitle files");
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos;
                try {
                    oos = new ObjectOutputStream(bos);
                    oos.writeObject(mSubtitleSelectedFiles);
                    oos.flush();
                    subtitleList_serialized = bos.toString("ISO-8859-1");
                } catch (IOException e) {}
            }
            // Writing null when no files are chosen clears any list saved earlier.
            editor.putString(VIDEO_SUBTITLE_FILES, subtitleList_serialized);

            editor.commit();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");

        if (getActivity() != null)
            getActivity().unregisterReceiver(mReceiver);

        try{
            EventHandler em = EventHandler.getInstance();
            em.removeHandler(eventHandler);
            mAudioManager = null;
            mLibVLC.getMediaList().clear();
            panel.setContainer(null);

        } catch (Exception exception){
            DebugLog.log("Exception: "+ exception.toString());
        }

    }

    public void restart(Context context)
    {
        // Restarts the shared LibVLC through its static helper.
        LibVLC.restart(context);
    }

    public void destroyVLC()
    {
        mLibVLC.destroy();
    }

    /**
     * Reloads from the arguments and re-adds user-chosen subtitle files. Half a second later it
     * pauses playback if the keyguard is restricting input, so resuming behind a locked screen
     * does not keep playing.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
        enterOnPause = false;
        load();
        mHandler.postDelayed(new Runnable()
        {

            @Override
            public void run()
            {
                Activity act = getActivity();
                if (act != null)
                {
                    if (mLibVLC != null && mLibVLC.isPlaying())
                    {
                        KeyguardManager km = (KeyguardManager) act.getSystemService(Context.KEYGUARD_SERVICE);
                        if (km.inKeyguardRestrictedInputMode()) {
                            mLibVLC.pause();
                        }
                    }
                }
            }
        }, 500);

        addSubtitleToVLC();
    }

    /**
     * Paths of external subtitle files, added by onActivityResult and setImportSubtitle. They are
     * persisted in onPause, merged back in load without duplicates, and passed to LibVLC by
     * addSubtitleToVLC after each load.
     */
    private ArrayList<String> mSubtitleSelectedFiles = new ArrayList<String>();

    private void addSubtitleToVLC()
    {
        DebugLog.log("QNAP 1223 addSubtitleTrack");
        if (mSubtitleSelectedFiles.size() > 0)
        {
            for (String file : mSubtitleSelectedFiles)
            {
                DebugLog.log("QNAP 1223 Adding user-selected subtitle: " + file);
                // Each call adds the file again; callers run this once right after load.
                mLibVLC.addSubtitleTrack(file);
            }
        }

    }

    /**
     * Any non-null result that carries a data URI adds that URI's path to the subtitle list; the
     * request and result codes are not checked. The file reaches LibVLC on the next
     * addSubtitleToVLC, which follows the next load.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(data != null) {
            if(data.getDataString() == null)
                Log.d(TAG, "Subtitle selection dialog was cancelled");
            if(data.getData() != null)
                mSubtitleSelectedFiles.add(data.getData().getPath());
            return;
        }
    }

    /**
     * Re-sizes the multi-zone surface for the new screen width, then replays the stored geometry
     * so the normal surface is re-fitted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        computeSurfaceSize();
        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * LibVLC calls this with the decoded frame size; a zero width or height is ignored. The values
     * are stored and the resize is sent to mHandler, so changeSurfaceSize runs on the thread that
     * created the fragment's handlers.
     */
    @Override
    public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
        if (width * height == 0)
            return;

        // store video size
        mVideoHeight = height;
        mVideoWidth = width;
        mVideoVisibleHeight = visible_height;
        mVideoVisibleWidth  = visible_width;
        mSarNum = sar_num;
        mSarDen = sar_den;
        Message msg = mHandler.obtainMessage(SURFACE_SIZE);
        mHandler.sendMessage(msg);
    }

    /**
     * Lock screen rotation
     */
    private void lockScreen()
    {
        if (getActivity() != null && mScreenOrientation == 4)
        {
            if (Build.VERSION.SDK_INT >= 18){
                getActivity().setRequestedOrientation(14);// SCREEN_ORIENTATION_LOCKED
            }else{
                getActivity().setRequestedOrientation(getScreenOrientation());
            }

        }
        showInfo(R.string.locked, 1000);
        mLock.setBackgroundResource(R.drawable.locked);
        mTime.setEnabled(false);
        mSeekbar.setEnabled(false);
        mVolumnSeekbar.setEnabled(false);
        mLength.setEnabled(false);
        mMenu.setEnabled(false);

        mTimeLand.setEnabled(false);
        mSeekbarLand.setEnabled(false);
        mVolumnSeekbarLand.setEnabled(false);
        mLengthLand.setEnabled(false);
        mMenuLand.setEnabled(false);

        hideOverlay(true);
    }

    /**
     * Remove screen lock
     */
    private void unlockScreen()
    {
        if (getActivity() != null && mScreenOrientation == 4)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        showInfo(R.string.unlocked, 1000);
        mLock.setBackgroundResource(R.drawable.lock);
        mTime.setEnabled(true);
        mSeekbar.setEnabled(true);
        mVolumnSeekbar.setEnabled(true);
        mLength.setEnabled(true);
        mMenu.setEnabled(true);

        mTimeLand.setEnabled(true);
        mSeekbarLand.setEnabled(true);
        mVolumnSeekbarLand.setEnabled(true);
        mLengthLand.setEnabled(true);
        mMenuLand.setEnabled(true);

        mShowing = false;
        showOverlay();
    }

    /**
     * Turns LibVLC events, whose id is carried in the message bundle, into overlay updates and
     * IPlayerCallback notifications. After any event it refreshes the play/pause icon. Every
     * handled case except position changes calls playerCb.
     */
    private static class VideoPlayerEventHandler extends WeakHandler<QnapPlayListPlayerFragment>
    {
        public VideoPlayerEventHandler(QnapPlayListPlayerFragment owner)
        {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            QnapPlayListPlayerFragment player = getOwner();

            // WeakReference could be GC'ed early
            if(player == null)
                return;

            // A bundle without the key reads as 0 and falls to the default branch unless 0 is one
            // of the event constants.
            switch (msg.getData().getInt("event")) {
                case EventHandler.MediaPlayerPlaying:
                    Log.i(TAG, "MediaPlayerPlaying");
                    player.showOverlay();
                    // Track lists are rebuilt on every start and the tracks remembered from
                    // MediaDatabase are applied.
                    player.setESTrackLists(true);
                    player.setESTracks();
                    player.playerCb.onPlayerPlay();
                    break;
                case EventHandler.MediaPlayerPaused:
                    Log.i(TAG, "MediaPlayerPaused");
                    player.playerCb.onPlayerPause();
                    break;
                case EventHandler.MediaPlayerStopped:
                    Log.i(TAG, "MediaPlayerStopped");
                    player.playerCb.onPlayerStop();
                    player.mSurface.setBackgroundColor(Color.BLACK);
                    break;

                // In multi-zone mode endReached is skipped because LibVLC is not playing the item.
                // A pending seek offset sets resetPlayback, so the next play() asks the host to
                // restart instead of replaying the local index.
                case EventHandler.MediaPlayerEndReached:
                    Log.i(TAG, "MediaPlayerEndReached");
                    if (!player.isMultiZoneMode)
                    {
                        player.endReached();
                    }

                    if  (player.seekOffsetPos > 0) {
                        player.resetPlayback = true;
                    }
                    player.playerCb.onPlayerEnd();
                    break;

                case EventHandler.MediaPlayerEncounteredError:
                    Log.i(TAG, "MediaPlayerEncounteredError");
                    player.encounteredError();
                    player.playerCb.encounterError();
                    break;

                case EventHandler.MediaPlayerVout:
                    Log.i(TAG, "MediaPlayerVout");
                    player.handleVout(msg);
                    player.playerCb.onVideoOut();
                    break;

                // The first position change shows that the stream can be seeked and that frames
                // arrive, so the black background set on stop is removed.
                case EventHandler.MediaPlayerPositionChanged:
                    if ( player.mCanSeek != true)
                    {
                        player.mCanSeek = true;
                    }
                    player.mSurface.setBackgroundResource(0);
                    break;


                default:
                    Log.e(TAG, String.format("Event not handled (0x%x)",
                            msg.getData().getInt("event")));
                    break;
            }
            player.updateOverlayPausePlay();
        }
    }

    private static class VideoPlayerHandler extends WeakHandler<QnapPlayListPlayerFragment>
    {
        public VideoPlayerHandler(QnapPlayListPlayerFragment owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Fields and methods of the fragment are reached through this reference, which is null
            // once the fragment has been collected.
            QnapPlayListPlayerFragment activity = getOwner();
            if(activity == null) // WeakReference could be GC'ed early
                return;

            switch (msg.what) {
                case FADE_OUT:
                    activity.hideOverlay(false);
                    break;
                // Re-posts itself aligned to the next whole second: at position 12345 ms it waits
                // 1000 - 345 = 655 ms, so the time text changes on second boundaries. A new
                // message is obtained because the one being handled is recycled after this call.
                // The chain stops as soon as canShowProgress is false.
                case SHOW_PROGRESS:
                    int pos = activity.setOverlayProgress();
                    if (activity.canShowProgress()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case SURFACE_SIZE:
                    activity.changeSurfaceSize();
                    break;
                case FADE_OUT_INFO:
                    activity.fadeOutInfo();
                    break;
            }
        }
    };


    // ################start general div################



    private void showInfo(String text, int duration) {
        // Shows text on both info labels and schedules a fade after duration ms. Removing any
        // pending FADE_OUT_INFO first means only the latest message's timer counts.
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);


        mInfoLand.setVisibility(View.VISIBLE);
        mInfoLand.setText(text);

        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Same as the String version, but takes a string resource id.
     */
    private void showInfo(int textid, int duration) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(textid);

        mInfoLand.setVisibility(View.VISIBLE);
        mInfoLand.setText(textid);
        mHandler.removeMessages(FADE_OUT_INFO);
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
    }

    /**
     * Cancels any pending fade without scheduling a new one, so the text stays until hideInfo;
     * seekbar drags use this so the dragged time stays visible.
     */
    private void showInfo(String text) {
        mInfo.setVisibility(View.VISIBLE);
        mInfo.setText(text);

        mInfoLand.setVisibility(View.VISIBLE);
        mInfoLand.setText(text);

        mHandler.removeMessages(FADE_OUT_INFO);
    }

    /**
     * Queues a fade without cancelling earlier ones; the first to run hides both labels.
     */
    private void hideInfo(int delay) {
        mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    private void hideInfo() {
        hideInfo(0);
    }

    /**
     * Animates only the labels that are still visible, then sets both invisible.
     */
    private void fadeOutInfo() {
        if (getActivity() == null)
            return;
        if (mInfo.getVisibility() == View.VISIBLE)
            mInfo.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        mInfo.setVisibility(View.INVISIBLE);

        if (mInfoLand.getVisibility() == View.VISIBLE)
            mInfoLand.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
        mInfoLand.setVisibility(View.INVISIBLE);
    }
    // ################end general div################

    private boolean canShowProgress() {
        // The one-second refresh continues only while the overlay is up, no seekbar is being
        // dragged and LibVLC is playing.
        return !mDragging && mShowing && mLibVLC.isPlaying();
    }

    /**
     * If the current media list entry expands into a sub-list (expandMedia returns 0), the list is
     * reloaded after 1 s to play it, with subtitles re-added. Otherwise the end is marked so the
     * next play() restarts the item.
     */
    private void endReached() {
        Log.i(TAG, "endReached");
        if (mLibVLC.getMediaList() != null && mLibVLC.getMediaList().size() > 0 && mLibVLC.getMediaList().expandMedia(savedIndexPosition) == 0) {
            Log.d(TAG, "Found a video playlist, expanding it");
            eventHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    load();
                    addSubtitleToVLC();
                }
            }, 1000);
        } else {
            mEndReached = true;
        }
    }

    /**
     * Shows a short error toast and lets the host react through handlePlayError when a callback is
     * set.
     */
    private void encounteredError() {
        if (getActivity() == null)
            return;
        Toast.makeText(getActivity(), R.string.encountered_error_message, Toast.LENGTH_SHORT).show();
        if (playerCb != null)  playerCb.handlePlayError();
    }

    /**
     * Logs the loss of the video track only when the item has not ended.
     */
    private void handleVout(Message msg) {
        if (msg.getData().getInt("data") == 0 && !mEndReached) {
            Log.i(TAG, "Video track lost, switching to audio");
        }
    }

    /**
     * Computes the display size for the current zoom mode. The screen width and height are swapped
     * when they disagree with the orientation. The video aspect ratio uses the visible width times
     * the sample aspect ratio: 720x576 visible with SAR 16:15 gives vw 768 and ar 1.333. On a
     * 1920x1080 screen (dar 1.778) best fit keeps dh 1080 and sets dw 1440.
     */
    private void changeSurfaceSize() {
        // get screen size
        if (getView() == null)
            return;
        int sw = getView().getWidth();
        int sh = getView().getHeight();

        double dw = sw;
        double dh = sh;
        boolean isPortrait;

        // swap the dimensions when they don't match the current orientation
        isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // During a rotation the view may still report the old shape; swapping keeps the aspect
        // math in the new orientation.
        if (sw > sh && isPortrait || sw < sh && !isPortrait) {
            dw = sh;
            dh = sw;
        }

        // sanity check
        if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
            Log.e(TAG, "Invalid surface size");
            return;
        }

        // compute the aspect ratio
        double ar, vw;
        // A ratio of exactly 1.0 is taken as square pixels, so the visible size is used unchanged.
        double density = (double)mSarNum / (double)mSarDen;
        if (density == 1.0) {
            /* No indication about the density, assuming 1:1 */
            vw = mVideoVisibleWidth;
            ar = (double)mVideoVisibleWidth / (double)mVideoVisibleHeight;
        } else {
            /* Use the specified aspect ratio */
            vw = mVideoVisibleWidth * density;
            ar = vw / mVideoVisibleHeight;
        }

        // compute the display aspect ratio
        double dar = dw / dh;

        switch (mCurrentSize) {
            case SURFACE_BEST_FIT:
                // Letterboxes when the screen is relatively taller than the video and pillarboxes
                // otherwise.
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_FIT_HORIZONTAL:
                dh = dw / ar;
                break;
            case SURFACE_FIT_VERTICAL:
                dw = dh * ar;
                break;
            // Keeps the full screen size, stretching the picture to it.
            case SURFACE_FILL:
                break;
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar)
                    dh = dw / ar;
                else
                    dw = dh * ar;
                break;
            // Uses the video's own pixel size, which can exceed the screen.
            case SURFACE_ORIGINAL:
                dh = mVideoVisibleHeight;
                dw = vw;
                break;
        }

        // set display size
        int width = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        int height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
        mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
        ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
        lp.width  = width;
        lp.height = height;
        mSurface.setLayoutParams(lp);
        // The enclosing frame gets the floored display size, so it clips the enlarged surface to
        // the visible picture.
        lp = mSurfaceFrame.getLayoutParams();
        lp.width  = (int) Math.floor(dw);
        lp.height = (int) Math.floor(dh);
        mSurfaceFrame.setLayoutParams(lp);

        mSurface.invalidate();
    }

    /**
     * Attaches the surface to LibVLC on every change, which Android also reports once after
     * creation. It detaches the surface when it is destroyed so LibVLC no longer renders into it.
     */
    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder surfaceholder, int format, int w, int h) {
            if (format == PixelFormat.RGBX_8888)
                Log.d(TAG, "Pixel format is RGBX_8888");
            else if (format == PixelFormat.RGB_565)
                Log.d(TAG, "Pixel format is RGB_565");
            else if (format == ImageFormat.YV12)
                Log.d(TAG, "Pixel format is YV12");
            else
                Log.d(TAG, "Pixel format is other/unknown");
            mLibVLC.attachSurface(surfaceholder.getSurface(), QnapPlayListPlayerFragment.this);
        }
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mLibVLC.detachSurface();
        }
    };

    /**
     * When locked, a press only toggles the overlay and false is returned. Otherwise the press
     * records the down point. On each move the steepness coef = |dy/dx| is checked: above 2, the
     * swipe goes to volume (right half, or anywhere when brightness gestures are off) or to
     * brightness (left half). Every move and the release are also offered to seek. A press with no
     * gesture claimed toggles the overlay on release.
     */
    @Override  
    public boolean onTouch(View v, MotionEvent event)  
    {
        try
        {
            if (mIsLocked) {
                // locked, only handle show/hide & ignore all actions
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (!mShowing)
                        showOverlay();
                    else
                        hideOverlay(true);
                }
                return false;
            }

            final DisplayMetrics screen = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(screen);

            // Computed once as the shorter screen side and reused as the full range for volume and
            // brightness swipes.
            if (mSurfaceYDisplayRange == 0)
                mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);

            float y_changed = event.getRawY() - mTouchY;
            float x_changed = event.getRawX() - mTouchX;

            // coef is the gradient's move to determine a neutral zone
            float coef = Math.abs (y_changed / x_changed);
            float xgesturesize = ((x_changed / screen.xdpi) * 2.54f);
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Audio
                    mTouchY = event.getRawY();
                    mVol = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mTouchAction = TOUCH_NONE;
                    // Seek
                    mTouchX = event.getRawX();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // No volume/brightness action if coef < 2
                    if (coef > 2) {
                        if (!mEnableBrightnessGesture || mTouchX > (screen.widthPixels / 2))
                            panel.doVolumeTouch(y_changed);
                        if (mEnableBrightnessGesture && mTouchX < (screen.widthPixels / 2))
                            panel.doBrightnessTouch(y_changed);
                    }
                    panel.doSeekTouch(coef, xgesturesize, false);
                    break;
                case MotionEvent.ACTION_UP:
                    // Seek
                    if (mTouchAction == TOUCH_NONE) {
                        if (!mShowing)
                            showOverlay();
                        else
                            hideOverlay(true);
                    }
                    panel.doSeekTouch(coef, xgesturesize, true);
                    break;
            }
        }
        catch (Exception exception)
        {
            DebugLog.log("Exception: "+ exception.toString());
        }

        return true;
    }  



    /**
     * Seek in the video
     * @param coef Coef from horizontal swipe
     * @param gesturesize Difference since the finger is on the screen
     * @param seek if you want to actually seek
     */
    protected void doSeekTouch(float coef, float gesturesize, boolean seek) {
        // No seek action if coef > 0.5 and gesturesize < 1cm
        if (coef > 0.5 || Math.abs(gesturesize) < 1 || !mCanSeek) return;

        // Swipes count only when mostly horizontal (coef at most 0.5), at least 1 cm long and on a
        // seekable stream. The jump grows with the fourth power of the length plus 3 s: 4 cm gives
        // 600000*0.5^4 + 3000 = 40500 ms, and 8 cm gives 603000. It is clamped to the media
        // bounds, so at 50000 of 60000 ms that 4 cm jump becomes 10000. Only a call with seek true
        // actually moves playback; other calls preview the target.
        if (mTouchAction == TOUCH_NONE || mTouchAction == TOUCH_SEEK) {
            mTouchAction = TOUCH_SEEK;

            if(!mShowing) showOverlay();

            long length = mLibVLC.getLength();
            long time = mLibVLC.getTime();

            // Size of the jump, 10 minutes max (600000), with a bi-cubic progression, for a 8cm gesture
            int jump = (int) ((Math.signum(gesturesize) * ((600000 * Math.pow((gesturesize / 8), 4)) + 3000)));

            // Adjust the jump
            if ((jump > 0) && ((jump + time) > length))
                jump = (int) (length - time);
            if ((jump < 0) && ((jump + time) < 0))
                jump = (int) -time;

            //Jump !
            if (seek && length > 0)
                mLibVLC.setTime(jump + time);

            if (length > 0) {
                //Show the jump's size
                showInfo(String.format("%s%s (%s)", (jump >= 0) ? "+" : "",
                        Util.millisToString(jump),
                        Util.millisToString(jump + time)), 1000);
            } else {
                showInfo(R.string.unseekable_stream, 1000);
            }
        }
    }


    /**
     * Handle volume
     * @param y_changed vertical distance of the gesture
     */
    protected void doVolumeTouch(float y_changed) {
        // Upward swipes (negative y_changed) raise the volume by the swiped fraction of the
        // display range times mAudioMax, added to the volume at touch-down and clamped to
        // 0..mAudioMax. With range 1080, max 15 and a 360 px upward swipe, delta is 5, so 7
        // becomes 12. A delta under one step truncates to 0 and does not claim the gesture.
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME)
            return;
        int delta = -(int) ((y_changed / mSurfaceYDisplayRange) * mAudioMax);
        final int vol = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);
        if (delta != 0) {
            // Set the system volume
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
            mTouchAction = TOUCH_VOLUME;
            showInfo(getString(R.string.volume) + '\u00A0' + Integer.toString(vol), 1000);
        }
    }

    /**
     * Copies the system brightness (0..255) into the window as 0..1, so later deltas start from
     * what the user sees. If the setting cannot be read, 0.01 is used.
     */
    private void initBrightnessTouch(){
        float brightnesstemp = 0.01f;
        try {
            brightnesstemp = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        if(getActivity() != null){
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = brightnesstemp;
            getActivity().getWindow().setAttributes(lp);
        }
        mIsFirstBrightnessGesture = false;

    }


    /**
     * Handle brightness
     * @param y_changed vertical distance of the gesture
     */
    protected void doBrightnessTouch(float y_changed) {
        // Each move event adds -(y_changed/range)*0.07 to the current window brightness, clamped
        // to 0.01..1. Because y_changed is measured from the touch-down point, a held swipe keeps
        // changing the brightness on every move. The label shows a 0..15 scale, so 0.6 shows 9.
        if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS)
            return;
        if (mIsFirstBrightnessGesture) initBrightnessTouch();
        mTouchAction = TOUCH_BRIGHTNESS;

        float delta = - (y_changed / mSurfaceYDisplayRange) * 0.07f;
        if(getActivity()!=null){
            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
            lp.screenBrightness = Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
            // Set the window brightness
            getActivity().getWindow().setAttributes(lp);
            showInfo(getString(R.string.brightness) + '\u00A0' + Integer.toString(Math.round(lp.screenBrightness * 15)), 1000);
        }

    }



    /**
     * Toggles the portrait and landscape volume overlays together, based on the portrait overlay's
     * state at the moment of the click. The same Animation runs on both, and visibility is only
     * set once it ends.
     */
    private final View.OnClickListener mVolumnPlusListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int visibility = mVolumnSeekBarOverlay.getVisibility() == View.VISIBLE
                    ? View.GONE
                    : View.VISIBLE;
            
            Animation anim = null;

            if (visibility == View.VISIBLE)
            {
                anim = AnimationUtils.makeInAnimation(getActivity(), false);
            }
            else
            {
                anim = AnimationUtils.makeOutAnimation(getActivity(), true);
            }

            final int finalVisibility = visibility;

            anim.setAnimationListener(new Animation.AnimationListener()
            {
                
                @Override
                public void onAnimationStart(Animation animation)
                {
                }
                
                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
                
                @Override
                public void onAnimationEnd(Animation animation)
                {
                    mVolumnSeekBarOverlay.setVisibility(finalVisibility);
                    mVolumnSeekBarOverlayLand.setVisibility(finalVisibility);
                }
            });
            
            mVolumnSeekBarOverlay.startAnimation(anim);
            mVolumnSeekBarOverlayLand.startAnimation(anim);
        }
    };
    

    /**
     * handle changes of the seekbar (slicer)
     */
    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener()
    {
        // While a thumb is held, the overlay stays up with the one-hour timeout.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            // In normal mode the seek has already happened in onProgressChanged, so only the two
            // host-driven modes act here. With mSeekCallback the host is asked to restart at the
            // whole-second offset and local playback pauses; in multi-zone mode the raw progress
            // is sent as the new time.
            if(isMultiZoneMode || mSeekCallback)
            {
                if(mSeekCallback)
                {
                    playerCb.seek(seekOffsetPos);
                    pause();
                }
                else
                {
                    long time = seekBar.getProgress();
                    playerCb.seek(time);
                }
            }
            mDragging = false;
            showOverlay();
            hideInfo();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Three seek targets. Multi-zone stores the time in the parameters. mSeekCallback
            // rounds down to a whole second (12345 becomes 12000) and stores it as seekOffsetPos.
            // Otherwise LibVLC seeks immediately on every move. The labels then show the dragged
            // time, and showInfo keeps it on screen until onStopTrackingTouch calls hideInfo.
            if (fromUser && mCanSeek) {
                if(isMultiZoneMode)
                {
                    mMultiZoneParam.itemTime = progress;
                }
                else if(mSeekCallback){
                    long time = progress / 1000;
                    time = time * 1000;
                    seekOffsetPos = time;
                }
                else
                {
                    mLibVLC.setTime((long)progress);
                }
                setOverlayProgress();
                mTime.setText(Util.millisToString(progress));

                mTimeLand.setText(Util.millisToString(progress));
                showInfo(Util.millisToString(progress));
            }
        }
    };

    /**
     * In multi-zone mode the volume goes into mMultiZoneParam.volume during the drag and to the
     * host on release. Otherwise each user move sets STREAM_MUSIC directly. The speaker icon
     * switches to mute at 0, including for programmatic updates from setOverlayProgress.
     */
    private final SeekBar.OnSeekBarChangeListener mVolumnSeekListener= new SeekBar.OnSeekBarChangeListener()
    {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mDragging = true;
            showOverlay(OVERLAY_INFINITE);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            if(isMultiZoneMode)
            {
                playerCb.changeVolumn(seekBar.getProgress());
            }
            mDragging = false;
            showOverlay();
            hideInfo();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
                if(isMultiZoneMode)
                {
                    mMultiZoneParam.volume = progress;
                }
                else
                {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }
            mVolumeImg.setImageResource(progress > 0 ? R.drawable.ic_audio_vol_am : R.drawable.ic_audio_vol_mute_am);
        }
    };


    DialogInterface.OnClickListener dlgCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            dialogInterface.dismiss();
        }
    };



    /**
     * handle changes of the Quality item
     */
    private AlertDialog qualityDialog = null;
    /**
     * Builds the list from mQualityItem, or a single default entry when none was given, and
     * preselects mQualityIndex. OK writes the choice back into the arguments so a later load keeps
     * it, and asks the host to switch quality at the current time. In host-restart mode the offset
     * is added: 20000 ms local plus a 60000 offset gives 80000.
     */
    private final View.OnClickListener mQualityListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            advDialog.dismiss();
            mPopupWindow.dismiss();
            final String[] arrList;
            if(mQualityItem != null)
            {
                arrList = new String[mQualityItem.length];
            }
            else
            {
                arrList = new String[]{getActivity().getString(R.string.quality_default)};
            }
            int arrIndex = 0;
            mQualitySelectedItem = mQualityIndex;
            int listPosition = mQualityIndex;

            if(mQualityItem != null)
            {
                for(String item : mQualityItem){
                    arrList[arrIndex] = item;
                    arrIndex++;
                }
            }

            if (getActivity() != null) {
                qualityDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light))
                        .setTitle(R.string.quality)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                long time;
                                if(isMultiZoneMode)
                                {
                                    time = mMultiZoneParam.itemTime;
                                }
                                else
                               {
                                   time = mLibVLC.getTime();
                               }

                                mQualityIndex = mQualitySelectedItem;
                                getBundle().putInt("qualityIndex", mQualityIndex);

                                if(mSeekCallback && seekOffsetPos > 0)
                                {
                                    time += seekOffsetPos;
                                }
                                playerCb.onSelectQualityItem(mQualityIndex, time);
                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrList, listPosition, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int listPosition) {
                                mQualitySelectedItem = listPosition;
                            }
                        }).create();

                qualityDialog.setCanceledOnTouchOutside(true);
                qualityDialog.setOwnerActivity(getActivity());
                qualityDialog.show();
            }
        }
    };

    /**
     * handle changes of the Audio language
     */
    private final View.OnClickListener mAudioTrackListener = new View.OnClickListener() {

        // Lists the track names in the map's iteration order and preselects the entry whose id
        // equals LibVLC's current audio track. OK maps the chosen name back to an id by comparing
        // names, so two tracks with equal names resolve to the first one found. Negative ids are
        // not applied. The choice is saved in MediaDatabase, where load picks it up next time.
        @Override
        public void onClick(View v)
        {
            mPopupWindow.dismiss();
            advDialog.dismiss();
            int arrIndex = 0;
            int listPosition = 0;
            
            final String[] arrList = new String[mAudioTracksList.size()];
            for (Map.Entry<Integer, String> entry : mAudioTracksList.entrySet()) { 
                arrList[arrIndex] = entry.getValue();
                if(entry.getKey() == mLibVLC.getAudioTrack()){
                    listPosition = arrIndex;
                }
                arrIndex++;
            }

            mAudioTrackSeletedItem = listPosition;
            if (getActivity() != null) {
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light))
                        .setTitle(R.string.track_audio)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                int trackID = -1;
                                for (Map.Entry<Integer, String> entry : mAudioTracksList.entrySet()) {
                                    if(arrList[mAudioTrackSeletedItem].equals(entry.getValue())){
                                        trackID = entry.getKey();
                                        break;
                                    }
                                }
                                if(trackID >= 0){           
                                    MediaDatabase.getInstance(getActivity()).updateMedia(mLocation, MediaDatabase.mediaColumn.MEDIA_AUDIOTRACK, trackID);
                                    mLibVLC.setAudioTrack(trackID);
                                }

                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrList, listPosition, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int listPosition) {
                                mAudioTrackSeletedItem = listPosition;
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOwnerActivity(getActivity());
                dialog.show();
            }

        }
    };

    /**
     * handle changes of the Subtitle language
     */
    private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {

        // Follows the same pattern as the audio dialog, but ids down to -1 are accepted when OK is
        // pressed.
        @Override
        public void onClick(View v) {
            mPopupWindow.dismiss();
            advDialog.dismiss();
            int arrIndex = 0;
            int listPosition = 0;
            
            final String[] arrList = new String[mSubtitleTracksList.size()]; 
            final String[] arrDisplayList = new String[mSubtitleTracksList.size()]; 

            for (Map.Entry<Integer, String> entry : mSubtitleTracksList.entrySet()) {
                arrList[arrIndex] = entry.getValue();
                arrDisplayList[arrIndex] = entry.getValue();
                if(entry.getKey() == mLibVLC.getSpuTrack()){
                    listPosition = arrIndex;
                }
                arrIndex++;
            }
            // The last row displays the disable label, while arrList keeps that entry's real name
            // for the id lookup on OK.
            arrDisplayList[arrDisplayList.length-1] = getString(R.string.disable);

            mSubtitleSeletedItem = listPosition;
            if(getActivity() != null){
                AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light))
                        .setTitle(R.string.track_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {

                                int trackID = -2;
                                for (Map.Entry<Integer, String> entry : mSubtitleTracksList.entrySet()) {
                                    if(arrList[mSubtitleSeletedItem].equals(entry.getValue())){
                                        trackID = entry.getKey();
                                        break;
                                    }
                                }
                                if(trackID >= -1){
                                    MediaDatabase.getInstance(getActivity()).updateMedia(mLocation, MediaDatabase.mediaColumn.MEDIA_SPUTRACK, trackID);
                                    mLibVLC.setSpuTrack(trackID);
                                }

                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrDisplayList, listPosition, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int listPosition) {
                                mSubtitleSeletedItem = listPosition;
                            }
                        }).create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOwnerActivity(getActivity());
                dialog.show();
            }
        }
    };

    /**
     * handle changes of the Play/Pause button
     */
    private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
        // Toggles through panel rather than calling play or pause directly. Multi-zone decides
        // from multiZoneStatus, otherwise from LibVLC's state.
        @Override
        public void onClick(View v) {
            // handle play/pause
            if(isMultiZoneMode)
            {
                if(multiZoneStatus == MultiZonePlay)
                {
                    panel.pause();
                }
                else
                {
                    panel.play();
                }
            }
            else
            {
                if(mLibVLC.isPlaying())
                    panel.pause();
                else
                    panel.play();
            }

            showOverlay();
        }
    };

    /**
     * handle changes of the Next button
     */
    private final View.OnClickListener mNextListener = new View.OnClickListener() {
        // Next, previous, backward, forward and stop are all forwarded to panel, which decides how
        // to carry them out.
        @Override
        public void onClick(View v) {
            panel.next();
        }
    };

    /**
     * handle changes of the Previous button
     */
    private final View.OnClickListener mPreviousListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            panel.previous();
        }
    };

    /**
     * handle changes of the Backward button
     */
    private final View.OnClickListener mBackwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            panel.backward();
        }
    };


    /**
     * handle changes of the Forward button
     */
    private final View.OnClickListener mForwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            panel.forward();
        }
    };


    /**
     * handle changes of the Stop button
     */
    private final View.OnClickListener mStopListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            panel.stop();
        }
    };


    /**
     * handle changes of the Volume Setting button
     */
    private final View.OnClickListener mVolumeSettingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            triggerVolumeCtrl();
        }
    };






    /**
     * In multi-zone mode this opens the in-app volume dialog preset to the remote volume.
     * Otherwise it shows the system volume UI without changing the level (ADJUST_SAME).
     */
    public void triggerVolumeCtrl(){
        if (isMultiZoneMode) {
            updateVolumeCtrl();
        } else {
            AudioManager am = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        }
        return;
    }

    /**
     * handle changes of the Lock button
     */
    private final View.OnClickListener mLockListener = new View.OnClickListener() {
        // Flips the lock flag before calling lockScreen or unlockScreen, which read it through
        // showOverlay and hideOverlay.
        @Override
        public void onClick(View v) {
            if(mIsLocked) {
                mIsLocked = false;
                unlockScreen();
            } else {
                mIsLocked = true;
                lockScreen();
            }
        }
    };

    /**
     * handle changes of the Size Change button
     */
    private final View.OnClickListener mSizeListener = new View.OnClickListener() {
        // Cycles through the seven zoom modes, wrapping from SURFACE_ORIGINAL back to best fit. It
        // applies the new mode at once and names it in the info label.
        @Override
        public void onClick(View v) {
            if (mCurrentSize < SURFACE_ORIGINAL) {
                mCurrentSize++;
            } else {
                mCurrentSize = 0;
            }

            changeSurfaceSize();
            switch (mCurrentSize) {
                case SURFACE_BEST_FIT:
                    showInfo(R.string.surface_best_fit, 1000);
                    break;
                case SURFACE_FIT_HORIZONTAL:
                    showInfo(R.string.surface_fit_horizontal, 1000);
                    break;
                case SURFACE_FIT_VERTICAL:
                    showInfo(R.string.surface_fit_vertical, 1000);
                    break;
                case SURFACE_FILL:
                    showInfo(R.string.surface_fill, 1000);
                    break;
                case SURFACE_16_9:
                    showInfo("16:9", 1000);
                    break;
                case SURFACE_4_3:
                    showInfo("4:3", 1000);
                    break;
                case SURFACE_ORIGINAL:
                    showInfo(R.string.surface_original, 1000);
                    break;
            }
            showOverlay();
        }
    };


    /**
     * Switches the length label between total and remaining time; showOverlay triggers the refresh
     * that redraws it.
     */
    private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mDisplayRemainingTime = !mDisplayRemainingTime;
            showOverlay();
        }
    };


    /**
     * Relative seek used by forward and backward (±10 s). It does nothing when the length is
     * unknown or seeking is not yet confirmed. Only the lower bound is clamped, at 0; the upper
     * bound is left to LibVLC.
     */
    public void seek(int delta) {
        // unseekable stream
        if(mLibVLC.getLength() <= 0 || !mCanSeek) return;

        long position = mLibVLC.getTime() + delta;
        if (position < 0) position = 0;
        mLibVLC.setTime(position);

        // Show controller
        showOverlay();
    }

    /**
     * Does nothing in mini mode, so there the overlay neither appears nor refreshes.
     */
    public void showOverlay() {
        if( !isMiniMode)
        {
            showOverlay(OVERLAY_TIMEOUT);
        }
    }

    /**
     * Starts a progress refresh and, if the overlay is hidden, makes it visible; the play buttons,
     * action bar and status bar are restored only when unlocked. It then re-arms the fade-out. In
     * multi-zone mode, or while the bar is kept or list mode is on, no fade is scheduled, and a
     * timeout of 0 also schedules none.
     */
    private void showOverlay(int timeout) {
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        // Set visibility of overlay components
        if (!mShowing) {
            mShowing = true;
            if (!mIsLocked) {
                mPlayPause.setVisibility(View.VISIBLE);
                mPlayPauseLand.setVisibility(View.VISIBLE);
                playerCb.hideActionBar(false);
                dimStatusBar(false);
            }

            mOverlayProgress.setVisibility(View.VISIBLE);
            mOverlayProgressLand.setVisibility(View.VISIBLE);
        }
        if(!isMultiZoneMode)
        {
            // Update timer overlay
            mHandler.removeMessages(FADE_OUT);

            if(!isControlBarKeep && !isListMode)
            {
                Message msg = mHandler.obtainMessage(FADE_OUT);
                if (timeout != 0) mHandler.sendMessageDelayed(msg, timeout);
            }
        }
        updateOverlayPausePlay();
    }

    /**
     * Skipped while the control bar is kept. Timer-driven hides (fromUser false) fade out the
     * progress bar and play buttons unless locked, while user hides take effect at once. The popup
     * window and volume dialog are dismissed together with the overlay.
     */
    private void hideOverlay(boolean fromUser)
    {
        Log.i(TAG, "[QNAP]---hideOverlay fromUser:"+fromUser);
        if (getActivity() != null && mShowing && !isControlBarKeep)
        {
            Log.i(TAG, "[QNAP]---hideOverlay removeMessage");
            mHandler.removeMessages(SHOW_PROGRESS);
            Log.i(TAG, "remove View!");
            if (!fromUser && !mIsLocked) {
                mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mPlayPause.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));

                mOverlayProgressLand.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mPlayPauseLand.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            }
            mOverlayHeader.setVisibility(View.INVISIBLE);
            mOverlayOption.setVisibility(View.INVISIBLE);
            mOverlayProgress.setVisibility(View.INVISIBLE);
            mPlayPause.setVisibility(View.INVISIBLE);

            mOverlayHeaderLand.setVisibility(View.INVISIBLE);
            mOverlayOptionLand.setVisibility(View.INVISIBLE);
            mOverlayProgressLand.setVisibility(View.INVISIBLE);
            mPlayPauseLand.setVisibility(View.INVISIBLE);

            mShowing = false;

            dimStatusBar(true);
            playerCb.hideActionBar(true);

            mPopupWindow.dismiss();

            volumeDialog.dismiss();

        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void dimStatusBar(boolean dim) {
        Log.i(TAG, "[QNAP]---dimStatusBar dim:"+dim);
        if (getActivity() != null && isShowPanel && Util.isHoneycombOrLater() && Util.hasNavBar()) {
            if (!Util.hasCombBar(getActivity()) && Util.isJellyBeanOrLater()) {
            }
            Log.i(TAG, "[QNAP]---dimStatusBar setSystemUiVisibility:"+dim);
        }
    }





    /**
     * update the overlay
     */
    private int setOverlayProgress() {
        // Refreshes seekbars, time and length labels and clocks from one of three sources. In
        // multi-zone mode the parameters are used, or -1/-1 when stopped, which leaves the labels
        // unchanged. When the host restarted at an offset, LibVLC time plus seekOffsetPos is shown
        // against totalLength. Otherwise LibVLC is used directly, with MediaDatabase as the
        // fallback length. The time is returned so SHOW_PROGRESS can align to the next second.
        if (mLibVLC == null || getActivity() == null) {
            return 0;
        }
        int time = 0;
        int length = 0;

        if(isMultiZoneMode)
        {
            if(multiZoneStatus == MultiZoneStop)//stop
            {
                time = -1;
                length = -1;
            }
            else
            {
                time = (int)mMultiZoneParam.itemTime;
                length = (int)mMultiZoneParam.itemLength;
            }
        }
        else
        {
            // With a 60000 ms offset and LibVLC at 5000 ms, the bar shows 65000 out of the stored
            // totalLength.
            if(mSeekCallback && seekOffsetPos > 0)
            {
                length = totalLength;
                time = (int) mLibVLC.getTime() + (int) seekOffsetPos;
            }
            else
            {
                // Update all view elements
                time = (int)mLibVLC.getTime();
                length = (int)mLibVLC.getLength();

                totalLength = (int)mLibVLC.getLength();

                // Streams that report no length yet fall back to the length MediaDatabase stored
                // for this location.
                if (length == 0) {
                    Media media = MediaDatabase.getInstance(getActivity()).getMedia(mLocation);
                    if (media != null)
                        length = (int)media.getLength();
                }
            }
        }

        if (mEnableJumpButtons && length > 0) {
        }

        mSeekbar.setMax(length);
        mSeekbar.setProgress(time);

        if(isMultiZoneMode && mMultiZoneParam != null)
        {
            mVolumnSeekbar.setMax(100);
            mVolumnSeekbar.setProgress(mMultiZoneParam.volume);
        }
        else
        {
            mVolumnSeekbar.setMax(mAudioMax);
            mVolumnSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        mSysTime.setText(DateFormat.getTimeFormat(getActivity()).format(new Date(System.currentTimeMillis())));

        // Update progress text
        if (time >= 0) {
            int currentTime = time;
            // The shown time never exceeds the length, so the label does not run past the end.
            if (currentTime > length) {
                currentTime = length;
            }
            mTime.setText(Util.millisToString(currentTime));

            mTimeLand.setText(Util.millisToString(currentTime));
        }
        if (length >= 0) {
            // With the remaining-time option at 65000 of 90000 ms, the label shows a minus sign
            // followed by 25000 ms formatted.
            mLength.setText((mDisplayRemainingTime && length > 0) ? "- "+Util.millisToString(length - time) : Util.millisToString(length));
            mLengthLand.setText((mDisplayRemainingTime && length > 0) ? "- "+Util.millisToString(length - time) : Util.millisToString(length));
        }


        // Seekbar Land init
        mSeekbarLand.setMax(length);
        mSeekbarLand.setProgress(time);

        if(isMultiZoneMode && mMultiZoneParam != null)
        {
            mVolumnSeekbarLand.setMax(100);
            mVolumnSeekbarLand.setProgress(mMultiZoneParam.volume);
        }
        else
        {
            mVolumnSeekbarLand.setMax(mAudioMax);
            mVolumnSeekbarLand.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        mSysTimeLand.setText(DateFormat.getTimeFormat(getActivity()).format(new Date(System.currentTimeMillis())));


        return time;
    }

    /**
     * Applies the tracks remembered by load once, then resets each to its nothing-pending marker
     * so later starts do not re-apply them.
     */
    private void setESTracks() {
        if (mLastAudioTrack >= 0) {
            mLibVLC.setAudioTrack(mLastAudioTrack);
            mLastAudioTrack = -1;
        }
        if (mLastSpuTrack >= -1) {
            mLibVLC.setSpuTrack(mLastSpuTrack);
            mLastSpuTrack = -2;
        }
    }

    /**
     * Audio choices appear only when LibVLC reports more than two audio tracks, subtitle choices
     * when it reports at least one. force rebuilds the lists even when they already exist.
     * popupView is re-measured afterwards because rows may have been shown or hidden.
     */
    private void setESTrackLists(boolean force) {
        if (mAudioTracksList == null || force) {
            if (mLibVLC.getAudioTracksCount() > 2) {
                mAudioTracksList = mLibVLC.getAudioTrackDescription();
                mAudioTrack.setOnClickListener(mAudioTrackListener);
                mAudioTrack.setVisibility(View.VISIBLE);
                mPopAudioLang.setOnClickListener(mAudioTrackListener);
                mPopAudioLang.setVisibility(View.VISIBLE);
            } else {
                mAudioTrack.setVisibility(View.GONE);
                mAudioTrack.setOnClickListener(null);
                mPopAudioLang.setVisibility(View.GONE);
                mPopAudioLang.setOnClickListener(null);
            }
        }
        if (mSubtitleTracksList == null || force) {
            if (mLibVLC.getSpuTracksCount() > 0) {
                DebugLog.log("QNAP 1223 getSpuTracksCount: "+ mLibVLC.getSpuTracksCount());
                mSubtitleTracksList = mLibVLC.getSpuTrackDescription();
                mSubtitle.setVisibility(View.VISIBLE);

                mPopSubtitle.setVisibility(View.VISIBLE);

                mSubtitle.setOnClickListener(mSubtitlesListener);
                mPopSubtitle.setOnClickListener(mSubtitlesListener);

                if (enableSubtitle)
                {
                    mSubtitle.setEnabled(true);
                    mPopSubtitle.setEnabled(true);
                    mPopSubtitleText.setEnabled(true);
                }
                else
                {
                    mSubtitle.setEnabled(false);
                    mPopSubtitle.setEnabled(false);
                    mPopSubtitleText.setEnabled(false);
                }
            } else {
                DebugLog.log("QNAP 1223 getSpuTracksCount = 0 ");
                mSubtitle.setVisibility(View.GONE);
                mSubtitle.setOnClickListener(null);
                mPopSubtitle.setVisibility(View.GONE);
                mPopSubtitle.setOnClickListener(null);
            }
        }
        
        mPopQuality.setOnClickListener(mQualityListener);
        // measure the popupwindow size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
        int heightSpec= View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popupView.measure(widthSpec, heightSpec);
        popWidth = popupView.getMeasuredWidth();
        popHeight = popupView.getMeasuredHeight();
    }

    /**
     * Set by play, pause and stop outside multi-zone mode.
     */
    private int streamingPlayStatus = PLAYER_STATE_IDLE;
    
    /**
     * Multi-zone delegates to the host. Otherwise, once the end was reached, it either asks the
     * host to restart (seek offset with resetPlayback set) and clears the offset, or replays
     * savedIndexPosition; if the end was not reached, LibVLC resumes. The screen is kept on in
     * every mode.
     */
    public void play()
    {
        Log.i(TAG, "play media");
        if(isMultiZoneMode)
        {
            playerCb.play();
            multiZoneStatus = MultiZonePlay;
        }
        else
        {
            if (mEndReached) {
                mEndReached = false;
                if  (seekOffsetPos > 0 && resetPlayback) {
                	playerCb.play();
                	seekOffsetPos = 0;
                }
                else {
                	mLibVLC.playIndex(savedIndexPosition);
                }
            } else {
                mLibVLC.play();
            }

          streamingPlayStatus = PLAYER_STATE_PLAYING;
          resetPlayback = false;
        }

        mSurface.setKeepScreenOn(true);
    }

    /**
     * Delegated or local pause, followed by an overlay refresh; the screen may then turn off.
     */
    public void pause()
    {
        Log.i(TAG, "pause media");
        if(isMultiZoneMode)
        {
            playerCb.pause();
            multiZoneStatus = MultiZonePause;
        }
        else
        {
            mLibVLC.pause();
            streamingPlayStatus = PLAYER_STATE_PAUSED;
        }
        showOverlay();
        mSurface.setKeepScreenOn(false);
    }

    /**
     * Delegated or local stop; the screen may then turn off.
     */
    public void stop()
    {
        Log.i(TAG, "stop media");
        if(isMultiZoneMode)
        {
            playerCb.stop();
            multiZoneStatus = MultiZoneStop;
        }
        else
        {
            mLibVLC.stop();
            streamingPlayStatus = PLAYER_STATE_STOP;
        }
        showOverlay();
        mSurface.setKeepScreenOn(false);
    }
    /**
     * Index of the current item in LibVLC's media list, -1 when none. playLocation and
     * changeLocation reset it, so load appends a fresh entry for the new item.
     */
    protected int savedIndexPosition = -1;

    /**
     * Skips 10 s forward, or lets the host do it in multi-zone mode.
     */
    public void forward()
    {
        if(isMultiZoneMode)
        {
            playerCb.forward();
        }
        else
        {
            seek(1000 * 10);
        }
    }

    public void backward()
    {
        if(isMultiZoneMode)
        {
            playerCb.backward();
        }
        else
        {
            seek(1000 * -10);
        }
    }

    protected void next()
    {
        playerCb.next();
    }

    protected void previous()
    {
        playerCb.previous();
    }

    /**
     * Host-driven seek mode set by updateSeekControl. Seekbar drags then record seekOffsetPos and
     * the host restarts the stream instead of LibVLC seeking. changeLocation turns it off.
     */
    private boolean    mSeekCallback = false;

    /**
     * Reads the arguments and starts playback for the current mode. Multi-zone pauses LibVLC and
     * hides the track options. Otherwise the item plays by one of three routes: a given index when
     * dontParse is set, the saved index, or a new Media appended to a fresh list. After that it
     * restores the resume time and tracks, merges the saved subtitle files and sets the title. An
     * empty location string stops early, and any exception is logged and swallowed.
     */
    private void load() {
        Log.i(TAG, "load media");
        if (getActivity() == null) {
            Log.i(TAG, "load getActivity() == null");
            return;
        }

        try {
            mLocation = null;
            String title = getResources().getString(R.string.title);
            boolean dontParse = false;
            boolean fromStart = false;
            String itemTitle = null;
            int itemPosition = -1;
            long intentPosition = -1;

            if (getBundle() != null) {
                mLocation = getBundle().getString("itemLocation");
                Log.i(TAG, "load media mLocation:" + mLocation);
                // This check runs on the raw argument, before the PathToURI conversion below.
                if(mLocation != null && mLocation.length() == 0){
                    Log.i(TAG, "don't load media");
                    return;
                }
                if (getBundle().getString("itemLocation") != null)
                    mLocation = LibVLC.PathToURI(getBundle().getString("itemLocation"));
                itemTitle = getBundle().getString("itemTitle");
                dontParse = getBundle().getBoolean("dontParse");
                fromStart = getBundle().getBoolean("fromStart");
                itemPosition = getBundle().getInt("itemPosition", -1);
                mMultiZoneParam = (MultiZoneParam) getBundle().getSerializable("multiZoneParam");
                mQualityItem = getBundle().getStringArray("qualityItem");
                mQualityIndex = getBundle().getInt("qualityIndex");
            }
            mSurface.setKeepScreenOn(true);

            DebugLog.log("QNAP load () itemTitle: "+ itemTitle);
            DebugLog.log("QNAP load () mLocation: "+ mLocation);

            isMultiZoneMode = mMultiZoneParam != null;
            DebugLog.log("QNAP load () isMultiZoneMode: " + isMultiZoneMode);
            if (isMultiZoneMode)
            {
                enableSubtitle = false;
                computeSurfaceSize();
                mMultiZoneImage.setVisibility(View.VISIBLE);
                if(mLibVLC.isPlaying())
                    mLibVLC.pause();
                mPopAudioLang.setVisibility(View.GONE);
                mPopAudioLang.setOnClickListener(null);
                mPopSubtitle.setVisibility(View.GONE);
                mPopSubtitle.setOnClickListener(null);

                if (mSubtitle != null)
                    mSubtitle.setEnabled(false);
                if (mPopSubtitle != null)
                    mPopSubtitle.setEnabled(false);

                if (mPopQuality != null)
                    mPopQuality.setOnClickListener(mQualityListener);
            }
            else
            {
                enableSubtitle = true;
                mMultiZoneImage.setVisibility(View.INVISIBLE);
                // The host is paused before local playback starts.
                playerCb.pause();
                // Start video playback
                if (dontParse && itemPosition >= 0) {
                    Log.i(TAG, "load media itemPosition >= 0");
                    Log.d(TAG, "Continuing playback from AudioService at index " + itemPosition);
                    savedIndexPosition = itemPosition;
                    if(!mLibVLC.isPlaying()) {
                        mLibVLC.playIndex(savedIndexPosition);
                        dontParse = false;
                    }

                } else if(savedIndexPosition > -1){
                    Log.i(TAG, "load media savedIndexPosition > -1");
                    mLibVLC.setMediaList();
                    mLibVLC.playIndex(savedIndexPosition);
                } else if(mLocation != null && mLocation.length() > 0 && !dontParse) {
                    mLibVLC.setMediaList();
                    mLibVLC.getMediaList().add(new Media(mLibVLC, mLocation));
                    savedIndexPosition = mLibVLC.getMediaList().size()-1;
                    Log.i(TAG, "load media savedIndexPosition :" + savedIndexPosition);
                    mLibVLC.playIndex(savedIndexPosition);
                } else {
                    Log.i(TAG, "load media---location is empty!!");
                }
                Log.i(TAG, "After load media savedIndexPosition");
                if (mMenu != null)
                    mMenu.setEnabled(true);
            }

            // Seeking stays disabled until LibVLC reports a position change.
            mCanSeek = false;
            mSurface.invalidate();
            // Get possible resume time
            if (mLocation != null && mLocation.length() > 0 && !dontParse) {
                if(!isMultiZoneMode)
                {

                    SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
                    Media media = MediaDatabase.getInstance(getActivity()).getMedia(mLocation);
                    if(media !=  null) {
                        Log.i(TAG, "load media in media library");
                        if (media.getTime() > 0 && !fromStart) {
                            mLibVLC.setTime(media.getTime());
                        }
                        mLastAudioTrack = media.getAudioTrack();
                        mLastSpuTrack = media.getSpuTrack();
                    }else{
                        Log.i(TAG, "load media not in media library");
                        long rTime = preferences.getLong(VIDEO_RESUME_TIME, -1);
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong(VIDEO_RESUME_TIME, -1);
                        editor.commit();
                        DebugLog.log("QNAP-----rTime:"+rTime);
                        Log.i(TAG, "[QNAP]---rTime :"+rTime);
                        if(rTime > 0) {
                            mLibVLC.setTime(rTime);
                        }
                        if (intentPosition  > 0) {
                            mLibVLC.setTime(intentPosition);
                        }
                    }

                    // Restore the subtitle files saved in onPause
                    String subtitleList_serialized = preferences.getString(VIDEO_SUBTITLE_FILES, null);
                    ArrayList<String> prefsList = new ArrayList<String>();
                    if(subtitleList_serialized != null) {
                        // Decoded with the same ISO-8859-1 charset onPause used, so the bytes
                        // match what ObjectOutputStream wrote. Unreadable data leaves the list
                        // empty.
                        ByteArrayInputStream bis = new ByteArrayInputStream(subtitleList_serialized.getBytes("ISO-8859-1"));
                        ObjectInputStream ois;
                        try {
                            ois = new ObjectInputStream(bis);
                            prefsList = (ArrayList<String>) ois.readObject();
                        } catch (ClassNotFoundException | StreamCorruptedException e) {
                        } catch (IOException e) {}
                    }
                    // Merges only paths not already present, so repeated loads do not add a file
                    // twice.
                    for(String x: prefsList) {
                    	if (!mSubtitleSelectedFiles.contains(x)) {
                    		DebugLog.log("QNAP 1223 load():mSubtitleSelectedFiles.add(x)");
                            mSubtitleSelectedFiles.add(x);
                    	}
                    }

                    try {
                        // The decoded location serves as the title; on a decoding error the
                        // resource title stays.
                        title = URLDecoder.decode(mLocation, "UTF-8");
                    } catch (UnsupportedEncodingException e) {} 
                      catch (IllegalArgumentException e) {}

                }
                else
                {
                    mCanSeek = true;
                }
                if (itemTitle != null) {
                    title = itemTitle;
                } else if (title.startsWith("file:")) {
                    title = new File(title).getName();

                    /* Remove the extension */
                    int dotIndex = title.lastIndexOf('.');
                    if (dotIndex != -1) title = title.substring(0, dotIndex);
                }
            } else if (itemTitle != null)
                title = itemTitle;

            // When seeking is locked, the portrait seekbar stops reacting to drags.
            if (mLockSeek) {
                mSeekbar.setOnSeekBarChangeListener(null);
            } else {
                mSeekbar.setOnSeekBarChangeListener(mSeekListener);
            }
            mTitle.setText(title);
            mTitleLand.setText(title);
            updateNextPrevious(showNextPervious);

        } catch (Exception exception){
            DebugLog.log("Exception: "+ exception.toString());
        }
    }

    /**
     * Multi-zone only: sizes the surface and the placeholder image to the screen width at 16:9. A
     * screen 1080 px wide gives 1080*9/16 = 607 px high after integer division.
     */
    private void computeSurfaceSize() {
        if(isMultiZoneMode)
        {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int vWidth = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            Log.i(TAG, "computeSurfaceSize vWidth:"+vWidth);
            ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
            lp.width = vWidth;
            lp.height = vWidth*9/16;
            Log.i(TAG, "computeSurfaceSize lp.width:"+lp.width);
            Log.i(TAG, "computeSurfaceSize lp.height:"+lp.height);
            mSurface.setLayoutParams(lp);
            mMultiZoneImage.setLayoutParams(lp);
            mMultiZoneImage.invalidate();
            mSurface.invalidate();
        }
    }

    /**
     * Returns null when detached.
     */
    private ContentResolver getContentResolver() {
        if (getActivity() == null)
            return null;
        return getActivity().getContentResolver();
    }

    private Bundle getBundle()
    {
        return getArguments();
    }

    /**
     * On API 8 and later the rotation is read through reflection; any failure returns 0. Older
     * versions use getOrientation.
     */
    private int getScreenRotation() {
        Activity act = getActivity();
        if (act == null)
            return 0;
        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // if Build.VERSION.SDK_INT < 8 then display.getRotation() not existing
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            try {
                Method m = display.getClass().getDeclaredMethod("getRotation");
                return (Integer) m.invoke(display);
            } catch (Exception e) {
                return 0;
            }
        } else {
            return display.getOrientation();
        }
    }

    /**
     * Turns the current rotation into a fixed orientation request. defaultWide ends up true for
     * devices whose natural orientation is landscape: a tablet at ROTATION_90 reports
     * portrait-shaped dimensions, the flip makes it wide again, and 90 then maps to portrait.
     * Reverse orientations are requested only on API levels that have them.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private int getScreenOrientation() {
        Activity act = getActivity();
        if (act == null)
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int result;

        int rot = getScreenRotation();

        boolean defaultWide = display.getWidth() > display.getHeight();
        if (rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270)
            defaultWide = !defaultWide;

        if (defaultWide) {
            switch (rot) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ?
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) ?
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        } else {
            switch (rot) {
                case Surface.ROTATION_0:
                    result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ?
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    result = (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) ?
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                default:
                    result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return result;
    }

    /**
     * Receives playback and UI requests. It comes from newInstance or from an activity
     * implementing IPlayerCallback.
     */
    private IPlayerCallback playerCb;

    /**
     * An activity implementing IPlayerCallback always becomes the callback, replacing one set by
     * newInstance. Otherwise a callback set earlier is required, or a ClassCastException is
     * thrown.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof IPlayerCallback) {
            playerCb = (IPlayerCallback) activity;
        } else if (playerCb == null) {
            throw new ClassCastException(activity.toString()
                    + " must implement IPlayerCallback");
        }
    }

    /**
     * Rebuilds the track lists first when external subtitle files are present, then shows the
     * settings dialog.
     */
    public void showAdvancedOptions(View v) {
        final int[] location = new int[2];
        v.getLocationOnScreen(location);
        
        if (mSubtitleSelectedFiles.size() > 0)
        {
            setESTrackLists(true);
        } 
        
        advDialog.show();
    }

    /**
     * popupView becomes the content of advDialog here and of mPopupWindow in onViewCreated;
     * showAdvancedOptions shows the dialog.
     */
    private void initAdvSetting()
    {
        popupView =  getActivity().getLayoutInflater().inflate(R.layout.adv_setting, null);

        mPopQuality = popupView.findViewById(R.id.quality_layout);
        mPopQualityText = (TextView) popupView.findViewById(R.id.quality_tv);
        mPopSubtitle = popupView.findViewById(R.id.subtitle_layout);
        mPopSubtitleText = (TextView) popupView.findViewById(R.id.subtitle_tv);
        mPopAudioLang = popupView.findViewById(R.id.audio_layout);
        mPopAudioLangText = (TextView) popupView.findViewById(R.id.audio_lang_tv);

        advDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light))
                .setTitle(R.string.setting_title)
                .setView(popupView)
                .create();
        advDialog.setCanceledOnTouchOutside(true);
        advDialog.setOwnerActivity(getActivity());

    }


    /**
     * Builds the default volume dialog around the volume seekbar and its listener;
     * updateVolumeCtrl later replaces both.
     */
    private void initVolumeCtrl()
    {
        mVolumeCtrl =  getActivity().getLayoutInflater().inflate(R.layout.volume_ctrl, null);
        mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);
        mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);
        mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);
        

        volumeDialog = new AlertDialog.Builder(getActivity())
                .setView(mVolumeCtrl)
                .create();

        volumeDialog.setCanceledOnTouchOutside(true);
        volumeDialog.setOwnerActivity(getActivity());

    }
    
    /**
     * Runs after onCreateView, so popupView exists by now. The PopupWindow is focusable and closes
     * on outside touches; a background drawable is set because older platforms need one for
     * outside touches to dismiss it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // measure the popupwindow size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED); 
        int heightSpec= View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        popupView.measure(widthSpec, heightSpec);
        popWidth = popupView.getMeasuredWidth();
        popHeight = popupView.getMeasuredHeight();


        int width = Util.convertDpToPx(getActivity(), mPopWindowWidth);
        mPopupWindow = new PopupWindow(popupView,
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);

        mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));

    }


    // multizone
    @Override
    public void enableMultiZoneMode(MultiZoneParam multiZoneParam)
    {
        // A non-null parameter enters multi-zone mode and carries LibVLC's current position into
        // itemTime. null leaves the mode and stores the last remote time as the resume time, which
        // load uses for items missing from MediaDatabase. The parameter is then written into the
        // arguments, and load re-evaluates the mode from it.
        Bundle b  = getArguments();
        if (b != null)
        {
            if(multiZoneParam != null)
            {
                Log.i(TAG, "[QNAP]---enableMultiZoneMode true");
                mSurface.setKeepScreenOn(true);
                multiZoneParam.itemTime = mLibVLC.getTime();
                if (mMultiZoneImage != null)
                    mMultiZoneImage.setVisibility(View.VISIBLE);
                mPopAudioLang.setVisibility(View.GONE);
                mPopAudioLang.setOnClickListener(null);
                mPopSubtitle.setVisibility(View.GONE);
                mPopSubtitle.setOnClickListener(null);

                if (mSubtitle != null)
                    mSubtitle.setEnabled(false);
                if (mPopSubtitle != null)
                    mPopSubtitle.setEnabled(false);
            }
            else
            {
                Log.i(TAG, "[QNAP]---enableMultiZoneMode false");


                if(getActivity() != null)
                {
                    SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    if(mMultiZoneParam != null && mMultiZoneParam != null)
                    {
                        editor.putLong(VIDEO_RESUME_TIME, mMultiZoneParam.itemTime);
                    }
                    else
                    {
                        editor.putLong(VIDEO_RESUME_TIME, 0);
                    }
                    editor.commit();
                }


                if(mMultiZoneImage != null)
                    mMultiZoneImage.setVisibility(View.INVISIBLE);

                if (mMenu != null)
                    mMenu.setEnabled(true);


                updateChromecastUIStatus(false);
            }


            b.putSerializable("multiZoneParam", multiZoneParam);
        }

        load();

        addSubtitleToVLC();
    }

    @Override
    public void disableMultiZoneMode()
    {
        // Releases a kept control bar first so the overlay can fade again after leaving multi-zone
        // mode.
        showControlBarLayout(false);
        enableMultiZoneMode(null);
    }

    @Override
    public void dismissAllSettingDlg() {
        if (advDialog != null)
            advDialog.dismiss();
        if (mPopupWindow != null)
            mPopupWindow.dismiss();
        if (qualityDialog != null)
            qualityDialog.dismiss();
    }

    /**
     * Keeps the current position, read through getPlayTime, when switching to another path.
     */
    @Override
    public void changeLocation(String path)
    {
        long time = getPlayTime();
        changeLocation(path, time, true);
    }

    /**
     * Replaces the item but keeps the position. Multi-zone carries the time in the parameters;
     * otherwise the time becomes the one-shot resume time (-1 when resumeTime is false) and the
     * media list is cleared, so load appends the new item. Seek modes and the offset are reset
     * before loading.
     */
    @Override
    public void changeLocation(String path, long time, boolean resumeTime)
    {

        Bundle b  = getArguments();
        if (b != null)
        {
            b.putString("itemLocation", path);
            if(isMultiZoneMode && mMultiZoneParam != null)
            {
                mMultiZoneParam.itemTime = time;
                b.putSerializable("multiZoneParam", mMultiZoneParam);
            }
            else
            {
                //for vlc
                SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(VIDEO_RESUME_TIME, !resumeTime ? -1 : time);
                editor.commit();
                savedIndexPosition = -1;
                mLibVLC.getMediaList().clear();
            }


        }
        mSeekCallback = false;
        mLockSeek = false;
        // init
        resetPlayback = false;
        seekOffsetPos = 0;
        load();
        addSubtitleToVLC();

    }

    /**
     * Called with the remote position. Once it reaches itemLength, a synthetic end-reached event
     * is posted; it reaches the host through onPlayerEnd, while endReached itself is skipped in
     * multi-zone mode.
     */
    @Override
    public void updateMultiZonePlayTime(long time)
    {
        if(mMultiZoneParam != null)
        {
            mMultiZoneParam.itemTime = time;
            if(mMultiZoneParam.itemTime >= mMultiZoneParam.itemLength)
            {
                multiZoneStatus = MultiZonePlayEnd;
                Message msg = eventHandler.obtainMessage();
                msg.getData().putInt("event", EventHandler.MediaPlayerEndReached);      
                eventHandler.sendMessage(msg);

            }
            showOverlay();
        }
    }

    /**
     * After onPause has stopped LibVLC, the saved resume time (-1 if none) is returned instead of
     * LibVLC's position.
     */
    @Override
    public long getPlayTime()
    {
        long time = 0;
        if(isMultiZoneMode && mMultiZoneParam != null)
        {
            time = mMultiZoneParam.itemTime;
        }
        else
        {
            if (enterOnPause && getActivity() != null)
            {
                SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
                time = preferences.getLong(VIDEO_RESUME_TIME, -1);
            }
            else if (mLibVLC !=  null)
            {
                time = mLibVLC.getTime();
            }
        }
        return time;
    }

    public long getDuration()
    {
        long duration = 0;
        if (mLibVLC !=  null)
        {
            duration = mLibVLC.getLength();
        }
        return duration;
    }

    /**
     * A positive resumeTime is recorded as seekOffsetPos; any other value clears it.
     */
    @Override
    public void playLocation(String path, String title, String[] qualityItem, int qualityIndex, MultiZoneParam multizoneParam, long resumeTime)
    {
        if (resumeTime <= 0)
            seekOffsetPos = 0;
        else
            seekOffsetPos = resumeTime;
        playLocation(path, title, qualityItem, qualityIndex, multizoneParam);
    }

    /**
     * Writes the new item into the arguments and clears the stored resume time unless
     * setResumeTime armed it. It then reloads with an emptied media list, so load appends the item
     * at index 0.
     */
    @Override
    public void playLocation(String path, String title, String[] qualityItem, int qualityIndex, MultiZoneParam multizoneParam)
    {
        Bundle b  = getArguments();
        if (b == null)
        {
            b = new Bundle();
        }
        Log.i(TAG, "[QNAP]---playLocation location:"+path);
        Log.i(TAG, "[QNAP]---playLocation title:"+title);
        b.putString("itemLocation", path);
        b.putString("itemTitle", title);
        b.putSerializable("multiZoneParam", multizoneParam);
        b.putStringArray("qualityItem", qualityItem);
        b.putInt("qualityIndex", qualityIndex);

        if(!mResumePlayTime && getActivity() != null)
        {
            //reset the resume time
            SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(VIDEO_RESUME_TIME, -1);
            editor.commit();
        }
        mResumePlayTime = false;
        savedIndexPosition = -1;
        mLibVLC.getMediaList().clear();
        load();

        addSubtitleToVLC();
    }

    /**
     * Must be called before playLocation. It stores the time and sets mResumePlayTime so that
     * playLocation leaves the stored value in place.
     */
    public void setResumeTime(long time) {
        if (time <= 0){
            mResumePlayTime = false;
        }
        else{
            mResumePlayTime = true;
            //store the resume time
            SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(VIDEO_RESUME_TIME, time);
            editor.commit();
        }
    }
    /**
     * Shows or hides the portrait control panel and records the choice for dimStatusBar.
     */
    public void showPanel(boolean isShow)
    {
        // play/stop/backward/forward div

        isShowPanel = isShow;
        if (mPanelLayout != null)
            mPanelLayout.setVisibility(isShowPanel ? View.VISIBLE : View.GONE);
    }
   
    /**
     * Last volume reported by the host for multi-zone playback; -1 until set. updateVolumeCtrl
     * presets the dialog with it.
     */
    private int remoteVolume = -1;
    public void setVolumeSeekBarValue(int progress)
    {
        remoteVolume = progress;
    }


    /**
     * Builds a fresh volume view and dialog on every call and copies remoteVolume into the
     * parameters. mVolumnSeekbar, mVolumeImg and volumeDialog then point at the new instances,
     * which hideOverlay and setOverlayProgress use from then on.
     */
    private void updateVolumeCtrl()
    {

        volumeDialog = null;

        mVolumeCtrl =  getActivity().getLayoutInflater().inflate(R.layout.volume_ctrl, null);
        mVolumeImg = (ImageView) mVolumeCtrl.findViewById(R.id.volume_img);
        mVolumnSeekbar = (SeekBar) mVolumeCtrl.findViewById(R.id.volumeSeekBar);

        int volume = 0;
        
        if(mMultiZoneParam != null)
        {
            mMultiZoneParam.volume = remoteVolume;
            volume = remoteVolume;
        }

        // Set before the listener is attached, so this preset does not reach mVolumnSeekListener.
        mVolumnSeekbar.setProgress(volume);
        
        mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(mVolumeCtrl);
        volumeDialog = builder.create();


        volumeDialog.setCanceledOnTouchOutside(true);
        volumeDialog.setOwnerActivity(getActivity());
        volumeDialog.show();
    }


    /**
     * isControlBarKeep stops hideOverlay and keeps showOverlay from scheduling fade-outs.
     */
    public void showControlBarLayout(boolean isShow)
    {
        isControlBarKeep = isShow;
        if (mOverlayProgress != null && isShow) {
            mOverlayProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the delegated item as ended and posts a synthetic end-reached event through the same
     * path LibVLC events take.
     */
    public void videoOut()
    {
        DebugLog.log("QNAPvideoOut");
        multiZoneStatus = MultiZonePlayEnd;
        Message msg = eventHandler.obtainMessage();
        msg.getData().putInt("event", EventHandler.MediaPlayerEndReached);    
        eventHandler.sendMessage(msg);
    }

    /**
     * Host-reported state for delegated playback. Idle zeroes the time and disables seeking;
     * playing and paused update multiZoneStatus and show the overlay; the other states change
     * nothing.
     */
    public void setPlayerState(int state)
    {
        Log.i(TAG, "[QNAP]---setPlayerState playerState:"+state);
        switch(state)
        {
            case PLAYER_STATE_IDLE:
                if (mTime !=  null)
                    mTime.setText(Util.millisToString(0));
                if (mSeekbar !=  null) {
                    mSeekbar.setProgress(0);
                    mSeekbar.setEnabled(false);
                }
                break;
            case PLAYER_STATE_PLAYING:
                multiZoneStatus = MultiZonePlay;
                if (mSeekbar !=  null) {
                    mSeekbar.setEnabled(true);
                }
                showOverlay();
                break;
            case PLAYER_STATE_PAUSED:
                multiZoneStatus = MultiZonePause;
                showOverlay();
                break;
            case PLAYER_STATE_BUFFERING:
                break;
            case PLAYER_STATE_STOP:
                break;
            default:
                break;
        }
    }

    /**
     * Both stop showOverlay from scheduling a fade-out; only the first also blocks hideOverlay.
     */
    private boolean isControlBarKeep = false;
    private boolean isListMode = false;

    /**
     * true disables the subtitle controls and the seekbar and zeroes the time label; false
     * re-enables the menu and the seekbar.
     */
    public void updateChromecastUIStatus(boolean enble)
    {
        if (enble)
        {
            if (mSubtitle != null)
                mSubtitle.setEnabled(false);
            if (mPopSubtitle != null)
                mPopSubtitle.setEnabled(false);
            if (mSeekbar !=  null) {
                mSeekbar.setEnabled(false);
                mTime.setText(Util.millisToString(0));
            }
        }
        else
        {
            if (mMenu != null)
                mMenu.setEnabled(true);
            if (mSeekbar !=  null)
                mSeekbar.setEnabled(true);
        }
    }

    /**
     * Queues an external subtitle path for the next addSubtitleToVLC, optionally dropping earlier
     * ones first. A null or empty path only updates the stored path and name.
     */
    @Override
    public void setImportSubtitle(String subtitle_path, String mSubtitle_name, boolean clearOldSub) {
    	DebugLog.log("QNAP 1223 setImportSubtitle " + subtitle_path);
        if (clearOldSub) {
            mSubtitleSelectedFiles.clear();
        }
        subtitlePath = subtitle_path;
        subtitleDisplayName = mSubtitle_name;
        if (subtitlePath != null && !subtitlePath.isEmpty()){
            mSubtitleSelectedFiles.add(subtitlePath);
        }
    }

    /**
     * Enabled and focusable are switched together so a disabled button is also skipped by key
     * navigation; the same holds for the setters below.
     */
    public void setPreviousBtnStatus(boolean enable)
    {
        if(mPrevious != null)
        {
            mPrevious.setEnabled(enable);
            mPrevious.setFocusable(enable);
        }
    }

    public void setNextBtnStatus(boolean enable)
    {
        if(mNext != null)
        {
            mNext.setEnabled(enable);
            mNext.setFocusable(enable);
        }
    }

    public void setPlayPauseBtnStatus(boolean enable)
    {
        if(mPlayPause != null)
        {
            mPlayPause.setEnabled(enable);
            mPlayPause.setFocusable(enable);
        }
    }

    public void setSettingBtnStatus(boolean enable)
    {
        if(mMenu != null)
        {
            mMenu.setEnabled(enable);
            mMenu.setFocusable(enable);
        }
    }

    public void setSeekBarStatus(boolean enable)
    {
        if(mSeekbar != null)
        {
            mSeekbar.setEnabled(enable);
            mSeekbar.setFocusable(enable);
        }
    }

    public boolean isPlaying()
    {
        return mLibVLC.isPlaying();
    }

    /**
     * While true, showOverlay does nothing, so the controls stay as they are.
     */
    private boolean isMiniMode = false;

    public boolean isMiniMode() {
        return isMiniMode;
    }

    public void setMiniMode(boolean mode) {
        this.isMiniMode = mode;
        showOverlay();
    } 
    
    /**
     * List mode stops overlay fade-outs. Leaving it clears mShowing so the next showOverlay makes
     * the parts visible again.
     */
    public void setListMode(boolean mode) {
        isListMode = mode;
        if (!isListMode) {
            mShowing = false;
        }
    } 
    
    public int getControllBarHeight() {
        return mOverlayProgress.getHeight();
    }

    /**
     * Applied by load and by enableNextPrevious.
     */
    private boolean showNextPervious = true;
    private String subtitlePath = "";
    private String subtitleDisplayName = "";
    
    @Override
    public void enableNextPrevious(boolean show) {
        showNextPervious = show;
        updateNextPrevious(showNextPervious);
    }

    /**
     * lock takes effect at the next load, where the seekbar listener is attached or removed; seek
     * takes effect at once for drags.
     */
    @Override
    public void updateSeekControl(boolean lock, boolean seek) {
        mLockSeek = lock;
        mSeekCallback = seek;
    }

    private boolean mLockSeek = false;

    private void updateNextPrevious(boolean show) {
        if(!show) {
            if (mPrevious != null)
                mPrevious.setVisibility(View.GONE);
            if (mNext != null)
                mNext.setVisibility(View.GONE);
        } else {
            if (mPrevious != null)
                mPrevious.setVisibility(View.VISIBLE);
            if (mNext != null)
                mNext.setVisibility(View.VISIBLE);
        }
    }

    /**
     * true sets all three option labels to black; false greys only the subtitle label.
     */
    public void updateAdvOptionStyle(boolean enable)
    {
        if(enable)
        {
            if (getResources() != null)
            {
                mPopQualityText.setTextColor(getResources().getColor(R.color.black));
                mPopSubtitleText.setTextColor(getResources().getColor(R.color.black));
                mPopAudioLangText.setTextColor(getResources().getColor(R.color.black));
            }
        }
        else
        {
            mPopSubtitleText.setTextColor(getResources().getColor(R.color.text_color_disable));

        }
    }

    public void updatePlayerTitle(String title)
    {
        if(title != null)
        {
            mTitle.setText(title);
        }
    }

    /**
     * Non-positive offsets clear the offset.
     */
    @Override
    public void updateSeekOffset(long offpos)
    {
        if (offpos <= 0)
            seekOffsetPos = 0;
        else
            seekOffsetPos = offpos;
    }

    public View getPanelView()
    {
        return mPanelLayout;
    }

    /**
     * Behaves like showControlBarLayout: while kept, the progress bar is forced visible and does
     * not fade.
     */
    public void keepControlPanelDisplay(boolean isKeep)
    {
        isControlBarKeep = isKeep;
        if (isControlBarKeep)
        {
            mOverlayProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set when the end is reached with a seek offset, so play() then restarts through the host.
     * Cleared by play and changeLocation.
     */
    private boolean resetPlayback = false;
}
