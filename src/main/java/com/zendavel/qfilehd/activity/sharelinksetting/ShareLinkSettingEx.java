/*
 * Lets the user choose how share links for one or more files are made (which host or IP they point
 * at, whether HTTPS is used, when they expire, and an optional password), creates them on the
 * server, and hands the resulting text to an email, SMS, generic share or copy-link screen.
 * Callers fill the static file list through createIntent or the static setters before starting the
 * activity, and onCreate reads that list to show the file name, date and icon. On start, a worker
 * thread fetches the server's domains, local IPs and forced-SSL flag, then posts to main-thread
 * Handlers that refresh the setting rows. Each setting row opens a dialog that writes the chosen
 * value into activity fields. An action-bar item copies all those fields into an
 * AsyncProcessShareLinkTask, which creates one link per chosen host off the main thread and builds
 * the share message in onPostExecute.
 */
package com.zendavel.qfilehd.activity.sharelinksetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zendavel.common.errorhandling.ErrorHandlingContext;
import com.zendavel.debugtools.DebugLog;
import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.activity.selectcopylink.SelectCopyLinkActivity;
import com.zendavel.qfilehd.common.CommonActionBarActivity;
import com.zendavel.qfilehd.common.CommonResource;
import com.zendavel.qfilehd.common.component.FileItem;
import com.zendavel.qfilehd.common.component.Server;
import com.zendavel.qfilehd.common.component.Session;
import com.zendavel.qfilehd.common.component.SessionManager;
import com.zendavel.qfilehd.common.uicomponent.SettingsItemEx;
import com.zendavel.qfilehd.common.util.MultiIconUtil;
import com.zendavel.qfilehd.controller.LinkController;
import com.zendavel.qfilehd.controller.ListController;
import com.zendavel.qfilehd.controller.SystemController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Implements OnClickListener itself so the domain, SSL and expiration rows and the password row's
 * right-hand view all route through one onClick; the four share actions come from the action-bar
 * menu instead.
 */
public class ShareLinkSettingEx extends CommonActionBarActivity implements android.view.View.OnClickListener
{
	private String mFilePath	= "";
	/**
	 * Static, so it is shared by every instance and outlives any one of them; it must be filled
	 * before the activity starts, because initValues and every share task read it.
	 */
	private static ArrayList<FileItem> mShareFileList = new ArrayList<FileItem>();
	/**
	 * Optional preview set from outside before start; when it is null, initValues shows an icon
	 * chosen from the file item instead.
	 */
	private static Bitmap mCurrentFileBitmap;

	//For Host Mode
	private static final int MODE_HOST_ALL_AVAILABLE	= 0;
	/**
	 * All-available creates a link for every domain and every local IP; single-selected creates
	 * one link for mHostname only.
	 */
	private static final int MODE_HOST_SINGLE_SELECTED	= 1;

	//For Expiration Mode
	private static final int MODE_EXPIRATION_EXPIRE_IN		= 0;
	private static final int MODE_EXPIRATION_VALID_UNTIL	= 1;
	/**
	 * These values pick which LinkController call createShareLink makes and which expiry line the
	 * share message gets; always-valid adds no line.
	 */
	private static final int MODE_EXPIRATION_ALWAYS_VALID	= 2;

	//For Activity Request
	private static final int REQUEST_COPY_LINK = 123;

	//Copy to clipboard
    private static ClipboardManager mClipBoard;

	SettingsItemEx							mHostSettings;
	SettingsItemEx							mSslSettings;
	SettingsItemEx							mExpirationSettings;
	SettingsItemEx							mPasswordSettings;
	Button									mBackButton;
	/**
	 * Filled by the worker thread; links made for mDomains entries count as WAN links, and links
	 * for mLocalIpList entries count as LAN links in the message.
	 */
	ArrayList<String>						mDomains		= new ArrayList<String>();
	ArrayList<String>						mLocalIpList	= new ArrayList<String>();
	/**
	 * The pair is kept in step by the host dialog: mode all-available always comes with an empty
	 * mHostname.
	 */
	private int								mHostMode		= MODE_HOST_ALL_AVAILABLE;
	private String							mHostname		= "";
	/**
	 * mForceSsl comes from the server; mDoCreateSslLink is what the share task actually sends, and
	 * it is forced true when mForceSsl is set.
	 */
	private boolean							mForceSsl		= false;
	private boolean							mDoCreateSslLink= false;
	/**
	 * Captured when the activity instance is built; the date and time pickers treat it as the
	 * earliest allowed valid-until moment and as their start value.
	 */
	private Calendar						mCalendar 		= new GregorianCalendar();
	private int								mExpiration		= MODE_EXPIRATION_ALWAYS_VALID;
	/**
	 * Hold the spinner texts ("0".."7" days, "0".."23" hours). They are set only when expire-in is
	 * confirmed, so the parseInt calls that restore the spinners only run once they hold digits.
	 */
	private String 							mExpireDay		= "";
	private String 							mExpireHour		= "";
	/**
	 * Valid-until moment formatted as yyyy/MM/dd HH:mm; it is sent to the server and shown in the
	 * message.
	 */
	private String 							mDateFormat		= "";
	String									mPassword		= "";

	private ProgressDialog					mProgressDialog			= null;
	/**
	 * Message codes for progressDialogHandler, sent from both the main and the worker thread.
	 */
	private static final int				PROGRESS_DIALOG_SHOW	= 1;
	private static final int				PROGRESS_DIALOG_DISMISS	= 2;

	/**
	 * Puts only the path and server into the extras; the file item goes into the static list,
	 * replacing whatever it held, so the intent alone does not carry the file.
	 */
	public static Intent createIntent( Context context, Server server, String filePath, FileItem fileItem)
	{
		Intent	intent = new Intent();
		intent.putExtra("filepath", filePath);
		intent.putExtra("server", server);
		intent.setClass(context, ShareLinkSettingEx.class);

		setFileItem(fileItem);

		return intent;
	}

