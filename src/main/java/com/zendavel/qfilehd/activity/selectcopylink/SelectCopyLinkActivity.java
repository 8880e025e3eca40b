/*
 * Shows up to two groups of links, each row with its own copy button, then a footer that copies
 * every link at once or closes the screen. The groups are wide-area and local links, passed as
 * string lists in the launching intent. createIntent packs the lists under the keys that onCreate
 * reads back. onCreate builds every row in one pass into the content layout. The click handlers
 * later read the lists kept in fields and write to the shared clipboard manager. The footer's
 * close button reports RESULT_OK, while the back button reports RESULT_CANCELED.
 */
package com.zendavel.qfilehd.activity.selectcopylink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.qfilehd.R;

import java.util.ArrayList;

public class SelectCopyLinkActivity extends Activity {
	private LinearLayout mLinearLayoutCopyLinkContent;
	private ClipboardManager mClipBoard;
	LayoutInflater mInflater;
	/**
	 * Kept in fields so the copy-all handler can read both lists after onCreate returns; either
	 * may be null when the intent lacks that extra.
	 */
	ArrayList<String> mWanUrlList;
	ArrayList<String> mLanUrlList;

	/**
	 * Builds an explicit intent for this activity; the extra keys must match those read in
	 * onCreate, and a null or empty list simply leaves that group out.
	 */
	public static Intent createIntent(Context context, ArrayList<String> wanUrlList, ArrayList<String> lanUrlList) {
		Intent intent = new Intent();
		intent.setClass(context, SelectCopyLinkActivity.class);
		intent.putStringArrayListExtra("WanUrlList", wanUrlList);
		intent.putStringArrayListExtra("LanUrlList", lanUrlList);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hd_activity_select_copy_link);
		setTitle(R.string.create_only);

		mInflater = LayoutInflater.from(this);
		mClipBoard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		Button mButtonClose = (Button) findViewById(R.id.backButton);
		mButtonClose.setOnClickListener(backEvent);

		mLinearLayoutCopyLinkContent = (LinearLayout) findViewById(R.id.linearLayout_CopyLinkContent);
		// If the layout lacks the content container nothing is built, and only the back button
		// works.
		if (mLinearLayoutCopyLinkContent != null) {
			Intent intent = getIntent();
			if (intent != null) {
				mWanUrlList = intent.getStringArrayListExtra("WanUrlList");
				mLanUrlList = intent.getStringArrayListExtra("LanUrlList");

				// A group's title is added only when its list has at least one link, so an empty
				// list adds no header.
				if (mWanUrlList != null && mWanUrlList.size() > 0) {
					View mWanTitleView = mInflater.inflate(R.layout.hd_component_copy_link_internet_title, null);
					mLinearLayoutCopyLinkContent.addView(mWanTitleView);

					for (String wanUrl : mWanUrlList) {
						View mCopyLinkView = mInflater.inflate(R.layout.hd_component_copy_link, null);
						final TextView LinkNormalTextView = (TextView) mCopyLinkView.findViewById(R.id.textView_link);
						LinkNormalTextView.setText(wanUrl);
						Button CopyNormalLinkButton = (Button) mCopyLinkView.findViewById(R.id.copyButton);
						CopyNormalLinkButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Each listener captures its own loop variable, so a row copies
								// exactly the link it shows.
								mClipBoard.setText(wanUrl);
								Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
							}
						});

						mLinearLayoutCopyLinkContent.addView(mCopyLinkView);
					}
				}

				if (mLanUrlList != null && mLanUrlList.size() > 0) {
					View mLanTitleView = mInflater.inflate(R.layout.hd_component_copy_link_lan_title, null);
					mLinearLayoutCopyLinkContent.addView(mLanTitleView);

					for (String lanUrl : mLanUrlList) {
						View mCopyLinkView = mInflater.inflate(R.layout.hd_component_copy_link, null);
						final TextView LinkNormalTextView = (TextView) mCopyLinkView.findViewById(R.id.textView_link);
						LinkNormalTextView.setText(lanUrl);
						Button CopyNormalLinkButton = (Button) mCopyLinkView.findViewById(R.id.copyButton);
						CopyNormalLinkButton.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								mClipBoard.setText(lanUrl);
								Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
							}
						});

						mLinearLayoutCopyLinkContent.addView(mCopyLinkView);
					}
				}

				// The footer is added after both groups whatever their sizes, so it appears even
				// when there are no links at all.
				View mCopyAllLinkView = mInflater.inflate(R.layout.hd_component_copy_link_all, null);
				if (mCopyAllLinkView != null) {
					Button CopyAllLinkButton = (Button) mCopyAllLinkView.findViewById(R.id.copyAllButton);
					CopyAllLinkButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Each link is followed by a space and a newline, wide-area links
							// first; for a wide-area link a and a local link b the clipboard
							// receives "a \nb \n".
							String allLink = "";

							if (mWanUrlList != null) {
								for (String wanUrl : mWanUrlList) {
									allLink += wanUrl + " \n";
								}
							}

							if (mLanUrlList != null) {
								for (String lanUrl : mLanUrlList) {
									allLink += lanUrl + " \n";
								}
							}

							mClipBoard.setText(allLink);
							Toast.makeText(SelectCopyLinkActivity.this, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();
						}
					});
					Button closeButton = (Button) mCopyAllLinkView.findViewById(R.id.closeButton);

					closeButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							setResult(RESULT_OK);
							finish();
						}
					});

					mLinearLayoutCopyLinkContent.addView(mCopyAllLinkView);
				}
			}
		}
	}

	/**
	 * Back reports RESULT_CANCELED; if setting the result throws a NullPointerException, the
	 * activity is still finished.
	 */
	private View.OnClickListener backEvent = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				setResult(RESULT_CANCELED);
				finish();
			} catch (NullPointerException e) {
				finish();
			}
		}
	};

}
