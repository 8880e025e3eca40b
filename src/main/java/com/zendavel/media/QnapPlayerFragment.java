/*
 * Plays one media location through LibVLC on a SurfaceView and draws its own overlay controls,
 * keeping a portrait and a landscape copy of each control in step. The factory methods put the
 * location, title, quality list and optional multi-zone parameters into the arguments Bundle.
 * onCreateView binds views and obtains LibVLC, and every onResume runs load(), which re-reads that
 * Bundle, picks local or multi-zone mode and starts playback or restores a resume time. LibVLC
 * events arrive on eventHandler and are forwarded to the host's IPlayerCallback, while mHandler
 * drives overlay fading, the once-a-second progress refresh and surface resizing. onPause stores
 * the resume time and the chosen subtitle files in the "VlcSharedPreferences" file for the next
 * load().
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
import android.os.BatteryManager;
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
 * Implements IVideoPlayer so that LibVLC, once attached to the surface, reports video geometry
 * through setSurfaceSize. OnTouchListener receives gestures on the container passed to
 * onCreateView. The remaining overridden methods, such as changeLocation and enableMultiZoneMode,
 * are the host-facing controls.
 */
public class QnapPlayerFragment extends Fragment implements IVideoPlayer, View.OnTouchListener, IPlayerFunc{
	public final static String TAG = "VLC/VideoPlayerActivity";

	/**
	 * Name of the private SharedPreferences file that holds VIDEO_RESUME_TIME and
	 * VIDEO_SUBTITLE_FILES. It is separate from the default preferences that onCreateView reads
	 * for gesture, orientation and chroma settings.
	 */
	public static final String NAME = "VlcSharedPreferences";

	/* Sleep time */
	public static final String SLEEP_INTENT = "org.videolan.vlc.SleepIntent";

	// Preference keys
	public final static String VIDEO_SUBTITLE_FILES = "VideoSubtitleFiles";
	/**
	 * A value of -1 means there is no resume point. The key is written on view creation, in
	 * onPause, changeLocation, playLocation and when multi-zone mode is switched off. load() reads
	 * it only when MediaDatabase has no entry for the location, and then resets it to -1 so it is
	 * applied once.
	 */
	public static final String VIDEO_RESUME_TIME = "VideoResumeTime";

	// Surface size
	private static final int SURFACE_BEST_FIT = 0;
	/**
	 * Values 0 to 6 are the display modes that mSizeListener steps through in mCurrentSize,
	 * wrapping from SURFACE_ORIGINAL back to SURFACE_BEST_FIT. changeSurfaceSize switches on them.
	 */
	private static final int SURFACE_FIT_HORIZONTAL = 1;
	private static final int SURFACE_FIT_VERTICAL = 2;
	private static final int SURFACE_FILL = 3;
	private static final int SURFACE_16_9 = 4;
	private static final int SURFACE_4_3 = 5;
	private static final int SURFACE_ORIGINAL = 6;
	/**
	 * This is a handler message code, not a display mode. It is only ever compared with
	 * Message.what in VideoPlayerHandler, so its value sits apart from the SURFACE_* modes.
	 */
	private static final int SURFACE_SIZE = 3;
	/**
	 * Milliseconds from showOverlay until the queued FADE_OUT message hides the controls.
	 */
	private static final int OVERLAY_TIMEOUT = 4000;
	/**
	 * One hour in milliseconds. It is passed to showOverlay while a seek bar is being dragged, so
	 * the controls do not fade during the drag.
	 */
	private static final int OVERLAY_INFINITE = 3600000;
	/**
	 * Handler message codes for mHandler; SURFACE_SIZE is used for surface resizing.
	 */
	private static final int FADE_OUT = 1;
	private static final int SHOW_PROGRESS = 2;
	private static final int FADE_OUT_INFO = 4;
	/**
	 * Remote playback states kept in multiZoneStatus. play/pause/stop, setPlayerState, videoOut
	 * and updateMultiZonePlayTime set them. updateOverlayPausePlay, setOverlayProgress and
	 * mPlayPauseListener read them in place of LibVLC's own state.
	 */
	private static final int MultiZoneStop = 0;
	private static final int MultiZonePlay = 1;
	private static final int MultiZonePause = 2;
	private static final int MultiZonePlayEnd = 3;

	/* player playing state */
	public static final int PLAYER_STATE_NONE = 0;
	/**
	 * States passed in through setPlayerState. Only IDLE, PLAYING and PAUSED change anything
	 * there; the other values are ignored.
	 */
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;
	public static final int PLAYER_STATE_STOP = 5;

	/**
	 * Records which gesture the current touch has claimed. ACTION_DOWN resets it to TOUCH_NONE,
	 * and each do*Touch method returns early once a different action has claimed it, so one drag
	 * changes only volume, brightness or position.
	 */
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_VOLUME = 1;
	private static final int TOUCH_BRIGHTNESS = 2;
	private static final int TOUCH_SEEK = 3;

	/**
	 * Obtained in onCreateView from Util.getLibVlcInstance; it stays null if that call throws.
	 * updateOverlayPausePlay and setOverlayProgress check for null before using it.
	 */
	private LibVLC mLibVLC;

	private SurfaceHolder mSurfaceHolder;
	private SurfaceView mSurface;
	private FrameLayout mSurfaceFrame;
	/**
	 * Set in load() to LibVLC.PathToURI of the "itemLocation" argument. It is the key for every
	 * MediaDatabase lookup and update, and the source of the decoded title.
	 */
	private String mLocation;
	private int mCurrentSize = 0;

	// size of the video
	private int mVideoHeight;
	/**
	 * These hold the last geometry reported to setSurfaceSize. The layout-change listener, the
	 * UI-visibility listener and onConfigurationChanged pass them back into setSurfaceSize so the
	 * surface can be resized without a new report from LibVLC.
	 */
	private int mVideoWidth;
	private int mVideoVisibleHeight;
	private int mVideoVisibleWidth;
	private int mSarNum;
	private int mSarDen;

	// size of the surface
	private int mSurfaceYDisplayRange;
	/**
	 * Read from the "screen_orientation_value" preference. The value 100 makes onCreateView lock
	 * to the current orientation through getScreenOrientation. lockScreen and unlockScreen change
	 * the requested orientation only when this equals SCREEN_ORIENTATION_SENSOR.
	 */
	private int mScreenOrientation;

	// -1 is a valid track (Disable)
	private int mLastAudioTrack = -1;
	/**
	 * Track ids to restore after playback starts. Because -1 is a real subtitle choice meaning
	 * "disabled", the "nothing to restore" value is -2 for subtitles but -1 for audio; setESTracks
	 * tests >= -1 and >= 0 to match, and resets each one after applying it.
	 */
	private int mLastSpuTrack = -2;
	private AudioManager mAudioManager;
	/**
	 * Highest STREAM_MUSIC volume index. It is the seek-bar maximum in local mode and the scale
	 * for vertical volume swipes.
	 */
	private int mAudioMax;

	// Touch
	private int mTouchAction;
	/**
	 * Raw screen coordinates captured at ACTION_DOWN. Every later move is measured from these
	 * points, not from the previous move, so the changes passed to the gesture methods are
	 * cumulative for the whole drag.
	 */
	private float mTouchX;
	private float mTouchY;
	/**
	 * Stream volume at ACTION_DOWN. doVolumeTouch adds its cumulative delta to this base value, so
	 * it never reads the volume again in the middle of a drag.
	 */
	private float mVol;

	// Overlay
	private SeekBar mSeekbar;
	private SeekBar mSeekbarLand;
	/**
	 * Index of the current item in LibVLC's media list, or -1 when no list has been built. load()
	 * replays it when it is non-negative, play() replays it after the end was reached, and
	 * endReached expands the entry at this index.
	 */
	protected int savedIndexPosition = -1;
	/**
	 * Popup width in dp; onViewCreated converts it to pixels through Util.convertDpToPx.
	 */
	private static final int mPopWindowWidth = 150;
	// Volumn ctrl
	private View mVolumeCtrl;
	private ImageView mVolumeImg;
	/**
	 * This bar lives inside the volume dialog's own layout, not in the fragment view.
	 * updateVolumeCtrl replaces it with a freshly inflated one each time the multi-zone volume
	 * dialog opens.
	 */
	private SeekBar mVolumnSeekbar;
	private ViewGroup mVolumnSeekBarOverlay;
	private ImageButton mVolumnPlusBtn;
	private SeekBar mVolumnSeekbarLand;
	private ViewGroup mVolumnSeekBarOverlayLand;
	private ImageButton mVolumnPlusBtnLand;

	private TextView mTime;
	private TextView mLength;
	private TextView mTitle;
	private TextView mInfo;

	private TextView mTimeLand;
	private TextView mLengthLand;
	private TextView mTitleLand;
	private TextView mInfoLand;

	private TextView mSysTime;
	private TextView mBattery;
	private TextView mSysTimeLand;
	private TextView mBatteryLand;

	private ImageButton mPlayPause;
	private ImageButton mBackward;
	private ImageButton mForward;
	private ImageButton mStop;
	private ImageButton mMenu;

	private ImageButton mPlayPauseLand;
	private ImageButton mBackwardLand;
	private ImageButton mForwardLand;
	private ImageButton mStopLand;
	private ImageButton mMenuLand;

	private View mOverlayHeader;
	private View mOverlayOption;
	private View mOverlayProgress;
	private View mOverlayHeaderLand;
	private View mOverlayOptionLand;
	private View mOverlayProgressLand;
	
	private View expandFs;
	// Last system UI visibility seen by the listener
	private int mUiVisibility = -1;

	private ImageButton mLock;
	private ImageButton mSize;
	private ImageButton mAudioTrack;
	private ImageButton mSubtitle;
	private ImageButton mVolume;

	private View mPopAudioLang;
	private View mPopSubtitle;
	private View mPopQuality;
	/**
	 * Created in onViewCreated around popupView. hideOverlay and the track and quality listeners
	 * dismiss it.
	 */
	private PopupWindow mPopupWindow;

	/**
	 * The adv_setting layout, inflated once in initAdvSetting. It serves as the content of
	 * advDialog and also of mPopupWindow, and holds the quality, subtitle and audio rows.
	 */
	private View popupView;
	private AlertDialog advDialog;
	private AlertDialog volumeDialog;
	//quality
	private String[] mQualityItem;
	/**
	 * The quality index currently in use, also written back to the arguments so that later load()
	 * calls keep it. mQualitySelectedItem holds the choice inside the open dialog until OK commits
	 * it.
	 */
	private int mQualityIndex;
	private int mQualitySelectedItem;
	
	// Tracks & Subtitles
	private Map<Integer, String> mAudioTracksList;
	/**
	 * Both maps take a LibVLC track id as key and a description as value. The dialogs show the
	 * values and, on OK, look up the id by matching the chosen description text; the first entry
	 * with that text wins.
	 */
	private Map<Integer, String> mSubtitleTracksList;
	private int mAudioTrackSeletedItem;
	private int mSubtitleSeletedItem;

	private boolean mDisplayRemainingTime = false;
	/**
	 * Set by endReached when the item finished and no playlist expansion happened. play() then
	 * clears it and restarts with playIndex, because plain play() follows a different path.
	 */
	private boolean mEndReached;
	/**
	 * Cleared on every load(). It becomes true either through the LibVLC event case that also
	 * clears the surface background, or in load() for multi-zone items. Seek gestures, seek() and
	 * seek-bar changes do nothing while it is false.
	 */
	private boolean mCanSeek;

