/*
 * Shows every favourite group as a row with a checkbox. groupStatus runs parallel to data, with 1
 * meaning checked. setItems resets it to all unchecked, setSelectedGroupIds checks the groups
 * whose GroupID is in a given list, checkbox clicks toggle entries, and getSelectedGroups turns
 * the checked entries back into GroupIDs. setItems must run before setSelectedGroupIds, because
 * add and clear change data without resizing groupStatus.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

public class FavStopPopupAdapter extends BaseAdapter 
{
	private Activity activity;
	private ArrayList<FavouriteStopGroup> data;
	/**
	 * Static, so the inflater set by the latest constructor serves all instances.
	 */
	private static LayoutInflater inflater = null;
	private int[] groupStatus;

	public FavStopPopupAdapter(Activity activity) 
	{
		this.activity = activity;
		this.data = new ArrayList<FavouriteStopGroup>();
		this.groupStatus = new int[0];
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Walks data and groupStatus in step and checks a group when its GroupID appears in ids; for
	 * example, ids [3, 7] check the groups with ids 3 and 7, whatever positions they hold.
	 */
	public void setSelectedGroupIds(ArrayList<Integer> ids)
	{
		int i = 0;
		for (FavouriteStopGroup item : this.data) 
		{
			if (ids.indexOf(item.GroupID) != -1)
				this.groupStatus[i]=1;
			else
				this.groupStatus[i]=0;
			i++;
		}
	}
	
	public ArrayList<FavouriteStopGroup> getAllItems()
	{
		return data;
	}
	
	public void setItems(ArrayList<FavouriteStopGroup> data)
	{
		this.data = data;
		this.groupStatus = new int[data.size()];
	}

	@Override
	public int getCount() 
	{
		if (this.data == null)
			return 0;
		else
			return this.data.size();
	}

	@Override
	public FavouriteStopGroup getItem(int position) 
	{
		return this.data.get(position);
	}
	
	public void add(FavouriteStopGroup item)
	{
		this.data.add(item);
	}
	
	/**
	 * Only data is replaced; groupStatus keeps its old length until setItems runs.
	 */
	public void clear()
	{
		this.data = new ArrayList<FavouriteStopGroup>();
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public final View getView(final int position, View convertView, ViewGroup parent) 
	{
		View vi = convertView;
		final FavouriteStopGroupViewHolder holder;
		if(convertView == null)
		{
			vi = inflater.inflate(R.layout.fav_addremove_popup_row, null);
			holder = new FavouriteStopGroupViewHolder();
			holder.title = (TextView) vi.findViewById(R.id.group_title);
			holder.checkbox = (CheckBox) vi.findViewById(R.id.group_checkbox);
			vi.setTag(holder);
		}
		else 
		{
			holder = (FavouriteStopGroupViewHolder) vi.getTag();
		}
		// Bound on every call so a recycled row toggles the position it currently shows
		holder.checkbox.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (groupStatus[position] == 1)
					groupStatus[position] = 0;
				else
					groupStatus[position] = 1;
			}
		});
		FavouriteStopGroup item = getItem(position);
		if (item != null)
		{
			holder.title.setText(item.GroupName);
			// The checked state is read from groupStatus on every bind, so a recycled checkbox
			// shows the state for its new position.
			if(this.groupStatus[position] == 1)
				holder.checkbox.setChecked(true);
			else
				holder.checkbox.setChecked(false);
		}
		return vi;
	}
	
	/**
	 * Index i of groupStatus maps to data.get(i), so GroupIDs come out in list order.
	 */
	public ArrayList<Integer> getSelectedGroups()
	{
		ArrayList<Integer> selectedGroups = new ArrayList<Integer>();
		for(int i=0;i<this.groupStatus.length;i++)
		{
			if(this.groupStatus[i] == 1)
				selectedGroups.add(this.data.get(i).GroupID);
		}
		return selectedGroups;
	}

	static class FavouriteStopGroupViewHolder 
	{
		TextView title;
		CheckBox checkbox;
	}

}
