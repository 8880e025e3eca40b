/*
 * Shows photos from a shared list one at a time, loading each through an image loader as either a
 * server thumbnail or the original file, and moving through the list by swipe or by the previous
 * and next buttons. A caller fills the static photoList and currentPhotoItem through setPhotoList
 * before starting the activity. onCreate then reads the session from the intent, picks streaming
 * or cast playback and calls showPhotoInfo or showOriginalPhotoInfo, which display the current
 * photo, prefetch its neighbours, play the slide animation and update the buttons. The action
 * menus, chosen by the session's device type, battery and firmware, lead to download, share, copy,
 * move, rename, delete, compress and device screens, and most of these finish this activity. A
 * cast listener, registered only while the activity is resumed, keeps the remote device label, the
 * wait dialog and the playback mode in step with connection events.
 */
package com.zendavel.qfilehd.mediaplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.zendavel.chromecast.CastMediaItem;
import com.zendavel.chromecast.MediaCastListenerImpl;
import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.imagezoom.ImageViewMatrix;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.common.util.StringHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.QfileApplication;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.backgroundtask.BackgroundTaskListActivity;
import com.zendavel.qfilehd.activity.multimediadevicelist.MultiMediaDeviceActivity;
import com.zendavel.qfilehd.activity.sharelinksetting.ShareLinkSettingEx;
import com.zendavel.qfilehd.activity.transferstatus.DownloadCenter;
import com.zendavel.qfilehd.activity.zipsettings.ZipSettingsActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.backgroundtask.BackgroundTaskManager;
import com.zendavel.qfilehd.common.backgroundtask.impl.BackgroundDeleteTask;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.CacheParse;
import com.zendavel.qfilehd.common.util.TimeHelper;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.NasDaemonTaskState;
import com.zendavel.qfilehd.service.DownloadService;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements OnTouchListener so that touches on the zoomable image go to the gesture detector,
 * which turns taps and flings into menu toggling and photo changes.
 */
public class PhotoPlayer extends CommonActionBarActivity implements View.OnTouchListener{

	public static final String TAG = "PhotoPlayer - ";
	public static final int THUMBNAIL_SIZE_SMALL = 80;
	public static final int THUMBNAIL_SIZE_MEDIUM = 640;
	
	/**
	 * Chooses the fling axis: when it is 2, onFling compares vertical movement and speed; any
	 * other value, including this starting 0, makes it compare horizontal movement.
	 */
	private int fullPhotoViewMode = 0;
	
	/**
	 * Static, so it is shared by every instance of this activity; actionMenuSharelink hands it to
	 * the share link screen.
	 */
	private static volatile Bitmap currentPhotoBitmap = null;
	/**
	 * Static but loaded again in every onCreate, so each new instance replaces the animations held
	 * by the last one.
	 */
	private static Animation slideInRight = null, slideInLeft = null;
	
	private Session session = null;
	private DownloadService mDownloadService = null;
	
	private final Handler handler = new Handler();
	private GestureDetector gestureDetector = null;
	
	private enum SlideDirection {NONE, LEFT, RIGHT};
	/**
	 * Set by showPreviousPhoto and showNextPhoto, read once by the show methods to pick the
	 * slide-in animation, and then reset to NONE.
	 */
	private SlideDirection slideDirection = SlideDirection.NONE;
	
	private View bottomLayout = null;
	private ImageViewMatrix currentImage = null;
	private TextView currentPhotoTitle = null;
	private ImageButton previousButton = null;
	private ImageButton nextButton = null;
	private View reloadLayout = null;
	private ImageButton reloadButton = null;
	
	/**
	 * Static and shared with setPhotoList; every position lookup is
	 * photoList.indexOf(currentPhotoItem), so it must be equal to an entry in photoList or the
	 * index comes out as -1.
	 */
	private static volatile FileItem currentPhotoItem = null;
	/**
	 * Static list that outlives a single activity instance; it is cleared and refilled only by
	 * setPhotoList.
	 */
	private static ArrayList<FileItem> photoList = new ArrayList<FileItem>();
	/**
	 * One dialog shared by both image loading listeners; it is built on the first load and then
	 * shown again or dismissed on later loads instead of being replaced.
	 */
	private ProgressDialog loadingProgressDialog = null;
	
	/**
	 * Stays 0 while a session exists; the cast content builders set it to 1 when there is no
	 * session, and it is passed to setPlayMediaContent together with the media item.
	 */
	private int mContentType = 0;
	
	/**
	 * Registered with the cast manager in onResume and removed in onPause, so cast events reach
	 * this activity only while it is in the foreground.
	 */
	private MediaCastListenerImpl mMediaCastListenerImpl = new VideoChromecastListener();
	ImageLoader mImageLoader;
	private TextView mDeviceNameTextView = null;
	private String mRemotedeviceName ="";
	/**
	 * When CHROMOCAST, every photo change in showPhotoInfo or showOriginalPhotoInfo also pushes
	 * the new photo to the cast device; the cast listener switches it between the two modes.
	 */
	private VLCPlayerActivity.PlaybackMode mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
	/**
	 * The loader shows photo_default while loading and photo_default_error for an empty or failed
	 * URI; caching on disc is what lets actionMenuShareNow find the loaded file later, and RGB_565
	 * with IN_SAMPLE_INT keeps decoded bitmaps small.
	 */
	DisplayImageOptions mImageOptions = new DisplayImageOptions.Builder()
										.showStubImage(R.drawable.photo_default)
										.showImageForEmptyUri(R.drawable.photo_default_error)
									    .showImageOnFail(R.drawable.photo_default_error)
									    .cacheInMemory(true)
									    .cacheOnDisc(true)
									    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
									    .bitmapConfig(Bitmap.Config.RGB_565)
									    .build();
	
