/*
 * Hosts the left-side folder list. onCreate reads the "server" Parcelable from the hosting
 * activity's intent, and onCreateView inflates the root layout and binds an ItemFolderListAdapter
 * built from that server to the list view. Each instance method forwards to a static helper that
 * takes an explicit root view, so the same wiring of the NAS root item, logout button and footer
 * click targets can be applied to views this fragment does not own. The instance helpers work on
 * mRootView, so they rely on onCreateView having already run.
 */
package com.zendavel.qfilehd.activity.nasfilelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.Server;

public class ItemFolderListFragment extends Fragment {
	/**
	 * Id given to the logout image view built in initNasItemLayout, so that a shared click handler
	 * can tell it apart from the root row through View.getId().
	 */
	public static final int ID_LOGOUT = 1000;
	
	private View mRootView = null;
	private ListView mListView = null;
	private ItemFolderListAdapter mListAdapter = null;
	/**
	 * Stays null when the activity's intent is null or has no "server" extra, and is handed to the
	 * adapter as it is.
	 */
	private Server SelServer=null;
	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemFolderListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        Intent intent = getActivity().getIntent();
		if (intent != null) {
			SelServer= intent.getParcelableExtra("server");
		}		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.hd_root_view, container, false);
		if (mRootView == null) {
			return null;
		}
		
		mListView = (ListView) mRootView.findViewById(R.id.rootListView);
		mListAdapter = new ItemFolderListAdapter(getActivity(), SelServer);
		mListView.setAdapter(mListAdapter);
		
		return mRootView;
	}
	
	public View getRootView() {
		return mRootView;
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public ListAdapter getListAdapter() {
		return mListAdapter;
	}
	
	public void initNasItemLayout(String nasName, View.OnClickListener listener) {
		initNasItemLayout(getActivity(), mRootView.findViewById(R.id.rootItem), nasName, listener);
	}
	
	/**
	 * The same listener goes on both the root row and the new logout button, so the listener has
	 * to branch on the clicked view's id. Each call adds another ImageView to widget_frame, so
	 * calling this twice on the same root item gives two logout buttons. A null or empty nasName
	 * leaves the title text as the layout set it.
	 */
	public static void initNasItemLayout(Context context, View rootItem, String nasName, View.OnClickListener listener) {
		if (rootItem == null) {
			return;
		}
		
		if (rootItem != null && listener != null) {
			rootItem.setOnClickListener(listener);
		}
		
		ImageView iconView = (ImageView) rootItem.findViewById(R.id.icon);
		if (iconView != null) {
			iconView.setImageResource(R.drawable.ic_tree_nas);
		}
		
		if (nasName != null && nasName.length() > 0) {
			TextView nasNameView = (TextView) rootItem.findViewById(R.id.title);
			if (nasNameView != null) {
				nasNameView.setText(nasName);
			}
		}
		
		LinearLayout widgetView = (LinearLayout) rootItem.findViewById(R.id.widget_frame);
		if (widgetView != null) {
			ImageView logoutBtn = new ImageView(context);
			if (logoutBtn != null) {
				logoutBtn.setId(ID_LOGOUT);
				logoutBtn.setImageResource(R.drawable.ic_tree_logout);
				logoutBtn.setBackgroundResource(R.drawable.hd_left_drawer_list_selector);
				
				if (listener != null) {
					logoutBtn.setOnClickListener(listener);
				}
				
				widgetView.addView(logoutBtn);
				widgetView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public void setTransferStatusClickListener(View.OnClickListener listener) {
		setTransferStatusClickListener(mRootView, listener);
	}
	
	/**
	 * rootView must not be null. The instance overload passes mRootView, which is only assigned in
	 * onCreateView, and the same holds for the settings and qgenie helpers below.
	 */
	public static void setTransferStatusClickListener(View rootView, View.OnClickListener listener) {
		View v = rootView.findViewById(R.id.transferStatus);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
	
	public void setSettingsClickListener(View.OnClickListener listener) {
		setSettingsClickListener(mRootView, listener);
	}
	
	public static void setSettingsClickListener(View rootView, View.OnClickListener listener) {
		View v = rootView.findViewById(R.id.settings);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
	
	public void setQgenieClickListener(View.OnClickListener listener) {
		setQgenieClickListener(mRootView, listener);
	}
	
	public static void setQgenieClickListener(View rootView, View.OnClickListener listener) {
		View v = rootView.findViewById(R.id.qgenie);
		if (v != null) {
			v.setOnClickListener(listener);
		}
	}
}
