/*
 * Runs a one- or two-step setup for a device: setting a Wi-Fi security key and/or an admin
 * password. The steps come from the "array" string-list extra and each step is one pager page
 * holding a password field and a retype field. Activity code finds those fields by the tags
 * "<index>_edit" and "<index>_reEdit". Next validates the Wi-Fi step and moves to the following
 * page. Done validates the current step, sends the keys to Device on a worker thread, waits 15
 * seconds, then asks the user to reconnect and opens QFileLogin. Back or cancel saves the "don't
 * show again" checkbox for the current step and closes the screen.
 */
package com.zendavel.qfilehd.TOGODrive.initializepage;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.TOGODrive.elements.CustomAlertDialogBuilder;
import com.zendavel.qfilehd.TOGODrive.utils.Device;
import com.zendavel.qfilehd.TOGODrive.utils.Utilities;
import com.zendavel.qfilehd.activity.serverlogin.QFileLogin;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.ServerRuntimeDataManager;
import com.zendavel.qfilehd.controller.ServerController;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class InitializePageActivity extends CommonActionBarActivity {
    /**
     * The step-type strings are matched against the extra's entries. Most checks ignore case, but
     * the adapter's single-page branch uses case-sensitive equals.
     */
    private final String SETTING_TYPE_WIFI = "setupWiFiSecurity";
    private final String SETTING_TYPE_ADMIN_PW = "setupAdminPw";
    /**
     * The step types from the intent. A size of 2 selects the Next-then-Done flow and the Next
     * menu item; any other size goes straight to Done.
     */
    private ArrayList<String> setupTypeArray;
    private Pager pager;
    /**
     * The index of the page being shown. It is also the prefix of the field tags, so it must match
     * the pager's current item whenever a button reads the fields.
     */
    private int currentIndex = 0;
    /**
     * The keys that passed validation. showErrorMessage resets them to "", and the worker thread
     * and the delayed runnable in the Done listener read them.
     */
    private String validWiFiKey = "";
    private String validAdminKey = "";
    /**
     * Saves the checkbox state as 1 (checked) or 0 under the flag for the current step type, then
     * closes the activity.
     */
    View.OnClickListener finishOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            SharedPreferences preference = getSharedPreferences("qgenie_initial_setting", MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();

            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);

            if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                editor.putInt("qgenie_dont_show_again_wifi", checkBox.isChecked() ? 1 : 0);
            } else {
                editor.putInt("qgenie_dont_show_again_admin", checkBox.isChecked() ? 1 : 0);
            }
            // commit writes synchronously, so the flag is stored before finish runs.
            editor.commit();

            InitializePageActivity.this.finish();
        }
    };

    /**
     * Order matters: the intent read fills SelServer and setupTypeArray before setViewPager builds
     * the adapter, whose page count is the array size.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initialize_page);

        Intent intent = getIntent();
        if (intent != null) {
            SelServer = intent.getParcelableExtra("server");
            setTitle();
            setButton();
        }
        // Assigned whatever the intent held, so back or cancel always finishes until
        // setGoBackAction replaces this listener.
        findViewById(R.id.backButton).setOnClickListener(finishOnClickListener);
        setViewPager();

        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setTitle(R.string.cancel);
        }
    }

    /**
     * Routes the hardware back key through the back button, so it finishes on the first page and
     * steps back on the second. Returning false lets the key event continue to be handled
     * elsewhere.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            findViewById(R.id.backButton).performClick();
        }
        return false;
    }

    /**
     * Rebuilt on each invalidateOptionsMenu after a page change. A "next" item is shown only in
     * the two-step flow while on the Wi-Fi page; otherwise "done" is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (setupTypeArray.size() == 2) {
            if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                inflater.inflate(R.menu.qgenie_setting_next, menu);
            } else {
                inflater.inflate(R.menu.qgenie_setting_done, menu);
            }
        } else {
            inflater.inflate(R.menu.qgenie_setting_done, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Both items click the done button, so they run whichever listener is bound to it now:
        // Next or Done.
        case R.id.action_next:
            findViewById(R.id.doneButton).performClick();
            break;
        case R.id.action_done:
            findViewById(R.id.doneButton).performClick();
            break;
        case android.R.id.home:
            findViewById(R.id.backButton).performClick();
            break;
        };
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads setupTypeArray from the intent and titles the header after the first step's type.
     */
    private void setTitle() {

        setupTypeArray = getIntent().getStringArrayListExtra("array");
        TextView header = (TextView) findViewById(R.id.header);
        if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
            header.setText(R.string.wireless_security);
        } else {
            header.setText(R.string.admin_password);
        }
    }

    private void setButton() {
        if (setupTypeArray.size() == 2) {
            setNextAction();
        } else {
            setDoneAction();
        }
    }

    /**
     * Binds the done button to advance a page. Only the Wi-Fi step is checked here; for any other
     * type, message stays "" and the step counts as valid. The guard stops the index from moving
     * past the last page.
     */
    private void setNextAction() {
        Button button = (Button) findViewById(R.id.doneButton);
        button.setText(R.string.next);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentIndex < setupTypeArray.size() - 1) {
                    // These tags are set in Adapter.instantiateItem, so only the current page's
                    // fields are returned.
                    EditText editText = (EditText) pager.findViewWithTag(currentIndex + "_" + "edit");
                    EditText reEditText = (EditText) pager.findViewWithTag(currentIndex + "_" + "reEdit");

                    String key = editText.getText().toString();
                    String reKey = reEditText.getText().toString();

                    String message = "";
                    if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                        message = checkWiFiKeyValid(key, reKey);
                    }

                    if (message.length() != 0) {
                        showErrorMessage(message);
                    } else {
                        validWiFiKey = key;
                        if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                            CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
                            if (checkBox.isChecked()) {
                                // One checkbox is shared by both pages, so it is unchecked to
                                // start the next step clear.
                                checkBox.setChecked(!checkBox.isChecked());
                            }
                        }
                        editText.getText().clear();
                        reEditText.getText().clear();
                        currentIndex += 1;
                        // Jumps to the next page without animation. This fires onPageSelected,
                        // which rebinds the buttons for that page.
                        pager.setCurrentItem(currentIndex, false);
                        invalidateOptionsMenu();
                    }
                }
            }
        });
        findViewById(R.id.backButton).setOnClickListener(finishOnClickListener);
        ((Button) findViewById(R.id.backButton)).setText(R.string.cancel);
    }

    /**
     * Used on the second page: Done becomes the final action, and back moves one page back. For
     * example, at index 1 the back button clears both fields and the checkbox and sets the index
     * to 0. onPageSelected(0) then restores Next and Cancel.
     */
    private void setGoBackAction() {
        setDoneAction();
        findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentIndex >= 0) {
                    EditText editText = (EditText) pager.findViewWithTag(currentIndex + "_" + "edit");
                    EditText reEditText = (EditText) pager.findViewWithTag(currentIndex + "_" + "reEdit");
                    CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);
                    editText.getText().clear();
                    reEditText.getText().clear();
                    checkBox.setChecked(false);
                    currentIndex -= 1;
                    pager.setCurrentItem(currentIndex, false);
                    invalidateOptionsMenu();
                }
            }
        });
        ((Button) findViewById(R.id.backButton)).setText("");
    }

    /**
     * Binds the done button to the listener that applies the settings.
     */
    private void setDoneAction() {
        Button button = (Button) findViewById(R.id.doneButton);
        button.setText(R.string.done);
        button.setOnClickListener(doneButtonOnClickListener);

    }

    /**
     * Validates the current step with its type's checker; a non-empty message means the step
     * failed. On success, both "don't show again" flags are set, a progress dialog is shown, and
     * the keys are applied.
     */
    View.OnClickListener doneButtonOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            EditText editText = (EditText) pager.findViewWithTag(currentIndex + "_" + "edit");
            EditText reEditText = (EditText) pager.findViewWithTag(currentIndex + "_" + "reEdit");

            String key = editText.getText().toString();
            String reKey = reEditText.getText().toString();

            String message = "";
            if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                message = checkWiFiKeyValid(key, reKey);
            } else {
                message = checkAdminKeyValid(key, reKey);
            }

            if (message.length() != 0) {
                showErrorMessage(message);
            } else {
                if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
                    validWiFiKey = key;
                } else {
                    validAdminKey = key;
                }

                SharedPreferences preference = getSharedPreferences("qgenie_initial_setting", MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Both flags are set to 1 whatever the checkbox shows, so neither step is shown
                // again after a successful setup.
                editor.putInt("qgenie_dont_show_again_wifi", 1);
                editor.putInt("qgenie_dont_show_again_admin", 1);
                editor.commit();

                // The progress dialog has no title, its text hidden, and cannot be cancelled; the
                // delayed runnable below dismisses it.
                final Dialog progress = new Dialog(InitializePageActivity.this);
                progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                progress.setContentView(R.layout.dialog_progress);
                TextView textView = (TextView) progress.findViewById(R.id.txtdialogdelete);
                textView.setVisibility(View.GONE);
                progress.setCancelable(false);
                progress.show();

                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        // Keys for steps absent from the array are blanked, so only the requested
                        // settings are sent. For example, an array of just "setupAdminPw" sends an
                        // empty Wi-Fi key.
                        if (!setupTypeArray.contains(SETTING_TYPE_WIFI)) {
                            validWiFiKey = "";
                        }
                        if (!setupTypeArray.contains(SETTING_TYPE_ADMIN_PW)) {
                            validAdminKey = "";
                        }
                        Device.setWiFiSecAndAdminPw(validWiFiKey, validAdminKey);
                    }
                }).start();

                // Give the device time to apply the new settings before asking to reconnect
                new Handler().postDelayed(new Runnable() {
                    // Runs on the main thread 15000 ms after the click, whether or not the worker
                    // thread has finished. When an admin key was set, the saved server entry gets
                    // the new password, so the next login uses it.
                    public void run() {
                        if (validAdminKey.length() != 0) {
                            SelServer.setPassword(validAdminKey);
                            ServerController serverController = ServerRuntimeDataManager.getServerController();
                            serverController.updateServer(SelServer.getID(), SelServer);
                        }

                        progress.dismiss();
                        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(InitializePageActivity.this);
                        alert.setCancelable(false);
                        alert.setMessage(R.string.please_reconnect_qgenie);
                        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                // NEW_TASK plus CLEAR_TOP brings QFileLogin forward and removes
                                // any activities above an existing instance of it.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.setClass(InitializePageActivity.this, QFileLogin.class);
                                startActivity(intent);
                            }
                        });
                        alert.show();

                    }

                }, 1000 * 15);

            }
        }
    };

    /**
     * Checks in order: a mismatch wins first, then empty input, then the WPA-PSK rules in
     * Utilities. For example, "abc"/"abd" gives the retype error; ""/"" passes the match check and
     * gets input_password. An empty result means valid.
     */
    private String checkWiFiKeyValid(String key, String reKey) {
        if (!key.equals(reKey)) {
            return getString(R.string.retype_password_not_same);
        }

        if (key.length() != 0 && reKey.length() != 0) {
            return Utilities.valid_wl_sec_wpa_psk_key(key, getApplicationContext());
        } else {
            return getString(R.string.input_password);
        }
    }
    
    /**
     * The whole check is delegated to Utilities. The caller treats an empty string as valid and
     * any other string as the error text.
     */
    private String checkAdminKeyValid(String key, String reKey) {

         return Utilities.isAdminPasswordVaild(key, reKey, getApplicationContext());
    }

    /**
     * Besides showing the message, clears the stored valid key for the current step type, so a
     * failed attempt leaves nothing to apply.
     */
    private void showErrorMessage(String message) {
        CustomAlertDialogBuilder alert = new CustomAlertDialogBuilder(InitializePageActivity.this);
        alert.setMessage(message);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();

        if (setupTypeArray.get(currentIndex).equalsIgnoreCase(SETTING_TYPE_WIFI)) {
            validWiFiKey = "";
        } else {
            validAdminKey = "";
        }
    }

    private void setViewPager() {
        // The layout's pager must be the touch-blocking Pager subclass below, or this cast fails.
        pager = (Pager) findViewById(R.id.viewPager);

        Adapter adapter = new Adapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);
        pager.setOnPageChangeListener(onPageChanged);
    }

    ViewPager.OnPageChangeListener onPageChanged = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Chooses by position, not by step type: page 0 always gets the Wi-Fi header and Next, and
        // page 1 the admin header and go-back. This runs only on a page change, which happens only
        // in the two-step flow.
        @Override
        public void onPageSelected(int position) {
            TextView header = (TextView) findViewById(R.id.header);
            switch (position) {
            case 0:
                header.setText(R.string.wireless_security);
                setNextAction();
                break;
            case 1:
                header.setText(R.string.admin_password);
                setGoBackAction();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Builds one page per entry in setupTypeArray.
     */
    public class Adapter extends PagerAdapter {

        public Adapter() {
        }

        @Override
        public int getCount() {
            return setupTypeArray.size();
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            // instantiateItem returns the inflated layout itself, so the page view and its key
            // object are the same instance. The cast expects that layout's root to be a
            // LinearLayout.
            return v == ((LinearLayout) o);
        }

        @Override
        public Object instantiateItem(ViewGroup pager, int position) {

            LayoutInflater inflater = (LayoutInflater) InitializePageActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.adapter_initialize_page, pager,
                    false);
            
            ImageView imageView = (ImageView) viewLayout.findViewById(R.id.iconImgView);
            TextView textView = (TextView) viewLayout.findViewById(R.id.desTextView);

            EditText editText = (EditText) viewLayout.findViewById(R.id.etPassword);
            // The tag holds the page position, which lets the activity find each page's fields
            // through pager.findViewWithTag.
            editText.setTag(position + "_" + "edit");
            EditText reEditText = (EditText) viewLayout.findViewById(R.id.etRetypePassword);
            reEditText.setTag(position + "_" + "reEdit");
            // With two steps the position picks the content: 0 is Wi-Fi and 1 is admin. With one
            // step, the type at currentIndex picks it.
            if (setupTypeArray.size() == 2) {
                switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.icon_wifi_pw_init);
                    textView.setText(R.string.please_setup_wifi_sec);
                    editText.setHint(R.string.wpa_hint);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.icon_admin_pw_init);
                    textView.setText(R.string.please_change_admin_pw);
                    editText.setHint(R.string.password);
                    break;
                }
            } else {
                if (setupTypeArray.get(currentIndex).equals(SETTING_TYPE_WIFI)) {
                    imageView.setImageResource(R.drawable.icon_wifi_pw_init);
                    textView.setText(R.string.please_setup_wifi_sec);
                    editText.setHint(R.string.wpa_hint);
                } else {
                    imageView.setImageResource(R.drawable.icon_admin_pw_init);
                    textView.setText(R.string.please_change_admin_pw);
                    editText.setHint(R.string.password);
                }
            }

            ((ViewPager) pager).addView(viewLayout);
            // The view is added by hand because it was inflated with attachToRoot false. It is
            // also returned as the key object that isViewFromObject compares.
            return viewLayout;
        }
    }

    // ViewPager that ignores touch input; pages change only through the buttons
    public static class Pager extends ViewPager {

        public Pager(Context context) {
            super(context);
        }

        public Pager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            // Never intercepts touches, so swipes don't reach the pager.
            return false;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // Consumes no touches, so only setCurrentItem calls from the buttons change the page.
            return false;
        }
    }
}
