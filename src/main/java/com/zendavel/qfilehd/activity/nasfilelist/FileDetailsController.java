/*
 * Fills a file or folder detail panel inside a given container view and turns its action buttons
 * into broadcast commands. The static build method stores the item, its server and its session,
 * then lays out the shared header (icon, name, time, path) and shows either the folder or the file
 * button group. Which buttons stay visible depends on whether a session exists, its kind, its
 * admin flag and its firmware checks. For folders, a background thread works out the size, either
 * from the NAS through ListController or by walking the local directory, and posts the result to
 * the size text on the UI thread; onResume, onPause and release restart or drop that thread. Each
 * click maps a button id to a numeric command that BaseFileListFragment sends with the folder flag
 * and the list position.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorCode;
import com.zendavel.common.util.FileSizeConvert;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.SystemConfig;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.ListController;

import java.io.File;

/**
 * One instance holds the state of one displayed item and registers itself as the click listener on
 * each menu button it finds in the container.
 */
public class FileDetailsController implements View.OnClickListener
{
    /**
     * Button ids of the folder group. initFolderDetails walks this array twice: first to show and
     * wire every button, then, when there is no session, to hide all but open, rename and delete.
     * Ids missing from the layout are skipped.
     */
    protected static int[] FolderDetailsMenuItemIds = new int[] {
            R.id.folder_openButton,
            R.id.folder_renameButton,
            R.id.folder_copyButton,
            R.id.folder_moveButton,
            R.id.folder_deleteButton,
            R.id.folder_zipButton,
            R.id.folder_downloadButton,
            R.id.folder_sharelinkButton
    };
    /**
     * Button ids of the file group, walked by initFileDetails. Stream, AirPlay, DLNA and the two
     * transcode buttons start hidden. Later session and type checks can show AirPlay, DLNA and the
     * transcode buttons again.
     */
    protected static int[] FileDetailsMenuItemIds = new int[] {
            R.id.file_openButton,
            R.id.file_openinButton,
            R.id.file_streaminButton,
            R.id.file_downloadButton,
            R.id.file_airplayFromNasButton,
            R.id.file_dlnaFromNasButton,
            R.id.file_sharelinkButton,
            R.id.file_sharefileButton,
            R.id.file_zipButton,
            R.id.file_unzipButton,
            R.id.file_renameButton,
            R.id.file_copyButton,
            R.id.file_moveButton,
            R.id.file_deleteButton,
            R.id.file_addTranscodeButton,
            R.id.file_removeTranscodeButton
    };

    private Context mContext = null;
    private View mContainerView = null;
    private boolean mIsFolder = false;
    private int mPosition = 0;
    /**
     * The item shown; for folders, the size thread writes the computed byte count back into it
     * with setSize.
     */
    private FileItem mFileItem = null;
    private Server mSelServer = null;
    /**
     * Null means the item is local; the button rules and the source of the folder size both branch
     * on this.
     */
    private Session mSession = null;
    /**
     * Parent folder path shown in the panel and set by initLayout. The size thread joins the item
     * name to it to locate the folder.
     */
    private String mFilePath = null;
    /**
     * The background size worker. Only one is referenced at a time, because startComputeSizeThread
     * drops the previous one before creating another.
     */
    private Thread mComputeSizeThread = null;


    public FileDetailsController()
    {
    }

    /**
     * Only folder panels start a size thread, so file panels have nothing to stop here.
     */
    public void release()
    {
        if (mIsFolder)
            stopComputeSizeThread();
    }


    /**
     * Returns null when the container or the item is missing, so callers must check the result.
     * For folders the context must be an Activity, because the size thread casts it to post UI
     * updates.
     */
    public static FileDetailsController build(Context context,
            View containerView,
            boolean isFolder,
            int position,
            FileItem fileItem,
            Drawable fileIcon,
            Server selServer,
            Session session)
    {
        FileDetailsController controller = null;

        if (containerView != null && fileItem != null)
        {
            controller = new FileDetailsController();

            controller.mContext = context;
            controller.mContainerView = containerView;
            controller.mIsFolder = isFolder;
            controller.mPosition = position;
            controller.mFileItem = fileItem;
            controller.mSelServer = selServer;
            controller.mSession = session;

            // init runs only after every field is set, because the layout and button rules read
            // the session, the folder flag and the item.
            controller.init(fileIcon);
        }

        return controller;
    }

    private void init(Drawable fileIcon)
    {
        initLayout(fileIcon);

        if (mIsFolder)
            initFolderDetails();
        else
            initFileDetails();
    }

