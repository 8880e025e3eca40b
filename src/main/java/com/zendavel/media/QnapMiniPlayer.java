/*
 * A fragment that embeds a QnapPlayerFragment as a child tagged "player" and switches it between a
 * minimized layout, with a fixed 150 by 150 dp video box, and a full-size layout. The newInstance
 * overloads keep the panel in a field and put the media parameters into the arguments Bundle.
 * onCreateView reads those arguments only when it has to build a new child. A release touch on the
 * block layout expands the view, and minimize() shrinks it again. The IPlayerFunc calls that have
 * a body are forwarded to the child once it exists.
 */
package com.zendavel.media;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class QnapMiniPlayer extends Fragment implements IPlayerFunc {
	/**
	 * Kept only as a field, outside the arguments; it reaches the child only when onCreateView has
	 * to create a new one.
	 */
	private PlayerPanel panel;
	private ViewGroup view;
	/**
	 * Starts false, so the first layout is minimized, and onResume passes this value to showPanel.
	 */
	private boolean isExpand = false;
	/**
	 * Both sizes are in dp and become pixels through dipToPx when the view is minimized.
	 */
	private static final int VideoLayoutWidth = 150;
	private static final int VideoLayoutHeight = 150;
	private QnapPlayerFragment playerFragment;
	
	public static QnapMiniPlayer newInstance(PlayerPanel panel, String location, String title, String[] qualityItem, int qualityIndex, MultiZoneParam multiZoneParam) {
		QnapMiniPlayer player = new QnapMiniPlayer();
		player.panel = panel;
		Bundle args = new Bundle();
		args.putString("itemLocation", location);
		args.putString("itemTitle", title);
		args.putBoolean("dontParse", false);
		args.putBoolean("fromStart", true);
		args.putInt("itemPosition", 0);
		args.putSerializable("multiZoneParam", multiZoneParam);
		args.putStringArray("qualityItem", qualityItem);
		args.putInt("qualityIndex", qualityIndex);
		player.setArguments(args);
		return player;
	}

	/**
	 * Uses a new DefaultPlayerPanel and no multi-zone parameters.
	 */
	public static QnapMiniPlayer newInstance(String location, String title, String[] qualityItem, int qualityIndex) {
		return newInstance(new DefaultPlayerPanel(), location, title, qualityItem, qualityIndex, null);
	}

	/**
	 * Passes no quality list and quality index 0.
	 */
	public static QnapMiniPlayer newInstance(String location, String title) {
		return newInstance(location, title, null, 0);
	}


	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = (ViewGroup) inflater.inflate(R.layout.mini_player, container, false);
        view.findViewById(R.id.blockLayout).setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// While minimized, every event is consumed, so the gesture's later ACTION_UP
				// arrives here and expands the view. Once expanded, events other than ACTION_UP
				// return false so other views can handle them, and ACTION_UP has no effect.
				boolean ret = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (!isExpand) {
						isExpand = true;
						expand(isExpand);
					}
				} else {
					if (isExpand) {
						ret = false;
					}
				}
				return ret;
			}
        	
        });
        // Looking up the tag first lets a child that is already registered under "player" be
        // reused rather than built a second time.
        playerFragment = (QnapPlayerFragment) getChildFragmentManager().findFragmentByTag("player");
        if (playerFragment == null) {
        	Bundle args = getArguments();
            String itmeLocation = args.getString("itemLocation");
            String itemTitle = args.getString("itemTitle");
            String[] qualityItem = args.getStringArray("qualityItem");
            int qualityIndex = args.getInt("qualityIndex");
            MultiZoneParam multiZoneParam = (MultiZoneParam)args.getSerializable("multiZoneParam");
        	playerFragment = QnapPlayerFragment.newInstance(panel, itmeLocation, itemTitle, qualityItem, qualityIndex, multiZoneParam);
        }
        // The replace registers the child under the same "player" tag that the lookup above
        // searches for.
        getChildFragmentManager().beginTransaction().replace(R.id.content, playerFragment, "player").commit();
        
        return view;
	 }

	@Override
	public void onResume() {
		super.onResume();
        if (playerFragment != null) {
        	// Reapplies the panel visibility that matches the current isExpand state on each
        	// resume.
        	playerFragment.showPanel(isExpand);
        }
	}
	 
	 @Override
	 public void onAttach(Activity activity) {
	    super.onAttach(activity);
        // Fails the attach at once unless the hosting activity implements IPlayerCallback.
        if (!(activity instanceof IPlayerCallback)) {
            throw new ClassCastException(activity.toString() + " must implement IPlayerCallback");
        }
	 }

	 private float dipToPx(int dipValue) { 
	        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();     
	        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so at density 2.0 a value of 150 dp gives
	        // 300.0 px.
	        return TypedValue.applyDimension(1,  dipValue , metrics); 
	    }
	private void expand(boolean flag) {
		
		View panelLayout = view.findViewById(R.id.mini_panel_overlay);

		View playerLayout = view.findViewById(R.id.miniPlayerLayout);
		View videoLayout = view.findViewById(R.id.videoLayout);
		
		ViewGroup.LayoutParams pParams = playerLayout.getLayoutParams();
		ViewGroup.LayoutParams vparams = videoLayout.getLayoutParams();
		// Expanded stretches both layouts to MATCH_PARENT and hides the overlay; minimized shows
		// the overlay, lets the player wrap its content and pins the video to a fixed pixel size.
		if (flag) {
			//Expand mode
			panelLayout.setVisibility(View.GONE);
			pParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			pParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			playerLayout.setLayoutParams(pParams);
			playerLayout.requestLayout();
			vparams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			vparams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			videoLayout.setLayoutParams(vparams);
			videoLayout.requestLayout();
		} else {
			//Minimize mode
			panelLayout.setVisibility(View.VISIBLE);
			pParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			pParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			playerLayout.setLayoutParams(pParams);
			playerLayout.requestLayout();
			// Adding 0.5 before the int cast rounds to the nearest pixel: 150 dp at density 1.33
			// is 199.5 px, which becomes 200.
			vparams.width = (int)(dipToPx(VideoLayoutWidth) + 0.5f);
			vparams.height = (int)(dipToPx(VideoLayoutHeight) + 0.5f);
			videoLayout.setLayoutParams(vparams);
			videoLayout.requestLayout();		
		}
		
		// Passes the same flag to the child so that its panel follows the new layout.
		playerFragment.showPanel(flag);
    }
	
	/**
	 * Acts only when expanded: the flag flips to false and the minimized layout is applied. When
	 * already minimized, nothing happens.
	 */
	public void minimize() {
		if (isExpand) {
			isExpand = !isExpand;
			expand(isExpand);
		}
		
	}

	public boolean isExpand() {
		return isExpand;
	}

	@Override
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex,
			MultiZoneParam multiZoneParam) {
		// This and the forwarding methods below do nothing while playerFragment is null, that is,
		// before onCreateView has run.
		if (playerFragment != null) {
			playerFragment.playLocation(location, title, qualityItem, qualityIndex, multiZoneParam);
		}
	}

	@Override
	public void playLocation(String location, String title, String[] qualityItem, int qualityIndex,
			MultiZoneParam multiZoneParam, long offsetTime) {
		//FIXME not implement yet
	}

	@Override
	public long getPlayTime() {
		// Reports 0 until the child player exists.
		return playerFragment != null ? playerFragment.getPlayTime() : 0;
	}

	@Override
	public void updateMultiZonePlayTime(long playtime) {
		if (playerFragment != null) {
			playerFragment.updateMultiZonePlayTime(playtime);
		}
	}

	@Override
	public void changeLocation(String location, long time, boolean resume) {
		if (playerFragment != null) {
			playerFragment.changeLocation(location, time, resume);
		}
	}

	@Override
	public void changeLocation(String location) {
		if (playerFragment != null) {
			playerFragment.changeLocation(location);
		}
	}

	@Override
	public void disableMultiZoneMode() {
		if (playerFragment != null) {
			playerFragment.disableMultiZoneMode();
		}
		
	}

	@Override
	public void enableMultiZoneMode(MultiZoneParam multiZoneParam) {
		if (playerFragment != null) {
			playerFragment.enableMultiZoneMode(multiZoneParam);
		}
	}

	@Override
	public void updateSeekControl(boolean lockSeek, boolean seekCallback) {
	}
	
	@Override
	public void dismissAllSettingDlg() {
	}

	@Override
	public void setImportSubtitle(String location, String displayname, boolean clean) {
		//FIXME not implement yet
	}

	@Override
	public void enableNextPrevious(boolean enable) {
		
	}

	@Override
	public void updateSeekOffset(long offsetTime) {
		
	}

}
