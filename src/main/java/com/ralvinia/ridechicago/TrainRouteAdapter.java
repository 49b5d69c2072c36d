/*
 * Binds a list of TrainRoute objects to rows that show a coloured circle and the route name.
 * getView reuses recycled rows through a view holder kept in the row tag, and it picks one of two
 * title views depending on whether the route colour is light. The list is held by reference, and
 * add, clear and setItems change it without notifying the list view, so callers must call
 * notifyDataSetChanged themselves.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TrainRouteAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Static, so every instance shares it, and each new adapter replaces it.
	 */
	private static LayoutInflater inflater = null;
	private List<TrainRoute> data;

	public TrainRouteAdapter(Activity activity, List<TrainRoute> data) {
		this.activity = activity;
		this.data = data;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		if (data == null) {
			return 0;
		} else {
			return data.size();
		}
	}
	
	public List<TrainRoute> getAllItems(){
		
		return data;
	}
	
	public void setItems(List<TrainRoute> items){
		this.data = items;
	}
	

	@Override
	public TrainRoute getItem(int position) {
		if (data == null) {
			return null;
		} else {
			return data.get(position);
		}
	}
	
	/**
	 * Needs a non-null list; the item goes into the same list object that callers may hold from
	 * getAllItems.
	 */
	public void add(TrainRoute item){
		data.add(item);
	}
	
	public void clear(){
		// Replaces the list instead of emptying it, so a list taken earlier from getAllItems keeps
		// its items.
		data = new ArrayList<TrainRoute>();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override   
    public View getView(int position, View vi, ViewGroup parent) {
        View v = vi;
        TrainRouteViewHolder holder = null;
        
        if (v == null) {
            v = inflater.inflate(R.layout.train_route_row, null);

            holder = new TrainRouteViewHolder();
            holder.title = (TextView) v.findViewById(R.id.title);
            holder.title_light = (TextView) v.findViewById(R.id.title_light);
            holder.routeid = (ImageView) v.findViewById(R.id.list_image);
            
            v.setTag(holder);
        } else {
            holder = (TrainRouteViewHolder) v.getTag();
        }
            
        TrainRoute item = getItem(position);

        if (item != null) {
            holder.routeid.setBackgroundColor(Color.parseColor("#FF000000")); 
            holder.routeid.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(item.HexColor)));
            
            // Light colours use a separate text view so they stay readable
            if(item.IsLightColor){
            	holder.title_light.setText(item.ServiceName);
            	holder.title_light.setTextColor(item.HexColor);
            	// The other title must be hidden because a recycled row may last have shown a
            	// route of the opposite kind.
            	holder.title.setVisibility(View.GONE);
            	holder.title_light.setVisibility(View.VISIBLE);
            }
            else{
            	holder.title.setText(item.ServiceName);
            	holder.title.setTextColor(item.HexColor);
            	holder.title.setVisibility(View.VISIBLE);
            	holder.title_light.setVisibility(View.GONE);
            }
        }
        return v;
    }
        
    static class TrainRouteViewHolder {
        ImageView routeid;
        TextView title;
        TextView title_light;
    }
}
