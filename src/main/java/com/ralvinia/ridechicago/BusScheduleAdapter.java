/*
 * Feeds BusSchedule predictions to an Android list view, one bus_schedule_row per arrival. Each
 * row shows the route number, the route name set on the adapter, destination, direction, vehicle
 * and distance text, and a time-away figure counted from the server response time rather than the
 * device clock. Screen density is read once in the constructor for sizing long route numbers.
 * setResponseTime must be called before rows are drawn, because getView subtracts
 * serverResponseTime from each ScheduleTime.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class BusScheduleAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<BusSchedule> data;
	private String currentRouteName;
	private float density;
    /**
     * Static, so every adapter instance shares one inflater, and each constructor replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater = null;
    
    public BusScheduleAdapter(Activity activity, String currentRouteName) {
    	this.activity = activity;
		
    	data = new ArrayList<BusSchedule>();
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.currentRouteName = currentRouteName;
        
        DisplayMetrics metrics = activity.getApplicationContext().getResources().getDisplayMetrics();
        // Kept for Helper.GetPixels when a long route number gets its own text size.
        density  = metrics.density;
    }
     
    public void setCurrentRoute(String currentRouteName){
    	this.currentRouteName = currentRouteName;
    }
    
    public Date serverResponseTime;
    public void setResponseTime(Date time){
    	serverResponseTime = time;
    }
    
	@Override
	public int getCount() {
		// No null check is needed here: the constructor and clear are the only places data is
		// assigned, and both give it a new list.
		return data.size();
	}

	@Override
	public BusSchedule getItem(int position) {
		return data == null ? null : data.get(position);
	}

	public void add(BusSchedule item){
		data.add(item);
	}
	
	public void clear(){
		data = new ArrayList<BusSchedule>();
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BusScheduleViewHolder viewHolder;
        if(convertView==null)
        {
            // The holder is stored as the tag so that recycled rows skip the eight findViewById
            // lookups.
            convertView = inflater.inflate(R.layout.bus_schedule_row, null);
            
            viewHolder = new BusScheduleViewHolder();
        	viewHolder.left_layout_title = (TextView)convertView.findViewById(R.id.left_layout_title);
    		viewHolder.left_layout_legend =  (TextView)convertView.findViewById(R.id.left_layout_legend);
    		viewHolder.center_layout_title =  (TextView)convertView.findViewById(R.id.center_layout_title);
    		viewHolder.center_layout_legend1 =  (TextView)convertView.findViewById(R.id.center_layout_legend1);
    		viewHolder.center_layout_legend3 =  (TextView)convertView.findViewById(R.id.center_layout_legend3);
    		viewHolder.right_layout_timeaway =  (TextView)convertView.findViewById(R.id.right_layout_timeaway);
    		viewHolder.right_layout_timeunit =  (TextView)convertView.findViewById(R.id.right_layout_timeunit);
    		viewHolder.right_layout_timearrival =  (TextView)convertView.findViewById(R.id.right_layout_timearrival);
            
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (BusScheduleViewHolder) convertView.getTag();
        }
        
        BusSchedule sch = getItem(position);
        if(sch != null){
    		viewHolder.left_layout_title.setText(sch.RouteNumber);
    		// Route numbers longer than three characters get their text size from
    		// Helper.GetPixels(density, 20).
    		if(sch.RouteNumber.length() > 3)
    			viewHolder.left_layout_title.setTextSize(Helper.GetPixels(density,20));

    		// A null route name is shown as blank so a recycled row does not keep the previous
    		// row's legend.
    		if(currentRouteName != null)
    			viewHolder.left_layout_legend.setText(currentRouteName);
    		else
    			viewHolder.left_layout_legend.setText("");
    		
	        viewHolder.center_layout_title.setText(sch.RouteDestination);
			
			viewHolder.center_layout_legend1.setText(sch.RouteDirection + " to ");			
	        // Builds text such as "#1234 " followed by Helper's distance text, with " (Delayed)"
	        // added when IsDelayed is set.
	        viewHolder.center_layout_legend3.setText("#" + Integer.toString(sch.VehicleId) + " " + Helper.GetDistanceToTavel(sch.DistanceToTravel) + (sch.IsDelayed ? " (Delayed)" : ""));
	        
	        //Using Server Response time for calculating time away...
	        viewHolder.right_layout_timearrival.setText(Helper.GetTimeString(sch.ScheduleTime));
	        
	    	// diff is milliseconds from the server response to the predicted arrival; the next
	    	// lines split it into whole days, hours, minutes and seconds, removing larger units
	    	// first. For 155000 ms this gives days 0, hours 0, min 2, sec 35.
	    	long diff = sch.ScheduleTime.getTime() - serverResponseTime.getTime();
	    	int days = (int) (diff / (1000 * 60 * 60 * 24));
	    	int hours = (int) ((diff - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
	    	int min = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
	    	int sec = (int) (diff - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours) - (1000 * 60 * min)) / 1000;
	       	
	    	// With 155000 ms the 35 leftover seconds push the display to 3 min, while 150000 ms
	    	// has sec exactly 30 and stays at 2; a result of 1 min also replaces the clock time
	    	// with Approaching.
	    	if(hours > 0 || min > 0)
	    	{
	    		min = hours * 60 + min + (sec > 30 ? 1 : 0); //Rounding up to the next min when more than 30 sec remain
	    		viewHolder.right_layout_timeaway.setText(Integer.toString(min));
	    		viewHolder.right_layout_timeunit.setText("min");
	    		
	    		if(min == 1)
	    			viewHolder.right_layout_timearrival.setText("Approaching");
	    	}
	    	else if(sec > 0){
	    		// Under a minute but still ahead, for example 45000 ms giving min 0 and sec 45, is
	    		// shown as 1 min and Approaching.
	    		viewHolder.right_layout_timeaway.setText("1");
	    		viewHolder.right_layout_timeunit.setText("min");
	    		viewHolder.right_layout_timearrival.setText("Approaching");
	    	}
	    	else{
	    		// Zero or negative diff, such as -10000 ms giving sec -10, leaves the time-away
	    		// fields blank while the arrival clock text stays.
	    		viewHolder.right_layout_timeaway.setText("");
	    		viewHolder.right_layout_timeunit.setText("");
	    	}	
    	}
		
        return convertView;
	}

	static class BusScheduleViewHolder {
		TextView left_layout_title;
		TextView left_layout_legend;
		TextView center_layout_title;
		TextView center_layout_legend1;
		TextView center_layout_legend3;
		TextView right_layout_timeaway;
		TextView right_layout_timeunit;
		TextView right_layout_timearrival;
	}
}
