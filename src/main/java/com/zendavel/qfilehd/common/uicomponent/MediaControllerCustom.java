/*
 * MediaController that adds one quality button at its top-right corner. The button shows only when
 * a listener and a quality list are set and the index is in range. The selection dialog records
 * the new index, refreshes the button and then tells the listener.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.zendavel.qfilehd.R;

/**
 * The native player's controller with a quality button at its top right. The button shows the
 * selected quality and is there only while a listener and a quality list are set; it opens a
 * single-choice list of the qualities, and a pick is passed to the listener by its index.
 */
public class MediaControllerCustom extends MediaController {
	public interface VideoQualitySelectListener {
		void onSelectQualityItem(int index);
	}

	private VideoQualitySelectListener mQualitySelectListener = null;
	private String[] mQualities = null;
	private int mQualityIndex = 0;
	private Button mQualityButton = null;

	public MediaControllerCustom(Context context) {
		super(context);
	}

	@Override
	public void setAnchorView(View view) {
		// The controller rebuilds its views here, so the button is added again each time.
		super.setAnchorView(view);
		// Created once and reused, so its click listener is set only the first time.
		if (mQualityButton == null) {
			mQualityButton = new Button(getContext());
			mQualityButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showQualityList();
				}
			});
		}
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.END);
		addView(mQualityButton, params);
		// Called after adding, so the button matches the current listener, list and index.
		updateQualityButton();
	}

	public void setVideoQualitySelectListener(VideoQualitySelectListener listener, String[] qualities) {
		mQualitySelectListener = listener;
		mQualities = qualities;
		updateQualityButton();
	}

	/**
	 * Only the button changes; the listener is not called for an index set from code.
	 */
	public void setQualityIndex(int index) {
		mQualityIndex = index;
		updateQualityButton();
	}

	private void updateQualityButton() {
		if (mQualityButton == null)
			return;
		// Example: qualities {"Original", "720p"} with index 1 shows "720p", and index 2 hides the
		// button.
		if (mQualitySelectListener != null && mQualities != null && mQualityIndex < mQualities.length) {
			mQualityButton.setText(mQualities[mQualityIndex]);
			mQualityButton.setVisibility(View.VISIBLE);
		} else {
			mQualityButton.setVisibility(View.GONE);
		}
	}

	private void showQualityList() {
		// The list preselects the current index.
		new AlertDialog.Builder(getContext())
				.setTitle(R.string.please_select_the_video_quality)
				.setSingleChoiceItems(mQualities, mQualityIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The index is stored and the button refreshed before the listener runs,
						// so the listener sees the new state.
						mQualityIndex = which;
						updateQualityButton();
						mQualitySelectListener.onSelectQualityItem(which);
					}
				})
				.show();
	}
}
