/*
 * Static helpers that build and show Android dialogs: plain messages, yes/no confirmations with an
 * optional checkbox, single-choice and item lists, a multi-item list with icons, text and rating
 * input, and a progress dialog driven by a Handler. Most entry points take a Context, cast it to
 * Activity and hand the building to runOnUiThread, so callers on other threads can use them, and
 * they log rather than throw what they catch. Two static fields hold shared state: alertDialog
 * tracks the last multi-item dialog, and mWaitingDialog is the one progress dialog used by every
 * handler from getWaitingDialogHandler. Button listeners wrap the caller's listener and skip it
 * when it is null. showMessageDialog3 and the ten-argument showMessageDialog both delegate to
 * configMessageDialog, while warningWarningWarningDialog builds synchronously on the calling
 * thread.
 */
package com.zendavel.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.common.R;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.common.uicomponent.CustomizedSimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class DialogManager {

    /**
     * Message.what codes understood by the handler returned from getWaitingDialogHandler: 1 shows
     * the progress dialog or updates its text, 2 cancels it. Any other code is ignored by its
     * switch.
     */
    public final static int WAITING_DIALOG_SHOW = 1;
    public final static int WAITING_DIALOG_DISMISS = 2;
    /**
     * Map keys passed to the list adapter of showMultiItemDialog together with the two text view
     * ids, in the same order: the master value is paired with textView_MasterDescriptor and the
     * slave value with textView_SlaveDescriptor, so each HashMap row supplies its two lines under
     * these keys.
     */
    public final static String LISTVIEW_ITEM_MASTER_INFO = "item_master_info";
    public final static String LISTVIEW_ITEM_SLAVE_INFO = "item_slave_info";
    static int mQualitySelectedItem = 0;
    /**
     * The single progress dialog shared by all handlers from getWaitingDialogHandler. It is null
     * until the first show message and is set back to null after a dismiss message cancels it.
     */
    static ProgressDialog mWaitingDialog = null;
    /**
     * The last dialog created by showMultiItemDialog. It is cancelled before the next one is
     * requested, dismissed by that dialog's Cancel button and returned by getMultiItemDialog.
     */
    static AlertDialog alertDialog = null;

    /**
     * Shows a non-cancelable message with a single OK button whose click only dismisses the
     * dialog. A null Context does nothing. A Context that is not an Activity makes the cast throw
     * ClassCastException, which the catch below logs, so nothing is shown.
     */
    public static void showMessageDialog(Context ct, final String title, final String message) {
        if (ct!=null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    // The Context is handed in through init rather than captured from the
                    // enclosing method, and run reads it from this field.
                    private Context ct;

                    @Override
                    public void run() {
                        // The builder uses the application context wrapped in the AppCompat Light
                        // theme rather than the activity. If getApplicationContext returns null,
                        // nothing is shown.
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(applicationContext, R.style.Theme_AppCompat_Light));
                            builder.setCancelable(false);
                            // A null or empty title leaves the dialog without a title. The message
                            // is set even when it is null.
                            if (title != null && !title.equals("")) {
                                builder.setTitle(title);
                            }
                            builder.setMessage(message);
                            builder.setPositiveButton(applicationContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog alert = builder.create();
                            // The window type is changed after create and before show, so it is
                            // already in place when the window is added. Because the dialog is
                            // built on the application context, which has no activity window
                            // token, it is typed as a system alert window.
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }

                    }

                    // Stores the Context and returns this Runnable, so the Runnable can be
                    // created, primed and passed to runOnUiThread in one expression.
                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                // This catches the cast and anything thrown while run executes synchronously,
                // which happens when the caller is already on the UI thread. When run is posted
                // instead, its exceptions occur outside this try.
                DebugLog.log(e);
            }
        }
    }

    /**
     * Same dialog as the three-argument form, but with a chosen label and a click callback. A
     * resource id of zero or less falls back to R.string.ok. For example, passing 0 shows OK, and
     * passing a valid string id shows that string.
     */
    public static void showMessageDialog(Context ct, final String title, final String message,final int positiveBtnStringResId,final DialogInterface.OnClickListener positiveBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;

                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(applicationContext, R.style.Theme_AppCompat_Light));
                            builder.setCancelable(false);
                            if (title != null && !title.equals("")){
                                builder.setTitle(title);
                            }
                            builder.setMessage(message);
                            // Resource ids are positive, so 0 or a negative value acts as "no
                            // label given" and the default OK label stays.
                            int positiveBtnLabelId = R.string.ok;
                            if (positiveBtnStringResId > 0){
                                positiveBtnLabelId = positiveBtnStringResId;
                            }
                            builder.setPositiveButton(applicationContext.getResources().getString(positiveBtnLabelId), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog is dismissed before the callback runs, so the
                                    // caller receives a DialogInterface that is already closing.
                                    // The same dialog and which value are passed through.
                                    dialog.dismiss();
                                    if (positiveBtnClickListener != null){
                                        positiveBtnClickListener.onClick(dialog,which);
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }

                    }

                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Overload without icons: it forwards null as the icon list and passes every other argument
     * unchanged.
     */
    public static void showMultiItemDialog(Context ct, String title, ArrayList<HashMap<String, Object>> arrayItemList, boolean rememberSettingShow, boolean isRememberSetting, CompoundButton.OnCheckedChangeListener rememberSettingChangeListener, View.OnClickListener cancelBtnClickListener, View.OnClickListener listViewItemClickListener){
        showMultiItemDialog(ct, title, arrayItemList, null, rememberSettingShow, isRememberSetting, rememberSettingChangeListener, cancelBtnClickListener, listViewItemClickListener);
    }

    /**
     * Builds a custom list dialog from the multi_item_dialog layout: an optional title bar,
     * two-line rows, an optional remember-setting checkbox and a Cancel button. The dialog is not
     * cancelable, so the back key does not close it. It closes through its Cancel button or when
     * the caller dismisses the dialog returned by getMultiItemDialog.
     */
    public static void showMultiItemDialog(Context ct, final String title, final ArrayList<HashMap<String, Object>> arrayItemList, final ArrayList<Integer> arrayItemIconList, final boolean rememberSettingShow, final boolean isRememberSetting, final CompoundButton.OnCheckedChangeListener rememberSettingChangeListener,
                                           final View.OnClickListener cancelBtnClickListener, final View.OnClickListener listViewItemClickListener) {
        try {
            // The cancel runs on the caller's thread before the null check on ct. A previously
            // shown multi-item dialog is therefore closed even when no new one can be built.
            if (alertDialog != null) {
                alertDialog.cancel();
            }
            if (ct!=null) {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;
                    @Override
                    public void run() {
                        // Unlike the message dialogs, the views and the builder here use the
                        // activity context itself. The application context is fetched only to test
                        // it for null.
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null) {
                            View dialog = View.inflate(ct, R.layout.multi_item_dialog, null);
                            ListView listViewItems = (ListView) dialog.findViewById(R.id.listView_Items);
                            RelativeLayout relativeLayoutTitle = (RelativeLayout) dialog.findViewById(R.id.relativeLayout_MultiItemDialogTitle);
                            TextView textViewTitle = (TextView) dialog.findViewById(R.id.textView_MultiItemDialogTitle);
                            // The text appearance is applied before the colour because an
                            // appearance style can set its own text colour. Applying it afterwards
                            // could replace the white set below.
                            textViewTitle.setTextAppearance(ct, android.R.style.TextAppearance_Medium);
                            if (title != null && !title.equals("")) {
                                relativeLayoutTitle.setVisibility(View.VISIBLE);
                                textViewTitle.setText(title);
                                textViewTitle.setTextColor(Color.WHITE);
                            } else
                                relativeLayoutTitle.setVisibility(View.GONE);
                            final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkBox_RememberSetting);
                            // The initial checked state is set before the listener is attached, so
                            // the starting value is not reported to rememberSettingChangeListener.
                            // Only later user changes are forwarded.
                            checkBox.setChecked(isRememberSetting);
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (rememberSettingChangeListener != null) {
                                        rememberSettingChangeListener.onCheckedChanged(buttonView, isChecked);
                                    }
                                }
                            });
                            // When shown, the checkbox row becomes visible and the checkbox takes
                            // focus for key navigation. When hidden, the row is GONE but the
                            // checkbox keeps its listener.
                            if (rememberSettingShow) {
                                ((RelativeLayout) dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.VISIBLE);
                                checkBox.setFocusable(true);
                                checkBox.requestFocus();
                            } else {
                                ((RelativeLayout) dialog.findViewById(R.id.relativeLayout_RememberSetting)).setVisibility(View.GONE);
                            }
                            Button btnCancel = (Button) dialog.findViewById(R.id.button_Cancel);
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This dismisses through the static field, which at click time
                                    // refers to this dialog unless another multi-item dialog has
                                    // since replaced it. The caller's listener then receives the
                                    // clicked button view.
                                    alertDialog.dismiss();
                                    if (cancelBtnClickListener != null) {
                                        cancelBtnClickListener.onClick(v);
                                    }
                                }
                            });
                            btnCancel.setFocusable(true);
                            // With the checkbox shown, pressing up from Cancel moves focus to the
                            // checkbox.
                            if (rememberSettingShow) {
                                btnCancel.setNextFocusUpId(R.id.checkBox_RememberSetting);
                            }

                            // The adapter pairs the two map keys with the two text views of
                            // two_line_info_item, in order. The icon list may be null, as the
                            // short overload passes.
                            CustomizedSimpleAdapter simpleAdapter = new CustomizedSimpleAdapter(ct,
                                    arrayItemList,
                                    arrayItemIconList,
                                    R.layout.two_line_info_item,
                                    new String[]{LISTVIEW_ITEM_MASTER_INFO, LISTVIEW_ITEM_SLAVE_INFO},
                                    new int[]{R.id.textView_MasterDescriptor, R.id.textView_SlaveDescriptor});
                            // Row clicks reach listViewItemClickListener through the adapter
                            // rather than through the ListView's own item click listener.
                            simpleAdapter.setClickListener(listViewItemClickListener);
                            listViewItems.setAdapter(simpleAdapter);
                            // Used for key navigation: when the selection moves, focusability
                            // passes from the previously focused child to the newly selected row,
                            // so only that row takes focus.
                            listViewItems.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                                    if (parent.getFocusedChild() != null) {
                                        parent.getFocusedChild().setFocusable(false);
                                    }
                                    if (view != null) {
                                        view.setFocusable(true);
                                        view.requestFocus();
                                    }
                                    // On the last row, pressing down leads to the checkbox when it
                                    // is shown. For example, with three items, position 2 gets the
                                    // checkbox as its next focus downward.
                                    if (position == (arrayItemList.size() - 1)) {
                                        if (rememberSettingShow) {
                                            view.setNextFocusDownId(R.id.checkBox_RememberSetting);
                                        }
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {

                                }
                            });
                            // Rows may hold focus and the list keeps no choice mode, so rows
                            // behave like buttons and never show a checked state.
                            listViewItems.setItemsCanFocus(true);
                            listViewItems.setChoiceMode(ListView.CHOICE_MODE_NONE);
                            listViewItems.setFocusable(true);
                            listViewItems.requestFocus();
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ct);
                            alertBuilder.setCancelable(false);
                            // The field is assigned here on the UI thread, only when the new
                            // dialog is created. Until then it still holds the previous, cancelled
                            // dialog or null.
                            alertDialog = alertBuilder.setView(dialog).create();
                            alertDialog.show();
                        }
                    }
                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));

            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
    }

    /**
     * Returns the last multi-item dialog, or null if none was ever built. Building is posted to
     * the UI thread, so a call made from another thread just after showMultiItemDialog may still
     * get the previous dialog.
     */
    public static AlertDialog getMultiItemDialog(){
        return alertDialog;
    }

    /**
     * A Yes/No confirmation with a custom title view and an optional checkbox footer. A null or
     * empty button string falls back to R.string.yes or R.string.no. Its button handlers do not
     * call dismiss themselves; they rely on AlertDialog closing the dialog after a button click.
     */
    public static void showMessageDialog2(Context ct, final String title, final String message, final boolean checkboxShow, final String checkboxDescriptor, final CompoundButton.OnCheckedChangeListener checkboxChangeListener, final String positiveBtnString, final DialogInterface.OnClickListener positiveBtnClickListener, final String negativeBtnString, final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;

                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            View checkBoxView = View.inflate(ct, R.layout.checkbox_footer_item, null);
                            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox_RememberSetting);
                            // The descriptor replaces the footer's label only when it is
                            // non-empty. Otherwise the text from the layout remains.
                            if (checkboxDescriptor != null && !checkboxDescriptor.equals("")){
                                TextView textViewCheckBoxDescriptor = (TextView) checkBoxView.findViewById(R.id.textView_RememberSetting_Descriptor);
                                textViewCheckBoxDescriptor.setText(checkboxDescriptor);
                            }
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (checkboxChangeListener != null){
                                        checkboxChangeListener.onCheckedChanged(buttonView, isChecked);
                                    }

                                }
                            });

                            // The custom title view is always used, and its title is set even when
                            // null, so the title area is present either way.
                            View dialogTitleView = View.inflate(ct, R.layout.component_custom_dialog_title, null);
                            TextView textViewTitle = (TextView) dialogTitleView.findViewById(R.id.textView_AlertTitle);
                            textViewTitle.setText(title);
                            textViewTitle.setTextAppearance(ct, android.R.style.TextAppearance_Medium);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setCustomTitle(dialogTitleView);
                            builder.setMessage(message);
                            // The checkbox view is built in every case but attached only when
                            // checkboxShow is true. When it is not attached, its listener never
                            // fires.
                            if (checkboxShow){
                                builder.setView(checkBoxView);
                            }

                            // The divider under the title is hidden when there is message text.
                            // With a null or empty message, the divider stays visible.
                            if ((message != null) && !message.isEmpty()) {
                                dialogTitleView.findViewById(R.id.imageView_TitleDivider).setVisibility(View.GONE);
                            }

                            String posBtnString;
                            // An empty label counts as missing. For example, "" and null both
                            // produce the localized Yes text.
                            if (positiveBtnString == null || positiveBtnString.equals("")){
                                posBtnString = applicationContext.getResources().getString(R.string.yes);
                            } else {
                                posBtnString = positiveBtnString;
                            }
                            builder.setPositiveButton(posBtnString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (positiveBtnClickListener != null){
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });

                            String negBtnString;
                            if (negativeBtnString == null || negativeBtnString.equals("")){
                                negBtnString = applicationContext.getResources().getString(R.string.no);
                            } else {
                                negBtnString = negativeBtnString;
                            }

                            builder.setNegativeButton(negBtnString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (negativeBtnClickListener != null){
                                        negativeBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }

                    }

                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * A confirmation whose labels are fixed to Yes and No. It delegates to configMessageDialog,
     * which also dismisses the dialog before each callback.
     */
    public static void showMessageDialog3(Context ct, final String title, final String message, final boolean checkboxShow, final String checkboxDescriptor, final CompoundButton.OnCheckedChangeListener checkboxChangeListener, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        configMessageDialog(ct, title, message, checkboxShow, checkboxDescriptor, checkboxChangeListener, R.string.yes, R.string.no, positiveBtnClickListener, negativeBtnClickListener);
    }

    /**
     * Like showMessageDialog3, but with caller-chosen button labels. An id of zero or less falls
     * back inside configMessageDialog. For example, (R.string.ok, 0) gives OK and No.
     */
    public static void showMessageDialog(Context ct, final String title, final String message, final boolean checkboxShow, final String checkboxDescriptor, final CompoundButton.OnCheckedChangeListener checkboxChangeListener, final int positiveBtnStringResId, final int negativeBtnStringResId, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        configMessageDialog(ct, title, message, checkboxShow, checkboxDescriptor, checkboxChangeListener, positiveBtnStringResId, negativeBtnStringResId, positiveBtnClickListener, negativeBtnClickListener);
    }

    /**
     * A custom-title dialog with a single-choice list and Yes/No buttons. selectIndex is the
     * initially checked item. Item clicks go straight to singChoiceClickListener with the item
     * index and do not close the dialog. The button listeners are passed to the builder unwrapped,
     * so a null one leaves a button that only closes the dialog.
     */
    public static void showSingleChoiceDialog(Context ct, final String title, final String[] messageList, final int selectIndex, final DialogInterface.OnClickListener singChoiceClickListener, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);

                            View dialogTitleView = View.inflate(ct, R.layout.component_custom_dialog_title, null);
                            TextView textViewTitle = (TextView) dialogTitleView.findViewById(R.id.textView_AlertTitle);
                            textViewTitle.setText(title);
                            textViewTitle.setTextAppearance(ct, android.R.style.TextAppearance_Medium);
                            builder.setCustomTitle(dialogTitleView);

                            builder.setSingleChoiceItems(messageList, selectIndex, singChoiceClickListener);
                            builder.setPositiveButton(applicationContext.getResources().getString(R.string.yes), positiveBtnClickListener);
                            builder.setNegativeButton(applicationContext.getResources().getString(R.string.no), negativeBtnClickListener);
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }

                    }
                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }

                }.init(ct));

            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * A plain-titled single-choice list with no buttons. Because it is not cancelable, it stays
     * open until singChoiceClickListener or other code dismisses the DialogInterface it is given.
     */
    public static void showSingleChoiceDialog2(Context ct, final String title, final String[] messageList, final int selectIndex, final DialogInterface.OnClickListener singChoiceClickListener) {
        if (ct != null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            builder.setSingleChoiceItems(messageList, selectIndex, singChoiceClickListener);
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }
                    }

                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Returns a Handler that drives the shared progress dialog: send WAITING_DIALOG_SHOW to show
     * it or update its text, and WAITING_DIALOG_DISMISS to cancel it. A null activity returns
     * null, so callers must check. The message, touch-outside flag and key listener are fixed for
     * each handler when it is created.
     */
    public static Handler getWaitingDialogHandler(Activity activity, final CharSequence message, final boolean dialogCanceledOnTouchOutside, final DialogInterface.OnKeyListener onKeyListener) {
        if (activity == null) {
            return null;
        }
        final Activity mActivity = activity;

        // Since the handler is bound to the main looper, handleMessage runs on the main thread.
        // The runOnUiThread calls below therefore run their bodies at once.
        return new Handler(Looper.getMainLooper()) { //Can only create handlers in threads that have called Looper.prepare()
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case WAITING_DIALOG_SHOW:
                        try {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // If a waiting dialog is already showing, possibly one
                                        // opened through another handler, only its text changes.
                                        // Its touch flag and key listener stay those of the
                                        // handler that created it.
                                        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
                                            mWaitingDialog.setMessage(message);
                                        } else {
                                            // The dialog is indeterminate and cancelable, so the
                                            // back key closes it while the field still refers to
                                            // it. The next show message then sees isShowing false
                                            // and creates a new dialog.
                                            mWaitingDialog = ProgressDialog.show(mActivity, "", message, true, true);
                                            mWaitingDialog.setCanceledOnTouchOutside(dialogCanceledOnTouchOutside);
                                            mWaitingDialog.setOnKeyListener(onKeyListener);
                                        }
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        break;
                    case WAITING_DIALOG_DISMISS:
                        try {
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The dialog is cancelled and the field cleared, so a
                                        // later show message creates a fresh dialog. A dismiss
                                        // with no dialog open does nothing.
                                        if (mWaitingDialog != null) {
                                            mWaitingDialog.cancel();
                                            mWaitingDialog = null;
                                        }
                                    } catch (Exception e) {
                                        DebugLog.log(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            DebugLog.log(e);
                        }
                        // Dismiss the waiting dialog...
                        break;
                }
            }
        };
    }

    /**
     * A cancelable dialog with a plain title and an optional message and item list. Item clicks
     * report their index to itemClickListener. onCancelListener fires when the back key, or a
     * touch outside if enabled, cancels the dialog.
     */
    public static void showChoiceDialog(Context ct, final String title, final String message, final CharSequence[] itemList, final DialogInterface.OnClickListener itemClickListener, final DialogInterface.OnKeyListener onKeyListener, final boolean dialogCanceledOnTouchOutside, final DialogInterface.OnCancelListener onCancelListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;

                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(true);
                            // Null or empty text adds no message, so the dialog can consist of
                            // only a title and items.
                            if (message != null && !message.equals("")) {
                                builder.setMessage(message);
                            }
                            // Items are set only for a non-empty array. A null or empty array
                            // leaves a title-and-message dialog with no buttons, which is closed
                            // by cancelling it.
                            if (itemList != null && itemList.length > 0) {
                                builder.setItems(itemList, itemClickListener);
                            }
                            // Any custom title is cleared before the plain title is set.
                            builder.setCustomTitle(null);
                            builder.setTitle(title);
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(dialogCanceledOnTouchOutside);
                            alert.setOnKeyListener(onKeyListener);
                            alert.setOnCancelListener(onCancelListener);
                            alert.show();
                        }

                    }

                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * A title-only confirmation with an optional icon. The Yes button is always present; the No
     * button appears only when a negative listener is given. Here ct is a final parameter captured
     * by the Runnable, so no init step is needed.
     */
    public static void showAlertDialog(final Context ct, final String title, final int iconResID,
                                       final DialogInterface.OnClickListener positiveBtnClickListener,
                                       final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null) {
                            View dialogTitleView = View.inflate(ct, R.layout.component_custom_dialog_title, null);

                            TextView textViewTitle = (TextView) dialogTitleView.findViewById(R.id.textView_AlertTitle);
                            textViewTitle.setText(title);
                            textViewTitle.setTextAppearance(ct, android.R.style.TextAppearance_Medium);

                            // An iconResID of zero or less leaves the icon view as the layout
                            // defines it. A positive id sets the image, sizes it from two
                            // dimension resources and makes it visible.
                            if (iconResID > 0) {
                                ImageView imageView = (ImageView) dialogTitleView.findViewById(R.id.imageView_app_icon);
                                imageView.setImageResource(iconResID);
                                // getDimension returns pixels as a float, and the cast truncates.
                                // For example, 40.5 becomes 40.
                                int mImageWidth = (int) ct.getResources().getDimension(R.dimen.alert_dialog_icon_h_width);
                                int mImageHeight = (int) ct.getResources().getDimension(R.dimen.alert_dialog_icon_v_height);
                                ViewUtils.setImageViewLayoutDimensions(imageView, mImageWidth, mImageHeight);
                                imageView.setVisibility(View.VISIBLE);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setCustomTitle(dialogTitleView);

                            String posBtnString;
                            posBtnString = applicationContext.getResources().getString(R.string.yes);
                            builder.setPositiveButton(posBtnString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (positiveBtnClickListener != null) {
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });

                            String negBtnString;
                            // A null negative listener means no No button at all, which leaves a
                            // dialog whose only button is Yes.
                            if (negativeBtnClickListener != null) {
                                negBtnString = applicationContext.getResources().getString(R.string.no);
                                builder.setNegativeButton(negBtnString, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (negativeBtnClickListener != null) {
                                            negativeBtnClickListener.onClick(dialog, which);
                                        }

                                    }
                                });
                            }
                            // As in the other builders, the window is typed as a system alert
                            // between create and show.
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }
                    }
                });
            }catch (Exception e){
                DebugLog.log(e);
            }
        }
    }

    /**
     * Same as showAlertDialog, but with a single OK button and no negative choice.
     */
    public static void showAlertDialog2(final Context ct, final String title, final int iconResID,
                                        final DialogInterface.OnClickListener positiveBtnClickListener) {
        if (ct!=null) {
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null) {
                            View dialogTitleView = View.inflate(ct, R.layout.component_custom_dialog_title, null);

                            TextView textViewTitle = (TextView) dialogTitleView.findViewById(R.id.textView_AlertTitle);
                            textViewTitle.setText(title);
                            textViewTitle.setTextAppearance(ct, android.R.style.TextAppearance_Medium);

                            if (iconResID > 0) {
                                ImageView imageView = (ImageView) dialogTitleView.findViewById(R.id.imageView_app_icon);
                                imageView.setImageResource(iconResID);
                                int mImageWidth = (int) ct.getResources().getDimension(R.dimen.alert_dialog_icon_h_width);
                                int mImageHeight = (int) ct.getResources().getDimension(R.dimen.alert_dialog_icon_v_height);
                                ViewUtils.setImageViewLayoutDimensions(imageView, mImageWidth, mImageHeight);
                                imageView.setVisibility(View.VISIBLE);
                            }
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setCustomTitle(dialogTitleView);

                            String posBtnString;
                            // The label is always the localized OK text. There is no
                            // caller-supplied label here.
                            posBtnString = applicationContext.getResources().getString(R.string.ok);
                            builder.setPositiveButton(posBtnString, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (positiveBtnClickListener != null) {
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }
                    }
                });
            }catch (Exception e){
                DebugLog.log(e);
            }
        }
    }


    /**
     * A warning with a title, a message and one button labelled btnString. A negative listener,
     * when one is given, adds a cancel button. Must be called on the UI thread.
     */
    public static void warningWarningWarningDialog(Activity activity, String title, String message, String btnString,
                                                   DialogInterface.OnClickListener positiveBtnClickListener,
                                                   DialogInterface.OnClickListener negativeBtnClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        // Uses the platform's standard alert icon, shown beside the title.
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(btnString, positiveBtnClickListener);
        if (negativeBtnClickListener != null) {
            // The cancel label is passed as a resource id, so the builder resolves it against the
            // activity.
            builder.setNegativeButton(R.string.cancel, negativeBtnClickListener);
        }
        // Creates and shows the dialog in one call. Its window type is not changed, so it is an
        // ordinary dialog attached to the activity.
        builder.show();
    }

    /**
     * A text input dialog around a caller-owned EditText, which is resized, prefilled and set as
     * the dialog's view. The EditText must not already have a parent, because the dialog adds it
     * as content. Empty labels fall back to OK and Cancel. The caller reads the entered text from
     * et in its listener.
     */
    public static void showEditTextDialog(final Context ct, final String title, final String message, final EditText et, final String editTextString, final String positiveBtnString, final String negativeBtnString, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            // Layout params are replaced with wrap-content so the field measures
                            // to its contents inside the dialog.
                            et.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                            // Prefilling replaces whatever text et held from earlier use.
                            et.setText(editTextString);

                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            builder.setMessage(message);
                            builder.setView(et);
                            builder.setPositiveButton((positiveBtnString != null && !positiveBtnString.equals(""))?positiveBtnString:applicationContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (positiveBtnClickListener != null){
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });
                            builder.setNegativeButton((negativeBtnString != null && !negativeBtnString.equals(""))?negativeBtnString:applicationContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (negativeBtnClickListener != null){
                                        negativeBtnClickListener.onClick(dialog, which);
                                    }
                                }
                            });

                            // The dialog is shown first, because the EditText can take focus only
                            // once it is attached to a visible window.
                            final AlertDialog alert = builder.create();
                            alert.show();
                            et.requestFocus();

                            // The keyboard request is delayed 200 ms so the dialog window is up
                            // and focused when the request arrives. Inside this Runnable, ct
                            // resolves to the field set by init, which shadows the method
                            // parameter.
                            et.postDelayed(new Runnable(){
                                @Override
                                public void run() {
                                    ((InputMethodManager) ct.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
                                }
                            },200);
                        }
                    }
                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }

                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }

    /**
     * Shows a title, the caller's custom view and OK/Cancel buttons, with empty labels falling
     * back to OK and Cancel. The custom view supplies the content, and the caller reads its state
     * in the button listeners.
     */
    public static void showEditRatingDialog(final Context ct, final String title, final float rating, final View customDialogView, final String positiveBtnString, final String negativeBtnString, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ct);
                            builder.setCancelable(false);
                            builder.setTitle(title);
                            // The message is explicitly null, so only the custom view appears
                            // under the title.
                            builder.setMessage(null);
                            builder.setPositiveButton((positiveBtnString != null && !positiveBtnString.equals(""))?positiveBtnString:applicationContext.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (positiveBtnClickListener != null){
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });
                            builder.setNegativeButton((negativeBtnString != null && !negativeBtnString.equals(""))?negativeBtnString:applicationContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (negativeBtnClickListener != null){
                                        negativeBtnClickListener.onClick(dialog, which);
                                    }
                                }
                            });
                            AlertDialog alert = builder.create();
                            // The view is set on the created dialog with spacing in pixels of 100
                            // on the left, 0 at the top, 100 on the right and 10 at the bottom.
                            // The rating dialog does not change the window type.
                            alert.setView(customDialogView, 100, 0, 100, 10);
                            alert.show();
                        }
                    }
                });
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }


    /**
     * Shared builder behind showMessageDialog3 and the ten-argument showMessageDialog. It adds the
     * optional checkbox footer and themes the builder with AppCompat Light on the activity
     * context. Button labels come from resource ids with a fallback to Yes or No, and both buttons
     * dismiss the dialog before calling their listener.
     */
    private static void configMessageDialog(Context ct, final String title, final String message, final boolean checkboxShow, final String checkboxDescriptor, final CompoundButton.OnCheckedChangeListener checkboxChangeListener, final int positiveBtnStringResId, final int negativeBtnStringResId, final DialogInterface.OnClickListener positiveBtnClickListener, final DialogInterface.OnClickListener negativeBtnClickListener) {
        if (ct!=null){
            try {
                ((Activity) ct).runOnUiThread(new Runnable() {
                    private Context ct;
                    @Override
                    public void run() {
                        Context applicationContext = ct.getApplicationContext();
                        if (applicationContext != null){
                            // The footer is built even when checkboxShow is false, but it is
                            // attached only when that flag is true.
                            View checkBoxView = View.inflate(ct, R.layout.checkbox_footer_item, null);
                            CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkBox_RememberSetting);
                            if (checkboxDescriptor != null && !checkboxDescriptor.equals("")){
                                TextView textViewCheckBoxDescriptor = (TextView) checkBoxView.findViewById(R.id.textView_RememberSetting_Descriptor);
                                textViewCheckBoxDescriptor.setText(checkboxDescriptor);
                            }
                            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    if (checkboxChangeListener != null){
                                        checkboxChangeListener.onCheckedChanged(buttonView, isChecked);
                                    }

                                }
                            });
                            // Unlike the two-argument message dialogs, the theme here wraps the
                            // activity context rather than the application context.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ct, R.style.Theme_AppCompat_Light));
                            builder.setCancelable(false);
                            // A null or empty title leaves the dialog without a title bar.
                            if (title != null && !title.equals("")){
                                builder.setTitle(title);
                            }

                            builder.setMessage(message);
                            if (checkboxShow){
                                builder.setView(checkBoxView);
                            }
                            int posBtnStringResID;
                            // For example, 0 or -1 falls back to R.string.yes, while any positive
                            // id is used as given.
                            if (positiveBtnStringResId > 0){
                                posBtnStringResID = positiveBtnStringResId;
                            }else{
                                posBtnStringResID = R.string.yes;
                            }
                            builder.setPositiveButton(applicationContext.getResources().getString(posBtnStringResID), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Dismissing first means the callback runs with the dialog
                                    // already closing, the same order used by the negative button
                                    // below.
                                    dialog.dismiss();
                                    if (positiveBtnClickListener != null){
                                        positiveBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });

                            int negativeBtnStringResID;
                            // The same rule applies here: an id of zero or less shows R.string.no.
                            if (negativeBtnStringResId > 0){
                                negativeBtnStringResID = negativeBtnStringResId;
                            }else{
                                negativeBtnStringResID = R.string.no;
                            }

                            builder.setNegativeButton(applicationContext.getResources().getString(negativeBtnStringResID), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if (negativeBtnClickListener != null){
                                        negativeBtnClickListener.onClick(dialog, which);
                                    }

                                }
                            });
                            AlertDialog alert = builder.create();
                            // The window is typed as a system alert between create and show, as in
                            // the other message dialogs.
                            alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                            alert.show();
                        }

                    }

                    public Runnable init(Context ct) {
                        this.ct = ct;
                        return this;
                    }
                }.init(ct));
            } catch (Exception e) {
                DebugLog.log(e);
            }
        }
    }
}
