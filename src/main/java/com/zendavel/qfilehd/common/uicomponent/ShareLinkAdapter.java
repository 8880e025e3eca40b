/*
 * Binds each share-link row map into an inflated row layout. In pick mode 1 a row shows a checkbox
 * whose state comes from a static position-to-Boolean map; in any other mode it shows email,
 * delete and copy buttons. Each button and checkbox carries its row position as a view tag, and
 * the click listeners use that tag to look up the same map in the list. Deletion asks for
 * confirmation, resets the check map and passes the link to whichever screen the context is. Email
 * builds a message from the row fields and opens a chooser for an ACTION_SEND intent.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.nasfilelist.NasFileListHD;
import com.zendavel.qfilehd.activity.sharelinklist.ShareLinkList;
import com.zendavel.qfilehd.common.component.Session;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class ShareLinkAdapter extends SimpleAdapter
{
	private Context context;

	private List<? extends Map<String,?>> list;
	private Session mSession;

	/**
	 * 1 means checkbox picking, and any other value means action buttons. getView reads it on
	 * every bind, so a change through setMode shows on the next redraw.
	 */
	private int pickMode = 0;

	/**
	 * Static, so every instance shares it, and each constructor replaces it with a fresh map. Keys
	 * are row positions 0 to size-1, filled by initCheckList.
	 */
	public static Map<Integer, Boolean> isSelected_sharelink;


	public ShareLinkAdapter(Context context, Session session, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, int pickMode) {
		super(context, data, resource, from, to);
		this.context = context;
		// The map must exist before initCheckList runs below, because that method clears it first.
		ShareLinkAdapter.isSelected_sharelink = new HashMap<Integer, Boolean>();
		this.list = data;
		this.pickMode = pickMode;
		this.mSession = session;
		this.initCheckList();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A recycled row already holds its ViewHolder in its tag, so child lookups run only for
		// newly inflated rows.
		if (null == convertView) {
			holder = new ViewHolder();
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService("layout_inflater");
			convertView = mInflater.inflate(R.layout.hd_sharelink_item, null);
			holder.mbuttonEmail = convertView.findViewById(R.id.button_SharelinkEmail);
			holder.mbuttonDelete = convertView.findViewById(R.id.share_delete);
			holder.mbuttonCopy = convertView.findViewById(R.id.CopyButton);
			holder.cBox = (CheckBox) convertView.findViewById(R.id.cb_share_link);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.position = position;
		// The row listener is attached on each bind, so a listener set later reaches rows only
		// once they are drawn again.
		if(this.mOnClickListener != null)
		{
			convertView.setOnClickListener(this.mOnClickListener);
		}
		TextView TV_name;
		TextView TV_link;
		TextView TV_size;
		TextView TV_endtime;
		TextView TV_creator;
		RelativeLayout RL_shareLinkBg;
		ImageView IV_shareLink;

		TV_name = (TextView) convertView.findViewById(R.id.ShareFile_Name);
		TV_link = (TextView) convertView.findViewById(R.id.ShareFile_Link);
		TV_size = (TextView) convertView.findViewById(R.id.ShareFile_Size);
		TV_endtime = (TextView) convertView.findViewById(R.id.ShareFile_EndTime);
		TV_creator = (TextView) convertView.findViewById(R.id.ShareFile_Creator);

		RL_shareLinkBg =(RelativeLayout) convertView.findViewById(R.id.share_link_bg);
		IV_shareLink = (ImageView) convertView.findViewById(R.id.iv_share_link);
		// Each row map must hold non-null values for filename, link, filesize, endTime and
		// creator, or toString throws here or below.
		String shareFileName = list.get(position).get("filename").toString();
		String shareLinkPath = list.get(position).get("link").toString();
		
		// Show the Qsync home folder under its user-facing path
		if(shareFileName != null && shareFileName.contains("/home/.Qsync"))
		{
			// For example "/home/.Qsync/docs/a.txt" is shown as "/Qsync/docs/a.txt"; the map entry
			// itself is left unchanged.
			shareFileName = shareFileName.replace("/home/.Qsync", "/Qsync");
		}
		String shareFileCreator = list.get(position).get("creator").toString();
		TV_name.setText(shareFileName);
		TV_name.setSelected( true );
		TV_link.setText(shareLinkPath);
		TV_link.setSelected( true );
		TV_size.setText(list.get(position).get("filesize").toString());
		TV_creator.setText(shareFileCreator);
		
		// An endTime of "0" means no expiry and shows the forever string; any other value is shown
		// as stored.
		if (list.get(position).get("endTime").toString().equals("0")) {
			TV_endtime.setText(this.context.getString(R.string.forever));
		} else {
			TV_endtime.setText(list.get(position).get("endTime").toString()
					.toString());

		}
		
		// listimage must be an Integer drawable resource id, or the cast fails.
		IV_shareLink.setImageResource((Integer)list.get(position).get("listimage") );
		
		// Rows are recycled, so the position is stored on each control at bind time, and the
		// listeners read it when clicked to find the current row.
		holder.mbuttonCopy.setTag(position);
		holder.mbuttonDelete.setTag(position);
		holder.mbuttonEmail.setTag(position);
		holder.cBox.setTag(position);

		if (this.pickMode != 1)
		{
			holder.cBox.setVisibility(View.GONE);
			holder.mbuttonEmail.setVisibility(View.VISIBLE);
			holder.mbuttonDelete.setVisibility(View.VISIBLE);
			holder.mbuttonCopy.setVisibility(View.VISIBLE);
			holder.mbuttonEmail.setOnClickListener(this.emailEvent);
			holder.mbuttonDelete.setOnClickListener(this.deleteEvent);
			holder.mbuttonCopy.setOnClickListener(this.copyEvent);
		}
		else
		{
			holder.cBox.setVisibility(View.VISIBLE);
			holder.mbuttonEmail.setVisibility(View.GONE);
			holder.mbuttonDelete.setVisibility(View.GONE);
			holder.mbuttonCopy.setVisibility(View.GONE);
			
			// The unboxing needs an entry for every position, so initCheckList must have run since
			// the list last changed size.
			holder.cBox.setChecked(ShareLinkAdapter.isSelected_sharelink.get(position));
		}

		return convertView;
	}

	@Override
	public int getCount() {
		return this.list.size();
	}

	/**
	 * Marks every current row as unselected, one entry per index of the backing list. Run it again
	 * whenever that list grows.
	 */
	public void initCheckList()
	{
		ShareLinkAdapter.isSelected_sharelink.clear();
		for (int i = 0; i < this.list.size(); i++) {
			ShareLinkAdapter.isSelected_sharelink.put(i, false);
		}
	}

	public void setMode(int mode)
	{
		this.pickMode = mode;
	}

	/**
	 * Returns the same list object the adapter reads from, so changes made through it affect the
	 * rows shown.
	 */
	public List<? extends Map<String,?>> getList()
	{
		return this.list;
	}
	private View.OnClickListener mOnClickListener = null;
	public void setOnClickListener(View.OnClickListener l)
	{
	    mOnClickListener = l;
	}
	private View.OnClickListener deleteEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Deletion goes ahead when the session is admin, or when ErrorCode.validNASFWversion
			// accepts "4.1.0" against the session's firmware version. Otherwise only the
			// only_admin toast is shown.
			if (mSession.isAdmin() == true || ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion())) {
				// Read when the button is clicked and kept final, so the dialog callback uses this
				// row's position.
				final int position = (Integer) v.getTag();
				final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.delete);
				dialog.setMessage(R.string.areYouSure);
				dialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface upperdialog, int which) {
						String path = list.get(position).get("link").toString();
						// Selections are reset before the owning screen changes the list, so the
						// check map does not point at shifted rows.
						ShareLinkAdapter.this.initCheckList();
						if(context != null)
						{
							
							if(context instanceof ShareLinkList)
							{
								((ShareLinkList)context).ChangeList(path);
							}
							else
							{
								// Any context that is not a ShareLinkList is cast to
								// NasFileListHD, so the adapter must be created with one of those
								// two. Nothing happens while that screen has no share-link
								// fragment.
								NasFileListHD nasfileListhd = (NasFileListHD)context;
								if(nasfileListhd.getShareLinkListFragment() != null)
								{
									nasfileListhd.getShareLinkListFragment().ChangeList(path);
								}
							}
						}
					}
				});

				// Cancel does nothing beyond the dialog's own dismissal.
				dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface upperdialog, int which) {
					}
				});

				dialog.show();
			}
			else  {
				Toast.makeText(context, R.string.only_admin, Toast.LENGTH_SHORT).show();

			}
		}
	};

	private View.OnClickListener copyEvent = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			String link = list.get(position).get("link").toString();
			// The link is copied through ShareLinkList's static clipboard helper, so this works
			// from either host screen.
			ShareLinkList.setClipBoardText(link);
			Toast.makeText(context, R.string.copy_clipboard, Toast.LENGTH_SHORT).show();

		}
	};


	private View.OnClickListener emailEvent = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();

			String filename = list.get(position).get("filename").toString();
			String emailFileName = "";
			
			if(filename != null && filename.contains("/home/.Qsync"))
			{
				filename = filename.replace("/home/.Qsync", "/Qsync");
			}
			
			String fileSize = list.get(position).get("filesize").toString();
			String shareFileLinkPath = list.get(position).get("link").toString();
			String fileEndTime = list.get(position).get("endTime").toString();
			String fileCode = list.get(position).get("access_code").toString();
			
			// Text order: share_Content plus the link, then a password line only when access_code
			// is non-empty, then the expiry line ("0" shown as forever), then share_Enjoy. Each
			// part ends with a blank line except the last.
			String text = context.getResources().getString(R.string.share_Content);
			text += shareFileLinkPath + "\n\n";
			if(fileCode.length() >0){
				text +=context.getResources().getString(R.string.password) + ": " + fileCode + "\n\n";
			}
			String timeForver = list.get(position).get("endTime").toString();
			if(timeForver.equals("0")){
				text += context.getResources().getString(R.string.str_expire_time) + ": "+ context.getString(R.string.forever) + "\n\n";
			}
			else{
				text += context.getResources().getString(R.string.str_expire_time) + ": "+fileEndTime + "\n\n";
			}
			text += context.getResources().getString(R.string.share_Enjoy);
			try {
				Intent itEmail = new Intent(android.content.Intent.ACTION_SEND);
				// The subject uses only the last path segment: "/Qsync/docs/a.pdf" gives "a.pdf".
				// A name with no slash gives lastIndexOf -1, so the substring starts at 0 and
				// keeps the whole name.
				emailFileName = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
				DebugLog.log("emailFileName: "+emailFileName);
				
				itEmail.putExtra(android.content.Intent.EXTRA_TEXT, text);
				itEmail.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_Title) + " - " + emailFileName);
				// The message/rfc822 type limits the chooser to apps that handle email.
				itEmail.setType("message/rfc822");

				context.startActivity(Intent.createChooser(itEmail, context.getResources().getString(R.string.by_email)));

			} catch (ActivityNotFoundException e) {
				// When no app can take the intent, the failure is only logged and the user sees
				// nothing.
				DebugLog.log(e);
			}
		}
	};
}