    /**
     * Shows exactly one of the two button containers. A caller-supplied icon wins; otherwise
     * folders get the folder icon and files get an icon that MultiIconUtil chooses from the item.
     */
    private void initLayout(Drawable fileIcon)
    {
        mContainerView.findViewById(R.id.folder_detail_items_container).setVisibility(mIsFolder?View.VISIBLE:View.GONE);
        mContainerView.findViewById(R.id.file_detail_items_container).setVisibility(mIsFolder?View.GONE:View.VISIBLE);

        if (fileIcon != null)
            ((ImageView)(mContainerView.findViewById(R.id.detail_image))).setImageDrawable(fileIcon);
        else
        {
            if (mIsFolder)
                ((ImageView)(mContainerView.findViewById(R.id.detail_image))).setImageResource(R.drawable.ico_folder);
            else
                ((ImageView)(mContainerView.findViewById(R.id.detail_image))).setImageResource(MultiIconUtil.iconLargefilter(mFileItem));
        }

        ((TextView)(mContainerView.findViewById(R.id.file_name_text))).setText(mFileItem.getName());
        ((TextView)(mContainerView.findViewById(R.id.modify_date_text))).setText(mFileItem.getTime());

        // The default path is the folder currently browsed; a non-empty search path replaces it.
        // For example, an item with search path /Public/Docs shows that path rather than the
        // current folder.
        mFilePath = CommonResource.getCurrentFolderPath();
        if (mFileItem.getSearchPath() != null && mFileItem.getSearchPath().length() > 0)
            mFilePath = mFileItem.getSearchPath();

        ((TextView)(mContainerView.findViewById(R.id.textView_Path))).setText(mFilePath);
    }