	private boolean mEnableBrightnessGesture;
	private boolean mIsLocked = false;
	private boolean mEnableJumpButtons;

	// Multi-zone
	private MultiZoneParam mMultiZoneParam;
	private ImageView mMultiZoneImage = null;

	/**
	 * The panel is linked to the fragment before the arguments are set. The defaults
	 * fromStart=true and itemPosition=0 make load() ignore any time stored in MediaDatabase.
	 * Because dontParse is false, load() also skips the "continue at itemPosition" branch and
	 * builds a new media list from itemLocation.
	 */
	public static QnapPlayerFragment newInstance(PlayerPanel panel, String itemLocation, String itemTitle, String[] qualityItem, int qualityIndex, MultiZoneParam param) {
		QnapPlayerFragment f = new QnapPlayerFragment();
		panel.setContainer(f);
		f.panel = panel;
		Bundle args = new Bundle();
		args.putString("itemLocation", itemLocation);
		args.putString("itemTitle", itemTitle);
		args.putBoolean("dontParse", false);
		args.putBoolean("fromStart", true);
		args.putInt("itemPosition", 0);
		args.putSerializable("multiZoneParam", param);
		args.putStringArray("qualityItem", qualityItem);
		args.putInt("qualityIndex", qualityIndex);
		f.setArguments(args);
		return f;
	}
	
	public static QnapPlayerFragment newInstance(String itemLocation, String itemTitle, String[] qualityItem, int qualityIndex) {
		return newInstance(new DefaultPlayerPanel(), itemLocation, itemTitle, qualityItem, qualityIndex, null);
	}

	public static QnapPlayerFragment newInstance(String itemLocation, String itemTitle) {
		return newInstance(itemLocation, itemTitle, null, 0);
	}
	
	/**
	 * List of ArrayList for SubtitleSelectFiles
	 */
	private ArrayList<String> mSubtitleSelectedFiles = new ArrayList<String>();
	private boolean  fullscreen = false;
	/**
	 * Derived in load() from mMultiZoneParam being non-null. When true, play, pause, stop,
	 * forward, backward and seek-bar releases go to playerCb instead of LibVLC, and the overlay
	 * never fades on its own.
	 */
	private boolean isMultiZoneMode = false;
	private int multiZoneStatus = MultiZoneStop;
	
	/**
	 * Indicates whether the control bar is display
	 */
	private boolean mShowing;
	
	/**
	 * Volume to show in the multi-zone volume control
	 */
	private int remoteVolume = -1;
	
	/**
	 * When true, showOverlay posts no FADE_OUT message, so the controls stay visible until the
	 * user hides them. It is set through showControlBarLayout.
	 */
	private boolean isControlBarKeep = false;
	
	private View view;
	/**
	 * The host activity, cast in onAttach, which throws unless the activity implements
	 * IPlayerCallback. Event handling and the overlay call it without a null check.
	 */
	private IPlayerCallback playerCb;
	private PlayerPanel panel;
	
	/**
	 * Whether the control panel is shown
	 */
	private boolean isShowPanel;

