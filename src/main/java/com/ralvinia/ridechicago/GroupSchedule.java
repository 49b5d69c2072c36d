/*
 * Holds one scheduled arrival at a stop, with its route, stop and vehicle details. Instances print
 * as their RouteDestination and sort by ScheduleTime.
 */
package com.ralvinia.ridechicago;

import java.io.Serializable;
import java.util.Date;

public class GroupSchedule implements Serializable, Comparable<GroupSchedule> 
{
	public int DistanceToTravel;
	public Date ScheduleTime;
	public Date CreationTime;
	public String RouteNumber;
	public String RouteName;
	public String RouteDirection;
	public String RouteDestination;
	public int RouteDirectionId;
	
	public String StopNameDescription;
	public String StopType;
	public String RouteType;
	public String StopName;
	public int StopId;
	public int VehicleId;
	public float Lat;
	public float Lon;
	public boolean IsDelayed;
	
	@Override
	public String toString()
	{
		return RouteDestination;
	}
	
	@Override
	public int compareTo(GroupSchedule other)
	{		
		// Earlier times sort first and equal times give 0. A null ScheduleTime on either side
		// throws.
		return this.ScheduleTime.before(other.ScheduleTime) ? -1 : this.ScheduleTime.after(other.ScheduleTime) ? 1 : 0;
	}

}
