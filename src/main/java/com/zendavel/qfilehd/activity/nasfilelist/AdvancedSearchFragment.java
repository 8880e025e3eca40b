/*
 * Builds an advanced file search form for a NAS. The user sets keyword, location, size, type,
 * modification date and owner filters through single-choice dialogs, and the search button writes
 * the chosen values into CommonResource's advanced-search fields and calls the host activity's
 * onStartSearch. Each choice is kept as an index in an mLast* field. The matching set*String
 * method puts the label from a string-array resource into its TextView and, through
 * updateSelectUI, shows or hides and clears the input row that goes with it. Dates come from
 * onClickExpirationSettingsHandler, the location from another activity that is read back in
 * onResume, and getQsirchStatus asks the server about Qsirch using the static mCurrentServer.
 * onAttach, onCreate and onViewCreated must run before any click handler, because the handlers use
 * mCallbacks, mActivity and the views bound there.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.common.util.MessageDialog;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.util.HttpRequestHelper;
import com.zendavel.qfilehd.uploadfile.UploadFolderSelector;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONObject;

/**
 * The host activity must implement Callbacks, which onAttach checks; every dialog is built on the
 * activity stored in onCreate.
 */
public class AdvancedSearchFragment extends Fragment {

    /**
     * Starts as the no-op sDummyCallbacks, so a search click always has a target; onAttach
     * replaces it with the host activity.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * Set in onCreate from getActivity(). Every dialog, the ProgressDialog and the folder-selector
     * Intent use it as their context.
     */
    private Activity mActivity = null;
    //Keyword
    private int mLastkeywordSelect = 0;

    //Location
    private int mLastLocationType = 0;

    //Size
    private int mLastSelectSizeType = 0;
    /**
     * Each mLast* field is an index into its string-array resource, and 0 is the entry that setup
     * and the clear button return to. The search button turns these indices into server codes. The
     * clear button leaves the size unit index as it is.
     */
    private int mLastSelectSizeUnit = 0;

    //File type
    private int mLastSelectFileType = 0;
    //Modify date
    private int mLastSelectModifyDate = 0;

    //Owner or group
    private int mLastSelectOwner = 0;

    protected View mRootView;
    private TextView mQsirchCheckText = null;
    private TextView mSelectKeywordText = null;
    private TextView mSelectLocationText = null;
    private TextView mSelectSizeTypeText = null;
    private TextView mSelectSizeUnitText = null;
    private TextView mSelectFileTypeText = null;
    private TextView mSelectModifyDateText = null;
    private TextView mSelectOwnerText = null;
    private TextView mModifyDateText = null;
    private TextView mModifyDate2Text = null;

    /**
     * Created with the fragment and not moved later in this class. Both the default dates from
     * resetDateInfo and the starting day of every date picker are therefore the day the fragment
     * was built.
     */
    private Calendar mCalendar = new GregorianCalendar();
    private TextView mOwnerTypeDividers = null;
    private TextView mModifyDateDividers = null;
    private TextView mFileTypeInpuDividers = null;
    private TextView mFileSizeDividers = null;

    private EditText mKeywordInput = null;
    private EditText mFileSizeInput = null;
    private EditText mFileTypeInput = null;
    private EditText mOwnerTypeInput = null;

    private LinearLayout mLinearLayoutSizeInput = null;
    private LinearLayout mLinearLayoutTypeInput = null;
    private LinearLayout mLinearLayoutModifyTimeInput = null;
    private LinearLayout mLinearLayoutOwnerInput = null;
    /**
     * Static, so it is shared by all instances and can be read by the static getQsirchStatus;
     * onAttach overwrites it from the host activity's "server" Intent extra.
     */
    static Server mCurrentServer = null;
    /**
     * Sent as the "function" extra to UploadFolderSelector to mark the pick as an advanced-search
     * location.
     */
    public static final int MODE_SELECT_ADVANCED_SEARCH_PATH           = 10;
    /**
     * Holds the end date plus one day, in yyyy/MM/dd form. The end label shows the picked day,
     * while this value is what search stores as the second date and compares against.
     */
    private String calDate2 = "";

    /**
     * Compared against "-1", "0", "1" and "2" by updateQsirchUIHandler and by the Qsirch link
     * click; "-1" leaves the Qsirch views hidden.
     */
    private String mQsirchStatus = "-1";

    private static final int PROGRESS_DIALOG_SHOW = 1;
    private static final int PROGRESS_DIALOG_DISMISS = 2;
    /**
     * The real server path of the Qsync folder and the shorter path shown to the user.
     * setLocationText maps real to shown and the search button maps shown back. For example,
     * "/home/.Qsync/docs" is displayed as "/Qsync/docs" and stored again as "/home/.Qsync/docs".
     */
    public static final String mQsyncFolderPath = "/home/.Qsync";
    public static final String mQsyncDisplayPath = "/Qsync";

