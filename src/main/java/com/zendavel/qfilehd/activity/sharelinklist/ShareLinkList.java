/*
 * Shows the share links of the selected server in a list, loads them on worker threads, and lets
 * the user tick rows and delete them in bulk. onCreate builds the views and starts ShowList.
 * ShowList fetches the links through a session. setList turns each raw link map into a display row
 * and posts the refill of mList to the UI thread. handler then creates or refreshes the
 * ShareLinkAdapter, dismisses the progress dialog and reports a failed login. The selection lives
 * in the adapter's static isSelected_sharelink map, keyed by row position, and the select-all,
 * delete and row-click listeners all read or write that map.
 */
package com.zendavel.qfilehd.activity.sharelinklist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.qtshttpapi.util.NetworkCheck;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonActivity;
import com.zendavel.qfilehd.common.CommonFunctions;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.ShareLinkAdapter;
import com.zendavel.qfilehd.common.uicomponent.ViewHolder;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.LinkController;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.talraren.filemanager.util.FileUtils;
import org.talraren.filemanager.util.MimeTypeParser;
import org.talraren.filemanager.util.MimeTypes;
import org.xmlpull.v1.XmlPullParserException;

public class ShareLinkList extends CommonActivity {

    /**
     * Flips on each press of the select-all button; the delete worker resets it to false, so the
     * next press after a delete selects every row again.
     */
    private boolean bSelectAll = false;
    /**
     * Written by the worker threads in ShowList, ChangeList and the delete confirmation, and read
     * by handler on the UI thread; a session whose sid is empty counts as a failed login.
     */
    private Session session;
    private ListView list;
    private Button btnMultiDel_shareLink;
    private ProgressDialog dialog;
    /**
     * Stays null until the first fetch reaches setList; showPickModeBtn treats null like an empty
     * list and hides the pick-mode button.
     */
    private ArrayList<HashMap<String, Object>> mList;
    /**
     * Static so the static setClipBoardText can reach it; onCreate sets only one of this pair,
     * chosen by API level, and the other stays null.
     */
    private static ClipboardManager myClipBoard = null;
    private static android.content.ClipboardManager myClipBoardV11 = null;
    /**
     * Loaded once in onCreate from the mimetypes XML resource; setList needs it to choose an icon
     * for each file row.
     */
    private MimeTypes mMimeTypes_shareLinnk;
    private ErrorHandlingContext mErrorHandlingContext = null;

    private enum PickMode {
        MODE_SINGLE_PICK, MODE_MULTI_PICK
    }