	/**
	 * Drives the loading dialog for preference-based loads: it shows the dialog when loading
	 * starts, dismisses it on completion, failure or cancel, and shows a toast on cancel. Every
	 * callback posts its work through runOnUiThread, since it may not run on the UI thread.
	 */
	private ImageLoadingListener loadImageListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, final View view) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					// Creating the dialog only when the field is null means later loads reuse it
					// and call show again only if it is hidden.
					if (loadingProgressDialog == null) {
						loadingProgressDialog = ProgressDialog.show(PhotoPlayer.this,
								null, getString(R.string.loading), true, true);
						loadingProgressDialog.setCancelable(true);
						loadingProgressDialog.setCanceledOnTouchOutside(false);
						loadingProgressDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// The dismiss listener is attached only when the dialog is
										// first built, so it keeps the view from that first load;
										// both load paths pass currentImage, and any dismissal,
										// including the one after a finished load, cancels the
										// display task for that view.
										mImageLoader.cancelDisplayTask((ImageView) view);
									}
								});
					} else {
						if (!loadingProgressDialog.isShowing())
							loadingProgressDialog.show();

					}
				}
			});
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {

				public void run() {
					if (loadingProgressDialog != null
							&& loadingProgressDialog.isShowing()) {
						loadingProgressDialog.dismiss();
					}
				}
			});
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {

				public void run() {
					if (loadingProgressDialog != null
							&& loadingProgressDialog.isShowing()) {
						loadingProgressDialog.dismiss();
					}
				}
			});
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {

				public void run() {
					if (loadingProgressDialog != null
							&& loadingProgressDialog.isShowing()) {
						loadingProgressDialog.dismiss();
					}
					Toast.makeText(PhotoPlayer.this,
							getString(R.string.str_canceled),
							Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	/**
	 * Matches loadImageListener but is used for original-size loads; because both share
	 * loadingProgressDialog, whichever listener builds the dialog first also sets its dismiss
	 * listener.
	 */
	private ImageLoadingListener loadOriginalSizeImageListener = new ImageLoadingListener() {
		
		@Override
		public void onLoadingStarted(String imageUri, final View view) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					if(loadingProgressDialog==null) {
						loadingProgressDialog = ProgressDialog.show(PhotoPlayer.this, null, getString(R.string.loading), true, true);
						loadingProgressDialog.setCancelable(true);
						loadingProgressDialog.setCanceledOnTouchOutside(false);
						loadingProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								mImageLoader.cancelDisplayTask((ImageView) view);
							}
						});
					} else {
						if(!loadingProgressDialog.isShowing())
							loadingProgressDialog.show();
					}
				}
			});
		}
		
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					if(loadingProgressDialog!=null && loadingProgressDialog.isShowing()) {
						loadingProgressDialog.dismiss();
					}
				}
			});
		}
		
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					if(loadingProgressDialog!=null && loadingProgressDialog.isShowing())
					loadingProgressDialog.dismiss();
				}
			});
		}
		
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			runOnUiThread(new Runnable() {
				
				public void run() {
					if(loadingProgressDialog!=null && loadingProgressDialog.isShowing())
					loadingProgressDialog.dismiss();
					Toast.makeText(PhotoPlayer.this, getString(R.string.str_canceled), Toast.LENGTH_SHORT).show();
				}
			});
		}
	};
	
	/**
	 * Copies the entries with clear then addAll, so later changes to the caller's list do not
	 * reach photoList. It must run before the activity starts, because onCreate goes straight to a
	 * show method that calls getName on currentPhotoItem.
	 */
	public static void setPhotoList(ArrayList<FileItem> newPhotoList, FileItem newPlayerItem) {
		photoList.clear();
		photoList.addAll(newPhotoList);
		currentPhotoItem = newPlayerItem;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.log("onCreate");
		// The fullscreen flag is set before setContentView so the layout is laid out without the
		// status bar.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.hd_photo_player);
		
		Intent intent = getIntent();
		// With no intent, or no "session" extra, session stays null; that means local files: the
		// URL builders return local file URLs, the action bar file actions are hidden and the
		// action menu button does nothing.
		if(intent!=null)
			session = intent.getParcelableExtra("session");
		mDownloadService = CommonResource.getDownloadService();
		mImageLoader = CommonResource.getImageLoaderInstance(this);
		
		slideInRight = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		slideInLeft = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		
		// The cast manager is fetched before anything uses it; onResume and onDestroy call it
		// without a null check.
		mCastManager = QfileApplication.getCastManager(this);
		
		bottomLayout = findViewById(R.id.BottomMenu);
		
		findViewById(R.id.backButton).setOnClickListener(backEvent);
		findViewById(R.id.actionMenuButton).setOnClickListener(actionMenuEvent);
		
		mGestureListener = new GestureListener();
		// The detector is built with a null handler and with multitouch ignored, so pinch gestures
		// on the zoom view do not count as flings or taps.
		gestureDetector = new GestureDetector(this, mGestureListener, null, true);
		currentImage = ((ImageViewMatrix) findViewById(R.id.CurrentPhoto));
		currentImage.setFitToScreen(true);
		currentImage.setLongClickable(true);
		currentImage.setOnTouchListener(this);
		
		currentPhotoTitle = (TextView) findViewById(R.id.CurrentPhotoTitle);
		nextButton = (ImageButton) findViewById(R.id.PhotoNextTouch);
		previousButton = (ImageButton) findViewById(R.id.PhotoPreviousTouch);
		
		previousButton.setOnClickListener(previousPhotoClickEvent);
		nextButton.setOnClickListener(nextPhotoClickEvent);
		mDeviceNameTextView = (TextView)findViewById(R.id.textView_remoteDeviceName);
		if(mActionBar!=null){
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle("");
		}
		// Sets the controller bar weights for the orientation at start; later rotations go through
		// onConfigurationChanged.
		resizePlayerControllerContainer(this, getScreenOrientation(this));
		// Starts in cast mode only when casting is allowed for this session and an application is
		// already connected; the device label is shown only when the connected device name is not
		// empty.
		if (CommonResource.canEnableChromecastFunction(session)
				&& mCastManager.isApplicationConnected()) {
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.CHROMOCAST;
			if (mCastManager.getConnectDeviceName().length() > 0) {
				mRemotedeviceName = getResources().getString(
						R.string.remote_device_name,
						mCastManager.getConnectDeviceName());
				mDeviceNameTextView.setText(mRemotedeviceName);
				mDeviceNameTextView.setVisibility(View.VISIBLE);
				mDeviceNameTextView.bringToFront();
			}
		} else {
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
		}

		// Hands the current photo to the cast manager before the first display, so a cast started
		// later already has content.
		setUpChromecastContent();

		// The same isSupportQgenieThumbnail test picks the loader path here, in showPreviousPhoto,
		// in showNextPhoto and in actionMenuShareNow: false always uses original-size URLs, true
		// uses the view-photo preference.
		if (!CommonResource.isSupportQgenieThumbnail(session)) {
			showOriginalPhotoInfo();
		} else {
			showPhotoInfo();
		}
		
	}
	
	/**
	 * Builds the cast media item for the current photo. Without a session the URL is a local file
	 * URL, so content type becomes 1 and the URL is turned into one served by the transfer HTTP
	 * server with an empty server id. With a session, https or loopback URLs are routed through
	 * that server under the session's server id, and any other URL is passed on unchanged.
	 */
	private void setUpChromecastContent() {
		if (mCastManager != null && currentPhotoItem != null) {
			CastMediaItem mediaItem = new CastMediaItem();
			mediaItem.setTitle(currentPhotoItem.getName());
			String url = generateDownloadUrlByPreference(session,
					currentPhotoItem);
			mediaItem.setMimeaType(getPhotoMimeaType(currentPhotoItem.getName()));
			if (session == null) {
				mContentType = 1;
				// An empty URL, which the builders return on failure, is passed on empty without
				// any rewriting.
				if (!url.isEmpty()) {
					url = CommonResource.removeFileUrl(url);
					url = CommonResource.getUrlFromTransferHttpServer(this, url,
							"");
				}
			} else if (!url.isEmpty()
					&& (url.startsWith("https") || url.contains("127.0.0.1"))) {
				DebugLog.log("1. playUrl: " + url);
				String serverId = "";
				if (session.getServer() != null) {
					serverId = session.getServer().getID();
				}
				url = CommonResource.getUrlFromTransferHttpServer(this, url,
						serverId);
				DebugLog.log("2. playUrl: " + url);
			}

			mediaItem.setFileUrl(url);
			DebugLog.log("1. playUrl: " + url);
			mCastManager.setPlayMediaContent(mediaItem, mContentType);
		}
	}

	private String getPhotoMimeaType(String fileName) {
		MimeTypeParser mtp = new MimeTypeParser();
		XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
		MimeTypes mimeTypes;
		try {
			mimeTypes = mtp.fromXmlResource(in);
		} catch (XmlPullParserException e) {
			mimeTypes = null;
			DebugLog.log(e);
		} catch (IOException e) {
			mimeTypes = null;
			DebugLog.log(e);
		}

		String mimeaTypeInfo = null;
		if (mimeTypes != null) {
			mimeaTypeInfo = mimeTypes.getMimeType(fileName);
		} else {
			mimeaTypeInfo = "image/*";
		}
		return mimeaTypeInfo;
	}
	@Override
	protected void onDestroy() {
		DebugLog.log("onDestroy");
		// Clears the cast media state and stops the refresh timer started by
		// showCurrentImageInCromecast before the activity goes away.
		mCastManager.clearMediaState();
		mCastManager.cancelRefreshTimer();
		// The shared loading dialog is dismissed so that it does not outlive its window.
		if (loadingProgressDialog != null && loadingProgressDialog.isShowing())
			loadingProgressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		if(mCastManager != null){
			mCastManager.removeCastListener(mMediaCastListenerImpl);		
		}
		super.onPause();
		DebugLog.log("onPause");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		DebugLog.log("onRestart");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		DebugLog.log("onRestoreInstanceState");
	}

	@Override
	protected void onResume() {
		if(mCastManager != null){
			mCastManager.setCastListener(mMediaCastListenerImpl);
		}
		super.onResume();
		// Tells the cast manager the UI is visible only when casting is allowed for the current
		// session.
		if(!CommonResource.canEnableChromecastFunction(session)){
			mCastManager.onUiVisibilityChanged(false);
		}else{
			mCastManager.onUiVisibilityChanged(true);
		}
		DebugLog.log("onResume");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		DebugLog.log("onSaveInstanceState");
	}

	@Override
	protected void onStart() {
		super.onStart();
		DebugLog.log("onStart");
	}

	@Override
	protected void onStop() {
		super.onStop();
		DebugLog.log("onStop");
	}

	public boolean onTouch(View v, MotionEvent event) {
		 // Whatever the detector returns decides whether the image view treats the touch as
		 // consumed.
		 return gestureDetector.onTouchEvent(event);
	 }
	 
	/**
	 * Only single taps and flings change behaviour here; every other override just returns the
	 * base class result.
	 */
	public class GestureListener extends GestureDetector.SimpleOnGestureListener{

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			
			// The visibility of bottomLayout is the only state read, and the action bar is hidden
			// or shown together with it, so the two always toggle as one.
			if(bottomLayout.getVisibility() == View.VISIBLE){
				if (mActionBar != null)
					mActionBar.hide();
				bottomLayout.setVisibility(View.GONE);
			} else{
				if (mActionBar != null)
					mActionBar.show();
				bottomLayout.setVisibility(View.VISIBLE);
			}
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean ret = false;
			Log.d("status","On Fling");
			// A photo changes only when the image is at scale exactly 1.0f, so a fling while
			// zoomed pans instead of moving to another photo; e1 may be null, in which case
			// nothing happens.
			if(currentImage.getScale()==1.0f) {
				if(e1!=null && e2!=null) {
					if(fullPhotoViewMode!=2) {
						// Example: a swipe from x=500 to x=350 at velocityX -800 gives 500-350=150
						// > 100 and |-800| > 50, so the next photo is shown; a swipe of only 80
						// pixels does nothing at any speed.
						if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
							showNextPhoto();
						else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY)
							showPreviousPhoto();					
					} else {
						if ((e1.getY() - e2.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
							showNextPhoto();
						else if ((e2.getY() - e1.getY()) > FLING_MIN_DISTANCE && Math.abs(velocityY) > FLING_MIN_VELOCITY)
							showPreviousPhoto();
					}
					// The result comes from the base class even when a photo was changed, and
					// stays false when zoomed or when either event is null.
					ret = super.onFling(e1, e2, velocityX, velocityY);
				}
			}
			return ret;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Reapplies the controller bar weights for the new orientation without rebuilding the
		// layout.
		resizePlayerControllerContainer(this, newConfig.orientation);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_photo_player_actions, menu);
		// The media route button is added only when casting is allowed for this session.
		if(CommonResource.canEnableChromecastFunction(session)){
			if(mCastManager!=null){
				mCastManager.addMediaRouterButton(menu,R.id.action_media_route);
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// At most one of these flags becomes true. A ToGo box session gets the reduced set, a
		// firmware accepted by validNASFWversion for "4.0.0" gets the full set with compress, an
		// older firmware gets everything but compress, and a null session hides all file actions.
		boolean showQgenieActionMenu = false;
		boolean showActionMenu = false;
		boolean showOldActionMenu = false;
		
		if(session!=null) {
			if(session.isToGoBox()){
				showQgenieActionMenu = true;
			} else {
				if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()))
					showActionMenu = true;
				else
					showOldActionMenu = true;
			}
		}
		for(int i = 0 ; i < menu.size() ; i++){
			MenuItem item = menu.getItem(i);
			switch(item.getItemId()){
			case R.id.action_share_now:
			case R.id.action_rename:
			case R.id.action_copy:
			case R.id.action_move:
			case R.id.action_delete:
			case R.id.action_download:
				item.setVisible(showQgenieActionMenu|showActionMenu|showOldActionMenu);
				break;
			case R.id.action_share_link:
				item.setVisible(showActionMenu|showOldActionMenu);
				break;	
			case R.id.action_compress:
				item.setVisible(showActionMenu);
				break;
			case R.id.action_from_nas_to_airplay:
			case R.id.action_from_nas_to_dlna:
				// AirPlay and DLNA never appear in the action bar, and selecting their ids in
				// onOptionsItemSelected does nothing; they are reached only through the dialog
				// menus.
				item.setVisible(false);
				break;
			default:
				break;
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every id handled here, including the AirPlay and DLNA ids that do
		// nothing; any other id is passed to the superclass.
		boolean ret = true;
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.action_download:
			actionMenuDownload();
			break;
		case R.id.action_share_link:
			actionMenuSharelink();
			break;
		case R.id.action_share_now:
			actionMenuShareNow();
			break;
		case R.id.action_compress:
			actionMenuCompress();
			break;
		case R.id.action_from_nas_to_airplay:
		case R.id.action_from_nas_to_dlna:
			break;
		case R.id.action_rename:
			actionMenuRename();
			break;
		case R.id.action_copy:
			actionMenuCopy();
			break;
		case R.id.action_move:
			actionMenuMove();
			break;
		case R.id.action_delete:
			actionMenuDelete();
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}
	
	/**
	 * Compares the default display's width and height. Example: 1080x1920 gives
	 * ORIENTATION_PORTRAIT, 1920x1080 gives ORIENTATION_LANDSCAPE, and equal sides give
	 * ORIENTATION_SQUARE.
	 */
	public static int getScreenOrientation(Activity activity) {
	    Display getOrient = activity.getWindowManager().getDefaultDisplay();
	    int orientation = Configuration.ORIENTATION_UNDEFINED;
	    if(getOrient.getWidth()==getOrient.getHeight()){
	        orientation = Configuration.ORIENTATION_SQUARE;
	    } else{ 
	        if(getOrient.getWidth() < getOrient.getHeight()){
	            orientation = Configuration.ORIENTATION_PORTRAIT;
	        }else { 
	             orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
	
	/**
	 * Portrait uses weight sum 4 and container weight 2, so the container takes half the bar;
	 * landscape uses 3 and 1, so it takes a third. The width is 0 so the weights alone decide it,
	 * and the null checks let this static method run on activities without these views.
	 */
	public static void resizePlayerControllerContainer(Activity activity, int orientation) {
		float playerControllerContainerWeight = 4.0f;
		float desiredItemWeight = 2.0f;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			playerControllerContainerWeight = 3.0f;
			desiredItemWeight = 1.0f;
		}
		
		LinearLayout playerControllerLinearLayout = (LinearLayout)activity.findViewById(R.id.PlayerControllerBar);
		if (playerControllerLinearLayout != null) {
			playerControllerLinearLayout.setWeightSum(playerControllerContainerWeight);
		}
		View playerControllerContainer = activity.findViewById(R.id.PlayerControllerContainer);
		if (playerControllerContainer != null) {
			playerControllerContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, desiredItemWeight));
		}   
	}
	
	/**
	 * Fling thresholds, in pixels of movement and pixels per second, that onFling compares
	 * against.
	 */
	private static final int FLING_MIN_DISTANCE = 100, FLING_MIN_VELOCITY = 50;
	/**
	 * Message codes for progressDialogHandler; the cast listener sends SHOW when a device connects
	 * and DISMISS on a status update or a failure.
	 */
	private static final int PROGRESS_DIALOG_SHOW = 1;
	private static final int PROGRESS_DIALOG_DISMISS = 2;
	
	/**
	 * Separate from loadingProgressDialog; it is used only for the wait while a cast device
	 * connects and is managed only through progressDialogHandler.
	 */
	private ProgressDialog mLoadingProgressDialog;
	
	protected GestureDetector.OnGestureListener mGestureListener;
	
	/**
	 * Builds a utilRequest.cgi download URL from the activity's session, or a local file URL when
	 * there is no session. The name and folder are URL-encoded as UTF-8 and then passed through
	 * replaceBlank; the folder is the item's search path, or the current folder only when that is
	 * null, so an empty search path is encoded as empty. Any exception is logged and "" is
	 * returned.
	 */
	private String generatePhotoOriginalSizeDownloadUrl(Session s, FileItem f){
		String output = "";
		
		if(session == null){
			output = CommonResource.getLocalFileUrl(f, true);
		}
		else{
			try{
				// URLEncoder turns a space into '+', so "a b.jpg" first becomes "a+b.jpg" before
				// replaceBlank runs.
				String encodedFilename = StringHelper.replaceBlank(URLEncoder.encode(f.getName(), "UTF-8"));
				String encodedFilepath;
				String url;
				
				if(f.getSearchPath()==null)
					encodedFilepath = StringHelper.replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8"));
				else
					encodedFilepath = StringHelper.replaceBlank(URLEncoder.encode(f.getSearchPath(), "UTF-8"));
				
				// The SSL, host and port parts are joined directly with no separators added here.
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
				url += "func=download&sid=" + session.getSid() + "&isfolder=0&source_path=" + encodedFilepath + "&source_file=" + encodedFilename + "&source_total=1";
				
				return url;
			} 
			catch(Exception e){
				DebugLog.log(e);
			}
		}
		
		return output;
	}
	/**
	 * Same inputs and folder rule as the original-size builder, but asks the server's get_thumb
	 * function for an image of thumbnailSize; it returns "" on any exception.
	 */
	private String generatePhotoThumbnailDownloadUrl(Session s, FileItem f, int thumbnailSize){
		String output = "";
		
		if(session == null){
			output = CommonResource.getLocalFileUrl(f, true);
		}
		else{
			try{
				String encodedFilename = StringHelper.replaceBlank(URLEncoder.encode(f.getName(), "UTF-8"));
				String encodedFilepath;
				String url;
				
				if(f.getSearchPath()==null)
					encodedFilepath = StringHelper.replaceBlank(URLEncoder.encode(CommonResource.getCurrentFolderPath(), "UTF-8"));
				else
					encodedFilepath = StringHelper.replaceBlank(URLEncoder.encode(f.getSearchPath(), "UTF-8"));
				
				url = session.getSSL() + session.getServerHost() + session.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?";
				url += "func=get_thumb&sid=" + session.getSid() + "&path=" + encodedFilepath + "&name=" + encodedFilename + "&size=" + thumbnailSize;
				return url;
			} 
			catch(Exception e){
				DebugLog.log(e);
			}
		}
		
		return output;
	}
	/**
	 * Any VIEW_PHOTO_RULE other than 1 or 0 leaves the result "", which the loader treats as an
	 * empty URI and answers with photo_default_error.
	 */
	private String generateDownloadUrlByPreference(Session s, FileItem f){
		String output = "";
		try{
			// 1: original size, 0: thumbnail
			if(SystemConfig.VIEW_PHOTO_RULE == 1)
				output = generatePhotoOriginalSizeDownloadUrl(session ,f);
			else if(SystemConfig.VIEW_PHOTO_RULE == 0)
				output = generatePhotoThumbnailDownloadUrl(session, f, THUMBNAIL_SIZE_MEDIUM);
		}
		catch(Exception e){
			DebugLog.log(e);
		}
		
		return output;
	}
	/**
	 * Always asks for the original file, whatever the view-photo preference; this is the URL used
	 * on the non-thumbnail path.
	 */
	private String generateOriginalSizeDownloadUrl(Session s, FileItem f) {
		String output = "";
		try {
			output = generatePhotoOriginalSizeDownloadUrl(session,
					f);
		} catch (Exception e) {
			DebugLog.log(e);
		}

		return output;
	}
	/**
	 * Example with three photos: index 0 disables previous and enables next, index 2 enables
	 * previous and disables next. If the current item is not in the list, the index is -1, so
	 * previous is disabled and next is enabled whenever the list is not empty.
	 */
	private void setChangePhotoButtons() {
		int currentPhotoIndex = photoList.indexOf(currentPhotoItem);

		if ((currentPhotoIndex - 1) < 0) {
			previousButton.setEnabled(false);
		} else {
			previousButton.setEnabled(true);
		}
		
		DebugLog.log("photoList.size(): " + photoList.size()
				+ ", currentPhotoIndex: " + currentPhotoIndex);
		if ((currentPhotoIndex + 1) >= photoList.size()) {
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
	}
	
	private void displayImage(Session s, FileItem f) {
		// Always loads currentPhotoItem into currentImage through loadImageListener, so the
		// loading dialog tracks this request.
		String uri = generateDownloadUrlByPreference(session, currentPhotoItem);
		mImageLoader.displayImage(uri,
				currentImage, mImageOptions, loadImageListener);
	}

	private void displayOriginalSizeImage(Session s, FileItem f) {
		String uri = generateOriginalSizeDownloadUrl(session, currentPhotoItem);
		mImageLoader.displayImage(uri, currentImage, mImageOptions,
				loadOriginalSizeImageListener);
	}

	/**
	 * loadImage with a null listener only fills the loader's caches, so a later display of that
	 * photo can come from memory or disc without showing the dialog.
	 */
	private void downloadImage(Session s, FileItem f) {
		String uri = generateDownloadUrlByPreference(session, f);
		mImageLoader.loadImage(uri, mImageOptions, null);
	}
	
	private void downloadOriginalSizeImage(Session s, FileItem f) {
		String uri = generateOriginalSizeDownloadUrl(session, f);
		mImageLoader.loadImage(uri, mImageOptions, null);
	}
	
	/**
	 * Runs in this order: title, cast push when in cast mode, action bar counter, display of the
	 * current photo, prefetch of neighbours, slide animation and then button states. Example: the
	 * third of ten photos gives the title "3 / 10"; an item not in the list gives "0 / 10".
	 */
	private void showPhotoInfo() {

		currentPhotoTitle.setText(currentPhotoItem.getName());
		if(mPlaybackMode == VLCPlayerActivity.PlaybackMode.CHROMOCAST)
			showCurrentImageInCromecast();

		if (mActionBar != null) {
			int currentIndex = photoList.indexOf(currentPhotoItem) + 1;
			String title= String.valueOf(currentIndex) + " / " + String.valueOf(photoList.size());
			mActionBar.setTitle(title);
		}
		
		displayImage(session, currentPhotoItem);
		FileItem currentPhotoFile = currentPhotoItem;
		int previousPhotoIndex = photoList.indexOf(currentPhotoFile) - 1;
		int nextPhotoIndex = photoList.indexOf(currentPhotoFile) + 1;
		int nextPhotoNextIndex = photoList.indexOf(currentPhotoFile) + 2;
		
		// Prefetches the previous photo and the two following photos, each only when its index
		// lies inside the list.
		if(previousPhotoIndex >= 0) {
			downloadImage(session, photoList.get(previousPhotoIndex));
		}
		if(nextPhotoNextIndex < photoList.size()) {
			downloadImage(session, photoList.get(nextPhotoNextIndex));
		}
		if(nextPhotoIndex < photoList.size()) {
			downloadImage(session, photoList.get(nextPhotoIndex));
		}

		// The switch has no NONE case; slideDirection is reset afterwards so a redisplay without a
		// move, such as at either end of the list, does not animate.
		if(slideDirection != SlideDirection.NONE){
			switch(slideDirection){
			case LEFT:
				currentImage.startAnimation(slideInLeft);
				break;
			case RIGHT:
				currentImage.startAnimation(slideInRight);
				break;
			}
		}
		slideDirection = SlideDirection.NONE;
		
		setChangePhotoButtons();
	}
	/**
	 * Works like showPhotoInfo but loads and prefetches original-size files, and it does not
	 * update the action bar counter title.
	 */
	private void showOriginalPhotoInfo() {

		currentPhotoTitle.setText(currentPhotoItem.getName());
		if(mPlaybackMode == VLCPlayerActivity.PlaybackMode.CHROMOCAST)
			showCurrentImageInCromecast();

		displayOriginalSizeImage(session, currentPhotoItem);
		FileItem currentPhotoFile = currentPhotoItem;
		int previousPhotoIndex = photoList.indexOf(currentPhotoFile) - 1;
		int nextPhotoIndex = photoList.indexOf(currentPhotoFile) + 1;
		int nextPhotoNextIndex = photoList.indexOf(currentPhotoFile) + 2;
		
		if(previousPhotoIndex >= 0) {
			downloadOriginalSizeImage(session, photoList.get(previousPhotoIndex));
		}
		if(nextPhotoNextIndex < photoList.size()) {
			downloadOriginalSizeImage(session, photoList.get(nextPhotoNextIndex));
		}
		if(nextPhotoIndex < photoList.size()) {
			downloadOriginalSizeImage(session, photoList.get(nextPhotoIndex));
		}

		if(slideDirection != SlideDirection.NONE){
			switch(slideDirection){
			case LEFT:
				currentImage.startAnimation(slideInLeft);
				break;
			case RIGHT:
				currentImage.startAnimation(slideInRight);
				break;
			}
		}
		slideDirection = SlideDirection.NONE;
		
		setChangePhotoButtons();
	}
	
	/**
	 * Menu for firmware accepted for "4.0.0". The case numbers in the click handler are positions
	 * in choices, so adding or reordering an entry means renumbering the cases to match.
	 */
	private void showActionMenu() {
		try {
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getResources().getString(R.string.download));
			choices.add(getResources().getString(R.string.str_from_nas_to_airplay));
			choices.add(getResources().getString(R.string.str_from_nas_to_dlna));
			choices.add(getResources().getString(R.string.share_link));
			choices.add(getResources().getString(R.string.str_share_now));
			choices.add(getResources().getString(R.string.str_compress));
			choices.add(getResources().getString(R.string.rename));
			choices.add(getResources().getString(R.string.copy));
			choices.add(getResources().getString(R.string.move));
			choices.add(getResources().getString(R.string.delete));

			ArrayAdapter<String> adapter = new ArrayAdapter(this,
					android.R.layout.select_dialog_item);
			for (int i = 0; i < choices.size(); i++) {
				adapter.add(choices.get(i));
			}

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {
							switch (item) {
							case 0:
								// The download starts only when CommonResource.checkFile returns
								// false for the current photo.
								if (!CommonResource.checkFile(PhotoPlayer.this,
										currentPhotoItem))
									actionMenuDownload();
								break;
							case 1:
								actionMenuAirplay();
								break;
							case 2:
								actionMenuDLNA();
								break;
							case 3:
								actionMenuSharelink();
								break;
							case 4:
								actionMenuShareNow();
								break;
							case 5:
								actionMenuCompress();
								break;
							case 6:
								actionMenuRename();
								break;
							case 7:
								actionMenuCopy();
								break;
							case 8:
								actionMenuMove();
								break;
							case 9:
								actionMenuDelete();
								break;
							}
							dialogInterface.dismiss();
						}
					});

			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();

		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}
	
	/**
	 * Same as showActionMenu without the compress entry, so from position 5 onward each case
	 * number is one lower than in that menu.
	 */
	private void showOldActionMenu() {
		try {
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getResources().getString(R.string.download));
			choices.add(getResources().getString(R.string.str_from_nas_to_airplay));
			choices.add(getResources().getString(R.string.str_from_nas_to_dlna));
			choices.add(getResources().getString(R.string.share_link));
			choices.add(getResources().getString(R.string.str_share_now));
			choices.add(getResources().getString(R.string.rename));
			choices.add(getResources().getString(R.string.copy));
			choices.add(getResources().getString(R.string.move));
			choices.add(getResources().getString(R.string.delete));

			ArrayAdapter<String> adapter = new ArrayAdapter(this,
					android.R.layout.select_dialog_item);
			for (int i = 0; i < choices.size(); i++) {
				adapter.add(choices.get(i));
			}

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {
							switch (item) {
							case 0:
								if (!CommonResource.checkFile(PhotoPlayer.this,
										currentPhotoItem))
									actionMenuDownload();
								break;
							case 1:
								actionMenuAirplay();
								break;
							case 2:
								actionMenuDLNA();
								break;
							case 3:
								actionMenuSharelink();
								break;
							case 4:
								actionMenuShareNow();
								break;
							case 5:
								actionMenuRename();
								break;
							case 6:
								actionMenuCopy();
								break;
							case 7:
								actionMenuMove();
								break;
							case 8:
								actionMenuDelete();
								break;
							}
							dialogInterface.dismiss();
						}
					});

			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();

		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}
	
	/**
	 * Prefers the external cache directory and falls back to the internal one when the external
	 * one is null or does not exist.
	 */
	public File getAvailableCacheDir() {
		File cacheDir = getExternalCacheDir();
		if (cacheDir == null || !cacheDir.exists()) {
			cacheDir = getCacheDir();
		}
		return cacheDir;
	}
	
	/**
	 * Copies through a 1024-byte buffer until read reports the end of the stream, overwriting dest
	 * if it already exists.
	 */
	private static void copyFileUsingFileStreams(File source, File dest)
	        throws IOException {
	    InputStream input = null;
	    OutputStream output = null;
	    try {
	        input = new FileInputStream(source);
	        output = new FileOutputStream(dest);
	        byte[] buf = new byte[1024];
	        int bytesRead;
	        while ((bytesRead = input.read(buf)) > 0) {
	            output.write(buf, 0, bytesRead);
	        }
	    } finally {
	    	input.close();
	        output.close();
	    }
	}
	
	/**
	 * ToGo box menu: rename, move and delete are added only for an admin session, so positions 3
	 * to 5 exist only in that case.
	 */
	private void showQgenieActionMenu() {
		try {
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getResources().getString(R.string.download));
			choices.add(getResources().getString(R.string.str_share_now));
			choices.add(getResources().getString(R.string.copy));
			if(session!=null && session.isAdmin()){
				choices.add(getResources().getString(R.string.rename));
				choices.add(getResources().getString(R.string.move));
				choices.add(getResources().getString(R.string.delete));
			}
			ArrayAdapter<String> adapter = new ArrayAdapter(this,
					android.R.layout.select_dialog_item);
			for (int i = 0; i < choices.size(); i++) {
				adapter.add(choices.get(i));
			}

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {
							switch (item) {
							case 0:
								if (!CommonResource.checkFile(PhotoPlayer.this,
										currentPhotoItem))
									actionMenuDownload();
								break;
							case 1:
								actionMenuShareNow();
								break;
							case 2:
								actionMenuCopy();
								break;
							case 3:
								actionMenuRename();
								break;
							case 4:
								actionMenuMove();
								break;
							case 5:
								actionMenuDelete();
								break;
							}
							dialogInterface.dismiss();
						}
					});

			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();

		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}

	/**
	 * Used when the ToGo box is not charging and its battery is low: it offers download and share,
	 * and rename only for an admin session.
	 */
	private void showQgenieLowBatteryActionMenu() {
		try {
			ArrayList<String> choices = new ArrayList<String>();

			choices.add(getResources().getString(R.string.download));
			choices.add(getResources().getString(R.string.str_share_now));
			if(session!=null && session.isAdmin())
				choices.add(getResources().getString(R.string.rename));

			ArrayAdapter<String> adapter = new ArrayAdapter(this,
					android.R.layout.select_dialog_item);
			for (int i = 0; i < choices.size(); i++) {
				adapter.add(choices.get(i));
			}

			AlertDialog.Builder choiceDialog = new AlertDialog.Builder(this);
			choiceDialog.setAdapter(adapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int item) {
							switch (item) {
							case 0:
								if (!CommonResource.checkFile(PhotoPlayer.this,
										currentPhotoItem))
									actionMenuDownload();
								break;
							case 1:
								actionMenuShareNow();
								break;
							case 2:
								actionMenuRename();
								break;
							case 3:
								actionMenuRename();
								break;
				
							}
							dialogInterface.dismiss();
						}
					});

			AlertDialog alertDlg = choiceDialog.create();
			alertDlg.show();
			
		} catch (Throwable t) {
			DebugLog.log(t);
		}
	}
	
	private View.OnClickListener backEvent = new View.OnClickListener() {

		// Behaves like the hardware back key by calling onKeyDown with a null event; if that
		// throws a NullPointerException, the activity is simply finished.
		public void onClick(View v) {
			try {
				onKeyDown(KeyEvent.KEYCODE_BACK, null);
			} catch (NullPointerException e) {
				finish();
			}
		}
	};
	private View.OnClickListener previousPhotoClickEvent = new View.OnClickListener() {

		public void onClick(View v) {
			showPreviousPhoto();
		}
	};
	private View.OnClickListener nextPhotoClickEvent = new View.OnClickListener() {

		public void onClick(View v) {
			showNextPhoto();
		}
	};
	
	private View.OnClickListener actionMenuEvent = new View.OnClickListener() {

		public void onClick(View v) {
			// Shows a toast when there is no network and does nothing when there is no session.
			// Otherwise it picks the menu by device type, battery and firmware, and any exception
			// is logged and ends the activity.
			try {
				if (!NetworkCheck.networkIsAvailable(PhotoPlayer.this)) {
					Toast.makeText(PhotoPlayer.this, R.string.noNetwork,
							Toast.LENGTH_LONG).show();
				} else {				
					if(session!=null) {
						if (session.isToGoBox()) {	
							// Check the battery of the device
							boolean isLowBattery = false;
							// This reads getServer() on the session without a null check.
							if (!session.getServer().isCharging() && session.getServer().getBattery() <= 7) {
								isLowBattery = true;
							}
							if (isLowBattery) {
								// Reduced menu while the battery is at or below 7% and not charging
								showQgenieLowBatteryActionMenu();
							} else {
								showQgenieActionMenu();
							}
						} else {
							if(ErrorCode.validNASFWversion("4.0.0", session.getFirmwareVersion()))
								showActionMenu();
							else
								showOldActionMenu();
						}

					}

				}
			} catch (Exception e) {
				DebugLog.log(e);
				finish();
			}
		}
	};
	
	/**
	 * Created during activity construction on the main thread, so its messages are handled there;
	 * the looper check means nothing happens on any other thread. SHOW replaces a showing dialog
	 * with a fresh one unless the activity is finishing, and DISMISS closes it and always clears
	 * the field.
	 */
	private Handler progressDialogHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (Looper.myLooper() == Looper.getMainLooper()) {
				switch (msg.what) {
				case PROGRESS_DIALOG_SHOW:
					if (!isFinishing()) {
						if (mLoadingProgressDialog != null	&& mLoadingProgressDialog.isShowing()) {
							mLoadingProgressDialog.dismiss();
							mLoadingProgressDialog = null;
						}
	
						CharSequence connecting = getString(R.string.wating);
						mLoadingProgressDialog = new ProgressDialog(PhotoPlayer.this);
						if (mLoadingProgressDialog != null) {
							mLoadingProgressDialog.setMessage(connecting);
							mLoadingProgressDialog.setCanceledOnTouchOutside(false);
							mLoadingProgressDialog.show();
						}
					}
					break;
				case PROGRESS_DIALOG_DISMISS:
					if (mLoadingProgressDialog != null	&& mLoadingProgressDialog.isShowing() && !isFinishing()) {
						mLoadingProgressDialog.dismiss();
					}
	
					mLoadingProgressDialog = null;
					break;
				}
			}
		}
	};
	
	/**
	 * Moving back sets RIGHT so the photo slides in from the right. Example: index 4 becomes 3. At
	 * index 0 the same photo is shown again without animation.
	 */
	private void showPreviousPhoto() {
		previousButton = (ImageButton)findViewById(R.id.PhotoPreviousTouch);
		int currentPhotoIndex = -1;
		currentPhotoIndex = photoList.indexOf(currentPhotoItem);
		
		if((currentPhotoIndex - 1) >= 0){
			currentPhotoItem = photoList.get(currentPhotoIndex - 1);
			slideDirection = SlideDirection.RIGHT;
		} 
		else 
			slideDirection = SlideDirection.NONE;
		
		if (!CommonResource.isSupportQgenieThumbnail(session)) {
			showOriginalPhotoInfo();
		} else {
			showPhotoInfo();
		}
	}
	
	/**
	 * Moving forward sets LEFT. At the last index, or for the last photo in a list of one, the
	 * same photo is shown again without animation, and the buttons are updated again.
	 */
	private void showNextPhoto() {
		int currentPhotoIndex = -1;
		currentPhotoIndex = photoList.indexOf(currentPhotoItem);

		if((currentPhotoIndex + 1) < photoList.size()){
			currentPhotoItem = photoList.get(currentPhotoIndex + 1);
			slideDirection = SlideDirection.LEFT;
		}
		else 
			slideDirection = SlideDirection.NONE;

		if (!CommonResource.isSupportQgenieThumbnail(session)) {
			showOriginalPhotoInfo();
		} else {
			showPhotoInfo();
		}
	}
	
	/**
	 * Builds a copy of the current item whose source is its search path, or the current folder
	 * when that is empty, and whose destination is the download path plus the server name and "/".
	 * The copy is queued only when the download service exists, but the service and DownloadCenter
	 * are started either way, and then the activity finishes.
	 */
	private void actionMenuDownload() {
		Intent intents = null;
		intents = new Intent(PhotoPlayer.this, DownloadService.class);
		intents.putExtra("foldeMode", 0);
		
		if (mDownloadService != null) {
			FileItem fileItem = new FileItem(currentPhotoItem);
			String targetPath=new String(CommonResource.getCurrentFolderPath()); // ex. /Movie
			
			// use the item's own search path when it has one
			if(currentPhotoItem.getSearchPath() != null && currentPhotoItem.getSearchPath().length() > 0 ){
				targetPath=currentPhotoItem.getSearchPath();
			}
			
			fileItem.setTargetPath(targetPath);		
			fileItem.setDownloadDestPath(SystemConfig.getDownloadPath(this) + SelServer.getName() + "/");
			mDownloadService.addDownloadItem(SelServer, fileItem, targetPath, true);
		}
		startService(intents);
		intents = null;
		intents = new Intent(PhotoPlayer.this, DownloadCenter.class);
		startActivity(intents);
		intents = null;
		finish();
	}
	private void actionMenuShareNow() {
			
			// Runs on its own thread because it looks up the disc cache and copies a file; UI work
			// is posted back to the main thread with runOnUiThread or handler.
			new Thread(new Runnable(){
				
				public void run() {
					try {
						// The disc cache is keyed by the exact image URL, and that URL contains
						// the session id. A file is found only if this photo was loaded under the
						// same URL it is displayed with in the current session; when none is found
						// the thread ends without any message.
						File f = mImageLoader.getDiscCache().get(!CommonResource.isSupportQgenieThumbnail(session)
								? generateOriginalSizeDownloadUrl(session, currentPhotoItem)
								: generateDownloadUrlByPreference(session, currentPhotoItem));
						
						if(f!=null && f.exists()){
							// The copy is named after the photo in the cache directory, so the
							// share target receives the real file name instead of the cache key.
							File tempTransferCachePhotoFile = new File(getAvailableCacheDir(), currentPhotoItem.getName());
						
							// A file left from an earlier share is deleted first; if that delete
							// fails, a failure toast is shown and nothing is shared.
							if(tempTransferCachePhotoFile.exists() && !tempTransferCachePhotoFile.delete()){
								runOnUiThread(new Runnable() {
									
									public void run() {
										Toast.makeText(PhotoPlayer.this, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
									}
								});
							}else {
								copyFileUsingFileStreams(f, tempTransferCachePhotoFile);
								final File transferCachePhotoFile = tempTransferCachePhotoFile;
								
								if(transferCachePhotoFile!=null && transferCachePhotoFile.exists()){
									// The chooser is started through the handler built on the main
									// thread, because startActivity with a chooser must not run on
									// this worker thread.
									handler.post(new Runnable() {
										
										public void run() {
											Intent shareIntent = new Intent(Intent.ACTION_SEND);
											shareIntent.setType("image/*");
											Uri uri = Uri.fromFile(transferCachePhotoFile);
											shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
											
											startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.str_share_now)));
										}
									});
								} else {
									runOnUiThread(new Runnable() {
										
										public void run() {
											Toast.makeText(PhotoPlayer.this, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						
					} catch (Exception e) {
						DebugLog.log(e);
					}

				}
			}).start();	
	}
	/**
	 * Function 1 asks UploadFolderSelector to copy; move passes 2. The photo's own folder is
	 * sent: its search path when it has one, else the current folder.
	 */
	private void actionMenuCopy() {
		Intent intent = new Intent();
		intent.setClass(PhotoPlayer.this, UploadFolderSelector.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 1);
		intent.putExtra("filename", currentPhotoItem.getName());
		intent.putExtra("filepath", getCurrentPhotoFolderPath());
		startActivity(intent);
		// The activity finishes right after starting the selector, so it is removed from the back
		// stack.
		finish();
	}
	/**
	 * Checks the new name when OK is pressed. The rename runs on its own thread and its result is
	 * not awaited; the folder's list cache is deleted and the activity finishes at once. The
	 * dialog forces the soft keyboard when the text field gains focus.
	 */
	private void actionMenuRename() {
		AlertDialog.Builder builder = new AlertDialog.Builder(PhotoPlayer.this);
		EditText et = new EditText(PhotoPlayer.this);
		et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		et.setSingleLine();
		et.setText(currentPhotoItem.getName());
		builder.setTitle(R.string.rename).setView(et).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(!CommonFunctions.validateFileName(et.getText().toString())){
					MessageDialog.show(PhotoPlayer.this, R.string.warning, R.string.str_folder_name_is_empty);
				}
				else{
					try {
						new Thread(new Runnable() {
							public void run() {
								ListController.rename(session, getCurrentPhotoFolderPath(), currentPhotoItem.getName(), et.getText().toString(), null);
							}
						}).start();
						// The cache file name is the URL-encoded folder path under the cache
						// directory. Example: "/Multimedia/Photos" becomes
						// "%2FMultimedia%2FPhotos".
						CacheParse.deleteCache(getCacheDir() + "/" + URLEncoder.encode(getCurrentPhotoFolderPath(), "UTF-8"));
						finish();
					}
					catch(UnsupportedEncodingException e){
						DebugLog.log(e);
					}
				}
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		final AlertDialog renameDialog = builder.create();
		et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
			}
		});
		renameDialog.show();
	}
	private void actionMenuMove() {
		Intent intent = new Intent();
		intent.setClass(PhotoPlayer.this, UploadFolderSelector.class);
		intent.putExtra("server", SelServer);
		intent.putExtra("function", 2);
		intent.putExtra("filename", currentPhotoItem.getName());
		intent.putExtra("filepath", getCurrentPhotoFolderPath());
		startActivity(intent);
		// Same as actionMenuCopy apart from function 2, and the activity also finishes.
		finish();
	}
	/**
	 * The folder of the current photo: its search path when it has one, else the current folder.
	 */
	private String getCurrentPhotoFolderPath() {
		// Unlike the URL builders, an empty search path counts as missing here, so the current
		// folder is used instead.
		return (currentPhotoItem.getSearchPath() != null && currentPhotoItem.getSearchPath().length() > 0)
				? currentPhotoItem.getSearchPath() : CommonResource.getCurrentFolderPath();
	}
	private void actionMenuDelete() {
		// Name and folder are fixed when the menu is chosen, so a confirmation later still deletes
		// the photo that was shown at that moment.
		final String deletePath = getCurrentPhotoFolderPath();
		final String deleteFile = currentPhotoItem.getName();
        AlertDialog.Builder deldialog = new AlertDialog.Builder(PhotoPlayer.this);
        deldialog.setTitle(R.string.delete);
        deldialog.setMessage(R.string.areYouSure);
        deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                try {
    				AsyncDeleteTask asyncDelete;
    				asyncDelete = new AsyncDeleteTask(deleteFile, deletePath);
    				asyncDelete.execute();

                }
                catch(Exception e){
                   DebugLog.log(e);
                }
            }
        });
        deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        deldialog.show();
	}
	private void actionMenuCompress() {
		// The zip name drops only the last extension. Example: "IMG_01.tar.jpg" gives
		// "IMG_01.tar", and "README" stays "README". A null name leaves the item list empty and
		// the zip name null.
		String originalFilename = currentPhotoItem.getName();
		String zipFilename = originalFilename;
		ArrayList<String> itemList = new ArrayList<String>();
		if(originalFilename != null){
			itemList.add(originalFilename);
			if(originalFilename.contains("."))
				zipFilename = originalFilename.substring(0, originalFilename.lastIndexOf("."));
		}
		Intent intentZipSettings = new Intent();
		intentZipSettings.setClass(PhotoPlayer.this, ZipSettingsActivity.class);
		Bundle bundleZipSettings = new Bundle();
		bundleZipSettings.putString("zip_file_path",getCurrentPhotoFolderPath());
		bundleZipSettings.putString("zip_file_name",zipFilename);
		bundleZipSettings.putStringArrayList("zip_content_item_list",itemList);
		intentZipSettings.putExtras(bundleZipSettings);		
		intentZipSettings.putExtra("server", SelServer);
		startActivity(intentZipSettings);
		finish();
	}
	private void actionMenuDLNA() {
		// Hands the whole photo list, not just the current photo, to the device screen through its
		// static setFileList; the "MultiMediaDeviceType" string picks the DLNA device kind.
		ArrayList<FileItem> dlnaFileList = new ArrayList<FileItem>();
		dlnaFileList.addAll(photoList);
		Intent dlnaIntent = new Intent(this, MultiMediaDeviceActivity.class);
		Bundle dlnaBundle = new Bundle();
		dlnaBundle.putString("MultiMediaDeviceType", "DLNA");
		dlnaIntent.putExtras(dlnaBundle);
		dlnaIntent.putExtra("server", SelServer);
		MultiMediaDeviceActivity.setFileList(dlnaFileList);
		startActivity(dlnaIntent);
		finish();
	}
	private void actionMenuAirplay() {
		// Same as actionMenuDLNA but with the device type "Airplay".
		ArrayList<FileItem> fileList = new ArrayList<FileItem>();
		fileList.addAll(photoList);
		Intent multiMediaIntent = new Intent(this,MultiMediaDeviceActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("MultiMediaDeviceType","Airplay");
		multiMediaIntent.putExtras(bundle);
		multiMediaIntent.putExtra("server", SelServer);
		
		MultiMediaDeviceActivity.setFileList(fileList);
		startActivity(multiMediaIntent);
		finish();
	}
	
	private void actionMenuSharelink() {
		// Allowed for an admin session or a firmware accepted for "4.1.0"; a null session or any
		// other case only shows the only_admin toast. The folder rule treats an empty search path
		// as missing.
		if(session!=null && (session.isAdmin() || ErrorCode.validNASFWversion("4.1.0", session.getFirmwareVersion()))){
			String path;
			if( currentPhotoItem.getSearchPath()==null || currentPhotoItem.getSearchPath().isEmpty() )
				path = CommonResource.getCurrentFolderPath();
			else
				path = currentPhotoItem.getSearchPath();
			Intent intent = ShareLinkSettingEx.createIntent(this, SelServer, path, currentPhotoItem);
			ShareLinkSettingEx.setFileImageBitmap(currentPhotoBitmap);
			startActivity(intent);
			finish();
		}else{
			Toast.makeText(this, R.string.only_admin, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Shows a cancelable dialog, deletes the file off the UI thread, and on success or processing
	 * registers a background delete task and clears the folder's list cache. After a run that was
	 * not cancelled it always opens the background task list and finishes, whatever the status.
	 */
	public class AsyncDeleteTask extends AsyncTask<Void, Void, NasDaemonTaskState> {
		
		private ProgressDialog mProgressDialog ;
		private String mPath, mName;
		
		/**
		 * Starts as an empty state object, so doInBackground still returns a non-null value when
		 * deletePath throws before assigning.
		 */
		private NasDaemonTaskState mResult = new NasDaemonTaskState();
	
		public AsyncDeleteTask(String name, String path){
			mName = name;
			mPath = path;
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			try {
				mProgressDialog = ProgressDialog.show(PhotoPlayer.this, null,
						getResources().getString(R.string.loading), true,
						true);

				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						
						// Dismissing the dialog, by the user or by onPostExecute, cancels the
						// task; cancel on a task that has already finished has no effect, so the
						// normal dismissal in onPostExecute does no harm.
						AsyncDeleteTask.this.cancel(true);
					}
				});
				
			} catch (Exception e) {
				DebugLog.log(e);
				// If the dialog cannot be shown, the task is cancelled before its background work
				// can start.
				cancel(true);
			}
		}

		@Override
		protected NasDaemonTaskState doInBackground(Void... params) {
			try {
				mResult = ListController.deletePath(session, mPath, mName, null);

				// PROCESSING counts as success, so a delete still running on the server is tracked
				// by BackgroundTaskManager through the returned pid.
				if ((mResult.getStatus() == NasDaemonTaskState.STATUS_SUCCESS)
						|| (mResult.getStatus() == NasDaemonTaskState.STATUS_PROCESSING)) {
					ArrayList<String> fileList = new ArrayList<String>();
					fileList.add(mName);
					BackgroundDeleteTask task = new BackgroundDeleteTask.Builder()
							.setSession(session)
							.setStartTime(TimeHelper.getDateTimeNow())
							.setPid(mResult.getPid())
							.setSource(mPath)
							.setFileList(fileList)
							.setState(mResult)
							.build();
					
					BackgroundTaskManager.getInstance().add(task);
					CacheParse.deleteCache(getCacheDir() + "/"
							+ URLEncoder.encode(mPath, "UTF-8"));
				}
				
			} catch (Exception e) {
				DebugLog.log(e);
			}
			return mResult;
		}

		@Override
		protected void onCancelled() {
			DebugLog.log("onCancelled() called");
			
			// A cancelled delete only closes the dialog; the activity stays on the current photo.
			if(mProgressDialog!=null && mProgressDialog.isShowing() && !PhotoPlayer.this.isFinishing()){
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}
			
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(NasDaemonTaskState result) {
			super.onPostExecute(result);
			
			if(mProgressDialog!=null && mProgressDialog.isShowing() && !PhotoPlayer.this.isFinishing() ){
				DebugLog.log("mProgressDialog.dismiss()");
				mProgressDialog.dismiss();
			}
			Intent intent = new Intent(PhotoPlayer.this,BackgroundTaskListActivity.class);
			PhotoPlayer.this.startActivity(intent);
			PhotoPlayer.this.finish();
		}

	}
	
	/**
	 * Cast callbacks for this screen: invoking remote media reloads the current photo on the
	 * device and switches to cast mode, and disconnecting hides the device label and returns to
	 * streaming. Connecting stores the device name and shows the wait dialog, and the first media
	 * status update or failure dismisses it.
	 */
	public class VideoChromecastListener extends MediaCastListenerImpl{

		@Override
		public void onMediaPlayEnd() {
			
		}

		@Override
		public void onVolumeChanged(double volume) {
			
		}

		@Override
		public void onRemoteMediaInvoke() {
			DebugLog.log(TAG+"onChromecastInvoke()");
			refreshCastMediaItem();
			mCastManager.loadMedia(true,0);
			// The label takes the name stored by onDeviceConnected; the label itself is updated
			// only here, not on connect.
			mDeviceNameTextView.setText(mRemotedeviceName);
			mDeviceNameTextView.setVisibility(View.VISIBLE);
			mDeviceNameTextView.bringToFront();
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.CHROMOCAST;
		}

		@Override
		public void onRemoteMediaPlayerStatusUpdated(int mediaStatus) {
			DebugLog.log(TAG+"onRemoteMediaPlayerStatusUpdated() mediaStatus:"+mediaStatus);
		}

		@Override
		public void onDeviceConnected(CastDevice device) {
			DebugLog.log(TAG+"onDeviceConnected()");
			String remoteDevice = device.getFriendlyName();
			mRemotedeviceName = getResources().getString(R.string.remote_device_name,remoteDevice);
			// This and the other cast callbacks send messages to progressDialogHandler instead of
			// touching the dialog directly.
			progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		}

		@Override
		public void onDeviceDisconnected() {
			DebugLog.log(TAG+"onDeviceDisconnected()");
			mDeviceNameTextView.setVisibility(View.INVISIBLE);
			mPlaybackMode = VLCPlayerActivity.PlaybackMode.STREAMING;
		}

		@Override
		public void updateSeekbar(int position, int duration) {
			DebugLog.log(TAG+"updateSeekbar( ) position:"+position);
		}

		@Override
		public void onFailed(String msg, int statusCode, int operation) {
			DebugLog.log(TAG+"onFailed()");
			if(progressDialogHandler!=null){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
		}

		@Override
		public void updateMediaStatus(int mediaStatus) {
			DebugLog.log(TAG+"updateMediaStatus() mediaStatus:"+mediaStatus);
			if(progressDialogHandler!=null){
				progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
			}
		}
	
	}
	/**
	 * Same URL rewriting as setUpChromecastContent, but without its null checks on mCastManager
	 * and currentPhotoItem, so callers must already hold both.
	 */
	private void refreshCastMediaItem() {
		CastMediaItem mediaItem = new CastMediaItem();
		mediaItem.setTitle(currentPhotoItem.getName());
		String url = generateDownloadUrlByPreference(session, currentPhotoItem);
		mediaItem.setMimeaType(getPhotoMimeaType(currentPhotoItem.getName()));
		if(session==null){
			mContentType = 1;
			if(!url.isEmpty()){
				url = CommonResource.removeFileUrl(url);
				url = CommonResource.getUrlFromTransferHttpServer(this, url, "");
			}
		}else if(!url.isEmpty()&&(url.startsWith("https") ||url.contains("127.0.0.1"))){
			DebugLog.log("1. playUrl: "+url);	
			String serverId="";
			if(session.getServer()!=null){
				serverId = session.getServer().getID();
			}
			url = CommonResource.getUrlFromTransferHttpServer(this, url, serverId);
			DebugLog.log("2. playUrl: "+url);
		}

		mediaItem.setFileUrl(url);
		DebugLog.log("1. playUrl: "+url);
		mCastManager.setPlayMediaContent(mediaItem,mContentType);
	}
	
	/**
	 * Clears the old media state and stops the refresh timer before loading the new photo, then
	 * starts the timer again; onDestroy cancels it.
	 */
	private void showCurrentImageInCromecast() {
		mCastManager.clearMediaState();
		mCastManager.cancelRefreshTimer();
		refreshCastMediaItem();
		mCastManager.loadMedia(true,0);
		mCastManager.startRefreshTimer();
	}
}