    /**
     * Shows or dismisses the single loading dialog in response to PROGRESS_DIALOG_SHOW and
     * PROGRESS_DIALOG_DISMISS messages. The no-argument Handler binds to the looper of the thread
     * that builds the fragment.
     */
    private Handler progressDialogHandler = new Handler()
    {
        public void handleMessage(android.os.Message msg)
        {
            // Dialogs may only be touched on the main thread, so a message handled on any other
            // looper is dropped.
            if (Looper.myLooper() != Looper.getMainLooper())
                return;
            switch (msg.what)
            {
                case PROGRESS_DIALOG_SHOW:
                    // set Dialog message
                    if (progressDialog != null && progressDialog.isShowing()) {
                        break;
                    }
                    // A second show request while the dialog is already up is ignored above, so at
                    // most one loading dialog is tracked at a time.
                    CharSequence strDialogTitle = getString(R.string.loading);

                    progressDialog = new ProgressDialog(mActivity);

                    if (progressDialog != null) {
                        progressDialog.setMessage(strDialogTitle);
                        // The back key can cancel it, but a touch outside cannot.
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                    break;

                case PROGRESS_DIALOG_DISMISS:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        // Dismissal is skipped once the activity is finishing, and the dialog goes
                        // away with the activity window.
                        if(mActivity.isFinishing() == false)
                            progressDialog.dismiss();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private ProgressDialog progressDialog = null;

    /**
     * Reveals the Qsirch view that fits mQsirchStatus: "0" and "2" show the Qsirch link, "1" shows
     * the keyword-type selector, and "-1" changes nothing. In every case that reaches the switch,
     * the loading dialog is then dismissed.
     */
    private Handler updateQsirchUIHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (Looper.myLooper() != Looper.getMainLooper())
                return;

            DebugLog.log("Qsirch Status: " + mQsirchStatus);
            if (mQsirchStatus.equals("-1")) {
                // Unknown status: leave the Qsirch views as they are
            } else if (mQsirchStatus.equals("0")) {
                mQsirchCheckText.setVisibility(View.VISIBLE);
            } else if (mQsirchStatus.equals("1")) {
                mSelectKeywordText.setVisibility(View.VISIBLE);
            } else if (mQsirchStatus.equals("2")) {
                mQsirchCheckText.setVisibility(View.VISIBLE);
            }
            progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
        }
    };

    /**
     * One listener serves every row and button registered in onViewCreated. The selector rows
     * forward to their own dialog listener with a null view, which none of those listeners read.
     */
    private View.OnClickListener listItemClickEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            switch (clickedView.getId()) {
                case R.id.qsirch_select:
                    // With Qsirch status "0" or "2" the link only tells the user to enable Qsirch;
                    // with any other status the tap does nothing.
                    if (mQsirchStatus.equals("0")
                        || mQsirchStatus.equals("2")) {
                        MessageDialog.show(mActivity, R.string.appName,R.string.please_enable_qsirch);
                    }
                    break;
                case R.id.keyword_type_select:
                    keywordSelectEvent.onClick(null);
                    break;
                case R.id.location_order:
                    locationSelectEvent.onClick(null);
                    break;
                case R.id.size_order:
                    sizeOrderEvent.onClick(null);
                    break;
                case R.id.size_type_order:
                    sizeUnitEvent.onClick(null);
                    break;
                case R.id.typeedit_order:
                    fileTypeEvent.onClick(null);
                    break;

                case R.id.modifytime_order:
                    modifyDateEvent.onClick(null);
                    break;
                case R.id.modifytime_type:
                {
                    // "1" in msg.obj makes the date dialog fill the start date; "2" makes it fill
                    // the end date.
                    String type = "1";
                    Message message = onClickExpirationSettingsHandler.obtainMessage(1, type);
                    onClickExpirationSettingsHandler.sendMessage(message);
                }
                    break;
                case R.id.modifytime2_type:
                {

                    String type = "2";
                    Message message = onClickExpirationSettingsHandler.obtainMessage(1, type);
                    onClickExpirationSettingsHandler.sendMessage(message);
                }
                    break;
                case R.id.ower_order:
                    ownerEvent.onClick(null);
                    break;
                case R.id.button_clear:
                {
                    // Resets keyword, location, size type, file type, date mode and owner to their
                    // first entries. The setters also hide and empty the related input rows.
                    mLastkeywordSelect = 0;
                    setKeywordSelectString(mSelectKeywordText, mLastkeywordSelect);
                    mKeywordInput.setText("");

                    // The location goes back to the folder that is currently open, not to the last
                    // picked path.
                    setLocationText(CommonResource.getCurrentFolderPath());

                    mLastSelectSizeType = 0;
                    setSizeOrderString(mSelectSizeTypeText, mLastSelectSizeType);

                    mLastSelectFileType = 0;
                    setFileTypeString(mSelectFileTypeText, mLastSelectFileType);

                    mLastSelectModifyDate = 0;
                    setModifyDateString(mSelectModifyDateText, mLastSelectModifyDate);

                    mLastSelectOwner = 0;
                    setOwnerGroupString(mSelectOwnerText, mLastSelectOwner);

                }
                    break;
                case R.id.button_search:
                    {
                        // Previous advanced-search values are wiped first, so any field not set
                        // below keeps its cleared state.
                        CommonResource.cleanAdvancedSearchInfo();

                        //Set Keyword
                        CommonResource.setQsirchAdvancedSearch((mLastkeywordSelect == 1)? true : false);
                        // Qsirch search is flagged only when keyword index 1 is chosen. The
                        // keyword text is sent exactly as typed, even when it is empty.
                        CommonResource.setAdvancedSearchKeyword(String.valueOf(mKeywordInput.getText()));

                        //Set Location
                        String searchLocation = String.valueOf(mSelectLocationText.getText());
                        // The label holds the shown path, so a Qsync path is turned back into its
                        // real server path before it is stored.
                        if (searchLocation.length() > 0 && searchLocation.startsWith(mQsyncDisplayPath)) {
                            searchLocation = searchLocation.replace(mQsyncDisplayPath, mQsyncFolderPath);
                        }
                        CommonResource.setAdvancedSearchLocation(searchLocation);

                        //Set File Size
                        CommonResource.setAdvancedSearchFileSizeType(convertFileSizeType(mLastSelectSizeType));
                        // Size text is sent even when the size type is 0. Choosing type 0 empties
                        // the input row, so convertFileSize then gives "0". Example: "5" with unit
                        // index 1 becomes 5 × 1048576 = "5242880".
                        CommonResource.setAdvancedSearchFileSize(convertFileSize(mLastSelectSizeUnit, String.valueOf(mFileSizeInput.getText())));

                        //Set File Type
                        CommonResource.setAdvancedSearchFileType(convertFileType(mLastSelectFileType));
                        // Only file type index 4 (code "1") carries the typed extension text.
                        if (mLastSelectFileType == 4) { //File Type
                            CommonResource.setAdvancedSearchFileTypeInput(String.valueOf(mFileTypeInput.getText()));
                        }
                        //Set Modify Date
                        CommonResource.setAdvancedSearchModifydatetype(String.valueOf(mLastSelectModifyDate));
                        // Date index 0 sends no dates, index 4 is a range and sends both dates,
                        // and any other index sends only the start label.
                        if (mLastSelectModifyDate != 0) {
                            if (mLastSelectModifyDate == 4)
                            {
                                String date1 = String.valueOf(mModifyDateText.getText());
                                String date2 = calDate2;
                                CommonResource.setAdvancedSearchModifydate1(date1);
                                CommonResource.setAdvancedSearchModifydate2(date2);

                                // The dates are zero-padded yyyy/MM/dd strings, so string order
                                // matches date order. Because date2 is the end day plus one, a
                                // start equal to the end passes. A start one or more days after
                                // the end equals or exceeds date2 and is rejected.
                                if(date1.compareToIgnoreCase(date2) >= 0)
                                {
                                    MessageDialog.show(mActivity, R.string.warning, R.string.start_time_can_not_be_greater_than_end_time);
                                    // break leaves the switch without calling onStartSearch. The
                                    // values already written to CommonResource stay there until
                                    // the next search clears them.
                                    break;
                                }
                            } else {
                                CommonResource.setAdvancedSearchModifydate1(String.valueOf(mModifyDateText.getText()));
                            }
                        }

                        //Set Owner Group
                        CommonResource.setAdvancedSearchQwnerType(String.valueOf(mLastSelectOwner));
                        // Owner text is sent only for an owner/group option above index 0; the
                        // option index itself is always sent.
                        if (mLastSelectOwner > 0) {
                            CommonResource.setAdvancedSearchOwner(String.valueOf(mOwnerTypeInput.getText()));
                        }

                        // Tells the host activity that all filters are now stored in
                        // CommonResource.
                        if (mCallbacks != null) {
                            mCallbacks.onStartSearch();
                        }
                    }

                    break;
                default:
                    break;
            }
        }

    };
    /**
     * Builds a fresh date dialog for each message. An obj of "1" writes the start label; any other
     * string writes the end label and calDate2.
     */
    private Handler onClickExpirationSettingsHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            final String MsgString = (String) msg.obj;

