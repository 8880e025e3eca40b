/*
 * Displays a list of audio files as numbered rows, taking each row's text from a separate FileItem
 * list rather than from the maps given to the SimpleAdapter base. Row count still comes from the
 * inherited adapter, so the maps and the FileItem list must line up by position.
 * setSelectedPosition stores an item and redraws the list.
 */
package com.zendavel.qfilehd.common.uicomponent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zendavel.qfilehd.R;
import com.zendavel.qfilehd.common.component.FileItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AudioSimpleAdapter extends SimpleAdapter
{
	/**
	 * Indexed directly by row position in getView, so it must hold at least as many items as the
	 * base adapter's data list.
	 */
	private ArrayList<FileItem> audioList;
	private Context context;
	private FileItem currentAudioItem;
	
	public AudioSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to, ArrayList<FileItem> audioList,FileItem currentAudioItem) 
	{
		super(context, data, resource, from, to);
		this.context = context;
		this.audioList = audioList;
		this.currentAudioItem = currentAudioItem;
	}
	
	/**
	 * Stores the chosen item and calls notifyDataSetChanged so that visible rows are rebound.
	 */
	public void setSelectedPosition(FileItem audioItem)
	{
		this.currentAudioItem = audioItem;
		notifyDataSetChanged();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// A new row is inflated only when no recycled view is offered; recycled rows are reused
		// and refilled below.
		if (v == null) 
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.audio_list_items, null);

		}

		TextView titleTextView = (TextView)v.findViewById(R.id.ItemTitle);
		TextView counterTextView = (TextView)v.findViewById(R.id.ItemCounter);
		ImageView iconImageView = (ImageView)v.findViewById(R.id.ItemImage);
		
		// Fall back to the file name when the item has no title
		String title = "";
		// getTitle is dereferenced here, so every item needs a non-null title, even if it is
		// empty.
		title = audioList.get(position).getTitle().equals("")?audioList.get(position).getName():audioList.get(position).getTitle();
		titleTextView.setText(title);
		// Row numbers are 1-based, so position 0 shows "1".
		counterTextView.setText(String.valueOf(position+1));
		
		return v;
	}
}
