/*
 * Shows a five-page picture tutorial in a ViewPager, with a row of dots that track and select the
 * page, then hands off to login. onCreate sizes the pages from the display and builds the
 * ViewPagerAdapter. It then wires the dots through initDots and, once per install as recorded in
 * "qfile_preferences", shows a dialog offering to install the phone app from Google Play. Swiping
 * calls onPageSelected and tapping a dot calls onClick; both keep currentIndex and the disabled
 * dot in step with the pager. Start and Skip share one listener that starts QsyncService and opens
 * QFileLogin.
 */
package com.zendavel.qfilehd.activity.welcomepage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zendavel.common.util.DialogManager;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.aboutqfile.AboutQfileHD;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.qsync.QsyncService;

public class TutorialActivity extends CommonActionBarActivity implements
		View.OnClickListener, ViewPager.OnPageChangeListener {

	private static final int DIALOG_CONFIRM_EXIT = 0;

	/**
	 * Page images in display order; their count sets the number of pages and dots, and the
	 * adapter's title and detail arrays hold five entries each.
	 */
	private static final int[] pics = { R.drawable.ic_introduction_1,
			R.drawable.ic_introduction_2, R.drawable.ic_introduction_3,
			R.drawable.ic_introduction_4, R.drawable.ic_introduction_5 };

	private ViewPagerAdapter mVPAdapter;
	private ViewPager mViewPager;
	private ImageView[] dots;
	private int currentIndex;
	//if 1 is second launch. 0 is first.
	private int secondLaunch = 0;
	private boolean mSystemExit = false;
	private int mImageWidth = 0;
	private int mImageHeight = 0;
    /**
     * Set when launched with action "aboutpage"; while it is true, onPageSelected leaves the Start
     * and Skip visibility unchanged.
     */
    public boolean isFromAboutPage = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_tutorial);

		// The shorter screen side, passed to the adapter as both width and height; for example,
		// 1200x1920 gives 1200.
		mImageWidth = calcGridViewColumnWidth();

		DebugLog.log("mImageWidth:" + mImageWidth);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mVPAdapter = new ViewPagerAdapter(this, pics, mImageWidth, mImageWidth,
				getScreenInch());
		mViewPager.setAdapter(mVPAdapter);
		mViewPager.setOnPageChangeListener(this);

		View btnStart = findViewById(R.id.button_Start);
		btnStart.setOnClickListener(startbtnEvent);
		View btnSkip = findViewById(R.id.button_Skip);
		btnSkip.setOnClickListener(startbtnEvent);

		// Any other action, including none, leaves the action bar as it is and isFromAboutPage
		// false.
		if (mActionBar != null) {
            String action = getIntent().getAction();
            if("welcomepage".equals(action)){
                mActionBar.hide();
            }else if("aboutpage".equals(action)){
                isFromAboutPage = true;
                mActionBar.setDisplayHomeAsUpEnabled(true);
                mActionBar.setHomeButtonEnabled(true);
                mActionBar.setTitle(R.string.str_introduction);
            }
		}

		mSystemExit = false;

		preferences = getSharedPreferences("qfile_preferences",
				Context.MODE_PRIVATE);

		// Must follow the action check above, because initDots calls onPageSelected(0), which
		// reads isFromAboutPage to set Start and Skip for the first page.
		initDots();

		// A missing key reads as 1, so the dialog appears only on the first launch. The flag is
		// committed as 0 before the dialog is shown, so later launches skip it even if the dialog
		// is never answered.
		if(preferences.getInt("no_support_msg", 1) == 1) {
			preferences.edit().putInt("no_support_msg", 0).commit();

			DialogManager.showMessageDialog2(this,
                    getResources()
                            .getString(R.string.appName),
                    getResources()
                            .getString(R.string.tablet_no_longer_support),
                    false,
                    "",
                    null,
                    getResources().getString(R.string.str_install_qfile),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            installQfileFromGooglePlay();
                        }
                    },
                    getResources().getString(R.string.cancel),
                    null
                    );
		}
	}

    /**
     * Opens the market: link first and, when no installed app handles that scheme, falls back to
     * the web store page; it returns true in both cases.
     */
    public boolean installQfileFromGooglePlay(){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("market://details?id=com.zendavel.qfile")));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.zendavel.qfile")));
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter keeps every decoded page bitmap; recycling them frees their pixel memory
        // once the pager is gone, and clearing drops the references.
        for (int i = 0; i < mVPAdapter.mBitmapList.size(); i++) {
            mVPAdapter.mBitmapList.get(i).recycle();
        }
        mVPAdapter.mBitmapList.clear();
        // mSystemExit only produces this log line.
        if (mSystemExit) {
            DebugLog.log("onDestroy   System.exit(0)");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_about_qfile_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Home finishes the screen; unknown items go to the superclass and return its result.
        switch (item.getItemId()) {
            case R.id.action_feedback:
                AboutQfileHD.sendFeedbackMail(this);
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result =  super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private int calcGridViewColumnWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int vWidth = dm.widthPixels;
		int vHeight = dm.heightPixels;

		return vHeight > vWidth ? vWidth : vHeight;
	}

	private double getScreenInch() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		double screenInches1 = Math.sqrt(Math.pow(
				dm.widthPixels / dm.xdpi, 2)
				+ Math.pow(dm.heightPixels / dm.ydpi, 2));
		// A second diagonal estimate uses the density bucket. Both operands are int, so each side
		// is truncated to whole inches first: 1200x1920 at densityDpi 240 gives 5 and 8, and
		// sqrt(89) ≈ 9.43. The larger of the two estimates is returned.
		double screenInches2 = Math.sqrt(Math.pow(
				dm.widthPixels / dm.densityDpi, 2)
				+ Math.pow(dm.heightPixels / dm.densityDpi, 2));
		double screenInches = screenInches1 < screenInches2 ? screenInches2
				: screenInches1;
		return screenInches;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always finishes, and the event is still passed to the superclass, whose result is
		// returned.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (secondLaunch != 1) {
				mSystemExit = true;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * init dots
	 */
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.docFrame);

		dots = new ImageView[pics.length];

		for (int i = 0; i < pics.length; i++) {
			// The dot views are the first pics.length children of docFrame, in page order; each
			// tag holds its page index for onClick.
			dots[i] = (ImageView) ll.getChildAt(i);
			dots[i].setEnabled(true);
			dots[i].setOnClickListener(this);
			dots[i].setTag(i);
		}

		currentIndex = 0;
		dots[currentIndex].setEnabled(false);
		// setCurDot(0) returns early because currentIndex is already 0, so this call only sets the
		// Start and Skip visibility for the first page.
		onPageSelected(0);

	}

	/**
	 * Switches the pager to the given page.
	 *
	 * @param position
	 */
	private void setCurView(int position) {
		if (position < 0 || position >= pics.length) {
			return;
		}

		mViewPager.setCurrentItem(position);
	}

	/**
	 * set current select dot
	 * 
	 * @param positon
	 */
	private void setCurDot(int positon) {
		// Same-position calls return early, so two calls for one page change are harmless. For
		// example, going from page 0 to 3 disables dot 3, re-enables dot 0 and sets currentIndex
		// to 3.
		if (positon < 0 || positon > pics.length - 1 || currentIndex == positon) {
			return;
		}

		dots[positon].setEnabled(false);
		dots[currentIndex].setEnabled(true);

		currentIndex = positon;
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		setCurDot(position);
        if(!isFromAboutPage) {
            View v = findViewById(R.id.button_Start);
            if (v != null) {
                // Only the last page (index 4 with five pictures) shows Start; every other page
                // shows Skip instead.
                v.setVisibility(position == pics.length - 1 ? View.VISIBLE : View.GONE);
            }
            v = findViewById(R.id.button_Skip);
            if (v != null) {
                v.setVisibility(position == pics.length - 1 ? View.GONE : View.VISIBLE);
            }
        }

	}

	@Override
	public void onClick(View v) {
		// Moving the pager may already have moved the dot through onPageSelected, in which case
		// the setCurDot call below does nothing.
		int position = (Integer) v.getTag();
		setCurView(position);
		setCurDot(position);
	}

    /**
     * SelServer comes from the superclass; finishing after startActivity removes the tutorial from
     * the back stack.
     */
    private View.OnClickListener startbtnEvent = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intentQsyncService = new Intent();
            intentQsyncService.putExtra("server", SelServer);
            intentQsyncService.setClass(TutorialActivity.this, QsyncService.class);
            startService(intentQsyncService);

            Intent intent = new Intent();
            intent.putExtra("server", SelServer);
            intent.setClass(TutorialActivity.this, QFileLogin.class);
            startActivity(intent);
            finish();
        }
    };

	SharedPreferences preferences;

}