            LayoutInflater factory = LayoutInflater.from(mActivity);
            final View contentview = factory.inflate(R.layout.hd_advanced_search_date_select_settings, null);

            // set the date picker
            final DatePicker expireDatePicker = (DatePicker) contentview.findViewById(R.id.ExpireDatePicker);

            // The picker opens on mCalendar's day, not on the last chosen date. Its change
            // listener does no work, and the value is read only when OK is pressed.
            if (expireDatePicker != null) {
                expireDatePicker.init(mCalendar.get(Calendar.YEAR),
                        mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH),
                        new DatePicker.OnDateChangedListener() {
                            @Override
                            public void onDateChanged(DatePicker view,
                                                      int year, int month, int dayOfMonth) {
                                Calendar.getInstance();
                            }
                        });
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(R.string.share_time);
            // No listener is set here; the real OK handler is attached after show().
            // AlertDialog.getButton returns null until the dialog is shown, and a listener set
            // directly on the button does not dismiss the dialog, so the handler dismisses it
            // itself.
            builder.setPositiveButton(R.string.str_ok, null);
            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

            final AlertDialog dialog = builder.create();
            dialog.setView(contentview);
            dialog.show();
            final Button btnExpireDate = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            btnExpireDate.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(View v) {
                    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    // The deprecated Date constructor counts years from 1900 and takes a
                    // zero-based month, which is the same base DatePicker.getMonth uses.
                    Date setupDate = new Date(expireDatePicker.getYear() - 1900,
                            expireDatePicker.getMonth(), expireDatePicker.getDayOfMonth());

                    if (MsgString.equals("1")) { //start time
                        mModifyDateText.setText(dateFormat.format(setupDate));
                    } else {
                        // For the end date the label shows the picked day, while calDate2 gets the
                        // next day. Calendar.add rolls the month and year over, so the last day of
                        // a month becomes the first day of the next month.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(setupDate);
                        cal.add(Calendar.DATE, 1);
                        calDate2 = dateFormat.format(cal.getTime());

                        mModifyDate2Text.setText(dateFormat.format(setupDate));
                    }

                    dialog.dismiss();
                }
            });
        }
    };

    /**
     * Opens UploadFolderSelector with the current server and the advanced-search mode. No result
     * comes back here; onResume reads the path from CommonResource.getAdvancedSearchLocation.
     */
    private View.OnClickListener locationSelectEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {

            Intent i = new Intent();
            i.setClass(mActivity, UploadFolderSelector.class);
            i.putExtra("server", mCurrentServer);

            i.putExtra("function", MODE_SELECT_ADVANCED_SEARCH_PATH);
            startActivity(i);
        }
    };

    /**
     * Single-choice dialog for the size comparison type. Tapping the entry that is already
     * selected does nothing and keeps the dialog open. A different entry updates the label and
     * input row, stores the index and closes the dialog. Cancel or an outside touch leaves the
     * state unchanged.
     */
    private View.OnClickListener sizeOrderEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastSelectSizeType;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.size);
            dialog.setSingleChoiceItems(R.array.advance_search_file_size_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setSizeOrderString(mSelectSizeTypeText, which);
                        mLastSelectSizeType = which;
                        choiceDialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };

    private View.OnClickListener qsirchCheckEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
        }
    };

    /**
     * Follows the same choose-or-keep pattern as sizeOrderEvent, for the keyword mode. Both
     * picking and cancelling return focus to the keyword box.
     */
    private View.OnClickListener keywordSelectEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastkeywordSelect;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.size);
            dialog.setSingleChoiceItems(R.array.advance_search_keyword_select_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setKeywordSelectString(mSelectKeywordText, which);
                        mLastkeywordSelect = which;
                        mKeywordInput.requestFocus();
                        choiceDialog.dismiss();
                    }
                }
            });

            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mKeywordInput.requestFocus();
                    dialog.dismiss();
                }
            });
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };
    /**
     * Size unit picker. The stored index selects the multiplier in convertFileSize: 0 for KB, 1
     * for MB, 2 for GB.
     */
    private View.OnClickListener sizeUnitEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastSelectSizeUnit;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.size);
            dialog.setSingleChoiceItems(R.array.advance_search_file_size_unit_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setSizeUnitString(mSelectSizeUnitText, which);
                        mLastSelectSizeUnit = which;
                        choiceDialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };
    /**
     * File type picker. Through setFileTypeString, index 4 shows the free-text type row and every
     * other index hides and empties it.
     */
    private View.OnClickListener fileTypeEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastSelectFileType;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.type);
            dialog.setSingleChoiceItems(R.array.advance_search_file_type_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setFileTypeString(mSelectFileTypeText, which);
                        mLastSelectFileType = which;
                        choiceDialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog alertDialog = dialog.create();

            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };
    /**
     * Modification date picker. setModifyDateString decides which of the two date labels can be
     * tapped for the new index.
     */
    private View.OnClickListener modifyDateEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastSelectModifyDate;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.modifieddate);
            dialog.setSingleChoiceItems(R.array.advance_search_modify_date_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setModifyDateString(mSelectModifyDateText, which);
                        mLastSelectModifyDate = which;
                        choiceDialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };
    /**
     * Owner or group picker; any index above 0 shows the owner text row.
     */
    private View.OnClickListener ownerEvent = new View.OnClickListener() {
        @Override
        public void onClick(View clickedView) {
            final int prevSelected = mLastSelectOwner;
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
            dialog.setTitle(R.string.ower_group);
            dialog.setSingleChoiceItems(R.array.advance_search_ower_lists, prevSelected, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface choiceDialog, int which) {
                    if (prevSelected != which) {
                        setOwnerGroupString(mSelectOwnerText, which);
                        mLastSelectOwner = which;
                        choiceDialog.dismiss();
                    }
                }
            });
            dialog.setNegativeButton(R.string.cancel, null);
            final AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    };

    /**
     * getActivity() is already set here because the fragment attaches before onCreate.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this.getActivity();
    }


    /**
     * Called only from onViewCreated to set the initial label. An index outside the keyword list
     * leaves the label unchanged.
     */
    private void setKeywordSelectByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_keyword_select_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

        }
    }

    /**
     * Initial-state twin of setSizeOrderString. Index 0 hides and empties the size input row; any
     * other index shows and focuses it.
     */
    private void setFileSizeSelectByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_file_size_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(0, false);
            } else {
                updateSelectUI(0, true);
            }
        }
    }

    private void setFileSizeUnitByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_file_size_unit_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

        }
    }

    /**
     * Behaves like setFileTypeString: index 4 shows the type input row, and any other index hides
     * and clears it.
     */
    private void setFileTypeSelectByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_file_type_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

            if (currentSelect == 4) {
                updateSelectUI(1, true);
            } else {
                updateSelectUI(1, false);
            }
        }
    }

    /**
     * mModifyDateText and mModifyDate2Text must be bound first, since they are enabled without a
     * null check. Index 0 hides the date row and disables both labels, 4 enables both for a range,
     * and any other index enables only the start label.
     */
    private void setFileModifyDateByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_modify_date_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(2, false);
                mModifyDateText.setEnabled(false);
                mModifyDate2Text.setEnabled(false);
            } else if (currentSelect == 4) {
                updateSelectUI(2, true);
                mModifyDateText.setEnabled(true);
                mModifyDate2Text.setEnabled(true);
            } else {
                updateSelectUI(2, true);
                mModifyDateText.setEnabled(true);
                mModifyDate2Text.setEnabled(false);
            }
        }
    }

    /**
     * Index 0 hides and clears the owner input row; any other index shows it.
     */
    private void setOwerGroupByString(TextView v, int currentSelect) {
        String[] fileSortBys = getResources().getStringArray(R.array.advance_search_ower_lists);
        if (currentSelect >= 0 && currentSelect < fileSortBys.length) {
            if (v != null)
                v.setText(fileSortBys[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(3, false);
            } else {
                updateSelectUI(3, true);
            }
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * Copies the server from the host activity's Intent into the static mCurrentServer, then
     * requires the activity to implement Callbacks. If it does not, an IllegalStateException stops
     * the attach.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Intent it = activity.getIntent();
        if (it != null) {
            mCurrentServer = (Server) it.getParcelableExtra("server");

        }

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;

    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation only happens here; the views are looked up and wired in onViewCreated.
        mRootView = layoutInflater.inflate(R.layout.hd_advance_search, container, false);

        return mRootView;
    }

    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // On each return to the fragment, a non-empty stored search location, such as one the
        // folder selector set, replaces the label.
        if (mSelectLocationText != null
                && !CommonResource.getAdvancedSearchLocation().isEmpty()) {
            setLocationText(CommonResource.getAdvancedSearchLocation());
        }
    }

    /**
     * Shows a path in the location label, with a leading Qsync folder path replaced by its short
     * form. Null or empty input leaves the label unchanged.
     */
    private void setLocationText(String loaction) {
        if (loaction != null && !loaction.isEmpty()) {
            String s = loaction;
            if (mQsyncFolderPath.length() >0  && loaction.startsWith(mQsyncFolderPath)) {
                s = loaction.replace(mQsyncFolderPath, mQsyncDisplayPath);
            }
            mSelectLocationText.setText(s);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The four input rows are bound first because the initial setter calls below go through
        // updateSelectUI, which shows or hides them.
        mLinearLayoutSizeInput = (LinearLayout) view.findViewById(R.id.size_type_input);
        mLinearLayoutTypeInput = (LinearLayout) view.findViewById(R.id.typeedit_type_input);
        mLinearLayoutModifyTimeInput = (LinearLayout) view.findViewById(R.id.modifytime_type_input);
        mLinearLayoutOwnerInput = (LinearLayout) view.findViewById(R.id.ower_type_input);

        //Title
        mQsirchCheckText = (TextView) view.findViewById(R.id.qsirch_select);
        // The Qsirch label is underlined like a link and stays hidden until updateQsirchUIHandler
        // reveals it.
        SpannableString content = new SpannableString(getString(R.string.qsirch));
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        mQsirchCheckText.setText(content);
        mQsirchCheckText.setVisibility(View.GONE);


        mSelectKeywordText = (TextView) view.findViewById(R.id.keyword_type_select);
        this.setKeywordSelectByString(mSelectKeywordText, 0);
        // The keyword mode selector starts hidden and is shown only for Qsirch status "1".
        mSelectKeywordText.setVisibility(View.GONE);
        mKeywordInput = (EditText) view.findViewById(R.id.keyword_type);

        mSelectSizeTypeText = (TextView) view.findViewById(R.id.size_order);
        mFileSizeInput = (EditText) view.findViewById(R.id.size_type);
        mFileSizeDividers = (TextView) view.findViewById(R.id.size_type_input_dividers);
        // Runs after the size input and its divider are bound, so the hidden-row state applies to
        // them as well.
        this.setFileSizeSelectByString(mSelectSizeTypeText, 0);
        mSelectLocationText = (TextView) view.findViewById(R.id.location_order);
        this.setLocationText(CommonResource.getCurrentFolderPath());

        mSelectSizeUnitText = (TextView) view.findViewById(R.id.size_type_order);
        this.setFileSizeUnitByString(mSelectSizeUnitText, 0);

        mFileTypeInput = (EditText) view.findViewById(R.id.typeedit_type);
        mSelectFileTypeText = (TextView) view.findViewById(R.id.typeedit_order);
        mFileTypeInpuDividers = (TextView) view.findViewById(R.id.typeedit_type_input_dividers);
        this.setFileTypeSelectByString(mSelectFileTypeText, 0);

        mModifyDateText = (TextView) view.findViewById(R.id.modifytime_type);
        mModifyDate2Text = (TextView) view.findViewById(R.id.modifytime2_type);
        mSelectModifyDateText = (TextView) view.findViewById(R.id.modifytime_order);
        mModifyDateDividers = (TextView) view.findViewById(R.id.modifytime_type_input_dividers);
        // Runs after both date labels are bound, since setFileModifyDateByString calls setEnabled
        // on them.
        this.setFileModifyDateByString(mSelectModifyDateText, 0);

        mOwnerTypeInput = (EditText) view.findViewById(R.id.ower_type);
        mSelectOwnerText = (TextView) view.findViewById(R.id.ower_order);
        mOwnerTypeDividers = (TextView) view.findViewById(R.id.ower_type_input_dividers);


        this.setOwerGroupByString(mSelectOwnerText, 0);

        mModifyDateText = (TextView) view.findViewById(R.id.modifytime_type);
        mModifyDate2Text = (TextView) view.findViewById(R.id.modifytime2_type);
        // Puts the default day in both date labels and sets calDate2 to the day after it.
        this.resetDateInfo();

        // Ids with no view in the layout give null and are skipped below. An id listed twice just
        // gets the same listener again.
        int[] listItemId = {
                R.id.qsirch_select,
                R.id.keyword_type_select,
                R.id.location_order,
                R.id.size_order,
                R.id.size_type_order,
                R.id.typeedit_order,
                R.id.modifytime_order,
                R.id.ower_order,
                R.id.button_clear,
                R.id.button_search,
                R.id.modifytime_type,
                R.id.modifytime2_type,
                R.id.button_clear,
                R.id.button_search
        };
        View v = null;

        for (int i = 0; i < listItemId.length; i++) {
            v = view.findViewById(listItemId[i]);
            if (v != null)
                v.setOnClickListener(listItemClickEvent);
        }

    }

    /**
     * Fetches the server's system settings and returns the qsirch_enable value as a string. It
     * returns "-1" when the response is empty or when any step throws, including acquiring the
     * session, the request itself and the JSON parsing. It relies on the static mCurrentServer, so
     * onAttach must already have run.
     */
    public static String getQsirchStatus() {

        String QsirchStatus = "-1";
        try {
            Session mSession;
            ErrorHandlingContext mErrorHandlingContext = null;

            if (mErrorHandlingContext == null) {
                mErrorHandlingContext = new ErrorHandlingContext();
            } else {
                mErrorHandlingContext.reset();
            }
            // The URL is built from the session's scheme, host, port and session id, calling the
            // filemanager CGI with func=get_sys_setting. A non-empty response is parsed as JSON.
            mSession = SessionManager.getSingletonObject().acquireSession(mCurrentServer, mErrorHandlingContext);
            String destUrl = mSession.getSSL() + mSession.getServerHost() + mSession.getPort() + "/cgi-bin/filemanager/utilRequest.cgi?" + "func=get_sys_setting&sid=" + mSession.getSid();
            String xmlString = HttpRequestHelper.get(destUrl, mSession);
            if (xmlString.equals("") == false) {
                JSONObject jSONObject = new JSONObject(xmlString);
                QsirchStatus = jSONObject.getString("qsirch_enable");
            }
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return QsirchStatus;
    }

    /**
     * Sets both date labels to mCalendar's day in yyyy/MM/dd form and calDate2 to the following
     * day. Called on setup and whenever the date row is hidden.
     */
    private void resetDateInfo()
    {
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date setupDate = new Date(mCalendar.get(Calendar.YEAR) - 1900,
                mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));

        if (mModifyDateText != null) {
            mModifyDateText.setText(dateFormat.format(setupDate));
        }

        if (mModifyDate2Text != null) {
            mModifyDate2Text.setText(dateFormat.format(setupDate));
            Calendar cal = Calendar.getInstance();
            cal.setTime(setupDate);
            cal.add(Calendar.DATE, 1);
            calDate2 = dateFormat.format(cal.getTime());
        }
    }

    /**
     * Maps the size type index to a server code: 0 gives "0", 1 gives "2", 2 gives "3", and any
     * other index falls back to "0".
     */
    private String convertFileSizeType(int selectType) {
        String convertData = "0";

        switch (selectType) {
            case 0:
                convertData = "0";
                break;
            case 1:
                convertData = "2";
                break;
            case 2:
                convertData = "3";
                break;
        }
        return convertData;
    }

    /**
     * Turns the typed size into bytes according to the unit index; null or empty text gives "0".
     */
    private String convertFileSize(int selectUnit, String orgSize) {
        String convertData = "0";
        if ((orgSize != null) && !orgSize.isEmpty()) {
            // Text that is not a plain int, or is outside the int range, is treated like an empty
            // size and gives "0". The product is a
            // long, so even the int maximum times 1024^3 (about 2.3e18) stays below the long
            // maximum.
            long size;
            try {
                size = Integer.parseInt(orgSize);
            } catch (NumberFormatException e) {
                return convertData;
            }

            // A unit index outside 0 to 2 leaves the number unscaled.
            switch (selectUnit) {
                case 0:
                    size *= 1024L; //KB
                    break;
                case 1:
                    size *= (1024L * 1024L); //MB
                    break;
                case 2:
                    size *= (1024L * 1024L * 1024L); //GB
                    break;
            }
            convertData = String.valueOf(size);
        }

        return convertData;
    }

    /**
     * Maps the file type index to a server code. Indices 1 to 3 give "4" to "6", index 4 (typed
     * extension) gives "1", indices 5 and 6 give "2" and "3", and 0 or any unknown index gives
     * "0".
     */
    private String convertFileType(int selectType) {
        String convertData = "0";

        switch (selectType) {
            case 0:
                convertData = "0";
                break;
            case 1:
                convertData = "4";
                break;
            case 2:
                convertData = "5";
                break;
            case 3:
                convertData = "6";
                break;
            case 4:// input
                convertData = "1";
                break;
            case 5:
                convertData = "2";
                break;
            case 6:
                convertData = "3";
                break;
        }
        return convertData;
    }

    /**
     * Host activities implement this. onStartSearch is called after the search button has stored
     * every filter in CommonResource.
     */
    public static interface Callbacks {
        void onStartSearch();
    }


    /**
     * A no-op default, so mCallbacks is never null before onAttach runs.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onStartSearch() {

        }
    };

    /**
     * Sets the label from the advanced search path list when the index is in range; otherwise the
     * label stays as it is.
     */
    private void setlocationSelectString(TextView v, int currentSelect) {
        if (currentSelect >= 0 && currentSelect < CommonResource.getAdvancedSearchPathList().size()) {
            if (v != null)
                v.setText(getNASfolderListName(currentSelect));
        }

    }

    /**
     * Returns "/" plus the entry's name, or an empty string for an empty list. The index itself is
     * not range-checked here.
     */
    private String getNASfolderListName(int index) {
        return CommonResource.getAdvancedSearchPathList().size() <= 0 ? "" : "/" + CommonResource.getAdvancedSearchPathList().get(index).getName();
    }

    /**
     * Used by the size dialog and the clear button. Index 0 hides the size row and empties its
     * text, so a later search sends size "0".
     */
    private void setSizeOrderString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_file_size_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(0, false);

            } else {
                updateSelectUI(0, true);
            }
        }
    }

    /**
     * Sets only the label, because the keyword mode has no extra row to show.
     */
    private void setKeywordSelectString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_keyword_select_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);
        }
    }

    /**
     * Only the unit label changes here; the unit takes effect when search calls convertFileSize.
     */
    private void setSizeUnitString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_file_size_unit_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);
        }
    }


    /**
     * Index 4 shows and focuses the typed type input; any other index hides it and empties its
     * text.
     */
    private void setFileTypeString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_file_type_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);

            if (currentSelect == 4) {
                updateSelectUI(1, true);
            } else {
                updateSelectUI(1, false);
            }
        }
    }

    /**
     * Uses the same enable rules as setFileModifyDateByString. Hiding the row for index 0 also
     * resets both dates through updateSelectUI.
     */
    private void setModifyDateString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_modify_date_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(2, false);
                mModifyDateText.setEnabled(false);
                mModifyDate2Text.setEnabled(false);
            } else if (currentSelect == 4) {
                updateSelectUI(2, true);
                mModifyDateText.setEnabled(true);
                mModifyDate2Text.setEnabled(true);
            } else {
                updateSelectUI(2, true);
                mModifyDateText.setEnabled(true);
                mModifyDate2Text.setEnabled(false);
            }
        }
    }

    /**
     * The owner row is shown and focused for any index above 0; index 0 hides and empties it.
     */
    private void setOwnerGroupString(TextView v, int currentSelect) {
        String[] sortOrders = getResources().getStringArray(R.array.advance_search_ower_lists);
        if (currentSelect >= 0 && currentSelect < sortOrders.length) {
            if (v != null)
                v.setText(sortOrders[currentSelect]);

            if (currentSelect == 0) {
                updateSelectUI(3, false);
            } else {
                updateSelectUI(3, true);
            }
        }
    }

    /**
     * Shows or hides one optional input row: 0 is size, 1 is file type, 2 is modification date and
     * 3 is owner. Showing focuses the row's text box where it has one. Hiding empties that box or
     * resets the dates, so no old input remains for the search button to read.
     */
    private void updateSelectUI(int uiItem, boolean visibleFlag) {
        switch (uiItem) {
            case 0: //Size UI
                if (visibleFlag) {
                    if (mLinearLayoutSizeInput != null)
                        mLinearLayoutSizeInput.setVisibility(View.VISIBLE);
                    if (mFileSizeInput != null)
                        mFileSizeInput.requestFocus();
                    if (mFileSizeDividers != null)
                        mFileSizeDividers.setVisibility(View.VISIBLE);

                } else {
                    if (mLinearLayoutSizeInput != null)
                        mLinearLayoutSizeInput.setVisibility(View.GONE);
                    if (mFileSizeInput != null)
                        mFileSizeInput.setText("");
                    if (mFileSizeDividers != null)
                        mFileSizeDividers.setVisibility(View.GONE);
                }
                break;
            case 1://Type UI
                if (visibleFlag) {
                    if (mLinearLayoutTypeInput != null)
                        mLinearLayoutTypeInput.setVisibility(View.VISIBLE);
                    if (mFileTypeInput != null)
                        mFileTypeInput.requestFocus();
                    if (mFileTypeInpuDividers != null)
                        mFileTypeInpuDividers.setVisibility(View.VISIBLE);
                } else {
                    if (mLinearLayoutTypeInput != null)
                        mLinearLayoutTypeInput.setVisibility(View.GONE);
                    if (mFileTypeInput != null)
                        mFileTypeInput.setText("");
                    if (mFileTypeInpuDividers != null)
                        mFileTypeInpuDividers.setVisibility(View.GONE);
                }
                break;
            case 2:
                if (visibleFlag) {
                    if (mLinearLayoutModifyTimeInput != null)
                        mLinearLayoutModifyTimeInput.setVisibility(View.VISIBLE);
                    if (mModifyDateDividers != null)
                        mModifyDateDividers.setVisibility(View.VISIBLE);
                } else {
                    if (mLinearLayoutModifyTimeInput != null) {
                        mLinearLayoutModifyTimeInput.setVisibility(View.GONE);
                        // Hidden dates go back to the default day, and calDate2 is reset with
                        // them. The reset sits inside the null check, so it only happens once the
                        // row has been bound.
                        resetDateInfo();
                    }
                    if (mModifyDateDividers != null)
                        mModifyDateDividers.setVisibility(View.GONE);
                }
                break;
            case 3:
                if (visibleFlag) {
                    if (mLinearLayoutOwnerInput != null)
                        mLinearLayoutOwnerInput.setVisibility(View.VISIBLE);
                    if (mOwnerTypeInput != null)
                        mOwnerTypeInput.requestFocus();
                    if (mOwnerTypeDividers != null)
                        mOwnerTypeDividers.setVisibility(View.VISIBLE);
                } else {
                    if (mLinearLayoutOwnerInput != null)
                        mLinearLayoutOwnerInput.setVisibility(View.GONE);
                    if (mOwnerTypeInput != null)
                        mOwnerTypeInput.setText("");
                    if (mOwnerTypeDividers != null)
                        mOwnerTypeDividers.setVisibility(View.GONE);
                }
                break;
        }
    }

}
