/*
 * Shows arrival predictions as rows with the line's colour and name, the stop and destination, and
 * a countdown in minutes. Each row looks up its route in a private TrainRouteDataSource by the
 * prediction's route code. The time left is the arrival time minus serverResponseTime, so
 * setResponseTime must be called before rows are drawn. add, sortItems and clear change the list
 * without notifying the list view.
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
import java.util.Collections;
import java.util.Date;

public class TrainScheduleAdapter extends BaseAdapter {

	private static final String TAG_TRAIN_SCHEDULE_ADAPTER = "TRAIN_SCHEDULE_ADAPTER";
	private Activity activity;
	/**
	 * Static and shared by all instances; each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<TrainSchedule> data;
	public Date serverResponseTime;
	
	private TrainRouteDataSource trainDataSource;
	
	public TrainScheduleAdapter(Activity activity) {
		this.activity = activity;
		this.data = new ArrayList<TrainSchedule>();
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		trainDataSource = new TrainRouteDataSource();
	}
	
	public void setResponseTime(Date time){
		this.serverResponseTime = time;
	}
	
	public void sortItems(){
		if(getCount() > 1){
			// Uses TrainSchedule.compareTo, so every item needs a ScheduleTime; the earliest
			// arrival ends up first.
			Collections.sort(data);
		}
	}

	@Override
	public int getCount() {
		if (data == null) {
			return 0;
		} else {
			return data.size();
		}
	}

	@Override
	public TrainSchedule getItem(int position) {
		if (data == null) {
			return null;
		} else {
			return data.get(position);
		}
	}
	
	public ArrayList<TrainSchedule> getAllItems(){
		return data;
	}
	
	public void add(TrainSchedule item){
		data.add(item);
	}
	
	public void clear(){
		// Replaces the list instead of emptying it, so a list returned earlier by getAllItems
		// keeps its contents.
		data = new ArrayList<TrainSchedule>();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override   
    public View getView(int position, View vi, ViewGroup parent) {
        View v = vi;
        TrainScheduleViewHolder holder = null;

        if (v == null) {
            v = inflater.inflate(R.layout.train_schedule_row, null);

            holder = new TrainScheduleViewHolder();
            holder.text_service_desc = (TextView) v.findViewById(R.id.text_service_desc); 
            holder.text_service_desc_light = (TextView) v.findViewById(R.id.text_service_desc_light); 
            holder.image_service_color = (ImageView) v.findViewById(R.id.image_service_color);
            
            holder.text_stop_desc = (TextView) v.findViewById(R.id.text_stop_desc);
            holder.text_stop_destination = (TextView) v.findViewById(R.id.text_stop_destination);
            
            holder.text_time = (TextView) v.findViewById(R.id.text_time);
            holder.text_time_unit = (TextView) v.findViewById(R.id.text_time_unit);
            holder.text_arrival_time = (TextView) v.findViewById(R.id.text_arrival_time);
            
            holder.center_layout_legend3 = (TextView) v.findViewById(R.id.center_layout_legend3);
            
            v.setTag(holder);
        } else {
            holder = (TrainScheduleViewHolder) v.getTag();
        }
        
        TrainSchedule item = getItem(position);
        // Matches RouteNumber case-insensitively against route ids such as "Red" or "Org".
        TrainRoute route = trainDataSource.getItem(item.RouteNumber); 

        if (route != null) {
            holder.image_service_color.setBackgroundColor(Color.parseColor("#FF000000")); 
            holder.image_service_color.setBackgroundDrawable(new BitmapDrawable(Helper.GetCirle(route.HexColor)));
            // Both service views get their visibility set because rows are recycled across
            // different lines.
            if(route.IsLightColor){
            	holder.text_service_desc_light.setText(route.ServiceName);
            	holder.text_service_desc_light.setTextColor(route.HexColor);
            	holder.text_service_desc_light.setVisibility(View.VISIBLE);
            	holder.text_service_desc.setVisibility(View.GONE);
            }
            else{
            	holder.text_service_desc.setText(route.ServiceName);
            	holder.text_service_desc.setTextColor(route.HexColor);
            	holder.text_service_desc.setVisibility(View.VISIBLE);
            	holder.text_service_desc_light.setVisibility(View.GONE);
            }           
        }
        
        if (item != null) {
        	holder.text_stop_destination.setText(item.DestinationStopName);
        	holder.text_stop_desc.setText(item.StopNameDescription);
        	// Set to an empty string when the train is not delayed, so a recycled row does not
        	// keep an old "Delayed" label.
        	holder.center_layout_legend3.setText(item.IsDelayed? "Delayed" : "");
            
            // The clock time is the default arrival text; the countdown branches below may replace
            // it with "Approaching".
            holder.text_arrival_time.setText(Helper.GetTimeString(item.ScheduleTime));

            // Time left until arrival, relative to the server's response time
            long diff = (item.ScheduleTime.getTime() - serverResponseTime.getTime());
            
            // Splits the difference into whole days, hours, minutes and seconds: 3,725,000 ms
            // gives 0 days, 1 hour, 2 minutes and 5 seconds.
            int diffDays = (int)( diff / (24 * 60 * 60 * 1000));
            int diffHours = (int)(( diff - diffDays * 24 * 60 * 60 * 1000) / (60 * 60 * 1000));
            int diffMin = (int)(diff - diffDays * 24 * 60 * 60 * 1000 - diffHours * 60 * 60 * 1000) / (60 * 1000); 
            int diffSec = (int)(diff - diffDays * 24 * 60 * 60 * 1000 - diffHours * 60 * 60 * 1000 - diffMin * 60 * 1000) / 1000;
        
            if(diffHours > 0 || diffMin > 0){
            	// Round up to the next minute when more than half a minute remains
            	int timeMin = diffHours * 60 + diffMin + (diffSec > 30? 1:0); 
            	holder.text_time.setText(Integer.toString(timeMin));
            	holder.text_time_unit.setText("min");
            	// A total of one minute, for example 75,000 ms, shows "Approaching" instead of the
            	// clock time.
            	if(timeMin == 1){
            		holder.text_arrival_time.setText("Approaching");
            	}
            }
            else if(diffSec > 0){
            	
            	// Reached only with less than a minute left, for example 40,000 ms, which shows as
            	// 1 min and Approaching.
            	holder.text_time.setText("1");
            	holder.text_time_unit.setText("min");
            	holder.text_arrival_time.setText("Approaching");
            }
            else{    
            	// When no time is left or the time is negative, the countdown is cleared and the
            	// clock time stays. For example, -30,000 ms divides to 0 minutes and -30 seconds.
            	holder.text_time.setText("");
            	holder.text_time_unit.setText("");
            
            }
            
        }
        return v;
    }
        
    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class TrainScheduleViewHolder {
        ImageView image_service_color;
        TextView text_service_desc;
        TextView text_service_desc_light;
        TextView text_stop_desc;
        TextView text_stop_destination;
        TextView text_time;
        TextView text_time_unit;
        TextView text_arrival_time;
        TextView center_layout_legend3;
        
    }
}
