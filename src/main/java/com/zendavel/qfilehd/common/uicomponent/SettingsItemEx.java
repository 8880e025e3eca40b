/*
 * A configurable settings row whose type picks one of three value widgets, plain text, editable
 * text or a check box, and whether a right-side description is shown. Children are looked up by id
 * on every call rather than cached. setValue, getValue and the hint setters go to the edit field
 * when the type is TYPE_EDIT_ITEM and to the text view otherwise, so setType should come before
 * them. Edit rows can hide the soft keyboard when focus is lost and can toggle password masking,
 * with the right description serving as the show/hide label. A static helper shows a single-choice
 * dialog.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.IBinder;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;

public class SettingsItemEx extends LinearLayout {

	public static final int TYPE_TEXT_ITEM = 0;
	public static final int TYPE_EDIT_ITEM = 1;
	public static final int TYPE_CHECK_ITEM = 2;
	public static final int TYPE_COUNT = 3;

	private int mType = TYPE_TEXT_ITEM;
	/**
	 * true means the edit field is masked. enableEditPasswordInputType sets it false and then
	 * toggles it, so it ends up true.
	 */
	private boolean mPasswordHidden = true;
	private Activity mActivity = null;

	public SettingsItemEx(Context context) {
		super(context);
	}

	public SettingsItemEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsItemEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void setTextValue(int resId, int value)
	{
		((TextView)findViewById(resId)).setText(value);
	}

	private void setTextValue(int resId, String value)
	{
		((TextView)findViewById(resId)).setText(value);
	}

	private void setTextHintValue(int resId, int value)
	{
		((TextView) findViewById(resId)).setHint(value);
	}

	private void setTextHintValue(int resId, String value)
	{
		((TextView)findViewById(resId)).setHint(value);
	}

	public void setActivity(Activity activity)
	{
		mActivity = activity;
	}

	public void setType(int type){
		setType(type, false, null);
	}

	public void setType(int type, boolean isEnableRightDesc) {
		setType(type, isEnableRightDesc, null);
	}

	/**
	 * A negative type returns without changing anything. Otherwise each value widget is VISIBLE
	 * only when it matches the type and GONE otherwise; for example, TYPE_CHECK_ITEM shows only
	 * the check box.
	 */
	public void setType(int type, boolean isEnableRightDesc, Activity activity) {
		if ( type < 0 || type > TYPE_COUNT ) {
			return;
		}
		mType = type;
		findViewById(R.id.IDTV_ITEM_VALUE).setVisibility(type == TYPE_TEXT_ITEM? View.VISIBLE: View.GONE);
		findViewById(R.id.IDET_ITEM_VALUE).setVisibility(type == TYPE_EDIT_ITEM? View.VISIBLE: View.GONE);
		findViewById(R.id.IDCB_ITEM).setVisibility(type == TYPE_CHECK_ITEM? View.VISIBLE: View.GONE);
		findViewById(R.id.IDTV_RIGHT_DESC).setVisibility(isEnableRightDesc? View.VISIBLE: View.GONE);

		if ( type == TYPE_EDIT_ITEM ) {
			// An activity passed here takes priority over one given to setActivity. With neither,
			// no focus listener is attached and the keyboard stays up after focus leaves.
			mActivity = (activity == null? mActivity: activity);
			if ( mActivity != null ) {
				// setOnFocusChangeListener replaces any earlier listener, so repeated setType
				// calls do not stack them.
				findViewById(R.id.IDET_ITEM_VALUE).setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						if ( !hasFocus ) {
							hideSoftKeyboard(mActivity);
						}
					}
				});
			}
		}

	}

	public void setTitle(int title){
		setTextValue(R.id.IDTV_ITEM_NAME, title);
	}

	public void setTitle(String title){
		setTextValue(R.id.IDTV_ITEM_NAME, title);
	}

	public void setValue(int value){
		// Every type except TYPE_EDIT_ITEM writes to the text view, including TYPE_CHECK_ITEM.
		setTextValue(mType != TYPE_EDIT_ITEM?R.id.IDTV_ITEM_VALUE:R.id.IDET_ITEM_VALUE, value);
	}

	public void setValue(String value){
		setTextValue(mType != TYPE_EDIT_ITEM?R.id.IDTV_ITEM_VALUE:R.id.IDET_ITEM_VALUE, value);
	}

	public String getValue(){
		return ((TextView)findViewById(mType != TYPE_EDIT_ITEM?R.id.IDTV_ITEM_VALUE:R.id.IDET_ITEM_VALUE)).getText().toString();
	}

	public void setHintValue(int value)
	{
		setTextHintValue(mType != TYPE_EDIT_ITEM?R.id.IDTV_ITEM_VALUE:R.id.IDET_ITEM_VALUE, value);
	}

	public void setHintValue(String value)
	{
		setTextHintValue(mType != TYPE_EDIT_ITEM?R.id.IDTV_ITEM_VALUE:R.id.IDET_ITEM_VALUE, value);
	}

	public void setEditInputType(int type){
		((EditText)findViewById(R.id.IDET_ITEM_VALUE)).setInputType(type);
	}

	/**
	 * Trace: the input type becomes visible-password, the flag is set false, and the toggle flips
	 * it to true. That applies the password mask and sets the label to password_show.
	 */
	public void enableEditPasswordInputType(){
		setEditInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		mPasswordHidden = false;
		toggleEditPasswordShowHide(); //Toggles into the hidden state.
	}

	public void toggleEditPasswordShowHide(){

		// Trace from hidden: the flag becomes false, HideReturnsTransformationMethod shows the
		// text, and the label becomes password_hide. The label always names the action that the
		// next toggle will perform.
		mPasswordHidden = !mPasswordHidden;
		((EditText)findViewById(R.id.IDET_ITEM_VALUE)).setTransformationMethod(
				mPasswordHidden ? PasswordTransformationMethod.getInstance()
				: HideReturnsTransformationMethod.getInstance());

		setRightDesc(mPasswordHidden? R.string.password_show: R.string.password_hide);
	}

	public void setRightDesc(int value){
		setTextValue(R.id.IDTV_RIGHT_DESC, value);
	}

	public void setRightDesc(String value){
		setTextValue(R.id.IDTV_RIGHT_DESC, value);
	}

	public TextView getRightDescView(){
		return ((TextView)findViewById(R.id.IDTV_RIGHT_DESC));
	}

	public void setChecked(boolean aCheck) {
		((CheckBox)findViewById(R.id.IDCB_ITEM)).setChecked(aCheck);
	}

	public boolean isChecked(){
		return ((CheckBox)findViewById(R.id.IDCB_ITEM)).isChecked();
	}

	/**
	 * Uses the window token of whichever view currently has focus, and returns quietly if the
	 * activity, the input manager, the focused view or the token is null.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		if ( activity != null ) {
			InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if ( inputManager != null ) {
				View focusedView = activity.getCurrentFocus();
				if ( focusedView != null ) {
					IBinder binder = focusedView.getWindowToken();
					if ( binder != null ) {
						inputManager.hideSoftInputFromWindow(binder, 0);
					}
				}
			}
		}
	}

	public static void showSingleChoiceDialog(Context context, int title, String[] items, int checkedItem,
											  DialogInterface.OnClickListener clickListener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		// A negative title resource id, such as -1, leaves the dialog without a title.
		if ( title >= 0 ) {
			builder.setTitle(title);
		}

		builder.setSingleChoiceItems(items, checkedItem, clickListener);

		// With a null listener the cancel button only dismisses the dialog. A choice is reported
		// through clickListener, which must close the dialog itself if needed.
		builder.setNegativeButton(android.R.string.cancel, null);

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

}
