/*
 * Shows the folders of one server directory level as list rows, so the user can browse down the
 * tree and tick a single folder as the upload destination. Every row is drawn from folderList by
 * position and shares path state with the UploadFolderSelector. Tapping a row appends a segment to
 * the selector's current path list and signals its handlerInit. Ticking a row's checkbox joins
 * those segments into the upload path stored on the selector. The ticked row is kept in
 * currentFolderItem, and each redraw rebuilds every checkbox from it, so at most one row appears
 * checked.
 */
package com.zendavel.qfilehd.uploadfile.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FolderListSimpleAdapter extends SimpleAdapter {
    private Context context;
    private UploadFolderSelector uploadPhotosFolderSelector = null;
    private LayoutInflater mInflater = null;
    private Drawable mDrawableListShareFolderItem = null;
    private Drawable mDrawableListFolderItem = null;
    private Drawable mDrawableListQsyncFolderItem = null;
    /**
     * Rows are read from this list by position, while getCount comes from the data list given to
     * SimpleAdapter, so both lists must have the same length and order or get(position) throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<FileItem> folderList;
    /**
     * The row whose checkbox the user ticked, or null when none is; getView matches it with
     * indexOf, which uses equals, so the first equal entry is the one shown checked.
     */
    private FileItem currentFolderItem;

    public FolderListSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, UploadFolderSelector uploadPhotosFolderSelector, ArrayList<FileItem> folderList) {
        super(context, data, resource, from, to);
        this.context = context;
        this.folderList = folderList;
        this.uploadPhotosFolderSelector = uploadPhotosFolderSelector;
        mInflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Share folders and ordinary folders load the same icon resource; only the ".." row gets a
        // different image, set later in getView.
        mDrawableListShareFolderItem = this.context.getResources().getDrawable(R.drawable.ico_folder);
        mDrawableListFolderItem = this.context.getResources().getDrawable(R.drawable.ico_folder);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FileItem folderItem = folderList.get(position);
        View view;
        if (convertView != null) {
            view = convertView;
        } else {
            view = mInflater.inflate(R.layout.hd_folder_listview_item, null);
        }
        // The listener is attached on every call, not only when inflating, because it captures
        // position and a recycled view must act for the row it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network connection the tap does nothing and shows no message.
                if (NetworkCheck.networkIsAvailable(context) ) {
                    FileItem fileItem = folderList.get(position);
                    DebugLog.log("on clicked: "+fileItem.getName());
                    // Only folders reporting sub-folders can be entered: with current path
                    // ["/Public"], a tap on "docs" makes it ["/Public", "/docs"], and message 0
                    // then hands control back to the selector.
                    if (fileItem.hasSubFolder()) {
                        DebugLog.log("on clicked: "+fileItem.getName());
                    	uploadPhotosFolderSelector.getCurrentFolderPath().add("/"+fileItem.getName());
                        uploadPhotosFolderSelector.handlerInit.sendEmptyMessage(0);
                    }
                }
            }
        });


        TextView titleTextView = (TextView) view.findViewById(R.id.ItemTitle);
        CheckBox serverCheckedCheckBox = (CheckBox) view.findViewById(R.id.multiSelect_cb);
        ImageView itemImageView = (ImageView) view.findViewById(R.id.ItemImage);
        ImageView FolderItemImage = (ImageView)view.findViewById(R.id.listImage);
        DebugLog.log("uploadPhotosFolderSelector.getUploadFolderPath(): "+uploadPhotosFolderSelector.getUploadFolderPath());
        // While the selector holds an upload path other than "" or "/", every row gets the plain
        // folder icon; otherwise one specially named row gets its own drawable and the rest get
        // the share icon.
        if(!uploadPhotosFolderSelector.getUploadFolderPath().equals("") && !uploadPhotosFolderSelector.getUploadFolderPath().equals("/") )
        {
            FolderItemImage.setImageDrawable(mDrawableListFolderItem);
        }
        else
        {
            if(folderItem.getName().equals("Qsync")) {
                FolderItemImage.setImageDrawable(mDrawableListQsyncFolderItem);
            }
            else {
                FolderItemImage.setImageDrawable(mDrawableListShareFolderItem);
            }
        }


        // This check runs after the icon choice, so the parent-directory row always ends up with
        // the undo icon.
        if(folderList.get(position).getName().equals("..")){
            FolderItemImage.setImageResource(R.drawable.ico_undo);
        }
        titleTextView.setText(folderList.get(position).getName());

        // The checked state is set explicitly in both branches because a recycled view would
        // otherwise keep the tick of the row it showed before.
        if (currentFolderItem != null&&folderList.indexOf(currentFolderItem)==position) {

            serverCheckedCheckBox.setChecked(true);
        }
        else {
        	if(uploadPhotosFolderSelector.getUploadFolderPath().equals(""))
        	{
        		LinkedList<String> uploadPhotoFolderList = uploadPhotosFolderSelector.getCurrentFolderPath();
        		String folderPath="";
        		for(String path:uploadPhotoFolderList)
                {
                	folderPath+=path;
                }
        		folderPath+="/"+folderList.get(position).getName();
                serverCheckedCheckBox.setChecked(false);
        	}
        	else
        	{
        		serverCheckedCheckBox.setChecked(false);
        	}

        	
        }


        // cb.isChecked() already reflects the toggle. Ticking joins the current path segments and
        // the row name, e.g. ["/Public", "/docs"] plus "reports" gives "/Public/docs/reports";
        // unticking clears both the remembered row and the upload path to "".
        serverCheckedCheckBox.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                DebugLog.log("button clicked: "+folderList.get(position).getName());
                CheckBox cb = (CheckBox) view;
                boolean checkBoxIsChecked = cb.isChecked();
                if (checkBoxIsChecked) {
                    currentFolderItem = folderList.get(position);
                    
                    LinkedList<String> uploadPhotoFolderList = uploadPhotosFolderSelector.getCurrentFolderPath();
                    String folderPath="";
                    for(String path:uploadPhotoFolderList)
                    {
                    	folderPath+=path;
                    }
                    folderPath+="/"+currentFolderItem.getName();
                    uploadPhotosFolderSelector.setUploadFolderPath(folderPath);
                }
                else{
                    currentFolderItem = null;
                    uploadPhotosFolderSelector.setUploadFolderPath("");
                }
                // Redrawing all rows unticks whichever row was checked before, which keeps the
                // selection to one folder.
                FolderListSimpleAdapter.this.notifyDataSetChanged();
            }
        });


        return view;
    }
}
