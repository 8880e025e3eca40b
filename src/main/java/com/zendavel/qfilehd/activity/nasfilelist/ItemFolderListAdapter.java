/*
 * Backs a list of top-level folder entries: one for each shared or sync folder in a given file
 * list, followed by fixed entries for shared-link management and the local download folder.
 * addItemFolders rebuilds the whole list and notifies the view. getView picks a layout and an icon
 * by entry type and, for some storage entries, wires an eject button that broadcasts the storage
 * name. Entry types double as Android view types, so a recycled view is reused only for entries of
 * the same type.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;

import java.util.ArrayList;
import java.util.List;

public class ItemFolderListAdapter extends BaseAdapter
{
    /**
     * These type codes are also the view types that getItemViewType returns; UNKNOWN and SEPARATOR
     * entries are disabled.
     */
    public final static int TYPE_UNKNOWN = -1;
    public final static int TYPE_SEPARATOR = 0;
    public final static int TYPE_BACKWARD = 1;
    public final static int TYPE_DOWNLOAD = 2;
    public final static int TYPE_MANAGE_SHARED_LINK = 3;
    public final static int TYPE_QSYNC = 4;
    public final static int TYPE_SHARED_FOLDER = 5;

    /**
     * Must be greater than the largest type code, because view types must run from 0 to this count
     * minus 1.
     */
    public final static int TYPE_COUNT = 6;

    private Context mContext = null;
    private LayoutInflater mLayoutInflater = null;
    private List<ItemFolderData> mItemFolderDataList = null;
    private Server server = null;

    /**
     * The server may be null; it is read only to leave out QGenie-specific entries and to decide
     * whether the eject button shows.
     */
    public ItemFolderListAdapter(Context context, Server server)
    {
        mContext = context;
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemFolderDataList = new ArrayList<ItemFolderData>();
        this.server = server;
    }

    /**
     * Appends the shared-link management entry, then the local folder entry, each with a localized
     * name. On a QGenie server the shared-link entry is left out, so only the local folder is
     * added.
     */
    private void addDefaultItemFolders()
    {
        int[] typeIds = new int[] {
                TYPE_MANAGE_SHARED_LINK, TYPE_DOWNLOAD
        };
        String name;
        ItemFolderData itemFolderData;
        for (int i = 0; i < typeIds.length; ++i)
        {
            name = null;
            switch (typeIds[i])
            {
                case TYPE_MANAGE_SHARED_LINK:
                    name = mContext.getString(R.string.manage_shared_link);
                    break;
                case TYPE_DOWNLOAD:
                    name = mContext.getString(R.string.localFolder);
                    break;
            }

            if (name != null)
            {
                if (server != null && server.isQGenie())
                {
                    if ((typeIds[i] != TYPE_MANAGE_SHARED_LINK))
                    {
                        itemFolderData = new ItemFolderData();
                        itemFolderData.mType = typeIds[i];
                        itemFolderData.mName = name;
                        mItemFolderDataList.add(itemFolderData);
                    }
                }
                else
                {
                    itemFolderData = new ItemFolderData();
                    itemFolderData.mType = typeIds[i];
                    itemFolderData.mName = name;
                    mItemFolderDataList.add(itemFolderData);
                }
            }

        }
    }

    /**
     * Clears every entry, including earlier defaults, then keeps only items whose type is the sync
     * folder type or the folder type; null items and all other types are skipped. A null list
     * yields just the defaults. For example, [folder Public, file a.txt, sync folder] gives
     * Public, the sync entry, shared-link management and the local folder.
     */
    public void addItemFolders(List<FileItem> fileItemList)
    {
        int count = (fileItemList==null)?0:fileItemList.size();
        FileItem fileItem;
        ItemFolderData itemFolderData;
        String name;
        int type;

        mItemFolderDataList.clear();
        for (int i = 0; i < count; ++i)
        {
            fileItem = fileItemList.get(i);
            if (fileItem == null)
                continue;

            type = TYPE_UNKNOWN;
            name = null;

            // Sync folders show a fixed localized name instead of the item name.
            if (CommonResource.QSYNC_FOLDER_TYPE.equals(fileItem.getType()))
            {
                type = TYPE_QSYNC;
                name = mContext.getString(R.string.qsync_folder);
            }
            else if (CommonResource.FOLDER_TYPE.equals(fileItem.getType()))
            {
                type = TYPE_SHARED_FOLDER;
                name = fileItem.getName();
            }
            else
                continue;

            itemFolderData = new ItemFolderData();
            itemFolderData.mType = type;
            itemFolderData.mName = name;
            itemFolderData.mFileItem = fileItem;

            mItemFolderDataList.add(itemFolderData);
        }

        // The defaults go after the folders, so their positions shift with the folder count.
        addDefaultItemFolders();

        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return (mItemFolderDataList == null)?0:mItemFolderDataList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Out-of-range positions return null, which isEnabled and getItemViewType treat as
        // disabled and unknown.
        if (position < 0 || position >= getCount())
            return null;

        return mItemFolderDataList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // Returns false because entries of unknown or separator type are not clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        ItemFolderData itemFolderData = (ItemFolderData)getItem(position);
        return (itemFolderData != null && itemFolderData.mType != TYPE_UNKNOWN && itemFolderData.mType != TYPE_SEPARATOR);
    }

    @Override
    public int getItemViewType(int position)
    {
        ItemFolderData itemFolderData = (ItemFolderData)getItem(position);
        // -1 equals the adapter's ignore view type, so such views are not recycled.
        if (itemFolderData == null)
            return TYPE_UNKNOWN;
        return itemFolderData.mType;
    }

    @Override
    public int getViewTypeCount()
    {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A null view is returned for missing entries and for types that have no layout.
        View view = null;
        ItemFolderData itemFolderData = (ItemFolderData)getItem(position);

        if (itemFolderData == null)
            return view;

        // A recycled view is reused as is; the list passes only one of the same view type, so its
        // layout already matches.
        if (convertView == null)
        {
            int layoutId = 0;

            switch (itemFolderData.mType)
            {
                case TYPE_DOWNLOAD:
                case TYPE_MANAGE_SHARED_LINK:
                    layoutId = R.layout.hd_root_listview_item;
                    break;
                case TYPE_SEPARATOR:
                    layoutId = R.layout.listview_root_category_item;
                    break;
                case TYPE_SHARED_FOLDER:
                case TYPE_QSYNC:
                case TYPE_BACKWARD:
                    layoutId = R.layout.hd_leaf_listview_item;
                    break;

                default:
                    return view;
            }

            // Inflated without a parent, so the root layout parameters from the XML are not
            // applied.
            convertView = mLayoutInflater.inflate(layoutId, null);
        }

        if (convertView == null)
            return view;

        int id_title = R.id.title;
        int id_icon = R.id.icon;
        int icon = 0;
        switch (itemFolderData.mType)
        {
            case TYPE_SHARED_FOLDER:
                icon = R.drawable.hd_left_drawer_share_folder;
                break;
            case TYPE_MANAGE_SHARED_LINK:
                icon = R.drawable.hd_left_drawer_share_link;
                break;
            case TYPE_DOWNLOAD:
                icon = R.drawable.hd_left_drawer_download_folder;
                break;
            case TYPE_QSYNC:
                icon = R.drawable.hd_left_drawer_qsync_folder;
                break;
            case TYPE_BACKWARD:
                break;
        }

        TextView tv = (TextView)convertView.findViewById(id_title);
        if (tv != null)
        {
            tv.setText(itemFolderData.mName);
        }
        // Backward entries get no icon and keep whatever icon their layout provides.
        if (icon > 0)
        {
            ImageView iv = (ImageView)convertView.findViewById(id_icon);
            iv.setImageResource(icon);
        }

        // For removable storages
        ImageView eject = (ImageView) convertView.findViewById(R.id.eject);
        // Layouts without an eject view stop here.
        if (eject == null)
            return convertView;

        // The eject button appears only on a QGenie server with a non-guest login, for entries
        // named sd or usb in any case. The upper-cased name is sent as the storage extra of an
        // eject_storage broadcast.
        if (server != null && server.isQGenie() && !server.isGuestLogin() &&
                (itemFolderData.mName.equalsIgnoreCase("sd") || itemFolderData.mName.equalsIgnoreCase("usb"))) {
            final String storage = itemFolderData.mName.toUpperCase();
            eject.setVisibility(View.VISIBLE);
            eject.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent("eject_storage");
                    intent.putExtra("storage", storage);
                    mContext.sendBroadcast(intent);
                }
            });
        } else {
            // Hidden explicitly, because a recycled view may have shown it for another entry.
            eject.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * One list entry: its type, its displayed name and, for folder entries, the source item.
     * Default entries leave mFileItem null.
     */
    public class ItemFolderData
    {
        public int mType;
        public String mName;
        public FileItem mFileItem;
    }
}