	/**
	 * Everything here must be bound before onResume runs load(), which uses the surface, the popup
	 * rows and LibVLC. If LibVLC initialisation fails, the method returns early. In that case
	 * eventHandler is not registered, no orientation is requested and the container gets no touch
	 * listener.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		view = inflater.inflate(R.layout.player, container, false);
		// The surface is resized whenever the view's bounds move, using the last reported video
		// geometry. Before any video size arrives, those fields are 0, so setSurfaceSize returns
		// at once.
		if (Util.isHoneycombOrLater()){
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom){
                        setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
                    }
                }
            });
		}
		//setupSettings
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());

        if (Util.isICSOrLater()) {
            view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                	// The listener can fire after the fragment has left its activity, and both
                	// setSurfaceSize's layout work and isFinishing need it attached.
                	if (QnapPlayerFragment.this.getActivity() != null) {	//Make sure context not null
                		if (visibility != mUiVisibility) {
                			setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);

                			// A visibility of 0 means the system bars came back. If the overlay is
                			// hidden at that moment, it is shown so that the controls appear
                			// together with the bars.
                			if (visibility == 0 && !mShowing && !QnapPlayerFragment.this.getActivity().isFinishing()) {
                				showOverlay();
                			}
                			mUiVisibility = visibility;
                		}
                	}
                }
            });
        }
        mPanelLayout = (ViewGroup) this.findViewById(R.id.panelLayout);
        mPanelLayoutLand = (ViewGroup) this.findViewById(R.id.panelLayout_land);
		// Player UI
		mOverlayHeader = this.findViewById(R.id.player_overlay_header);
		mOverlayOption = this.findViewById(R.id.option_overlay);
		mOverlayProgress = this.findViewById(R.id.progress_overlay);

		mOverlayHeaderLand = this.findViewById(R.id.player_overlay_header_land);
		mOverlayOptionLand = this.findViewById(R.id.option_overlay_land);
		mOverlayProgressLand = this.findViewById(R.id.progress_overlay_land);
		
		// Header
		mTitle = (TextView) findViewById(R.id.player_overlay_title);
		mSysTime = (TextView) findViewById(R.id.player_overlay_systime);
		mBattery = (TextView) findViewById(R.id.player_overlay_battery);

		mTitleLand = (TextView) findViewById(R.id.player_overlay_title_land);
		mSysTimeLand = (TextView) findViewById(R.id.player_overlay_systime_land);
		mBatteryLand = (TextView) findViewById(R.id.player_overlay_battery_land);
		// Progress
		mTime = (TextView) findViewById(R.id.player_overlay_time);
		mTime.setOnClickListener(mRemainingTimeListener);
		mLength = (TextView) findViewById(R.id.player_overlay_length);
		mLength.setOnClickListener(mRemainingTimeListener);
		mInfo = (TextView) findViewById(R.id.player_overlay_info);

		mTimeLand = (TextView) findViewById(R.id.player_overlay_time_land);
		mTimeLand.setOnClickListener(mRemainingTimeListener);
		mLengthLand = (TextView) findViewById(R.id.player_overlay_length_land);
		mLengthLand.setOnClickListener(mRemainingTimeListener);
		mInfoLand = (TextView) findViewById(R.id.player_overlay_info_land);

		mEnableBrightnessGesture = pref.getBoolean("enable_brightness_gesture", true);
		// The preference is stored as a string and parsed here, so a value that is not numeric
		// would throw NumberFormatException out of onCreateView.
		mScreenOrientation = Integer.valueOf(
		        pref.getString("screen_orientation_value", "4" /*SCREEN_ORIENTATION_SENSOR*/));
		
		mEnableJumpButtons = pref.getBoolean("enable_jump_buttons", true);

		// Buttons
		mPlayPause = (ImageButton) findViewById(R.id.player_overlay_play);
		mPlayPause.setOnClickListener(mPlayPauseListener);
		mBackward = (ImageButton) findViewById(R.id.player_overlay_backward);
		mBackward.setOnClickListener(mBackwardListener);
		mForward = (ImageButton) findViewById(R.id.player_overlay_forward);
		mForward.setOnClickListener(mForwardListener);
		mStop = (ImageButton) findViewById(R.id.player_overlay_stop);
		mStop.setOnClickListener(mStopListener);
		
		mVolume = (ImageButton) findViewById(R.id.player_volume_setting);
		mVolume.setOnClickListener(mVolumeSettingListener);

		mAudioTrack = (ImageButton) findViewById(R.id.player_overlay_audio);
		// The audio and subtitle buttons start hidden. setESTrackLists shows them and gives them
		// listeners only after playback reports enough tracks.
		mAudioTrack.setVisibility(View.GONE);
		mSubtitle = (ImageButton) findViewById(R.id.player_overlay_subtitle);
		mSubtitle.setVisibility(View.GONE);
		mLock = (ImageButton) findViewById(R.id.lock_overlay_button);
		mLock.setOnClickListener(mLockListener);
		mSize = (ImageButton) findViewById(R.id.player_overlay_size);
		mSize.setOnClickListener(mSizeListener);
		
		// These two calls create popupView, the popup rows, advDialog, mVolumnSeekbar and
		// volumeDialog. lockScreen, setOverlayProgress, setESTrackLists and load() all use these
		// objects, so the calls must stay before any of those can run.
		this.initAdvSetting();
		this.initVolumeCtrl();
		
		mMenu = (ImageButton) findViewById(R.id.player_overlay_adv_function);
		//Show the Menu when onClick
		mMenu.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showAdvancedOptions(v);
			}
			
		});
		
		mMenuLand = (ImageButton) findViewById(R.id.player_overlay_adv_function_land);
		mMenuLand.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showAdvancedOptions(v);
			}
			
		});

		mPlayPauseLand = (ImageButton) findViewById(R.id.player_overlay_play_land);
		mPlayPauseLand.setOnClickListener(mPlayPauseListener);
		mBackwardLand = (ImageButton) findViewById(R.id.player_overlay_backward_land);
		mBackwardLand.setOnClickListener(mBackwardListener);
		mForwardLand = (ImageButton) findViewById(R.id.player_overlay_forward_land);
		mForwardLand.setOnClickListener(mForwardListener);
		mStopLand = (ImageButton) findViewById(R.id.player_overlay_stop_land);
		mStopLand.setOnClickListener(mStopListener);

		// Surface
		mSurface = (SurfaceView) this.findViewById(R.id.player_surface);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceFrame = (FrameLayout) this.findViewById(R.id.player_surface_frame);
		// The "YV12" preference takes effect only on Gingerbread or later. "RV16" selects RGB_565,
		// and anything else, including the empty default, selects RGBX_8888. surfaceChanged logs
		// which format the holder ended up with.
		String chroma = pref.getString("chroma_format", "");
		if(Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
			mSurfaceHolder.setFormat(ImageFormat.YV12);
		} else if (chroma.equals("RV16")) {
			mSurfaceHolder.setFormat(PixelFormat.RGB_565);
		} else {
			mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
		}
		// mSurfaceCallback attaches LibVLC to the surface each time the surface changes and
		// detaches it when the surface is destroyed.
		mSurfaceHolder.addCallback(mSurfaceCallback);
		
		mMultiZoneImage = (ImageView)findViewById(R.id.player_overlay_multizone);
		mSeekbar = (SeekBar)findViewById(R.id.player_overlay_seekbar);
		// The portrait and landscape position bars share mSeekListener, and both volume bars share
		// mVolumnSeekListener. Each listener therefore acts the same whichever copy is touched.
		mSeekbar.setOnSeekBarChangeListener(mSeekListener);
		// add volume bar
		mVolumnSeekBarOverlay = (ViewGroup) this.findViewById(R.id.volumn_seekbar_overlay);
				
		mVolumnPlusBtn = (ImageButton) this.findViewById(R.id.volumn_plus);
		mVolumnPlusBtn.setOnClickListener(mVolumnPlusListener);
		
		// add land volume bar
		mSeekbarLand = (SeekBar)findViewById(R.id.player_overlay_seekbar_land);
		mSeekbarLand.setOnSeekBarChangeListener(mSeekListener);
		mVolumnSeekBarOverlayLand = (ViewGroup) this.findViewById(R.id.volumn_seekbar_overlay_land);
		mVolumnSeekbarLand = (SeekBar) this.findViewById(R.id.volumn_seekBar_land);
		mVolumnSeekbarLand.setOnSeekBarChangeListener(mVolumnSeekListener);
		mVolumnPlusBtnLand = (ImageButton) this.findViewById(R.id.volumn_plus_land);
		mVolumnPlusBtnLand.setOnClickListener(mVolumnPlusListener);
		
		
		mAudioManager = (AudioManager) this.getActivity().getSystemService(Context.AUDIO_SERVICE);		
		mAudioMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		mEndReached = false;
		// The resume time and subtitle list are reset each time the view is created, so load()
		// cannot pick up values saved for an earlier item.
		SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(VIDEO_RESUME_TIME, -1);
		editor.putString(VIDEO_SUBTITLE_FILES, null);
		editor.commit();

		// Battery broadcasts update both battery labels, and SLEEP_INTENT finishes the activity.
		// onDestroy unregisters this receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(QnapPlayerFragment.SLEEP_INTENT);
		getActivity().registerReceiver(mReceiver, filter);

		try {
			mLibVLC = Util.getLibVlcInstance(getActivity());
		} catch (LibVlcException e) {
			Log.d(TAG, "LibVLC initialisation failed");
			return view;
		}

		EventHandler em = EventHandler.getInstance();
		em.addHandler(eventHandler);
		this.getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// 100 stands for "keep the current orientation", resolved through getScreenOrientation.
		// Any other value is passed to setRequestedOrientation directly.
		this.getActivity().setRequestedOrientation(mScreenOrientation != 100 ? mScreenOrientation : getScreenOrientation());

		expandFs = this.findViewById(R.id.expandFs);
		// Gestures are taken from the container that holds the fragment, not from the inflated
		// view, and onTouch returns true to keep receiving the rest of each gesture.
		container.setOnTouchListener(this);
		
		return view;
	}

	/**
	 * Looks up a view inside the inflated player layout. It only works after onCreateView has
	 * assigned the view field.
	 */
	private View findViewById(int id) {
		return view.findViewById(id);
	}

	/**
	 * Works out a resume point and then stops playback. Example: length 600000 and time 120000
	 * save 115000, five seconds earlier. Time 597000 is within 5000 of the end, so 0 is saved. An
	 * unknown length of 0 gives a negative difference, which also saves 0.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		long time = mLibVLC.getTime();
		long length = mLibVLC.getLength();

		// remove saved position if in the last 5 seconds
		if (length - time < 5000) {
			time = 0;
		} else {
			time -= 5000; // go back 5 seconds
		}
		mLibVLC.stop();
		mSurface.setKeepScreenOn(false);

		/* Save the resume time and the subtitle list */
		if (getActivity() != null) {
			SharedPreferences preferences = getActivity().getSharedPreferences(
					NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();

			// The time is stored only for seekable media. The MediaDatabase row is updated only if
			// the location already exists there, while the preference is written in every seekable
			// case.
			if (time >= 0 && mCanSeek) {
				if (MediaDatabase.getInstance(this.getActivity()).mediaItemExists(
						mLocation)) {
					MediaDatabase.getInstance(this.getActivity()).updateMedia(
							mLocation, MediaDatabase.mediaColumn.MEDIA_TIME, time);
				}
				editor.putLong(VIDEO_RESUME_TIME, time);
			}

			/* Save the subtitles list */
			String subtitleList_serialized = null;
			// An empty list stores null, which also erases any list saved before.
			if (mSubtitleSelectedFiles.size() > 0) {
				Log.d(TAG, "Saving selected subtitle files");
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(bos);
					oos.writeObject(mSubtitleSelectedFiles);
					oos.flush();
					// The list is stored as an ISO-8859-1 string, one char a byte, and read back
					// in load() with getBytes("ISO-8859-1").
					subtitleList_serialized = bos.toString("ISO-8859-1");
				} catch (IOException e) {
				}
			}
			editor.putString(VIDEO_SUBTITLE_FILES, subtitleList_serialized);

			editor.commit();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.i(TAG, "onStop");
	}

	/**
	 * Undoes the registrations made in onCreateView, clears LibVLC's media list and detaches the
	 * panel from this fragment.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
		if(getActivity() != null) getActivity().unregisterReceiver(mReceiver);
		EventHandler em = EventHandler.getInstance();
		em.removeHandler(eventHandler);
		mAudioManager = null;
		mLibVLC.getMediaList().clear();
		
		panel.setContainer(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");
		// load() starts or restores playback first. The delayed check then pauses it if the device
		// turned out to be on its lock screen half a second later.
		load();

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Activity act = getActivity();
				if(act != null){
					if (mLibVLC != null && mLibVLC.isPlaying()){
						KeyguardManager km = (KeyguardManager)act.getSystemService(Context.KEYGUARD_SERVICE);
						if(km.inKeyguardRestrictedInputMode()){
							//it is locked
							mLibVLC.pause();
						}
					}
				}
			}
		}, 500);
		// Runs after load() has started the item, so every user-picked subtitle, including files
		// merged in from preferences by load(), is added to the current playback.
		if (mSubtitleSelectedFiles.size() > 0) {
			for (String file : mSubtitleSelectedFiles) {
				Log.i(TAG, "Adding user-selected subtitle " + file);
				mLibVLC.addSubtitleTrack(file);
			}
		}
	}

	/**
	 * A picked file's path joins mSubtitleSelectedFiles. It reaches LibVLC on the following
	 * onResume, which adds every entry of that list.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            if (data.getDataString() == null) {
                Log.d(TAG, "Subtitle selection dialog was cancelled");
            }
            if (data.getData() != null) {
                mSubtitleSelectedFiles.add(data.getData().getPath());
            }
        }
    }

	/**
	 * computeSurfaceSize re-applies the 16:9 multi-zone layout for the new screen width, and then
	 * the video surface is resized to the new bounds.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    computeSurfaceSize();
	    setSurfaceSize(mVideoWidth, mVideoHeight, mVideoVisibleWidth, mVideoVisibleHeight, mSarNum, mSarDen);
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * Holds its fragment only weakly through WeakHandler, so queued fade, progress and resize
	 * messages neither keep a destroyed fragment alive nor touch it after it is collected.
	 */
	private static class VideoPlayerHandler extends WeakHandler<QnapPlayerFragment> {
		public VideoPlayerHandler(QnapPlayerFragment owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			QnapPlayerFragment activity = getOwner();
			if(activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.what) {
			case FADE_OUT:
				activity.hideOverlay(false);
				break;
			case FADE_OUT_INFO:
				activity.fadeOutInfo();
				break;
			case SHOW_PROGRESS:
				int pos = activity.setOverlayProgress();
				if (activity.canShowProgress()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// The next refresh is scheduled for the next whole second of playback time.
					// For example, position 12340 ms gives a delay of 1000 - 340 = 660 ms. The
					// loop stops once canShowProgress is false, and showOverlay restarts it.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			case SURFACE_SIZE:
				activity.changeSurfaceSize();
				break;
			}
		}
	}


	/**
	 * A zero width or height is ignored, so a report with no video keeps the previous geometry.
	 */
	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		if(width * height == 0)
			return;

		mVideoHeight = height;
		mVideoWidth = width;
		mVideoVisibleHeight = visible_height;
		mVideoVisibleWidth = visible_width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		// Message SURFACE_SIZE runs changeSurfaceSize through mHandler, so the layout change happens on the
		// handler's thread whatever thread calls this.
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}
	
	/**
	 * On API 18 and later, SCREEN_ORIENTATION_LOCKED freezes the current rotation. Older versions
	 * request the computed current orientation instead. Both seek bars, both volume bars, the time
	 * labels and the menus are disabled. Passing true to hideOverlay hides the controls at once,
	 * without a fade.
	 */
	private void lockScreen() {
		if(getActivity() != null && mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			if(Build.VERSION.SDK_INT >= 18){
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
	 * mShowing is cleared before showOverlay so that it takes its first-show path and makes the
	 * play button and progress views visible again.
	 */
	private void unlockScreen() {
		if(getActivity() != null && mScreenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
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
	 * Removing any pending FADE_OUT_INFO first means the newest message gets its full duration
	 * rather than vanishing on an older timer.
	 */
	private void showInfo(String text, int duration) {
		//for portrait
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		//for land
		mInfoLand.setVisibility(View.VISIBLE);
		mInfoLand.setText(text);
		
		mHandler.removeMessages(FADE_OUT_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	private void showInfo(int textid, int duration) {
		//for portrait
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(textid);
		//for land
		mInfoLand.setVisibility(View.VISIBLE);
		mInfoLand.setText(textid);
		
		mHandler.removeMessages(FADE_OUT_INFO);
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, duration);
	}

	/**
	 * No fade is scheduled, so the text stays on screen. mSeekListener uses this while dragging
	 * and calls hideInfo when the drag ends.
	 */
	private void showInfo(String text) {
		mInfo.setVisibility(View.VISIBLE);
		mInfo.setText(text);
		mInfoLand.setVisibility(View.VISIBLE);
		mInfoLand.setText(text);
		mHandler.removeMessages(FADE_OUT_INFO);
	}

	private void hideInfo(int delay) {
		mHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
	}

	private void hideInfo() {
		hideInfo(0);
	}

	/**
	 * Only a label that is currently visible gets the fade animation, and both labels end up
	 * INVISIBLE either way. The activity check guards the animation load when a delayed message
	 * arrives after detach.
	 */
	private void fadeOutInfo() {
		if (getActivity() != null) {
			if (mInfo.getVisibility() == View.VISIBLE) {
				mInfo.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_out));
			}
			mInfo.setVisibility(View.INVISIBLE);
			
			if (mInfoLand.getVisibility() == View.VISIBLE) {
				mInfoLand.startAnimation(AnimationUtils.loadAnimation(this.getActivity(), android.R.anim.fade_out));
			}
			mInfoLand.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * eventHandler is registered with LibVLC's EventHandler singleton in onCreateView and removed
	 * in onDestroy. mHandler carries the fade, progress and resize messages.
	 */
	private final Handler eventHandler = new VideoPlayerEventHandler(this);
	private final Handler mHandler = new VideoPlayerHandler(this);

	/**
	 * The progress loop keeps running only while the overlay is shown, no bar is being dragged and
	 * LibVLC is playing. mDragging is shared by the position and volume bars.
	 */
	private boolean canShowProgress() {
		return !mDragging && mShowing && mLibVLC.isPlaying();
	}

	/**
	 * Reads the "event" int from each message's data and forwards the event to playerCb.
	 * updateOverlayPausePlay runs after every message, handled or not, so the play/pause icon
	 * always follows the latest state.
	 */
	private static class VideoPlayerEventHandler extends WeakHandler<QnapPlayerFragment> {
		public VideoPlayerEventHandler(QnapPlayerFragment owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			QnapPlayerFragment activity = getOwner();
			if(activity == null) // WeakReference could be GC'ed early
				return;

			switch (msg.getData().getInt("event")) {
			// On playback start, the overlay is shown, both track lists are rebuilt, and the audio
			// and subtitle tracks remembered by load() are applied.
			case 260:
				Log.i(TAG, "MediaPlayerPlaying");
				activity.showOverlay();
				activity.setESTrackLists(true);
				activity.setESTracks();
				activity.playerCb.onPlayerPlay();
				break;
			case 261:
				Log.i(TAG, "MediaPlayerPaused");
				activity.playerCb.onPlayerPause();
				break;
			case 262:
				Log.i(TAG, "MediaPlayerStopped");
				activity.playerCb.onPlayerStop();
				activity.mSurface.setBackgroundColor(Color.BLACK);
				break;
			case 265:
				Log.i(TAG, "MediaPlayerEndReached");
				// In multi-zone mode the local end handling is skipped. videoOut and
				// updateMultiZonePlayTime post this same event code so the host still gets
				// onPlayerEnd.
				if(!activity.isMultiZoneMode) activity.endReached();
				activity.playerCb.onPlayerEnd();
				break;
			case 266:
				Log.i(TAG, "MediaPlayerEncounteredError");
				activity.encounteredError();
				activity.playerCb.encounterError();
				break;
			case 268:
				// This case makes the media seekable and clears the black background that the
				// stopped case set.
				if (!activity.mCanSeek) {
					activity.mCanSeek = true;
				}
				activity.mSurface.setBackgroundResource(0);
				break;
			case 274:
				Log.i(TAG, "MediaPlayerVout");
				activity.handleVout(msg);
				activity.playerCb.onVideoOut();
				break;
			default:
				Log.e(TAG, String.format("Event not handled (0x%x)", msg.getData().getInt("event")));
				break;
			}
			activity.updateOverlayPausePlay();
		}
	}

	/**
	 * expandMedia returning 0 means the entry at savedIndexPosition became a playlist. The list is
	 * then reloaded one second later on eventHandler. Otherwise mEndReached is set, so the next
	 * play() restarts the item through playIndex.
	 */
	private void endReached() {
		if (mLibVLC.getMediaList().expandMedia(savedIndexPosition) == 0) {
			Log.d(TAG, "Found a video playlist, expanding it");
			eventHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					load();
				}
			}, 1000);
		} else
			mEndReached = true;
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, which passes the error on to
	 * playerCb.handlePlayError.
	 */
	private void encounteredError() {
		if (this.getActivity() == null) return;
		AlertDialog dialog = new AlertDialog.Builder(this.getActivity())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						if (playerCb != null) playerCb.handlePlayError();
					}
				})
				.setTitle(R.string.encountered_error_title)
				.setMessage(R.string.encountered_error_message)
				.setCancelable(false)
				.create();
		dialog.show();
	}

	private void handleVout(Message msg) {
		if (msg.getData().getInt("data") == 0 && !mEndReached) {
			Log.i(TAG, "Video track lost, switching to audio");
		}
	}

	/**
	 * Swaps the view's width and height when they disagree with the configured orientation, then
	 * fits the video into them by mCurrentSize. Example for BEST_FIT: a 1920x1080 view showing
	 * 640x480 video with SAR 1:1 gives ar 1.333 and dar 1.778. Since dar is not below ar, dw
	 * becomes 1080 * 1.333 = 1440, so the frame is 1440x1080.
	 */
	private void changeSurfaceSize() {
		if(getView() == null) return;
		int sw = getView().getWidth();
        int sh = getView().getHeight();
		double dw = sw, dh = sh;

		Log.e(TAG, "sw, sh: " + sw + ", " + sh);
		boolean isPortrait;
		isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (sw > sh && isPortrait || sw < sh && !isPortrait) {
			dw = sh;
			dh = sw;
		}
		
		if(dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}
		Log.e(TAG, "mVideoWidth, mVideoHeight: " + mVideoWidth + ", " + mVideoHeight);
		// compute the aspect ratio
        double ar, vw;
        // A SAR other than 1 widens or narrows the visible width before computing ar. Example:
        // 720x576 visible with SAR 16:15 gives vw = 768 and ar = 768 / 576 = 1.333.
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
        Log.e(TAG, "mVideoVisibleWidth, mVideoVisibleHeight, ar: "
                + mVideoVisibleWidth + ", " + mVideoVisibleHeight + ", " + ar);
		// compute the display aspect ratio
		double dar = dw / dh;
		
		switch (mCurrentSize) {
		case SURFACE_BEST_FIT:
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
		// dw and dh stay equal to the view size, so the picture is stretched to fill it whatever
		// its aspect ratio.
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
		// The size is the visible video size in pixels, with the width corrected by SAR. It is not
		// scaled to the view at all.
		case SURFACE_ORIGINAL:
			dh = mVideoVisibleHeight;
			dw = vw;
			break;
		}
		// The buffer is set to the full decoded size, which can exceed the visible area. The
		// surface is then enlarged by full/visible so that the visible part matches the frame, and
		// the frame, rounded down, crops the rest. Example: 1920x1088 decoded with 1080 visible
		// rows and dh 1080 gives a surface height of 1088.
		mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width  = (int) Math.ceil(dw * mVideoWidth / mVideoVisibleWidth);
        lp.height = (int) Math.ceil(dh * mVideoHeight / mVideoVisibleHeight);
		mSurface.setLayoutParams(lp);
        Log.e(TAG, "mSurface LayoutParams: "
                + lp.width + ", " + lp.height);
		lp = mSurfaceFrame.getLayoutParams();
		lp.width  = (int) Math.floor(dw);
		lp.height = (int) Math.floor(dh);
		mSurfaceFrame.setLayoutParams(lp);
        Log.e(TAG, "mSurfaceFrame LayoutParams: "
                + lp.width + ", " + lp.height);

		mSurface.invalidate();
	}
	
	/** Handle touch gestures on the player */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// While locked, a touch only toggles the overlay on ACTION_DOWN and returns false, so no
		// gesture is tracked.
		if (mIsLocked) {
			// locked, only handle show/hide & ignore all actions
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (!mShowing) {
					showOverlay();
				} else {
					hideOverlay(true);
				}
			}
			return false;
		}
		else {
			DisplayMetrics screen = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(screen);
			// Computed once as the shorter screen side. Volume and brightness changes are scaled
			// by it, so a swipe across that whole length gives the full range.
			if (mSurfaceYDisplayRange == 0)
				mSurfaceYDisplayRange = Math.min(screen.widthPixels, screen.heightPixels);

			float y_changed = event.getRawY() - mTouchY;
			float x_changed = event.getRawX() - mTouchX;
			// coef is the gradient's move to determine a neutral zone
			float coef = Math.abs (y_changed / x_changed);
			// Converts horizontal pixels to centimetres: pixels / xdpi gives inches, and 2.54
			// turns inches into centimetres.
			float xgesturesize = ((x_changed / screen.xdpi) * 2.54f);
	
			
			switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// A steep drag (ratio above 2) adjusts volume on the right half, or anywhere when
				// the brightness gesture is disabled, and brightness on the left half. Every move
				// also previews a seek with seek=false, and only ACTION_UP applies it.
				if (coef > 2) {
					if (!mEnableBrightnessGesture || mTouchX > screen.widthPixels / 2)
						panel.doVolumeTouch(y_changed);
					if (mEnableBrightnessGesture && mTouchX < screen.widthPixels / 2)
						panel.doBrightnessTouch(y_changed);
					showOverlay();
				}
				panel.doSeekTouch(coef, xgesturesize, false);
				break;
			case MotionEvent.ACTION_DOWN:
				// Audio
				mTouchY = event.getRawY();
				mVol = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mTouchAction = TOUCH_NONE;
				// Seek
				mTouchX = event.getRawX();
				break;
			case MotionEvent.ACTION_UP:
				// A touch that ends without any gesture claiming it counts as a tap and toggles
				// the overlay.
				if (mTouchAction == TOUCH_NONE) {
					if (!mShowing) {
						showOverlay();
					} else {
						hideOverlay(true);
					}
				}
				panel.doSeekTouch(coef, xgesturesize, true);
				break;
			}
			return true;
		}
	}

	/**
	 * Seek in the video with a horizontal gesture; gestures steeper than
	 * a coef of 0.5 or shorter than 1 cm are ignored.
	 *
	 * @param coef ratio of the vertical to the horizontal move
	 * @param gesturesize horizontal gesture size in cm
	 * @param seek seek or show the jump only
	 */
	protected void doSeekTouch(float coef, float gesturesize, boolean seek) {
		if (coef > 0.5 || Math.abs(gesturesize) < 1 || !mCanSeek) return;

		// The first qualifying horizontal drag claims the touch for seeking. A touch already
		// claimed by volume or brightness is left alone.
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_SEEK) return;
		mTouchAction = TOUCH_SEEK;

		if (!mShowing) showOverlay();

		// Worked jumps from the formula below: 1 cm gives 600000*(1/8)^4+3000 ≈ 3146 ms, 4 cm
		// gives 600000*0.0625+3000 = 40500 ms, and 8 cm gives 603000 ms. The sign follows the
		// swipe direction.
		long length = mLibVLC.getLength();
		long time = mLibVLC.getTime();

		// Size of the jump grows with the fourth power of the gesture size
		int jump = (int) (Math.signum(gesturesize) * ((600000 * Math.pow((gesturesize / 8), 4)) + 3000));

		// Adjust the jump
		if ((jump > 0) && ((time + jump) > length))
			jump = (int) (length - time);
		// Jumps are clipped so the target stays inside 0..length. Example: time 590000, length
		// 600000 and jump 40500 become a jump of 10000. Time 2000 with jump -3146 becomes -2000.
		if ((jump < 0) && ((time + jump) < 0))
			jump = (int) -time;

		//Jump !
		if (seek && length > 0) mLibVLC.setTime(time + jump);

		// A length of 0 means LibVLC does not know the duration. Nothing is seeked and the
		// unseekable message is shown instead.
		if (length > 0) {
			//Show the jump's size
			showInfo(String.format("%s%s (%s)",
							(jump >= 0 ? "+" : ""),
							Util.millisToString(jump), Util.millisToString(time + jump)), 1000);
		} else {
			showInfo(R.string.unseekable_stream, 1000);
		}
	}

	/**
	 * Example: mAudioMax 15 and a range of 1080 px. A 540 px upward swipe (y_changed -540) gives
	 * delta = -(int)(-0.5 * 15) = 7, and the result is clamped to 0..15. The touch is claimed only
	 * once delta is non-zero, so tiny vertical jitter does not block a later seek.
	 */
	protected void doVolumeTouch(float y_changed) {
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_VOLUME) return;
		int delta = -(int) ((y_changed / mSurfaceYDisplayRange) * mAudioMax);
		int vol = (int) Math.min(Math.max(mVol + delta, 0), mAudioMax);
		if (delta != 0) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
			mTouchAction = TOUCH_VOLUME;
			showInfo(this.getString(R.string.volume) + '\u00A0' + Integer.toString(vol), 1000);
		}
	}
	
	/**
	 * The first brightness gesture copies the system brightness into the window, so later deltas
	 * start from the level the user sees.
	 */
	private boolean mIsFirstBrightnessGesture = true;

	/**
	 * The system setting runs from 0 to 255 and is scaled to the window's 0..1 range. If the
	 * setting is missing, the starting value stays at 0.01.
	 */
	private void initBrightnessTouch() {
		float brightnesstemp = 0.01f;
		// Initialize the layoutParams screen brightness
		try {
			brightnesstemp = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
		} catch (Settings.SettingNotFoundException e) {
			e.printStackTrace();
		}
		if (this.getActivity() != null) {
			WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
			lp.screenBrightness = brightnesstemp;
			this.getActivity().getWindow().setAttributes(lp);
		}
		mIsFirstBrightnessGesture = false;
    }
	/**
	 * Unlike volume, brightness claims the touch at once. A swipe over the whole display range
	 * changes brightness by only 0.07, clamped to 0.01..1. The shown level is rounded onto 0..15;
	 * for example, 0.5 shows as 8.
	 */
	protected void doBrightnessTouch(float y_changed) {
		if (mTouchAction != TOUCH_NONE && mTouchAction != TOUCH_BRIGHTNESS) return;
		if (mIsFirstBrightnessGesture) initBrightnessTouch();
		mTouchAction = TOUCH_BRIGHTNESS;

		// Set delta
		float delta = - y_changed  / mSurfaceYDisplayRange * 0.07f;

		if(this.getActivity() != null) {
			// Estimate and adjust Brightness
			WindowManager.LayoutParams lp = this.getActivity().getWindow().getAttributes();
			lp.screenBrightness =  Math.min(Math.max(lp.screenBrightness + delta, 0.01f), 1);
			// Set Brightness
			this.getActivity().getWindow().setAttributes(lp);
			showInfo(this.getString(R.string.brightness) + '\u00A0'  + Math.round(lp.screenBrightness * 15), 1000);
		}
	}

	/**
	 * Does nothing for media with unknown length or media not yet seekable. A negative target is
	 * clamped to 0; forward and backward pass +10000 and -10000.
	 */
	public void seek(int delta) {
		// unseekable stream
		if(mLibVLC.getLength() <= 0 || !mCanSeek) return;

		long position = mLibVLC.getTime() + delta;
		if (position < 0) position = 0;
		mLibVLC.setTime(position);
		showOverlay();
	}

	private void showOverlay() {
		showOverlay(OVERLAY_TIMEOUT);
	}

	/**
	 * Every call posts SHOW_PROGRESS, restarting the refresh loop. Visibility changes only on the
	 * first show. A non-zero timeout replaces any pending FADE_OUT, while a zero timeout leaves
	 * the existing one in place.
	 */
	private void showOverlay(int timeout) {
		mHandler.sendEmptyMessage(SHOW_PROGRESS);
		//is repeat show overlay?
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
		if(!isMultiZoneMode && !isControlBarKeep){
			Message msg = mHandler.obtainMessage(FADE_OUT);
			if (timeout != 0) {
				mHandler.removeMessages(FADE_OUT);
				mHandler.sendMessageDelayed(msg, timeout);
			}
		}
		updateOverlayPausePlay();
	}

	/**
	 * Passing true for fromUser skips the fade animations. Removing SHOW_PROGRESS ends the refresh
	 * loop, and the settings popup and volume dialog close together with the controls.
	 */
	private void hideOverlay(boolean fromUser) {
		if (this.getActivity() != null && mShowing) {
			mHandler.removeMessages(SHOW_PROGRESS);
			Log.i(TAG, "remove View!");
			if (!fromUser && !mIsLocked) {
				mOverlayProgress.startAnimation(AnimationUtils.loadAnimation(
						this.getActivity(), android.R.anim.fade_out));
				mPlayPause.startAnimation(AnimationUtils.loadAnimation(
						this.getActivity(), android.R.anim.fade_out));
				
				mOverlayProgressLand.startAnimation(AnimationUtils.loadAnimation(
						this.getActivity(), android.R.anim.fade_out));
				mPlayPauseLand.startAnimation(AnimationUtils.loadAnimation(
						this.getActivity(), android.R.anim.fade_out));
				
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
			//dismiss popwindow and dialog
			mPopupWindow.dismiss();
			volumeDialog.dismiss();
		}
	}

	/**
	 * Only acts when the panel is shown and the device has a navigation bar on Honeycomb or later.
	 * Dimming uses LOW_PROFILE on combined-bar devices and hides the navigation bar elsewhere. On
	 * Jelly Bean and later without a combined bar, stable layout flags are added so the surface
	 * does not jump when the bar toggles.
	 */
	@TargetApi(16)
	private void dimStatusBar(boolean dim) {
		if (this.getActivity() == null || !isShowPanel) return;
		if (!Util.isHoneycombOrLater() || !Util.hasNavBar())
			return;
		int layout = 0;
		if (!Util.hasCombBar(this.getActivity()) && Util.isJellyBeanOrLater())
			layout = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
		int status = dim ? (Util.hasCombBar(this.getActivity()) ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : View.SYSTEM_UI_FLAG_VISIBLE;
		mSurface.setSystemUiVisibility(status | layout);
	}

	/**
	 * In multi-zone mode the icon follows multiZoneStatus, which the host updates, rather than
	 * LibVLC, which is paused there.
	 */
	private void updateOverlayPausePlay() {
		if (isMultiZoneMode) {
			mPlayPause.setBackgroundResource(multiZoneStatus == MultiZonePlay ? R.drawable.btn_pause : R.drawable.btn_ic_play);
			mPlayPauseLand.setBackgroundResource(multiZoneStatus == MultiZonePlay ? R.drawable.btn_pause_l : R.drawable.btn_ic_play_l);
		} else if(mLibVLC != null) {
			mPlayPause.setBackgroundResource(mLibVLC.isPlaying() ? R.drawable.btn_pause : R.drawable.btn_ic_play);
			mPlayPauseLand.setBackgroundResource(mLibVLC.isPlaying() ? R.drawable.btn_pause_l : R.drawable.btn_ic_play_l);
		}
	}

	/**
	 * Returns the playback time so the progress loop can align its next tick. When LibVLC reports
	 * a length of 0, the length stored in MediaDatabase is used. A stopped multi-zone item yields
	 * -1 for both values, so the time and length labels are left unchanged.
	 */
	private int setOverlayProgress() {
		if (mLibVLC == null || this.getActivity() == null) {
			return 0;
		}
		int time = 0;
		int length = 0;
		if(isMultiZoneMode) {
			if(multiZoneStatus != MultiZoneStop) {
				time = (int)mMultiZoneParam.itemTime;
				length = (int)mMultiZoneParam.itemLength;
			} else {
				time = length = -1;
			}
		} else {
			time = (int) mLibVLC.getTime();
			length = (int) mLibVLC.getLength();
			
			// Update progress overlay
			if (length == 0) {
				Media media = MediaDatabase.getInstance(this.getActivity()).getMedia(mLocation);
				if (media != null) {
					length = (int) media.getLength();
				}
			}
		}

		if (mEnableJumpButtons && length > 0) {
		}

		mSeekbar.setMax(length);
		mSeekbar.setProgress(time);
		
		// In multi-zone mode the volume bar shows mMultiZoneParam.volume on a fixed 0..100 scale;
		// locally it shows STREAM_MUSIC on 0..mAudioMax.
		if(isMultiZoneMode) {
			mVolumnSeekbar.setMax(100);
			mVolumnSeekbar.setProgress(mMultiZoneParam.volume);
		} else {
			mVolumnSeekbar.setMax(mAudioMax);
			mVolumnSeekbar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}

		// Update System Time overlay
		mSysTime.setText(DateFormat.getTimeFormat(
				this.getActivity()).format(new Date(System.currentTimeMillis())));

		if (time >= 0) {
			mTime.setText(Util.millisToString(time));
			mTimeLand.setText(Util.millisToString(time));
		}
		if (length >= 0) {
			// With remaining time selected, the label shows length minus time. Example: length
			// 600000 and time 150000 show "- " followed by 450000 ms formatted by
			// Util.millisToString.
			mLength.setText(mDisplayRemainingTime && length > 0 ? "- "
					+ Util.millisToString(length - time)
					: Util.millisToString(length));
			mLengthLand.setText(mDisplayRemainingTime && length > 0 ? "- "
					+ Util.millisToString(length - time)
					: Util.millisToString(length));
		}

		mSeekbarLand.setMax(length);
		mSeekbarLand.setProgress(time);
		
		if(isMultiZoneMode) {
			mVolumnSeekbarLand.setMax(100);
			mVolumnSeekbarLand.setProgress(mMultiZoneParam.volume);
		} else {
			mVolumnSeekbarLand.setMax(mAudioMax);
			mVolumnSeekbarLand.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		}
		
		// Update System Time overlay
		// add for land
		mSysTimeLand.setText(DateFormat
				.getTimeFormat(this.getActivity()).format(
						new Date(System.currentTimeMillis())));
		return time;
	}

	/**
	 * Each remembered track is applied once and then reset to its "nothing" value, so later
	 * playing events do not override a choice made in the dialogs.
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
	 * The audio row appears only when LibVLC reports more than 2 audio tracks, and the subtitle
	 * row when it reports any. Because the rows' visibility may change, popupView is measured
	 * again to refresh popWidth and popHeight.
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
				mSubtitleTracksList = mLibVLC.getSpuTrackDescription();
				mSubtitle.setOnClickListener(mSubtitlesListener);
				mSubtitle.setVisibility(View.VISIBLE);
				mPopSubtitle.setOnClickListener(mSubtitlesListener);
				mPopSubtitle.setVisibility(View.VISIBLE);
			} else {
				mSubtitle.setVisibility(View.GONE);
				mSubtitle.setOnClickListener(null);
				mPopSubtitle.setVisibility(View.GONE);
				mPopSubtitle.setOnClickListener(null);
			}
		}
		mPopQuality.setOnClickListener(mQualityListener);
		
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        
        popupView.measure(widthSpec, heightSpec);
        popWidth = popupView.getMeasuredWidth();
        popHeight = popupView.getMeasuredHeight();
	}

	/**
	 * After the end was reached, the item is restarted by index. Either way the screen is kept on
	 * while playing.
	 */
	public void play() {
		if (isMultiZoneMode) {
			playerCb.play();
			multiZoneStatus = MultiZonePlay;
		} else {
			if (mEndReached) {
				mEndReached = false;
				mLibVLC.playIndex(savedIndexPosition);
			} else {
				mLibVLC.play();
			}
		}
		mSurface.setKeepScreenOn(true);
	}

	/**
	 * The overlay is shown so the paused state and its controls stay visible, and the screen is
	 * again allowed to turn off.
	 */
	public void pause() {
		if (isMultiZoneMode) {
			playerCb.pause();
			multiZoneStatus = MultiZonePause;
		} else {
			mLibVLC.pause();
		}
		showOverlay();
		mSurface.setKeepScreenOn(false);
	}

	public void stop() {
		if (isMultiZoneMode) {
			playerCb.stop();
			multiZoneStatus = MultiZoneStop;
		} else {
			mLibVLC.stop();
		}
		showOverlay();
		mSurface.setKeepScreenOn(false);	
	}

	public void forward() {
		if (isMultiZoneMode) {
			playerCb.forward();
		} else {
			seek(10000);
		}
	}

	public void backward() {
		if (isMultiZoneMode) {
			playerCb.backward();
		} else {
			seek(-10000);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Battery colour bands: 50% and above is green, 30 to 49% is yellow, and below that is
			// red. For example, level 42 shows "42%" in yellow on both labels.
			if (action.equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
				int batteryLevel = intent.getIntExtra(
						BatteryManager.EXTRA_LEVEL, 0);
				if (batteryLevel >= 50)
					mBattery.setTextColor(Color.GREEN);
				else if (batteryLevel >= 30)
					mBattery.setTextColor(Color.YELLOW);
				else
					mBattery.setTextColor(Color.RED);
				mBattery.setText(String.format("%d%%", batteryLevel));
				
				if (batteryLevel >= 50)
					mBatteryLand.setTextColor(Color.GREEN);
				else if (batteryLevel >= 30)
					mBatteryLand.setTextColor(Color.YELLOW);
				else
					mBatteryLand.setTextColor(Color.RED);
				mBatteryLand.setText(String.format("%d%%", batteryLevel));//add for land
				
			} else if (action.equalsIgnoreCase(SLEEP_INTENT) && QnapPlayerFragment.this.getActivity() != null) {
				QnapPlayerFragment.this.getActivity().finish();
			}
		}
	};

	/**
	 * In local mode every user change seeks LibVLC at once. In multi-zone mode changes only update
	 * itemTime, and the position is sent to playerCb once, when the finger is released. Starting a
	 * drag pins the overlay and stops the progress loop through mDragging.
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mDragging = true;
			showOverlay(OVERLAY_INFINITE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(isMultiZoneMode) {
				playerCb.seek(seekBar.getProgress());
			}
			mDragging = false;
			showOverlay();
			hideInfo();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && mCanSeek) {
				if(isMultiZoneMode) {
					mMultiZoneParam.itemTime = progress;
				} else {
					mLibVLC.setTime(progress);
				}
				setOverlayProgress();
				mTime.setText(Util.millisToString(progress));
				// add for land
				mTimeLand.setText(Util.millisToString(progress));
				showInfo(Util.millisToString(progress));
			}
		}
	};
	
	
	/**
	 * Follows the same pattern as mSeekListener: local volume changes apply at once, while
	 * multi-zone volume is sent on release. The mute icon updates on every change, including
	 * changes made in code.
	 */
	private final SeekBar.OnSeekBarChangeListener mVolumnSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			mDragging = true;
			showOverlay(OVERLAY_INFINITE);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if(isMultiZoneMode) {
				playerCb.changeVolumn(seekBar.getProgress());
			}
			mDragging = false;
			showOverlay();
			hideInfo();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			if (fromUser) {
				if (isMultiZoneMode) {
					mMultiZoneParam.volume = progress;
				} else {
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}
			mVolumeImg.setImageResource(progress > 0 ? R.drawable.ic_audio_vol_am : R.drawable.ic_audio_vol_mute_am);
		}
	};

	private final View.OnClickListener mVolumnPlusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The landscape volume overlay follows the portrait overlay's current visibility. The
			// new visibility is applied to both when the shared animation ends.
			final int visibility = mVolumnSeekBarOverlay.getVisibility() == View.VISIBLE ? View.GONE
					: View.VISIBLE;
			Animation anim = null;
			if (visibility == View.VISIBLE)
				anim = AnimationUtils.makeInAnimation(QnapPlayerFragment.this.getActivity(), false);
			else
				anim = AnimationUtils.makeOutAnimation(QnapPlayerFragment.this.getActivity(), true);

			anim.setAnimationListener(new ToggleVisibilityAnimationListener(visibility));
			mVolumnSeekBarOverlay.startAnimation(anim);
			mVolumnSeekBarOverlayLand.startAnimation(anim);
		}
	};

	/**
	 * Applies the stored visibility to both volume overlays once the slide animation ends, so the
	 * views stay visible while sliding out.
	 */
	private final class ToggleVisibilityAnimationListener implements Animation.AnimationListener {
		private final int state;

		public ToggleVisibilityAnimationListener(int state) {
			this.state = state;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			mVolumnSeekBarOverlay.setVisibility(state);
			mVolumnSeekBarOverlayLand.setVisibility(state);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	DialogInterface.OnClickListener dlgCancelListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// the cancel button is pressed, so the function does nothing
                    dialog.dismiss();
                }
            };
    /**
     * With no quality list, the dialog offers a single default entry. OK writes the chosen index
     * into the arguments, so later load() calls keep it, and passes the index and current position
     * to playerCb to switch streams.
     */
    private final View.OnClickListener mQualityListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			advDialog.dismiss();
			mPopupWindow.dismiss();
			String[] arrList = mQualityItem != null ? new String[mQualityItem.length] : new String[]{QnapPlayerFragment.this.getActivity().getString(R.string.quality_default)};
			int i = 0;
			mQualitySelectedItem = mQualityIndex;
			int listPosition = mQualityIndex;
			if (mQualityItem != null) {
				for (String name : mQualityItem) {
					arrList[i++] = name;
				}
			}
			
			
            if (QnapPlayerFragment.this.getActivity() != null) {
            	qualityDialog = new AlertDialog.Builder(QnapPlayerFragment.this.getActivity())
                        .setTitle(R.string.quality)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	long time = 0;
                            	if(isMultiZoneMode) time = mMultiZoneParam.itemTime;
                            	else time = mLibVLC.getTime();
                            	mQualityIndex = mQualitySelectedItem;
                            	QnapPlayerFragment.this.getBundle().putInt("qualityIndex", mQualityIndex);
                            	playerCb.onSelectQualityItem(mQualityIndex, time);
                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrList, listPosition,
                        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int listPosition) {
										mQualitySelectedItem = listPosition;
									}
								})
                        .create();
                qualityDialog.setCanceledOnTouchOutside(true);
                qualityDialog.setOwnerActivity(QnapPlayerFragment.this.getActivity());
                qualityDialog.show();
            }
		}
	};
	private AlertDialog qualityDialog = null;
    
	/**
	 * The dialog opens on the track LibVLC is playing. On OK, a valid id (0 or more) is stored in
	 * MediaDatabase, which is where load() restores it from, and then set on LibVLC.
	 */
	private final View.OnClickListener mAudioTrackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
			advDialog.dismiss();
			
			final String[] arrList = new String[mAudioTracksList.size()];
			int i = 0, listPosition = 0;
			for (Map.Entry<Integer, String> entry : mAudioTracksList
					.entrySet()) {
				arrList[i] = entry.getValue();
				if (entry.getKey() == mLibVLC.getAudioTrack())
					listPosition = i;
				++i;
			}
			
			mAudioTrackSeletedItem = listPosition;
            if (QnapPlayerFragment.this.getActivity() != null) {
            	AlertDialog dialog = new AlertDialog.Builder(QnapPlayerFragment.this.getActivity())
                        .setTitle(R.string.track_audio)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	int trackID = -1;
                        		for (Map.Entry<Integer, String> entry : mAudioTracksList
                        				.entrySet()) {
                        			if (arrList[mAudioTrackSeletedItem].equals(entry.getValue())) {
                        				trackID = entry.getKey();
                        				break;
                        			}
                        		}

                        		if (trackID >= 0) {
                        			MediaDatabase
                        					.getInstance(QnapPlayerFragment.this.getActivity())
                        					.updateMedia(mLocation,
                        							MediaDatabase.mediaColumn.MEDIA_AUDIOTRACK,
                        							trackID);
                        			mLibVLC.setAudioTrack(trackID);
                        		}
                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrList, listPosition,
                        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int listPosition) {
										mAudioTrackSeletedItem = listPosition;
									}
								})
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOwnerActivity(QnapPlayerFragment.this.getActivity());
                dialog.show();
            }
		}
	};

	/**
	 * Starts from -2 so that -1, the "disable subtitles" entry, is still accepted and saved. Ids
	 * are resolved by matching description text, as in the audio dialog.
	 */
	private final View.OnClickListener mSubtitlesListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mPopupWindow.dismiss();
			advDialog.dismiss();
			
			final String[] arrList = new String[mSubtitleTracksList.size()];
			int i = 0, listPosition = 0;
			for (Map.Entry<Integer, String> entry : mSubtitleTracksList
					.entrySet()) {
				arrList[i] = entry.getValue();
				if (entry.getKey() == mLibVLC.getSpuTrack())
					listPosition = i;
				++i;
			}
			
			mSubtitleSeletedItem = listPosition;
			if (QnapPlayerFragment.this.getActivity() != null) {
				AlertDialog dialog = new AlertDialog.Builder(QnapPlayerFragment.this.getActivity())
                        .setTitle(R.string.track_text)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            	int trackID = -2;
								for (Map.Entry<Integer, String> entry : mSubtitleTracksList
										.entrySet()) {
									if (arrList[mSubtitleSeletedItem].equals(entry.getValue())) {
										trackID = entry.getKey();
										break;
									}
								}

								if (trackID >= -1) {
									MediaDatabase
											.getInstance(QnapPlayerFragment.this.getActivity())
											.updateMedia(	mLocation,
															MediaDatabase.mediaColumn.MEDIA_SPUTRACK,
															trackID);
									mLibVLC.setSpuTrack(trackID);
								}
                            }
                        })
                        .setNegativeButton(R.string.cancel, dlgCancelListener)
                        .setSingleChoiceItems(arrList, listPosition,
                        		new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int listPosition) {
										  mSubtitleSeletedItem = listPosition;
									}
								})
                        .create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.setOwnerActivity(QnapPlayerFragment.this.getActivity());
                dialog.show();
            }
		}
	};

	/* Listeners */
	private final View.OnClickListener mPlayPauseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The choice between play and pause uses multiZoneStatus in multi-zone mode and
			// LibVLC's state otherwise. The command itself goes through the panel.
			if (isMultiZoneMode) {
				if(multiZoneStatus == MultiZonePlay)
					QnapPlayerFragment.this.panel.pause();
				else
					QnapPlayerFragment.this.panel.play();
			} else {
				if(mLibVLC.isPlaying())
					QnapPlayerFragment.this.panel.pause();
				else
					QnapPlayerFragment.this.panel.play();
			}
			showOverlay();
		}
	};

	private final View.OnClickListener mBackwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QnapPlayerFragment.this.panel.backward();
		}
	};

	private final View.OnClickListener mForwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QnapPlayerFragment.this.panel.forward();
		}
	};

	private final View.OnClickListener mStopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			QnapPlayerFragment.this.panel.stop();
		}
	};
	
	/**
	 * In multi-zone mode this opens a rebuilt volume dialog that shows the remote volume. Locally,
	 * ADJUST_SAME with FLAG_SHOW_UI shows the system volume panel without changing the level.
	 */
	private final View.OnClickListener mVolumeSettingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			//show volume setting
			if(isMultiZoneMode){
				//show dialog
				updateVolumeCtrl();
			} else {
				//show system voice ctrl tool.
				AudioManager audioManager = (AudioManager)QnapPlayerFragment.this.getActivity().getSystemService(Context.AUDIO_SERVICE);
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
		                AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
			}
		}
	};
	
	

	private final View.OnClickListener mLockListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The flag is updated before lockScreen or unlockScreen runs, because onTouch and
			// showOverlay read mIsLocked.
			if (mIsLocked) {
				mIsLocked = false;
				unlockScreen();
			} else {
				mIsLocked = true;
				lockScreen();
			}
		}
	};

	private final View.OnClickListener mSizeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Cycles 0 through 6 and wraps, so a press in SURFACE_ORIGINAL returns to
			// SURFACE_BEST_FIT. The surface is resized directly here, not through mHandler.
			if (mCurrentSize < SURFACE_ORIGINAL)
				mCurrentSize++;
			else
				mCurrentSize = 0;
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

	private final View.OnClickListener mRemainingTimeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Only the flag flips; the SHOW_PROGRESS message posted by showOverlay redraws the
			// length labels in the new form.
			mDisplayRemainingTime = !mDisplayRemainingTime;
			//will show overlay
			showOverlay();
		}
	};

	public void showAdvancedOptions(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		advDialog.show();
	}
	
	public void showControlBarLayout(boolean isShow) {
		this.isControlBarKeep = isShow;
	}
	
	/**
	 * Marks the remote item as finished and posts the same end-of-media event LibVLC would send.
	 * Since multi-zone mode skips the local end handling, only the host callback and icon update
	 * react.
	 */
	public void videoOut() {
		multiZoneStatus = MultiZonePlayEnd;
		Message msg = eventHandler.obtainMessage();
		msg.getData().putInt("event", 265);
		eventHandler.sendMessage(msg);
	}

	/* Listeners */
	private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (format == PixelFormat.RGBX_8888)
				Log.d(TAG, "Pixel format is RGBX_8888");
			else if (format == PixelFormat.RGB_565)
				Log.d(TAG, "Pixel format is RGB_565");
			else if (format == ImageFormat.YV12)
				Log.d(TAG, "Pixel format is YV12");
			else
				Log.d(TAG, "Pixel format is other/unknown");
			// Called again on each format or size change, passing this fragment so LibVLC can
			// report video geometry back through setSurfaceSize.
			mLibVLC.attachSurface(holder.getSurface(), QnapPlayerFragment.this);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			mLibVLC.detachSurface();
		}
	};

	private int popWidth;
	private int popHeight;
	private boolean mDragging;
	private ViewGroup mPanelLayout;
	private ViewGroup mPanelLayoutLand;

	/**
	 * Rebuilds the whole playback state from the arguments Bundle each time it runs. That is why
	 * changeLocation, playLocation and enableMultiZoneMode first edit the Bundle and then call it.
	 * Every branch ends by clearing mCanSeek and setting the title.
	 */
	private void load() {
		if (this.getActivity() != null) {
			mLocation = null;
			int itemPosition = -1;
			long intentPosition = -1; // position passed in by intent (ms)

			String title = getResources().getString(R.string.title);
			boolean dontParse = false;
			boolean fromStart = false;
			String itemTitle = null;
			
			if(this.getBundle() != null){
				if (this.getBundle().getString("itemLocation") != null) {
					mLocation = LibVLC.PathToURI((this.getBundle().getString("itemLocation")));
				}
	
				itemTitle = this.getBundle().getString("itemTitle");
				dontParse = this.getBundle().getBoolean("dontParse");
				fromStart = this.getBundle().getBoolean("fromStart");
				itemPosition = this.getBundle().getInt("itemPosition", -1);
				mMultiZoneParam = (MultiZoneParam)this.getBundle().getSerializable("multiZoneParam");
				mQualityItem = this.getBundle().getStringArray("qualityItem");
				mQualityIndex = this.getBundle().getInt("qualityIndex");
			}
			
			mSurface.setKeepScreenOn(true);
			// In multi-zone mode local playback is paused, the seek buttons are greyed out and the
			// track rows are removed, because the host controls the remote item.
			isMultiZoneMode = mMultiZoneParam != null;
			if(isMultiZoneMode) {
				computeSurfaceSize();
				mMultiZoneImage.setVisibility(View.VISIBLE);
				if(mLibVLC.isPlaying()) mLibVLC.pause();
				mPopAudioLang.setVisibility(View.GONE);
				mPopAudioLang.setOnClickListener(null);
				
				mPopSubtitle.setVisibility(View.GONE);
				mPopSubtitle.setOnClickListener(null);
				
				if (mBackward != null) {
					mBackward.setEnabled(false);
					mBackward.getBackground().setAlpha(100);
				}
				if (mForward != null) {
					mForward.setEnabled(false);
					mForward.getBackground().setAlpha(100);
				}
				if (mMenu != null) {
					mMenu.setEnabled(false);
				}
				if (mPopQuality != null) {
					mPopQuality.setOnClickListener(mQualityListener);
				}
			} else {
				mMultiZoneImage.setVisibility(View.INVISIBLE);
				// In local mode the callback is told to pause before local playback starts.
				playerCb.pause();

				// Reuses an index the caller supplied. Clearing dontParse after starting lets the
				// title and resume logic below run for this item.
				if (dontParse && itemPosition >= 0) {
					Log.d(TAG, "Continuing playback from AudioService at index " + itemPosition);
					savedIndexPosition = itemPosition;
					if (!mLibVLC.isPlaying()) {
						mLibVLC.playIndex(savedIndexPosition);
						dontParse = false;
					}
				}
				else
				/* Load media items */
				if (savedIndexPosition > -1) {
					// A non-negative saved index, as after onPause stopped playback, is replayed
					// from the existing list. Otherwise a new one-item list is built from
					// mLocation.
					mLibVLC.setMediaList();
					mLibVLC.playIndex(savedIndexPosition);
				} else if (mLocation != null && mLocation.length() > 0 && dontParse == false) {
					mLibVLC.setMediaList();
					mLibVLC.getMediaList().add(new Media(mLibVLC, mLocation));
					savedIndexPosition = mLibVLC.getMediaList().size() - 1;
					mLibVLC.playIndex(savedIndexPosition);
				}
				if (mBackward != null) {
					mBackward.setEnabled(true);
					mBackward.getBackground().setAlpha(255);
				}
				if (mForward != null) {
					mForward.setEnabled(true);
					mForward.getBackground().setAlpha(255);
				}
				if (mMenu != null) {
					mMenu.setEnabled(true);
				}
			}

			mCanSeek = false;

			mSurface.invalidate();
			/* Set item title */
			if (mLocation != null && mLocation.length() > 0 && dontParse == false) {
				if (isMultiZoneMode == false) {
	
					SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
					Media media = MediaDatabase.getInstance(QnapPlayerFragment.this.getActivity()).getMedia(mLocation);
					// Start video at the same time as last time
					if (media != null) {
						// The time stored in MediaDatabase is skipped when fromStart is set, and
						// newInstance sets it. The stored tracks are still remembered and applied
						// by setESTracks once playback starts.
						if (media.getTime() > 0 && !fromStart) {
							mLibVLC.setTime(media.getTime());
						}
	
						// Restore tracks selection
						mLastAudioTrack = media.getAudioTrack();
						mLastSpuTrack = media.getSpuTrack();
					} else {
						// When the location is not in MediaDatabase, the preference resume time is
						// used once and then reset to -1.
						long rTime = preferences.getLong(VIDEO_RESUME_TIME, -1);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putLong(VIDEO_RESUME_TIME, -1);
						editor.commit();
						if (rTime > 0)
							mLibVLC.setTime(rTime);
						if (intentPosition > 0)
							mLibVLC.setTime(intentPosition);
					}
	
					String subtitleList_serialized = preferences.getString(VIDEO_SUBTITLE_FILES, null);
					ArrayList<String> prefsList = new ArrayList<String>();
					if (subtitleList_serialized != null) {
						ObjectInputStream ois;
						try {
							// The stored string is turned back into bytes with ISO-8859-1, one
							// byte per char, the reverse of onPause. Any read error leaves
							// prefsList empty.
							ByteArrayInputStream bis = new ByteArrayInputStream(subtitleList_serialized.getBytes("ISO-8859-1"));
							ois = new ObjectInputStream(bis);
							try {
								@SuppressWarnings("unchecked")
								ArrayList<String> list = (ArrayList<String>) ois.readObject();
								prefsList = list;
							} catch (ClassNotFoundException e) {
							} catch (StreamCorruptedException e) {
							} catch (IOException e) {
							}
						} catch (IOException e1) {
						}
					}
					// Merging skips duplicates, so files already added in this session are not
					// added twice on resume.
					for (String x : prefsList) {
						if (!mSubtitleSelectedFiles.contains(x))
							mSubtitleSelectedFiles.add(x);
					}
					
					try {
						// The title defaults to the percent-decoded URI. An unsupported charset or
						// a malformed escape keeps the resource title.
						title = URLDecoder.decode(mLocation, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					} catch (IllegalArgumentException e) {
					}
				} else {
					//multizone item is always seekable
					mCanSeek = true;
				}

				if (itemTitle != null) {
					title = itemTitle;
				} else if (title.startsWith("file:")) {
					// Only show the filename instead its complete path
					title = new File(title).getName();
					int dotIndex = title.lastIndexOf('.');
					if (dotIndex != -1) {
						title = title.substring(0, dotIndex);
					}
				}
			} else if (itemTitle != null) {
				title = itemTitle;
			}
			mTitle.setText(title);
			//add for land
			mTitleLand.setText(title);
		}
	}
	
	/**
	 * Only in multi-zone mode: the surface and placeholder image are sized to the screen width at
	 * 16:9. Example: a width of 1080 gives a height of 1080 * 9 / 16 = 607 after integer division.
	 * Both views share the same LayoutParams object.
	 */
	private void computeSurfaceSize() {
		if (isMultiZoneMode) {
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager wm = this.getActivity()
					.getWindowManager();
			wm.getDefaultDisplay().getMetrics(dm);

			int vWidth = dm.widthPixels;
			Log.i(TAG, "computeSurfaceSize vWidth:" + vWidth);
			ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
			lp.width = vWidth;
			lp.height = vWidth * 9 / 16;
			mSurface.setLayoutParams(lp);
			// invalide image
			mMultiZoneImage.setLayoutParams(lp);
			mMultiZoneImage.invalidate();
			mSurface.invalidate();
		}
	}
	
	private ContentResolver getContentResolver() {
		return this.getActivity() == null ? null : this.getActivity().getContentResolver();
	}
	
	private Bundle getBundle(){
		return this.getArguments();
	}
	
	/**
	 * On API 8 and later, getRotation is called through reflection and any failure returns 0.
	 * Older versions use getOrientation.
	 */
	private int getScreenRotation(){
		Activity act = this.getActivity();
		if(act == null) return 0;
		WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (Build.VERSION.SDK_INT >= 8)
		{
		    try {
				Method m = display.getClass().getDeclaredMethod("getRotation");
				return (Integer) m.invoke(display);
			} catch (Exception e) {
				return 0;
			}
		}
		return display.getOrientation();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressWarnings("deprecation")
	private int getScreenOrientation(){
		Activity act = getActivity();
		if(act == null) return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		WindowManager wm = (WindowManager) act.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		// Since the map starts at portrait, we need to offset if this device's
        // natural orientation is landscape.
		int rotation = this.getScreenRotation();
        boolean defaultWide = display.getWidth() > display.getHeight();
        // The width/height test measures the rotated screen, so at 90 or 270 degrees it is
        // inverted to recover whether the device is wide in its natural position.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            defaultWide = !defaultWide;
        }
        if (defaultWide) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    if(Build.VERSION.SDK_INT >= 8)
                    	orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation = (Build.VERSION.SDK_INT >= 8) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = (Build.VERSION.SDK_INT >= 8) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation = (Build.VERSION.SDK_INT >= 8) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    break;
            }
        }
        return orientation;
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement IPlayerCallback; any other activity makes attach throw
		// ClassCastException.
		super.onAttach(activity);
		if (!(activity instanceof IPlayerCallback)) {
			throw new ClassCastException(
					activity.toString() + " must implement IPlayerCallback");
		}
		playerCb = (IPlayerCallback) activity;
		// A fragment recreated by the system has no panel from the factory, so it gets the default one.
		if (panel == null) {
			panel = new DefaultPlayerPanel();
			panel.setContainer(this);
		}
	}
	
	/**
	 * Row views are looked up once here. setESTrackLists and the multi-zone paths later show, hide
	 * and wire them.
	 */
	private void initAdvSetting() {
		popupView = this.getActivity().getLayoutInflater().inflate(R.layout.adv_setting, null);
		mPopQuality = popupView.findViewById(R.id.quality_layout);
		mPopSubtitle = popupView.findViewById(R.id.subtitle_layout);
		mPopAudioLang = popupView.findViewById(R.id.audio_layout);
		
		advDialog = new AlertDialog.Builder(this.getActivity())
		.setTitle(R.string.setting_title)
		.setView(popupView)
		.create();
		
		advDialog.setCanceledOnTouchOutside(true);
		advDialog.setOwnerActivity(getActivity());
	}

	private void initVolumeCtrl() {
		mVolumeCtrl = this.getActivity().getLayoutInflater().inflate(R.layout.volume_ctrl, null);
		mVolumeImg = (ImageView)mVolumeCtrl.findViewById(R.id.volume_img);
		mVolumnSeekbar = (SeekBar)mVolumeCtrl.findViewById(R.id.volumeSeekBar);
		mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);
		volumeDialog = new AlertDialog.Builder(this.getActivity())
		.setView(mVolumeCtrl)
		.create();
		volumeDialog.setCanceledOnTouchOutside(true);
		volumeDialog.setOwnerActivity(getActivity());
	}

	/**
	 * Rebuilds the dialog from a fresh layout each time and seeds it with remoteVolume.
	 * remoteVolume stays -1 until setVolumeSeekBarValue is called.
	 */
	private void updateVolumeCtrl() {
		if (volumeDialog != null) volumeDialog = null;
		mVolumeCtrl = this.getActivity().getLayoutInflater().inflate(R.layout.volume_ctrl, null);
		mVolumeImg = (ImageView)mVolumeCtrl.findViewById(R.id.volume_img);
		mVolumnSeekbar = (SeekBar)mVolumeCtrl.findViewById(R.id.volumeSeekBar);
		if(mMultiZoneParam != null) mMultiZoneParam.volume = this.remoteVolume;
		mVolumnSeekbar.setProgress(mMultiZoneParam.volume);
		mVolumnSeekbar.setOnSeekBarChangeListener(mVolumnSeekListener);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(mVolumeCtrl);
		volumeDialog = builder.create();
		volumeDialog.setCanceledOnTouchOutside(true);
		volumeDialog.setOwnerActivity(getActivity());
		volumeDialog.show();
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// get view height
		int widthSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        
        // UNSPECIFIED specs give popupView's natural size. The popup itself uses a fixed width of
        // mPopWindowWidth dp, wraps its content height and is focusable, so it takes key and touch
        // input while open.
        popupView.measure(widthSpec, heightSpec);
        popWidth = popupView.getMeasuredWidth();
        popHeight = popupView.getMeasuredHeight();
        

		int width = Util.convertDpToPx(this.getActivity(), mPopWindowWidth);
		
		mPopupWindow = new PopupWindow(popupView, width,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setTouchable(true);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
	}
	
	@Override
	public void disableMultiZoneMode(){
		// Switching off is the same call with a null parameter, which stores the remote position
		// as the local resume time.
		enableMultiZoneMode(null);
	}
	
	@Override
	public void enableMultiZoneMode(MultiZoneParam param){
		Bundle bundle = this.getArguments();
		if(bundle != null){
			// On entry, the current local position is copied into the parameters so the remote
			// side can continue from it. On exit, the remote position, or 0 without parameters,
			// becomes the resume time that load() applies when MediaDatabase has no entry. The
			// Bundle is updated so load() sees the new mode.
			if(param != null){
				mSurface.setKeepScreenOn(true);
				param.itemTime = mLibVLC.getTime();
				if(mMultiZoneImage != null) mMultiZoneImage.setVisibility(View.VISIBLE);
				mPopAudioLang.setVisibility(View.GONE);
				mPopAudioLang.setOnClickListener(null);
				mPopSubtitle.setVisibility(View.GONE);
				mPopSubtitle.setOnClickListener(null);
				if (mBackward != null) {
					mBackward.setEnabled(false);
					mBackward.getBackground().setAlpha(100);
				}
				if (mForward != null) {
					mForward.setEnabled(false);
					mForward.getBackground().setAlpha(100);
				}
				if (mMenu != null) {
					mMenu.setEnabled(false);
				}
			} else {
				SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				if(mMultiZoneParam != null)
					editor.putLong(VIDEO_RESUME_TIME, mMultiZoneParam.itemTime);
				else editor.putLong(VIDEO_RESUME_TIME, 0L);
				editor.commit();
				
				if(mMultiZoneImage != null) mMultiZoneImage.setVisibility(View.INVISIBLE);
				if (mBackward != null) {
					mBackward.setEnabled(true);
					mBackward.getBackground().setAlpha(255);
				}
				if (mForward != null) {
					mForward.setEnabled(true);
					mForward.getBackground().setAlpha(255);
				}
				if (mMenu != null) {
					mMenu.setEnabled(true);
				}
				
				this.updateChromecastUIStatus(false);
			}
			bundle.putSerializable("multiZoneParam", param);
		}
		load();
	}
	
	@Override
	public void dismissAllSettingDlg() {
		if (advDialog != null) advDialog.dismiss();
		if (mPopupWindow != null) mPopupWindow.dismiss();
		
		if (qualityDialog != null) qualityDialog.dismiss();
	}
	
	@Override
	public void changeLocation(String location) {
		// Keeps the current position, local or remote, when moving to a new location.
		long time = this.getPlayTime();
		this.changeLocation(location, time, true);
	}
	
	@Override
	public void changeLocation(String location, long time, boolean isPlay) {
		Bundle bundle = this.getArguments();
		if(bundle != null) {
			bundle.putString("itemLocation", location);
			// Multi-zone mode updates the remote item time. Locally, the resume time is stored (or
			// -1 when isPlay is false), and the index and list are cleared so load() builds a new
			// list for the new location.
			if(isMultiZoneMode) {
				mMultiZoneParam.itemTime = time;
				
				bundle.putSerializable("multiZoneParam", mMultiZoneParam);
			} else {
				SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putLong(VIDEO_RESUME_TIME, isPlay ? time : -1);
				editor.commit();
				
				savedIndexPosition = -1;
				mLibVLC.getMediaList().clear();
			}
		}
		load();
	}
	
	/**
	 * Update multizone item play time
	 */
	@Override
	public void updateMultiZonePlayTime(long time){
		if(mMultiZoneParam != null){
			mMultiZoneParam.itemTime = time;
			// Each update at or past itemLength marks the item ended and posts the same end event
			// videoOut posts.
			if(mMultiZoneParam.itemTime >= mMultiZoneParam.itemLength){
				multiZoneStatus = MultiZonePlayEnd;
				Message msg = eventHandler.obtainMessage();
				msg.getData().putInt("event", 265);
				eventHandler.sendMessage(msg);
			}
			showOverlay();
		}
	}
	
	@Override
	public long getPlayTime() {
		long time = 0;
		if(isMultiZoneMode) time = mMultiZoneParam.itemTime;
		else time = mLibVLC.getTime();
		return time;
	}
	
	@Override
	public void updateSeekControl(boolean lockSeek, boolean seekCallback) {
	}
	
	@Override
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex, MultiZoneParam param, long length) {
	}
	
	@Override
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex, MultiZoneParam param) {
		// Resets the resume time, saved index and media list, so the load() at the end builds a
		// new one-item list for the new location.
		Bundle bundle = this.getArguments();
		if(bundle == null) bundle = new Bundle();
		bundle.putString("itemLocation", location);
		bundle.putString("itemTitle", title);
		bundle.putSerializable("multiZoneParam", param);
		bundle.putStringArray("qualityItem", qualityItem);
		bundle.putInt("qualityIndex", qualityIndex);
		
		SharedPreferences preferences = getActivity().getSharedPreferences(NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(VIDEO_RESUME_TIME, -1);
		editor.commit();
		
		savedIndexPosition = -1;
		mLibVLC.getMediaList().clear();

		load();
	}
	
	/**
	 * The flag also decides whether dimStatusBar may change the system bars. Only the portrait
	 * panel layout is shown or hidden here.
	 */
	public void showPanel(boolean isShown) {
		isShowPanel = isShown;
		if (mPanelLayout != null) mPanelLayout.setVisibility(isShowPanel ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void setImportSubtitle(String url, String itemName, boolean selectedPre) {
	}
	
	@Override
	public void updateSeekOffset(long value){
	}
	public void setVolumeSeekBarValue(int remoteProgress)
	{
		// Only stored; updateVolumeCtrl copies it into the multi-zone parameters the next time the
		// volume dialog opens.
		remoteVolume = remoteProgress;
	}
	@Override
	public void enableNextPrevious(boolean enable) {
	}
	
	public void setPlayerState(int playerState) {
		Log.i("QNAP", "[QNAP]---setPlayerState playerState:" + playerState);
		// IDLE greys out stop and the seek bar and shows time 0. PLAYING and PAUSED set
		// multiZoneStatus and show the overlay, and PLAYING also re-enables the controls. Other
		// states are only logged.
		switch(playerState) {
			case PLAYER_STATE_IDLE:
				if(mStop != null) {
					mStop.setEnabled(false);
					mStop.getBackground().setAlpha(100);
					mTime.setText
					(Util.millisToString(0));
				}
				if(mSeekbar != null){
					mSeekbar.setEnabled(false);
				}
			break;
			case PLAYER_STATE_PLAYING:
				multiZoneStatus = MultiZonePlay;
				if(mStop != null) {
					mStop.setEnabled(true);
					mStop.getBackground().setAlpha(255);

				}
				if(mSeekbar != null){
					mSeekbar.setEnabled(true);
				}
				showOverlay();
			break;
			case PLAYER_STATE_PAUSED:
				multiZoneStatus = MultiZonePause;
				showOverlay();
			break;
		}
	}

	/**
	 * true disables stop, the menu and the seek bar and shows time 0; false re-enables them.
	 * enableMultiZoneMode(null) calls this with false when leaving multi-zone mode.
	 */
	public void updateChromecastUIStatus(boolean isOtherDeviceChange) {
		if(isOtherDeviceChange){
			if (mStop != null) {
				mStop.setEnabled(false);
				mStop.getBackground().setAlpha(100);
			}
			
			if (mMenu != null) {
				mMenu.setEnabled(false);
			}
			
			if(mSeekbar != null) {
				mSeekbar.setEnabled(false);
				mTime.setText(Util.millisToString(0));
			}
		} else {
			if (mStop != null) {
				mStop.setEnabled(true);
				mStop.getBackground().setAlpha(255);
			}
			if (mMenu != null) {
				mMenu.setEnabled(true);
			}
			
			if(mSeekbar != null)  mSeekbar.setEnabled(true);
		}
		
	}
}
