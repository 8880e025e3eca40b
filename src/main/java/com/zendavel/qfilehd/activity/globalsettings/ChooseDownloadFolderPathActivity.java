/*
 * Lets the user pick where downloads go, starting from a storage root passed in the "FOLDER"
 * extra. onCreate builds a fixed default folder under that root. One button saves that folder
 * straight to the "qfile_preferences" store; the other hands off to FileManagerActivity with the
 * incoming MODE and root. The system back key reopens SdCardManagerActivity in MODE 5, while the
 * title-bar back button only finishes.
 */
package com.zendavel.qfilehd.activity.globalsettings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;

import java.io.File;
import java.util.regex.Pattern;

import org.talraren.filemanager.FileManagerActivity;
import org.talraren.filemanager.SdCardManagerActivity;

public class ChooseDownloadFolderPathActivity extends CommonActivity{
	private Button mBtnBack = null;
	private TextView mTextViewDefaultPathDescriptor = null;
	private Button mBtnDefaultPath = null;
	private Button mBtnOtherPath = null;
	/**
	 * Root handed in by the caller; the default path and the card number shown on the button are
	 * both built from it.
	 */
	private String mSdCardPath = "";
	private String mDefaultExternalStoragePath = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_change_download_folder_path_mode);
		mSdCardPath = getIntent().getExtras().getString("FOLDER");
		// Example: a root of /storage/sdcard1 gives
		// /storage/sdcard1/Android/data/<package>/localfolder/, with the trailing slash kept.
		mDefaultExternalStoragePath = new StringBuilder(String.valueOf(mSdCardPath)).append("/Android/data/").append(getPackageName()).append("/").append("localfolder").append("/").toString();
		initTitlebar();
		initUIContent();
	}	
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
    	intent.setClass(ChooseDownloadFolderPathActivity.this, SdCardManagerActivity.class);
    	intent.putExtra("MODE", 5);
    	intent.putExtra("server", SelServer);
		// Starting the storage manager before super.onBackPressed() finishes this activity means
		// the system back key lands on that screen, unlike the title-bar button.
		startActivity(intent);
		super.onBackPressed();
	}
	private void initTitlebar(){
		mBtnBack = (Button) findViewById(R.id.button_back);
		mBtnBack.setOnClickListener(backOnClickListener);
	}
	private void initUIContent(){
		mBtnDefaultPath = (Button)findViewById(R.id.button_DownloadFolderDefaultPath);
		mBtnDefaultPath.setOnClickListener(defaultPathOnClickListener);
		// The label gets its card number from the root, so /storage/sdcard1 fills in "1".
		String btnTextDescriptor = String.format(getString(R.string.sdcard_default_path), getSdcardNumber(mSdCardPath));
		mBtnDefaultPath.setText(btnTextDescriptor);

		mBtnOtherPath = (Button)findViewById(R.id.button_DownloadFolderOtherPath);
		mBtnOtherPath.setOnClickListener(otherPathOnClickListener);
		
		mTextViewDefaultPathDescriptor = (TextView)findViewById(R.id.textView_DefaultPathDescriptor);
		String defaultPathDescriptor = new StringBuilder(getString(R.string.default_path)).append(": ").append(mDefaultExternalStoragePath).toString();
		mTextViewDefaultPathDescriptor.setText(defaultPathDescriptor);
	}
	
	private View.OnClickListener backOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			// Only closes this screen and does not start SdCardManagerActivity.
			finish();
		}
	};
	
	private View.OnClickListener defaultPathOnClickListener = new View.OnClickListener() {			
		@Override
		public void onClick(View v) {
			String downloadFolderPath = mDefaultExternalStoragePath;
			SharedPreferences setting = getSharedPreferences("qfile_preferences", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = setting.edit();
	        editor.putString("download_folder_path", downloadFolderPath);
	        // commit() writes synchronously, so the path is stored before the folder is created
	        // and the screen closes.
	        editor.commit();
	        if(downloadFolderPath != null)
	        {
	        	File file = new File(downloadFolderPath);
	        	// mkdir creates only the last directory and its result is not checked, so the
	        	// preference is saved whether or not the folder now exists.
	        	file.mkdir();
	        }
	        finish();
		}
	};
	
	private View.OnClickListener otherPathOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
	    	intent.setClass(ChooseDownloadFolderPathActivity.this, FileManagerActivity.class);
	    	intent.putExtra("server", SelServer);
			// The MODE this screen was started with is passed through unchanged, together with the
			// root from FOLDER.
			int Mode = getIntent().getExtras().getInt("MODE");
			
			intent.putExtra("MODE", Mode);
			intent.putExtra("FOLDER", mSdCardPath);
			
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Returns the digits of the first path segment that has any: for /storage/sdcard1 the empty
	 * and "storage" segments yield nothing and "sdcard1" yields "1". A null or empty path keeps
	 * the default "1".
	 */
	private String getSdcardNumber(String path)
	{
		String number = "1";
		if(path != null && !path.equals(""))
		{
			String[] splitPath = path.split("/");
			if(splitPath != null && splitPath.length >0)
			{
				for(int i=0; i< splitPath.length; i++)
				{
					Pattern p = Pattern.compile("[^0-9]");
					number = p.matcher(splitPath[i]).replaceAll("").trim();
					if(number != null && !number.equals(""))
					{
						return number;
					}
				}
			}			
		}
		return number;
	}
}
