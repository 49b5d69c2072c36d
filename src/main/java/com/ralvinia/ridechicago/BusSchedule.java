/*
 * Holds one arrival prediction for a bus at a stop, filled field by field by the schedule XML
 * handler and ordered by predicted arrival time.
 */
package com.ralvinia.ridechicago;

import java.util.Date;

public class BusSchedule implements  Comparable<BusSchedule>{
    
	public Date CreationTime;
    public String Type;
    public String StopName;
    public int StopId;
    public int VehicleId;
    public int DistanceToTravel;
    public String RouteNumber;
    public String RouteDirection;
    public String RouteDestination;
    public Date ScheduleTime;
    public float Lat;
    public float Lon;
    public boolean IsDelayed;

    @Override
    public String toString() {
        return RouteDestination;
    } 
    
    //Making it sortable by ScheduleTime....
    public int compareTo(BusSchedule item) {
    	// Earlier ScheduleTime sorts first and equal times compare as 0; both times must be
    	// non-null.
    	return ScheduleTime.before(item.ScheduleTime) ? -1 : ScheduleTime.after(item.ScheduleTime) ? 1 : 0;
    }
}
