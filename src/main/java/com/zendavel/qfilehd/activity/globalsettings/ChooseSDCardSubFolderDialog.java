/*
 * Shows an AlertDialog for browsing folders across the storage roots reported by
 * StorageHelper.mPaths and returns the pick through OnChooseFolderDialogListener. FolderAdapter
 * holds the current entries and stores the raw path of the shown folder as the title TextView's
 * tag, which item clicks and the OK button read back as the current directory. There are two
 * listing modes: ordinary navigation, and a three-entry menu for a card that isWritablePath
 * rejects, offering its app-specific default folder or browsing it anyway. show fills the static
 * default-path fields before any click can read them, and populates the list only after the dialog
 * is shown.
 */
package com.zendavel.qfilehd.activity.globalsettings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.util.HelperUtil;
import com.zendavel.common.util.StorageHelper;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public class ChooseSDCardSubFolderDialog 
{
	/**
	 * List entry that moves to the parent folder; getView also gives it the undo icon.
	 */
	private final static String UP_ONE_LEVEL = "..";
	/**
	 * These statics are written by show from the first root that isWritablePath rejects, and are
	 * read by checkIsDefaultPath and the item click handler.
	 */
	public static String mReadOnlySdcardPath = "";
	public static String mDefaultExternalStoragePath = "";
	public static String mDefaultExternalStorageLocalFolderPath = "";
	
	/**
	 * Backs the dialog's ListView with plain folder names, not full paths; full paths are rebuilt
	 * from the title tag on each click.
	 */
	static class FolderAdapter extends BaseAdapter
	{
		private Context mContext = null;
		private List<String> mSDCardsPathList = null;
		private LayoutInflater mLayoutInflater = null;
		private TextView mFolderTextView = null;
		private List<String> mFoldersList = null;
		/**
		 * True while the list shows the storage roots themselves rather than a folder's children.
		 */
		private boolean mIsInRoot = false;
		/**
		 * True while the three-entry menu is shown, which changes both click routing and row
		 * layout.
		 */
		private boolean mIsSpecialProcess = false;
		/**
		 * First root in list order that isWritablePath rejects; empty when every root passes.
		 */
		private String mReadOnlySdcarPath = "";
		
		public FolderAdapter(Context context, List<String> sdCardsPathList, LayoutInflater layoutInflater, TextView folderTextView)
		{
			mContext = context;
			mLayoutInflater = layoutInflater;
			mSDCardsPathList = sdCardsPathList;
			mFolderTextView = folderTextView;
			mFoldersList = new ArrayList<String>();
			for(int i=0;i<mSDCardsPathList.size();i++)
			{
				if(!isWritablePath(mSDCardsPathList.get(i)))
				{
					mReadOnlySdcarPath = mSDCardsPathList.get(i);
					break;
				}
			}
		}
		
		public boolean isInRoot()
		{
			return mIsInRoot;
		}
		
		public boolean isIsSpecialProcess()
		{
			return mIsSpecialProcess;
		}
		
		/**
		 * Shows the menu for the rejected card without touching the title tag. The tag therefore
		 * still holds the folder shown before, which the ".." entry climbs from. The title becomes
		 * the card's last path segment, e.g. /storage/sdcard1 shows "sdcard1".
		 */
		public void folderChanged(AlertDialog dialog)
		{
			mFoldersList.clear();
			
			// add default sdcard path
			String btnTextDescriptor = String.format(mContext.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcarPath));
			mFoldersList.add(UP_ONE_LEVEL); 
			mFoldersList.add(btnTextDescriptor);
			mFoldersList.add(mContext.getString(R.string.other_path));
			
			mIsInRoot = false;
			mIsSpecialProcess = true;
			
			String folderName = "";
			if(!mReadOnlySdcarPath.isEmpty())
			{
				folderName = mReadOnlySdcarPath.substring(mReadOnlySdcarPath.lastIndexOf("/")+1, mReadOnlySdcarPath.length());
			}
			
			if(!folderName.isEmpty())
			{
				mFolderTextView.setText(folderName);
			}
			notifyDataSetChanged();
		}
		
		public void folderChanged(AlertDialog dialog, String mFolder)
		{
			// Null or empty input is treated as "/", which lies outside every card and so lists
			// the roots.
			if(mFolder == null || mFolder.length() <= 0)
			{
				mFolder = "/";
			}
			
			mFoldersList.clear();
			
			mIsInRoot = false;
			mIsSpecialProcess = false;
			
			int sdCardIndex = 0;
			boolean isSubSDCardFolder = false;
			// The first root that prefixes the folder wins, so list order decides which card a
			// path belongs to.
			for(int i=0;i<mSDCardsPathList.size();i++)
			{
				if(mFolder.startsWith(mSDCardsPathList.get(i)))
				{
					isSubSDCardFolder = true;
					sdCardIndex = i;
					break;
				}
			}
			
			File files[];
			String folderName = mFolder;
			
			if(!isSubSDCardFolder) 
			{
				// Outside every sdcard: list the sdcards themselves
				mIsInRoot = true;
				// Outside every card the roots themselves become the entries; they are filtered by
				// isDirectory below like any listing.
				files = new File[mSDCardsPathList.size()];
				for(int i=0;i<mSDCardsPathList.size();i++)
				{
					files[i] = new File(mSDCardsPathList.get(i));
				}				
				folderName = mContext.getString(R.string.str_sd_card);
			}
			else
			{
				mIsInRoot = false;
				String[] splitResults = mFolder.split("/");
				// Any absolute path inside a card splits into more than one segment, e.g.
				// /storage/sdcard0 gives "", "storage", "sdcard0", so ".." is offered.
				if(splitResults.length > 1)
				{
					mFoldersList.add(UP_ONE_LEVEL);
				}
				String sdCardPath = mSDCardsPathList.get(sdCardIndex);
				// Swaps the card's parent directory for the storage label in the title, e.g. card
				// /storage/sdcard0 and folder /storage/sdcard0/DCIM show as <label>/sdcard0/DCIM.
				folderName = folderName.replace(sdCardPath.subSequence(0, sdCardPath.lastIndexOf("/")), mContext.getString(R.string.str_sd_card));
				
				File folder = new File(mFolder);
				// listFiles returns null when the folder cannot be listed, which the null check
				// below turns into an empty listing.
				files = folder.listFiles();					
			}
			
			if (dialog != null) 
			{
				Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (btn != null) 
				{
					// OK is enabled only inside a card, so the root listing cannot be chosen.
					btn.setEnabled(isSubSDCardFolder);
				}
			}
			
			if (files != null && files.length > 0)
			{
				for (int i=0; i<files.length; i++) {
					if (files[i].isDirectory()) {
						mFoldersList.add(files[i].getName());
					}
				}
			}
			 
			// Sort folder list 
			Collections.sort(mFoldersList, new Comparator<String>() {
				public int compare(String arg0, String arg1) {
					return arg0.compareTo(arg1);
				}
			});

			mFolderTextView.setText(folderName);
			// The tag keeps the unformatted path, since the visible text has the label substituted
			// and cannot be resolved back.
			mFolderTextView.setTag(mFolder);
			
			notifyDataSetChanged();
		}
    	@Override
        public int getCount() {
            return mFoldersList == null ? 0 : mFoldersList.size();
        }

        @Override
        public Object getItem(int position) {
            return (position < 0 || position >= getCount()) ? null : mFoldersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = mLayoutInflater.inflate(R.layout.hd_folder_listview_item, null);

            if (convertView == null)
                return null;

            String folderName = (String)getItem(position);
            
            ImageView iv = (ImageView)convertView.findViewById(R.id.listImage);
            if (iv != null)
            {
                iv.setImageResource(UP_ONE_LEVEL.equals(folderName) ? R.drawable.ico_undo : R.drawable.ico_folder);
                iv.setVisibility(View.VISIBLE);
            }
    	
            LinearLayout textViewLl = (LinearLayout)convertView.findViewById(R.id.linearLayout_MainInfo);
            LinearLayout textViewLlCenter = (LinearLayout)convertView.findViewById(R.id.linearLayout_MainInfoCenter);
            TextView tv = (TextView)convertView.findViewById(R.id.ItemTitle);
            
            
            if (tv != null)
            {
                tv.setText(folderName);           
                // In menu mode the two choices show centred text with no icon, while ".." hides
                // both text layouts and keeps only its undo icon.
                if(mIsSpecialProcess)
    			{
                	if(folderName.equals(UP_ONE_LEVEL))
                	{
                		textViewLl.setVisibility(View.GONE);
                		textViewLlCenter.setVisibility(View.GONE);
                	}
                	else
                	{
                		tv.setVisibility(View.VISIBLE);
                		if (iv != null)
                        {
                			iv.setVisibility(View.GONE);
                        }
                		TextView tvCenter = (TextView)convertView.findViewById(R.id.ItemTitleCenter);
                		
                		if (tvCenter != null)
                		{
                			tvCenter.setText(folderName);
                		}
                		textViewLl.setVisibility(View.GONE);
                		textViewLlCenter.setVisibility(View.VISIBLE);
                	}
    			}
                else
                {
                	// Ordinary rows reset the visibilities here because convertView may be a
                	// recycled menu row.
                	tv.setVisibility(View.VISIBLE);
            		textViewLl.setVisibility(View.VISIBLE);
            		textViewLlCenter.setVisibility(View.GONE);
                }
            }
            return convertView;
        }		
	}
 
	public interface OnChooseFolderDialogListener 
	{
		void onChooseFolder(String chosenDir);
	}
 
	/**
	 * Returns false without showing anything when context or listener is null, StorageHelper finds
	 * no paths, or the layout lacks its views; otherwise true once shown. currentFolder must be
	 * non-null and non-empty because its last character is read.
	 */
	public static boolean show(final Context context, String currentFolder, String defaultFolder, final OnChooseFolderDialogListener listener) 
	{
		if (context == null || listener == null) 
		{
			return false;
		}
		StorageHelper.determineStorageOptions();
		if (StorageHelper.mPaths == null)
			return false;
		List<String> SDCardsPathList = new ArrayList<String>();
		for(int i=0;i<StorageHelper.mPaths.length;i++)
		{
			SDCardsPathList.add(StorageHelper.mPaths[i]);
		}
		// Trailing slashes are stripped so prefix matching against the roots, and the appended "/"
		// + name joins, see clean paths.
		if (currentFolder.charAt(currentFolder.length() - 1) == '/') 
		{
			currentFolder = currentFolder.substring(0, currentFolder.length() - 1);
		}
		if (defaultFolder != null && defaultFolder.charAt(defaultFolder.length() - 1) == '/') 
		{
			defaultFolder = defaultFolder.substring(0, defaultFolder.length() - 1);
		}
		
		// Final copy so the neutral button's listener can capture the normalised default.
		final String folderDefault = defaultFolder;
		
		LayoutInflater layoutInflater = LayoutInflater.from(context); 
		View contentView = layoutInflater.inflate(R.layout.hd_content_choose_folder, null);
		if (contentView == null)
			return false;

		// Current dir
		final TextView tv = (TextView)contentView.findViewById(R.id.IDTV_CURRENT_FOLDER);
		if (tv == null)
			return false;
		
		ListView lv = (ListView) contentView.findViewById(R.id.IDLV_FOLDERS);
		if (lv == null)
			return false;

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);

		dialog.setTitle(R.string.selectFolder);
		dialog.setView(contentView);
		dialog.setCancelable(true);		
		dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				// This handler is replaced by the one set on the button view after show; both warn
				// with a toast yet still return the folder.
				String doneFolder = (String)tv.getTag();
				if(!isWritablePath(doneFolder)&&!checkIsDefaultPath(doneFolder))
				{
					Toast.makeText(context, R.string.other_path_note, Toast.LENGTH_LONG).show();
				}
				dialog.dismiss();
				listener.onChooseFolder(doneFolder);
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) 
			{
				dialog.dismiss();
			}
		});
		
		// The Default button exists only when a default folder was supplied.
		if (defaultFolder != null) {
			dialog.setNeutralButton(R.string.default_btn, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
					listener.onChooseFolder(folderDefault);
				}
			});
		}
	
		final AlertDialog dialog1 = dialog.create();
		// Example: a rejected /storage/sdcard1 yields /storage/sdcard1/Android/data/<package>/ and
		// /storage/sdcard1/Android/data/<package>/localfolder/. Only the first rejected root is
		// used.
		for(int i=0;i<SDCardsPathList.size();i++)
		{
			if(!isWritablePath(SDCardsPathList.get(i)))
			{				
				mReadOnlySdcardPath = SDCardsPathList.get(i);
				if(!mReadOnlySdcardPath.isEmpty())
				{
					mDefaultExternalStoragePath = new StringBuilder(mReadOnlySdcardPath).append("/Android/data/").append(context.getPackageName()).append("/").toString();
					mDefaultExternalStorageLocalFolderPath = new StringBuilder(mDefaultExternalStoragePath).append("localfolder").append("/").toString();
				}
				break;
			}
		}
		final FolderAdapter folderAdapter = new FolderAdapter(context, SDCardsPathList, layoutInflater, tv);
		lv.setAdapter(folderAdapter);				

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int which, long id) 
			{
				String mFolder = (String) folderAdapter.getItem(which);
				if(mFolder != null)
				{
					// Navigate into the sub-folder
					
					String chosenDir = (String)tv.getTag();
					// Roots are matched by last path segment. When none matches, rootFolder stays
					// null and isWritablePath(null) is false, so the menu opens.
					if(folderAdapter.isInRoot() && !mFolder.equals(UP_ONE_LEVEL))
					{
						String rootFolder = null;
						for(int i=0;i<SDCardsPathList.size();i++)
						{
							if(new File(SDCardsPathList.get(i)).getName().equals(mFolder))
							{
								rootFolder = SDCardsPathList.get(i);
								break;
							}
						}
						if(!isWritablePath(rootFolder))
						{
							// sdcard2的情况，会特殊处理
							folderAdapter.folderChanged(dialog1);
						}
						else
						{
							folderAdapter.folderChanged(dialog1, rootFolder);
						}						
					}
					else
					{
						if(folderAdapter.isIsSpecialProcess())
						{
							// The default entry is recognised by its label text; choosing it
							// creates only the final localfolder directory and returns that path.
							if(!mReadOnlySdcardPath.isEmpty() 
									&& mFolder.endsWith(String.format(context.getString(R.string.sdcard_default_path), getSdcardNumber(mReadOnlySdcardPath))))
							{
								if(!mDefaultExternalStorageLocalFolderPath.isEmpty())
								{	
									File file = new File(mDefaultExternalStorageLocalFolderPath);
						        	file.mkdir();
								}	
									
								dialog1.dismiss();
								listener.onChooseFolder(mDefaultExternalStorageLocalFolderPath);
							}		
							else if(!mReadOnlySdcardPath.isEmpty() && mFolder.endsWith(context.getString(R.string.other_path)))
							{
								folderAdapter.folderChanged(dialog1, mReadOnlySdcardPath);	
							}			
							else
							{
								// Only ".." reaches here in menu mode; it climbs from the tag,
								// which still names the folder shown before the menu.
								processUpOneLevel(dialog1, folderAdapter, chosenDir);
							}
						}
						else
						{
							// At "/" the name is appended directly to avoid a double slash.
							if(chosenDir.equals("/"))
							{
								folderAdapter.folderChanged(dialog1, chosenDir + mFolder);
							}
							else
							{
								if(!mFolder.equals(UP_ONE_LEVEL))
								{
									folderAdapter.folderChanged(dialog1, chosenDir + "/" + mFolder);
								}
								else
								{
									processUpOneLevel(dialog1, folderAdapter, chosenDir);
								}						
							}					
						}						
					}
				}
			}
		});
		// getButton is called after show because the dialog's buttons are not available before
		// that.
		dialog1.show();

		// Replace the OK button's click handling on the shown dialog
		if (dialog1.getButton(AlertDialog.BUTTON_POSITIVE) != null) 
		{
			dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					String doneFolder = (String)tv.getTag();
					if(!isWritablePath(doneFolder)&&!checkIsDefaultPath(doneFolder))
					{
						Toast.makeText(context, R.string.other_path_note, Toast.LENGTH_LONG).show();
					}
					dialog1.dismiss();
					listener.onChooseFolder(doneFolder);
				}
			});
		}
		// Populated last so the positive button exists for folderChanged to enable or disable.
		folderAdapter.folderChanged(dialog1, currentFolder);
		return true;
	}

	/**
	 * Drops the last path segment, e.g. /storage/sdcard0/DCIM becomes /storage/sdcard0. /storage
	 * becomes "", which folderChanged treats as "/". A path with no slash is left alone.
	 */
	public static void processUpOneLevel(AlertDialog dialog1, FolderAdapter folderAdapter, String chosenDir) 
	{
		int pos = chosenDir.lastIndexOf("/");
		if(pos >= 0)
		{								
			if(pos == 1)
			{
				folderAdapter.folderChanged(dialog1, "/");
			}
			else
			{
				folderAdapter.folderChanged(dialog1, chosenDir.substring(0, pos));								
			}					
		} 
	}
	
	public static boolean checkIsDefaultPath(String path)
	{
		boolean isDefault = false;
		// A "/" is appended so the default folder itself matches its own slash-terminated prefix,
		// e.g. .../Android/data/<package> becomes .../Android/data/<package>/.
		String tempPath = new StringBuilder(String.valueOf(path)).append("/").toString();
		if(!mDefaultExternalStoragePath.isEmpty() && tempPath.startsWith(mDefaultExternalStoragePath))
		{
			isDefault = true;
		}
		return isDefault;
	}
	
	/**
	 * Decides from the path text alone, with no filesystem check. On KitKat or later, a path
	 * containing "sdcard" whose digits are not all zeros is rejected: /storage/sdcard1 gives "1"
	 * and is rejected, /storage/sdcard0 gives "0" and passes, /mnt/sdcard has no digits and
	 * passes. Digits come from the whole path, so /storage/sdcard0/Music2 gives "02" and is
	 * rejected. Null is rejected.
	 */
	public static boolean isWritablePath(String filePath)
	{
		boolean isWritablePath = false;
		if(filePath != null)
		{
			File clickedFile = new File(filePath);
			if(clickedFile!=null)
			{
				DebugLog.log("clickedFile.getAbsolutePath(): "+clickedFile.getAbsolutePath());
				DebugLog.log("clickedFile.getPath(): "+clickedFile.getPath());
				if(HelperUtil.isKitKatOrLater() && clickedFile.getAbsolutePath().contains("sdcard"))
				{
					Pattern p = Pattern.compile("[^0-9]");
					String sdcardNumber = p.matcher(clickedFile.getAbsolutePath()).replaceAll("").trim();
					if(sdcardNumber != null && !sdcardNumber.equals(""))
					{
						if(!sdcardNumber.matches("0+"))
						{
							return isWritablePath;
						}
					}	
				}
				isWritablePath = true;
			}
		}
		return isWritablePath;
	}
	
	/**
	 * Same rule as the activity's helper: the digits of the first segment containing any, with "1"
	 * for a null or empty path.
	 */
	private static String getSdcardNumber(String path)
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