	/**
	 * Multi-file variant: replaces the static list's contents with the given items; the path and
	 * server travel as extras as before.
	 */
	public static Intent createIntent( Context context, Server server, String filePath, ArrayList<FileItem> fileItemList)
	{
		Intent	intent = new Intent();
		intent.putExtra("filepath", filePath);
		intent.putExtra("server", server);
		intent.setClass(context, ShareLinkSettingEx.class);

		setFileList(fileItemList);

		return intent;
	}

	public static void clearShareFileList()
	{
		mShareFileList.clear();
	}

	public static void setFileItem(FileItem item)
	{
		mShareFileList.clear();
		mShareFileList.add(item);
	}

	/**
	 * Appends without clearing, so several calls after setFileItem or clearShareFileList build up
	 * a multi-file list.
	 */
	public static void addFileItem(FileItem item)
	{
		mShareFileList.add(item);
	}

	public static void setFileList( ArrayList<FileItem> itemList)
	{
		mShareFileList.clear();
		mShareFileList.addAll(itemList);
	}

	public static void setFileImageBitmap(Bitmap bitmap)
	{
		mCurrentFileBitmap=bitmap;
	}

	public static Bitmap getFileImageBitmap()
	{
		return mCurrentFileBitmap;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.hd_activity_share_link_setting_ex);

    	// The path passed by createIntent; it is shown under the file info and sent with every
    	// link request.
    	mFilePath = getIntent().getExtras().getString("filepath");
	    // Order matters: views are looked up before titles, values and listeners use them, and the
	    // worker starts last because its Handlers write into those rows.
	    findViewByIds();
	    initTitles();
	    initValues();
	    initOnClickHandlers();
		startGetDomainInfoThread();

		if( mActionBar != null )
		{
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setHomeButtonEnabled(true);
			mActionBar.setTitle(R.string.share_link);
		}
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_share_link_settingex_actions, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SettingsItemEx.hideSoftKeyboard(this);
    	return super.onPrepareOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Reads the typed password before dispatching, so the task built by any action gets the
		// current text of the password row.
		mPassword = mPasswordSettings.getValue();

