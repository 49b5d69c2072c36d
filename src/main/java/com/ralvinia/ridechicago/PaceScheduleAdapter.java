/*
 * Binds a list of scheduled Dates to list rows. Each row shows the route number, name and
 * direction from the GroupSchedule given at construction, the scheduled time, and a countdown
 * measured from serverResponseTime. The activity calls setIsArrivalTimes, then setResponseTime,
 * then setData, then notifyDataSetChanged, so each row is drawn with the current mode and
 * reference time.
 */
package com.ralvinia.ridechicago;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class PaceScheduleAdapter extends BaseAdapter {

    private ArrayList<Date> data;
    /**
     * Static, so every instance shares it and each constructor overwrites it.
     */
    private static LayoutInflater inflater=null;
    private static final String TAG = "PACE_SCHEDULE_ADAPTER";
	private Activity activity;
	private GroupSchedule schedule;
	public Date serverResponseTime;
	private boolean isArrivalTimes;
	   
    public PaceScheduleAdapter(Activity pageActivity,GroupSchedule groupSchedule) {
        activity = pageActivity;
        data = new ArrayList<Date>();
   	
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		schedule = groupSchedule;
    }
    
    public void setResponseTime(Date responseTime)
    {
    	serverResponseTime = responseTime;
    }

    public void setIsArrivalTimes(boolean flag)
    {
    	isArrivalTimes = flag;
    }

    /**
     * Replaces the list reference rather than copying it. If no response time was set, the current
     * time is used so getView always has a reference.
     */
    public void setData(ArrayList<Date> timings)
    {
    	data = timings;
        if(serverResponseTime==null)
           	 serverResponseTime = new Date();
    	
    }
    public int getCount() {
        return data.size(); // get total count
    }

    public Date getItem(int position) {
        return data==null?null:data.get(position); // get object
    }
	
	// return all items
    public ArrayList<Date> getAllItems(){
    	return data;
    }

    public void add(Date object) {
        data.add(object);
    }

    /**
     * Swaps in a new empty list, so the list passed to setData is left unchanged.
     */
    public void clear() {
        data = new ArrayList<Date>();
    }    
    
    public long getItemId(int position) {

        return position; // get ID for position
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        final BusScheduleViewHolder holder;
        
        // A new row view is inflated only when there is none to recycle; the holder keeps its view
        // lookups in the tag.
        if (convertView == null){
            convertView = inflater.inflate(R.layout.pace_schedule_row, null);
            holder = new BusScheduleViewHolder();
            
            holder.left_layout_title = (TextView) convertView.findViewById(R.id.left_layout_title);
            holder.left_layout_legend = (TextView) convertView.findViewById(R.id.left_layout_legend);
            holder.center_layout_title = (TextView) convertView.findViewById(R.id.center_layout_title);
            holder.center_layout_legend1 = (TextView) convertView.findViewById(R.id.center_layout_legend1);
            holder.right_layout_timeaway = (TextView) convertView.findViewById(R.id.right_layout_timeaway);
            holder.right_layout_timeunit = (TextView) convertView.findViewById(R.id.right_layout_timeunit);          
            holder.right_layout_timearrival = (TextView) convertView.findViewById(R.id.right_layout_timearrival);
           
            convertView.setTag(holder);
        }
        else{
        	holder = (BusScheduleViewHolder) convertView.getTag();
        }
        
        Date object = getItem(position);
        
        if(object!=null)
        {
	        holder.left_layout_title.setText(schedule.RouteNumber);        
	        holder.center_layout_title.setText(schedule.RouteName);        
	        holder.center_layout_legend1.setText(schedule.RouteDirection);
	        holder.right_layout_timearrival.setText(Helper.GetTimeString(object));
	        
	        // The reference time is reduced to its hours, minutes and seconds and parsed again
	        // with "HH:mm:ss" before subtracting. Example: scheduled 14:25:40 and reference
	        // 14:05:00 on the same base give 1,240,000 ms.
	        long difference = object.getTime() - Helper.ParseDate(serverResponseTime.getHours() + ":" + serverResponseTime.getMinutes() + ":" + serverResponseTime.getSeconds(),"HH:mm:ss").getTime();	        
	        // Splits the difference into whole days, hours, minutes and seconds; 1,240,000 ms
	        // gives 0, 0, 20 and 40. A negative difference gives zero or negative parts and
	        // reaches the last branch.
	        int days = (int) (difference / (1000*60*60*24));
	        int hours = (int) ((difference - (1000*60*60*24*days)) / (1000*60*60));
	        int min = (int) (difference - (1000*60*60*24*days) - (1000*60*60*hours)) / (1000*60);	        
	        int sec = (int) (difference - (1000*60*60*24*days) - (1000*60*60*hours) - (1000*60*min)) / (1000);
	        
	        // Shown as hours:minutes, rounding up past 30 seconds, e.g. 1 h 9 min 45 s gives
	        // "1:10" and 1 h 59 min 40 s gives "2:00".
	        if(hours > 0)
	        {
	        	holder.right_layout_timeunit.setText("hr:min");
	        	
		        if(sec>30)
		        	min = min + 1;
		        // A rounded-up 60 minutes carries into the hours.
		        if(min == 60){
		        	hours = hours + 1;
		        	min = 0;
		        }
		        	
		        if(min<10)
		        	holder.right_layout_timeaway.setText(Integer.toString(hours) + ":" + "0" + Integer.toString(min));
		        else
		        	holder.right_layout_timeaway.setText(Integer.toString(hours) + ":" + Integer.toString(min));		
	        }
	        else if (min > 0)
	        {
	        	// convert to mins
	        	min = (hours * 60) + min;
		          
	        	// check for second
	        	if(sec>30)
		        	min = min + 1;
	        	
	        	holder.right_layout_timeaway.setText(Integer.toString(min));
	        	holder.right_layout_timeunit.setText("min");
	        	
	        	if(min == 1 && isArrivalTimes)
	        		holder.right_layout_timearrival.setText("Approaching");
	        }
	        else if (sec > 0)
	        {
	        	holder.right_layout_timeaway.setText("1");
	        	holder.right_layout_timeunit.setText("min");
	        	
	        	if(isArrivalTimes)
	        		holder.right_layout_timearrival.setText("Approaching");
	        }
	        else{ // scheduled time already reached
	        	
	        	// Both labels are cleared because a recycled row may still hold the text from an
	        	// earlier item.
	        	holder.right_layout_timeaway.setText("");
	        	holder.right_layout_timeunit.setText("");
	        }
        }
        return convertView;
    }

    static class BusScheduleViewHolder{
        TextView  
		center_layout_title,center_layout_legend1,
		right_layout_timeaway,right_layout_timeunit,right_layout_timearrival,
		left_layout_title,left_layout_legend;
    }
}