    /**
     * Holds the mode now on screen; its ordinal, 0 for single and 1 for multi, is what the adapter
     * receives.
     */
    private PickMode currentPickMode = PickMode.MODE_SINGLE_PICK;
    private LinearLayout MultiMenu;
    private Button pickModeBtn, closeBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharelink_list);
        // A view id missing from the layout surfaces here as a NullPointerException, which sends
        // the user back to the login screen.
        try {
            // Runs first because setList depends on the parsed types; a parse failure throws
            // RuntimeException, which the NullPointerException catch below does not stop.
            getMimeTypes();

            mErrorHandlingContext = new ErrorHandlingContext();
            list = (ListView) findViewById(R.id.share_link_list);
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);

            // API 11 moved the clipboard to android.content.ClipboardManager, so the service is
            // cast to whichever class the running platform returns.
            if (Build.VERSION.SDK_INT >= 11)
                myClipBoardV11 = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            else
                myClipBoard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

            MultiMenu = (LinearLayout) findViewById(R.id.MultiMenu);
            MultiMenu.setVisibility(View.GONE);

            ((Button) findViewById(R.id.backButton_sharelink)).setOnClickListener(backEvent);

            pickModeBtn = (Button) findViewById(R.id.share_link_multiselectbutton);
            pickModeBtn.setOnClickListener(pickModeEvent);
            closeBtn = (Button) findViewById(R.id.button_Close);
            // closeBtn shares pickModeEvent with pickModeBtn, so both buttons toggle between the
            // two modes.
            closeBtn.setOnClickListener(pickModeEvent);

            ((Button) findViewById(R.id.multi_all)).setOnClickListener(multi_allEvent);

            ((TextView) findViewById(R.id.header_name_sharelink)).setText(SelServer.getName());

            // mList is still null at this point, so unless closeBtn is already visible the
            // pick-mode button stays hidden until data arrives.
            showPickModeBtn();
            btnMultiDel_shareLink = (Button) this.findViewById(R.id.multiDel_shareLink);
            btnMultiDel_shareLink.setOnClickListener(multiEvent);

            // setCurrentPickMode switches to the opposite mode, so setting MULTI first makes the
            // list start in single-pick mode with the multi menu hidden.
            currentPickMode = PickMode.MODE_MULTI_PICK;
            setCurrentPickMode();
            ShowList();

        } catch (NullPointerException e) {
            DebugLog.log(e);
            CommonFunctions.backToLogin(ShareLinkList.this, SelServer);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows the progress dialog and fetches on a worker thread; the finally block sends message 0
     * whether the fetch succeeds, fails or is skipped, so handler always dismisses the dialog.
     */
    public void ShowList() {
        dialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // One error context is reused across loads; reset clears what an earlier call
                    // recorded before acquireSession fills it again.
                    if (mErrorHandlingContext == null) {
                        mErrorHandlingContext = new ErrorHandlingContext();
                    } else {
                        mErrorHandlingContext.reset();
                    }
                    session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
                    // A null session or an empty sid skips the fetch, leaving mList as it was;
                    // handler then shows the login-failed toast.
                    if (null != session && session.getSid().length() > 0) {
                        setList(LinkController.getLinkList(session));
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                } finally {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Same flow as ShowList, but it deletes the given link first and then reloads the whole list
     * once.
     */
    public void ChangeList(final String link) {
        dialog.show();
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (mErrorHandlingContext == null) {
                        mErrorHandlingContext = new ErrorHandlingContext();
                    } else {
                        mErrorHandlingContext.reset();
                    }
                    session = SessionManager.getSingletonObject().acquireSession(SelServer, mErrorHandlingContext);
                    if (null != session && session.getSid().length() > 0) {
                        LinkController.deleteLink(session, link);
                        setList(LinkController.getLinkList(session));
                    }
                } catch (Exception e) {
                    DebugLog.log(e);
                } finally {
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Built while the activity is constructed on the main thread, so its messages, and the
     * runnables posted by setList, run on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (null != session && session.getSid().length() > 0) {
                ShareLinkAdapter adapter = (ShareLinkAdapter) list.getAdapter();
                // The first successful load builds the adapter around the mList reference; later
                // loads keep that adapter, call initCheckList and redraw.
                if (adapter == null) {
                    ShareLinkAdapter adapter1 = new ShareLinkAdapter(ShareLinkList.this,
                            session, mList,
                            R.layout.sharelink_item,
                            new String[]{"filename", "filesize", "endTime", "listimage"},
                            new int[]{R.id.ShareFile_Name, R.id.ShareFile_Size, R.id.ShareFile_EndTime, R.id.iv_share_link}, currentPickMode.ordinal());
                    list.setAdapter(adapter1);
                } else {
                    adapter.initCheckList();
                    adapter.notifyDataSetChanged();
                    showPickModeBtn();
                }
                // Forcing MULTI and toggling puts the list back in single-pick mode after every
                // load; for example, after a bulk delete the multi menu slides away.
                currentPickMode = PickMode.MODE_MULTI_PICK;
                setCurrentPickMode();
            }

            if (dialog != null && dialog.isShowing())
                dialog.dismiss();

            // Runs after the dismiss, so a failed login shows the toast with the progress dialog
            // already gone.
            if (session == null || session.getSid().isEmpty()) {
                Toast.makeText(ShareLinkList.this, R.string.login_failed, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns early while closeBtn is visible, which is the multi-pick state, so the pick-mode
     * button is never shown over the multi menu.
     */
    private void showPickModeBtn() {
        if (closeBtn.getVisibility() == View.VISIBLE)
            return;

        if (mList == null || mList.size() == 0)
            pickModeBtn.setVisibility(View.INVISIBLE);
        else
            pickModeBtn.setVisibility(View.VISIBLE);
    }

    private OnClickListener pickModeEvent = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            setCurrentPickMode();
        }
    };

    /**
     * Switches to the opposite of currentPickMode. Going from SINGLE to MULTI sets
     * CHOICE_MODE_MULTIPLE, sends item clicks to cbEvent, slides the MultiMenu up, and swaps the
     * back button for the select-all and close buttons. Going back reverses each of these steps.
     * Any exception is logged and leaves the views as far as they got.
     */
    private void setCurrentPickMode() {
        try {
            if (list != null) {
                DebugLog.log("currentPickMode: " + currentPickMode);
                switch (currentPickMode) {
                    case MODE_SINGLE_PICK:
                        currentPickMode = PickMode.MODE_MULTI_PICK;
                        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                        list.setLongClickable(false);
                        list.setOnItemClickListener(cbEvent);
                        Animation animation = AnimationUtils.loadAnimation(ShareLinkList.this, R.anim.push_up_in);
                        MultiMenu.startAnimation(animation);
                        MultiMenu.setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.multi_all)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.backButton_sharelink)).setVisibility(View.GONE);
                        closeBtn.setVisibility(View.VISIBLE);
                        pickModeBtn.setVisibility(View.GONE);
                        break;
                    case MODE_MULTI_PICK:
                        currentPickMode = PickMode.MODE_SINGLE_PICK;
                        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                        list.setLongClickable(true);
                        list.setOnItemClickListener(null);
                        Animation animation2 = AnimationUtils.loadAnimation(ShareLinkList.this, R.anim.push_down_out);
                        MultiMenu.startAnimation(animation2);
                        MultiMenu.setVisibility(View.GONE);
                        ((Button) findViewById(R.id.backButton_sharelink)).setVisibility(View.VISIBLE);
                        ((Button) findViewById(R.id.multi_all)).setVisibility(View.GONE);
                        closeBtn.setVisibility(View.GONE);
                        showPickModeBtn();
                        break;
                }

                // The adapter learns the new mode; in single mode it also gets itemOnClickEvent,
                // so a tap on a row view still toggles its checkbox.
                ShareLinkAdapter adapter = (ShareLinkAdapter) list.getAdapter();
                if (adapter != null) {
                    adapter.setMode(currentPickMode.ordinal());
                    adapter.notifyDataSetChanged();
                    if (currentPickMode == PickMode.MODE_SINGLE_PICK && itemOnClickEvent != null)
                        adapter.setOnClickListener(itemOnClickEvent);
                }
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    private OnClickListener backEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                // Back is routed through onKeyDown with a null event; if that path throws
                // NullPointerException, the activity simply finishes.
                ShareLinkList.this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
            } catch (NullPointerException e) {
                finish();
            }
        }
    };

    /**
     * Sets every key from 0 to size-1 of the static selection map to bSelectAll. With three rows,
     * the first press ticks all three and the second clears them, since bSelectAll alternates.
     */
    private OnClickListener multi_allEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            ShareLinkAdapter tmpAdapter = (ShareLinkAdapter) list.getAdapter();
            Map<Integer, Boolean> isSelected_sharelink = ShareLinkAdapter.isSelected_sharelink;
            bSelectAll = !bSelectAll;
            for (int i = 0; i < isSelected_sharelink.size(); i++) {
                try {
                    isSelected_sharelink.put(i, bSelectAll);
                } catch (Exception e) {
                    DebugLog.log(e);
                }
            }
            tmpAdapter.notifyDataSetChanged();
        }
    };

    private OnClickListener multiEvent = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a network nothing is checked or deleted; only the no-network toast appears.
            if (NetworkCheck.networkIsAvailable(ShareLinkList.this)) {
                int i;
                boolean doShowPrompt = false;
                ShareLinkAdapter tmpAdapter = (ShareLinkAdapter) list.getAdapter();
                Map<Integer, Boolean> isSelected_sharelink = ShareLinkAdapter.isSelected_sharelink;
                // Stops at the first ticked row; a position with no entry fails the unboxing, and
                // that exception is logged while the scan goes on.
                for (i = 0; i < isSelected_sharelink.size(); i++) {
                    try {
                        if (isSelected_sharelink.get(i) == true) {
                            doShowPrompt = true;
                            break;
                        }
                    } catch (Exception e) {
                        DebugLog.log(e);
                    }
                }

                // With no row ticked, an error dialog appears and the confirm-delete dialog is
                // never built.
                if (!doShowPrompt) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(ShareLinkList.this);
                    dialog.setTitle(R.string.str_wrong);
                    dialog.setMessage(R.string.str_Please_choose_at_least_one_file);
                    dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    dialog.show();
                    return;
                }

                AlertDialog.Builder deldialog = new AlertDialog.Builder(ShareLinkList.this);
                deldialog.setTitle(R.string.delete);
                deldialog.setMessage(R.string.areYouSure);
                deldialog.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface mdialog, int which) {
                        if (list != null) {
                            final ShareLinkAdapter tmpAdapter = (ShareLinkAdapter) list.getAdapter();
                            if (tmpAdapter != null) {
                                Map<Integer, Boolean> isSelected_sharelink = ShareLinkAdapter.isSelected_sharelink;
                                if (isSelected_sharelink != null) {
                                    final ArrayList<String> deleteLinkList = new ArrayList<String>();
                                    // dialog here is the activity's ProgressDialog field, because
                                    // the builder named dialog above is out of scope; handler
                                    // dismisses it after the worker finishes.
                                    dialog.show();
                                    // The links are collected on the UI thread from the adapter
                                    // rows before the worker starts, so the worker reads only its
                                    // own copy.
                                    for (int i = 0; i < isSelected_sharelink.size(); i++) {
                                        try {
                                            if (isSelected_sharelink.get(i)) {
                                                deleteLinkList.add(((Map) tmpAdapter.getList().get(i)).get("link").toString());
                                            }
                                        } catch (Exception e) {
                                            DebugLog.log(e);
                                        }
                                    }
                                    // Deletes each link in order with the session from the last
                                    // load, with no new acquire, then reloads once; the finally
                                    // block clears select-all and always notifies handler.
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                for (String link : deleteLinkList) {
                                                    LinkController.deleteLink(session, link);
                                                }
                                                setList(LinkController.getLinkList(session));
                                            } catch (Exception e) {
                                                DebugLog.log(e);
                                            } finally {
                                                bSelectAll = false;
                                                handler.sendEmptyMessage(0);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                });
                deldialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                deldialog.show();
            } else
                Toast.makeText(ShareLinkList.this, R.string.noNetwork, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Installed only in multi-pick mode, where a tap on any row toggles that row's checkbox.
     */
    OnItemClickListener cbEvent = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            sharelinkItemOnClickEvent(view);
        }
    };

    View.OnClickListener itemOnClickEvent = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            sharelinkItemOnClickEvent(view);
        }
    };

    /**
     * Runs on worker threads. mList is refilled in place on the UI thread rather than replaced, so
     * the reference handed to the adapter stays the same object.
     */
    public void setList(ArrayList<HashMap<String, Object>> linklist) {

        // Created on the first call, so the runnable posted below always has a list to refill.
        if (mList == null) {
            mList = new ArrayList<HashMap<String, Object>>();
        }
        // Rows are built off the UI thread into a separate list, and mList is untouched until the
        // post below.
        final ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < linklist.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            String filename = (String) linklist.get(i).get("filename");
            String mimeType = mMimeTypes_shareLinnk.getMimeType(filename);
            String ext = "";
            // A missing isfolder value fails the unboxing. The exception propagates to the calling
            // thread's catch, and the shown list is left as it was.
            int isfolder = (Integer) linklist.get(i).get("isfolder");
            // Only the value 1 marks a folder; any other number gets a file icon.
            if (isfolder == 1) {
                map.put("listimage", R.drawable.ico_folder);
            } else {
                // A null or empty extension leaves ext empty; otherwise its first character is
                // dropped before MultiIconUtil picks an icon from the extension and the MIME type.
                if (FileUtils.getExtension(filename) != null && FileUtils.getExtension(filename).length() > 0)
                    ext = FileUtils.getExtension(filename).substring(1);
                int resId = MultiIconUtil.iconfilter(ext, mimeType);
                map.put("listimage", resId);
            }

            // filename, filesize, endTime and listimage match the adapter's from array; link is
            // read by the delete code, and access_code and creator travel with the row.
            map.put("filename", filename);
            map.put("filesize", linklist.get(i).get("filesize"));
            map.put("link", linklist.get(i).get("link"));
            map.put("endTime", linklist.get(i).get("endTime"));
            map.put("access_code", linklist.get(i).get("access_code"));
            map.put("creator", linklist.get(i).get("creator"));
            rows.add(map);
        }
        // The list shown by the adapter is refilled on the UI thread, so a layout never sees it
        // half changed.
        handler.post(new Runnable() {
            public void run() {
                mList.clear();
                mList.addAll(rows);
                if (list.getAdapter() != null)
                    ((ShareLinkAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });
    }

    /**
     * Parse failures are rethrown as RuntimeException, so onCreate stops rather than run with no
     * MIME table.
     */
    private void getMimeTypes() {
        /* Parse the mime-types */
        MimeTypeParser mtp = new MimeTypeParser();
        XmlResourceParser in = getResources().getXml(R.xml.mimetypes);
        try {
            mMimeTypes_shareLinnk = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e("", "PreselectedChannelsActivity: XmlPullParserException", e);
            throw new RuntimeException("PreselectedChannelsActivity: XmlPullParserException");
        } catch (IOException e) {
            Log.e("", "PreselectedChannelsActivity: IOException", e);
            throw new RuntimeException("PreselectedChannelsActivity: IOException");
        }
    }

    /**
     * The row view's tag must be a ViewHolder; its checkbox is toggled, and the new state is
     * stored under the holder's position in the static map that select-all and delete read.
     */
    private void sharelinkItemOnClickEvent(View view) {
        ViewHolder mHolder = (ViewHolder) view.getTag();
        // Change the checked state of the view
        mHolder.cBox.toggle();
        ShareLinkAdapter.isSelected_sharelink.put(mHolder.position, mHolder.cBox.isChecked());
    }

    /**
     * Static, and a no-op until onCreate has stored a clipboard; the pre-API-11 manager is tried
     * first, and the newer one gets a plain-text clip labelled link.
     */
    public static void setClipBoardText(String text) {
        if (myClipBoard != null)
            myClipBoard.setText(text);
        else if (myClipBoardV11 != null) {
            ClipData clip = ClipData.newPlainText("link", text);
            myClipBoardV11.setPrimaryClip(clip);
        }
    }
}
