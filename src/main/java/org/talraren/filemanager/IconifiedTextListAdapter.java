/*
 * Adapts a list of IconifiedText to IconifiedTextView rows for a ListView and feeds check box
 * clicks back as item clicks. getView fills a new or recycled row from its item every time, so all
 * state lives in the items and nothing carries over in a reused row. The two enable flags are read
 * only in getView, so changing them shows on the next redraw.
 */
package org.talraren.filemanager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows IconifiedTexts as IconifiedTextView rows: icon, name, info (the size of a file) and time.
 * With the check boxes enabled, each selectable row shows a box that follows the item's selected
 * state; folders get one only while folder select is enabled.
 */
public class IconifiedTextListAdapter extends BaseAdapter implements IconifiedTextView.IconifiedTextViewActionNotifyListener {

	private Context mContext;
	private List<IconifiedText> mItems = new ArrayList<IconifiedText>();
	private boolean mCheckBoxEnabled = false;
	/**
	 * Defaults: no check boxes, and folders also get one once boxes are enabled.
	 */
	private boolean mFolderSelectEnabled = true;

	public IconifiedTextListAdapter(Context context) {
		mContext = context;
	}

	/**
	 * The rows are the given list itself, not a copy. filtered tells that the list view has a
	 * text filter; the rows are shown as given either way.
	 */
	public void setListItems(List<IconifiedText> items, boolean filtered) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public IconifiedText getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so performItemClick in actionExecuted passes the same value the
		// list's own taps do.
		return position;
	}

	public void enableCheckBox(boolean enable) {
		mCheckBoxEnabled = enable;
	}

	public void enableFolderSelect(boolean enable) {
		mFolderSelectEnabled = enable;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IconifiedText item = mItems.get(position);
		IconifiedTextView view;
		// A recycled row keeps the listener it got when created; only its position changes, so its
		// check box reports the row now shown.
		if (convertView instanceof IconifiedTextView) {
			view = (IconifiedTextView) convertView;
			view.setPosition(position);
		} else {
			view = new IconifiedTextView(mContext, item, position);
			view.setIconifiedTextViewActionNotifyListener(this);
		}
		view.setText(item.getText());
		view.setInfo(item.getInfo());
		view.setTime(item.getTime());
		view.setIcon(item.getIcon());

		// For example, with boxes on and folder select off, a selectable folder gets no box while
		// a selectable file does.
		boolean showCheckBox = mCheckBoxEnabled && item.isSelectable() && (mFolderSelectEnabled || !item.isDirectory());
		view.showCheckBox(showCheckBox ? View.VISIBLE : View.GONE);
		// The checked state is set even when the box is hidden, so a row recycled from a checked
		// item doesn't keep its mark.
		view.setChecked(item.isSelected());
		return view;
	}

	/**
	 * A click on a row's check box counts as a click on the row, so the list's owner selects the
	 * item and keeps its own count, just as for a tap on the row.
	 */
	@Override
	public void actionExecuted(int action, int aPosition, IconifiedTextView aIconifiedTextView) {
		// Only action 0 becomes a click, and a row not inside an AdapterView is ignored.
		if (action == 0 && aIconifiedTextView.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) aIconifiedTextView.getParent();
			list.performItemClick(aIconifiedTextView, aPosition, getItemId(aPosition));
		}
	}
}