    /**
     * Works in two passes: the first shows and wires every folder button present, the second
     * applies the rules for the local or remote case. The size thread starts last, after
     * visibility is settled.
     */
    private void initFolderDetails()
    {
        View v;

        for (int i = 0; i < FolderDetailsMenuItemIds.length; ++i)
        {
            v = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
            if (v != null)
            {
                v.setVisibility(View.VISIBLE);
                v.setOnClickListener(this);
            }
        }

        // Local folders keep only open, rename and delete; every other folder button is hidden.
        if (mSession == null)
        {
            for (int i = 0; i < FolderDetailsMenuItemIds.length; ++i)
            {
                v = mContainerView.findViewById(FolderDetailsMenuItemIds[i]);
                if (v != null)
                {
                    int visibility = View.VISIBLE;
                    switch (FolderDetailsMenuItemIds[i])
                    {
                        case R.id.folder_openButton:
                        case R.id.folder_renameButton:
                        case R.id.folder_deleteButton:
                            break;

                        default:
                            visibility = View.GONE;
                            break;
                    }
                    v.setVisibility(visibility);
                }
            }
        }
        else
        {
            // A ToGoBox session hides zip and share link. A session passing the 4.0.0 firmware
            // check keeps zip and shows share link only for admins or when the 4.1.0 check also
            // passes. Any other session loses both.
            if (mSession.isToGoBox())
            {
                mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            }
            else if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
            {
                if ( mSession.isAdmin() || ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion()))
                     mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.VISIBLE);
                else
                     mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            }
            else
            {
                mContainerView.findViewById(R.id.folder_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.folder_sharelinkButton).setVisibility(View.GONE);
            }

        }
        // Runs for local and remote folders alike, unlike onResume, which restarts it only for
        // sessions passing the 4.0.0 check.
        startComputeSizeThread();
    }

    /**
     * Stops any earlier worker first, so at most one is referenced. The worker sets the text to
     * the calculating string, fetches the size on its own thread, then posts either the formatted
     * size or an empty string.
     */
    private void startComputeSizeThread()
    {
        stopComputeSizeThread();

        mComputeSizeThread = new Thread(new Runnable()
        {
            public void run()
            {
                ((Activity)mContext).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(R.string.str_calculating);
                    }
                });

                // Remote folders ask the NAS for the size. Local ones sum the lengths of the
                // files inside the selected folder under mFilePath.
                String filesizeString = null;
                if (mSession != null)
                    filesizeString = ListController.getFolderSize(mSession, mFilePath, mFileItem.getName(), null);
                else
                {
                    // The folder is the item name inside mFilePath; for example, path /sdcard/Docs
                    // and name Old give /sdcard/Docs/Old.
                    File file = new File(mFilePath, mFileItem.getName());
                    if (file == null)
                        filesizeString = "0";
                    else
                        filesizeString = String.valueOf(getLocalFolderSize(file));
                }

                // A null or empty result, or a negative parsed number, falls through to clearing
                // the size text.
                if (filesizeString != null && filesizeString.length() > 0)
                {
                    // The raw byte-count string is stored on the item before formatting, so the
                    // item keeps the unformatted number.
                    mFileItem.setSize(filesizeString);
                    long filesize = Long.valueOf(filesizeString);
                    if (filesize >= 0)
                    {
                        // Formatting happens on the worker, and only the finished string goes to
                        // the UI thread, because views may be touched only there.
                        final String uiString = FileSizeConvert.convertToStringRepresentation(filesize).toString();
                        ((Activity)mContext).runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(uiString);
                            }
                        });
                        // Returning here means the clearing update below runs only when no usable
                        // size was found.
                        return;
                    }
                }

                ((Activity)mContext).runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText("");
                    }
                });
            }
        });

        mComputeSizeThread.start();
    }

    /**
     * Interrupts the worker if it is still alive and not already interrupted, then clears the
     * reference so a new worker can be started.
     */
    private void stopComputeSizeThread()
    {
        if (mComputeSizeThread != null)
        {
            if (mComputeSizeThread.isAlive() && !mComputeSizeThread.isInterrupted())
                mComputeSizeThread.interrupt();
            mComputeSizeThread = null;
        }
    }

    /**
     * Sums file lengths depth-first through every subfolder. A directory whose listing returns
     * null adds 0 for that branch. For example, a folder holding files of 100 and 50 bytes and a
     * subfolder with a 25-byte file gives 175.
     */
    private static long getLocalFolderSize(File dir)
    {
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null)
        {
            for (File child : children)
                size += child.isDirectory() ? getLocalFolderSize(child) : child.length();
        }
        return size;
    }

    /**
     * Restarts the size thread only for remote folders passing the 4.0.0 firmware check; local
     * folders are not recalculated here.
     */
    public void onResume()
    {
        if (mIsFolder)
        {
            if (mSession != null && ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
                startComputeSizeThread();
        }
    }

    /**
     * Pairs with onResume, so no worker stays referenced while the host is paused.
     */
    public void onPause()
    {
        if (mIsFolder)
            stopComputeSizeThread();
    }

    /**
     * Sets the download destination for remote items and shows the stored size. It then applies
     * visibility in layers: the default pass, the local or share-link rule, open hidden for
     * unknown icons, media-only AirPlay and DLNA, then the ToGoBox, archive and firmware rules.
     * Later layers override earlier ones, so their order matters.
     */
    private void initFileDetails()
    {
        View v;
        String filetype = "";
        String filesize = "";

        // The destination is the app download path plus the server name and a slash, so mSelServer
        // must be non-null whenever a session exists.
        if (mSession != null)
            mFileItem.setDownloadDestPath(SystemConfig.getDownloadPath(mContext) + mSelServer.getName() + "/");

        // The item's size string must parse as a long. Unlike folders, files show their size at
        // once, without a worker.
        filesize = FileSizeConvert.convertToStringRepresentation(Long.parseLong(mFileItem.getSize())).toString();
        ((TextView)(mContainerView.findViewById(R.id.file_size_text))).setText(filesize);

        for (int i = 0; i < FileDetailsMenuItemIds.length; ++i)
        {
            v = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
            if (v != null)
            {
                switch(FileDetailsMenuItemIds[i])
                {
                    case R.id.file_streaminButton:
                    case R.id.file_airplayFromNasButton:
                    case R.id.file_dlnaFromNasButton:
                    case R.id.file_addTranscodeButton:
                    case R.id.file_removeTranscodeButton:
                        v.setVisibility(View.GONE);
                        break;

                    default:
                        v.setVisibility(View.VISIBLE);
                        break;
                }
                v.setOnClickListener(this);
            }
        }


        // Local files keep only open, share file, rename and delete.
        if (mSession == null)
        {
            int visibility;

            for (int i = 0; i < FileDetailsMenuItemIds.length; ++i)
            {
                v = mContainerView.findViewById(FileDetailsMenuItemIds[i]);
                if (v != null)
                {
                    visibility = View.GONE;
                    switch(FileDetailsMenuItemIds[i])
                    {
                        case R.id.file_openButton:
                        case R.id.file_sharefileButton:
                        case R.id.file_renameButton:
                        case R.id.file_deleteButton:
                            visibility = View.VISIBLE;
                            break;
                        default:
                            visibility = View.GONE;
                            break;
                    }
                    v.setVisibility(visibility);
                }
            }
        }
        else
        {
            // Share link is shown to admins or when the 4.1.0 firmware check passes; otherwise it
            // is hidden.
            if(mSession.isAdmin())
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            else if(ErrorCode.validNASFWversion("4.1.0", mSession.getFirmwareVersion()))
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);
            else if(mSession.isAdmin())
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.VISIBLE);

            else
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
        }

        // Files whose large icon resolves to the undefined-file icon get no open button, even when
        // they are local.
        if (MultiIconUtil.iconLargefilter(mFileItem) == R.drawable.ico_file_undefined)
            mContainerView.findViewById(R.id.file_openButton).setVisibility(View.GONE);

        filetype = mFileItem.getType();
        // AirPlay and DLNA are offered only for remote audio, photo or video items.
        if ((filetype.equals(CommonResource.AUDIO_TYPE) || filetype.equals(CommonResource.PHOTO_TYPE) || filetype.equals(CommonResource.VIDEO_TYPE)) && mSession != null)
        {
            mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.VISIBLE);
            mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.VISIBLE);
        }

        if (mSession != null)
        {
            // ToGoBox sessions lose share link, AirPlay, DLNA, zip, unzip and both transcode
            // buttons, overriding the earlier steps.
            if(mSession.isToGoBox())
            {
                mContainerView.findViewById(R.id.file_sharelinkButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_airplayFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_dlnaFromNasButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
            }
            else
            {
                // Unzip appears only when the item's extension is a key in the archive type map.
                if (CommonResource.ARCHIVE_TYPE_LIST.get(mFileItem.getExtention()) != null)
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.VISIBLE);
                else
                    mContainerView.findViewById(R.id.file_unzipButton).setVisibility(View.GONE);

                // When the 4.0.0 check passes, the transcode buttons show only for admins on video
                // files. When it fails, the transcode buttons and zip are hidden.
                if(ErrorCode.validNASFWversion("4.0.0", mSession.getFirmwareVersion()))
                {
                    if(mSession.isAdmin() && filetype.equals(CommonResource.VIDEO_TYPE))
                    {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.VISIBLE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                        mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    }
                }
                else
                {
                    mContainerView.findViewById(R.id.file_addTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_removeTranscodeButton).setVisibility(View.GONE);
                    mContainerView.findViewById(R.id.file_zipButton).setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Folder and file buttons for the same action share a code; for example, both open buttons
        // send 0 and both delete buttons send 8. Clicks on any other id send nothing.
        int fileCommand;

        switch(v.getId())
        {
            case R.id.folder_openButton:
                fileCommand = 0;
                break;
            case R.id.folder_renameButton:
                fileCommand = 5;
                break;
            case R.id.folder_copyButton:
                fileCommand = 6;
                break;
            case R.id.folder_moveButton:
                fileCommand = 7;
                break;
            case R.id.folder_deleteButton:
                fileCommand = 8;
                break;
            case R.id.folder_zipButton:
                fileCommand = 14;
                break;
            case R.id.folder_downloadButton:
                fileCommand = 3;
                break;
            case R.id.folder_sharelinkButton:
                fileCommand = 1;
                break;
            case R.id.file_openButton:
                fileCommand = 0;
                break;
            case R.id.file_openinButton:
                fileCommand = 4;
                break;
            case R.id.file_streaminButton:
                fileCommand = 9;
                break;
            case R.id.file_downloadButton:
                fileCommand = 3;
                break;
            case R.id.file_airplayFromNasButton:
                fileCommand = 12;
                break;
            case R.id.file_dlnaFromNasButton:
                fileCommand = 13;
                break;
            case R.id.file_sharelinkButton:
                fileCommand = 1;
                break;
            case R.id.file_sharefileButton:
                fileCommand = 2;
                break;
            case R.id.file_zipButton:
                fileCommand = 14;
                break;
            case R.id.file_unzipButton:
                fileCommand = 15;
                break;
            case R.id.file_renameButton:
                fileCommand = 5;
                break;
            case R.id.file_copyButton:
                fileCommand = 6;
                break;
            case R.id.file_moveButton:
                fileCommand = 7;
                break;
            case R.id.file_deleteButton:
                fileCommand = 8;
                break;
            case R.id.file_addTranscodeButton:
                fileCommand = 10;
                break;
            case R.id.file_removeTranscodeButton:
                fileCommand = 11;
                break;

            default:
                return;
        }

        // The command carries the folder flag and the list position, not the item itself, so the
        // receiver identifies the item by its position.
        BaseFileListFragment.sendFileDetailCommandBroadcast(mContext, mIsFolder, mPosition, fileCommand);
    }


}