		switch (item.getItemId())
		{
			case R.id.action_share_now:
				// The action listeners ignore their View argument, so null is passed.
				onClickShareNowButtonEvent.onClick(null);
				break;
			case R.id.action_by_email:
				onClickByEmailButtonEvent.onClick(null);
				break;
			case R.id.action_by_sms:
				onClickBySMSButtonEvent.onClick(null);
				break;
			case R.id.action_create_only:
				onClickCreateOnlyButtonEvent.onClick(null);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		SettingsItemEx.hideSoftKeyboard(this);
		switch (v.getId())
		{
			case R.id.include_domain_setting:
				// The dialogs are built in Handlers created on the main thread, so a click only
				// posts a message and the dialog opens in the next message loop pass.
				onClickHostSettingsHandler.sendEmptyMessage(0);
				break;
			case R.id.include_ssl_setting:
				onClickSslSettingsHandler.sendEmptyMessage(0);
				break;
			case R.id.include_expiration_setting:
				onClickExpirationSettingsHandler.sendEmptyMessage(0);
				break;
			default:
				// Any other view is compared to the password row's right-hand view, which
				// initOnClickHandlers wired to this listener; clicking it toggles whether the
				// password is shown.
				if(mPasswordSettings!=null && v == mPasswordSettings.getRightDescView() )
					mPasswordSettings.toggleEditPasswordShowHide();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK from the copy-link screen closes this screen; a cancelled or other result
		// keeps the settings open for another try.
		if( requestCode == REQUEST_COPY_LINK && resultCode == Activity.RESULT_OK )
		{
			finish();
		}
	}

	private void findViewByIds()
	{
		mBackButton = (Button)findViewById(R.id.backButton);
		mHostSettings = (SettingsItemEx)findViewById(R.id.include_domain_setting);
		mSslSettings = (SettingsItemEx)findViewById(R.id.include_ssl_setting);
		mExpirationSettings = (SettingsItemEx)findViewById(R.id.include_expiration_setting);
		mPasswordSettings = (SettingsItemEx)findViewById(R.id.include_password_setting);
	}

	private void initTitles()
	{
		if( mHostSettings != null )
			mHostSettings.setTitle( getResources().getString(R.string.domain_ip) );
		if( mSslSettings != null )
			mSslSettings.setTitle(getResources().getString(R.string.use_https) );
		if( mExpirationSettings != null )
			mExpirationSettings.setTitle( getResources().getString(R.string.share_time) );
		if( mPasswordSettings != null )
			mPasswordSettings.setTitle( getResources().getString(R.string.password_protection) );
	}

	private void initValues()
	{
		if( mHostSettings != null )
			mHostSettings.setValue( getResources().getString(R.string.domain_ip) );
		if( mSslSettings != null )
			mSslSettings.setValue( getResources().getString(R.string.no) );
		if( mExpirationSettings != null )
			mExpirationSettings.setValue( getResources().getString(R.string.forever) );
		if(mPasswordSettings != null)
		{
			mPasswordSettings.setType(1, true, this);
			mPasswordSettings.setHintValue(R.string.input_password);
			mPasswordSettings.enableEditPasswordInputType();
		}
        //Set Share File Name
        if(mShareFileList.size() >  0)
        {
        	// With several files the names are joined, each prefixed by " \n"; files a and b give
        	// " \na \nb". The date and image are hidden because they describe one file only.
        	if(mShareFileList.size() != 1)
        	{
        		StringBuilder strBuilder = new StringBuilder();
        		for (FileItem fileItem : mShareFileList)
				{
        			strBuilder.append(" \n" + fileItem.getName());
				}

        		TextView fileName  = (TextView)findViewById(R.id.file_name_text);
        		fileName.setText(strBuilder.toString());

        		TextView modifyDateText = (TextView)findViewById(R.id.modify_date_text);
	        	modifyDateText.setVisibility(View.GONE);

        		ImageView fileImage = (ImageView)findViewById(R.id.detail_image);
	        	fileImage.setVisibility(View.GONE);
        	}
        	else
        	{
        		FileItem fileItem = mShareFileList.get(0);

                if(fileItem != null)
                {
                	TextView fileName  = (TextView)findViewById(R.id.file_name_text);
                	fileName.setText(fileItem.getName());

                	TextView modifyDateText = (TextView)findViewById(R.id.modify_date_text);
                	modifyDateText.setText(fileItem.getTime());

                	// Uses the preview set through setFileImageBitmap when there is one, or else a
                	// large icon chosen by MultiIconUtil for the item.
                	if( mCurrentFileBitmap == null )
                	{
                		ImageView fileImage = (ImageView)findViewById(R.id.detail_image);
                		fileImage.setBackgroundResource(MultiIconUtil.iconLargefilter(fileItem));
                	}
                	else
                	{
                		ImageView fileImage = (ImageView)findViewById(R.id.detail_image);
                		fileImage.setImageBitmap(mCurrentFileBitmap);
                	}
                }
        	}

        	// The path is shown only when at least one file is in the list.
        	TextView pathTextView  = (TextView)findViewById(R.id.textView_Path);
			pathTextView.setText(mFilePath);
        }
	}

	private void initOnClickHandlers()
	{
    	mBackButton.setOnClickListener(onClickBackButtonEvent);

    	if( mHostSettings != null )
    		mHostSettings.setOnClickListener(this);
    	if( mSslSettings != null )
    		mSslSettings.setOnClickListener(this);
    	if( mExpirationSettings != null )
    		mExpirationSettings.setOnClickListener(this);
    	if( mPasswordSettings != null )
    		mPasswordSettings.getRightDescView().setOnClickListener(this);
	}

	private void startGetDomainInfoThread()
	{
		// The loading dialog is shown before the thread starts and closed by the thread's last
		// message, so it covers the whole fetch.
		progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_SHOW);
		Thread thread = new Thread
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					// Runs on the worker thread. Without a session holding a non-empty sid, the
					// fetch is skipped and only the current server host is added below.
					Session user = SessionManager.acquireSingletonObject().acquireSession( SelServer, new ErrorHandlingContext() );
					if(user != null && user.getSid().length() > 0)
					{
						String[] domainNames = ListController.getDomainList(user);
						if(domainNames != null && domainNames.length > 0)
						{
							// The first entry of the domain list is a comma-separated list of
							// local IPs; for example, "A,B" gives local IPs A and B.
							String[] localIpList = domainNames[0].split(",");
							if(localIpList != null)
							{
								for(int index = 0; index < localIpList.length; index++)
								{
									mLocalIpList.add(localIpList[index]);
				    			}
							}
							// Entries after the first are domains, and empty ones are dropped; for
							// example, ["A,B", "C", ""] gives domains [C].
							for(int index = 1; index < domainNames.length; index++)
							{
								String domain = domainNames[index];
								if(domain!=null && domain.length()>0)
									mDomains.add(domain);
							}
						}

						// A non-empty list from getLocalIpList replaces the one split from the
						// domain list entirely, rather than being merged with it.
						ArrayList<String> currentLocalIpList = ListController.getLocalIpList(user);
						if(currentLocalIpList != null && currentLocalIpList.size() > 0)
						{
								mLocalIpList = currentLocalIpList;
						}

						mForceSsl = SystemController.getIsForceSsl(user);
					}

					// Guarantees at least one host: the current server host is added as a domain
					// when both lists are empty, or when it appears in neither list.
					String currentServerIp = CommonResource.getFullHostName(SelServer);
			    	if(mDomains.size()==0 && mLocalIpList.size()==0)
			    		mDomains.add(currentServerIp);

			    	if(!mDomains.contains(currentServerIp) && !mLocalIpList.contains(currentServerIp))
			    		mDomains.add(currentServerIp);

					// Views may only be touched on the main thread, so the worker posts to
					// Handlers that were created there instead of updating the rows itself.
					updateDomainIpHostHandler.sendEmptyMessage(0);
					updateSslCheckBoxHandler.sendEmptyMessage(0);

			    	progressDialogHandler.sendEmptyMessage(PROGRESS_DIALOG_DISMISS);
				}
			}
		);
		thread.start();
	}

    private Handler progressDialogHandler = new Handler()
    {
    	@Override
    	public void handleMessage(Message message)
    	{
        	// Messages are handled only when running on the main looper, where the dialog can be
        	// created and shown.
        	if (Looper.myLooper() == Looper.getMainLooper())
    		{
	    		switch(message.what)
	    		{
	    			case PROGRESS_DIALOG_SHOW:
						// Showing again first closes any dialog still on screen, so at most one
						// loading dialog is referenced at a time.
						if( mProgressDialog != null && mProgressDialog.isShowing() )
						{
							mProgressDialog.dismiss();
							mProgressDialog = null;
						}

						CharSequence loading = getString(R.string.loading);
						mProgressDialog = new ProgressDialog(ShareLinkSettingEx.this);
						if (mProgressDialog != null)
						{
							mProgressDialog.setMessage(loading);
							mProgressDialog.setCanceledOnTouchOutside(false);
							mProgressDialog.show();
						}
	    				break;
	    			case PROGRESS_DIALOG_DISMISS:
	    				if( mProgressDialog != null && mProgressDialog.isShowing() )
							mProgressDialog.dismiss();
						mProgressDialog = null;
	    				break;
	    		}
    		}
    	}
    };

	private Handler updateDomainIpHostHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			if( mHostSettings != null )
	    	{
				// Uses the same label as entry 0 of the host dialog, so reopening that dialog
				// preselects the all-available choice.
				String value = getResources().getString(R.string.str_all_available_link);
	    		mHostSettings.setValue(value);
	    	}
		}
   	};

	private Handler updateSslCheckBoxHandler = new Handler()
	{
		@Override
		public void handleMessage(Message message)
		{
			// When the server forces SSL, the row's listener is removed so the user cannot switch
			// HTTPS off; otherwise the row resets to no.
			if (mForceSsl)
	        {
				mDoCreateSslLink = true;
				mSslSettings.setOnClickListener(null);
				mSslSettings.setValue(getResources().getString(R.string.yes));
			}
			else
			{
				mDoCreateSslLink = false;
				mSslSettings.setValue(getResources().getString(R.string.no));
			}
		}
   	};

   	private View.OnClickListener onClickBackButtonEvent = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			finish();
		}
    };

	private Handler onClickHostSettingsHandler = new Handler()
    {
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);

			// Entries are, in order: the all-available label, then the domains, then the local
			// IPs. With domains [C] and local IPs [A, B], the list is [all, C, A, B], and picking
			// index 2 gives single-selected mode with hostname A.
			final ArrayList<String> list = new ArrayList<String>();
			list.add( getResources().getString(R.string.str_all_available_link) );

    		if( mDomains != null && mDomains.size() > 0 )
			{
    			for(String domain : mDomains)
    			{
    				list.add(domain);
				}
			}
    		if( mLocalIpList != null && mLocalIpList.size() > 0 )
    		{
    			for(String localIp : mLocalIpList)
    			{
    				list.add(localIp);
    			}
    		}

    		final String[] domains = list.toArray( new String[list.size()] );
    		// Stays -1 when the row's current text matches no entry, and that value is passed on
    		// to the dialog.
    		int checkedItem 		= -1;
    		String currentValue 	= mHostSettings.getValue();
    		for(int index = 0; index < domains.length; index++ )
    		{
    			if( currentValue.equals(domains[index]) )
    			{
    				checkedItem = index;
    				break;
    			}
    		}

    		SettingsItemEx.showSingleChoiceDialog( ShareLinkSettingEx.this, R.string.domain_ip, domains, checkedItem, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mHostSettings.setValue(domains[which]);
					// Index 0 is always the all-available label, so any other index selects
					// exactly one host.
					mHostMode 	= (which==0) ? MODE_HOST_ALL_AVAILABLE : MODE_HOST_SINGLE_SELECTED;
					mHostname 	= (which==0) ? "" : domains[which];
				}
			} );
		}
   	};

	private Handler onClickSslSettingsHandler = new Handler()
    {
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);
			final String[] items =
			{
				ShareLinkSettingEx.this.getString(R.string.str_yes),
				ShareLinkSettingEx.this.getString(R.string.str_no)
			};

    		// The row text is compared with the yes and no labels to find the preselected index,
    		// or -1 when it matches neither.
    		int checkedItem = -1;
    		String currentValue = mSslSettings.getValue();
    		for(int index = 0; index < items.length; index++ )
    		{
    			if( currentValue.equals(items[index]) )
    			{
    				checkedItem = index;
    				break;
    			}
    		}

    		SettingsItemEx.showSingleChoiceDialog( ShareLinkSettingEx.this, R.string.use_https, items, checkedItem, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					mSslSettings.setValue( items[which] );
					// Index 0 is yes, so only that choice turns HTTPS links on.
					mDoCreateSslLink = (which==0) ? true : false;
				}
			} );
		}
   	};

	private Handler onClickExpirationSettingsHandler = new Handler()
    {
		@Override
		public void handleMessage(Message message)
		{
			super.handleMessage(message);

			LayoutInflater inflater 			= (LayoutInflater)ShareLinkSettingEx.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View contentview 				= inflater.inflate(R.layout.hd_component_expiration_settings, null);
			RadioGroup expireRadioGroup 		= (RadioGroup)contentview.findViewById(R.id.ExpireRadioGroup);
			final RadioButton expireInRadioButton				= (RadioButton)contentview.findViewById(R.id.ExpireInRadioButton);
			final Spinner expireInDaySpinner 				= (Spinner)contentview.findViewById(R.id.ExpireInDaySpinner);
			final Spinner expireInHourSpinner 			= (Spinner)contentview.findViewById(R.id.ExpireInHourSpinner);
			final RadioButton expireUntilRadioButton			= (RadioButton)contentview.findViewById(R.id.ExpireUntilRadioButton);
			final DatePicker expireDatePicker 			= (DatePicker)contentview.findViewById(R.id.ExpireDatePicker);
			final TimePicker expireTimePicker 			= (TimePicker)contentview.findViewById(R.id.ExpireTimePicker);
			final RadioButton expireAlwaysValidRadioButton = (RadioButton)contentview.findViewById(R.id.ExpireAlwaysValidRadioButton);

			ArrayAdapter<Integer> expireInDayAdapter		= new ArrayAdapter<Integer>( ShareLinkSettingEx.this, android.R.layout.simple_spinner_item );
			expireInDayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Day choices run 0 to 7 and hour choices 0 to 23, so an expire-in period can be at
			// most 7 days and 23 hours.
			for(int index=0; index < 8; index++)
			{
				expireInDayAdapter.add(index);
			}
			expireInDaySpinner.setAdapter(expireInDayAdapter);

			ArrayAdapter<Integer> expireInHourAdapter	= new ArrayAdapter<Integer>( ShareLinkSettingEx.this, android.R.layout.simple_spinner_item );
			expireInHourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			for(int index=0; index < 24; index++)
			{
				expireInHourAdapter.add(index);
			}
			expireInHourSpinner.setAdapter(expireInHourAdapter);

			// Starts at mCalendar's date. Whenever the picked date plus the time picker's current
			// time falls before mCalendar, both pickers are pushed back to mCalendar, and the same
			// listener is passed again so later changes are still checked.
			if(expireDatePicker != null)
				expireDatePicker.init( mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener()
				{
					@Override
					public void onDateChanged(DatePicker datePicker, int ayear, int amonth, int adayOfMonth)
					{
						//check hour and minutes is valid
						Calendar newDate = Calendar.getInstance();
						if(expireTimePicker != null)
						{
							newDate.set(ayear, amonth, adayOfMonth, expireTimePicker.getCurrentHour(), expireTimePicker.getCurrentMinute());
							if(mCalendar.after(newDate))
							{
								datePicker.init( mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DATE), this);
								expireTimePicker.setCurrentHour( mCalendar.get( Calendar.HOUR_OF_DAY ) );
								expireTimePicker.setCurrentMinute( mCalendar.get( Calendar.MINUTE ) );
							}
						}
					}
				});
			if(expireTimePicker != null)
			{
		        expireTimePicker.setIs24HourView(true);
				expireTimePicker.setCurrentHour( mCalendar.get( Calendar.HOUR_OF_DAY ) );
				expireTimePicker.setCurrentMinute( mCalendar.get( Calendar.MINUTE ) );
				// The time picker starts at mCalendar's hour and minute in 24-hour view, and its
				// checker applies the same earliest-moment rule from the time side.
				expireTimePicker.setOnTimeChangedListener( new ExpireTimeCheckerOnTimeChangedListener(expireDatePicker, mCalendar) );
			}

			// Only the option group that matches the checked radio button is visible; always-valid
			// hides both groups.
			expireRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged( RadioGroup group, int checkedId )
				{
					View view = contentview.findViewById(R.id.ExpirationInSettingLinearLayout);
					if(view != null)
						view.setVisibility( (checkedId == R.id.ExpireInRadioButton)? View.VISIBLE : View.GONE );
					view = contentview.findViewById(R.id.ExpireUntilSettingLinearLayout);
					if(view != null)
						view.setVisibility( (checkedId == R.id.ExpireUntilRadioButton)? View.VISIBLE : View.GONE );
				}
			});

			// Restores the last confirmed choice so the dialog reopens as it was left; the
			// valid-until pickers are not restored and start from mCalendar again.
			if( mExpiration == MODE_EXPIRATION_EXPIRE_IN )
			{
				expireInRadioButton.setChecked(true);
				expireInDaySpinner.setSelection( Integer.parseInt(mExpireDay) );
				expireInHourSpinner.setSelection( Integer.parseInt(mExpireHour) );
			}
			else if( mExpiration == MODE_EXPIRATION_VALID_UNTIL )
			{
				expireUntilRadioButton.setChecked(true);
			}
			else
			{
				expireAlwaysValidRadioButton.setChecked(true);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ShareLinkSettingEx.this);
	        builder.setTitle( R.string.share_time );
	        builder.setPositiveButton( R.string.str_ok, null );
	        builder.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
	        final AlertDialog dialog = builder.create();
	        dialog.setView(contentview);
			dialog.show();

			// Set after show() to replace the builder's OK handling, so an invalid expire-in
			// choice can show a toast while the dialog stays open; each valid branch dismisses the
			// dialog itself.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if( expireInRadioButton.isChecked() )
					{
						String expireDay 	= expireInDaySpinner.getSelectedItem().toString();
						String expireHour 	= expireInHourSpinner.getSelectedItem().toString();
						// A zero period is refused, and nothing is stored until the user picks a
						// non-zero day or hour.
						if( expireDay.equals("0") && expireHour.equals("0") )
						{
							Toast.makeText( ShareLinkSettingEx.this, R.string.str_invalid_time, Toast.LENGTH_SHORT ).show();
						}
						else
						{
							mExpiration	= MODE_EXPIRATION_EXPIRE_IN;
							mExpireDay 	= expireDay;
							mExpireHour 	= expireHour;
							mExpirationSettings.setValue( getResources().getString(R.string.expire_in_no_comma) + " " + mExpireDay + " " + getResources().getString(R.string.day) + " " + mExpireHour + " " + getResources().getString(R.string.hour) );
							dialog.dismiss();
						}
					}
					else if( expireUntilRadioButton.isChecked() )
					{
						mExpiration	= MODE_EXPIRATION_VALID_UNTIL;
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
						// This Date constructor counts years from 1900, so picker year Y is passed
						// as Y-1900. Month is zero-based on both sides, so it is passed unchanged.
						Date setupDate = new Date( expireDatePicker.getYear()-1900, expireDatePicker.getMonth(), expireDatePicker.getDayOfMonth(), expireTimePicker.getCurrentHour(), expireTimePicker.getCurrentMinute() );
						mDateFormat = sdf.format(setupDate);
						mExpirationSettings.setValue( getResources().getString(R.string.expire_date) + " " + mDateFormat );
						dialog.dismiss();
					}
					else
					{
						mExpiration = MODE_EXPIRATION_ALWAYS_VALID;
						mExpirationSettings.setValue( getResources().getString(R.string.forever) );
						dialog.dismiss();
					}
				}
			});
		}
   	};

   	/**
   	 * Builds a dialog with a password-type EditText prefilled with mPassword and fully selected.
   	 * OK copies the text back into mPassword and the password row, and setCancelable(false) means
   	 * only the buttons close it.
   	 */
   	private Handler onClickPasswordSettingsHandler = new Handler()
   	{
   		@Override
   		public void handleMessage(Message msg)
   		{
			super.handleMessage(msg);
			AlertDialog.Builder builder = new AlertDialog.Builder(ShareLinkSettingEx.this);

			final EditText editTextPassword = new EditText(ShareLinkSettingEx.this);
			editTextPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
			editTextPassword.setText(mPassword);
			editTextPassword.selectAll();

			builder.setCancelable(false).setPositiveButton( R.string.str_ok, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					mPassword = editTextPassword.getText().toString();
					mPasswordSettings.setValue(mPassword);
				}
			})
			.setNegativeButton( R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
				}
			})
			.setView(editTextPassword);
			final AlertDialog dialog = builder.create();
			dialog.setTitle(R.string.password_protection);
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
   		}
   	};

   	private View.OnClickListener onClickShareNowButtonEvent = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			try
			{
				// The task copies every setting at this moment, so changes made while it runs do
				// not affect the links being created.
				AsyncProcessShareLinkTask task = new AsyncProcessShareLinkTask(
						AsyncProcessShareLinkTask.CREATE_MODE_SHARE_NOW,
						mShareFileList,
						mFilePath,
						mDomains,
						mLocalIpList,
						mHostMode,
						mHostname,
						mDoCreateSslLink,
						mExpiration,
						mExpireDay,
						mExpireHour,
						mDateFormat,
						mPassword
				);
				task.execute();
			}
			catch (Exception e)
			{
				DebugLog.log(e);
				finish();
				return;
			}
		}
	};

    /**
     * Creates the links on a background thread from a copy of the activity's settings, then builds
     * the share message and, depending on mCreateMode, starts email, SMS, a generic share chooser
     * or the copy-link screen.
     */
    private class AsyncProcessShareLinkTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog					mProgressDialog;
    	private ArrayList<FileItem>				mShareFileList		= new ArrayList<FileItem>();
    	private String							mFilePath			= "";
    	private ArrayList<String>				mDomains			= new ArrayList<String>();
    	private ArrayList<String>				mLocalIpList		= new ArrayList<String>();
    	private int								mHostMode			= MODE_HOST_ALL_AVAILABLE;
    	private String							mHostname			= "";
    	private boolean							mDoCreateSslLink	= false;
    	private int								mExpiration			= MODE_EXPIRATION_ALWAYS_VALID;
    	private String 							mExpireDay			= "";
    	private String 							mExpireHour			= "";
    	private String 							mExpireDateFormat 	= "";
    	private String							mPassword			= "";
    	private int								mCreateMode			= 0;
    	private ArrayList<String>				mCreatedWanLinkUrl	= new ArrayList<String>();
    	private ArrayList<String>				mCreatedLanLinkUrl	= new ArrayList<String>();
    	private boolean							mIsWanUrlLink		= false;
		private ErrorHandlingContext 			mErrorHandlingContext = new ErrorHandlingContext();
		/**
		 * The create modes decide only what onPostExecute does with the message; link creation is
		 * the same for all of them.
		 */
		public static final int CREATE_MODE_EMAIL = 0;
		public static final int CREATE_MODE_SMS = 1;
		public static final int CREATE_MODE_CREATE_ONLY = 2;
		public static final int CREATE_MODE_SHARE_NOW = 3;

		public AsyncProcessShareLinkTask(
				int createMode,
				ArrayList<FileItem> shareFileList,
				String filePath,
				ArrayList<String> domains,
				ArrayList<String> localIps,
				int hostMode,
				String hostname,
				boolean doCreateSslLink,
				int expiration,
				String expireDay,
				String expireHour,
				String expireDateFormat,
				String password)
		{
			mCreateMode = createMode;

    		// Copies the lists' contents into the task's own lists, so later clearing or refilling
    		// of the activity's lists does not change this run.
    		mShareFileList.addAll(shareFileList);
        	mFilePath = filePath;
        	mDomains.addAll(domains);
        	mLocalIpList.addAll(localIps);
        	mHostMode = hostMode;
        	mHostname = hostname;
        	mDoCreateSslLink = doCreateSslLink;

        	mExpiration = expiration;
        	mExpireDay = expireDay;
        	mExpireHour = expireHour;
        	mExpireDateFormat = expireDateFormat;
        	mPassword = password;
		}

    	@Override
	    protected void onPreExecute()
		{
			super.onPreExecute();
			try
			{
				// The dialog is cancelable, and dismissing it cancels the task; a task cancelled
				// while running ends in onCancelled instead of onPostExecute.
				mProgressDialog = ProgressDialog.show( ShareLinkSettingEx.this, null, getResources().getString(R.string.loading), true, true);
            	mProgressDialog.setCancelable(true);
            	mProgressDialog.setOnDismissListener( new DialogInterface.OnDismissListener()
            	{
    				@Override
    				public void onDismiss(DialogInterface arg0)
    				{
    					AsyncProcessShareLinkTask.this.cancel(true);
    				}
    			} );
			}
			catch (Exception e)
			{
				DebugLog.log(e);
			}
	    }

	    @Override
	    protected Void doInBackground(Void... params)
	    {
		    try
		    {
		    	// With no session holding a non-empty sid, no link is made and onPostExecute
		    	// reports failure.
		    	Session user = SessionManager.getSingletonObject().acquireSession( SelServer, mErrorHandlingContext);
		    	ArrayList<String> createdLinkList = new ArrayList<String>();
		    	if(user != null && user.getSid().length() > 0)
		    	{
		        	String hostName = mHostname;
			    	// In single-selected mode, a case-insensitive match against any domain marks
			    	// the one link as WAN; otherwise it is filed as LAN.
			    	if( mHostMode == MODE_HOST_SINGLE_SELECTED )
			    	{
			    		for(String wanIp : mDomains)
			    		{
			    			if(hostName.compareToIgnoreCase(wanIp)==0)
			    			{
			    				mIsWanUrlLink = true;
			    				break;
			    			}
			    		}
		    			createdLinkList = createShareLink(user, mHostname);
		        		// Only the first URL returned for a host is kept, and an empty first URL
		        		// counts as no link.
		        		if(createdLinkList!=null && createdLinkList.get(0).length() > 0)
		        		{
		        			if(mIsWanUrlLink)
		        				mCreatedWanLinkUrl.add(createdLinkList.get(0));
		        			else
		        				mCreatedLanLinkUrl.add(createdLinkList.get(0));
		        		}
			    	}
			    	else
			    	{
				    	// In all-available mode, one link is made per non-empty domain (WAN list)
				    	// and then per non-empty local IP (LAN list), in list order.
				    	if( mDomains != null && mDomains.size() > 0 )
				    	{
				    		for(String domain : mDomains)
				    		{
				    			if(domain!=null && domain.length() > 0 )
				    			{
				    				hostName = domain;
						    		createdLinkList = createShareLink(user, hostName);
						    		if(createdLinkList != null && createdLinkList.get(0).length() > 0)
						    		{
						    			mCreatedWanLinkUrl.add( createdLinkList.get(0) );
						    		}
				    			}
				    		}
				    	}
				    	if( mLocalIpList != null && mLocalIpList.size() > 0 )
				    	{
				    		for(String localIp : mLocalIpList)
				    		{
				    			if(localIp!=null && localIp.length() > 0)
				    			{
				    				hostName = localIp;
				    				createdLinkList = createShareLink(user, hostName);
				    				if(createdLinkList != null && createdLinkList.get(0).length() > 0)
				    				{
				    					mCreatedLanLinkUrl.add( createdLinkList.get(0) );
				    				}
				    			}
				    		}
				    	}
			    	}
		    	}
		    }
		    catch (Exception e)
		    {
				// Exceptions are only logged, so links collected before the failure are still used
				// by onPostExecute.
				DebugLog.log(e);
		    }

		    return null;
	    }

	    @Override
		protected void onPostExecute(Void result)
	    {
	    	super.onPostExecute(result);
    		if( mProgressDialog != null && mProgressDialog.isShowing() )
    			mProgressDialog.dismiss();

	    	if( !isCancelled() )
	    	{
	        	// No link at all means failure: a toast is shown and the screen closes.
	        	if( mCreatedLanLinkUrl.size()==0 && mCreatedWanLinkUrl.size()==0 )
	        	{
	    			Toast.makeText(ShareLinkSettingEx.this, R.string.str_message_failed, Toast.LENGTH_SHORT).show();
	    			finish();
	    		}
	    		else
	    		{
	    			String shareContent = getResources().getString(R.string.share_Content);
	    			// In single-selected mode, exactly the one created link goes into the message,
	    			// taken from the list that matches mIsWanUrlLink.
	    			if(mHostMode == MODE_HOST_SINGLE_SELECTED)
	    			{
	    				if(mIsWanUrlLink)
	        				shareContent += mCreatedWanLinkUrl.get(0)+"\n\n";
	    				else
	    					shareContent += mCreatedLanLinkUrl.get(0)+"\n\n";
	    			}
	    			else
	    			{
		    			// In all mode, each WAN link is followed by a separator line; LAN links
		    			// come after a same-local-network heading in the same format. One WAN link
		    			// W and one LAN link L give "W\n--------\n\n", then the heading, then
		    			// "L\n--------\n\n".
		    			if(mCreatedWanLinkUrl.size() > 0)
		    			{
		    				for(String wanLink : mCreatedWanLinkUrl)
			        		{
					        	shareContent += wanLink + "\n";
					        	shareContent += "--------\n\n";
			        		}
		    			}
	    				if(mCreatedLanLinkUrl.size() > 0)
		    			{
		    				shareContent += getResources().getString(R.string.str_sharelink_same_local_network)+"\n\n";
		    				for(String localLink : mCreatedLanLinkUrl)
			        		{
					        	shareContent += localLink + "\n";
					        	shareContent += "--------\n\n";
			        		}
		    			}
	    			}
	    			// The password is written into the message in plain text only when one was
	    			// set.
	    			if( mPassword.length() > 0 )
	    				shareContent += getResources().getString(R.string.password) + ": " + mPassword + "\n\n";

	    			// Always-valid matches no case here, so its message carries no expiry line.
	    			switch( mExpiration )
	    	    	{
	    	    		case MODE_EXPIRATION_EXPIRE_IN:
	    	    			shareContent += getResources().getString(R.string.expire_in) + " " + mExpireDay + getResources().getString(R.string.day) + "  " + mExpireHour + getResources().getString(R.string.hour) + "\n\n";
	    	    			break;
	    	    		case MODE_EXPIRATION_VALID_UNTIL:
	    	    			shareContent += getResources().getString(R.string.valid_until) + " " + mExpireDateFormat + "\n\n";
	    	    			break;
	    	    	}
	    			shareContent += getResources().getString(R.string.share_Enjoy);

	    			shareContent += "\n\n" + getResources().getString(R.string.str_share_link_content_note);
	    			switch (mCreateMode)
					{
						case CREATE_MODE_EMAIL:
							try
							{
								Intent itEmail = new Intent(Intent.ACTION_SEND);
								itEmail.putExtra(Intent.EXTRA_TEXT, shareContent);
								// The subject names only the first file, even when several are
								// shared.
								itEmail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_Title) + " - " + mShareFileList.get(0).getName());
								itEmail.setType("message/rfc822");
								startActivity(Intent.createChooser(itEmail, getResources().getString(R.string.by_email)));
								ShareLinkSettingEx.this.finish();
							}
							catch (ActivityNotFoundException ex)
							{
								DebugLog.log(ex);
							}
							break;


						case CREATE_MODE_SMS:
							try
							{
								Intent itSms = new Intent(Intent.ACTION_VIEW);
								itSms.putExtra("sms_body", shareContent);
								// When no app handles the SMS intent, a toast is shown and the
								// screen stays open, unlike the email and share-now cases, which
								// only log.
								itSms.setType("vnd.android-dir/mms-sms");
								startActivity(itSms);
								ShareLinkSettingEx.this.finish();
							}
							catch (ActivityNotFoundException ex)
							{
								DebugLog.log(ex);
								Toast.makeText(ShareLinkSettingEx.this, R.string.noSmsFound, Toast.LENGTH_SHORT).show();
							}
							break;

						case CREATE_MODE_CREATE_ONLY:
							// Opens the copy-link screen for a result; onActivityResult closes
							// this screen only if that screen returns RESULT_OK.
							if (mCreatedWanLinkUrl.size() > 0 || mCreatedLanLinkUrl.size() > 0 )
							{
								Intent copyLinkIntent = SelectCopyLinkActivity.createIntent(ShareLinkSettingEx.this, mCreatedWanLinkUrl, mCreatedLanLinkUrl);
								startActivityForResult( copyLinkIntent, REQUEST_COPY_LINK);
							}
							break;

						case CREATE_MODE_SHARE_NOW:
				        	try
				        	{
				        		Intent itShareNow = new Intent(Intent.ACTION_SEND);
				        		itShareNow.putExtra(Intent.EXTRA_TEXT, shareContent);
				        		// Share-now sends plain text through a chooser; the screen
				        		// finishes right after the chooser starts.
				        		itShareNow.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
				        							Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT|
				        							Intent.FLAG_GRANT_READ_URI_PERMISSION);
				        		itShareNow.setType("text/plain");
				        		startActivity( Intent.createChooser(itShareNow, getResources().getString(R.string.str_share_now)) );
				        		ShareLinkSettingEx.this.finish();
				        	}
				        	catch( android.content.ActivityNotFoundException e )
				        	{
				        		DebugLog.log(e);
				        	}
							break;
					}
	    		}
	    	}
	    }

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
			// Reached when the loading dialog is dismissed during the run; no message is built or
			// sent.
			Toast.makeText(ShareLinkSettingEx.this, R.string.cancel, Toast.LENGTH_LONG).show();
		}

	    /**
	     * Picks the LinkController call that matches mExpiration, passing the same files, path,
	     * SSL flag and password for every host.
	     */
	    private ArrayList<String> createShareLink(Session user, String hostName)
	    {
	    	ArrayList<String> createdLinkList;
	    	switch( mExpiration )
	    	{
	    		case MODE_EXPIRATION_EXPIRE_IN:
	    			createdLinkList = LinkController.createLinkByExpireInTime(user, mShareFileList, mFilePath, mExpireDay, mExpireHour, hostName, mDoCreateSslLink, mPassword);
		    		break;
	    		case MODE_EXPIRATION_VALID_UNTIL:
	    			createdLinkList = LinkController.createLinkByExpireUntilDateTime(user, mShareFileList, mFilePath, mExpireDateFormat, hostName, mDoCreateSslLink, mPassword);
		    		break;
	    		case MODE_EXPIRATION_ALWAYS_VALID:
	    			createdLinkList = LinkController.createLinkByAlwaysValid(user, mShareFileList, mFilePath, hostName, mDoCreateSslLink, mPassword);
		    		break;
	    		// An unknown expiration mode yields null, and the callers in doInBackground skip
	    		// null results.
	    		default:
	    			createdLinkList = null;
	    			break;
	    	}

	    	return createdLinkList;
	    }
	 }

    /**
     * Same as share now except for the create mode, so the finished message goes to an email
     * chooser.
     */
    private View.OnClickListener onClickByEmailButtonEvent = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			try
			{
				AsyncProcessShareLinkTask task = new AsyncProcessShareLinkTask(
						AsyncProcessShareLinkTask.CREATE_MODE_EMAIL,
						mShareFileList,
						mFilePath,
						mDomains,
						mLocalIpList,
						mHostMode,
						mHostname,
						mDoCreateSslLink,
						mExpiration,
						mExpireDay,
						mExpireHour,
						mDateFormat,
						mPassword
				);
				task.execute();
			}
			catch (Exception e)
			{
				DebugLog.log(e);
				finish();
				return;
			}
		}
    };

    /**
     * Same as share now except for the create mode, so the finished message opens an SMS app.
     */
    private View.OnClickListener onClickBySMSButtonEvent = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			try
			{
				AsyncProcessShareLinkTask task = new AsyncProcessShareLinkTask(
						AsyncProcessShareLinkTask.CREATE_MODE_SMS,
						mShareFileList,
						mFilePath,
						mDomains,
						mLocalIpList,
						mHostMode,
						mHostname,
						mDoCreateSslLink,
						mExpiration,
						mExpireDay,
						mExpireHour,
						mDateFormat,
						mPassword
				);
				task.execute();
			}
			catch (Exception e)
			{
				DebugLog.log(e);
				finish();
				return;
			}
		}
    };

	/**
	 * Same as the other actions, but the links are handed to the copy-link screen instead of being
	 * sent.
	 */
	private View.OnClickListener onClickCreateOnlyButtonEvent = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
	    	try
			{
				AsyncProcessShareLinkTask task = new AsyncProcessShareLinkTask(
						AsyncProcessShareLinkTask.CREATE_MODE_CREATE_ONLY,
						mShareFileList,
						mFilePath,
						mDomains,
						mLocalIpList,
						mHostMode,
						mHostname,
						mDoCreateSslLink,
						mExpiration,
						mExpireDay,
						mExpireHour,
						mDateFormat,
						mPassword
				);
				task.execute();
			}
			catch (Exception e)
			{
				DebugLog.log(e);
				finish();
				return;
			}
	    }
	};

	/**
	 * Keeps the time picker from choosing a moment earlier than the given calendar on the date
	 * shown in the date picker; without a date picker it does nothing.
	 */
	class ExpireTimeCheckerOnTimeChangedListener implements	TimePicker.OnTimeChangedListener
	{
		private DatePicker mExpireDatePicker;
		private Calendar mCalendar;
		public ExpireTimeCheckerOnTimeChangedListener(DatePicker datePicker, Calendar calendar)
		{
			mExpireDatePicker = datePicker;
			mCalendar = calendar;
		}

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			DebugLog.log("hourOfDay: "+hourOfDay+", minute: "+minute);

			if(mExpireDatePicker==null)
				return;

			Calendar newDate = Calendar.getInstance();

			newDate.set(mExpireDatePicker.getYear(), mExpireDatePicker.getMonth(),
					mExpireDatePicker.getDayOfMonth(), hourOfDay, minute);
			// Fires only when the picked date and time fall before the calendar. For example, with
			// the calendar at 14:30 on the picked day, choosing 13:00 snaps the picker back to
			// 14:30.
			if(mCalendar.after(newDate))
			{
				// A logging-only listener is swapped in first so that the callbacks from the
				// setCurrentHour and setCurrentMinute calls below do not re-enter this check.
				view.setOnTimeChangedListener(
						new TimePicker.OnTimeChangedListener()
						{
							@Override
							public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
							{
								DebugLog.log("hourOfDay: "+hourOfDay+", minute: "+minute);
							}
						});
				view.setCurrentHour(mCalendar.get( Calendar.HOUR_OF_DAY ) );
				view.setCurrentMinute( mCalendar.get( Calendar.MINUTE ) );

				// A fresh checker for the same date picker and calendar is installed afterwards,
				// so later user changes are checked again.
				view.setOnTimeChangedListener(
						new ExpireTimeCheckerOnTimeChangedListener(
								mExpireDatePicker, mCalendar));
			}
		}
	}
}
