/*
 * A list row that shows one server's name, host and user name with a model icon, and turns taps
 * into Handler messages. Child views are found lazily by init on the first text setter or
 * showEditButton call. That same call attaches the click, long-click and edit-button listeners to
 * the row. Each listener builds a Message with arg1 set to mPosition and sends it to the matching
 * handler, and does nothing when that handler is null. The adapter sets mPosition and the handlers
 * each time it binds the row.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;

public class ServerListItem extends RelativeLayout {

	private TextView mTextViewHostIp;
	private TextView mTextViewServerName;
	private TextView mTextViewUserName;
	private View mServerMoreEdit;
	private RelativeLayout mRelativeLayoutServerMoreEdit;
	private ImageView mIconView;
	private Server mServerData;

	private Handler mServerMoreEditNotifyHandler;
	private Handler mClickItemNotifyHandler;
	private Handler mLongClickItemNotifyHandler;

	/**
	 * Public so that the adapter can write it directly. A recycled row has it overwritten on every
	 * bind.
	 */
	public int mPosition;

	public ServerListItem(Context context) {
		super(context);
	}

	public ServerListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ServerListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Both the edit button and its surrounding layout get the same listener, so a tap on either
	 * sends the edit message. Either id may be missing from the layout without failing here.
	 */
	private void init() {
		mTextViewServerName = (TextView) findViewById(R.id.textview_servername);
		mTextViewHostIp = (TextView) findViewById(R.id.textview_hostip);
		mTextViewUserName = (TextView) findViewById(R.id.textview_username);
		mServerMoreEdit = findViewById(R.id.button_ServerMoreEdit);
		mRelativeLayoutServerMoreEdit = (RelativeLayout)findViewById(R.id.relativeLayout_ServerMoreEdit);
		if ( mServerMoreEdit != null ) {
			mServerMoreEdit.setOnClickListener(serverMoreEditEvent);
		}
		if ( mRelativeLayoutServerMoreEdit != null ){
			mRelativeLayoutServerMoreEdit.setOnClickListener(serverMoreEditEvent);
		}
		this.setOnClickListener(onClickEvent);
		this.setOnLongClickListener(onLongClickEvent);
		mIconView = (ImageView)findViewById(R.id.img_serverlogin_server);
	}

	private View.OnClickListener serverMoreEditEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( mServerMoreEditNotifyHandler != null ) {
				Message msg = Message.obtain();
				if ( msg != null ) {
					// arg1 carries the adapter position, so the receiver can look up the server
					// from its own list.
					msg.arg1 = mPosition;
					mServerMoreEditNotifyHandler.sendMessage(msg);
				}
			}
		}
	};

	private View.OnClickListener onClickEvent = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( mClickItemNotifyHandler != null ) {
				Message msg = Message.obtain();
				if ( msg != null ) {
					msg.arg1 = mPosition;
					mClickItemNotifyHandler.sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Returns true only when a message was actually sent, which consumes the long press so the
	 * plain click listener does not also fire.
	 */
	private View.OnLongClickListener onLongClickEvent = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if ( mLongClickItemNotifyHandler != null ) {
				Message msg = Message.obtain();
				if ( msg != null ) {
					msg.arg1 = mPosition;
					mLongClickItemNotifyHandler.sendMessage(msg);
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * The first setter called triggers init, because the text view fields stay null until the
	 * children are looked up.
	 */
	public void setServerName(String servername) {
		if (null == mTextViewServerName) {
			init();
		}
		mTextViewServerName.setText(servername);
		mTextViewServerName.setSelected(true);
	}

	public void setServerHostIP(String serverhostip) {
		if (null == mTextViewHostIp) {
			init();
		}
		mTextViewHostIp.setText(serverhostip);
		mTextViewHostIp.setSelected(true);
	}

	public void setServerUsername(String serverusername) {
		if (null == mTextViewUserName) {
			init();
		}
		mTextViewUserName.setText(serverusername);
		mTextViewUserName.setSelected(true);
	}

	/**
	 * Kept only so that getServerData can return it; none of the displayed text is read from it.
	 */
	public void setServerData(Server mServerData) {
		this.mServerData = mServerData;
	}

	/**
	 * INVISIBLE keeps the button's space in the layout, so the text does not shift when the mode
	 * changes.
	 */
	public void showEditButton(boolean status) {
		if (null == mServerMoreEdit) {
			init();
		}

		if (status) {
			mServerMoreEdit.setVisibility(View.VISIBLE);
		} else {
			mServerMoreEdit.setVisibility(View.INVISIBLE);
		}
	}

	public Server getServerData() {
		return mServerData;
	}

	/**
	 * Set server settings notify handler
	 *
	 * @param serverMoreEditNotifyHandler
	 */
	public void setServerMoreEditNotifyHandler(Handler serverMoreEditNotifyHandler) {
		mServerMoreEditNotifyHandler = serverMoreEditNotifyHandler;
	}

	/**
	 * Set click notify handler
	 *
	 * @param clickHandler
	 */
	public void setClickItemNotifyHandler(Handler clickHandler) {
		mClickItemNotifyHandler = clickHandler;
	}

	/**
	 * Set long click notify handler
	 *
	 * @param longClickHandler
	 */
	public void setLongClickItemNotifyHandler(Handler longClickHandler) {
		mLongClickItemNotifyHandler = longClickHandler;
	}

	/**
	 * mIconView is set only by init, so one of the text setters or showEditButton must run first;
	 * the adapter calls them before this.
	 */
	public void setImageResource(int res)
	{
		mIconView.setImageResource(res);
	}
}
