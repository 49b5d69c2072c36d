/*
 * Feeds a list of BusRoute objects to an Android list view and narrows it by search text. getView
 * inflates bus_route_row only when no recycled row is offered, caches its two TextViews in a
 * BusRouteViewHolder stored as the view tag, then fills them with route name and number. Filtering
 * runs in BusRouteFilter: performFiltering builds a matching list from the current data, and
 * publishResults swaps that list into data and calls notifyDataSetChanged so the view redraws.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

public class BusRouteAdapter  extends BaseAdapter implements Filterable {

	private Activity activity;
	private ArrayList<BusRoute> data;
    /**
     * Static, so every adapter instance shares one inflater, and each constructor replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater = null;
		
    public BusRouteAdapter(Activity activity) {
    	this.activity = activity;
    	data = new ArrayList<BusRoute>();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	public ArrayList<BusRoute> getAllItems(){
		return data;
	}

	/**
	 * Stores the caller's list itself rather than a copy, so later add calls also change the
	 * caller's list.
	 */
	public void setItems(ArrayList<BusRoute> items){
		this.data = items;
	}
	
	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public BusRoute getItem(int position) {
		return data == null ? null : data.get(position);
	}

	public void add(BusRoute item){
		data.add(item);
	}
	
	/**
	 * Points data at a new empty list instead of emptying the old one, so a list handed out by
	 * getAllItems or held by the filter keeps its contents.
	 */
	public void clear(){
		data = new ArrayList<BusRoute>();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	private BusRouteFilter filter;
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BusRouteViewHolder viewHolder;
        if(convertView==null)
        {
            // The holder is stored as the tag so that recycled rows skip the findViewById lookups.
            convertView = inflater.inflate(R.layout.bus_route_row, null);
            
            viewHolder = new BusRouteViewHolder();
            viewHolder.title = (TextView)convertView.findViewById(R.id.title);
            viewHolder.routeid = (TextView)convertView.findViewById(R.id.routeid);
            
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (BusRouteViewHolder) convertView.getTag();
        }
        
        BusRoute item = getItem(position);
        if(item != null){
        	viewHolder.title.setText(item.RouteName);
        	viewHolder.routeid.setText(item.RouteNumber);
        }
		
        return convertView;
	}
	
	static class BusRouteViewHolder {
		TextView title;
		TextView routeid;
	}
	
	@Override
	public Filter getFilter() {
		// Created on first request and then reused for every later call.
		if(filter == null)
			filter = new BusRouteFilter();
		
		return filter;
	}
	
	public class BusRouteFilter extends Filter	{

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			
			@SuppressWarnings("unchecked")
			ArrayList<BusRoute> filtered = (ArrayList<BusRoute>) results.values;
			// Because clear swaps in a new list, the old data list, which an empty search returns
			// as the result, is still intact to copy back item by item.
			clear();
			if (filtered != null){
				int filteredSize = filtered.size();
				for (int i = 0; i < filteredSize; i++)
					add(filtered.get(i));
			}
			notifyDataSetChanged();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			ArrayList<BusRoute> filteredResults = getFilteredResults(constraint);
			
			FilterResults results = new FilterResults();
			results.values = filteredResults;
			results.count = filteredResults.size();

			return results;
		}
		
		private ArrayList<BusRoute> getFilteredResults(CharSequence constraint) {
			ArrayList<BusRoute> result;
			constraint = constraint.toString().toLowerCase();
			
			// An empty search returns the current data list itself rather than a copy.
			if (constraint == null || constraint.toString().length() <=0)
				result = data;
			else {
				result = new ArrayList<BusRoute>();
				int dataSize = data.size();
				for (int i = 0; i < dataSize; i++)
				{
					BusRoute item = data.get(i);
					// Matches on name or number ignoring case, so a search of "ASH" becomes "ash"
					// and keeps a route named "Ashland".
					if (item.RouteName.toLowerCase().contains(constraint) || item.RouteNumber.toLowerCase().contains(constraint))
						result.add(item);
				}
			}
			return result;
		}

	}
}
